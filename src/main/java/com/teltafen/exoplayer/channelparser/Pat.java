/*
 * Decodes a program association section from a Table's bytes into a list of program-number and PID
 * pairs, and prints them. The constructor does all the parsing in one pass, reading fields in
 * order with one running index, so each read relies on the ones before it having advanced that
 * index. printDescription only reads the filled fields and passes a deeper indent to each Program
 * entry.
 */
package com.teltafen.exoplayer.channelparser;

import java.util.ArrayList;

public class Pat
{
    public class Program
    {
        public int programNumber;
        public int programPid;

        public void printDescription(String indentString)
        {
            String b = indentString + "    ";

            System.out.println(indentString + "Program " + this.programNumber);
            System.out.println(b + "Pid: " + this.programPid);
        }
    }

    public int transportStreamId;
    public boolean current;
    public int version;
    public int section;
    public int lastSection;
    public int numberOfPrograms;
    public ArrayList<Program> programs = new ArrayList<Program>();

    public Pat(Table table)
    {
        // Offset 3 is just past the table id and the two bytes that carry the section length.
        int s = 3;

        this.transportStreamId = (((int) table.bytes[s] << 8) & 0xff00);
        s++;
        this.transportStreamId |= ((int) table.bytes[s] & 0x00ff);
        s++;

        // The low bit is the current flag and bits 1 to 5 are the version, so 0x0B gives current
        // true and version 5.
        int workingByte = ((int) table.bytes[s] & 0x00ff);
        s++;
        if ((workingByte & 0x1) == 0x1)
        {
            this.current = true;
        }
        this.version = (workingByte >> 1) & 0x1f;

        this.section = (int) table.bytes[s] & 0x00ff;
        s++;

        this.lastSection = (int) table.bytes[s] & 0x00ff;
        s++;

        // Each program takes four bytes after 12 bytes of header and CRC, rounded up:
        // sectionLength 17 gives (17 - 12 + 3) / 4 = 2, and 13 gives 1.
        this.numberOfPrograms = ((table.sectionLength - 4 - 8) + 3) / 4;

        System.out.println("Number of Programs: " + this.numberOfPrograms);

        // The bounds check can stop the loop early on a short buffer, so programs may hold fewer
        // entries than numberOfPrograms.
        for (int i = 0; i < this.numberOfPrograms && s + 4 <= table.bytes.length; i++)
        {
            int programNum = (((int)table.bytes[s] << 8) & 0x0000ff00);
            s++;
            programNum |= ((int)table.bytes[s]) & 0x000000ff;
            s++;

            // Only the low 5 bits of the first byte belong to the 13-bit PID.
            int pid = (((int)table.bytes[s] << 8) & 0x00001f00);
            s++;
            pid |= ((int)table.bytes[s]) & 0x000000ff;
            s++;

            Program p = new Program();
            p.programNumber = programNum;
            p.programPid = pid;

            programs.add(p);
        }
    }
    public void printDescription(String indentString)
    {
        String b = indentString + "    ";

        System.out.println(indentString + "New Program Association Table");
        System.out.println(b + "Transport Stream Id: " + this.transportStreamId);
        System.out.println(b + "Current:             " + this.current);
        System.out.println(b + "Version:             " + this.version);
        System.out.println(b + "Current Section:     " + this.section);
        System.out.println(b + "Last Section:        " + this.lastSection);
        System.out.println(b + "Number Of Programs:  " + this.numberOfPrograms);

        for (Program p : this.programs)
        {
            p.printDescription(b);
        }
    }
}
