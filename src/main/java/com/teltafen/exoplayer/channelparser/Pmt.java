/*
 * Decodes a program map section in three stages: the fixed header, the program-level descriptor
 * loop, and then a run of elementary stream entries, each parsed by the inner Stream constructor
 * at the current offset. All stages advance one shared index s, so the byte layout fixes the order
 * of the reads. Descriptors come from Descriptor.getDescriptor. Each descriptor loop checks
 * descriptorFits first, so a descriptor whose declared length runs past the buffer ends the loop
 * instead of being read. printDescription prints the header and each stream with its descriptors.
 */
package com.teltafen.exoplayer.channelparser;

import com.teltafen.exoplayer.channelparser.descriptors.Descriptor;

import java.util.ArrayList;

public class Pmt
{
    /**
     * One elementary stream entry: a 5-byte header followed by its descriptors, read from the
     * index passed to the constructor.
     */
    public class Stream
    {
        public int streamType;
        public String streamTypeString = "";
        public int pid;
        /**
         * Number of bytes the entry takes in the section; the caller adds it to its own offset to
         * reach the next entry.
         */
        public int streamSize;
        public ArrayList<Descriptor> descriptors = new ArrayList<Descriptor>();

        public Stream(byte[] buf, int index)
        {
            int s = index;

            this.streamType = (((int) buf[s]) & 0x000000ff);
            this.streamTypeString = getStreamTypeString(this.streamType);
            s++;

            // Masking with 0x1f00 keeps 5 bits of the first byte, giving a 13-bit PID: bytes 0xE1
            // 0x00 give 0x100, or 256.
            this.pid = ((int) buf[s] << 8) & 0x00001f00;
            s++;
            pid |= ((int) buf[s]) & 0x000000ff;
            s++;

            // ES info length is 12 bits, so only the low nibble of the first byte is kept.
            int esInfoLength = ((int) buf[s] << 8) & 0x00000f00;
            s++;
            esInfoLength |= ((int) buf[s]) & 0x000000ff;
            s++;

            // The 5 header bytes (type, two PID bytes, two length bytes) plus the declared
            // descriptor bytes, so esInfoLength 6 gives 11. This uses the declared length, not
            // what the loop below parsed, so the caller still skips the whole entry if parsing
            // stops early.
            this.streamSize = esInfoLength + 5;

            int descriptorSize = 0;

            // Each descriptor takes 2 header bytes plus its body. The loop stops once the declared
            // length is used up or the next descriptor would not fit in buf.
            while (descriptorSize < esInfoLength && descriptorFits(buf, s))
            {
                Descriptor d = Descriptor.getDescriptor(buf, s);
                this.descriptors.add(d);
                descriptorSize += (2 + d.descriptorLength);
                s += 2 + d.descriptorLength;
            }
        }

        public void printDescription(String indentString)
        {
            String b = indentString + "    ";

            System.out.println(b + "Stream Type Code: " + streamType);
            System.out.println(b + "Stream Type:      " + streamTypeString);
            System.out.println(b + "Pid:              " + pid);

            for (Descriptor d : descriptors)
            {
                d.printDescription(b);
            }
        }

        /**
         * Codes 0 to 20 have their own names and 21 to 127 map to the reserved text. Every other
         * value, such as 128 to 255 from the masked byte, reads as user private.
         */
        private String getStreamTypeString(int streamTypeCode)
        {
            String returnValue;

            switch(streamTypeCode)
            {
                case 0:
                    returnValue = "ITU-T | ISO/IEC Reserved";
                    break;

                case 1:
                    returnValue = "ISO/IEC 11172 Video";
                    break;

                case 2:
                    returnValue = "ITU-T Rec. H.262 | ISO/IEC 13818-2 Video or ISO/IEC 11172-2 constrained parameter video stream";
                    break;

                case 3:
                    returnValue = "ISO/IEC 11172 Audio";
                    break;

                case 4:
                    returnValue = "ISO/IEC 13818-3 Audio";
                    break;

                case 5:
                    returnValue = "ITU-T Rec. H.222.0 | ISO/IEC 13818-1 private_sections";
                    break;

                case 6:
                    returnValue = "ITU-T Rec. H.222.0 | ISO/IEC 13818-1 PES packets containing private data";
                    break;

                case 7:
                    returnValue = "ISO/IEC 13522 MHEG";
                    break;

                case 8:
                    returnValue = "ITU-T Rec. H.222.0 | ISO/IEC 13818-1 Annex A DSM-CC";
                    break;

                case 9:
                    returnValue = "ITU-T Rec. H.222.1";
                    break;

                case 10:
                    returnValue = "ISO/IEC 13818-6 type A";
                    break;

                case 11:
                    returnValue = "ISO/IEC 13818-6 type B";
                    break;

                case 12:
                    returnValue = "ISO/IEC 13818-6 type C";
                    break;

                case 13:
                    returnValue = "ISO/IEC 13818-6 type D";
                    break;

                case 14:
                    returnValue = "ITU-T Rec. H.222.0 | ISO/IEC 13818-1 auxiliary";
                    break;

                case 15:
                    returnValue = "ISO/IEC 13818-7 Audio with ADTS transport syntax";
                    break;

                case 16:
                    returnValue = "ISO/IEC 14496-2 Visual";
                    break;

                case 17:
                    returnValue = "ISO/IEC 14496-3 Audio with the LATM transport syntax as defined in ISO/IEC 14496-3 / AMD 1";
                    break;

                case 18:
                    returnValue = "ISO/IEC 14496-1 SL-packetized stream or FlexMux stream carried in PES packets";
                    break;

                case 19:
                    returnValue = "ISO/IEC 14496-1 SL-packetized stream or FlexMux stream carried in ISO/IEC14496_sections.";
                    break;

                case 20:
                    returnValue = "ISO/IEC 13818-6 Synchronized Download Protocol";
                    break;

                default:
                    if (streamTypeCode >= 21 && streamTypeCode <= 127)
                    {
                        returnValue = "ITU-T Rec. H.222.0 | ISO/IEC 13818-1 Reserved";
                    }
                    else
                    {
                        returnValue = "User Private";
                    }
                    break;
            }

            return returnValue;
        }
    }

