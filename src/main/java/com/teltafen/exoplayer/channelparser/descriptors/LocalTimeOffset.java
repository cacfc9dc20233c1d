package com.teltafen.exoplayer.channelparser.descriptors;

import com.teltafen.exoplayer.channelparser.LanguageCodes;
import com.teltafen.exoplayer.channelparser.MjdTime;

import java.util.Date;

/**
 <pre>
 This descriptor is only used in the TOT. It describes the country and local time offset from UTC
 for the time zones applicable to the here specified country region in the country to which the
 country_code field refers.
 Syntax        No. of bits  Mnemonic
 local_time_offset_descriptor (){
 descriptor_tag   8                 uimsbf
 descriptor_length  8               uimsbf
 for (i=0; i<N; i++){
 country_code 8*3              bslbf
 country_region_id  6              bslbf
 reserved_future_use  1            bslbf
 local_time_offset_polarity  1     bslbf
 local_time_offset 16             bslbf
 time_of_change  40             bslbf
 next_time_offset 16             bslbf
 }
 }
 where:
 country_code: A country_code is a 3 character field that identifies the country (or areas of other
 geopolitical significance, such as colonies). The codes are defined in ISO 3166.
 country_region_id: The value of the country_region_id is a channel number for the region being
 described. The value 0 means that there is no time zone extension in the descriptor.
 local_time_offset_polarity: The polarity of the local time offset. A value of 0 means that the local
 time is positive offset from UTC ("east of Greenwich"), a value of 1 means
 the local time is negative offset from UTC ("west of Greenwich").
 local_time_offset: Represents in 16 bits in a 4 times 4 BCD the local time offset from UTC for the
 region defined in this loop. If time_offset_polarity is 0 then the local time is
 UTC time + local_time_offset, otherwise UTC time - local_time_offset.
 time_of_change: Represents in 40 bits 16 bits MJD followed by 24 bits UTC the first date and time
 when next_time_offset becomes active.
 next_time_offset: Represents in 16 bits in a 4 times 4 BCD the new local time offset from UTC for
 the region defined in this loop, as of time_of_change. The polarity of
 the local time offset at time_of_change is defined by
 local_time_offset_polarity.
 </pre>
 */

public class LocalTimeOffset extends Descriptor
{
    String countryCode;
    int countryRegionId;
    String countryRegionIdString;
    boolean positiveTimeOffset;
    int localTimeOffsetMinutes;
    Date timeOfChange;
    int nextTimeOffsetMinutes;

    /**
     * Parses only the first loop entry. The fixed entry size is 13 bytes: 3 country code, 1
     * region/polarity, 2 offset, 5 time of change, 2 next offset.
     */
    public LocalTimeOffset(byte[] bytes, int offset, int length)
    {
        super(0x58, length);

        int index = offset;

        byte[] countryCodeBytes = new byte[3];
        System.arraycopy(bytes, index, countryCodeBytes, 0, 3);
        this.countryCode = LanguageCodes.decodeBytes(countryCodeBytes);
        index += 3;

        int b = bytes[index++] & 0xff;
        // The upper 6 bits of this byte are country_region_id, and bit 0 is the polarity.
        this.countryRegionId = (b >> 2) & 0x3f;

        if(this.countryRegionId == 0)
        {
            this.countryRegionIdString = "No Time Zone Extension";
        }
        else if(this.countryRegionId >= 61)
        {
            this.countryRegionIdString = "Reserved";
        }
        else
        {
            this.countryRegionIdString = "Time Zone " + this.countryRegionId;
        }

        // Polarity 0 means east of UTC. It is stored as positiveTimeOffset being true.
        this.positiveTimeOffset = (b & 0x01) ==  0x01 ? false : true;

        // The offsets are BCD, with one byte for hours and one for minutes. Example: 0x01 0x30
        // becomes 1 * 60 + 30 = 90 minutes. Each nibble is masked, so sign extension from the raw
        // byte does no harm.
        b = bytes[index++];
        int localTimeOffsetHours = ((b >> 4) & 0x0f) * 10;
        localTimeOffsetHours += b & 0x0f;

        b = bytes[index++];
        this.localTimeOffsetMinutes = ((b >> 4) & 0x0f) * 10;
        this.localTimeOffsetMinutes += b & 0x0f;

        this.localTimeOffsetMinutes = (localTimeOffsetHours * 60) + this.localTimeOffsetMinutes;

        // time_of_change is 16 bits of MJD followed by 24 bits of BCD UTC, 5 bytes in total.
        byte[] timeOfChangeBytes = new byte[5];
        System.arraycopy(bytes, index, timeOfChangeBytes, 0, 5);
        this.timeOfChange = MjdTime.decodeDateTime(timeOfChangeBytes);
        index += 5;

        // next_time_offset uses the same BCD layout. It has no polarity of its own and shares
        // positiveTimeOffset.
        b = bytes[index++];
        int nextTimeOffsetHours = ((b >> 4) & 0x0f) * 10;
        nextTimeOffsetHours += b & 0x0f;

        b = bytes[index++];
        this.nextTimeOffsetMinutes = ((b >> 4) & 0x0f) * 10;
        this.nextTimeOffsetMinutes += b & 0x0f;

        this.nextTimeOffsetMinutes = (nextTimeOffsetHours * 60) + this.nextTimeOffsetMinutes;
    }

    @Override
    public void printDescription(String indent)
    {
        String newIndent = indent + "    ";

        System.out.println(indent + "Local Time Offset Descriptor");
        System.out.println(newIndent + "Country Code:         " + this.countryCode);
        System.out.println(newIndent + "Country Region Id:    " + this.countryRegionIdString);
        System.out.println(newIndent + "Positive Time Offset: " + this.positiveTimeOffset);
        System.out.println(newIndent + "Local Time Offset:    " +
                MjdTime.getTimeStringMinutes(this.localTimeOffsetMinutes));
        System.out.println(newIndent + "Time of Change:       " +
                MjdTime.getUtcDatetime(this.timeOfChange));
        System.out.println(newIndent + "Next Time Offset:     " +
                MjdTime.getTimeStringMinutes(this.nextTimeOffsetMinutes));
    }
}
