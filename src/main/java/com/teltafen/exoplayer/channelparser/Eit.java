/*
 * Decodes one event information table section from a Table's bytes into header fields and a list
 * of events, each with a start time, duration, running status and descriptors. The constructor
 * classifies the table ID, reads the fixed header from byte 3 on, then walks the events using each
 * event's declared size. printDescription writes the result to standard output.
 */
package com.teltafen.exoplayer.channelparser;

import com.teltafen.exoplayer.channelparser.descriptors.Descriptor;

import java.util.ArrayList;
import java.util.Date;

public class Eit {
    int tableId;
    boolean actual = false;
    boolean presentFollowing=false;
    int serviceId;
    int versionNumber;
    int sectionNumber;
    int lastSectionNumber;
    int transportStreamId;
    int originalNetworkId;
    int segmentLastSectionNumber;
    int lastTableId;
    ArrayList<Event> events = new ArrayList<Event>();

    public Eit (Table table) {
        int offset;

        this.tableId = table.tableId;

        // Filter out actual versus other EIT variation
        int tid = table.tableId & 0xf0;
        if (tid == 0x50) {
            this.actual = true;
        } else if ( tid != 0x60) {
            // Filter out the different service types
            if (table.tableId == 0x4e) {
                this.presentFollowing = true;
                this.actual = true;
            } else if (table.tableId == 0x4f) {
                this.presentFollowing = true;
            } else {
                // The section is still parsed with the same layout after this message.
                System.out.println ("Don't know what I'm processing");
            }
        }

        offset = 3;
        // Multi-byte fields are big-endian; shifting and then masking with 0xff00 discards the
        // sign extension of the signed byte.
        this.serviceId = table.bytes[offset++] << 8 & 0xff00;
        this.serviceId |= table.bytes[offset++] & 0xff;
        // Version sits in bits 1 to 5 of this byte, so 0xC5 gives (0xC5 >> 1) & 0x1f = 2.
        this.versionNumber = (table.bytes[offset++] >> 1) & 0x1f;
        this.sectionNumber = table.bytes[offset++] & 0xff;
        this.lastSectionNumber = table.bytes[offset++] & 0xff;
        this.transportStreamId = table.bytes[offset++] << 8 & 0xff00;
        this.transportStreamId |= table.bytes[offset++] & 0xff;
        this.originalNetworkId = table.bytes[offset++] << 8 & 0xff00;
        this.originalNetworkId |= table.bytes[offset++] & 0xff;
        this.segmentLastSectionNumber = table.bytes[offset++] & 0xff;
        this.lastTableId = table.bytes[offset++] & 0xff;

        // Now parse the events...
        while (offset < (table.sectionLength-1) && offset + 12 <= table.bytes.length) {
            Event event = new Event (table.bytes, offset);
            // Advancing by the declared event size, not by what was parsed, keeps later events
            // aligned even when descriptor parsing stopped early.
            offset += event.eventSize;
            events.add (event);
        }
    }

    /**
     * True when the two-byte descriptor header at offset and the body length held in its second
     * byte both fit in the array; offset 10 with b[11] = 5 needs at least 17 bytes.
     */
    private static boolean descriptorFits(byte[] b, int offset) {
        return offset >= 0 && offset + 2 <= b.length
                && offset + 2 + (b[offset + 1] & 0xff) <= b.length;
    }

