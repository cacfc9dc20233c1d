package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.PlayerView;
import com.teltafen.StubServers;
import com.teltafen.database.DatabaseTest;
import com.teltafen.fragments.ProgramInfoFragment;
import com.teltafen.tasks.RefreshDataAsyncTask;
import com.teltafen.tvepg.config.Config;
import com.teltafen.tvepg.epg.EPG;
import com.teltafen.tvepg.epg.EPGData;
import com.teltafen.tvepg.misc.EPGUtil;
import com.teltafen.utils.EmergencyAlertSystemService;
import com.teltafen.utils.SessionManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Guide, program actions, program info, EPG, refresh, history and search on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	/** A box no other test reads the recordings of: Record adds to them. */
	private static final String BOX = "box-2002-a";
	/**
	 * One hour in milliseconds (3,600,000), the unit that every program time in rows() is built
	 * from.
	 */
	private static final long HOUR = 3600000L;

	/**
	 * The database is replaced before each test, so no rows carry over from one test to the next.
	 */
	private SQLiteDatabase db;
	/**
	 * The current time rounded down to a whole hour.
	 */
	private long now;

	@Before
	public void rows() throws Exception {
		StubServers.operator();
		Context context = RuntimeEnvironment.getApplication();
		new SessionManager(context).saveIpAddress("127.0.0.1:8089");
		db = DatabaseTest.freshDatabase(context);
		// Integer division truncates, so 10:47:12 becomes 10:00:00 in epoch milliseconds. This
		// puts every program boundary on a whole hour and keeps Morning Show and News on air,
		// since each runs from an hour before now to an hour after.
		now = System.currentTimeMillis() / HOUR * HOUR;
		channel("1", "Teltafen One");
		channel("2", "Teltafen News");
		program("1", "Morning Show", now - HOUR, now + HOUR, "s-10");
		program("2", "News", now - HOUR, now + HOUR, "s-20");
		program("2", "World Report", now + HOUR, now + 2 * HOUR, "s-21");
		program("2", "Quiz Night", now + 2 * HOUR, now + 3 * HOUR, "s-22");
		// This program is 72 hours away, beyond the one-day EPG window, so the guide row and the
		// EPG data list only channel 2's first three programs.
		program("2", "Far Away", now + 72 * HOUR, now + 73 * HOUR, "s-23");
	}

	/**
	 * Here pgid equals id, and pid is "pid-" plus the id; the record test finds that value as
	 * prodid "pid-2".
	 */
	private void channel(String id, String name) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name", name);
		values.put("streamer", "127.0.0.1:8089");
		values.put("pid", "pid-" + id);
		values.put("pgid", id);
		db.insert("channels", null, values);
	}

	/**
	 * Start and end are stored as strings of epoch milliseconds. The pid is derived from the
	 * title's hashCode, so each distinct title here gets its own pid.
	 */
	private void program(String chan, String title, long start, long end, String seriesid) {
		ContentValues values = new ContentValues();
		values.put("chan", chan);
		values.put("title", title);
		values.put("start", String.valueOf(start));
		values.put("end", String.valueOf(end));
		values.put("descr", title + " today");
		values.put("seriesid", seriesid);
		values.put("cat", "News");
		values.put("pid", "p-" + title.hashCode());
		values.put("pg", "12");
		db.insert("programs", null, values);
	}

	private VideoController start() {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric does not bind services by itself. The shadow application is told to hand out
		// the binder from onBind(null) whenever the screen binds this service.
		EmergencyAlertSystemService alerts = Robolectric.setupService(EmergencyAlertSystemService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, EmergencyAlertSystemService.class), alerts.onBind(null));
		Intent start = new Intent(context, VideoController.class).putExtra("uuid", BOX);
		VideoController screen = Robolectric.buildActivity(VideoController.class, start).setup().get();
		// This runs the work the screen posted while starting, so the program info, guide and
		// history are in place before the tests read them.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** What the operator stand-in answers this box on a path. */
	private static String served(String path) throws Exception {
		java.net.URLConnection connection = new java.net.URL("http://127.0.0.1:8089" + path).openConnection();
		// The box cookie makes the server answer for BOX, the same box the screen runs as.
		connection.setRequestProperty("Cookie", "box=" + BOX);
		try (java.io.InputStream in = connection.getInputStream()) {
			// The delimiter \A matches only at the start of input, so next() returns the whole
			// body as one token; an empty body would make next() throw.
			return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** The guide's row of a channel: its program tiles. */
	private ViewGroup guideRow(VideoController screen, int position) {
		// showEPGView fills the static programGuideDialog, which is where the list is looked up.
		screen.showEPGView();
		ListView list = (ListView) VideoController.programGuideDialog.findViewById(R.id.programGuideListView);
		// With a null convertView, the adapter builds the row from scratch; its first child is the
		// container of the program tiles.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
		return (ViewGroup) row.getChildAt(0);
	}

	/** Opens the dialog of a program tile of channel 2's row and clicks one of its actions. */
	private void programAction(VideoController screen, int tile, int action) {
		// Row position 1 is channel 2. The tile click opens the program's dialog, and the action
		// is looked up in the most recent dialog.
		guideRow(screen, 1).getChildAt(tile).performClick();
		ShadowDialog.getLatestDialog().findViewById(action).performClick();
	}

	@Test
	public void guideShowsEveryProgramOfAChannel() {
		ViewGroup tiles = guideRow(start(), 1);
		assertEquals(3, tiles.getChildCount());
		assertTrue(((TextView) tiles.getChildAt(0)).getText().toString().contains("News"));
		assertTrue(((TextView) tiles.getChildAt(2)).getText().toString().contains("Quiz Night"));
	}

	/** Tune plays the channel, and DOWN then goes on from it (wrapping to the first). */
	@Test
	public void tunePlaysTheChannelOnItsStreamer() {
		VideoController screen = start();
		// Tile 1 of channel 2's row is World Report.
		programAction(screen, 1, R.id.tuneTxt);
		String url = "http://127.0.0.1:8089/live/smil:2.smil/playlist.m3u8?bcod=" + BOX;
		assertEquals(url, screen.getCurrentUrl());
		// Tuning also adds a history row that holds the program title and the stream URL that was
		// played.
		assertEquals(1, DatabaseUtils.longForQuery(db,
				"SELECT COUNT(*) FROM history WHERE title = 'World Report' AND url = ?", new String[] { url }));
		// With only channels 1 and 2 in the table, going down from channel 2 wraps around to
		// channel 1.
		screen.onRemoteControl(KeyEvent.KEYCODE_DPAD_DOWN);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://127.0.0.1:8089/live/smil:1.smil/playlist.m3u8?bcod=" + BOX, screen.getCurrentUrl());
	}

	@Test
	public void recordSendsTheRequestTheServerStores() throws Exception {
		VideoController screen = start();
		// Tile 2 is Quiz Night, from now+2h to now+3h.
		programAction(screen, 2, R.id.recordTxt);
		// The request runs in the background, so the test waits until the dialog's record text
		// changes to the success message.
		UiWait.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.recordTxt) != null
				&& "Added to recorded list.".equals(((TextView) ShadowDialog.getLatestDialog()
						.findViewById(R.id.recordTxt)).getText().toString()), 20000);
		String recordings = served("/npvr/get");
		assertTrue(recordings, recordings.contains("\"prodid\":\"pid-2\",\"title\":\"Quiz Night\""));
		// The server stores start and end as epoch milliseconds; for Quiz Night these are now +
		// 7,200,000 and now + 10,800,000.
		assertTrue(recordings, recordings.contains("\"start\":\"" + (now + 2 * HOUR) + "\",\"end\":\"" + (now + 3 * HOUR)));
	}

	/** A record that fails after one that succeeded says it failed, in the guide and in the programs list. */
	@Test
	public void recordFailureAfterASuccessSaysSo() throws Exception {
		VideoController screen = start();
		ViewGroup guide = guideRow(screen, 1);
		screen.showProgramsView();
		ListView list = (ListView) screen.findViewById(R.id.bottomListView);
		// Position 1 of the programs list is channel 2; the tiles are inside the row's first
		// child.
		ViewGroup programs = (ViewGroup) ((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0);
		for (ViewGroup tiles : new ViewGroup[] { guide, programs }) {
			// The static VideoController.ip picks the server for each request. Port 1 is refused,
			// so the second record fails after the first one has succeeded.
			VideoController.ip = "127.0.0.1:8089";
			record(tiles, 2, "Added to recorded list.");
			VideoController.ip = "127.0.0.1:1";
			record(tiles, 1, "Recording request failed");
		}
	}

	private static void record(ViewGroup tiles, int tile, String said) throws Exception {
		tiles.getChildAt(tile).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.recordTxt).performClick();
		UiWait.until(() -> said.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.recordTxt))
				.getText().toString()), 20000);
	}

	/** Rows whose image URL is set (guide and programs list) show the image first; their tiles still open. */
	@Test
	public void rowsShowTheirImage() {
		// A URL in cat makes channel 2's rows show an image as their first child, which moves each
		// program tile one place to the right.
		db.execSQL("UPDATE programs SET cat = 'http://127.0.0.1:8089/logo.png' WHERE chan = '2'");
		VideoController screen = start();
		assertEquals(R.id.goBackimageView, guideRow(screen, 1).getChildAt(0).getId());
		screen.showProgramsView();
		ListView list = (ListView) screen.findViewById(R.id.bottomListView);
		ViewGroup tiles = (ViewGroup) ((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0);
		assertEquals(R.id.goBackimageView, tiles.getChildAt(0).getId());
		// Child 1 is now the first program tile, News, and clicking it still opens that program's
		// dialog.
		tiles.getChildAt(1).performClick();
		assertEquals("News", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewTime)).getText().toString());
	}

	@Test
	public void programInfoShowsTheProgramOnAir() {
		VideoController screen = start();
		ProgramInfoFragment info = (ProgramInfoFragment) screen.getSupportFragmentManager()
				.findFragmentById(R.id.fragmentContainer);
		// At start, the screen plays channel 1, whose program on air is Morning Show (from now-1h
		// to now+1h).
		assertEquals("Morning Show", ((TextView) info.getView().findViewById(R.id.programtitleView)).getText().toString());
		assertEquals("Morning Show today", ((TextView) info.getView().findViewById(R.id.programDescView)).getText().toString());
		// The expected times use the same EPGUtil formatter as the screen, so the test does not
		// depend on the locale's time format.
		assertEquals(EPGUtil.getShortTime(now - HOUR),
				((TextView) info.getView().findViewById(R.id.startTimeView)).getText().toString());
		assertEquals(EPGUtil.getShortTime(now + HOUR),
				((TextView) info.getView().findViewById(R.id.endTimeView)).getText().toString());
	}

	@Test
	public void epgHoldsTheProgramsOfTheWindow() throws Exception {
		VideoController screen = start();
		screen.showEPGView();
		EPG epg = (EPG) VideoController.programGuideDialog.findViewById(R.id.epgView);
		// The EPG data arrives after the dialog opens, so the test waits until getEPGData() is no
		// longer null.
		EPGData data = UiWait.until(() -> epg.getEPGData(), 20000);
		assertEquals(2, data.getChannelCount());
		assertEquals("Teltafen News", data.getChannel(1).getName());
		// the window ends a day after it starts: the program three days on is not in it
		assertEquals(3, data.getEvents(1).size());
		assertEquals("Quiz Night", data.getEvent(1, 2).getTitle());
		// a box's channel number that is an alias finds the actual channel
		HashMap<String, String> aliases = new HashMap<String, String>();
		// The alias is set after the data has loaded, so getChannelbyID must read Config's aliases
		// at the time of the lookup: 102 maps to channel "2".
		aliases.put("102", "2");
		Config.getInstance().setAliasedChannelList(aliases);
		assertEquals("2", data.getChannelbyID(102).getChannelID());
	}

	/**
	 * Restart on a program of a restart channel (the operator's config) plays the channel's live
	 * stream, which reaches back restartHours, from the program's start.
	 */
	@Test
	public void restartPlaysTheChannelFromTheProgramsStart() throws Exception {
		// load() fills a fresh database from the server (three channels), and this replaces the
		// rows that rows() inserted.
		FillDBActivityTest.load(BOX);
		VideoController screen = start();
		screen.showEPGView();
		EPG epg = (EPG) VideoController.programGuideDialog.findViewById(R.id.epgView);
		EPGData data = UiWait.until(() -> epg.getEPGData(), 20000);
		// the third row is channel 3 (pgid 2, a restart channel); its first program began before now
		long start = data.getEvent(2, 0).getStartL();
		assertTrue(start < System.currentTimeMillis());
		assertTrue(data.getEvent(2, 0).hasRestartTV());
		// Only an ACTION_UP event is sent, at the point where the test expects the first program
		// of the third row to be drawn; the main looper is then idled so the dialog opens.
		epg.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 230, 170, 0));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.restartProgramTxt).performClick();

		assertEquals("http://127.0.0.1:8089/live/smil:3.smil/playlist.m3u8?bcod=" + BOX, screen.getCurrentUrl());
		Player player = ((PlayerView) screen.findViewById(R.id.playerView)).getPlayer();
		// For a live stream, the window start in wall-clock milliseconds plus the current position
		// gives the moment being played. The test waits until that moment is within 5 seconds of
		// the program's start.
		UiWait.until(() -> !player.getCurrentTimeline().isEmpty() && Math.abs(player.getCurrentTimeline()
				.getWindow(0, new Timeline.Window()).windowStartTimeMs + player.getCurrentPosition() - start) < 5000, 30000);
	}

	@Test
	public void reloadReplacesChannelsAndProgramsFromTheServer() throws Exception {
		// Channel 99 is not on the server, so after the reload it must be gone.
		channel("99", "Gone");
		VideoController screen = start();
		screen.showEPGView();
		VideoController.programGuideDialog.findViewById(R.id.reloadTxt).performClick();
		UiWait.until(() -> "Programs reloaded".equals(ShadowToast.getTextOfLatestToast()), 30000);
		// Every program the server returns for /progs/mob must end up in the table after the
		// reload, and no others.
		int served = new JSONArray(served("/progs/mob")).length();
		assertEquals(served, DatabaseUtils.queryNumEntries(db, "programs"));
		assertEquals("1,2,3", DatabaseUtils.stringForQuery(db, "SELECT group_concat(id) FROM channels", null));
	}

	/** A reload the server doesn't answer keeps the rows and says so, also with no progress dialog. */
	@Test
	public void failedReloadKeepsTheRowsAndSaysSo() throws Exception {
		VideoController screen = start();
		String server = "http://127.0.0.1:1";
		// The null argument leaves out the progress dialog. Port 1 refuses both the channels
		// request and the programs request.
		new RefreshDataAsyncTask(BOX, screen, null, screen).execute(server + FillDBActivity.CHANNELS_ENDPOINT,
				server + FillDBActivity.PROGRAMS_ENDPOINT);
		UiWait.until(() -> "Programs not reloaded".equals(ShadowToast.getTextOfLatestToast()), 30000);
		// These are the counts from rows() (2 channels, 5 programs), so a failed reload has not
		// deleted anything.
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "channels"));
		assertEquals(5, DatabaseUtils.queryNumEntries(db, "programs"));
	}

	/** A history channel with nothing on air is listed with no programme. */
	@Test
	public void historyListsAChannelWithNothingOnAir() {
		VideoController screen = start();
		// Channel 3 has no programs and the history row has no title set, so the listed title must
		// be empty.
		ContentValues values = new ContentValues();
		values.put("category", "channel");
		values.put("channumb", "3");
		values.put("channame", "Teltafen Three");
		db.insert("history", null, values);
		screen.showHistoryView();
		ListView bottom = (ListView) screen.findViewById(R.id.bottomListView);
		View row = bottom.getAdapter().getView(0, null, bottom);
		assertEquals("", ((TextView) row.findViewById(R.id.titleprogTxtView)).getText().toString());
	}

	@Test
	public void historyAndSearchFindWhatWasInserted() {
		VideoController screen = start();
		ContentValues values = new ContentValues();
		values.put("category", "channel");
		values.put("title", "News");
		values.put("channumb", "2");
		values.put("channame", "Teltafen News");
		db.insert("history", null, values);
		ListView bottom = (ListView) screen.findViewById(R.id.bottomListView);
		screen.showHistoryView();
		// the first channel played at start and the row above
		assertEquals(2, bottom.getAdapter().getCount());

		// The count is read right after setText, so the search list must already be filtered for
		// "Quiz", which matches only Quiz Night.
		screen.showSeachView();
		((EditText) screen.findViewById(R.id.searchEditTxt)).setText("Quiz");
		assertEquals(1, bottom.getAdapter().getCount());
	}
}
