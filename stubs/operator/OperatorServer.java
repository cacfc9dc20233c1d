// Stand-in for the TV operator's HTTP server (the app's `provider` in res/values/strings.xml).
// JDK-only, listens on 127.0.0.1. Run: java stubs/operator/OperatorServer.java [port]   (default 8089)
//
// Routes (one handler method per path prefix; add new ones in ROUTES below):
//   /hls/<name>.m3u8        HLS media playlist of SEGMENTS segments of SEGMENT_SECONDS each
//   /hls/<name>/<i>.ts      segment i: an MPEG transport stream built here (PAT, PMT, MPEG audio PES)
//   /progressive/<name>.ts  the same stream as one progressive file (FILE_SECONDS long)
//   /live/smil:<channel>.smil/playlist.m3u8   a channel's live URL on its streamer: the same HLS stream
//   /registration/ver1, /registration/ver, /registration/act, /registration/del
//                           registered devices per user and contract (accounts.json, with a device limit)
//   /validate, /validate/log  a registered device's key, the provider (provider.json), the account's boxes
//   /config, /chans/mob, /progs/mob, /movies/mob, /movies/categs/mob, /npvr/get
//                           config.json, channels.json, programs.json (laid out around now), movies.json,
//                           categories.json, recordings.json; a box cookie (or bcod) must be an account's box
//   /vodImages/<spid>/<sid>/<thumb>  a film's poster (a generated PNG)
//   /getStreamer/vod/<link>  the film's streamer (host:port) for the box cookie
//   /vod/smil:<link>.smil/playlist.m3u8?bcod=  the film (or trailer) as HLS, /vod/smil:<link>.smil/<i>.ts its segments
//   /services/<name>.html   a plain page for the services web view
//   /ctl/cc/<chan>, /ctl/gcc, /ctl/nls/<code>, /movies/getlastMovie, /movies/checkVod/<pID>/mob
//                           the set top box named by the box cookie: tune, its channel, a key, its film
//                           (boxes.json, what each box plays); a film is rented only through /stub/rent
//   /getStreamer/live/<chan>  the channel's streamer host (channels.json), as plain text
//   /npvr/rec/<pid>/<start>/<chan>/<end>/ (POST title=), /npvr/srec/<chan>/<seriesid>/123/<chan>
//                           record a program, or every program of a series on the channel (as /progs/mob
//                           lays them out), for the box cookie; /npvr/get then lists them after recordings.json
//   /stub/rent?movie=<pID>&box=<uuid>, /stub/last?prefix=<path>  for tests: rent a film for the box's
//                           account; the last box request under the prefix ("n METHOD path box", or 0)
// Data files the routes answer with live in stubs/operator/data/ (see dataFile()).

import com.sun.net.httpserver.HttpExchange;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Serves each request through dispatch, which hands the path to the first ROUTES prefix it starts
 * with; because the map keeps insertion order, a longer prefix must be put before any shorter one
 * it extends, as /registration/ver1 is before /registration/ver. Handlers wrapped by answering get
 * a Request holding the query and form parameters and the box cookie, and they run one at a time
 * under the devices lock, since the registrations, activations, recordings, box states, rentals
 * and box request log are kept only in memory. accounts.json and boxes.json are read once, and the
 * other data files are read again on each request. A device passes validate only after act has
 * used an id that ver stored, and a RuntimeException from any handler is answered with status 500.
 */
public class OperatorServer {

    interface Route {
        void handle(HttpExchange exchange, String rest) throws IOException;
    }

    static final int SEGMENTS = 3;
    static final int SEGMENT_SECONDS = 2;
    static final int FILE_SECONDS = 2;

    static final Map<String, Route> ROUTES = new LinkedHashMap<>();

