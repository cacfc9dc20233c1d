package com.teltafen.exoplayer.channelparser.descriptors;

public class AudioStream extends Descriptor
{
    // Fields defined for this descriptor
    boolean freeFormat;     // True if the free format flag is set
    boolean id;             // False if audio stream is MPEG 2, true if MPEG 1
    int layer;              // 3 if layer I, 2 if layer II, 1 if layer 3
    boolean variableRate;   // True if audio stream is variable rate, False if constant rate



    /**
     * Reads only the first payload byte; offset must point past the tag and length bytes, which
     * getDescriptor skips.
     */
    public AudioStream(byte[] bytes, int offset, int descriptorLength)
    {
        // Call base class constructor
        super(3, descriptorLength);

        // Parse data from passed in bytes
        int index = offset;
        int value = bytes[index++] & 0xFF;

        freeFormat = (value & 0x80) == 0x80;
        id = (value & 0x40) == 0x40;
        // Bits 5-4 of the byte give the layer code, so a value of 0x30 yields 3; the field comment
        // maps 3, 2, 1 to layers I, II, III.
        layer = (value >> 4) & 0x03;
        variableRate = (value & 0x08) == 0x08;
    }


    @Override
    public void printDescription(String prefix)
    {
        String newPrefix = prefix + "    ";

        System.out.println(prefix + "Audio Stream Descriptor");
        System.out.println(newPrefix + "Free Format:   " + freeFormat);
        System.out.println(newPrefix + "ID:            " + id);
        System.out.println(newPrefix + "Layer:         " + layer);
        System.out.println(newPrefix + "Variable Rate: " + variableRate);
    }
}
