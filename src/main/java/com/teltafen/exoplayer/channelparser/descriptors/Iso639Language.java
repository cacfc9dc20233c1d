/*
 * Parses an ISO 639 language descriptor body. The body is three language bytes, which are passed
 * to LanguageCodes.decodeBytes, followed by one audio type byte that is mapped to a readable
 * label. printDescription then prints the language, the raw audio type code and the label, each
 * indented one level under the heading.
 */
package com.teltafen.exoplayer.channelparser.descriptors;

import com.teltafen.exoplayer.channelparser.LanguageCodes;

public class Iso639Language extends Descriptor
{
    // Fields defined for this descriptor
    String language;
    int audioType;
    String audioTypeString;


    public Iso639Language(byte[] bytes, int offset, int descriptorLength)
    {
        // Call base class constructor
        super(10, descriptorLength);

        // Parse data from passed in bytes
        int index = offset;
        // The three language bytes are copied out of the buffer at offset.
        byte[] languageBytes = new byte[3];
        System.arraycopy(bytes, index, languageBytes, 0, languageBytes.length);
        language = LanguageCodes.decodeBytes(languageBytes);
        index += 3;

        // Masking with 0xFF turns the signed byte into a value from 0 to 255, so 0xFF reads as
        // 255, not -1.
        audioType = bytes[index++] & 0xFF;
        audioTypeString = audioTypeToString(audioType);
    }


    @Override
    public void printDescription(String prefix)
    {
        String newPrefix = prefix + "    ";

        System.out.println(prefix + "ISO 639 Language Descriptor");
        System.out.println(newPrefix + "Language:        " + language);
        System.out.println(newPrefix + "Audio Type Code: " + audioType);
        System.out.println(newPrefix + "Audio Type:      " + audioTypeString);
    }


    /**
     * Codes 0 to 3 have their own labels, and every other value from 4 to 255 maps to "Reserved".
     */
    private String audioTypeToString(int audioType)
    {
        String returnValue;
        switch(audioType)
        {
            case 0:
                returnValue = "Undefined";
                break;

            case 1:
                returnValue = "Clean effects";
                break;

            case 2:
                returnValue = "Hearing impaired";
                break;

            case 3:
                returnValue = "Visual impaired commentary";
                break;

            default:
                returnValue = "Reserved";
                break;
        }
        return returnValue;
    }
}
