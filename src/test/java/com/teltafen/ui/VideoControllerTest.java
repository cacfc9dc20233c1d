package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.StubServers;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.utils.EmergencyAlertSystemService;
import com.teltafen.utils.SessionManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Main TV screen: started with a box uuid, it plays the first channel of the channels table. */
@RunWith(RobolectricTestRunner.class)
public class VideoControllerTest {

	/** SQLiteHelper keeps one helper per process; each test's application gets its own. */
	@Before
	public void freshDatabase() throws Exception {
		// Clearing the static field makes getInstance build a helper on this test's application
		// instead of the previous test's.
		java.lang.reflect.Field instance = SQLiteHelper.class.getDeclaredField("dbInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static void channel(SQLiteDatabase db, String id, String name) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name", name);
		values.put("streamer", "127.0.0.1:8089");
		db.insert("channels", null, values);
	}

	/** The main screen on channels 1 and 2, started with a box uuid. */
	private static VideoController mainScreen(SQLiteDatabase db) {
		StubServers.operator();
		Context context = RuntimeEnvironment.getApplication();
		// Inserted as 2 then 1, so channel 1 playing first shows the screen sorts by number and
		// not by insertion order.
		channel(db, "2", "Teltafen News");
		channel(db, "1", "Teltafen One");
		// the alert service binds for real: the screen registers with it
		EmergencyAlertSystemService alerts = Robolectric.setupService(EmergencyAlertSystemService.class);
		// The screen binds to the alert service, and this hands it the service set up above.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, EmergencyAlertSystemService.class), alerts.onBind(null));

		// The box uuid becomes bcod in every live URL.
		Intent start = new Intent(context, VideoController.class).putExtra("uuid", "box-1001-a");
		return Robolectric.buildActivity(VideoController.class, start).setup().get();
	}

	private static String liveUrl(String channel) {
		return "http://127.0.0.1:8089/live/smil:" + channel + ".smil/playlist.m3u8?bcod=box-1001-a";
	}

	@Test
	public void playsTheFirstChannelThroughIcomExoPlayer() throws Exception {
		SQLiteDatabase db = SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		VideoController screen = mainScreen(db);

		// the list is ordered by channel number, so channel 1 plays, on its streamer, with the box
		String url = liveUrl("1");
		assertEquals(url, screen.getCurrentUrl());
		assertEquals("Channel: 1 Teltafen One", VideoController.mChannelInfo.getText().toString());
		// Starting a channel writes exactly one channel history row with its URL.
		assertEquals(1, DatabaseUtils.longForQuery(db,
				"SELECT COUNT(*) FROM history WHERE category = 'channel' AND url = ?", new String[] { url }));

		// the PlayerView's player has that URL and loads the stand-in's playlist without an error
		Player player = ((PlayerView) screen.findViewById(R.id.playerView)).getPlayer();
		assertEquals(url, player.getCurrentMediaItem().playbackProperties.uri.toString());
		// The player loads on its own threads. The looper is advanced 20 ms at a time until the
		// timeline fills, for up to 20 s.
		long deadline = System.currentTimeMillis() + 20000;
		while (player.getCurrentTimeline().isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// One window means the playlist loaded.
		assertEquals(1, player.getCurrentTimeline().getWindowCount());
		assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
	}

	/** The remote's keys: the list and its rows, channel up and down, a channel's two-digit number, BACK. */
	@Test
	public void keysOpenTheListAndTuneChannels() throws Exception {
		SQLiteDatabase db = SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// The order must be 1, 2, 12, by number. A text sort would put 12 before 2, and the DOWN
		// below would tune 12.
		channel(db, "12", "Teltafen Twelve");
		VideoController screen = mainScreen(db);
		View list = screen.findViewById(R.id.layoutFromLeft);

		key(screen, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(View.VISIBLE, list.getVisibility());
		// DOWN moves from channel 1 to the row for channel 2, and CENTER tunes it.
		key(screen, KeyEvent.KEYCODE_DPAD_DOWN);
		key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(liveUrl("2"), screen.getCurrentUrl());

		// BACK first hides the list, the screen stays
		key(screen, KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, list.getVisibility());
		assertFalse(screen.isFinishing());

		// digits typed one after the other are one number, tuned once the typing stops
		key(screen, KeyEvent.KEYCODE_1);
		key(screen, KeyEvent.KEYCODE_2);
		// After 1 and 2 nothing is tuned yet; the screen is still waiting for more digits.
		assertEquals(liveUrl("2"), screen.getCurrentUrl());
		// Two seconds of looper time ends the typing, and 12 is tuned as one number.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(liveUrl("12"), screen.getCurrentUrl());
		// with no list open DOWN is the next channel from the one that plays, wrapping to the first
		key(screen, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(liveUrl("1"), screen.getCurrentUrl());
		assertEquals(View.GONE, list.getVisibility());
	}

	private static void key(VideoController screen, int keyCode) {
		// Key codes go straight to onRemoteControl. idle runs whatever it posted.
		screen.onRemoteControl(keyCode);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A programs row clicked after the history list: the programs rows handle their own clicks. */
	@Test
	public void programsAfterHistoryKeepNoHistoryClick() throws Exception {
		VideoController screen = mainScreen(SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase());
		// History is shown first, so the programs list replaces a list that had the history click.
		screen.showHistoryView();
		screen.showProgramsView();
		ListView bottom = (ListView) screen.findViewById(R.id.bottomListView);

		// After the click, channel 1 must still be the one playing.
		bottom.performItemClick(null, 0, 0);
		assertEquals(liveUrl("1"), screen.getCurrentUrl());
	}

	/** A tap on the video shows the menu (its Account names the account holder), a second one hides it. */
	@Test
	public void tapOnTheVideoShowsTheMenu() throws Exception {
		// as SelectDeviceActivity stores them from /validate/log
		new SessionManager(RuntimeEnvironment.getApplication()).createDeviceInfo("Dana", "Demo", "Tablet");
		VideoController screen = mainScreen(SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase());
		View menu = screen.findViewById(R.id.layoutFromRight);
		View content = screen.findViewById(android.R.id.content);

		// DOWN and UP come 50 ms apart at x 10, y 300, so the screen gets a single tap.
		tap(content, 10, 300);
		assertEquals(View.VISIBLE, menu.getVisibility());
		screen.findViewById(R.id.accountTxt).performClick();
		// The text uses the first two names given to createDeviceInfo.
		assertEquals("User: Dana Demo", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.accountUserTxt))
				.getText().toString());
		tap(content, 10, 300);
		assertEquals(View.GONE, menu.getVisibility());
	}

	private static void tap(View view, float x, float y) {
		// MotionEvent times are in the uptimeMillis clock.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
