/*
 * Decodes a service description section into a list of Service objects. The constructor reads the
 * header fields from offset 3 and skips one byte. It then reads one service entry and its
 * descriptor loop at a time until only the last four bytes of the buffer remain. Each entry
 * becomes a Service whose flags and descriptors are set here. printDescription prints the header
 * and passes the deeper indent to each service.
 */
package com.teltafen.exoplayer.channelparser;

import com.teltafen.exoplayer.channelparser.descriptors.Descriptor;

import java.util.ArrayList;

public class Sdt
{
    /**
     * True only for table id 0x42; any other id leaves it false.
     */
    boolean actual = false;
    int transportStreamId;
    int version;
    boolean current = false;
    int section;
    int lastSection;
    int originalNetworkId;
    ArrayList<Service> services = new ArrayList<Service>();

    public Sdt(Table table)
    {
        int s = 3;

        if (table.tableId == 0x42)
        {
            actual = true;
        }

        this.transportStreamId = (((int) table.bytes[s] << 8) & 0xff00);
        s++;
        this.transportStreamId |= ((int) table.bytes[s] & 0xff);
        s++;

        int workingByte = (int) table.bytes[s] & 0xff;
        s++;
        if ((workingByte & 0x1) == 0x1)
        {
            this.current = true;
        }
        this.version = (workingByte >> 1) & 0x1f;

        this.section =(int) table.bytes[s] & 0xff;
        s++;

        this.lastSection = (int) table.bytes[s] & 0xff;
        s++;

        this.originalNetworkId = (((int) table.bytes[s] << 8) & 0xff00);
        s++;
        this.originalNetworkId |= ((int) table.bytes[s] & 0xff);
        s++;

        // skip the reserved byte after the original network id
        s++;

        // while we haven't come to the end of the section
        while (s < table.bytes.length - 4)
        {
            // The final four bytes of the buffer are never read as a service. Each pass reads a
            // 5-byte header plus that service's descriptors.
            int serviceId = ((int) table.bytes[s] << 8) & 0xff00;
            s++;
            serviceId |= (int) table.bytes[s] & 0xff;
            s++;

            Service workingService = new Service(serviceId);

            // Bit 1 flags an EIT schedule and bit 0 flags EIT present/following.
            workingByte = (int) table.bytes[s] & 0xff;
            s++;
            if ((workingByte & 0x2) == 0x2)
            {
                workingService.eitSchedulePresent = true;
            }
            else
            {
                workingService.eitSchedulePresent = false;
            }

            if ((workingByte & 0x1) == 0x1)
            {
                workingService.eitPFPresent = true;
            }
            else
            {
                workingService.eitPFPresent = false;
            }

            // This byte holds three fields: the running status in the top 3 bits, the free CA flag
            // at bit 4, and the high 4 bits of the descriptor loop length. Bytes 0x80 then 0x10
            // give status 4, free CA false and a length of 16.
            workingByte = (int) table.bytes[s] & 0xff;
            s++;

            workingService.runningStatus = (workingByte >> 5) & 0x07;

            if ((workingByte & 0x10) == 0x10)
            {
                workingService.freeCA = true;
            }
            else
            {
                workingService.freeCA = false;
            }

            int descriptorsLength = (workingByte << 8) & 0x0f00;
            descriptorsLength |= (int) table.bytes[s] & 0xff;
            s++;

            int descriptorSize = 0;
            // Stops when the declared length is used up or the next descriptor would run past the
            // buffer; s then points at the next service.
            while (descriptorSize < descriptorsLength && descriptorFits(table.bytes, s))
            {
                Descriptor d = Descriptor.getDescriptor(table.bytes, s);
                workingService.descriptors.add(d);
                descriptorSize += (2 + d.descriptorLength);
                s += 2 + d.descriptorLength;
            }

            this.services.add(workingService);
        }
    }

    public void printDescription(String indentString)
    {
        String b = indentString + "    ";

        System.out.println(indentString + "Service Description Table");
        System.out.println(b + "Represents current stream: " + this.actual);
        System.out.println(b + "Transport Stream Id:       " + this.transportStreamId);
        System.out.println(b + "Version:                   " + this.version);
        System.out.println(b + "Original Network Id:       " + this.originalNetworkId);
        System.out.println(b + "Applies at Current Time:   " + this.current);
        System.out.println(b + "Section:                   " + this.section);
        System.out.println(b + "Last Section:              " + this.lastSection);

        for (Service s : this.services)
        {
            s.printDescription(b);
        }
    }

    /**
     * Same bounds test as in Pmt: the 2-byte header and the declared body must both lie within
     * buf.
     */
    private static boolean descriptorFits(byte[] buf, int index)
    {
        return index + 2 <= buf.length && index + 2 + ((int) buf[index + 1] & 0xff) <= buf.length;
    }
}
