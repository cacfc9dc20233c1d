// Stand-in for the TV operator's HTTP server (the app's `provider` in res/values/strings.xml).
// JDK-only, listens on 127.0.0.1. Run: java stubs/operator/OperatorServer.java [port]   (default 8089)
//
// Routes (one handler method per path prefix; add new ones in ROUTES below):
//   /hls/<name>.m3u8        HLS media playlist of SEGMENTS segments of SEGMENT_SECONDS each
//   /hls/<name>/<i>.ts      segment i: an MPEG transport stream built here (PAT, PMT, MPEG audio PES)
//   /progressive/<name>.ts  the same stream as one progressive file (FILE_SECONDS long)
// Data files the routes answer with live in stubs/operator/data/ (see dataFile()).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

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
        ROUTES.put("/progressive/", OperatorServer::progressive);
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

    /** /hls/<name>.m3u8 and /hls/<name>/<i>.ts */
    static void hls(HttpExchange exchange, String rest) throws IOException {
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
        if (index < 0 || index >= SEGMENTS) {
            send(exchange, 404, "text/plain", "no segment " + index);
            return;
        }
        send(exchange, 200, "video/mp2t", TransportStream.build(index * SEGMENT_SECONDS, SEGMENT_SECONDS));
    }

    /** /progressive/<name>.ts */
    static void progressive(HttpExchange exchange, String rest) throws IOException {
        send(exchange, 200, "video/mp2t", TransportStream.build(0, FILE_SECONDS));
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
