/*
 * Decodes a byte range into a list of fixed 3-byte entries and stores them in two parallel lists,
 * so index i of serviceIds and index i of serviceTypes describe the same entry. printDescription
 * prints each entry and turns its type into text through Service.serviceTypeToString.
 */
package com.teltafen.exoplayer.channelparser.descriptors;

import com.teltafen.exoplayer.channelparser.Service;

import java.util.ArrayList;

public class ServiceList extends Descriptor {

    public ArrayList<Integer> serviceIds = new ArrayList<>();
    public ArrayList<Integer> serviceTypes = new ArrayList<>();

    public ServiceList( byte[] sourceData, int offset, int size ) {
        super( 65, size );
        int inIndex = offset;
        // Clamping to the array length means an oversized size reads only the bytes that exist,
        // and the loop test drops a trailing remainder of one or two bytes.
        int end = Math.min( offset + size, sourceData.length );
        while( inIndex + 3 <= end ) {
            // Service ID
            int serviceId = ( sourceData[inIndex++] << 8 ) & 0xff00;
            serviceId |= ( sourceData[inIndex++] & 0xff );
            int serviceType = ( sourceData[inIndex++] & 0xff );
            serviceIds.add( serviceId );
            serviceTypes.add( serviceType );
        }
    }


    @Override public void printDescription( String startSpace ) {
        String space = startSpace + "    ";
        String space2 = space + "    ";
        System.out.println( startSpace + "Service List Descriptor" );
        for( int index = 0; index < serviceIds.size(); index++ ) {
            System.out.println( space + "Service " + serviceIds.get( index ) );
            System.out.println( space2 + Service.serviceTypeToString( serviceTypes.get( index ) ) );
        }
    }
}