    public int program;
    public int version;
    public boolean current;
    public int section;
    public int lastSection;
    public int pcrPid;
    public ArrayList<Descriptor> programInfo = new ArrayList<Descriptor>();
    public ArrayList<Stream> streams = new ArrayList<Stream>();

    public Pmt(Table table)
    {
        // Starts after the three bytes that hold the table id and section length.
        int s = 3;

        this.program = (((int) table.bytes[s] << 8) & 0x0000ff00);
        s++;
        this.program |= (int) table.bytes[s] & 0x000000ff;
        s++;

        // Bit 0 is the current flag and bits 1 to 5 are the version.
        int workingByte = (int) table.bytes[s] & 0x000000ff;
        s++;
        this.current = (workingByte & 0x00000001) == 0x00000001;
        this.version = (workingByte >> 1) & 0x0000001f;

        this.section = (int) table.bytes[s] & 0x000000ff;
        s++;

        this.lastSection = (int) table.bytes[s] & 0x000000ff;
        s++;

        this.pcrPid = (((int) table.bytes[s] << 8) & 0x00001f00);
        s++;
        this.pcrPid |= (int) table.bytes[s] & 0x000000ff;
        s++;

        // Program info length is 12 bits, so the high nibble of the first byte is dropped.
        int programInfoLength = (((int) table.bytes[s] << 8) & 0x00000f00);
        s++;
        programInfoLength |= (int) table.bytes[s] & 0x000000ff;
        s++;

        int descriptorSize = 0;

        // Program-level descriptors, read the same way and with the same stop conditions as in
        // Stream.
        while (descriptorSize < programInfoLength && descriptorFits(table.bytes, s))
        {
            Descriptor d = Descriptor.getDescriptor(table.bytes, s);
            this.programInfo.add(d);
            descriptorSize += d.descriptorLength + 2;
            s += d.descriptorLength + 2;
        }

        descriptorSize = 0;
        // sectionLength + 3 is the offset where the section ends, so this is the bytes left for
        // stream entries minus the 4-byte CRC. With sectionLength 23 and no program descriptors, s
        // is 12 and the result is 23 + 3 - 12 - 4 = 10, room for two entries without descriptors.
        int totalDescriptorSize = (table.sectionLength + 3 - s) - 4;

        // At least the 5-byte entry header must be in the buffer before a Stream is constructed.
        while (descriptorSize < totalDescriptorSize && s + 5 <= table.bytes.length)
        {
            Stream stream = new Stream(table.bytes, s);
            this.streams.add(stream);
            descriptorSize += stream.streamSize;
            s += stream.streamSize;
        }

    }

    public void printDescription(String indentString)
    {
        String b = indentString + "    ";

        System.out.println(indentString + "Program Map Table");
        System.out.println(b + "Program:      " + this.program);
        System.out.println(b + "Version:      " + this.version);
        System.out.println(b + "Current:      " + this.current);
        System.out.println(b + "Section:      " + this.section);
        System.out.println(b + "Last Section: " + this.lastSection);
        System.out.println(b + "PCR Pid:      " + this.pcrPid);

        // The index is printed so each entry can be matched to its position in streams.
        for (int i = 0; i < this.streams.size(); i++)
        {
            System.out.println(b + "Stream " + i);
            Stream stream = this.streams.get(i);
            stream.printDescription(b);
        }
    }

    /**
     * True when both the 2-byte descriptor header and the body length stored at index + 1 lie
     * inside buf: index 10 with buf[11] = 4 needs a buf.length of at least 16.
     */
    private static boolean descriptorFits(byte[] buf, int index)
    {
        return index + 2 <= buf.length && index + 2 + ((int) buf[index + 1] & 0xff) <= buf.length;
    }
}
