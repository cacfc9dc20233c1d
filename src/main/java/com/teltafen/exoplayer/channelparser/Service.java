/*
 * Holds one service entry from a service description section, plus helpers that turn its coded
 * values into text. Sdt creates each instance with its id and then sets the flags, running status
 * and descriptors directly through the public fields. printDescription prints them, converting the
 * running status with runningStatusToString. serviceTypeToString does the same kind of lookup for
 * service type codes.
 */
package com.teltafen.exoplayer.channelparser;

import com.teltafen.exoplayer.channelparser.descriptors.Descriptor;

import java.util.ArrayList;

public class Service
{
    public int serviceId;
    public boolean eitSchedulePresent;
    public boolean eitPFPresent;
    /**
     * A three-bit value as set by Sdt, so 0 to 7.
     */
    public int runningStatus;
    /**
     * Set from the free CA bit; printDescription labels it as CA present.
     */
    public boolean freeCA;
    /**
     * Filled by Sdt in the order the descriptors appear in the section.
     */
    public ArrayList<Descriptor> descriptors = new ArrayList<Descriptor>();

    public Service(int serviceId)
    {
        this.serviceId = serviceId;
    }

    public void printDescription(String indentString)
    {
        String b = indentString + "    ";

        System.out.println(indentString + "Service " + this.serviceId);
        System.out.println(b + "Eit Schedule in Stream          " + this.eitSchedulePresent);
        System.out.println(b + "Eit Present/Following in Stream " + this.eitPFPresent);
        System.out.println(b + "Running Status                  " + runningStatusToString(this.runningStatus));
        System.out.println(b + "CA present                      " + this.freeCA);

        for (Descriptor d : this.descriptors)
        {
            d.printDescription(b);
        }
    }

    /**
     * Maps a service type code to text. Codes 0 to 8, 10 to 17 and 22 to 30 have their own cases,
     * and 0x80 to 0xfe read as user defined. Everything else, such as 9, 18 to 21, 31 to 127 and
     * 0xff, falls to reserved, as does 0 through its own case.
     */
    public static String serviceTypeToString(int type)
    {
        String value;

        switch(type)
        {
            case 0:
                value = "reserved";
                break;

            case 1:
                value = "digital television service";
                break;

            case 2:
                value = "digital radio sound service";
                break;

            case 3:
                value = "Teletext service";
                break;

            case 4:
                value = "NVOD reference service";
                break;

            case 5:
                value = "NVOD time-shifted service";
                break;

            case 6:
                value = "mosaic service";
                break;

            case 7:
                value = "FM radio service";
                break;

            case 8:
                value = "DVB SRM service";
                break;

            case 10:
                value = "advanced codec digital radio sound service";
                break;

            case 11:
                value = "advanced codec mosaic service";
                break;

            case 12:
                value = "data broadcast service";
                break;

            case 13:
                value = "reserved for Common Interface Usage";
                break;

            case 14:
                value = "RCS Map";
                break;

            case 15:
                value = "RCS FLS";
                break;

            case 16:
                value = "DVB MHP service";
                break;

            case 17:
                value = "MPEG-2 HD digital television service";
                break;

            case 22:
                value = "advanced codec SD digital television service";
                break;

            case 23:
                value = "advanced codec SD NVOD time-shifted service";
                break;

            case 24:
                value = "advanced codec SD NVOD reference service";
                break;

            case 25:
                value = "advanced codec HD digital television service";
                break;

            case 26:
                value = "advanced codec HD NVOD time-shifted service";
                break;

            case 27:
                value = "advanced codec HD NVOD reference service";
                break;

            case 28:
                value = "advanced codec frame compatible plano-stereoscopic HD digital television service";
                break;

            case 29:
                value = "advanced codec frame compatible plano-stereoscopic HD NVOD time-shifted service";
                break;

            case 30:
                value = "advanced codec frame compatible plano-stereoscopic HD NVOD reference service";
                break;

            default:
                // Covers 128 to 254; 255 is left out and reads as reserved.
                if ((type >= 0x80) && (type <= 0xfe))
                {
                    value = "user defined";
                }
                else
                {
                    value = "reserved";
                }
                break;
        }

        return value;
    }

    /**
     * Values 0 to 5 have names and anything else gives reserved, which from Sdt's 3-bit field
     * means only 6 and 7.
     */
    public static String runningStatusToString(int status)
    {
        String value;

        switch(status)
        {
            case 0:
                value = "undefined";
                break;

            case 1:
                value = "not running";
                break;

            case 2:
                value = "starts in a few seconds";
                break;

            case 3:
                value = "pausing";
                break;

            case 4:
                value = "running";
                break;

            case 5:
                value = "service off-air";
                break;

            default:
                value = "reserved";
                break;
        }

        return value;
    }

}