    public void printDescription(String indent) {
        String ind = indent + "    ";

        if (this.actual) {
            if (this.presentFollowing) {
                System.out.println(indent + "Event Information Table - Actual, Present/Following");
            } else {
                System.out.println(indent + "Event Information Table - Actual, Scheduled");
            }
        } else {
            if (this.presentFollowing) {
                System.out.println(indent + "Event Information Table - Other, Present/Following");
            } else {
                System.out.println(indent + "Event Information Table - Other, Scheduled");
            }
        }
        System.out.println(ind + "Table ID:                    0x" + Integer.toHexString(this.tableId));
        System.out.println(ind + "Service ID:                  " + this.serviceId);
        System.out.println(ind + "Version Number:              " + this.versionNumber);
        System.out.println(ind + "Section Number:              " + this.sectionNumber);
        System.out.println(ind + "Last Section Number:         " + this.lastSectionNumber);
        System.out.println(ind + "Transport Stream Id:         " + this.transportStreamId);
        System.out.println(ind + "Original Network Id:         " + this.originalNetworkId);
        System.out.println(ind + "Segment Last Section Number: " + this.segmentLastSectionNumber);
        System.out.println(ind + "Last Table Id:               0x" + Integer.toHexString(this.lastTableId));

        // Print the event info.
        for (Event event : this.events) {
            event.printDescription(ind);
        }
    }

    public class Event {
        int eventId;
        int eventSize;
        Date startTime;
        int durationSeconds;
        int runningStatus;
        boolean freeCA;
        ArrayList<Descriptor> descriptors = new ArrayList<Descriptor>();

        public Event (byte [] b, int i) {
            int offset = i;
            this.eventId =  b[offset++] << 8 & 0xff00;
            this.eventId |= b[offset++] & 0xff;
            // The 5 start-time bytes are a 16-bit date followed by BCD hour, minute and second,
            // which MjdTime decodes.
            byte [] timeArray = new byte[5];
            System.arraycopy(b, offset, timeArray, 0, 5);
            offset += 5;
            this.startTime = MjdTime.decodeDateTime(timeArray);
            // Duration is BCD coded as hours, minutes, seconds
            this.durationSeconds = 3600 * ((b[offset] & 0xf) + ((b[offset++] >> 4) & 0xf) * 10);
            // Each byte is read for its low nibble and then read again for its high nibble before
            // the post-increment takes effect, because Java evaluates operands left to right;
            // bytes 0x01 0x45 0x30 give 3600 + 2700 + 30 = 6330 seconds.
            this.durationSeconds += 60 * ((b[offset] & 0xf) + ((b[offset++] >> 4) & 0xf) * 10);
            this.durationSeconds += (b[offset] & 0xf) + ((b[offset++] >> 4) & 0xf) * 10;
            // Running status is the top three bits, and freeCA is set from bit 0x10 of the same
            // byte.
            this.runningStatus = (b[offset] >> 5) & 0x07;
            this.freeCA = ((b[offset] & 0x10) == 0x10);
            // Only the low four bits of this byte join the length, which gives a 12-bit descriptor
            // loop length.
            int descriptorsLength = b[offset++] << 8 & 0x0f00;
            descriptorsLength |= b[offset++] & 0x00ff;
            // The event size counts the 12 header bytes plus the declared descriptor length.
            this.eventSize = offset - i + descriptorsLength;
            int length = 0;
            // The loop ends at the declared length, at a descriptor that would overrun the array,
            // or at a null descriptor.
            while (length < descriptorsLength && descriptorFits(b, offset)) {
                Descriptor descriptor = Descriptor.getDescriptor(b,offset);
                if (descriptor == null) {
                    break;
                }
                descriptors.add(descriptor);
                length += descriptor.descriptorLength + 2;
                offset += descriptor.descriptorLength + 2;
            }
        }

        public void printDescription(String indent) {
            String ind = indent + "    ";
            System.out.println (indent + "Event " + this.eventId);
            System.out.println (ind + "Event Size:     " + this.eventSize);
            System.out.println (ind + "Event Time:     " + MjdTime.getUtcDatetime(this.startTime));
            System.out.println (ind + "Event Duration: " + MjdTime.getTimeStringSeconds(this.durationSeconds));
            System.out.println (ind + "Running Status: " + Service.runningStatusToString(this.runningStatus));
            System.out.println (ind + "CA enabled:     " + this.freeCA);

            for (Descriptor d : this.descriptors) {
                d.printDescription(ind);
            }

        }
    }
}
