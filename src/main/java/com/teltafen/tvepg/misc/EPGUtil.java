package com.teltafen.tvepg.misc;

import org.joda.time.LocalDateTime;

/**
 * Time formatting for the guide and the program info panel.
 */
public class EPGUtil {

	/**
	 * Epoch milliseconds as local hours and minutes, e.g. "14:05".
	 */
	public static String getShortTime(long timeMillis) {
		// Converted in the device's default time zone.
		return new LocalDateTime(timeMillis).toString("HH:mm");
	}
}
