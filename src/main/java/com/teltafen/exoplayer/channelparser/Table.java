package com.teltafen.exoplayer.channelparser;

import java.util.Arrays;

/**
 * One PSI/SI section gathered from the payloads of 188-byte transport stream packets. A section
 * begins in a packet with payload_unit_start_indicator set, after the pointer field; when a later
 * start packet arrives, the pointer field counts the bytes that still belong to this section.
 * bytes holds the whole section from the table id to the end of the CRC once it is complete.
 */
public class Table {
    public byte[] bytes;
    public int tableId = -1;
    public int sectionLength = -1;

    private byte[] working;
    private int received = 0;

    /// Adds the packet's section bytes; returns true when the section is complete
    public boolean buildTable(byte[] packet, int offset) {
        // A Table holds one section; once bytes is set, every later packet is ignored.
        if (bytes != null)
            return false;

        // Bits 5-4 of the fourth header byte: bit 0 set means a payload is present, bit 1 set
        // means an adaptation field comes first.
        int adaptationFieldControl = (packet[offset + 3] >> 4) & 0x03;
        if ((adaptationFieldControl & 0x01) == 0)
            return false;

        int start = offset + 4;
        if ((adaptationFieldControl & 0x02) == 0x02)
            start += 1 + (packet[offset + 4] & 0xFF);
        int end = offset + TsPacketParser.tsPacketSize;
        if (start >= end)
            return false;

        if (TsUtils.getPUSI(packet, offset)) {
            int pointer = packet[start++] & 0xFF;
            if (working == null) {
                // The new section starts after the pointer field
                start += pointer;
            } else {
                // Only the bytes before the next section belong to this one
                end = Math.min(end, start + pointer);
            }
        } else if (working == null) {
            // A section is only begun in a packet that starts one
            return false;
        }

        if (working == null) {
            // 0xFF in the table id position marks stuffing, so no section begins here.
            if (start >= end || (packet[start] & 0xFF) == 0xFF)
                return false;
            // 3 header bytes plus the largest 12-bit section_length.
            working = new byte[3 + 4095];
        }

        int count = Math.min(end - start, working.length - received);
        if (count > 0) {
            System.arraycopy(packet, start, working, received, count);
            received += count;
        }

        if (sectionLength < 0 && received >= 3) {
            tableId = working[0] & 0xFF;
            // The low 12 bits of bytes 1 and 2, e.g. 0xB0 0x2D gives 45.
            sectionLength = ((working[1] << 8) & 0x0F00) | (working[2] & 0xFF);
        }

        // The section is complete once the header and sectionLength further bytes have arrived;
        // bytes past that are cut off.
        if (sectionLength >= 0 && received >= 3 + sectionLength) {
            bytes = Arrays.copyOf(working, 3 + sectionLength);
            working = null;
            return true;
        }
        return false;
    }
}
