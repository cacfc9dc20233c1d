/*
 * Stand-in for a PocketTV box, for the PocketTV remote (ShowPtDevicesActivity and the PocketTV part of
 * ShowDevicesActivity).
 *
 * UDP 4500: answers every "where2" discovery datagram with one datagram sent back to the sender (the
 * remote waits up to a second for one answer per request). The discovery datagrams are broadcast, so
 * the receiving socket is bound to the broadcast address given (default 127.255.255.255, the loopback
 * network's broadcast that res/values names for the remote) with address reuse, since the remote binds
 * port 4500 too; answers leave from 127.0.0.1.
 * TCP 127.0.0.1:4500: takes the remote's messages and prints each on stdout:
 *   2|3 + int16 Linux key code (key down / up), 4 + int16 dx + int16 dy (move), 5 (click), 6 (touch up),
 *   7|8 + fingers + int16 dx + int16 dy (scroll / two-finger down),
 *   10 (Wi-Fi scan) answered with 10, int32 count and one WiFiNetwork record per network
 *   (UTF ssid, UTF bssid, UTF capabilities, int32 signal),
 *   11 + WiFiNetwork record + UTF password (join a network).
 *
 * Run: java stubs/pockettv/PocketTvBox.java [--bcast 127.255.255.255] [--log file] [ssid,bssid,capabilities,signal ...]
 * (--log: each printed line is also appended to the file, for tests to read back)
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PocketTvBox {

	static final int PORT = 4500;
	static final String NAME = "PocketTV";

	/** One Wi-Fi network the box sees, as the remote's WiFiNetwork record carries it. */
	static class Network {
		final String ssid, bssid, capabilities;
		final int signal;

		Network(String ssid, String bssid, String capabilities, int signal) {
			this.ssid = ssid;
			this.bssid = bssid;
			this.capabilities = capabilities;
			this.signal = signal;
		}

		static Network parse(String arg) {
			String[] f = arg.split(",", 4);
			if (f.length != 4) {
				throw new IllegalArgumentException("network must be ssid,bssid,capabilities,signal: " + arg);
			}
			return new Network(f[0], f[1], f[2], Integer.parseInt(f[3]));
		}

		static Network read(DataInputStream in) throws IOException {
			return new Network(in.readUTF(), in.readUTF(), in.readUTF(), in.readInt());
		}

		void write(DataOutputStream out) throws IOException {
			out.writeUTF(ssid);
			out.writeUTF(bssid);
			out.writeUTF(capabilities);
			out.writeInt(signal);
		}

		@Override
		public String toString() {
			return ssid + " (" + bssid + ", " + capabilities + ", " + signal + " dBm)";
		}
	}

	static final List<Network> networks = new ArrayList<>();
	static String logFile;

	static synchronized void print(String line) {
		System.out.println(line);
		if (logFile != null) {
			try (FileWriter log = new FileWriter(logFile, true)) {
				log.write(line + "\n");
			} catch (IOException e) {
				System.out.println("cannot write " + logFile + ": " + e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String broadcast = "127.255.255.255";
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--bcast")) {
				broadcast = args[++i];
			} else if (args[i].equals("--log")) {
				logFile = args[++i];
			} else {
				networks.add(Network.parse(args[i]));
			}
		}
		final String bcast = broadcast;
		Thread udp = new Thread(() -> discovery(bcast), "discovery");
		udp.setDaemon(true);
		udp.start();

		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", PORT));
		print("PocketTV box on tcp 127.0.0.1:" + PORT + ", discovery on udp " + bcast + ":" + PORT + ", networks " + networks);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> session(s), "remote " + s.getRemoteSocketAddress()).start();
		}
	}

	/** Answers each "where2" with one datagram to its sender. */
	static void discovery(String bcast) {
		try (DatagramSocket in = new DatagramSocket(null);
				DatagramSocket out = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
			in.setReuseAddress(true);
			in.bind(new InetSocketAddress(InetAddress.getByName(bcast), PORT));
			byte[] buf = new byte[256];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				in.receive(p);
				String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				print("udp " + msg + " from " + p.getSocketAddress());
				if (msg.trim().equals("where2")) {
					byte[] answer = NAME.getBytes(StandardCharsets.UTF_8);
					out.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
				}
			}
		} catch (IOException e) {
			print("discovery stopped: " + e);
		}
	}

	/** Reads the remote's messages until it disconnects. */
	static void session(Socket s) {
		String from = String.valueOf(s.getRemoteSocketAddress());
		print("connected " + from);
		try (Socket socket = s;
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
			while (true) {
				int op = in.readUnsignedByte();
				switch (op) {
				case 2:
					print("key down " + in.readShort());
					break;
				case 3:
					print("key up " + in.readShort());
					break;
				case 4:
					print("move " + in.readShort() + " " + in.readShort());
					break;
				case 5:
					print("click");
					break;
				case 6:
					print("touch up");
					break;
				case 7:
				case 8: {
					int fingers = in.readUnsignedByte();
					print((op == 7 ? "scroll " : "fingers down ") + fingers + " " + in.readShort() + " " + in.readShort());
					break;
				}
				case 10:
					print("wifi scan: " + networks.size() + " networks");
					out.writeByte(10);
					out.writeInt(networks.size());
					for (Network n : networks) {
						n.write(out);
					}
					out.flush();
					break;
				case 11: {
					Network n = Network.read(in);
					print("wifi connect " + n.ssid + " password " + in.readUTF());
					break;
				}
				default:
					print("unknown message " + op);
				}
			}
		} catch (EOFException e) {
			print("disconnected " + from);
		} catch (IOException e) {
			print("connection " + from + " failed: " + e);
		}
	}
}
