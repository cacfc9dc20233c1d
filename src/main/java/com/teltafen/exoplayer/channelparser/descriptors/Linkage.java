package com.teltafen.exoplayer.channelparser.descriptors;

import java.util.ArrayList;

/**
 * <pre>
 This descriptor is used in different locations, and can have differing meanings depending
 on the tables in which it is used. Within the PAT, PMT, CAT and SDT it can be used to refer to
 "sub-tables" of those respective tables allowing those tables to be split into more manageable
 portions. It can also be used within the NIT and the EIT for other purposes.
 Syntax                         No. of bits  Mnemonic
 linkage_descriptor( ) {
 descriptor_tag                 8           uimsbf
 descriptor_length              8           uimsbf
 transport_stream_id            16          uimsbf
 original_network_id            16          uimsbf
 service_id                     16          uimsbf
 linkage_type                   8           uimsbf
 if (linkage_type == 0x08) {
 mobile_hand-over_info( )
 }
 if (linkage_type == 0x0D) {
 event_linkage_info( )
 }
 if (linkage_type == 0x0E) {
 extended_event_linkage_info( )
 }
 for (i = 0; i < N; i++) {
 private_data_byte                  8   uimsbf
 }
 }

 where:
 transport_stream_id: This is the tag of the transport stream, which is part of the target of the
 linkage.
 original_network_id: This is the label of the network, which is part of the target of the linkage.
 service_id: This is the service, which comprises the target of the linkage.
 linkage_type: This defines the type of linkage referred to in the descriptor.
 mobile_hand-over_info: Additional information if the linkage type is an inter-country mobile
 hand-over.
 event_linkage_info: Additional information if the linkage type is an event_linkage
 extended_event_linkage_info: Additional information if the linkage type is extended_event_linkage.
 private_data_byte: User private data.


 Mobile Hand-over Info
 mobile_hand-over_info( ) {
 reserved                           4           bslbf
 hand-over_type                     4           bslbf
 reserved                           3           bslbf
 origin_type                        1           bslbf
 if (hand-over_type == 0x01 || hand-over_type == 0x02
 || hand-over_type == 0x03) {
 network_id                     16          uimsbf
 }
 if (origin_type == 0x00) {
 initial_service_id             16          uimsbf
 }
 }
 where:
 hand-over_type: This defines the type of hand-over referred to in the linkage descriptor
 according to the following table.
 hand-over_type value
 0x01       DVB hand-over to an identical service in a neighbouring country.
 0x02       DVB hand-over to a local variation of the same service
 (i.e. a variation of the service with a different l-descriptor to the one currently used).
 0x03       DVB hand-over to an associated service.
 0x04 - 0x0F     Reserved for future use.
 origin_type: This defines the origin of the information in this table used to describe the service
 to which the hand-over takes place the SDT or the NIT. If the origin is the NIT then an
 initial_service_id is given for the SDT.
 network_id: This defines the original_network_id of the target of the hand-over as
 described in the SDT of the target’s transport stream (if any), using the current
 original_network_id of the target’s transport stream as described in the NIT. If no
 suitable target for the hand-over exists in the NIT, or if the target is not part of an SI
 system, then this field shall take the value 0xFFFF.
 initial_service_id: If the origin_type is defined as an NIT then the service_id value given here
 may optionally be used in the SDT descriptor loop to define an initial value for the
 description of the target service in the SDT. The initial_service_id defines, within the
 the target network, the service_id per ETR 162.
 event_linkage_info( ) {
 target_event_id                16          uimsbf
 target_listed                  1           bslbf
 event_simulcast                1           bslbf
 reserved                       6           bslbf
 }
 where:
 target_event_id: This 16 bit field contains the event_id of the target event in the target
 transport stream which is being linked to. The target transport stream is identified by
 target_transport_stream_id and the target original_network_id loop below.
 target_listed: This field has a value of '1' when the target_event_id is listed in the SDT. In this
 case the target_service_id can be found in the SDT as the service_id. When the
 target_listed field is set to '0', the target_event_id is either not listed in the SDT, or the
 service_id can not be found.
 For service replacement, the target service is taken to be the replacement service in the
 case of reference events. When target_listed is set to '0', the service_id is defined by an
 extended_event linkage descriptor using link_type.
 event_simulcast: This field has the value '1' if the event is simulcast in the target_event_id.
 extended_event_linkage( ) {
 loop_length                     8           uimsbf
 for (j = 0; j < N; j++) {
 target_event_id             16          uimsbf
 target_listed               1           bslbf
 event_simulcast             1           bslbf
 link_type                   2           bslbf
 target_id_type              2           bslbf
 original_network_id_flag    1           bslbf
 service_id_flag             1           bslbf
 if (target_id_type == '3') {
 user_defined_id         16          uimsbf
 } else {
 if (target_id_type == '1') {
 target_transport_stream_id  16          uimsbf
 }
 if (original_network_id_flag == '1') {
 target_original_network_id  16          uimsbf
 }
 if (service_id_flag == `1') {
 target_service_id           16          uimsbf
 }
 }
 }
 }
 where:
 loop_length: This 8 bit field gives the length, in bytes, of the following "for" loop.
 target_event_id: This 16 bit field contains the event_id of the target event in the target
 transport stream that is being linked to. The target transport stream is identified by
 target_transport_stream_id.
 target_listed: This field has value '1' when the target_event_id is listed in the SDT. In this case
 the target_service_id can be found in the SDT as the service_id. When the
 target_listed field is set to '0', the target_event_id is either not listed in the SDT or the
 service_id can not be found.
 For service replacement, the target service is taken to be the replacement service in the
 case of reference events.
 event_simulcast: This field has value '1' if the event is simulcast in the target_event_id.
 link_type: These 2 bits define the type of stream circulating the event. The values for this field in
 order of significance are SD (Standard Definition, 00), HD (High Definition, 01), 3D (3-
 Dimension, 02) and 3 undefined states. The subsequent definitions therefore relate only to
 the stream described by target_event_id.
 target_id_type: These 2 bits define which of the three optional IDs are used and whether the ID
 component is omitted, as shown below.
 target_id_type                       target_transport_stream_id  original_network_id
 00                                      yes                       no
 transport_stream_id is also the id of
 the target stream
 01                                      no                        no
 transport_stream_id is not the id of
 the target stream
 10                                      no                        no
 all streams
 11                                      user_defined_id           user_defined_id
 original_network_id_flag: This field indicates, when set to value '1', the presence of the
 target_original_network_id entry in the "for" loop. When set to value '0', the
 target_original_network_id field is omitted.
 service_id_flag: This field indicates, when set to value '1', the presence of the
 target_service_id entry in the "for" loop. When set to value '0', the target_service_id
 field is omitted.
 user_defined_id: This 16 bit field is only valid if the target_id_type field has value ‘3’. The
 value is defined by the broadcaster for internal operation of the system.
 target_transport_stream_id: This field is only present if the target_id_type field defines a
 target_transport_stream_id. When present it contains the
 target_transport_stream_id to which the linkage relates. If not present, then it takes the
 value of the transport_stream_id.
 target_original_network_id: This field is only present if the original_network_id_flag
 has value '1'. When present it contains the original_network_id to which the target_event_id
 contained in the linkage descriptor belongs, or takes the value 0 if no network is specified.
 target_service_id: This field is only present if the service_id_flag has value '1'. When
 present it contains the service_id to which the target_event_id contained in the linkage
 descriptor refers. If not present then it takes the value of the service_id.
 </pre>
 */

