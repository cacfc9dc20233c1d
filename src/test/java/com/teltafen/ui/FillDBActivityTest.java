package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.teltafen.StubServers;
import com.teltafen.database.DatabaseTest;
import com.teltafen.database.SQLiteHelper;
import com.sun.net.httpserver.HttpServer;
import com.teltafen.tvepg.asynctasks.RetrieveConfigAsyncTask;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Load data: config, channels, programs, films, categories and recordings, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FillDBActivityTest {

	/**
	 * Counts the rows of the table.
	 */
	private static long count(SQLiteDatabase db, String table) {
		return android.database.DatabaseUtils.queryNumEntries(db, table);
	}

	/**
	 * Runs FillDBActivity for the box on a fresh database, as SelectDeviceActivity starts it, until it has
	 * opened VideoController and stored films, categories and recordings (each in one transaction).
	 * Gives the intent it started.
	 */
	static Intent load(String box) throws Exception {
		StubServers.operator();
		Context context = RuntimeEnvironment.getApplication();
		// A fresh database makes the counts below start from zero, so rows from other tests can't
		// satisfy them.
		SQLiteDatabase db = DatabaseTest.freshDatabase(context);
		new SessionManager(context).saveIpAddress("127.0.0.1:8089");
		Intent start = new Intent(context, FillDBActivity.class).putExtra("uuid", box);
		FillDBActivity activity = Robolectric.buildActivity(FillDBActivity.class, start).setup().get();
		Intent next = UiWait.until(() -> shadowOf(activity).getNextStartedActivity(), 30000);
		// VideoController can be started before films, categories and recordings are stored, hence
		// this second wait.
		UiWait.until(() -> count(db, "movies") > 0 && count(db, "categories") > 0
				&& count(db, "recordings") > 0, 30000);
		return next;
	}

	@Test
	public void fillsTheTablesAndOpensVideoController() throws Exception {
		Intent next = load("box-1001-a");
		assertEquals(VideoController.class.getName(), next.getComponent().getClassName());
		assertEquals("box-1001-a", next.getStringExtra("uuid"));

		SQLiteDatabase db = SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
		assertEquals(3, count(db, "movies"));
		assertEquals(3, count(db, "categories"));
		assertEquals(2, count(db, "recordings"));
		assertEquals(3, count(db, "channels"));
		assertEquals(8, count(db, "programs"));
		// the guide is laid out around now: something is on air on every channel
		long now = System.currentTimeMillis();
		// now is bound to both placeholders. A result of 3 means every channel has a program with
		// start <= now < end.
		assertEquals(3, android.database.DatabaseUtils.longForQuery(db,
				"SELECT COUNT(DISTINCT chan) FROM programs WHERE start <= ? AND end > ?",
				new String[] { String.valueOf(now), String.valueOf(now) }));
		// /config reached the shared Config
		assertTrue(Config.getInstance().getProgramImageURL().endsWith("127.0.0.1:8089/imdbImage/"));
	}

	/** A config without fanart still gives the sections after it, here the aliases. */
	@Test
	public void configWithoutFanartReadsTheRest() throws Exception {
		// Port 0 picks a free port. This server answers only /config/.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/config/", exchange -> {
			// A config body with no fanart section, only aliases.
			byte[] body = "{\"aliases\": {\"1\": \"101\"}}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Config config = Config.getInstance();
		// Emptied first, so the alias found below can only come from this response.
		config.setAliasedChannelList(new HashMap<String, String>());
		new RetrieveConfigAsyncTask(config, null, "box-1001-a", null, "127.0.0.1:" + server.getAddress().getPort(),
				RuntimeEnvironment.getApplication()).execute().get(10, TimeUnit.SECONDS);
		server.stop(0);
		// The list is keyed by the alias: {"1": "101"} is stored as 101 -> 1.
		assertEquals("1", config.getAliasedChannelList().get("101"));
	}

	/**
	 * A due load the server refuses keeps the tables and opens VideoController on them; with the
	 * tables empty it ends in the alert instead.
	 */
	@Test
	public void failedLoadKeepsTheTablesOrAlerts() throws Exception {
		load("box-1001-a");
		Context context = RuntimeEnvironment.getApplication();
		SessionManager session = new SessionManager(context);
		// Nothing listens on port 1, so every request of the load is refused.
		session.saveIpAddress("127.0.0.1:1");
		// A last entry time of 0 makes the load due.
		session.saveLastDBEntryTime("0");
		Intent start = new Intent(context, FillDBActivity.class).putExtra("uuid", "box-1001-a");
		FillDBActivity activity = Robolectric.buildActivity(FillDBActivity.class, start).setup().get();
		Intent next = UiWait.until(() -> shadowOf(activity).getNextStartedActivity(), 30000);
		assertEquals(VideoController.class.getName(), next.getComponent().getClassName());
		SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
		assertEquals(3, count(db, "channels"));
		assertEquals(8, count(db, "programs"));
		assertEquals(3, count(db, "movies"));

		// With programs empty and the load due again, the refused load must end in the alert and
		// start nothing.
		db.execSQL("DELETE FROM programs");
		session.saveLastDBEntryTime("0");
		FillDBActivity again = Robolectric.buildActivity(FillDBActivity.class, start).setup().get();
		UiWait.until(() -> ShadowAlertDialog.getLatestAlertDialog(), 30000);
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
