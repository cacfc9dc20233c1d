/*
 * Converts a 16-bit modified Julian date with BCD hour, minute and second into a Date. It also
 * formats Dates, second counts and minute counts as fixed-width strings.
 */
package com.teltafen.exoplayer.channelparser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MjdTime {
    public static Date decodeDateTime (byte [] bytes){
        int offset = 0;
        long result =  bytes[offset++] << 8 & 0xff00;
        result |= bytes[offset++] & 0xff;

        // For example, 0xC079 (49273) gives yp = 93, mp = 11 and d = 13, and with k = 0 that is
        // 1993-10-13.
        int yp = (int)(((double)result - 15078.2) / 365.25);
        int mp = (int)(((double)result - 14956.1 - (int)(yp * 365.25)) / 30.6001);
        int d = (int)result - 14956 - (int)(yp*365.25) - (int)(mp*30.6001);
        // Month values 14 and 15 stand for January and February of the next year, so k adds one
        // year and takes 12 off the month.
        int k = (mp == 14 || mp == 15) ? 1 : 0;
        int year = yp + k + 1900;
        int month = mp - 1 - k*12;

        int hour = (bytes[offset] & 0xf) + ((bytes[offset++] >> 4) & 0xf) * 10;
        int minute = (bytes[offset] & 0xf) + ((bytes[offset++] >> 4) & 0xf) * 10;
        int second = (bytes[offset] & 0xf) + ((bytes[offset] >> 4) & 0xf) * 10;
        String UTCDate = String.format("%04d-%02d-%02d %02d:%02d:%02d UTC", year, month, d, hour, minute, second);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        // If parsing fails, the current time is returned.
        Date date = new Date();
        try {
            date = format.parse(UTCDate);
        }catch (Exception e) {
            System.out.println("Date parser exception");
        }
        return date;
    }

    public static String getUtcDatetime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    public static String getTimeStringSeconds(int seconds) {
        int hour = seconds / 3600;
        int min = (seconds % 3600) / 60;
        // For 3725 seconds this gives 01:02:05.
        int sec = (seconds % 3600) % 60;
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    public static String getTimeStringMinutes(int minutes) {
        int hour = minutes / 60;
        int min = minutes % 60;
        return String.format("%02d:%02d:00", hour, min);
    }
}
