package com.teltafen.exoplayer.channelparser.descriptors;

public class DataStreamAlignment extends Descriptor
{
    // Fields defined for this descriptor
    int alignmentTypeCode;          // Code indicating the type of alignment
    String alignmentIfVideo;        // String value for the alignment if we are talking video
    String alignmentIfAudio;        // String value for the alignment if we are talking audio


    /**
     * Reads one byte at offset and stores both readings, because the descriptor itself does not
     * say whether the stream is video or audio.
     */
    public DataStreamAlignment(byte[] bytes, int offset, int descriptorLength)
    {
        // Call base class constructor
        super(6, descriptorLength);

        // Parse data from passed in bytes
        alignmentTypeCode = bytes[offset] & 0xFF;
        alignmentIfVideo = alignmentIfVideo(alignmentTypeCode);
        alignmentIfAudio = alignmentIfAudio(alignmentTypeCode);
    }


    @Override
    public void printDescription(String prefix)
    {
        String newPrefix = prefix + "    ";

        System.out.println(prefix + "Data Stream Alignment Descriptor");
        System.out.println(newPrefix + "Alignment Type Code: " + alignmentTypeCode);
        System.out.println(newPrefix + "Alignment if Video:  " + alignmentIfVideo);
        System.out.println(newPrefix + "Alignment if Audio:  " + alignmentIfAudio);
    }


    /**
     * Codes 1 to 4 have video meanings; anything else, including 0, reads as "Reserved".
     */
    private String alignmentIfVideo(int alignmentType)
    {
        String returnValue;

        switch(alignmentType)
        {
            case 1:
                returnValue = "Slice, or video access unit";
                break;

            case 2:
                returnValue = "Video access unit";
                break;

            case 3:
                returnValue = "GOP, or SEQ";
                break;

            case 4:
                returnValue = "SEQ";
                break;

            default:
                returnValue = "Reserved";
                break;
        }

        return returnValue;
    }


    /**
     * Only code 1 has an audio meaning, so a video-only code such as 3 still reads as "Reserved"
     * here.
     */
    private String alignmentIfAudio(int alignmentType)
    {
        String returnValue;

        switch(alignmentType)
        {
            case 1:
                returnValue = "Sync word";
                break;

            default:
                returnValue = "Reserved";
                break;
        }

        return returnValue;
    }
}
