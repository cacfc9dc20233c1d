package com.teltafen.tvepg.misc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.teltafen.database.DatabaseTest;
import com.teltafen.tvepg.domain.EPGChannel;
import com.teltafen.tvepg.domain.EPGEvent;
import com.teltafen.tvepg.epg.EPGData;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

	private static final long HOUR = 3600000L;

	private static void program(SQLiteDatabase db, String chan, String title, long start, long end) {
		DatabaseTest.insert(db, "programs", "chan", chan, "title", title, "start", String.valueOf(start),
				"end", String.valueOf(end), "descr", title + " story");
	}

	@Test
	public void windowGivesEveryChannelInNumberOrderWithItsEventsInTheWindow() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = DatabaseTest.freshDatabase(context);
		DatabaseTest.insert(db, "channels", "id", "10", "name", "Ten", "pid", "p10");
		DatabaseTest.insert(db, "channels", "id", "2", "name", "Two", "pid", "p2");
		DatabaseTest.insert(db, "channels", "id", "1", "name", "One", "pid", "p1");
		long start = 1700000000000L;
		long end = start + 6 * HOUR;
		program(db, "1", "Before", start - 2 * HOUR, start);
		program(db, "1", "Late", start + 2 * HOUR, start + 3 * HOUR);
		program(db, "1", "Running", start - HOUR, start + HOUR);
		program(db, "1", "After", end, end + HOUR);
		program(db, "2", "Evening", start + 5 * HOUR, end + HOUR);

		Map<EPGChannel, List<EPGEvent>> map = DataService.getInstance("uuid-1", "127.0.0.1:8080")
				.getEPGDataFromDB(start, end, context);
		EPGData data = new EPGDataImpl(map);

		assertEquals(3, data.getChannelCount());
		assertEquals("1", data.getChannel(0).getChannelID());
		assertEquals("2", data.getChannel(1).getChannelID());
		assertEquals("10", data.getChannel(2).getChannelID());
		List<EPGEvent> one = data.getEvents(0);
		assertEquals(2, one.size());
		assertEquals("Running", one.get(0).getTitle());
		assertEquals("Late", one.get(1).getTitle());
		assertEquals(start + 2 * HOUR, one.get(1).getStartL());
		assertEquals("One", one.get(1).getPlayingOnChannel());
		assertEquals("Evening", data.getEvent(1, 0).getTitle());
		assertEquals(0, data.getEvents(2).size());
	}
}
