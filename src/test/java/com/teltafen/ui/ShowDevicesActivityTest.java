/*
 * Drives ShowDevicesActivity under Robolectric against the operator server at OPERATOR and checks,
 * through that server's request log, what each box option sends. The @Before fills a fresh
 * database with two connected boxes, three channels that each have a program airing now, and one
 * film, then points the session at the server. A test opens the activity, clicks a box row to get
 * its options dialog and clicks one option. It then polls /stub/last until the log's counter
 * passes the number read just before the click, so a request logged earlier is never taken for the
 * one under test.
 */
package com.teltafen.ui;

import static com.teltafen.database.DatabaseTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.teltafen.StubServers;
import com.teltafen.database.DatabaseTest;
import com.teltafen.utils.EmergencyAlertSystemService;
import com.teltafen.utils.SessionManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The set-top boxes screen against the operator's stand-in (java stubs/operator/OperatorServer.java):
 * the account's boxes (rows as SelectDeviceActivity stores them) and what each option sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowDevicesActivityTest {

	private static final String OPERATOR = "http://127.0.0.1:8089";
	/**
	 * Same uuid as the first box row inserted below. Requests are expected to carry the picked
	 * box's uuid instead, e.g. box-1001-b for list position 1.
	 */
	private static final String PHONE_UUID = "box-1001-a";

	private SQLiteDatabase db;

	@Before
	public void accountWithBoxes() throws Exception {
		// The server must be up before the activity's first request.
		StubServers.operator();
		Context context = RuntimeEnvironment.getApplication();
		new SessionManager(context).saveIpAddress("127.0.0.1:8089");
		// A new database per test, so rows inserted by one test, such as history, do not reach the
		// next.
		db = DatabaseTest.freshDatabase(context);
		insert(db, "connecteddevices", "assetid", "A-1001", "status", "1", "stbid", "STB-1001",
				"description", "Living room", "devicetype", "1", "uuid", "box-1001-a");
		insert(db, "connecteddevices", "assetid", "A-1002", "status", "1", "stbid", "STB-1002",
				"description", "Bedroom", "devicetype", "1", "uuid", "box-1001-b");
		// Each program runs from now − 600000 ms to now + 600000 ms, ten minutes either side, so
		// every channel has a program airing while the test runs.
		long now = System.currentTimeMillis();
		String[][] channels = { { "1", "Teltafen One" }, { "2", "Teltafen News" }, { "3", "Teltafen Kids" } };
		for (String[] c : channels) {
			insert(db, "channels", "id", c[0], "name", c[1], "streamer", "127.0.0.1:8089");
			insert(db, "programs", "chan", c[0], "title", "Show " + c[0], "start", String.valueOf(now - 600000),
					"end", String.valueOf(now + 600000));
		}
		// Its pID tt0000002 is the id the film test expects in the /movies/checkVod path.
		insert(db, "movies", "id", "m2", "pID", "tt0000002", "title", "Fast Lane", "link", "fastlane.mp4",
				"cost", "4.99");
	}

	/**
	 * Every test passes "channel" as the now-playing category.
	 */
	private static ShowDevicesActivity open(String nowPlaying) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowDevicesActivity.class)
				.putExtra("uuid", PHONE_UUID).putExtra("nowplaying", nowPlaying);
		return Robolectric.buildActivity(ShowDevicesActivity.class, intent).setup().get();
	}

	/** Picks the box at the list position and returns its options dialog. */
	private static Dialog options(ShowDevicesActivity activity, int position) {
		ListView boxes = (ListView) activity.findViewById(R.id.devicesListView2);
		// The row view is null because the click listener is only expected to use position and id.
		// The id comes from the adapter so it matches the row.
		boxes.performItemClick(null, position, boxes.getItemIdAtPosition(position));
		return ShadowDialog.getLatestDialog();
	}

	/** A move of two fingers, as the touch area gets it in a two-finger drag. */
	static MotionEvent twoFingerMove() {
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(),
				new MotionEvent.PointerProperties() };
		// The first pointer keeps id 0 and the second gets 1. Two distinct pointer ids make this a
		// two-finger event.
		fingers[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 100;
		at[1].x = 200;
		// Arguments: downTime 0, eventTime 10, two pointers, then meta state, button state, x/y
		// precision 1, and device, edge flags, source and flags all 0.
		return MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(OPERATOR + path).openConnection();
		try (InputStream in = c.getInputStream()) {
			// trim drops the trailing newline, so split(" ") on the answer yields clean tokens.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	private static int lastNumber(String prefix) throws Exception {
		// The counter is the first space-separated token of the latest entry, e.g. "12 POST
		// /ctl/cc/3 box-1001-b" gives 12.
		return Integer.parseInt(get("/stub/last?prefix=" + prefix).split(" ")[0]);
	}

	/** The stand-in's next request under the prefix after number `after`, as "METHOD path box". */
	private static String nextRequest(String prefix, int after) throws Exception {
		String last = UiWait.until(() -> {
			String line = get("/stub/last?prefix=" + prefix);
			// Returning null keeps UiWait polling for up to 15 s until a newer entry appears.
			return Integer.parseInt(line.split(" ")[0]) > after ? line : null;
		}, 15000);
		// Cuts off the counter and its space, leaving "METHOD path box".
		return last.substring(last.indexOf(' ') + 1);
	}

	@Test
	public void sendNowPlayingTunesTheBoxToTheLastChannel() throws Exception {
		// Two channel history rows. Channel 3 is inserted last, and the assertion expects
		// /ctl/cc/3, so the sent channel is the last history entry, not channel 2.
		insert(db, "history", "category", "channel", "title", "News", "channame", "Teltafen News", "channumb", "2");
		insert(db, "history", "category", "channel", "title", "Kids", "channame", "Teltafen Kids", "channumb", "3");
		ShowDevicesActivity activity = open("channel");
		// Read before the click so nextRequest only accepts an entry logged after it.
		int before = lastNumber("/ctl/cc");

		options(activity, 1).findViewById(R.id.renameSTBTextView).performClick();

		assertEquals("POST /ctl/cc/3 box-1001-b", nextRequest("/ctl/cc", before));
	}

	@Test
	public void getChannelPlaysTheBoxChannelFromItsStreamer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		EmergencyAlertSystemService alerts = Robolectric.setupService(EmergencyAlertSystemService.class);
		// VideoController binds EmergencyAlertSystemService. This hands bindService the real
		// service's binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, EmergencyAlertSystemService.class), alerts.onBind(null));
		VideoController main = Robolectric.buildActivity(VideoController.class,
				new Intent(context, VideoController.class).putExtra("uuid", PHONE_UUID)).setup().get();
		main.findViewById(R.id.devicesTxt).performClick();
		// ShowDevicesActivity is built from the intent the main screen launched, so it gets the
		// extras VideoController puts in and can report back to that screen.
		Intent devices = shadowOf(main).getNextStartedActivity();
		ShowDevicesActivity activity = Robolectric.buildActivity(ShowDevicesActivity.class, devices).setup().get();
		int before = lastNumber("/ctl/gcc");

		options(activity, 0).findViewById(R.id.getChanneltextView).performClick();

		// The gcc request has nothing after its trailing slash.
		assertEquals("POST /ctl/gcc/ box-1001-a", nextRequest("/ctl/gcc", before));
		// the box plays channel 2 (stubs/operator/data/boxes.json), whose streamer is 127.0.0.1:8089
		String expected = "http://127.0.0.1:8089/live/smil:2.smil/playlist.m3u8?bcod=" + PHONE_UUID;
		// The result is checked on the main screen, which must switch its playback URL to the
		// box's channel.
		UiWait.until(() -> expected.equals(main.getCurrentUrl()), 15000);
	}

	@Test
	public void getFilmHoldsAnUnrentedFilmAtTheRentalCheck() throws Exception {
		ShowDevicesActivity activity = open("channel");
		int before = lastNumber("/movies/checkVod");

		options(activity, 0).findViewById(R.id.getMovieFromSTBTextView).performClick();

		// The film's pID and "mob" form the check path, sent for box-1001-a at position 0.
		assertEquals("GET /movies/checkVod/tt0000002/mob box-1001-a", nextRequest("/movies/checkVod", before));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		// The rental check leaves the user a dialog titled "Movie Rental" rather than playing the
		// film.
		assertEquals("Movie Rental", shadowOf(alert).getTitle().toString());
	}

	@Test
	public void remoteKeyGoesToTheBox() throws Exception {
		ShowDevicesActivity activity = open("channel");
		// Opens the remote-control dialog for box-1001-a. Its keys are views inside the newest
		// dialog.
		options(activity, 0).findViewById(R.id.checkTextView).performClick();
		Dialog remote = ShadowDialog.getLatestDialog();
		// Taken after the remote opens, so any request made while opening it does not count.
		int before = lastNumber("/ctl/nls");

		remote.findViewById(R.id.menuStbTextView).performClick();

		// The menu key is sent as /ctl/nls/19 to the picked box.
		assertEquals("POST /ctl/nls/19 box-1001-a", nextRequest("/ctl/nls", before));
	}

	@Test
	public void filteredChannelListSendsThePickedChannel() throws Exception {
		ShowDevicesActivity activity = open("channel");
		options(activity, 1).findViewById(R.id.checkTextView).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.channelsTextView).performClick();
		Dialog channels = ShadowDialog.getLatestDialog();
		ListView list = (ListView) channels.findViewById(R.id.channelslistview);
		// All three seeded channels are listed before any filter is typed.
		assertEquals(3, list.getAdapter().getCount());

		((EditText) channels.findViewById(R.id.contractIdEditText)).setText("News");
		// The filter narrows the list asynchronously, so the test waits until only Teltafen News
		// (id 2) remains.
		UiWait.until(() -> list.getAdapter().getCount() == 1, 10000);
		int before = lastNumber("/ctl/cc");
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));

		// The picked row sends its channel id, 2, to the box at position 1, box-1001-b.
		assertEquals("POST /ctl/cc/2 box-1001-b", nextRequest("/ctl/cc", before));
	}

	@Test
	public void renameChangesTheBoxNameInTheList() throws Exception {
		ShowDevicesActivity activity = open("channel");
		options(activity, 1).findViewById(R.id.newNameTextView).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.newStbNameEditText)).setText("Guest room");

		// The list must show the new name at once; the row's cursor is read back rather than the
		// dialog's text.
		rename.findViewById(R.id.saveStbRenameButton).performClick();

		ListView boxes = (ListView) activity.findViewById(R.id.devicesListView2);
		// The list adapter is cursor-backed, so item 1 is a Cursor positioned on box-1001-b's row.
		Cursor row = (Cursor) boxes.getAdapter().getItem(1);
		assertEquals("Guest room", row.getString(row.getColumnIndexOrThrow("description")));
	}

	@Test
	public void twoFingerDragBeforeAnyConnectionKeepsTheScreen() {
		ShowDevicesActivity activity = open("channel");
		View touchArea = activity.findViewById(R.id.epgnowlineview);

		// With no box connected, a two-finger move on the touch area must not close the screen.
		touchArea.dispatchTouchEvent(twoFingerMove());

		assertFalse(activity.isFinishing());
	}

	@Test
	public void swipeLeftOnTheRemoteBeforeTheChannelListWasOpened() {
		ShowDevicesActivity activity = open("channel");
		options(activity, 0).findViewById(R.id.checkTextView).performClick();
		View remote = ShadowDialog.getLatestDialog().findViewById(R.id.llremotestbdlg);
		View.OnTouchListener swipes = shadowOf(remote).getOnTouchListener();

		// The finger goes from x 400 to 150 at a fixed y 300, a 250 px leftward swipe over 50 ms.
		swipes.onTouch(remote, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 300, 0));
		swipes.onTouch(remote, MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 300, 300, 0));
		swipes.onTouch(remote, MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 200, 300, 0));
		swipes.onTouch(remote, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 150, 300, 0));

		// The swipe hides the remote (INVISIBLE), even though the channel list it would show was
		// never opened.
		assertEquals(View.INVISIBLE, remote.getVisibility());
	}

	@Test
	public void boxOptionsOpenWhenTheBoxesAreBackAfterANearbyScan() {
		ShowDevicesActivity activity = open("channel");
		// Switches to the nearby scan and back. The box list must be usable again afterwards.
		activity.findViewById(R.id.nearbyDevicesBtn).performClick();
		activity.findViewById(R.id.setTopBoxesTxt).performClick();

		// Position 1 is box-1001-b; its dialog must still carry the usual options.
		Dialog dialog = options(activity, 1);

		assertNotNull(dialog);
		assertNotNull(dialog.findViewById(R.id.renameSTBTextView));
	}
}