    static {
        ROUTES.put("/hls/", OperatorServer::hls);
        ROUTES.put("/live/smil:", OperatorServer::hls);
        ROUTES.put("/progressive/", OperatorServer::progressive);
        ROUTES.put("/registration/ver1", answering(OperatorServer::registrationVer1));
        ROUTES.put("/registration/ver", answering(OperatorServer::registrationVer));
        ROUTES.put("/registration/act", answering(OperatorServer::registrationAct));
        ROUTES.put("/registration/del", answering(OperatorServer::registrationDel));
        ROUTES.put("/validate/log", answering(OperatorServer::validateLog));
        ROUTES.put("/validate", answering(OperatorServer::validate));
        ROUTES.put("/config", answering(OperatorServer::config));
        ROUTES.put("/chans/mob", answering(OperatorServer::channels));
        ROUTES.put("/progs/mob", answering(OperatorServer::programs));
        ROUTES.put("/movies/categs/mob", answering(OperatorServer::categories));
        ROUTES.put("/movies/mob", answering(OperatorServer::movies));
        ROUTES.put("/npvr/get", answering(OperatorServer::recordings));
        ROUTES.put("/npvr/rec/", answering(OperatorServer::record));
        ROUTES.put("/npvr/srec/", answering(OperatorServer::seriesRecord));
        ROUTES.put("/vodImages/", OperatorServer::vodImage);
        ROUTES.put("/getStreamer/vod/", OperatorServer::vodStreamer);
        ROUTES.put("/vod/", OperatorServer::vodStream);
        ROUTES.put("/services/", OperatorServer::servicesPage);
        ROUTES.put("/ctl/cc/", answering(OperatorServer::changeChannel));
        ROUTES.put("/ctl/gcc", answering(OperatorServer::currentChannel));
        ROUTES.put("/ctl/nls/", answering(OperatorServer::boxKey));
        ROUTES.put("/movies/getlastMovie", answering(OperatorServer::lastMovie));
        ROUTES.put("/movies/checkVod/", answering(OperatorServer::checkVod));
        ROUTES.put("/getStreamer/live/", answering(OperatorServer::liveStreamer));
        ROUTES.put("/stub/rent", answering(OperatorServer::rent));
        ROUTES.put("/stub/last", answering(OperatorServer::last));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OperatorServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("OperatorServer listening on 127.0.0.1:" + port);
    }

    static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            for (Map.Entry<String, Route> route : ROUTES.entrySet()) {
                if (path.startsWith(route.getKey())) {
                    route.getValue().handle(exchange, path.substring(route.getKey().length()));
                    return;
                }
            }
            send(exchange, 404, "text/plain", "no route for " + path);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------------------------- routes

