/*
 * Reads the descriptor loop of a section that Table has finished. It starts after the header and
 * stops before the four CRC bytes, or at the first descriptor that would run into them. Any table
 * id other than 0x03 leaves the list empty.
 */
package com.teltafen.exoplayer.channelparser;

import com.teltafen.exoplayer.channelparser.descriptors.Descriptor;

import java.util.ArrayList;

/**
 * Parses a Transport Stream Description Table section: the header, then descriptors up to the CRC.
 */
public class Tsdt {
    ArrayList<Descriptor> descriptors = new ArrayList<Descriptor>();

    public Tsdt(Table table) {
        if (table.tableId != 0x03) {
            System.out.println("TSDT table ID mismatch");
            return;
        }

        // Skips the eight header bytes of a long-form section, from the table id through the last
        // section number.
        int offset = 8;
        while (offset < table.bytes.length - 4 && descriptorFits(table.bytes, offset)) {
            Descriptor descriptor = Descriptor.getDescriptor(table.bytes, offset);
            descriptors.add(descriptor);
            offset += descriptor.descriptorLength + 2;
        }
    }

    /**
     * Both the tag and length pair and the body it announces must end before the CRC.
     */
    private static boolean descriptorFits(byte[] b, int offset) {
        return offset + 2 <= b.length - 4
                && offset + 2 + (b[offset + 1] & 0xff) <= b.length - 4;
    }
}
