/*
 * Reads the single byte at offset as a component tag and prints it.
 */
package com.teltafen.exoplayer.channelparser.descriptors;

public class StreamIdentifier extends Descriptor {

    int componentTag;

    public StreamIdentifier( byte[] sourceData, int offset, int size ) {
        super( 82, size );
        int inIndex = offset;

        // offset must point inside sourceData, because size is not consulted and even a size of
        // zero reads this byte.
        componentTag = ( sourceData[inIndex++] & 0xff );
    }

    @Override
    public void printDescription( String startSpace ) {
        String space = startSpace + "    ";
        System.out.println( startSpace + "Stream Identifier Descriptor" );
        System.out.println( space + "Component Tag: "  + componentTag );

    }
}
