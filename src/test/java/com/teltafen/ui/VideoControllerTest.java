package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;


import com.teltafen.StubServers;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.utils.EmergencyAlertSystemService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Main TV screen: started with a box uuid, it plays the first channel of the channels table. */
@RunWith(RobolectricTestRunner.class)
public class VideoControllerTest {

	private static void channel(SQLiteDatabase db, String id, String name) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name", name);
		values.put("streamer", "127.0.0.1:8089");
		db.insert("channels", null, values);
	}

	@Test
	public void playsTheFirstChannelThroughIcomExoPlayer() throws Exception {
		StubServers.ensure("stubs/operator/OperatorServer.java", 8089);
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
		channel(db, "2", "Teltafen News");
		channel(db, "1", "Teltafen One");

		// the alert service binds for real: the screen registers with it
		EmergencyAlertSystemService alerts = Robolectric.setupService(EmergencyAlertSystemService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, EmergencyAlertSystemService.class), alerts.onBind(null));

		Intent start = new Intent(context, VideoController.class).putExtra("uuid", "box-1001-a");
		VideoController screen = Robolectric.buildActivity(VideoController.class, start).setup().get();

		// the list is ordered by channel number, so channel 1 plays, on its streamer, with the box
		String url = "http://127.0.0.1:8089/live/smil:1.smil/playlist.m3u8?bcod=box-1001-a";
		assertEquals(url, screen.getCurrentUrl());
		assertEquals("Channel: 1 Teltafen One", VideoController.mChannelInfo.getText().toString());
		assertEquals(1, DatabaseUtils.longForQuery(db,
				"SELECT COUNT(*) FROM history WHERE category = 'channel' AND url = ?", new String[] { url }));

		// the stand-in serves that URL as an HLS playlist
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().startsWith("#EXTM3U"));
		}
	}
}