public class Linkage extends Descriptor
{
    int transportStreamId;
    int originalNetworkId;
    int serviceId;
    int linkageType;
    String linkageTypeString;
    MobileHandoverInfo mobileHandoverInfo;
    EventLinkageInfo eventLinkageInfo;
    ExtendedEventLinkageInfo extendedEventLinkageInfo;
    byte[] privateDataBytes;

    /**
     * The offset points at the first byte after descriptor_length, and length is the
     * descriptor_length value, so the tag and length bytes are not part of this parse.
     */
    public Linkage(byte[] bytes, int offset, int length)
    {
        super(0x4a, length);

        int index = offset;
        // Each 16-bit id is built big-endian from two bytes. The masks undo Java's sign extension,
        // so bytes 0xFF 0xFE give 65534 and not a negative value.
        this.transportStreamId = (bytes[index++] << 8) & 0xff00;
        this.transportStreamId |= bytes[index++] & 0xff;
        this.originalNetworkId = (bytes[index++] << 8) & 0xff00;
        this.originalNetworkId |= bytes[index++] & 0xff;
        this.serviceId = (bytes[index++] << 8) & 0xff00;
        this.serviceId |= bytes[index++] & 0xff;
        this.linkageType = bytes[index++] & 0xff;

        // This switch only sets the display label. Which sub-structure gets parsed is decided
        // separately below, by the raw linkageType value.
        switch(this.linkageType)
        {
            case 0x01:
                this.linkageTypeString = "Information Service";
                break;

            case 0x02:
                this.linkageTypeString = "EPG Service";
                break;

            case 0x03:
                this.linkageTypeString = "CA Replacement Service";
                break;

            case 0x04:
                this.linkageTypeString = "TS Containing Complete Network/Bouquet SI";
                break;

            case 0x05:
                this.linkageTypeString = "Service Replacement Service";
                break;

            case 0x06:
                this.linkageTypeString = "Data Broadcast Service";
                break;

            case 0x07:
                this.linkageTypeString = "RCS Map";
                break;

            case 0x08:
                this.linkageTypeString = "Mobile Hand-Over";
                break;

            case 0x09:
                this.linkageTypeString = "System Software Update Service";
                break;

            case 0x0a:
                this.linkageTypeString = "TS Containing SSU, BAT or NIT";
                break;

            case 0x0b:
                this.linkageTypeString = "IP/MAC Notification Service";
                break;

            case 0x0c:
                this.linkageTypeString = "TS Containing INT, BAT or NIT";
                break;

            case 0x0d:
                this.linkageTypeString = "Event Linkage";
                break;

            case 0x0e:
                this.linkageTypeString = "Extended Event Linkage";
                break;

            // Values 0x80 to 0xFE are labelled user defined. Every other value not listed above,
            // including 0x00 and 0xFF, is labelled reserved.
            default:
                if((this.linkageType >= 0x80) && (this.linkageType <= 0xfe))
                {
                    this.linkageTypeString = "User Defined";
                }
                else
                {
                    this.linkageTypeString = "Reserved for Future Use";
                }
        }

        // Only one of these three blocks can run, because linkageType has a single value. Each
        // block advances index by the number of bytes its sub-structure consumed, so the private
        // data that follows starts at the right place.
        if(this.linkageType == 0x08)
        {
            this.mobileHandoverInfo = new MobileHandoverInfo(bytes, index);
            index += this.mobileHandoverInfo.infoLength;
        }

        if(this.linkageType == 0x0d)
        {
            this.eventLinkageInfo = new EventLinkageInfo(bytes, index);
            index += this.eventLinkageInfo.infoLength;
        }

        if(this.linkageType == 0x0e)
        {
            this.extendedEventLinkageInfo = new ExtendedEventLinkageInfo(bytes, index);
            index += this.extendedEventLinkageInfo.infoLength;
        }

        // Whatever is left of descriptor_length after the fixed fields and the sub-structure
        // becomes private data. The value is clamped to the bytes that really remain in the array
        // and floored at zero. For example, length 12 with 7 fixed bytes and a 3-byte event
        // linkage leaves 2 bytes. If a sub-structure overran length, the result is an empty array.
        int privateDataLength = Math.max(0, Math.min(length - (index - offset), bytes.length - index));

        this.privateDataBytes = new byte[privateDataLength];
        if(privateDataLength > 0)
        {
            System.arraycopy(bytes, index, this.privateDataBytes, 0, privateDataLength);
        }
    }

