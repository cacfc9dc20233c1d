/*
 * Tests TsPacketParser by building DVB tables by hand and feeding them through it one transport
 * packet at a time. Helpers build each table as a long-form section with its CRC, then split the
 * sections into packets on one PID. PUSI and the pointer field are set only in packets where a
 * section starts. The parser's channels list is then checked for names, providers, tune URLs and
 * present/following guide entries. The same parser instance is fed in order, PAT first, because
 * later tables are matched to the service the PAT lists.
 */
package com.teltafen.exoplayer.channelparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class TsPacketParserTest {
    /**
     * TSID is the transport stream id, ONID the original network id, and SERVICE the one program
     * or service id that every table here refers to.
     */
    private static final int TSID = 0x0401, ONID = 0x233A, SERVICE = 0x1041;

    private final TsPacketParser parser = new TsPacketParser();

    /** PAT, an SDT section running over two packets, then an EIT present event: one named channel with its guide entry. */
    @Test
    public void streamGivesChannelWithNameAndGuideEntry() {
        // Here "Teltafen Broadcasting " is 22 characters, repeated 8 times to make 176 bytes, so
        // the SDT section runs past one packet's payload.
        String provider = repeat("Teltafen Broadcasting ", 8); // makes the SDT section longer than one packet
        feed(packets(0x0000, pat()));
        List<byte[]> sdt = packets(0x0011, sdt(provider, "Teltafen One"));
        assertEquals(2, sdt.size());
        feed(sdt);
        feed(packets(0x0012, eitPf(0, "Evening News", "", 12, 30)));

        assertEquals(1, parser.channels.size());
        Channel c = parser.channels.get(0);
        assertEquals(SERVICE, c.serviceId);
        assertEquals("Teltafen One", c.name);
        assertEquals(provider, c.serviceProviderName);
        GuideEntry present = c.presentGuideEntry;
        assertNotNull(present);
        assertEquals("Evening News", present.descriptions.get(0).eventName);
        assertEquals(utc(12, 30), present.startTime);
        assertEquals(3600, present.durationSeconds);
    }

    /** A section whose tail comes before the pointer field of the next start packet is completed there, and the section after it is read too. */
    @Test
    public void sectionEndingInNextStartPacketIsCompleted() {
        feed(packets(0x0000, pat()));
        feed(packets(0x0011, sdt("Teltafen", "Teltafen One")));
        List<byte[]> eit = packets(0x0012,
                eitPf(0, "Evening News", repeat("Headlines and weather. ", 8), 12, 30),
                eitPf(1, "Film", "", 13, 30));
        // The first section carries 184 bytes of text and so spills into a second packet, where
        // the second section also starts.
        assertEquals(2, eit.size());
        // PUSI is set on the second packet, so its pointer field must skip the first section's
        // tail, which the parser still has to complete.
        assertEquals(0x40, eit.get(1)[1] & 0x40);
        feed(eit);

        Channel c = parser.channels.get(0);
        assertEquals("Evening News", c.presentGuideEntry.descriptions.get(0).eventName);
        assertEquals("Film", c.followingGuideEntry.descriptions.get(0).eventName);
        assertEquals(utc(13, 30), c.followingGuideEntry.startTime);
    }

    /** NIT before SDT: the channel the NIT adds gets its name, tune URL, provider and guide flags from the SDT. */
    @Test
    public void sdtAfterNitGivesTheChannelItsTuneUrl() {
        // The tune URL built from the NIT uses this working frequency, giving frequency=474000000
        // in Hz.
        parser.workingCarrierFreqencyMHz = 474;
        feed(packets(0x0000, pat()));
        feed(packets(0x0010, nit()));
        feed(packets(0x0011, sdt("Teltafen", "Teltafen One")));

        assertEquals(1, parser.channels.size());
        assertEquals("Teltafen One", parser.channels.get(0).name);
        // pgmNumber=4161 is SERVICE (0x1041) written in decimal.
        assertEquals("dvb://dvb?frequency=474000000&bandwidth=8000000&system=DVBT&pgmNumber=4161", parser.channels.get(0).tuneUrl);
        assertEquals("Teltafen", parser.channels.get(0).serviceProviderName);
        // The SDT service entry's 0xFD flag byte has the present/following EIT bit set.
        assertTrue(parser.channels.get(0).presentFollowingPGAvailable);
    }

    /** A channel parsed again is the same channel in a list or set; a name may start with an accented letter; times are 24-hour. */
    @Test
    public void channelsCompareByIdsTextAndTimesDecode() {
        Channel a = new Channel(SERVICE), b = new Channel(SERVICE);
        a.transportStreamId = b.transportStreamId = TSID;
        assertTrue(Collections.singletonList(a).contains(b));
        assertTrue(new HashSet<>(Collections.singletonList(a)).contains(b));
        // The first byte 0xE9 is an accented letter in the parser's character table, not Latin-1,
        // and must still decode as a name's first letter.
        assertEquals("\u00D8ster", LanguageCodes.decodeBytes(bytes(0xE9, 's', 't', 'e', 'r')));
        // A 13:30 start prints as 13, not 01, which shows the clock is 24-hour.
        assertEquals("2024-03-15 13:30:00", MjdTime.getUtcDatetime(utc(13, 30)));
    }

    private void feed(List<byte[]> packets) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] p : packets)
            stream.write(p, 0, p.length);
        byte[] buffer = stream.toByteArray();
        // Every packet is parsed in place at its offset in one joined buffer, with a stride of one
        // packet size.
        for (int offset = 0; offset < buffer.length; offset += TsPacketParser.tsPacketSize)
            parser.parse(buffer, offset);
    }

    private static byte[] pat() {
        // The PAT loop has one entry: program SERVICE, then 0xE1 0x00, which are the reserved bits
        // and PID 0x100.
        return section(0x00, TSID, 0, 0, bytes(SERVICE >> 8, SERVICE, 0xE1, 0x00));
    }

    private static byte[] sdt(String provider, String name) {
        byte[] p = provider.getBytes(StandardCharsets.ISO_8859_1), n = name.getBytes(StandardCharsets.ISO_8859_1);
        // Builds a service descriptor (tag 0x48): service type 1, then provider and name, each
        // with its length. The length 3 counts the type byte and the two length bytes.
        byte[] descriptor = concat(bytes(0x48, 3 + p.length + n.length, 0x01, p.length), p, bytes(n.length), n);
        // 0xFD sets the present/following EIT flag. 0x80 sets running status 4 in the top bits,
        // ORed with the high bits of the descriptor loop length.
        byte[] service = concat(bytes(SERVICE >> 8, SERVICE, 0xFD, 0x80 | (descriptor.length >> 8), descriptor.length), descriptor);
        return section(0x42, TSID, 0, 0, concat(bytes(ONID >> 8, ONID, 0xFF), service));
    }

    /** One transport stream loop whose service list descriptor names SERVICE. */
    private static byte[] nit() {
        // A service list descriptor (tag 0x41) of 3 bytes, listing SERVICE with service type 1.
        byte[] serviceList = bytes(0x41, 3, SERVICE >> 8, SERVICE, 0x01);
        byte[] loop = concat(bytes(TSID >> 8, TSID, ONID >> 8, ONID, 0xF0, serviceList.length), serviceList);
        // The network descriptor loop is empty (0xF0 0x00). It is followed by the transport stream
        // loop length and that single loop.
        return section(0x40, 0x3085, 0, 0, concat(bytes(0xF0, 0x00, 0xF0, loop.length), loop));
    }

    private static byte[] eitPf(int sectionNumber, String title, String text, int hour, int minute) {
        byte[] t = title.getBytes(StandardCharsets.ISO_8859_1), x = text.getBytes(StandardCharsets.ISO_8859_1);
        // A short event descriptor (tag 0x4D): "eng" as the language, then title and text, each
        // with its length. The length 5 counts three language bytes and two length bytes.
        byte[] descriptor = concat(bytes(0x4D, 5 + t.length + x.length, 'e', 'n', 'g', t.length), t, bytes(x.length), x);
        // 40587 is the MJD of 1970-01-01. 2024-03-15 is epoch day 19797, which gives MJD 60384.
        int mjd = (int) (LocalDate.of(2024, 3, 15).toEpochDay() + 40587);
        byte[] event = concat(bytes(0x00, 0x10 + sectionNumber, mjd >> 8, mjd, bcd(hour), bcd(minute), 0x00,
                0x01, 0x00, 0x00, 0x80 | (descriptor.length >> 8), descriptor.length), descriptor);
        byte[] header = bytes(TSID >> 8, TSID, ONID >> 8, ONID, 1, 0x4E);
        // Section 0 carries the present event and section 1 the following one; the last section
        // number is 1 in both.
        return section(0x4E, SERVICE, sectionNumber, 1, concat(header, event));
    }

    /** A long-form section: header, body, CRC-32/MPEG-2. */
    private static byte[] section(int tableId, int idExtension, int sectionNumber, int lastSection, byte[] body) {
        // The section length counts everything after the length field: the 2 id-extension bytes,
        // the version byte, 2 section-number bytes, the body and the 4 CRC bytes.
        int length = 5 + body.length + 4;
        // 0xB0 sets the syntax indicator and reserved bits above the length's top bits. 0xC1 is
        // version 0 with current_next set.
        byte[] s = concat(bytes(tableId, 0xB0 | (length >> 8), length, idExtension >> 8, idExtension, 0xC1,
                sectionNumber, lastSection), body, new byte[4]);
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < s.length - 4; i++) {
            // MSB-first CRC with polynomial 0x04C11DB7, starting from all ones with no final XOR.
            // It covers every byte except the 4 zero bytes kept for the result.
            crc ^= (s[i] & 0xFF) << 24;
            for (int b = 0; b < 8; b++)
                crc = (crc << 1) ^ ((crc < 0) ? 0x04C11DB7 : 0);
        }
        for (int i = 0; i < 4; i++)
            s[s.length - 4 + i] = (byte) (crc >> (24 - 8 * i));
        return s;
    }

    /** Sections back to back on one PID; a packet in which a section starts has PUSI set and a pointer field. */
    private static List<byte[]> packets(int pid, byte[]... sections) {
        List<Integer> starts = new ArrayList<>();
        byte[] data = new byte[0];
        for (byte[] s : sections) {
            starts.add(data.length);
            data = concat(data, s);
        }
        List<byte[]> packets = new ArrayList<>();
        int pos = 0;
        while (pos < data.length) {
            byte[] p = new byte[TsPacketParser.tsPacketSize];
            Arrays.fill(p, (byte) 0xFF);
            Integer start = null;
            for (int s : starts)
                if (s >= pos && s < pos + 183) { start = s; break; }
            p[0] = 0x47;
            p[1] = (byte) (((start != null) ? 0x40 : 0) | (pid >> 8));
            p[2] = (byte) pid;
            // 0x10 marks a payload-only packet; the low nibble is a continuity counter that wraps
            // every 16 packets.
            p[3] = (byte) (0x10 | (packets.size() & 0x0F));
            int at = 4;
            if (start != null)
                p[at++] = (byte) (start - pos);
            // A packet is filled 0xFF up front, so bytes left after the last section stay 0xFF
            // stuffing.
            int count = Math.min(p.length - at, data.length - pos);
            System.arraycopy(data, pos, p, at, count);
            pos += count;
            packets.add(p);
        }
        return packets;
    }

    private static Date utc(int hour, int minute) {
        return Date.from(LocalDate.of(2024, 3, 15).atTime(hour, minute).toInstant(java.time.ZoneOffset.UTC));
    }

    private static int bcd(int v) {
        // Packs two decimal digits into one byte; 12 becomes 0x12, and 30 becomes 0x30.
        return ((v / 10) << 4) | (v % 10);
    }

    private static String repeat(String s, int n) {
        return new String(new char[n]).replace("\0", s);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