    /**
     * /hls/<name>.m3u8 and /hls/<name>/<i>.ts; under /live/smil: a restart channel's playlist is live,
     * reaching back config.json's restartHours with dated segments numbered from the epoch.
     */
    static void hls(HttpExchange exchange, String rest) throws IOException {
        long restartHours = restartHours(rest);
        if (rest.endsWith(".m3u8") && restartHours > 0) {
            long last = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS;
            long first = last - restartHours * 3600 / SEGMENT_SECONDS;
            String name = rest.substring(0, rest.length() - ".m3u8".length());
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                    + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n#EXT-X-PROGRAM-DATE-TIME:"
                    + java.time.Instant.ofEpochSecond(first * SEGMENT_SECONDS) + "\n");
            for (long i = first; i < last; i++) {
                playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n")
                        .append(name).append('/').append(i).append(".ts\n");
            }
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString());
            return;
        }
        if (rest.endsWith(".m3u8")) {
            String name = rest.substring(0, rest.length() - ".m3u8".length());
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                    + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < SEGMENTS; i++) {
                playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n")
                        .append(name).append('/').append(i).append(".ts\n");
            }
            playlist.append("#EXT-X-ENDLIST\n");
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString());
            return;
        }
        int slash = rest.lastIndexOf('/');
        if (slash < 0 || !rest.endsWith(".ts")) {
            send(exchange, 404, "text/plain", "no such playlist or segment");
            return;
        }
        int index = Integer.parseInt(rest.substring(slash + 1, rest.length() - ".ts".length()));
        if (index < 0 || (index >= SEGMENTS && restartHours == 0)) {
            send(exchange, 404, "text/plain", "no segment " + index);
            return;
        }
        send(exchange, 200, "video/mp2t", TransportStream.build(index * SEGMENT_SECONDS, SEGMENT_SECONDS));
    }

    /** restartHours of config.json when the path is a live channel whose pgid is in restartChans, else 0. */
    @SuppressWarnings("unchecked")
    static long restartHours(String rest) throws IOException {
        Map<String, Object> config = (Map<String, Object>) readData("config.json");
        String chan = rest.substring(0, Math.max(0, rest.indexOf(".smil/")));
        for (Object o : (List<Object>) readData("channels.json")) {
            Map<String, Object> c = (Map<String, Object>) o;
            if (chan.equals(c.get("id")) && ((Map<String, Object>) config.get("restartChans")).containsKey(c.get("pgid"))) {
                return ((Number) config.get("restartHours")).longValue();
            }
        }
        return 0;
    }

    /** /progressive/<name>.ts */
    static void progressive(HttpExchange exchange, String rest) throws IOException {
        send(exchange, 200, "video/mp2t", TransportStream.build(0, FILE_SECONDS));
    }

    // ------------------------------------------------------------ registration state

    /** Accounts from accounts.json, read on first use. */
    private static List<Object> accounts;
    /** Registered devices per "user/contractid": each {name, p, d}. */
    private static final Map<String, List<Map<String, Object>>> devices = new LinkedHashMap<>();
    /** Pending activations by id: {key, name, p}. */
    private static final Map<String, Map<String, String>> activations = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    private static List<Object> accounts() throws IOException {
        if (accounts == null) {
            accounts = (List<Object>) readData("accounts.json");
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
        return accounts;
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

    interface Answer {
        Reply answer(Request r) throws IOException;
    }

    /** Query and form parameters, the box cookie, the Host header and the method and path of one request. */
    static final class Request {
        final Map<String, String> params = new LinkedHashMap<>();
        String method;
        String path;
        String box;
        String host;
    }

    /** A route that reads the request's parameters and answers under one lock (the state is shared). */
    static Route answering(Answer answer) {
        return (exchange, rest) -> {
            Request r = new Request();
            parseForm(exchange.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.contains("x-www-form-urlencoded"))) {
                parseForm(new String(body, StandardCharsets.UTF_8), r.params);
            }
            List<String> cookies = exchange.getRequestHeaders().get("Cookie");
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
            r.host = exchange.getRequestHeaders().getFirst("Host");
            r.method = exchange.getRequestMethod();
            r.path = exchange.getRequestURI().getPath();
            Reply reply;
            synchronized (devices) {
                reply = answer.answer(r);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
            send(exchange, reply.status, reply.type + "; charset=utf-8", reply.body);
        };
    }

    // ---------------------------------------------------------------- registration

    /** First step: the user and contract exist; tells whether another device fits. */
    static Reply registrationVer1(Request r) throws IOException {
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
    static Reply registrationVer(Request r) throws IOException {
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
    static Reply registrationAct(Request r) throws IOException {
        Map<String, String> act = activations.remove(String.valueOf(r.params.get("id")));
        if (act == null) {
            return new Reply(404, "text/plain", "unknown activation");
        }
        Map<String, Object> acc = null;
        for (Object o : accounts()) {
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
    static Reply registrationDel(Request r) throws IOException {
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
    static Reply validate(Request r) throws IOException {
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
    static Reply validateLog(Request r) throws IOException {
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

    static Reply config(Request r) throws IOException {
        String box = r.params.containsKey("bcod") ? r.params.get("bcod") : r.box;
        if (!knownBox(box)) {
            return noBox();
        }
        return Reply.json(readData("config.json"));
    }

    static Reply channels(Request r) throws IOException {
        return knownBox(r.box) ? Reply.json(readData("channels.json")) : noBox();
    }

    /** Each channel's programs follow one another from the start of the previous hour. */
    @SuppressWarnings("unchecked")
    static Reply programs(Request r) throws IOException {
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

    static Reply movies(Request r) throws IOException {
        return knownBox(r.box) ? Reply.json(readData("movies.json")) : noBox();
    }

    static Reply categories(Request r) throws IOException {
        return knownBox(r.box) ? Reply.json(readData("categories.json")) : noBox();
    }

    @SuppressWarnings("unchecked")
    static Reply recordings(Request r) throws IOException {
        if (!knownBox(r.box)) {
            return noBox();
        }
        List<Object> list = (List<Object>) readData("recordings.json");
        list.addAll(recorded.getOrDefault(r.box, new ArrayList<>()));
        return Reply.json(list);
    }

    // ---------------------------------------------------------------- recording requests

    /** Recordings asked for through /npvr/rec and /npvr/srec, per box, as recordings.json rows. */
    private static final Map<String, List<Map<String, Object>>> recorded = new LinkedHashMap<>();

    /** Stores a recordings row for the box; its _id follows recordings.json's and earlier ones. */
    @SuppressWarnings("unchecked")
    private static void store(String box, String pid, String title, Object descr, String start, String end)
            throws IOException {
        int id = ((List<Object>) readData("recordings.json")).size() + 1;
        for (List<Map<String, Object>> rows : recorded.values()) {
            id += rows.size();
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("_id", id);
        row.put("prodid", pid);
        row.put("title", title);
        row.put("descr", descr == null ? "" : String.valueOf(descr));
        row.put("start", start);
        row.put("end", end);
        row.put("file", "rec-" + id + ".mp4");
        recorded.computeIfAbsent(box, b -> new ArrayList<>()).add(row);
    }

    /** POST /npvr/rec/<pid>/<start ms>/<chan>/<end ms>/ with the form's title: records that program. */
    @SuppressWarnings("unchecked")
    static Reply record(Request r) throws IOException {
        if (r.box == null || !knownBox(r.box)) {
            return noBox();
        }
        String[] p = r.path.substring("/npvr/rec/".length()).split("/");
        String title = r.params.get("title");
        if (!"POST".equals(r.method) || p.length < 4 || title == null || title.isEmpty()) {
            return new Reply(400, "application/json", "{\"status\":\"norec\"}");
        }
        Object descr = null;
        for (Object o : (List<Object>) readData("programs.json")) {
            Map<String, Object> prog = (Map<String, Object>) o;
            if (p[2].equals(String.valueOf(prog.get("chan"))) && title.equals(prog.get("title"))) {
                descr = prog.get("descr");
            }
        }
        store(r.box, p[0], title, descr, p[1], p[3]);
        return Reply.json(Map.of("status", "ok"));
    }

    /** GET /npvr/srec/<chan>/<seriesid>/123/<chan>: records every program of the series on the channel. */
    @SuppressWarnings("unchecked")
    static Reply seriesRecord(Request r) throws IOException {
        if (r.box == null || !knownBox(r.box)) {
            return noBox();
        }
        String[] p = r.path.substring("/npvr/srec/".length()).split("/");
        int count = 0;
        if (p.length >= 2 && !p[1].isEmpty()) {
            for (Object o : (List<Object>) Json.read(programs(r).body)) {
                Map<String, Object> prog = (Map<String, Object>) o;
                if (p[0].equals(String.valueOf(prog.get("chan"))) && p[1].equals(prog.get("seriesid"))) {
                    store(r.box, String.valueOf(prog.get("pid")), String.valueOf(prog.get("title")), prog.get("descr"),
                            String.valueOf(prog.get("start")), String.valueOf(prog.get("end")));
                    count++;
                }
            }
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("status", count > 0 ? "ok" : "noseries");
        res.put("recorded", count);
        return Reply.json(res);
    }

    // ---------------------------------------------------------------- films and services

    /** /vodImages/<spid>/<sid>/<thumb>: a film's poster, a plain PNG in a colour of its own. */
    @SuppressWarnings("unchecked")
    static void vodImage(HttpExchange exchange, String rest) throws IOException {
        Map<String, Object> film = null;
        for (Object o : (List<Object>) readData("movies.json")) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (rest.equals(m.get("spid") + "/" + m.get("sid") + "/" + m.get("thumb"))) {
                film = m;
            }
        }
        if (film == null) {
            send(exchange, 404, "text/plain", "no poster " + rest);
            return;
        }
        int rgb = String.valueOf(film.get("id")).hashCode();
        send(exchange, 200, "image/png", png(40, 60, (rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff));
    }

    /**
     * /getStreamer/vod/<link without extension> with the box cookie: the streamer (host:port) of
     * the film whose link or trailer link it is, as plain text.
     */
    @SuppressWarnings("unchecked")
    static void vodStreamer(HttpExchange exchange, String rest) throws IOException {
        String box = boxCookie(exchange);
        if (box == null || !knownBox(box)) {
            send(exchange, 403, "text/plain", "nobox");
            return;
        }
        for (Object o : (List<Object>) readData("movies.json")) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (rest.equals(withoutExtension(m.get("link"))) || rest.equals(withoutExtension(m.get("trlurl")))) {
                System.out.println("GET /getStreamer/vod/" + rest + " box " + box + " -> " + m.get("streamer"));
                send(exchange, 200, "text/plain", String.valueOf(m.get("streamer")));
                return;
            }
        }
        send(exchange, 404, "text/plain", "no film " + rest);
    }

    /**
     * /vod/smil:<link>.smil/playlist.m3u8?s=<streamer>&bcod=<box>: the film as an HLS playlist,
     * and /vod/smil:<link>.smil/<i>.ts?bcod=<box> its segments; bcod must be an account's box.
     */
    static void vodStream(HttpExchange exchange, String rest) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String box = params.get("bcod");
        int slash = rest.lastIndexOf('/');
        if (box == null || box.isEmpty() || !knownBox(box)) {
            send(exchange, 403, "text/plain", "nobox");
            return;
        }
        if (!rest.startsWith("smil:") || slash < 0 || !isFilm(rest.substring("smil:".length(), slash).replace(".smil", ""))) {
            send(exchange, 404, "text/plain", "no film " + rest);
            return;
        }
        String file = rest.substring(slash + 1);
        if (file.equals("playlist.m3u8")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                    + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < SEGMENTS; i++) {
                playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n")
                        .append(i).append(".ts?bcod=").append(URLEncoder.encode(box, "UTF-8")).append('\n');
            }
            playlist.append("#EXT-X-ENDLIST\n");
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString());
            return;
        }
        int index = file.endsWith(".ts") ? Integer.parseInt(file.substring(0, file.length() - 3)) : -1;
        if (index < 0 || index >= SEGMENTS) {
            send(exchange, 404, "text/plain", "no segment " + file);
            return;
        }
        send(exchange, 200, "video/mp2t", TransportStream.build(index * SEGMENT_SECONDS, SEGMENT_SECONDS));
    }

    /** /services/<name>: a plain HTML page titled after its name, for the services web view. */
    static void servicesPage(HttpExchange exchange, String rest) throws IOException {
        String title = rest.replaceAll("\\.html?$", "").replace('-', ' ');
        send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p><a href=\"/services/index.html\">index</a></p></body></html>");
    }

    @SuppressWarnings("unchecked")
    private static boolean isFilm(String link) throws IOException {
        for (Object o : (List<Object>) readData("movies.json")) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (link.equals(withoutExtension(m.get("link"))) || link.equals(withoutExtension(m.get("trlurl")))) {
                return true;
            }
        }
        return false;
    }

    private static String withoutExtension(Object link) {
        String s = String.valueOf(link);
        return s.lastIndexOf('.') > 0 ? s.substring(0, s.lastIndexOf('.')) : s;
    }

    private static String boxCookie(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("box")) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    /** A width x height PNG of one colour (8-bit RGB, no filter). */
    static byte[] png(int width, int height, int r, int g, int b) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        pngChunk(out, "IHDR", header.array());
        java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(packed)) {
            z.write(raw.toByteArray());
        }
        pngChunk(out, "IDAT", packed.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------- set top boxes

    /** What each box plays, from boxes.json ({uuid: {chan, movie, mtime}}), changed by /ctl/cc. */
    private static Map<String, Map<String, Object>> boxStates;
    /** "account a/film pID" of the films rented (only through /stub/rent). */
    private static final Set<String> rentals = new HashSet<>();
    /** Requests to the box routes, in order: "n METHOD path box". */
    private static final List<String> boxRequests = new ArrayList<>();

    /** The state of the request's box; null when the box cookie names no box of an account. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> boxState(Request r) throws IOException {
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
    static Reply changeChannel(Request r) throws IOException {
        Map<String, Object> box = boxState(r);
        if (box == null) {
            return noBox();
        }
        box.put("chan", lastSegment(r.path.substring("/ctl/cc".length())));
        return new Reply(200, "text/plain", "OK");
    }

    /** POST /ctl/gcc: the channel the box plays, as plain text. */
    static Reply currentChannel(Request r) throws IOException {
        Map<String, Object> box = boxState(r);
        if (box == null) {
            return noBox();
        }
        Object chan = box.get("chan");
        return chan == null ? new Reply(404, "text/plain", "no channel") : new Reply(200, "text/plain", chan + "\n");
    }

    /** POST /ctl/nls/<code>: a remote key (or a character as 0<code>) for the box. */
    static Reply boxKey(Request r) throws IOException {
        Map<String, Object> box = boxState(r);
        if (box == null) {
            return noBox();
        }
        box.put("lastkey", lastSegment(r.path));
        return new Reply(200, "text/plain", "OK");
    }

    /** POST /movies/getlastMovie: the film the box plays (its pID) and the time reached. */
    static Reply lastMovie(Request r) throws IOException {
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
    static Reply checkVod(Request r) throws IOException {
        if (boxState(r) == null) {
            return noBox();
        }
        String[] parts = r.path.substring("/movies/checkVod/".length()).split("/");
        boolean rented = rentals.contains(accountOfBox(r.box) + "/" + parts[0]);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("status", rented ? "OK" : "NORENT");
        return Reply.json(res);
    }

    /** GET /getStreamer/live/<chan>: the streamer host of the channel, as plain text. */
    @SuppressWarnings("unchecked")
    static Reply liveStreamer(Request r) throws IOException {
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
    static Reply rent(Request r) throws IOException {
        String box = r.params.containsKey("box") ? r.params.get("box") : r.box;
        String acc = accountOfBox(box);
        if (acc == null || r.params.get("movie") == null) {
            return noBox();
        }
        rentals.add(acc + "/" + r.params.get("movie"));
        return new Reply(200, "text/plain", "OK");
    }

    /** For tests: GET /stub/last?prefix=/ctl gives the last box request under the prefix, or 0. */
    static Reply last(Request r) {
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
    private static String accountOfBox(String uuid) throws IOException {
        for (Object o : accounts()) {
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
    private static boolean knownBox(String uuid) throws IOException {
        if (uuid == null || uuid.isEmpty()) {
            return true;
        }
        for (Object o : accounts()) {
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
    private static Map<String, Object> account(String user, String contractId) throws IOException {
        for (Object o : accounts()) {
            Map<String, Object> acc = (Map<String, Object>) o;
            if (String.valueOf(acc.get("user")).equals(user)
                    && String.valueOf(acc.get("contractid")).equals(contractId)) {
                return acc;
            }
        }
        return null;
    }

    private static List<Map<String, Object>> devicesOf(Map<String, Object> acc) {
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
    private static Object[] deviceByCredentials(String a, String p, String d) throws IOException {
        for (Object o : accounts()) {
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

    private static Object readData(String name) throws IOException {
        return Json.read(new String(readDataFile(name), StandardCharsets.UTF_8));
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
    // --------------------------------------------------------------------------------- helpers

    static Path dataFile(String name) {
        return Paths.get(System.getProperty("operator.data", "stubs/operator/data")).resolve(name);
    }

    static byte[] readDataFile(String name) throws IOException {
        return Files.readAllBytes(dataFile(name));
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * An MPEG transport stream of one program: PAT, PMT and one MPEG-1 Layer III audio stream
     * (128 kbit/s, 44.1 kHz, silent frames) on PID 0x100, which also carries the PCR.
     */
    static class TransportStream {
        static final int PMT_PID = 0x1000;
        static final int AUDIO_PID = 0x100;
        static final int FRAME_BYTES = 417;          // 144 * 128000 / 44100
        static final int FRAME_SAMPLES = 1152;
        static final int FRAMES_PER_PES = 4;

        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final int[] continuity = new int[0x2000];

        static byte[] build(int startSeconds, int seconds) {
            TransportStream ts = new TransportStream();
            long firstFrame = (long) startSeconds * 44100 / FRAME_SAMPLES;
            long lastFrame = (long) (startSeconds + seconds) * 44100 / FRAME_SAMPLES;
            for (long frame = firstFrame; frame < lastFrame; frame += FRAMES_PER_PES) {
                if ((frame - firstFrame) % (FRAMES_PER_PES * 8) == 0) {
                    ts.section(0, pat());
                    ts.section(PMT_PID, pmt());
                }
                int frames = (int) Math.min(FRAMES_PER_PES, lastFrame - frame);
                // PTS in 90 kHz units, one second in so it never starts at zero.
                long pts = 90000 + frame * FRAME_SAMPLES * 90000 / 44100;
                ts.pes(pes(pts, frames), pts);
            }
            return ts.out.toByteArray();
        }

        static byte[] pat() {
            return psi(0x00, 1, new byte[]{0x00, 0x01, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID});
        }

        static byte[] pmt() {
            byte[] body = {
                    (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID,       // PCR PID
                    (byte) 0xF0, 0x00,                                       // no program info
                    0x03, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0x00};
            return psi(0x02, 1, body);
        }

        /** A long-form PSI section with its CRC. */
        static byte[] psi(int tableId, int tableIdExtension, byte[] body) {
            int sectionLength = 5 + body.length + 4;
            byte[] section = new byte[3 + sectionLength];
            section[0] = (byte) tableId;
            section[1] = (byte) (0xB0 | sectionLength >> 8);
            section[2] = (byte) sectionLength;
            section[3] = (byte) (tableIdExtension >> 8);
            section[4] = (byte) tableIdExtension;
            section[5] = (byte) 0xC1;  // version 0, current
            section[6] = 0;
            section[7] = 0;
            System.arraycopy(body, 0, section, 8, body.length);
            int crc = crc32(section, section.length - 4);
            for (int i = 0; i < 4; i++) {
                section[section.length - 4 + i] = (byte) (crc >>> (24 - 8 * i));
            }
            return section;
        }

        static int crc32(byte[] data, int length) {
            int crc = 0xFFFFFFFF;
            for (int i = 0; i < length; i++) {
                crc ^= (data[i] & 0xFF) << 24;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
                }
            }
            return crc;
        }

        static byte[] pes(long pts, int frames) {
            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            int payload = 3 + 5 + frames * FRAME_BYTES;
            pes.write(0); pes.write(0); pes.write(1); pes.write(0xC0);
            pes.write(payload >> 8); pes.write(payload);
            pes.write(0x80); pes.write(0x80); pes.write(5);
            pes.write((int) (0x21 | ((pts >> 29) & 0x0E)));
            pes.write((int) (pts >> 22)); pes.write((int) (((pts >> 14) & 0xFE) | 1));
            pes.write((int) (pts >> 7)); pes.write((int) (((pts << 1) & 0xFE) | 1));
            for (int f = 0; f < frames; f++) {
                byte[] frame = new byte[FRAME_BYTES];
                frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
                pes.write(frame, 0, frame.length);
            }
            return pes.toByteArray();
        }

        void section(int pid, byte[] section) {
            byte[] payload = new byte[section.length + 1];  // pointer field 0
            System.arraycopy(section, 0, payload, 1, section.length);
            packets(pid, payload, -1);
        }

        void pes(byte[] pes, long pts) {
            packets(AUDIO_PID, pes, pts);
        }

        /** Cuts a payload into 188-byte packets; the last one is padded with adaptation stuffing. */
        void packets(int pid, byte[] payload, long pcr) {
            int offset = 0;
            boolean first = true;
            while (offset < payload.length) {
                byte[] packet = new byte[188];
                packet[0] = 0x47;
                packet[1] = (byte) ((first ? 0x40 : 0) | pid >> 8);
                packet[2] = (byte) pid;
                int header = 4;
                int adaptation = 0;
                boolean withPcr = first && pcr >= 0;
                int room = 184 - (withPcr ? 8 : 0);
                int left = payload.length - offset;
                if (withPcr || left < room) {
                    adaptation = Math.max(withPcr ? 8 : 1, 184 - left);
                }
                packet[3] = (byte) ((adaptation > 0 ? 0x30 : 0x10) | continuity[pid]);
                continuity[pid] = (continuity[pid] + 1) & 0x0F;
                if (adaptation > 0) {
                    packet[4] = (byte) (adaptation - 1);
                    if (adaptation > 1) {
                        packet[5] = (byte) (withPcr ? 0x10 : 0x00);
                        int fill = 6;
                        if (withPcr) {
                            long base = pcr - 9000;  // PCR 100 ms ahead of the PTS
                            packet[6] = (byte) (base >> 25); packet[7] = (byte) (base >> 17);
                            packet[8] = (byte) (base >> 9); packet[9] = (byte) (base >> 1);
                            packet[10] = (byte) ((base << 7) | 0x7E); packet[11] = 0;
                            fill = 12;
                        }
                        for (int i = fill; i < 4 + adaptation; i++) {
                            packet[i] = (byte) 0xFF;
                        }
                    }
                    header = 4 + adaptation;
                }
                int take = 188 - header;
                System.arraycopy(payload, offset, packet, header, take);
                offset += take;
                first = false;
                out.write(packet, 0, 188);
            }
        }
    }
}