    @Override
    public void printDescription(String indent)
    {
        String newIndent = indent + "    ";

        System.out.println(indent + "Linkage Descriptor");
        System.out.println(newIndent + "Transport Stream Id: " + this.transportStreamId);
        System.out.println(newIndent + "Original Network Id: " + this.originalNetworkId);
        System.out.println(newIndent + "Service Id:          " + this.serviceId);
        System.out.println(newIndent + "Linkage Type Code:   0x" + Integer.toHexString(this.linkageType));

        // For types 0x08, 0x0D and 0x0E the matching info object is always non-null, because the
        // constructor built it under the same condition.
        if(this.linkageType == 0x08)
        {
            this.mobileHandoverInfo.printDescription(newIndent);
        }
        else if(this.linkageType == 0x0d)
        {
            this.eventLinkageInfo.printDescription(newIndent);
        }
        else if(this.linkageType == 0x0e)
        {
            this.extendedEventLinkageInfo.printDescription(newIndent);
        }
        else
        {
            System.out.println(newIndent + "linkageType:         " + this.linkageTypeString);
        }
    }

    /****************************************************************************
     * Mobile Handover Info section of Linkage Descriptor
     *****************************************************************************/
    public class MobileHandoverInfo
    {
        int handoverType;
        String handoverTypeString;
        boolean originType;
        String originTypeString;
        boolean networkIdPresent = false;
        /**
         * A value of -1 means the field was absent from the stream. Real values are never negative
         * because they are masked to 16 bits.
         */
        int networkId = -1;
        boolean initialServiceIdPresent = false;
        int initialServiceId = -1;
        int infoLength;

