package com.teltafen.exoplayer.channelparser.descriptors;

import com.teltafen.exoplayer.channelparser.LanguageCodes;

/**
 * <pre>
 network_name_descriptor(){
 descriptor_tag               8   uimsbf
 descriptor_length            8   uimsbf
 for(i=0; i<N; i++){
 char                         8   uimsbf
 }
 }
 where:
 char: The text describing the network. A byte containing 0x00 shall terminate the field.
 </pre>
 */

public class NetworkName extends Descriptor
{
    public String networkName = new String();

    /**
     * The whole descriptor body is the name. Its length is clamped to the bytes left in the array,
     * so a short buffer gives a truncated or empty name instead of an exception.
     */
    public NetworkName(byte[] bytes, int offset, int length)
    {
        super(0x40, length);

        int nameLength = Math.max(0, Math.min(length, bytes.length - offset));
        byte[] byteArray = new byte[nameLength];
        if(nameLength > 0)
        {
            System.arraycopy(bytes, offset, byteArray, 0, nameLength);
        }
        this.networkName = LanguageCodes.decodeBytes(byteArray);
    }

    @Override
    public void printDescription(String indent)
    {
        System.out.println(indent + "Network Name Descriptor");
        System.out.println(indent + "    Tag:          " + this.descriptorTag);
        System.out.println(indent + "    Length:       " + this.descriptorLength);
        System.out.println(indent + "    Network Name: " + this.networkName);
    }
}
