// Stand-in for the operator's multicast head end (the app's udp:// channels): sends an MPEG
// transport stream to a multicast group on this machine only (TTL 0, looped back), 7 TS packets
// per datagram, optionally behind a 12-byte RTP header, at the stream's own rate (its PCRs). JDK-only.
// Run: java stubs/multicast/MulticastSender.java [group:port] [source URL or file] [--rtp]
//   defaults: 239.255.42.1:5004 and http://127.0.0.1:8089/progressive/multicast.ts (the operator
//   stand-in's progressive stream); the stream is sent over and over until the program is stopped,
//   its PCR, PTS and DTS rising from one loop to the next as in an endless live stream.

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MulticastSender {

    static final int TS_PACKET_SIZE = 188;
    static final int PACKETS_PER_DATAGRAM = 7;
    static final int RTP_HEADER_SIZE = 12;
    static final int RTP_PAYLOAD_TYPE_MP2T = 33;

    public static void main(String[] args) throws Exception {
        String target = "239.255.42.1:5004";
        String source = "http://127.0.0.1:8089/progressive/multicast.ts";
        boolean rtp = false;
        int positional = 0;
        for (String arg : args) {
            if (arg.equals("--rtp")) {
                rtp = true;
            } else if (positional++ == 0) {
                target = arg;
            } else {
                source = arg;
            }
        }
        InetAddress group = InetAddress.getByName(target.substring(0, target.lastIndexOf(':')));
        int port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
        byte[] stream = read(source);
        int usable = stream.length - stream.length % TS_PACKET_SIZE;
        System.out.println("MulticastSender: " + usable / TS_PACKET_SIZE + " TS packets to " + target + (rtp ? " with RTP" : ""));

        int header = rtp ? RTP_HEADER_SIZE : 0;
        byte[] datagram = new byte[header + PACKETS_PER_DATAGRAM * TS_PACKET_SIZE];
        int packets = usable / TS_PACKET_SIZE;
        // The stream's length in 90 kHz ticks: from its first PCR to its last and one PCR interval more
        long firstPcr = -1, lastPcr = -1;
        int pcrs = 0;
        for (int i = 0; i < packets; i++) {
            long pcr = pcr(stream, i * TS_PACKET_SIZE);
            if (pcr >= 0) {
                firstPcr = firstPcr < 0 ? pcr : firstPcr;
                lastPcr = pcr;
                pcrs++;
            }
        }
        if (pcrs < 2) {
            throw new IllegalArgumentException("the stream needs two PCRs to be sent at its own rate");
        }
        long loopTicks = (lastPcr - firstPcr) * pcrs / (pcrs - 1);
        int[] continuity = new int[0x2000];
        int sequence = 0;
        long start = System.nanoTime();
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.setTimeToLive(0);
            socket.setLoopbackMode(false);  // false = loopback enabled
            // Each loop's PCR, PTS and DTS run on from the last loop's, and each packet leaves when its PCR is due.
            for (long n = 0; ; n++) {
                int at = header + (int) (n % PACKETS_PER_DATAGRAM) * TS_PACKET_SIZE;
                System.arraycopy(stream, (int) (n % packets) * TS_PACKET_SIZE, datagram, at, TS_PACKET_SIZE);
                long pcr = restamp(datagram, at, n / packets * loopTicks, continuity);
                if (pcr >= 0) {
                    long dueNanos = start + (pcr - firstPcr) * 100000 / 9 - System.nanoTime();
                    if (dueNanos > 0) {
                        Thread.sleep(dueNanos / 1000000, (int) (dueNanos % 1000000));
                    }
                }
                if (n % PACKETS_PER_DATAGRAM < PACKETS_PER_DATAGRAM - 1) {
                    continue;
                }
                if (rtp) {
                    long timestamp90k = (System.nanoTime() - start) / 11111;  // 90 kHz clock
                    datagram[0] = (byte) 0x80;  // version 2
                    datagram[1] = (byte) RTP_PAYLOAD_TYPE_MP2T;
                    datagram[2] = (byte) (sequence >> 8);
                    datagram[3] = (byte) sequence;
                    for (int i = 0; i < 4; i++) {
                        datagram[4 + i] = (byte) (timestamp90k >> (24 - 8 * i));
                        datagram[8 + i] = (byte) (0x1C0F5EED >> (24 - 8 * i));  // SSRC
                    }
                    sequence = (sequence + 1) & 0xFFFF;
                }
                socket.send(new DatagramPacket(datagram, datagram.length, group, port));
            }
        }
    }

    /** The packet's PCR base (90 kHz), or -1 when it carries none. */
    static long pcr(byte[] p, int at) {
        if ((p[at + 3] & 0x20) == 0 || (p[at + 4] & 0xFF) < 7 || (p[at + 5] & 0x10) == 0) {
            return -1;
        }
        return (p[at + 6] & 0xFFL) << 25 | (p[at + 7] & 0xFF) << 17 | (p[at + 8] & 0xFF) << 9
                | (p[at + 9] & 0xFF) << 1 | (p[at + 10] & 0xFF) >> 7;
    }

    /**
     * Adds ticks to the packet's PCR and to the PTS and DTS of a PES starting in it, numbers it on
     * its pid's continuity counter; returns the new PCR base, or -1.
     */
    static long restamp(byte[] p, int at, long ticks, int[] continuity) {
        int pid = (p[at + 1] & 0x1F) << 8 | (p[at + 2] & 0xFF);
        if ((p[at + 3] & 0x10) != 0) {
            p[at + 3] = (byte) (p[at + 3] & 0xF0 | continuity[pid]);
            continuity[pid] = (continuity[pid] + 1) & 0x0F;
        }
        long pcr = pcr(p, at);
        if (pcr >= 0) {
            pcr = (pcr + ticks) & 0x1FFFFFFFFL;
            p[at + 6] = (byte) (pcr >> 25);
            p[at + 7] = (byte) (pcr >> 17);
            p[at + 8] = (byte) (pcr >> 9);
            p[at + 9] = (byte) (pcr >> 1);
            p[at + 10] = (byte) (pcr << 7 | p[at + 10] & 0x7F);
        }
        int pes = at + 4 + ((p[at + 3] & 0x20) != 0 ? 1 + (p[at + 4] & 0xFF) : 0);
        if ((p[at + 1] & 0x40) != 0 && pes + 19 <= at + TS_PACKET_SIZE && p[pes] == 0 && p[pes + 1] == 0
                && p[pes + 2] == 1 && (p[pes + 6] & 0xC0) == 0x80) {
            int flags = p[pes + 7] & 0xC0;  // PTS, DTS
            if (flags >= 0x80) {
                timestamp(p, pes + 9, ticks);
            }
            if (flags == 0xC0) {
                timestamp(p, pes + 14, ticks);
            }
        }
        return pcr;
    }

    /** Adds ticks to the 33-bit PES timestamp at i. */
    static void timestamp(byte[] p, int i, long ticks) {
        long t = ((p[i] & 0x0EL) << 29 | (p[i + 1] & 0xFF) << 22 | (p[i + 2] & 0xFE) << 14
                | (p[i + 3] & 0xFF) << 7 | (p[i + 4] & 0xFF) >> 1) + ticks & 0x1FFFFFFFFL;
        p[i] = (byte) (p[i] & 0xF1 | (t >> 29) & 0x0E);
        p[i + 1] = (byte) (t >> 22);
        p[i + 2] = (byte) (t >> 14 | 1);
        p[i + 3] = (byte) (t >> 7);
        p[i + 4] = (byte) (t << 1 | 1);
    }

    static byte[] read(String source) throws Exception {
        if (source.contains("://")) {
            try (InputStream in = new URL(source).openStream()) {
                return in.readAllBytes();
            }
        }
        return Files.readAllBytes(Paths.get(source));
    }
}
