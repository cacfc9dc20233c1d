/*
 * Decodes a network information table section: the network ID and version, the network descriptor
 * loop, then a loop of transport stream entries, each with its own descriptors. Every loop is
 * bounded by its declared 12-bit length and by the array size, and it stops at the first
 * descriptor it cannot build.
 */
package com.teltafen.exoplayer.channelparser;

import com.teltafen.exoplayer.channelparser.descriptors.Descriptor;

import java.util.ArrayList;

public class Nit {
    int networkId;
    int version;
    ArrayList<Descriptor> networkDescriptors = new ArrayList<Descriptor>();
    ArrayList <TsLoop> tsLoops = new ArrayList<TsLoop>();

    public Nit(Table table) {
        int offset = 0;

        // For any other table ID, the fields stay zero and both lists stay empty.
        if (table.tableId != 0x40) {
            System.out.println ("NIT table ID mismatch");
        } else {
            this.networkId = table.bytes[3] << 8 & 0xff00;
            this.networkId |= table.bytes[4] & 0xff;
            this.version =  (table.bytes[5] >> 1) & 0x1f;
            // Byte 8 begins the network descriptors length; masking with 0xf00 keeps only the low
            // four bits of its first byte.
            offset = 8;
            int networkDescriptorsLength = table.bytes[offset] << 8 &  0xf00;
            networkDescriptorsLength |= table.bytes[offset+1] & 0xff;
            offset += 2;
            int length = 0;
            while (length < networkDescriptorsLength && descriptorFits(table.bytes, offset)) {
                Descriptor descriptor = Descriptor.getDescriptor(table.bytes, offset);
                if (descriptor != null) {
                    networkDescriptors.add(descriptor);
                    length += descriptor.descriptorLength + 2;
                    offset += descriptor.descriptorLength + 2;
                } else {
                    break;
                }
            }

            int tsLoopLength = 0;
            // The loop length is read only if two bytes remain; otherwise it stays 0 and no stream
            // entries are parsed.
            if (offset + 2 <= table.bytes.length) {
                tsLoopLength = table.bytes[offset] << 8 & 0xf00;
                tsLoopLength |= table.bytes[offset+1] & 0xff;
            }
            offset += 2;
            length = 0;
            // Each entry needs six header bytes, and the offset moves on by the entry's declared
            // size, which is 6 plus its descriptor length.
            while (length < tsLoopLength && offset + 6 <= table.bytes.length) {
                TsLoop tsLoop = new TsLoop(table.bytes, offset);
                tsLoops.add (tsLoop);
                offset += tsLoop.tsLoopLength;
                length += tsLoop.tsLoopLength;
            }
        }
    }

    /**
     * This is the same bounds check as in Eit: the two-byte header and the body length in its
     * second byte must both fit in the array.
     */
    private static boolean descriptorFits(byte[] b, int offset) {
        return offset >= 0 && offset + 2 <= b.length
                && offset + 2 + (b[offset + 1] & 0xff) <= b.length;
    }

    public void printDescription (String indent) {
        String ind = indent + "    ";
        System.out.println(indent + "Network Information Table");
        System.out.println(ind + "Network ID:     " + this.networkId);
        System.out.println(ind + "Version:        " + this.version);
        for (Descriptor descriptor : this.networkDescriptors) {
            descriptor.printDescription(ind);
        }

        for (TsLoop tsl : this.tsLoops) {
            tsl.printDescription(ind);
        }

    }

    public class TsLoop {
        public int transportStreamId;
        public int originalNetworkId;
        public int tsLoopLength;
        int descriptorsLength;
        public ArrayList<Descriptor> descriptors = new ArrayList<Descriptor>();

        /**
         * Reads the stream ID, original network ID and a 12-bit descriptor length from six bytes
         * at i, then reads descriptors from i + 6 up to that length.
         */
        public TsLoop(byte[] bytes, int i) {
            transportStreamId = bytes[i] << 8  & 0xff00;
            transportStreamId |= bytes[i+1] & 0xff;
            originalNetworkId = bytes[i+2] << 8 &  0xff00;
            originalNetworkId |= bytes[i+3] & 0xff;
            descriptorsLength = bytes[i+4] << 8 & 0xf00;
            descriptorsLength |= bytes[i+5] & 0xff;
            int length = 0;
            int offset = i+6;
            while (length < descriptorsLength && descriptorFits(bytes, offset+length)) {
                Descriptor descriptor = Descriptor.getDescriptor(bytes, offset+length);
                if (descriptor == null) {
                    break;
                }
                descriptors.add(descriptor);
                length += descriptor.descriptorLength + 2;
            }
            // Using the declared size rather than the parsed size means an early stop in the
            // descriptor loop does not shift the next entry; a descriptor length of 10 gives an
            // entry of 16 bytes.
            this.tsLoopLength = 6 + this.descriptorsLength;
        }

        public void printDescription (String indent) {
            String ind = indent + "    ";
            System.out.println (indent + "Transport Stream Loop");
            System.out.println (ind + "TS Loop Length:  " + tsLoopLength);
            System.out.println (ind + "TS Id:           " + transportStreamId);
            System.out.println (ind + "Original Net Id: " + originalNetworkId);
            for (Descriptor descriptor : this.descriptors) {
                descriptor.printDescription(ind);
            }

        }
    }
}