        public MobileHandoverInfo(byte[] bytes, int offset)
        {
            int index = offset;

            int b = bytes[index++] & 0xff;
            // The high nibble of the first byte is hand-over_type. Bits 3 to 1 are reserved, and
            // bit 0 is origin_type.
            this.handoverType = (b >> 4) & 0x0f;

            switch(this.handoverType)
            {
                case 0x01:
                    this.handoverTypeString = "DVB Handover to an Identical Service in a Neighboring Country";
                    // network_id is present only for hand-over types 1 to 3. Reserved types carry
                    // no network_id.
                    this.networkIdPresent = true;
                    break;

                case 0x02:
                    this.handoverTypeString = "DVB Handover to a Local Variation of the Same Service";
                    this.networkIdPresent = true;
                    break;

                case 0x03:
                    this.handoverTypeString = "DVB Handover to an Associated Service";
                    this.networkIdPresent = true;
                    break;

                default:
                    this.handoverTypeString = "Reserved for Future Use";
            }

            // An origin_type of 1 means SDT. An origin_type of 0 means NIT, and only NIT origin
            // carries an initial_service_id.
            this.originType = (b & 0x01) == 0x01;

            if(this.originType == true)
            {
                this.originTypeString = "SDT";
            }
            else
            {
                this.originTypeString = "NIT";
                this.initialServiceIdPresent = true;
            }

            // network_id must be read before initial_service_id, because that is their order in
            // the stream.
            if(networkIdPresent == true)
            {
                this.networkId = (bytes[index++] << 8) & 0xff00;
                this.networkId |= bytes[index++] & 0xff;
            }

            if(this.initialServiceIdPresent == true)
            {
                this.initialServiceId = (bytes[index++] << 8) & 0xff00;
                this.initialServiceId |= bytes[index++] & 0xff;
            }

            // Example: hand-over type 1 with NIT origin consumes 1 + 2 + 2 = 5 bytes.
            this.infoLength = index - offset;
        }

        public void printDescription(String indent)
        {
            String newIndent = indent + "    ";

            System.out.println(indent + "Mobile Handover Info");
            System.out.println(indent + "**** NOT DEBUGGED ****");
            System.out.println(newIndent + "Handover Type:      " + this.handoverTypeString);
            System.out.println(newIndent + "Origin Type:        " + this.originTypeString);

            if(networkIdPresent == true)
            {
                System.out.println(newIndent + "Network Id:         " + this.networkId);
            }

            if(this.initialServiceIdPresent == true)
            {
                System.out.println(newIndent + "Initial Service Id: " + this.initialServiceId);

            }
        }

    }

