package com.teltafen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.teltafen.StubServers;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Load data: config, channels, programs, films, categories and recordings, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FillDBActivityTest {

	/** SQLiteHelper keeps one helper per process; each test's application gets its own. */
	@Before
	public void freshDatabase() throws Exception {
		java.lang.reflect.Field instance = SQLiteHelper.class.getDeclaredField("dbInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static long count(SQLiteDatabase db, String table) {
		return android.database.DatabaseUtils.queryNumEntries(db, table);
	}

	@Test
	public void fillsTheTablesAndOpensVideoController() throws Exception {
		StubServers.operator();
		new SessionManager(RuntimeEnvironment.getApplication()).saveIpAddress("127.0.0.1:8089");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), FillDBActivity.class)
				.putExtra("uuid", "box-1001-a");

		FillDBActivity activity = Robolectric.buildActivity(FillDBActivity.class, start).setup().get();
		Intent next = UiWait.until(() -> shadowOf(activity).getNextStartedActivity(), 30000);
		assertEquals(VideoController.class.getName(), next.getComponent().getClassName());
		assertEquals("box-1001-a", next.getStringExtra("uuid"));

		SQLiteDatabase db = SQLiteHelper.getInstance(activity).getReadableDatabase();
		UiWait.until(() -> count(db, "movies") == 3 && count(db, "categories") == 3
				&& count(db, "recordings") == 2, 30000);
		assertEquals(3, count(db, "channels"));
		assertEquals(8, count(db, "programs"));
		// the guide is laid out around now: something is on air on every channel
		long now = System.currentTimeMillis();
		assertEquals(3, android.database.DatabaseUtils.longForQuery(db,
				"SELECT COUNT(DISTINCT chan) FROM programs WHERE start <= ? AND end > ?",
				new String[] { String.valueOf(now), String.valueOf(now) }));
		// /config reached the shared Config
		assertTrue(Config.getInstance().getProgramImageURL().endsWith("127.0.0.1:8089/imdbImage/"));
	}
}
