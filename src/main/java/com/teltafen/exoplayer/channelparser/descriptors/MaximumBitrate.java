package com.teltafen.exoplayer.channelparser.descriptors;

/**
 <pre>
 This descriptor indicates the maximum bit rate needed to decode the service.
 syntax             No. bits  Identifier
 maximum_bitrate_descriptor(){
 descriptor_tag            8   uimsbf
 descriptor_length         8   uimsbf
 reserved                 2   bslbf
 maximum_bitrate          22  bslbf
 }
 where:
 maximum_bitrate: This is a 22 bit field specifying the maximum number of bits per second for
 decoding a PES stream. It is calculated as 50*(value).
 </pre>
 */

public class MaximumBitrate extends Descriptor
{
    double maximumBitrate;

    /**
     * maximum_bitrate takes the low 22 bits of 3 bytes. The top 2 reserved bits are masked off by
     * 0x3f0000.
     */
    public MaximumBitrate(byte[] bytes, int offset, int length)
    {
        super(0x0e, length);

        int index = offset;

        int mb = (bytes[index++] << 16) & 0x003f0000;
        mb |= (bytes[index++] << 8) & 0x0000ff00;
        mb |= bytes[index++] & 0x000000ff;

        // The unit is 50 bit/s. Example: a raw value of 20000 gives 1,000,000 bit/s. The maximum
        // raw value, 4194303, gives about 209.7 Mb/s.
        this.maximumBitrate = (double)mb * 50;
    }

    @Override
    public void printDescription(String indent)
    {
        String newIndent = indent + "    ";

        System.out.println(indent + "Maximum Bitrate Descriptor");

        if(this.maximumBitrate > 1000000.0)
        {
            System.out.println(newIndent + "Max Bitrate: " + this.maximumBitrate / 1000000.0 + " Mb/s");
        }
        else if(this.maximumBitrate > 1000.0)
        {
            System.out.println(newIndent + "Max Bitrate: " + this.maximumBitrate / 1000.0 + " Kb/s");
        }
        else
        {
            System.out.println(newIndent + "Max Bitrate: " + this.maximumBitrate + " b/s");
        }
    }
}
