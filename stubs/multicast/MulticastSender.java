// Stand-in for the operator's multicast head end (the app's udp:// channels): sends an MPEG
// transport stream to a multicast group on this machine only (TTL 0, looped back), 7 TS packets
// per datagram, optionally behind a 12-byte RTP header. JDK-only.
// Run: java stubs/multicast/MulticastSender.java [group:port] [source URL or file] [--rtp]
//   defaults: 239.255.42.1:5004 and http://127.0.0.1:8089/progressive/multicast.ts (the operator
//   stand-in's progressive stream); the stream is sent over and over until the program is stopped.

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
        int sequence = 0;
        long start = System.nanoTime();
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.setTimeToLive(0);
            socket.setLoopbackMode(false);  // false = loopback enabled
            for (int offset = 0; ; offset += PACKETS_PER_DATAGRAM * TS_PACKET_SIZE) {
                if (offset + PACKETS_PER_DATAGRAM * TS_PACKET_SIZE > usable) {
                    offset = 0;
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
                System.arraycopy(stream, offset, datagram, header, PACKETS_PER_DATAGRAM * TS_PACKET_SIZE);
                socket.send(new DatagramPacket(datagram, datagram.length, group, port));
                Thread.sleep(2);
            }
        }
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
