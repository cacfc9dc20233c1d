package com.teltafen.parsers;

import android.content.Context;
import android.util.Log;

import com.teltafen.utils.Utilities;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches JSON (or a plain answer) from the operator's server. The device's uuid goes with every
 * request as the "box" cookie. Every method returns null when the request or the parsing fails or
 * the status is not 200.
 */
public class CdnJSONParser {

	private static final String TAG = "CdnJSONParser";

	private Context mContext;

	public CdnJSONParser() {
	}

	public CdnJSONParser(Context context) {
		this.mContext = context;
	}

	public JSONArray getJSONArrayFromUrl(String url, String uuid) {
		String body = getBody(url, uuid);
		if (body == null) {
			return null;
		}
		try {
			// A body that is valid JSON but not an array, e.g. an object, also gives null.
			return new JSONArray(body);
		} catch (Exception e) {
			Log.e(TAG, "getJSONArrayFromUrl: error parsing data " + e.toString());
			return null;
		}
	}

	public JSONObject getJSONFromUrl(String url, String uuid) {
		String body = getBody(url, uuid);
		if (body == null) {
			return null;
		}
		try {
			return new JSONObject(body);
		} catch (Exception e) {
			Log.e(TAG, "getJSONFromUrl: error parsing data " + e.toString());
			return null;
		}
	}

	/**
	 * The url ends with "?bcod=", so the uuid completes it.
	 */
	public JSONObject getRequestConfigData(String url, String uuid) {
		// The uuid is sent twice, once in the query and once in the box cookie.
		return getJSONFromUrl(url + uuid, uuid);
	}

	/**
	 * /getStreamer answers with the streamer's host as plain text.
	 */
	public String getStreamerFromUrl(String url, String uuid) {
		String body = getBody(url, uuid);
		if (body == null) {
			return null;
		}
		// Line breaks and outer spaces are dropped so the host can go straight into a URL.
		return body.replace("\n", "").trim();
	}

	private String getBody(String url, String uuid) {
		try {
			HttpClient httpclient = Utilities.getNewHttpClient();
			HttpGet httpget = new HttpGet(url);
			// Every request carries the uuid as the box cookie, even when the uuid is also in the
			// URL.
			httpget.addHeader("Cookie", "box=" + uuid);
			HttpResponse httpResponse = httpclient.execute(httpget);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();
			// A non-200 status and a response without a body are treated alike and give null.
			if (statusCode != 200 || entity == null) {
				Log.d(TAG, "HTTP " + statusCode + " from " + url);
				return null;
			}
			InputStream instream = entity.getContent();
			String body = Utilities.convertStreamToString(instream);
			instream.close();
			return body;
		} catch (Exception e) {
			Log.e(TAG, "Request to " + url + " failed: " + e.toString());
			return null;
		}
	}
}
