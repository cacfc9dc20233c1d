/*
 * Parses a 3-byte language code, then an event name and a text, each prefixed by a one-byte
 * length, and decodes all three through LanguageCodes.decodeBytes. Parsing stops at the first
 * field that the range cannot reach. Fields that are never reached keep their defaults:
 * languageCode stays null, and eventName and text stay empty.
 */
package com.teltafen.exoplayer.channelparser.descriptors;

import com.teltafen.exoplayer.channelparser.LanguageCodes;

public class ShortEvent extends Descriptor {

    public String languageCode;
    public String eventName = "";
    public String text = "";


    public ShortEvent(byte[] sourceData, int offset, int size ) {
        super( 77, size );
        int inIndex = offset;
        int end = Math.min( offset + size, sourceData.length );
        // A negative offset, or fewer than three bytes in the clamped range, returns before any
        // field is set.
        if( inIndex < 0 || end - inIndex < 3 ) {
            return;
        }
        byte[] langCode = new byte[3];
        System.arraycopy(sourceData, inIndex, langCode,
                0, 3);
        inIndex += 3;
        languageCode = LanguageCodes.decodeBytes( langCode );
        // Event Name
        if( inIndex >= end ) {
            return;
        }
        int eventNameLength = ( sourceData[inIndex++] & 0xff );
        // A declared length is capped at the bytes left, so a length byte of 20 with only 5 bytes
        // remaining copies 5 and leaves inIndex at end.
        eventNameLength = Math.min( eventNameLength, end - inIndex );
        if( eventNameLength > 0 ) {
            byte[] nm = new byte[eventNameLength];
            System.arraycopy(sourceData, inIndex, nm, 0, eventNameLength);
            inIndex += eventNameLength;
            eventName = LanguageCodes.decodeBytes( nm );
        }
        // Text
        if( inIndex >= end ) {
            return;
        }
        // The text length is read only if a byte remains after the name, and a zero length leaves
        // text empty.
        int textLength = ( sourceData[inIndex++] & 0xff );
        textLength = Math.min( textLength, end - inIndex );
        if( textLength > 0 ) {
            byte[] txt = new byte[textLength];
            System.arraycopy(sourceData, inIndex, txt, 0, textLength);
            inIndex += textLength;
            text = LanguageCodes.decodeBytes( txt );
        }


    }

    @Override public void printDescription( String startSpace ) {
        String space = startSpace + "    ";
        System.out.println( startSpace + "Short Event Descriptor" );

        System.out.println( space + "Language Code: " + languageCode );
        System.out.println( space + "Event Name:    " + eventName );
        System.out.println( space + "Text:          " + text );

    }

}
