/*
 * Decodes a 32-bit big-endian frequency and a 3-bit bandwidth code from the five bytes starting at
 * offset, and stores both in MHz for printDescription. Those five bytes are read whatever size
 * says.
 */
package com.teltafen.exoplayer.channelparser.descriptors;

public class TerrestrialDeliverySystem extends Descriptor {

    public double centerFrequencyMHz;
    public double bandwidthMHz;

    public TerrestrialDeliverySystem( byte[] sourceData, int offset, int size ) {
        super( 90, size );

        int inIndex = offset;

        // Frequency: 32 bits
        int frequency = ( sourceData[inIndex++] << 24 ) & 0xff000000;
        frequency |= ( sourceData[inIndex++] << 16 ) & 0x00ff0000;
        frequency |= ( sourceData[inIndex++] << 8 ) & 0x0000ff00;
        frequency |= ( sourceData[inIndex++] & 0xff );
        // Dividing by 100000 makes one unit 10 Hz, so the bytes 0x02 0xFA 0xF0 0x80 give
        // 50,000,000, which is 500.0 MHz.
        centerFrequencyMHz = (double)frequency / 100000.0;

        // Bandwidth: 3 bits
        int c = sourceData[inIndex++] & 0xff;
        // The code is the top three bits of the fifth byte: 0x40 gives code 2, which is 6.0 MHz,
        // and codes 4 to 7 fall to the default of 8.0 MHz.
        int bandwidthCode = ( c >> 5 ) & 0x07;
        switch( bandwidthCode ) {
            case 0:
                bandwidthMHz = 8.0;
                break;
            case 1:
                bandwidthMHz = 7.0;
                break;
            case 2:
                bandwidthMHz = 6.0;
                break;
            case 3:
                bandwidthMHz = 5.0;
                break;
            default:
                bandwidthMHz = 8.0;
                break;
        }


    }

    @Override public void printDescription( String startSpace ) {
        String space = startSpace + "    ";
        System.out.println( startSpace + "Terrestrial Delivery System Descriptor" );

        System.out.println( space + "Center Frequency: "  + centerFrequencyMHz + " MHz" );
        System.out.println( space + "Bandwidth:        "  + bandwidthMHz + " MHz" );

    }
}
