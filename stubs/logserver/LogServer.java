// Stand-in for the log server the app sends its log to (LoggerHandler's SocketHandler, SocketClient):
// res/values/strings.xml `logserver`/`logserver_port`. JDK-only, listens on 127.0.0.1 and prints every
// line it gets as "<client address> <line>". Run: java stubs/logserver/LogServer.java [port]   (default 5140)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LogServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5140;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("log server on 127.0.0.1:" + port);
			while (true) {
				Socket client = server.accept();
				new Thread(() -> print(client)).start();
			}
		}
	}

	/** Prints the client's lines until it closes the connection. */
	private static void print(Socket client) {
		String from = client.getRemoteSocketAddress().toString();
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				synchronized (System.out) {
					System.out.println(from + " " + line);
					System.out.flush();
				}
			}
		} catch (IOException e) {
			System.out.println(from + " closed: " + e.getMessage());
		}
	}
}
