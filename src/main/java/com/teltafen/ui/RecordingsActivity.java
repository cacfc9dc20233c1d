/*
 * Backs the recordings screen: it inflates the recordings_ui layout and, when isOnline reports a
 * connection, reads the uuid extra and the IP address held by SessionManager into static fields.
 * Without a connection it only shows a toast asking the user to enable the network.
 */
package com.teltafen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.Toast;

import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;

import org.apache.http.HttpResponse;

/**
 * Shows the recordings screen.
 */
public class RecordingsActivity extends Activity {

	public static final String BCOD = ".smil/playlist.m3u8?bcod=";
	public static final String SMIL = "/live/smil:";
	private static final String LOG_TAG = VideoController.class.getSimpleName();
	/**
	 * Read from the Config singleton once, when this class is first initialized.
	 */
	public static final String HTTP = Config.getInstance().getUrlPrefix();

	private String linkURL;

	private HttpResponse httpResponse;
	private String resp;
	private String param;

	private String keyword;
	private SessionManager session;
	private String resultJson;
	private GridView mGridView;
	/**
	 * Static, so the last ip and uuid set by any instance stay shared across instances.
	 */
	private static String ip;
	private static String uuid;

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordings_ui);
		if (!isOnline()) 
		{
			Toast.makeText(getApplicationContext(), "Please enable your network connection", Toast.LENGTH_LONG).show();
		}else {
			Intent intent = getIntent();
			// The launching intent must carry extras; without them getExtras returns null and this
			// line throws.
			uuid = intent.getExtras().getString("uuid");

			session = new SessionManager(getApplicationContext());
			ip = session.getIpAddress();
		}

	}
	
	

	/**
	 * Checks the current state of the device's network connection.
	 * @return True when a network connection is available or being established.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// offline here.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
}