    /****************************************************************************
     * Event Linkage Info section of Linkage Descriptor
     *****************************************************************************/
    public class EventLinkageInfo
    {
        int targetEventId;
        boolean targetListed;
        boolean eventSimulcast;
        int infoLength;

        public EventLinkageInfo(byte[] bytes, int offset)
        {
            int index = offset;

            this.targetEventId = (bytes[index++] << 8) & 0xff00;
            this.targetEventId |= bytes[index++] & 0xff;

            int b = bytes[index++] & 0xff;
            // In the flags byte, bit 7 is target_listed and bit 6 is event_simulcast. The low 6
            // bits are reserved and ignored.
            this.targetListed = (b & 0x80) == 0x80;
            this.eventSimulcast = (b & 0x40) == 0x40;

            this.infoLength = index - offset;
        }

        public void printDescription(String indent)
        {
            String newIndent = indent + "    ";

            System.out.println(indent + "Event Linkage Info");
            System.out.println(indent + "*** NOT DEBUGGED ***");
            System.out.println(newIndent + "Target Event Id:             " + this.targetEventId);
            System.out.println(newIndent + "Target listed in SDT:        " + this.targetListed);
            System.out.println(newIndent + "Event simulcast with source: " + this.eventSimulcast);
        }
    }

    /**********************************************************************************
     * Extended Event Linkage Info section of Linkage Descriptor
     **********************************************************************************/
    public class ExtendedEventLinkageInfo
    {
        int infoLength;
        ArrayList<EventLoopItem> eventLoopItems = new ArrayList<EventLoopItem>();

        public ExtendedEventLinkageInfo(byte[] bytes, int offset)
        {
            int index = offset;
            int loop_length = bytes[index++] & 0xff;
            EventLoopItem eventLoopItem;

            // infoLength is taken from loop_length and not from the bytes the loop actually
            // consumed. This keeps the caller's index aligned to the declared size even if the
            // final item runs past the loop.
            this.infoLength = loop_length + 1;

            // The loop steps by each item's own length, which ranges from 3 to 9 bytes. The loop
            // ends once the consumed total reaches or passes loop_length. A loop_length of 0
            // produces no items.
            for(int i = 0; i < loop_length; i += eventLoopItem.eventLoopItemLength)
            {
                eventLoopItem = new EventLoopItem(bytes, index);
                this.eventLoopItems.add(eventLoopItem);
                index += eventLoopItem.eventLoopItemLength;
            }
        }

        public void printDescription(String indent)
        {
            String newIndent = indent + "    ";

            System.out.println(indent + "Extended Event Linkage Info");
            System.out.println(indent + "*** NOT DEBUGGED ***");

            for(EventLoopItem eventLoopItem : this.eventLoopItems)
            {
                eventLoopItem.printDescription(newIndent);
            }
        }

        /**
         * One entry of the extended event loop. eventLoopItemLength is the number of bytes it
         * consumed.
         */
        public class EventLoopItem
        {
            int targetEventId;
            boolean targetListed;
            boolean eventSimulcast;
            int linkType;
            int targetIdType;
            String linkTypeString;
            boolean userDefinedIdPresent = false;
            int userDefinedId = -1;
            boolean targetTransportStreamIdPresent = false;
            int targetTransportStreamId = -1;
            boolean targetOriginalNetworkIdPresent = false;
            int targetOriginalNetworkId = -1;
            boolean targetServiceIdPresent = false;
            int targetServiceId = -1;
            String targetIdTypeString;
            int eventLoopItemLength;


