/*
 * Decodes either a time and date section or a time offset section, told apart by table id, into a
 * UTC date. Only the offset form also yields a descriptor list. The constructor copies the five
 * time bytes at offset 3 and decodes them with MjdTime.decodeDateTime. printDescription formats
 * the date back through MjdTime.getUtcDatetime.
 */
package com.teltafen.exoplayer.channelparser;

import com.teltafen.exoplayer.channelparser.descriptors.Descriptor;

import java.util.ArrayList;
import java.util.Date;

public class TdtTot
{
    /**
     * True for table id 0x73 and false for 0x70.
     */
    boolean tot = false;
    Date UTCDate;
    ArrayList<Descriptor> descriptors = new ArrayList<Descriptor>();

    public TdtTot(Table table)
    {
        int s = 3;

        // Any other id prints a message and returns, leaving UTCDate null and no descriptors.
        if (table.tableId == 0x70)
        {
            tot = false;
        }
        else if (table.tableId == 0x73)
        {
            tot = true;
        }
        else
        {
            System.out.println("TDT/TOT table ID mismatch");
            return;
        }

        byte[] dateTime = new byte[5];

        System.arraycopy(table.bytes, s, dateTime, 0, 5);

        this.UTCDate = MjdTime.decodeDateTime(dateTime);
        s += 5;

        // Only the offset form has a 12-bit descriptor loop length after the time, and the check
        // needs both length bytes to be in the buffer.
        if (tot && s + 2 <= table.bytes.length)
        {
            int descriptorsLength = ((int) table.bytes[s] << 8) & 0x0f00;
            s++;
            descriptorsLength |= (int) table.bytes[s] & 0xff;
            s++;

            int descriptorSize = 0;

            while (descriptorSize < descriptorsLength && descriptorFits(table.bytes, s))
            {
                Descriptor desc = Descriptor.getDescriptor(table.bytes, s);
                this.descriptors.add(desc);
                descriptorSize += (2 + desc.descriptorLength);
                s += 2 + desc.descriptorLength;
            }
        }
    }

    public void printDescription(String indentString)
    {
        String b = indentString + "    ";

        if (this.tot)
        {
            System.out.println((indentString + "Time Offset Table"));
            System.out.println(b + "UTC Time: " + MjdTime.getUtcDatetime(this.UTCDate));

            for (Descriptor d : this.descriptors)
            {
                d.printDescription(b);
            }
        }
        else
        {
            System.out.println((indentString + "Time and Date Table"));
            System.out.println(b + "UTC Time: " + MjdTime.getUtcDatetime(this.UTCDate));
        }
    }

    /**
     * True when the 2-byte header and the declared body both fit inside buf.
     */
    private static boolean descriptorFits(byte[] buf, int index)
    {
        return index + 2 <= buf.length && index + 2 + ((int) buf[index + 1] & 0xff) <= buf.length;
    }
}
