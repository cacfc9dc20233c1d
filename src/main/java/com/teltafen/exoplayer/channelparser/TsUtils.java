/*
 * Reads the 0x47 sync byte, the 13-bit PID and the payload-unit-start bit from a transport stream
 * packet header.
 */
package com.teltafen.exoplayer.channelparser;

public class TsUtils {
    public static int getPid(byte[] buf, int index) {
        if (buf[index] != 0x47)
            return -1;
        return ((buf[index + 1] << 8) & 0x1F00) | (buf[index + 2] & 0xFF);
    }

    public static boolean getPUSI(byte[] buf, int index) {
        return ((buf[index + 1] & 0x40) == 0x40);
    }
}
