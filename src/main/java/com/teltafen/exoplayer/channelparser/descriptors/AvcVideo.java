package com.teltafen.exoplayer.channelparser.descriptors;

public class AvcVideo extends Descriptor
{
    // Fields defined for this descriptor
    int profileIdc;             // Profile IDC code = profileIdcString
    String profileIdcString = "";   // String represenatation of profile
    String levelIdcString = "";
    int levelIdc;               // Divide value by 10 to get level
    boolean constraintSet0;     // True if set 0 constraints met
    boolean constraintSet1;     // True if set 1 constraints met
    boolean constraintSet2;     // True if set 2 constraints met
    int avcCompatibleFlags;     // Reserved
    boolean avcStillPresent;    // True if AVC still pictures are present
    boolean avc24HourPicture;   // True if AVC 24 hour pictures are present


    /**
     * Reads exactly four bytes from offset, whatever descriptorLength says, so a shorter payload
     * throws ArrayIndexOutOfBoundsException.
     */
    public AvcVideo(byte[] bytes, int offset, int descriptorLength)
    {
        // Call base class constructor
        super(40, descriptorLength);

        // Parse data from passed in bytes
        int index = offset;
        profileIdc = bytes[index++] & 0xFF;

        int value = bytes[index++] & 0xFF;

        constraintSet0 = (value & 0x80) == 0x80;
        constraintSet1 = (value & 0x40) == 0x40;
        constraintSet2 = (value & 0x20) == 0x20;
        // The low five bits are kept as a raw value and printed in hex.
        avcCompatibleFlags = (value & 0x1F);

        // The profile name depends on the constraint flags, so build it after they are parsed
        profileIdcString = profileString();

        // levelIdc is printed as tens and units, so a raw value of 31 shows as level 3.1.
        levelIdc = bytes[index++] & 0xFF;

        value = bytes[index++] & 0xFF;
        avcStillPresent = (value & 0x80) == 0x80;
        avc24HourPicture = (value & 0x40) == 0x40;
    }


    @Override
    public void printDescription(String prefix)
    {
        String newPrefix = prefix + "    ";

        System.out.println(prefix + "AVC Video Descriptor");
        System.out.println(newPrefix + "Profile IDC Code:     " + profileIdc);
        System.out.println(newPrefix + "Profile IDC:          " + profileIdcString);
        System.out.println(newPrefix + "Level:                " + levelIdc/10 + "." + levelIdc%10);
        System.out.println(newPrefix + "Constraint Set 0:     " + constraintSet0);
        System.out.println(newPrefix + "Constraint Set 1:     " + constraintSet1);
        System.out.println(newPrefix + "Constraint set 2:     " + constraintSet2);
        System.out.println(newPrefix + "AVC Compatible Flags: 0x" + Integer.toHexString(avcCompatibleFlags));
        System.out.println(newPrefix + "AVC Still Present:    " + avcStillPresent);
        System.out.println(newPrefix + "AVC 24 Hour Picture:  " + avc24HourPicture);
    }


    /**
     * Reads profileIdc and constraintSet1, so it must run only after both are parsed; unlisted
     * codes give "Unknown profile".
     */
    public String profileString()
    {
        String returnValue;

        switch(profileIdc)
        {
            case 0x2C:
                returnValue = "CAVLC 4:4:4 Intra Profile";
                break;

            case 0x42:
                // Baseline Profile is the default, but check constraint flags to see if this is
                // constrained base line profile
                returnValue = "Baseline Profile";
                // Only profile 0x42 looks at a constraint flag; every other case ignores the
                // flags.
                if(constraintSet1)
                {
                    returnValue = "Constrained Baseline Profile";
                }
                break;

            case 0x4D:
                returnValue = "Main Profile";
                break;

            case 0x53:
                returnValue = "Scalable Baseline Profile";
                break;

            case 0x56:
                returnValue = "Scalable High Profile";
                break;

            case 0x58:
                returnValue = "Extended Profile";
                break;

            case 0x64:
                returnValue = "High Profile";
                break;

            case 0x6E:
                returnValue = "High 10 Profile";
                break;

            case 0x76:
                returnValue = "Multiview High Profile";
                break;

            case 0x7A:
                returnValue = "High 4:2:2 Profile";
                break;

            case 0x80:
                returnValue = "Stereo High Profile";
                break;

            case 0x8A:
                returnValue = "Multiview Depth High Profile";
                break;

            case 0xF4:
                returnValue = "High 4:4:4 Predictive Profile";
                break;

            default:
                returnValue = "Unknown profile";
                break;
        }
        return returnValue;
    }
}