            public EventLoopItem(byte[] bytes, int offset)
            {
                int index = offset;

                this.targetEventId = (bytes[index++] << 8) & 0xff00;
                this.targetEventId |= bytes[index++] & 0xff;

                // Flags byte layout: bit 7 target_listed, bit 6 event_simulcast, bits 5 to 4
                // link_type, bits 3 to 2 target_id_type, bit 1 original_network_id_flag, bit 0
                // service_id_flag.
                int b = bytes[index++] & 0xff;
                this.targetListed = (b & 0x80) == 0x80;
                this.eventSimulcast = (b & 0x40) == 0x40;
                this.linkType = (b >> 4) & 0x03;
                this.targetIdType = (b >> 2) & 0x03;
                this.targetOriginalNetworkIdPresent = (b & 0x02) == 0x02;
                this.targetServiceIdPresent = (b & 0x01) == 0x01;

                switch(this.linkType)
                {
                    case 0x00:
                        this.linkTypeString = "SD";
                        break;

                    case 0x01:
                        this.linkTypeString = "HD";
                        break;

                    case 0x02:
                        this.linkTypeString = "3D";
                        break;

                    default:
                        this.linkTypeString = "Reserved";
                }

                switch(this.targetIdType)
                {
                    case 0x00:
                        this.targetIdTypeString = "Use Transport Stream Id";
                        break;

                    case 0x01:
                        this.targetIdTypeString = "Use Target Transport Stream Id";
                        break;

                    case 0x02:
                        this.targetIdTypeString = "Match Any Transport Stream Id";
                        break;

                    default:
                        this.targetIdTypeString = "Use User-Defined Id";
                }

                // target_id_type 3 carries only a user_defined_id. In that case the network and
                // service flags are decoded but no bytes are read for them.
                if(this.targetIdType == 0x03)
                {
                    this.userDefinedIdPresent = true;

                    this.userDefinedId = (bytes[index++] << 8) & 0xff00;
                    this.userDefinedId |= bytes[index++] & 0xff;
                }
                else
                {
                    // Only target_id_type 1 carries its own transport stream id. Types 0 and 2
                    // omit it.
                    if(this.targetIdType == 0x01)
                    {
                        this.targetTransportStreamIdPresent = true;

                        this.targetTransportStreamId = (bytes[index++] << 8) & 0xff00;
                        this.targetTransportStreamId |= bytes[index++] & 0xff;
                    }

                    // When present, these ids follow in the order transport stream, original
                    // network, service. Example: type 1 with both flags set gives 3 + 2 + 2 + 2 =
                    // 9 bytes.
                    if(this.targetOriginalNetworkIdPresent == true)
                    {
                        this.targetOriginalNetworkId = (bytes[index++] << 8) & 0xff00;
                        this.targetOriginalNetworkId |= bytes[index++] & 0xff;
                    }

                    if(this.targetServiceIdPresent == true)
                    {
                        this.targetServiceId = (bytes[index++] << 8) & 0xff00;
                        this.targetServiceId |= bytes[index++] & 0xff;
                    }
                }

                this.eventLoopItemLength = index - offset;
            }

            public void printDescription(String indent)
            {
                String newIndent = indent + "    ";

                System.out.println(indent + "Target Event " + this.targetEventId);
                System.out.println(indent + "*** NOT DEBUGGED ***");
                System.out.println(newIndent + "Target listed in SDT:        " + this.targetListed);
                System.out.println(newIndent + "Event simulcast with source: " + this.eventSimulcast);
                System.out.println(newIndent + "Link Type Code:              " + this.linkType);
                System.out.println(newIndent + "Link Type:                   " + this.linkTypeString);
                System.out.println(newIndent + "Target Id Type Code:         " + this.targetIdType);
                System.out.println(newIndent + "Target Id Type:              " + this.targetIdTypeString);

                if(this.userDefinedIdPresent == true)
                {
                    System.out.println(newIndent + "User Defined Id:             " + this.userDefinedId);
                }

                if(this.targetTransportStreamIdPresent == true)
                {
                    System.out.println(newIndent + "Target Transport Stream Id:  " + this.targetTransportStreamId);
                }

                if(this.targetOriginalNetworkIdPresent == true)
                {
                    System.out.println(newIndent + "Target Original Network Id:  " + this.targetOriginalNetworkId);
                }

                if(this.targetServiceIdPresent == true)
                {
                    System.out.println(newIndent + "Target Service Id:           " + this.targetServiceId);
                }
            }
        }
    }
}
