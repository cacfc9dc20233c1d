package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.StubServers;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.utils.EmergencyAlertSystemService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Main TV screen: started with a box uuid, it plays the first channel of the channels table. */
@RunWith(RobolectricTestRunner.class)
public class VideoControllerTest {

	/** SQLiteHelper keeps one helper per process; each test's application gets its own. */
	@Before
	public void freshDatabase() throws Exception {
		java.lang.reflect.Field instance = SQLiteHelper.class.getDeclaredField("dbInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static void channel(SQLiteDatabase db, String id, String name) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name", name);
		values.put("streamer", "127.0.0.1:8089");
		db.insert("channels", null, values);
	}

	@Test
	public void playsTheFirstChannelThroughIcomExoPlayer() throws Exception {
		StubServers.operator();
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

		// the PlayerView's player has that URL and loads the stand-in's playlist without an error
		Player player = ((PlayerView) screen.findViewById(R.id.playerView)).getPlayer();
		assertEquals(url, player.getCurrentMediaItem().playbackProperties.uri.toString());
		long deadline = System.currentTimeMillis() + 20000;
		while (player.getCurrentTimeline().isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertEquals(1, player.getCurrentTimeline().getWindowCount());
		assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
	}
}
