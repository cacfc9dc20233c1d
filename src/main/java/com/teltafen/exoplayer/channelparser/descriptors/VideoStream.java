/*
 * Unpacks a one-byte set of flags and, unless the MPEG-1-only flag is set, two more bytes of
 * profile/level and chroma data. Each code is turned into text by the private lookup helpers.
 * printDescription tests the same flag as the constructor, so fields filled only in the second
 * step are printed only when they were parsed. When the flag is set, those fields keep their Java
 * defaults of 0, null and false.
 */
package com.teltafen.exoplayer.channelparser.descriptors;

public class VideoStream extends Descriptor {

    boolean multipleFrameRates;
    /**
     * Holds bits 6 to 3 of the first byte, so it ranges from 0 to 15.
     */
    int frameRateCode;
    String frameRate;
    boolean mpeg1Only;
    boolean constrainedParameter;
    boolean stillPicture;
    /**
     * Holds the whole second byte, which is read only when mpeg1Only is false.
     */
    int profileLevelCode;
    String profileLevel;
    /**
     * Holds bits 7 and 6 of the third byte, so it ranges from 0 to 3.
     */
    int chromaFormatCode;
    String chromaFormat;
    boolean frameRateExtension;

    public VideoStream( byte[] sourceData, int offset, int size ) {
        super( 2, size );
        int inIndex = offset;

        int c = sourceData[inIndex++] & 0xff;
        multipleFrameRates = ( c & 0x80 ) == 0x80;
        // For example, a first byte of 0x98 sets multipleFrameRates, gives a frameRateCode of
        // (0x98 >> 3) & 0x0f = 3, which is shown as "25", and clears the three low flags.
        frameRateCode = ( c >> 3 ) & 0x0f;
        frameRate = frameRateToString( frameRateCode );
        mpeg1Only = ( c & 0x04 ) == 0x04;
        constrainedParameter = ( c & 0x02 ) == 0x02;
        stillPicture = ( c & 0x01 ) == 0x01;

        // Size is not checked, so the data must hold three bytes from offset in this case and one
        // byte when mpeg1Only is set.
        if( !mpeg1Only ) {
            profileLevelCode = sourceData[inIndex++] & 0xff;
            profileLevel = profileLevelToString( profileLevelCode );
            c = sourceData[inIndex++] & 0xff;
            // For example, a third byte of 0x60 gives chroma code 1, which is "4:2:0", and sets
            // frameRateExtension from bit 5.
            chromaFormatCode = ( c >> 6 ) & 0x03;
            chromaFormat = chromaFormatToString( chromaFormatCode );
            frameRateExtension = (( c & 0x20 ) == 0x20);
        }
    }

    @Override public void printDescription( String startSpace ) {
        String space = startSpace + "    ";
        System.out.println( startSpace + "Video Stream Descriptor" );

        System.out.println( space + "Multiple Frame Rates:  " + multipleFrameRates );
        System.out.println( space + "Frame Rate Code:       " + frameRateCode );
        System.out.println( space + "Frame Rate:            " + frameRate );
        System.out.println( space + "MPEG-1 only:           " + mpeg1Only );
        System.out.println( space + "Constrained Parameter: " + constrainedParameter );
        System.out.println( space + "Still Picture:         " + stillPicture );

        // This matches the constructor's condition, so fields that were never parsed are never
        // printed as null.
        if( !mpeg1Only ) {
            System.out.println( space + "Profile/Level Code     " + profileLevelCode );
            System.out.println( space + "Profile & Level        " + profileLevel );
            System.out.println( space + "Chroma Format Code:    " + chromaFormatCode );
            System.out.println( space + "Chroma Format:         " + chromaFormat );
            System.out.println( space + "Frame Rate Extension:  " + frameRateExtension );
        }
    }

    /**
     * Codes 1 to 8 map to fixed rates, code 0 is "Forbidden", and codes 9 to 15 are "Reserved".
     */
    private String frameRateToString( int code ) {
        String rate;

        switch( code ) {
            case 0:
                rate = "Forbidden";
                break;
            case 1:
                rate = "24 000 \u00f7 1001 (23.976...)";
                break;
            case 2:
                rate = "24";
                break;
            case 3:
                rate = "25";
                break;
            case 4:
                rate = "30 000 \u00f7 1001 (29.97...)";
                break;
            case 5:
                rate = "30";
                break;
            case 6:
                rate = "50";
                break;
            case 7:
                rate = "60 000 \u00f7 1001 (59.94...)";
                break;
            case 8:
                rate = "60";
                break;
            default:
                rate = "Reserved";
        }
        return rate;
    }

    private String profileLevelToString( int code )    {
        String profileLevel;
        // When bit 7 is set, the whole byte is matched against a separate table, and any other
        // value in that range becomes "Reserved".
        boolean reserved = (( code & 0x80 ) == 0x80 );
        if( reserved ) {
            // 4:2:2 profile
            if( code == 0x85 ) {
                profileLevel = "4:2:2 profile @ Main level";
            }
            else if( code == 0x82 ) {
                profileLevel = "4:2:2 profile @ High level";
            }
            // multi-view profile
            else if( code == 0x8d ) {
                profileLevel = "Multi-view profile @ Main level";
            }
            else if( code == 0x8a ) {
                profileLevel = "Multi-view profile @ High level";
            }
            else if( code == 0x8b ) {
                profileLevel = "Multi-view profile @ High1440 level";
            }
            else if( code == 0x8e ) {
                profileLevel = "Multi-view profile @ Low level";
            }
            else {
                profileLevel = "Reserved";
            }
        }
        else {
            String profile;
            String level;

            // Otherwise bits 6 to 4 pick the profile and bits 3 to 0 the level, and the two are
            // named independently and then joined. So 0x48 gives "Main profile @ Main level", and
            // 0x4F gives "Main profile @ Reserved level".
            int prof = ( code >> 4 ) & 0x07;
            int lev = code & 0x0f;

            switch( prof ) {
                case 1:
                    profile = "High";
                    break;
                case 2:
                    profile = "Spacially Scalable";
                    break;
                case 3:
                    profile = "SNR Scalable";
                    break;
                case 4:
                    profile = "Main";
                    break;
                case 5:
                    profile = "Simple";
                    break;
                default:
                    profile = "Reserved";
            }

            switch( lev ) {
                case 4:
                    level = "High";
                    break;
                case 6:
                    level = "High 1440";
                    break;
                case 8:
                    level = "Main";
                    break;
                case 10:
                    level = "Low";
                    break;
                default:
                    level = "Reserved";
            }
            profileLevel = profile + " profile @ " + level + " level";
        }

        return profileLevel;
    }


    /**
     * Only codes 1 to 3 have names, so code 0 returns "Reserved".
     */
    private String chromaFormatToString( int code ) {
        String chromeFormat;
        switch( code ) {
            case 1:
                chromeFormat = "4:2:0";
                break;
            case  2:
                chromeFormat = "4:2:2";
                break;
            case 3:
                chromeFormat = "4:4:4";
                break;
            default:
                chromeFormat = "Reserved";
                break;
        }

        return chromeFormat;
    }
}
