/*
 * Decodes a parental rating descriptor body as a three-byte country code, decoded through
 * LanguageCodes, followed by one rating byte that is turned into readable text for
 * printDescription.
 */
package com.teltafen.exoplayer.channelparser.descriptors;

import com.teltafen.exoplayer.channelparser.LanguageCodes;

public class ParentalRating extends Descriptor
{
    public String countryCode;
    public int rating;
    public String ratingString;

    public ParentalRating(byte[] bytes, int offset, int length)
    {
        super(0x55, length);

        byte[] byteArray = new byte[3];
        System.arraycopy(bytes, offset, byteArray, 0, 3);
        this.countryCode = LanguageCodes.decodeBytes(byteArray);

        // The rating byte sits right after the country code, and masking with 0xff keeps it in 0
        // to 255 instead of a negative value.
        this.rating = bytes[offset + 3] & 0xff;

        if(this.rating == 0)
        {
            this.ratingString = "undefined";
        }
        else if((this.rating > 0) && (this.rating < 16))
        {
            // Minimum age is rating plus 3, so 0x05 gives "8+ years" and 1 to 15 cover ages 4 to
            // 18.
            this.ratingString = (this.rating + 3) + "+ years";
        }
        else
        {
            // Covers 16 through 255.
            this.ratingString = "Defined by broadcaster";
        }
    }

    @Override
    public void printDescription(String indent)
    {
        String newIndent = indent + "    ";

        System.out.println(indent + "Parental Rating Descriptor");
        System.out.println(newIndent + "Country Code: " + this.countryCode);
        System.out.println(newIndent + "Rating Code:  " + this.rating);
        System.out.println(newIndent + "Rating:       " + this.ratingString);
    }
}
