/*
 * Stand-in for the DVB-T driver (the open-source Android DVB-T driver's TCP server, intent scheme
 * "dtvdriver"), listening on 127.0.0.1.
 *
 * Control port: each request is [request ordinal byte][count byte][count big-endian longs]; each
 * reply is [request ordinal byte][count+1 byte][success long 1/0][count big-endian longs].
 *   2 tune (frequency Hz, bandwidth Hz, delivery system 0=DVB-T 1=DVB-T2 2=DVB-C)
 *   3 status           -> (snr, bitErrorRate, droppedUsbFps, rfStrengthPercentage,
 *                          hasSignal, hasCarrier, hasSync, hasLock)
 *   4 set pids (pid, ...): only these pids reach the transfer port; a tune resets it to pid 0
 * Transfer port: the transport stream of the tuned carrier (nothing while there is no lock).
 *
 * The stream is built here: PAT, PMT, SDT, NIT, EIT present/following and schedule, TDT, and per
 * service an MPEG-1 Layer II audio stream of silent frames. The carriers, services and guide
 * events it broadcasts are the CARRIERS table below.
 *
 * Run: java stubs/dvbt/DvbtDriver.java [controlPort=17100] [transferPort=17101]
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class DvbtDriver {

	static final int ORIGINAL_NETWORK_ID = 0x22F1;
	static final int NETWORK_ID = 0x3085;
	static final String NETWORK_NAME = "Teltafen TDT";
	static final String PROVIDER = "Teltafen";

	static class Service {
		final int serviceId;
		final String name;
		final int pmtPid;
		final int audioPid;
		// guide events: name, text, minutes; the first starts at the top of the current hour
		final String[][] events;

		Service(int serviceId, String name, int pmtPid, int audioPid, String[][] events) {
			this.serviceId = serviceId;
			this.name = name;
			this.pmtPid = pmtPid;
			this.audioPid = audioPid;
			this.events = events;
		}
	}

	static class Carrier {
		final long frequencyHz;
		final long bandwidthHz;
		final int transportStreamId;
		final long snr;
		final long bitErrorRate;
		final long rfStrengthPercentage;
		final Service[] services;

		Carrier(long frequencyHz, long bandwidthHz, int transportStreamId, long snr, long bitErrorRate,
				long rfStrengthPercentage, Service... services) {
			this.frequencyHz = frequencyHz;
			this.bandwidthHz = bandwidthHz;
			this.transportStreamId = transportStreamId;
			this.snr = snr;
			this.bitErrorRate = bitErrorRate;
			this.rfStrengthPercentage = rfStrengthPercentage;
			this.services = services;
		}
	}

	static final Carrier[] CARRIERS = {
		new Carrier(474000000L, 8000000L, 0x0411, 280, 12, 81,
			new Service(0x0101, "Teltafen Uno", 0x0100, 0x0101, new String[][] {
				{"Buenos Dias", "Morning news and weather", "60"},
				{"Cocina Facil", "Cooking at home", "30"},
				{"Cine de Tarde", "Afternoon film", "90"}}),
			new Service(0x0102, "Teltafen Dos", 0x0110, 0x0111, new String[][] {
				{"Dibujos", "Cartoons", "30"},
				{"Documental", "Nature documentary", "60"},
				{"Musica en Vivo", "Live concert", "60"}})),
		new Carrier(482000000L, 8000000L, 0x0412, 240, 57, 64,
			new Service(0x0201, "Teltafen Noticias", 0x0200, 0x0201, new String[][] {
				{"Noticias 24", "Rolling news", "60"},
				{"Economia Hoy", "Markets and business", "30"},
				{"Entrevista", "Interview of the day", "30"}}),
			new Service(0x0202, "Teltafen Deportes", 0x0210, 0x0211, new String[][] {
				{"Futbol en Directo", "Live football", "120"},
				{"Resumen Deportivo", "Sports round-up", "30"},
				{"Tenis", "Tennis highlights", "60"}})),
	};

	static final int REQ_TUNE = 2;
	static final int REQ_GET_STATUS = 3;
	static final int REQ_SET_PIDS = 4;

	public static void main(String[] args) throws Exception {
		int controlPort = args.length > 0 ? Integer.parseInt(args[0]) : 17100;
		int transferPort = args.length > 1 ? Integer.parseInt(args[1]) : 17101;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		final ServerSocket transferServer = new ServerSocket(transferPort, 1, local);
		ServerSocket controlServer = new ServerSocket(controlPort, 1, local);
		System.out.println("DvbtDriver: control " + controlPort + ", transfer " + transferPort);
		// Transfer connections wait here for the session of their control connection; a session
		// takes one from its first request on, so a control connection that closes without a
		// request (a port probe) takes none with it.
		final BlockingDeque<Socket> transfers = new LinkedBlockingDeque<Socket>();
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					transfers.add(transferServer.accept());
				} catch (IOException e) {
					System.out.println("DvbtDriver: transfer accept failed: " + e);
				}
			}
		}, "DvbtDriver-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		while (true) {
			Socket control = controlServer.accept();
			control.setTcpNoDelay(true);
			System.out.println("DvbtDriver: control connection");
			new Session(control, transfers).serve();
		}
	}

	/** One client: its control connection, and the transport stream sent to its transfer connection. */
	static class Session {
		final Socket control;
		final BlockingDeque<Socket> transfers;
		volatile Carrier tuned;
		volatile Set<Integer> pids = new HashSet<Integer>();
		volatile boolean open = true;
		Socket transfer;

		Session(Socket control, BlockingDeque<Socket> transfers) {
			this.control = control;
			this.transfers = transfers;
			pids.add(0);
		}

		void serve() {
			Thread streamer = new Thread(this::stream, "DvbtDriver-transfer");
			streamer.setDaemon(true);
			try {
				DataInputStream in = new DataInputStream(control.getInputStream());
				OutputStream out = control.getOutputStream();
				while (open) {
					int ordinal = in.read();
					int count = in.read();
					if (ordinal < 0 || count < 0)
						break;
					if (streamer.getState() == Thread.State.NEW)
						streamer.start();
					long[] payload = new long[count];
					for (int i = 0; i < count; i++)
						payload[i] = in.readLong();
					long[] reply = execute(ordinal, payload);
					if (reply == null)
						continue; // not a request this driver knows: no reply
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					DataOutputStream d = new DataOutputStream(b);
					d.writeByte(ordinal);
					d.writeByte(reply.length);
					for (long v : reply)
						d.writeLong(v);
					out.write(b.toByteArray());
					out.flush();
				}
			} catch (IOException e) {
				System.out.println("DvbtDriver: control closed: " + e);
			}
			open = false;
			close(control);
			synchronized (this) {
				if (transfer != null)
					close(transfer);
			}
			try {
				streamer.join();
			} catch (InterruptedException ignored) {
			}
			System.out.println("DvbtDriver: session ended");
		}

		long[] execute(int ordinal, long[] p) {
			switch (ordinal) {
				case REQ_TUNE: {
					if (p.length < 3)
						return new long[] {0};
					Carrier found = null;
					for (Carrier c : CARRIERS) {
						if (c.frequencyHz == p[0] && c.bandwidthHz == p[1] && p[2] == 0)
							found = c;
					}
					tuned = found;
					Set<Integer> reset = new HashSet<Integer>();
					reset.add(0);
					pids = reset;
					System.out.println("DvbtDriver: tune " + p[0] + " Hz " + p[1] + " Hz -> "
							+ (found == null ? "no carrier" : "ts " + found.transportStreamId));
					return new long[] {1};
				}
				case REQ_GET_STATUS: {
					Carrier c = tuned;
					if (c == null)
						return new long[] {1, 0, 0, 0, 3, 0, 0, 0, 0};
					return new long[] {1, c.snr, c.bitErrorRate, 0, c.rfStrengthPercentage, 1, 1, 1, 1};
				}
				case REQ_SET_PIDS: {
					Set<Integer> set = new HashSet<Integer>();
					for (long pid : p)
						set.add((int) pid);
					pids = set;
					return new long[] {1};
				}
				default:
					return null;
			}
		}

		void stream() {
			Socket s = null;
			while (s == null) {
				if (!open)
					return;
				try {
					s = transfers.poll(200, TimeUnit.MILLISECONDS);
					if (s != null && !open) {
						// the next session's
						transfers.putFirst(s);
						return;
					}
					if (s != null)
						s.setTcpNoDelay(true);
				} catch (InterruptedException | IOException e) {
					return;
				}
			}
			synchronized (this) {
				transfer = s;
				if (!open) {
					close(s);
					return;
				}
			}
			System.out.println("DvbtDriver: transfer connection");
			Mux mux = null;
			long tick = 0;
			try {
				OutputStream out = s.getOutputStream();
				while (open) {
					Carrier c = tuned;
					if (c == null) {
						mux = null;
					} else {
						if (mux == null || mux.carrier != c)
							mux = new Mux(c);
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						if (tick % 5 == 0)
							mux.tables(b);
						mux.audio(b);
						byte[] all = b.toByteArray();
						Set<Integer> pass = pids;
						ByteArrayOutputStream filtered = new ByteArrayOutputStream();
						for (int i = 0; i + 188 <= all.length; i += 188) {
							int pid = ((all[i + 1] & 0x1F) << 8) | (all[i + 2] & 0xFF);
							if (pass.contains(pid))
								filtered.write(all, i, 188);
						}
						if (filtered.size() > 0) {
							out.write(filtered.toByteArray());
							out.flush();
						}
					}
					tick++;
					Thread.sleep(40);
				}
			} catch (IOException | InterruptedException e) {
				System.out.println("DvbtDriver: transfer closed: " + e);
			}
			close(s);
		}
	}

	/** Packetises the tables and audio of one carrier, keeping continuity counters per pid. */
	static class Mux {
		final Carrier carrier;
		final Map<Integer, Integer> continuity = new HashMap<Integer, Integer>();
		final long startMillis = System.currentTimeMillis();
		long audioFrames = 0;
		final long hourStart;

		Mux(Carrier carrier) {
			this.carrier = carrier;
			long now = System.currentTimeMillis();
			hourStart = now - now % 3600000L;
		}

		void tables(ByteArrayOutputStream b) {
			section(b, 0x0000, pat());
			for (Service s : carrier.services)
				section(b, s.pmtPid, pmt(s));
			section(b, 0x0011, sdt());
			section(b, 0x0010, nit());
			for (Service s : carrier.services) {
				section(b, 0x0012, eit(s, 0x4E, 0, 1, 0, 1));
				section(b, 0x0012, eit(s, 0x4E, 1, 1, 1, 1));
				section(b, 0x0012, eit(s, 0x50, 0, 0, 0, s.events.length));
			}
			section(b, 0x0014, tdt());
		}

		// MPEG-1 Layer II, 128 kbit/s, 48 kHz, no CRC: 384 bytes and 24 ms a frame; all bit
		// allocations zero, so every frame is silence.
		void audio(ByteArrayOutputStream b) {
			long due = (System.currentTimeMillis() - startMillis) / 24 + 1;
			for (; audioFrames < due; audioFrames++) {
				byte[] frame = new byte[384];
				frame[0] = (byte) 0xFF;
				frame[1] = (byte) 0xFD;
				frame[2] = (byte) 0x84;
				frame[3] = (byte) 0xC4;
				long pts = 90000L + audioFrames * 2160L;
				for (Service s : carrier.services) {
					ByteArrayOutputStream pes = new ByteArrayOutputStream();
					pes.write(0x00);
					pes.write(0x00);
					pes.write(0x01);
					pes.write(0xC0);
					int length = 3 + 5 + frame.length;
					pes.write(length >> 8);
					pes.write(length);
					pes.write(0x80);
					pes.write(0x80);
					pes.write(5);
					pes.write(0x21 | (int) ((pts >> 29) & 0x0E));
					pes.write((int) (pts >> 22));
					pes.write((int) ((pts >> 14) | 1));
					pes.write((int) (pts >> 7));
					pes.write((int) ((pts << 1) | 1));
					pes.write(frame, 0, frame.length);
					packets(b, s.audioPid, pes.toByteArray(), pts - 9000);
				}
			}
		}

		byte[] pat() {
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			u16(d, 0x0000);
			u16(d, 0xE000 | 0x0010);
			for (Service s : carrier.services) {
				u16(d, s.serviceId);
				u16(d, 0xE000 | s.pmtPid);
			}
			return longSection(0x00, carrier.transportStreamId, 0, 0, d.toByteArray());
		}

		byte[] pmt(Service s) {
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			u16(d, 0xE000 | s.audioPid);
			u16(d, 0xF000);
			d.write(0x03);
			u16(d, 0xE000 | s.audioPid);
			u16(d, 0xF000 | 6);
			d.write(0x0A);
			d.write(4);
			d.writeBytes("spa".getBytes(StandardCharsets.US_ASCII));
			d.write(0);
			return longSection(0x02, s.serviceId, 0, 0, d.toByteArray());
		}

		byte[] sdt() {
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			u16(d, ORIGINAL_NETWORK_ID);
			d.write(0xFF);
			for (Service s : carrier.services) {
				byte[] provider = PROVIDER.getBytes(StandardCharsets.ISO_8859_1);
				byte[] name = s.name.getBytes(StandardCharsets.ISO_8859_1);
				int descriptorLength = 3 + provider.length + name.length;
				u16(d, s.serviceId);
				d.write(0xFC | 0x02 | 0x01);
				u16(d, (4 << 13) | (2 + descriptorLength));
				d.write(0x48);
				d.write(descriptorLength);
				d.write(0x02);
				d.write(provider.length);
				d.writeBytes(provider);
				d.write(name.length);
				d.writeBytes(name);
			}
			return longSection(0x42, carrier.transportStreamId, 0, 0, d.toByteArray());
		}

		byte[] nit() {
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			byte[] name = NETWORK_NAME.getBytes(StandardCharsets.ISO_8859_1);
			u16(d, 0xF000 | (2 + name.length));
			d.write(0x40);
			d.write(name.length);
			d.writeBytes(name);
			ByteArrayOutputStream loops = new ByteArrayOutputStream();
			for (Carrier c : CARRIERS) {
				ByteArrayOutputStream desc = new ByteArrayOutputStream();
				desc.write(0x41);
				desc.write(3 * c.services.length);
				for (Service s : c.services) {
					u16(desc, s.serviceId);
					desc.write(0x02);
				}
				desc.write(0x5A);
				desc.write(11);
				long units = c.frequencyHz / 10;
				desc.write((int) (units >> 24));
				desc.write((int) (units >> 16));
				desc.write((int) (units >> 8));
				desc.write((int) units);
				int bandwidthCode = c.bandwidthHz == 8000000L ? 0 : c.bandwidthHz == 7000000L ? 1 : 2;
				desc.write((bandwidthCode << 5) | 0x1F);
				desc.write(0x41);       // 16-QAM, non-hierarchical, code rate 2/3
				desc.write(0x12);       // guard interval 1/8, 8k mode
				desc.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
				byte[] descriptors = desc.toByteArray();
				u16(loops, c.transportStreamId);
				u16(loops, ORIGINAL_NETWORK_ID);
				u16(loops, 0xF000 | descriptors.length);
				loops.writeBytes(descriptors);
			}
			byte[] l = loops.toByteArray();
			u16(d, 0xF000 | l.length);
			d.writeBytes(l);
			return longSection(0x40, NETWORK_ID, 0, 0, d.toByteArray());
		}

		/** Events first..first+count-1 of the service in one EIT section. */
		byte[] eit(Service s, int tableId, int section, int lastSection, int first, int count) {
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			u16(d, carrier.transportStreamId);
			u16(d, ORIGINAL_NETWORK_ID);
			d.write(lastSection);
			d.write(tableId);
			long start = hourStart;
			for (int i = 0; i < s.events.length; i++) {
				int minutes = Integer.parseInt(s.events[i][2]);
				if (i >= first && i < first + count) {
					byte[] lang = "spa".getBytes(StandardCharsets.US_ASCII);
					byte[] name = s.events[i][0].getBytes(StandardCharsets.ISO_8859_1);
					byte[] text = s.events[i][1].getBytes(StandardCharsets.ISO_8859_1);
					int shortLength = 3 + 1 + name.length + 1 + text.length;
					u16(d, (s.serviceId & 0xFF) * 16 + i + 1);
					d.writeBytes(mjdUtc(start));
					d.write(bcd(minutes / 60));
					d.write(bcd(minutes % 60));
					d.write(0);
					int running = i == 0 ? 4 : 1;
					u16(d, (running << 13) | (2 + shortLength));
					d.write(0x4D);
					d.write(shortLength);
					d.writeBytes(lang);
					d.write(name.length);
					d.writeBytes(name);
					d.write(text.length);
					d.writeBytes(text);
				}
				start += minutes * 60000L;
			}
			return longSection(tableId, s.serviceId, section, lastSection, d.toByteArray());
		}

		byte[] tdt() {
			byte[] t = mjdUtc(System.currentTimeMillis());
			byte[] sec = new byte[3 + 5];
			sec[0] = 0x70;
			sec[1] = (byte) 0x70;
			sec[2] = 5;
			System.arraycopy(t, 0, sec, 3, 5);
			return sec;
		}

		/** A section with the long header and a CRC; version 0, current. */
		static byte[] longSection(int tableId, int idExtension, int section, int lastSection, byte[] body) {
			int length = 5 + body.length + 4;
			ByteArrayOutputStream d = new ByteArrayOutputStream();
			d.write(tableId);
			u16(d, 0xB000 | length);
			u16(d, idExtension);
			d.write(0xC1);
			d.write(section);
			d.write(lastSection);
			d.writeBytes(body);
			byte[] noCrc = d.toByteArray();
			int crc = crc32(noCrc);
			d.write(crc >>> 24);
			d.write(crc >>> 16);
			d.write(crc >>> 8);
			d.write(crc);
			return d.toByteArray();
		}

		/** A section in packets of its own: pointer field 0 in the first, 0xFF stuffing after it. */
		void section(ByteArrayOutputStream b, int pid, byte[] section) {
			byte[] payload = new byte[section.length + 1];
			System.arraycopy(section, 0, payload, 1, section.length);
			int pos = 0;
			boolean first = true;
			while (pos < payload.length) {
				byte[] p = new byte[188];
				header(p, pid, first, false);
				int n = Math.min(184, payload.length - pos);
				System.arraycopy(payload, pos, p, 4, n);
				for (int i = 4 + n; i < 188; i++)
					p[i] = (byte) 0xFF;
				pos += n;
				first = false;
				b.writeBytes(p);
			}
		}

		/** A PES in packets; the first carries the PCR, the last is padded by adaptation-field stuffing. */
		void packets(ByteArrayOutputStream b, int pid, byte[] pes, long pcr) {
			int pos = 0;
			boolean first = true;
			while (pos < pes.length) {
				byte[] p = new byte[188];
				int adaptation = first ? 8 : 0;
				int room = 184 - adaptation;
				int n = Math.min(room, pes.length - pos);
				if (n < room)
					adaptation += room - n;
				header(p, pid, first, adaptation > 0);
				int i = 4;
				if (adaptation > 0) {
					p[i++] = (byte) (adaptation - 1);
					if (adaptation > 1) {
						p[i++] = (byte) (first ? 0x10 : 0x00);
						if (first) {
							p[i++] = (byte) (pcr >> 25);
							p[i++] = (byte) (pcr >> 17);
							p[i++] = (byte) (pcr >> 9);
							p[i++] = (byte) (pcr >> 1);
							p[i++] = (byte) (((pcr & 1) << 7) | 0x7E);
							p[i++] = 0;
						}
						while (i < 4 + adaptation)
							p[i++] = (byte) 0xFF;
					}
				}
				System.arraycopy(pes, pos, p, i, n);
				pos += n;
				first = false;
				b.writeBytes(p);
			}
		}

		void header(byte[] p, int pid, boolean start, boolean adaptation) {
			int cc = continuity.getOrDefault(pid, 0);
			continuity.put(pid, (cc + 1) & 0x0F);
			p[0] = 0x47;
			p[1] = (byte) ((start ? 0x40 : 0) | (pid >> 8));
			p[2] = (byte) pid;
			p[3] = (byte) ((adaptation ? 0x30 : 0x10) | cc);
		}

		static void u16(ByteArrayOutputStream d, int v) {
			d.write(v >> 8);
			d.write(v);
		}

		static int bcd(int v) {
			return ((v / 10) << 4) | (v % 10);
		}

		/** Modified Julian Date and BCD hours, minutes, seconds of a UTC instant. */
		static byte[] mjdUtc(long millis) {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTimeInMillis(millis);
			int mjd = (int) (millis / 86400000L) + 40587;
			return new byte[] {(byte) (mjd >> 8), (byte) mjd, (byte) bcd(c.get(Calendar.HOUR_OF_DAY)),
					(byte) bcd(c.get(Calendar.MINUTE)), (byte) bcd(c.get(Calendar.SECOND))};
		}

		/** CRC-32/MPEG-2 as used by PSI/SI sections. */
		static int crc32(byte[] data) {
			int crc = 0xFFFFFFFF;
			for (byte value : data) {
				crc ^= (value & 0xFF) << 24;
				for (int bit = 0; bit < 8; bit++)
					crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
			}
			return crc;
		}
	}

	static void close(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}
}
