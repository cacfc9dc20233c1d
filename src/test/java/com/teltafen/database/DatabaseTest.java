package com.teltafen.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltafen.model.Channel;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The schema and the DAO queries the screens rest on, over rows written as the app writes them. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private Context context;
	private SQLiteDatabase db;

	/** Inserts one row from name/value pairs and returns its rowid (-1 when the schema refuses it). */
	public static long insert(SQLiteDatabase db, String table, String... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return db.insert(table, null, values);
	}

	/** The helper is a process singleton; each test gets one on its own fresh database. */
	public static SQLiteDatabase freshDatabase(Context context) throws Exception {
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
	public void schemaTakesTheRowsTheLoadersWrite() {
		assertNotEquals(-1, insert(db, "channels", "id", "1", "sid", "s", "pgid", "p", "streamer", "st", "menc", "m",
				"name", "One", "pid", "1", "url", "u", "enc", "e"));
		assertNotEquals(-1, insert(db, "programs", "chan", "1", "cat", "c", "pgid", "p", "npg", "n", "seriesid", "s",
				"pid", "9", "epNo", "1", "title", "T", "pg", "PG", "start", "1", "ptyp", "t", "fr", "f", "descr", "d",
				"epgid", "e", "end", "2"));
		assertNotEquals(-1, insert(db, "movies", "genre", "g", "streamer", "s", "npg", "n", "link", "l", "ipg", "i",
				"categ", "c", "plot", "p", "id", "1", "title", "t", "pID", "p", "mcat", "m", "rent", "r", "actors", "a",
				"reselling", "r", "sid", "s", "spid", "s", "spidalt", "s", "coin", "c", "ix", "i", "trlurl", "t",
				"cost", "c", "lst", "l", "new", "n", "pg", "p", "dur", "d", "yr", "y", "directors", "d", "thumb", "t"));
		assertNotEquals(-1, insert(db, "categories", "id", "1", "desc", "d", "parent", "-1"));
		assertNotEquals(-1, insert(db, "recordings", "_id", "7", "prodid", "p", "title", "t", "descr", "d",
				"start", "1", "end", "2", "file", "f"));
		assertNotEquals(-1, insert(db, "history", "category", "channel", "title", "t", "url", "u", "channame", "n",
				"channumb", "1", "img", "i", "extra1", "a", "extra2", "b"));
		assertNotEquals(-1, insert(db, "connecteddevices", "assetid", "a", "status", "s", "stbid", "b",
				"description", "d", "devicetype", "t", "uuid", "u"));
	}

	@Test
	public void connectedDevicesListAndRenameByStbId() {
		insert(db, "connecteddevices", "assetid", "A1", "status", "1", "stbid", "stb-1", "description", "Living room",
				"devicetype", "stb", "uuid", "uuid-1");
		insert(db, "connecteddevices", "assetid", "A2", "status", "1", "stbid", "stb-2", "description", "Bedroom",
				"devicetype", "stb", "uuid", "uuid-2");
		ConnectedDevicesDAO dao = new ConnectedDevicesDAO(context);
		dao.open();
		dao.updateEntry("stb-2", "Kitchen");

		Cursor c = dao.getAllDevices();
		assertEquals(2, c.getCount());
		c.moveToPosition(1);
		assertEquals("uuid-2", c.getString(c.getColumnIndex("uuid")));
		assertEquals("stb-2", c.getString(c.getColumnIndex("stbid")));
		assertEquals("Kitchen", c.getString(c.getColumnIndex("description")));
		c.moveToFirst();
		assertEquals("Living room", c.getString(c.getColumnIndex("description")));
		c.close();
	}

	@Test
	public void historyGivesTheLastChannelAndTheLastMovie() {
		insert(db, "history", "category", "channel", "title", "News", "channumb", "5");
		insert(db, "history", "category", "movie", "title", "Film", "channame", "m1", "url", "link1");
		insert(db, "history", "category", "channel", "title", "Sport", "channumb", "7");
		HistoryDataSource ds = new HistoryDataSource(context);
		ds.open();

		Cursor c = ds.fetchLastChannelsHistoryList();
		assertTrue(c.moveToFirst());
		assertEquals("7", c.getString(c.getColumnIndex("channumb")));
		c.close();
		c = ds.fetchLastMOvieHistoryList();
		assertTrue(c.moveToFirst());
		assertEquals("link1", c.getString(c.getColumnIndex("url")));
		c.close();
	}

	@Test
	public void channelHistoryKeepsOneRowPerChannelNewestFirstAtMostThree() {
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

	@Test
	public void movieHistoryCarriesTheFilmsGenreAndCost() {
		insert(db, "movies", "id", "m1", "title", "Film", "genre", "Drama", "cost", "3");
		insert(db, "history", "category", "movie", "title", "Film", "channame", "m1");
		insert(db, "history", "category", "movie", "title", "Gone", "channame", "m-unknown");
		ChannelDataSource ds = new ChannelDataSource(context);

		Cursor c = ds.fetchMoviesHistoryList();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Drama", c.getString(c.getColumnIndex("genre")));
		assertEquals("3", c.getString(c.getColumnIndex("cost")));
		c.close();
	}

	@Test
	public void channelsAreCreatedFoundAndDeleted() {
		ChannelDataSource ds = new ChannelDataSource(context);
		Channel channel = ds.createChannel("News");
		db.execSQL("UPDATE channels SET id = '12' WHERE _id = " + channel.getId());

		Cursor c = ds.fetchChannelDetails("12");
		assertTrue(c.moveToFirst());
		assertEquals("News", c.getString(c.getColumnIndex("name")));
		c.close();
		ds.deleteChannel(channel);
		c = ds.fetchChannelsList();
		assertFalse(c.moveToFirst());
		c.close();
	}

	@Test
	public void categoriesSplitIntoTopLevelAndChildren() {
		insert(db, "categories", "id", "1", "desc", "Films", "parent", "-1");
		insert(db, "categories", "id", "2", "desc", "Series", "parent", "-1");
		insert(db, "categories", "id", "10", "desc", "Comedy", "parent", "1");
		insert(db, "categories", "id", "20", "desc", "Crime", "parent", "2");
		CategoriesDAO dao = new CategoriesDAO(context);
		dao.open();

		Cursor c = dao.fetchCategoriesList();
		assertEquals(2, c.getCount());
		c.close();
		c = dao.fetchSubCategoriesList("1");
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals("Comedy", c.getString(c.getColumnIndex("desc")));
		c.close();
	}
}
