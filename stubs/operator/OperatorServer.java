/*
 * Stand-in for the TV operator's HTTP server, for running the app and its tests here.
 * Run: java stubs/operator/OperatorServer.java [port [data dir]]   (default 8089 and stubs/operator/data;
 * listens on 127.0.0.1)
 *
 * One handler method per route prefix. Data comes from the JSON files in stubs/operator/data/:
 * accounts.json (users, contracts, device limit, boxes), provider.json, config.json,
 * channels.json, programs.json (laid out around the current time), movies.json,
 * categories.json, recordings.json, boxes.json (what each set top box plays). Registered devices,
 * the boxes' channels and rented films are kept in memory. /stub/rent and /stub/last are for tests.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class OperatorServer {

	private final Path dataDir;
	private final List<Object> accounts;
	/** Registered devices per "user/contractid": each {name, p, d}. */
	private final Map<String, List<Map<String, Object>>> devices = new LinkedHashMap<>();
	/** Pending activations by id: {key, name, p}. */
	private final Map<String, Map<String, String>> activations = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	OperatorServer(Path dataDir) throws IOException {
		this.dataDir = dataDir;
		this.accounts = (List<Object>) readData("accounts.json");
		for (Object o : accounts) {
			Map<String, Object> acc = (Map<String, Object>) o;
			List<Map<String, Object>> list = new ArrayList<>();
			Object pre = acc.get("devices");
			if (pre instanceof List) {
				for (Object dev : (List<Object>) pre) {
					Map<String, Object> d = new LinkedHashMap<>((Map<String, Object>) dev);
					d.putIfAbsent("d", "d-" + UUID.randomUUID());
					list.add(d);
				}
			}
			devices.put(acc.get("user") + "/" + acc.get("contractid"), list);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/operator/data");
		final OperatorServer s = new OperatorServer(data);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/registration/ver1", ex -> s.serve(ex, s::registrationVer1));
		server.createContext("/registration/ver", ex -> s.serve(ex, s::registrationVer));
		server.createContext("/registration/act", ex -> s.serve(ex, s::registrationAct));
		server.createContext("/registration/del", ex -> s.serve(ex, s::registrationDel));
		server.createContext("/validate/log", ex -> s.serve(ex, s::validateLog));
		server.createContext("/validate", ex -> s.serve(ex, s::validate));
		server.createContext("/config", ex -> s.serve(ex, s::config));
		server.createContext("/chans/mob", ex -> s.serve(ex, s::channels));
		server.createContext("/progs/mob", ex -> s.serve(ex, s::programs));
		server.createContext("/movies/categs/mob", ex -> s.serve(ex, s::categories));
		server.createContext("/movies/mob", ex -> s.serve(ex, s::movies));
		server.createContext("/npvr/get", ex -> s.serve(ex, s::recordings));
		server.createContext("/ctl/cc/", ex -> s.serve(ex, s::changeChannel));
		server.createContext("/ctl/gcc", ex -> s.serve(ex, s::currentChannel));
		server.createContext("/ctl/nls/", ex -> s.serve(ex, s::boxKey));
		server.createContext("/movies/getlastMovie", ex -> s.serve(ex, s::lastMovie));
		server.createContext("/movies/checkVod/", ex -> s.serve(ex, s::checkVod));
		server.createContext("/getStreamer/live/", ex -> s.serve(ex, s::liveStreamer));
		server.createContext("/stub/rent", ex -> s.serve(ex, s::rent));
		server.createContext("/stub/last", ex -> s.serve(ex, s::last));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("OperatorServer on 127.0.0.1:" + port + " data " + data.toAbsolutePath());
	}

	/** What a route answers: status, content type, body. */
	static final class Reply {
		final int status;
		final String type;
		final String body;

		Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(Object value) {
			return new Reply(200, "application/json", Json.write(value));
		}
	}

	interface Route {
		Reply handle(Request r) throws IOException;
	}

	/** Query and form parameters, the box cookie, the Host header and the method and path of one request. */
	static final class Request {
		final Map<String, String> params = new LinkedHashMap<>();
		String method;
		String path;
		String box;
		String host;
	}

	synchronized void serve(HttpExchange ex, Route route) throws IOException {
		Reply reply;
		try {
			Request r = new Request();
			parseForm(ex.getRequestURI().getRawQuery(), r.params);
			byte[] body = readAll(ex.getRequestBody());
			String ctype = ex.getRequestHeaders().getFirst("Content-Type");
			if (body.length > 0 && (ctype == null || ctype.contains("x-www-form-urlencoded"))) {
				parseForm(new String(body, StandardCharsets.UTF_8), r.params);
			}
			List<String> cookies = ex.getRequestHeaders().get("Cookie");
			if (cookies != null) {
				for (String header : cookies) {
					for (String c : header.split(";")) {
						String[] kv = c.trim().split("=", 2);
						if (kv.length == 2 && kv[0].equals("box")) {
							r.box = kv[1].replace("{", "").replace("}", "");
						}
					}
				}
			}
			r.host = ex.getRequestHeaders().getFirst("Host");
			r.method = ex.getRequestMethod();
			r.path = ex.getRequestURI().getPath();
			reply = route.handle(r);
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain", String.valueOf(e));
		}
		byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
		ex.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
		ex.sendResponseHeaders(reply.status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	// ---------------------------------------------------------------- registration

	/** First step: the user and contract exist; tells whether another device fits. */
	Reply registrationVer1(Request r) {
		Map<String, Object> acc = account(r.params.get("user"), r.params.get("contractid"));
		Map<String, Object> res = new LinkedHashMap<>();
		if (acc == null) {
			res.put("status", "nover");
			res.put("devs", new ArrayList<>());
			return Reply.json(res);
		}
		List<Map<String, Object>> devs = devicesOf(acc);
		res.put("status", devs.size() >= number(acc.get("maxdevs")) ? "nodev" : "ok");
		res.put("devs", publicDevices(devs));
		return Reply.json(res);
	}

	/** Second step: checks the device name and gives an activation URL. */
	Reply registrationVer(Request r) {
		Map<String, Object> acc = account(r.params.get("user"), r.params.get("contractid"));
		Map<String, Object> res = new LinkedHashMap<>();
		String name = r.params.get("devuser");
		String p = r.params.get("devpw");
		if (acc == null || name == null || name.isEmpty() || p == null || p.isEmpty()) {
			res.put("status", "nover");
			return Reply.json(res);
		}
		List<Map<String, Object>> devs = devicesOf(acc);
		if (findDevice(devs, name, null) != null) {
			res.put("status", "nouniq");
		} else if (devs.size() >= number(acc.get("maxdevs"))) {
			res.put("status", "nodev");
		} else {
			String id = UUID.randomUUID().toString().replace("-", "");
			Map<String, String> act = new LinkedHashMap<>();
			act.put("key", acc.get("user") + "/" + acc.get("contractid"));
			act.put("name", name);
			act.put("p", p);
			activations.put(id, act);
			res.put("status", "ok");
			res.put("activation", "http://" + r.host + "/registration/act/?id=" + id);
		}
		return Reply.json(res);
	}

	/** Activation: registers the device and answers (raw) the validation link ?a=..&p=.. */
	Reply registrationAct(Request r) throws IOException {
		Map<String, String> act = activations.remove(String.valueOf(r.params.get("id")));
		if (act == null) {
			return new Reply(404, "text/plain", "unknown activation");
		}
		Map<String, Object> acc = null;
		for (Object o : accounts) {
			@SuppressWarnings("unchecked")
			Map<String, Object> a = (Map<String, Object>) o;
			if ((a.get("user") + "/" + a.get("contractid")).equals(act.get("key"))) {
				acc = a;
			}
		}
		List<Map<String, Object>> devs = devices.get(act.get("key"));
		if (devs.size() >= number(acc.get("maxdevs")) || findDevice(devs, act.get("name"), null) != null) {
			return new Reply(409, "text/plain", "device limit reached");
		}
		Map<String, Object> dev = new LinkedHashMap<>();
		dev.put("name", act.get("name"));
		dev.put("p", act.get("p"));
		dev.put("d", "d-" + UUID.randomUUID());
		devs.add(dev);
		String link = "http://" + r.host + "/?a=" + URLEncoder.encode(String.valueOf(acc.get("a")), "UTF-8")
				+ "&p=" + URLEncoder.encode(act.get("p"), "UTF-8");
		return new Reply(200, "text/plain", link);
	}

	/** Removes a registered device (name and p) from the user's contract. */
	Reply registrationDel(Request r) {
		Map<String, Object> acc = account(r.params.get("user"), r.params.get("contractid"));
		Map<String, Object> res = new LinkedHashMap<>();
		Map<String, Object> dev = acc == null ? null
				: findDevice(devicesOf(acc), r.params.get("devuser"), r.params.get("devpw"));
		if (dev == null) {
			res.put("status", "nodel");
		} else {
			devicesOf(acc).remove(dev);
			res.put("status", "ok");
			res.put("count", devicesOf(acc).size());
		}
		return Reply.json(res);
	}

	// ---------------------------------------------------------------- validate

	/** a and p of a registered device give its key d and the provider's details. */
	Reply validate(Request r) throws IOException {
		Object[] found = deviceByCredentials(r.params.get("a"), r.params.get("p"), null);
		Map<String, Object> res = new LinkedHashMap<>();
		if (found == null) {
			res.put("status", "noreg");
		} else {
			res.put("d", ((Map<?, ?>) found[1]).get("d"));
			res.put("provider", readData("provider.json"));
		}
		return Reply.json(res);
	}

	/** a, p and d of a registered device give the account's boxes. */
	@SuppressWarnings("unchecked")
	Reply validateLog(Request r) throws IOException {
		Object[] found = deviceByCredentials(r.params.get("a"), r.params.get("p"), r.params.get("d"));
		Map<String, Object> res = new LinkedHashMap<>();
		if (found == null) {
			res.put("status", "noreg");
			return Reply.json(res);
		}
		Map<String, Object> acc = (Map<String, Object>) found[0];
		Map<String, Object> provider = (Map<String, Object>) readData("provider.json");
		res.put("status", "ok");
		res.put("bs", acc.get("boxes"));
		res.put("b", acc.get("b"));
		res.put("sid", acc.get("sid"));
		res.put("ass", acc.get("ass"));
		res.put("su", acc.get("su"));
		res.put("fname", acc.get("fname"));
		res.put("lname", acc.get("lname"));
		res.put("dname", ((Map<?, ?>) found[1]).get("name"));
		Map<String, Object> prov = new LinkedHashMap<>();
		prov.put("t", provider.get("t"));
		prov.put("lg", provider.get("lg"));
		res.put("provider", prov);
		return Reply.json(res);
	}

	// ---------------------------------------------------------------- data lists

	Reply config(Request r) throws IOException {
		String box = r.params.containsKey("bcod") ? r.params.get("bcod") : r.box;
		if (!knownBox(box)) {
			return new Reply(403, "application/json", "{\"status\":\"nobox\"}");
		}
		return Reply.json(readData("config.json"));
	}

	Reply channels(Request r) throws IOException {
		return knownBox(r.box) ? Reply.json(readData("channels.json")) : noBox();
	}

	/** Each channel's programs follow one another from the start of the previous hour. */
	@SuppressWarnings("unchecked")
	Reply programs(Request r) throws IOException {
		if (!knownBox(r.box)) {
			return noBox();
		}
		long hour = 3600000L;
		long first = System.currentTimeMillis() / hour * hour - hour;
		Map<String, Long> next = new LinkedHashMap<>();
		List<Object> out = new ArrayList<>();
		for (Object o : (List<Object>) readData("programs.json")) {
			Map<String, Object> prog = new LinkedHashMap<>((Map<String, Object>) o);
			String chan = String.valueOf(prog.get("chan"));
			long start = next.containsKey(chan) ? next.get(chan) : first;
			long end = start + (long) number(prog.remove("minutes")) * 60000L;
			prog.put("start", String.valueOf(start));
			prog.put("end", String.valueOf(end));
			next.put(chan, end);
			out.add(prog);
		}
		return Reply.json(out);
	}

	Reply movies(Request r) throws IOException {
		return knownBox(r.box) ? Reply.json(readData("movies.json")) : noBox();
	}

	Reply categories(Request r) throws IOException {
		return knownBox(r.box) ? Reply.json(readData("categories.json")) : noBox();
	}

	Reply recordings(Request r) throws IOException {
		return knownBox(r.box) ? Reply.json(readData("recordings.json")) : noBox();
	}

	// ---------------------------------------------------------------- set top boxes

	/** What each box plays, from boxes.json ({uuid: {chan, movie, mtime}}), changed by /ctl/cc. */
	private Map<String, Map<String, Object>> boxStates;
	/** "account a/film pID" of the films rented (only through /stub/rent). */
	private final java.util.Set<String> rentals = new java.util.HashSet<>();
	/** Requests to the box routes, in order: "n METHOD path box". */
	private final List<String> boxRequests = new ArrayList<>();

	/** The state of the request's box; null when the box cookie names no box of an account. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> boxState(Request r) throws IOException {
		boxRequests.add((boxRequests.size() + 1) + " " + r.method + " " + r.path + " " + r.box);
		if (r.box == null || r.box.isEmpty() || !knownBox(r.box)) {
			return null;
		}
		if (boxStates == null) {
			boxStates = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) readData("boxes.json")).entrySet()) {
				boxStates.put(e.getKey(), new LinkedHashMap<>((Map<String, Object>) e.getValue()));
			}
		}
		return boxStates.computeIfAbsent(r.box, k -> new LinkedHashMap<>());
	}

	/** The last path segment that is not empty: /ctl/cc/5/ gives 5. */
	private static String lastSegment(String path) {
		String[] parts = path.split("/");
		for (int i = parts.length - 1; i >= 0; i--) {
			if (!parts[i].isEmpty()) {
				return parts[i];
			}
		}
		return "";
	}

	/** POST /ctl/cc/<chan>: the box tunes to the channel. */
	Reply changeChannel(Request r) throws IOException {
		Map<String, Object> box = boxState(r);
		if (box == null) {
			return noBox();
		}
		box.put("chan", lastSegment(r.path.substring("/ctl/cc".length())));
		return new Reply(200, "text/plain", "OK");
	}

	/** POST /ctl/gcc: the channel the box plays, as plain text. */
	Reply currentChannel(Request r) throws IOException {
		Map<String, Object> box = boxState(r);
		if (box == null) {
			return noBox();
		}
		Object chan = box.get("chan");
		return chan == null ? new Reply(404, "text/plain", "no channel") : new Reply(200, "text/plain", chan + "\n");
	}

	/** POST /ctl/nls/<code>: a remote key (or a character as 0<code>) for the box. */
	Reply boxKey(Request r) throws IOException {
		Map<String, Object> box = boxState(r);
		if (box == null) {
			return noBox();
		}
		box.put("lastkey", lastSegment(r.path));
		return new Reply(200, "text/plain", "OK");
	}

	/** POST /movies/getlastMovie: the film the box plays (its pID) and the time reached. */
	Reply lastMovie(Request r) throws IOException {
		Map<String, Object> box = boxState(r);
		if (box == null) {
			return noBox();
		}
		if (box.get("movie") == null) {
			return new Reply(404, "application/json", "{\"status\":\"nomovie\"}");
		}
		Map<String, Object> res = new LinkedHashMap<>();
		res.put("movieID", box.get("movie"));
		res.put("mtime", box.get("mtime"));
		return Reply.json(res);
	}

	/** GET /movies/checkVod/<pID>/mob: OK only when the box's account has rented the film. */
	Reply checkVod(Request r) throws IOException {
		if (boxState(r) == null) {
			return noBox();
		}
		String[] parts = r.path.substring("/movies/checkVod/".length()).split("/");
		boolean rented = rentals.contains(accountOfBox(r.box) + "/" + parts[0]);
		return Reply.json(java.util.Collections.singletonMap("status", rented ? "OK" : "NORENT"));
	}

	/** GET /getStreamer/live/<chan>: the streamer host of the channel, as plain text. */
	@SuppressWarnings("unchecked")
	Reply liveStreamer(Request r) throws IOException {
		if (!knownBox(r.box)) {
			return noBox();
		}
		String chan = lastSegment(r.path.substring("/getStreamer/live".length()));
		for (Object o : (List<Object>) readData("channels.json")) {
			Map<String, Object> c = (Map<String, Object>) o;
			if (chan.equals(String.valueOf(c.get("id")))) {
				return new Reply(200, "text/plain", c.get("streamer") + "\n");
			}
		}
		return new Reply(404, "text/plain", "no channel " + chan);
	}

	/** For tests: POST /stub/rent?movie=<pID>&box=<uuid> rents the film for the box's account. */
	Reply rent(Request r) {
		String box = r.params.containsKey("box") ? r.params.get("box") : r.box;
		String acc = accountOfBox(box);
		if (acc == null || r.params.get("movie") == null) {
			return noBox();
		}
		rentals.add(acc + "/" + r.params.get("movie"));
		return new Reply(200, "text/plain", "OK");
	}

	/** For tests: GET /stub/last?prefix=/ctl gives the last box request under the prefix ("n METHOD path box"), or 0. */
	Reply last(Request r) {
		String prefix = r.params.containsKey("prefix") ? r.params.get("prefix") : "/";
		for (int i = boxRequests.size() - 1; i >= 0; i--) {
			if (boxRequests.get(i).split(" ")[2].startsWith(prefix)) {
				return new Reply(200, "text/plain", boxRequests.get(i));
			}
		}
		return new Reply(200, "text/plain", "0");
	}

	/** The "a" of the account holding the box, or null. */
	@SuppressWarnings("unchecked")
	private String accountOfBox(String uuid) {
		for (Object o : accounts) {
			Object boxes = ((Map<String, Object>) o).get("boxes");
			if (uuid != null && boxes instanceof Map) {
				for (Object b : ((Map<String, Object>) boxes).values()) {
					if (uuid.equals(((Map<String, Object>) b).get("uuid"))) {
						return String.valueOf(((Map<String, Object>) o).get("a"));
					}
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- helpers

	private static Reply noBox() {
		return new Reply(403, "application/json", "{\"status\":\"nobox\"}");
	}

	/** A request without a box is served; a box that no account holds is refused. */
	@SuppressWarnings("unchecked")
	private boolean knownBox(String uuid) {
		if (uuid == null || uuid.isEmpty()) {
			return true;
		}
		for (Object o : accounts) {
			Object boxes = ((Map<String, Object>) o).get("boxes");
			if (boxes instanceof Map) {
				for (Object b : ((Map<String, Object>) boxes).values()) {
					if (uuid.equals(((Map<String, Object>) b).get("uuid"))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> account(String user, String contractId) {
		for (Object o : accounts) {
			Map<String, Object> acc = (Map<String, Object>) o;
			if (String.valueOf(acc.get("user")).equals(user)
					&& String.valueOf(acc.get("contractid")).equals(contractId)) {
				return acc;
			}
		}
		return null;
	}

	private List<Map<String, Object>> devicesOf(Map<String, Object> acc) {
		return devices.get(acc.get("user") + "/" + acc.get("contractid"));
	}

	private static Map<String, Object> findDevice(List<Map<String, Object>> devs, String name, String p) {
		for (Map<String, Object> dev : devs) {
			if (String.valueOf(dev.get("name")).equals(name) && (p == null || p.equals(dev.get("p")))) {
				return dev;
			}
		}
		return null;
	}

	private static List<Object> publicDevices(List<Map<String, Object>> devs) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> dev : devs) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("name", dev.get("name"));
			m.put("p", dev.get("p"));
			out.add(m);
		}
		return out;
	}

	/** {account, device} for the account "a" holding a device with p (and d when given). */
	@SuppressWarnings("unchecked")
	private Object[] deviceByCredentials(String a, String p, String d) {
		for (Object o : accounts) {
			Map<String, Object> acc = (Map<String, Object>) o;
			if (!String.valueOf(acc.get("a")).equals(a)) {
				continue;
			}
			for (Map<String, Object> dev : devicesOf(acc)) {
				if (String.valueOf(dev.get("p")).equals(p) && (d == null || d.equals(dev.get("d")))) {
					return new Object[] { acc, dev };
				}
			}
		}
		return null;
	}

	private static int number(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o));
	}

	private Object readData(String name) throws IOException {
		return Json.read(new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8));
	}

	private static void parseForm(String s, Map<String, String> into) throws IOException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	/** A small JSON reader and writer: objects as LinkedHashMap, arrays as ArrayList. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object read(String text) {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			if (j.i != text.length()) {
				throw new IllegalArgumentException("trailing text at " + j.i);
			}
			return v;
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					ws();
					String k = string();
					ws();
					expect(':');
					m.put(k, value());
					ws();
					if (s.charAt(i++) == '}') {
						return m;
					}
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					ws();
					if (s.charAt(i++) == ']') {
						return l;
					}
				}
			}
			if (c == '"') {
				return string();
			}
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String num = s.substring(st, i);
			return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) {
				throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
			}
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') {
					return b.toString();
				}
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(e);
					}
				} else {
					b.append(c);
				}
			}
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(v, b);
			return b.toString();
		}

		private static void write(Object v, StringBuilder b) {
			if (v == null) {
				b.append("null");
			} else if (v instanceof Map) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					if (!first) {
						b.append(',');
					}
					first = false;
					write(String.valueOf(e.getKey()), b);
					b.append(':');
					write(e.getValue(), b);
				}
				b.append('}');
			} else if (v instanceof List) {
				b.append('[');
				boolean first = true;
				for (Object o : (List<?>) v) {
					if (!first) {
						b.append(',');
					}
					first = false;
					write(o, b);
				}
				b.append(']');
			} else if (v instanceof String) {
				b.append('"');
				for (char c : ((String) v).toCharArray()) {
					if (c == '"' || c == '\\') {
						b.append('\\').append(c);
					} else if (c < 0x20) {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
				}
				b.append('"');
			} else {
				b.append(v);
			}
		}
	}
}
