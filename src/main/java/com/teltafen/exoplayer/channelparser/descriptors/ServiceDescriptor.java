package com.teltafen.exoplayer.channelparser.descriptors;

import com.teltafen.exoplayer.channelparser.LanguageCodes;
import com.teltafen.exoplayer.channelparser.Service;

/**
 * Service Descriptor.
 *
 * Syntax                  No. of Bits   Mnemonic
 * service_descriptor( ){
 *      descriptor_tag              8       uimsbf
 *      descriptor_length           8       uimsbf
 *      service_type                8       uimsbf
 *      service_provider_name_length  8       uimsbf
 *      }
 *      for (i = 0; i < N; i++) {
 *      char                        8       uimsbf
 *      }
 *      service_name_length      8       uimsbf
 *      for (i = 0; i < N; i++) {
 *      char                    8           uimsbf
 *      }
 *
 *      where:
 *      service_type: This is an 8 bit field specifying the coding of the service type. The service_type
 *                      for the service shall be according to ETS 300 468, Table 74.
 *      service_provider_name_length: This is an 8 bit field specifying the number of bytes of the
 *                      character string following this field.
 *      char: Characters of the alphabet designating the name of the service provider.
 *      service_name_length: This is an 8 bit field specifying the number of bytes of the
 *                      character string following the field.
 *      char: Characters of the alphabet designating the name of the service.
 *
 */

public class ServiceDescriptor extends Descriptor
{
    public String serviceProviderName = "";
    public String serviceName = "";
    public int serviceType;

    public ServiceDescriptor(byte bytes[], int offset, int length)
    {
        super(0x48, length);

        int index = offset;
        // end caps reads at both the declared descriptor length and the array size. The name
        // lengths are clamped to end, so an oversized length byte yields a shorter name rather
        // than an out-of-range copy.
        int end = Math.min(offset + length, bytes.length);

        // The first two bytes are read without checking end, so the body must hold at least the
        // type byte and the provider length byte.
        this.serviceType = (int)bytes[index++] & 0xff;
        int serviceProviderNameLength = (int)bytes[index++] & 0xff;
        serviceProviderNameLength = Math.max(0, Math.min(serviceProviderNameLength, end - index));
        byte[] servProvNameBytes = new byte[serviceProviderNameLength];
        System.arraycopy(bytes, index, servProvNameBytes, 0, serviceProviderNameLength);
        this.serviceProviderName = LanguageCodes.decodeBytes(servProvNameBytes);
        index += serviceProviderNameLength;

        // If the provider name used up the remaining bytes, there is no service_name_length byte,
        // and the service name is left empty.
        int serviceNameLength = index < end ? (int)bytes[index++] & 0xff : 0;
        serviceNameLength = Math.max(0, Math.min(serviceNameLength, end - index));
        byte[] serviceNameBytes = new byte[serviceNameLength];
        System.arraycopy(bytes, index, serviceNameBytes, 0, serviceNameLength);
        this.serviceName = LanguageCodes.decodeBytes(serviceNameBytes);
    }

    @Override
    public void printDescription(String indent)
    {
        String newIndent = indent + "    ";

        System.out.println(indent + "Service Descriptor");
        System.out.println(newIndent + "Service Type     " + Service.serviceTypeToString(this.serviceType));
        System.out.println(newIndent + "Service Provider " + this.serviceProviderName);
        System.out.println(newIndent + "Service Name     " + this.serviceName);
    }
}
