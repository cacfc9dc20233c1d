package com.teltafen.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The channel history rule the main screen's history view rests on; helpers other tests use for rows. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private Context context;
	private SQLiteDatabase db;

	/** Inserts one row from name/value pairs and returns its rowid (-1 when the schema refuses it). */
	public static long insert(SQLiteDatabase db, String table, String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			// pairs must come as name, value; an odd count throws ArrayIndexOutOfBoundsException.
			// Every value is stored as a string.
			values.put(pairs[i], pairs[i + 1]);
		}
		return db.insert(table, null, values);
	}

	/** The helper is a process singleton; each test gets one on its own fresh database. */
	public static SQLiteDatabase freshDatabase(Context context) throws Exception {
		// Clearing the static dbInstance makes getInstance build a new helper, so no test sees a
		// database handle left from an earlier one.
		Field instance = SQLiteHelper.class.getDeclaredField("dbInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		return SQLiteHelper.getInstance(context).getWritableDatabase();
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		db = freshDatabase(context);
	}

	@Test
	public void channelHistoryKeepsOneRowPerChannelNewestFirstAtMostThree() {
		// Channel 2 is inserted twice and a movie row follows. The rule gives "432": the duplicate
		// is collapsed, channel 1 drops out as the oldest, and the movie is left out.
		for (String number : new String[] { "1", "2", "2", "3", "4" }) {
			insert(db, "history", "category", "channel", "channumb", number);
		}
		insert(db, "history", "category", "movie", "channumb", "9");
		ChannelDataSource ds = new ChannelDataSource(context);

		Cursor c = ds.fetchChannelsHistoryList();
		assertEquals(3, c.getCount());
		String numbers = "";
		while (c.moveToNext()) {
			numbers += c.getString(c.getColumnIndex("channumb"));
		}
		assertEquals("432", numbers);
		c.close();
	}

	/** A search that matches a channel's name takes only programs on air now. */
	@Test
	public void searchByNameKeepsTheAiringFilter() {
		long now = System.currentTimeMillis();
		insert(db, "channels", "id", "1", "name", "Teltafen News");
		// The program ran from two hours ago until one hour ago, so it is not on air, and the name
		// match alone must not bring it back.
		insert(db, "programs", "chan", "1", "title", "Old", "start", String.valueOf(now - 7200000),
				"end", String.valueOf(now - 3600000));
		assertEquals(0, new ChannelDataSource(context).fetchChannelProgramsData("News").getCount());
	}
}
