package com.teltafen.exoplayer.channelparser.descriptors;

/**
 * Base class for descriptors.
 */
public class Descriptor
{
    public int descriptorTag;
    public int descriptorLength;



    /**
     * This method creates a Descriptor from the byte array passed into this function. The factory
     * bases which subclass to create on the tag found i the first byte in the array. The remaining
     * bytes passed to the subclass constructor.
     *
     * @param bytes     byte[] which contains the tag as the first byte, and the other fitlds for the
     *                  descriptor following on after.
     * @param offset    integer index in bytes where the discriptor field starts
     * @return Descriptor once specific subclass depends upon the tag.
     */
    public static Descriptor getDescriptor(byte[] bytes, int offset)
    {
        Descriptor returnValue;

        // Get tag and length for descriptor, works if tag and length fit into an unsigned byte.
        // Shouldn't ever be larger so no error checking is done.
        int tag = bytes[offset] & 0xFF;
        // Both tag and length are single unsigned bytes, so length ranges from 0 to 255 and the
        // payload starts at offset+2.
        int length = bytes[offset+1] & 0xFF;

        // Figure out which subclass we should be building, if we don't know, return the generic
        // Descriptor that was used to build this descriptor
        switch(tag)
        {
            // Each subclass receives offset+2 and the length, so subclasses index from the first
            // payload byte; a new tag needs both a case here and a matching tag in its
            // constructor.
            case 3:
                returnValue = new AudioStream(bytes, offset+2, length);
                break;

            case 40:
                returnValue = new AvcVideo(bytes, offset+2, length);
                break;

            case 6:
                returnValue = new DataStreamAlignment(bytes, offset+2, length);
                break;

            case 78:
                returnValue = new ExtendedEvent(bytes, offset+2, length);
                break;

            case 10:
                returnValue = new Iso639Language(bytes, offset+2, length);
                break;

            case 88:
                returnValue = new LocalTimeOffset(bytes, offset+2, length);
                break;

            case 14:
                returnValue = new MaximumBitrate(bytes, offset+2, length);
                break;

            case 64:
                returnValue = new NetworkName(bytes, offset+2, length);
                break;

            case 85:
                returnValue = new ParentalRating(bytes, offset+2, length);
                break;

            case 72:
                returnValue = new ServiceDescriptor(bytes, offset+2, length);
                break;

            case 65:
                returnValue = new ServiceList(bytes, offset+2, length);
                break;

            case 77:
                returnValue = new ShortEvent(bytes, offset+2, length);
                break;

            case 82:
                returnValue = new StreamIdentifier(bytes, offset+2, length);
                break;

            case 90:
                returnValue = new TerrestrialDeliverySystem(bytes, offset+2, length);
                break;

            case 2:
                returnValue = new VideoStream(bytes, offset+2, length);
                break;

            case 74:
                returnValue = new Linkage(bytes, offset+2, length);
                break;

            default:
                // Unknown tags keep only the tag and length; the caller still advances past the
                // payload using descriptorLength.
                returnValue = new Descriptor(tag, length);
                break;
        }
        return returnValue;
    }


    /**
     * This constructor just sets the descriptor tag and length class members.
     *
     * @param tag   integer descriptor tag code
     * @param length    integer descriptor length.
     */
    public Descriptor(int tag, int length)
    {
        this.descriptorTag = tag;
        this.descriptorLength = length;
    }


    /**
     * Just print the tag and length by default
     */
    public void printDescription(String prefix)
    {
        System.out.println(prefix + "Generic Descriptor");
        System.out.println(prefix + "    Tag:   0x" + Integer.toHexString(descriptorTag));
        System.out.println(prefix + "    Length " + descriptorLength);
    }
}
