/*
 * Stand-in for the box proxy that fenvonia.StbSocketCommunicator connects to (emergency alerts and
 * remote commands for the app). Needs the project's classes:
 *
 *   java -cp target/classes stubs/easproxy/EasProxy.java [boxPort, default 1988] [controlPort, default 1989]
 *
 * Box side, 127.0.0.1:boxPort: every message is a 4 byte big-endian length and a Java-serialised
 * fenvonia.objects.ResponseObject (the first one is "connInit" with the box's STB id and MAC); a length of
 * -4 is a ping and is answered with -5. Commands go to the box that sent connInit last as a length and a
 * Java-serialised fenvonia.objects.CommandObject. Everything the box sends is printed on stdout.
 *
 * Control side, 127.0.0.1:controlPort, one request a line, answered on the same connection:
 *   send <commandType> <asynchTypeId> <text>  sends the text as a command; answers "sent" or "no box"
 *   status                                    answers "connections=<boxes that sent connInit> pings=<n> connInit=<stbId>/<mac>"
 *   replies                                   answers each response received so far as
 *                                             "asynchTypeId=<id> object=<text>" (newlines as \n), then "end"
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import fenvonia.objects.CommandObject;
import fenvonia.objects.ResponseObject;

public class EasProxy {

	private static final Object lock = new Object();
	private static DataOutputStream box;
	private static int connections;
	private static int pings;
	private static String connInit = "none";
	private static String stbId;
	private static String stbMac;
	private static final List<String> replies = new ArrayList<String>();

	public static void main(String[] args) throws Exception {
		int boxPort = args.length > 0 ? Integer.parseInt(args[0]) : 1988;
		int controlPort = args.length > 1 ? Integer.parseInt(args[1]) : 1989;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		final ServerSocket control = new ServerSocket(controlPort, 50, local);
		new Thread(() -> {
			while (true) {
				try {
					Socket s = control.accept();
					new Thread(() -> serveControl(s)).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		ServerSocket boxes = new ServerSocket(boxPort, 50, local);
		System.out.println("EasProxy: boxes on " + boxPort + ", control on " + controlPort);
		while (true) {
			Socket s = boxes.accept();
			new Thread(() -> serveBox(s)).start();
		}
	}

	private static void serveBox(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			System.out.println("box connected: " + s.getRemoteSocketAddress());
			while (true) {
				int length = in.readInt();
				if (length == -4) {
					synchronized (out) {
						out.writeInt(-5);
						out.flush();
					}
					synchronized (lock) {
						pings++;
					}
					System.out.println("ping -> pong");
					continue;
				}
				if (length < 0) {
					System.out.println("bad length " + length);
					continue;
				}
				byte[] body = new byte[length];
				in.readFully(body);
				ResponseObject r = (ResponseObject) new ObjectInputStream(new ByteArrayInputStream(body)).readObject();
				String text = String.valueOf(r.getObject());
				synchronized (lock) {
					if ("connInit".equals(text) && r.getAsynchTypeId() == -1) {
						stbId = r.getStbId();
						stbMac = r.getStbMac();
						connInit = stbId + "/" + stbMac;
						box = out;
						connections++;
					} else {
						replies.add("asynchTypeId=" + r.getAsynchTypeId() + " object=" + text.replace("\n", "\\n"));
					}
				}
				System.out.println("response asynchTypeId=" + r.getAsynchTypeId() + ": " + text);
			}
		} catch (Exception e) {
			System.out.println("box connection ended: " + e);
		}
	}

	private static void serveControl(Socket s) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.split(" ", 4);
				if (parts[0].equals("send") && parts.length == 4) {
					out.println(send(Byte.parseByte(parts[1]), Integer.parseInt(parts[2]), parts[3]) ? "sent" : "no box");
				} else if (parts[0].equals("status")) {
					synchronized (lock) {
						out.println("connections=" + connections + " pings=" + pings + " connInit=" + connInit);
					}
				} else if (parts[0].equals("replies")) {
					synchronized (lock) {
						for (String reply : replies) {
							out.println(reply);
						}
					}
					out.println("end");
				} else {
					out.println("unknown request: " + line);
				}
			}
		} catch (IOException e) {
			System.out.println("control connection ended: " + e);
		}
	}

	private static boolean send(byte commandType, int asynchTypeId, String text) throws IOException {
		DataOutputStream out;
		CommandObject command;
		synchronized (lock) {
			out = box;
			command = new CommandObject(text, true, stbId, stbMac, null);
		}
		if (out == null) {
			return false;
		}
		command.setCommandType(commandType);
		command.setAsynchTypeId(asynchTypeId);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream objects = new ObjectOutputStream(bytes);
		objects.writeObject(command);
		objects.close();
		System.out.println("send type " + commandType + " asynchTypeId " + asynchTypeId + ": " + text);
		synchronized (out) {
			out.writeInt(bytes.size());
			out.write(bytes.toByteArray());
			out.flush();
		}
		return true;
	}
}
