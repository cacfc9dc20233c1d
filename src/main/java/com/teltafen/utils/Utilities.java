package com.teltafen.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP helpers shared by the activities, adapters and tasks that talk to the operator's server.
 */
public class Utilities {

	/**
	 * A new client for one request; callers set their own headers (the box cookie) on the request.
	 */
	public static HttpClient getNewHttpClient() {
		// Each call builds a separate client, so no cookies or connection state carry over from
		// one request to the next.
		return new DefaultHttpClient();
	}

	/**
	 * Reads the whole stream as UTF-8, lines joined by "\n" (no newline after the last one: callers
	 * use one-line answers, such as a streamer's host, as they are).
	 */
	public static String convertStreamToString(InputStream is) {
		StringBuilder sb = new StringBuilder();
		try {
			// Decodes as UTF-8 whatever charset the server declares; readLine also strips "\r\n"
			// endings.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				sb.append(first ? "" : "\n").append(line);
				first = false;
			}
		} catch (IOException e) {
			// A read error is only printed: the caller gets the lines read so far, which may be an
			// empty string.
			e.printStackTrace();
		}
		return sb.toString();
	}
}
