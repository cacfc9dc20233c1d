/*
 * Serves channel rows, watch history and the programme guide from SQLite to callers as cursors.
 * Most methods reopen the writable database when the handle is null or closed, so callers may skip
 * open(). Programme queries compare the current time in milliseconds with each programme's start
 * and end, which keeps only what is airing now. Most raw queries swallow exceptions and return
 * null, so callers must check the cursor for null.
 */
package com.teltafen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teltafen.model.Channel;

public class ChannelDataSource {
	// Database fields
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	/**
	 * Index 0 is _id, which cursorToChannel reads as the channel id.
	 */
	private String[] allChannelColumns = { "_id", "id", "pgid", "streamer",
			"menc", "name", "pid", "url", "enc" };

	/**
	 * Column order for the history table. Only fetchLastChannelsHistoryList uses it.
	 */
	private String[] allHistoryChannelColumns = { "_id", "category", "title",
			"url", "channame", "channumb", "img", "extra1",
			"extra2" };
	
	public ChannelDataSource(Context context) {
		dbHelper = SQLiteHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * The new row's _id from insert is used to read the row back. A Channel with only its id set
	 * is returned.
	 */
	public Channel createChannel(String name) {
		if (database == null || !database.isOpen()) {
		open();
		}

		ContentValues values = new ContentValues();
		values.put("name", name);
		long insertId = database.insert("channels", null, values);
		Cursor cursor = database.query("channels", allChannelColumns, "_id = " + insertId, null, null,
				null, null);
		cursor.moveToFirst();
		Channel newChannel = cursorToChannel(cursor);
		return newChannel;
	}

	/**
	 * Deletes by the _id column, using the id held in the Channel.
	 */
	public void deleteChannel(Channel channel) {
		if(database==null || !database.isOpen()){
			open();
		}
		long id = channel.getId();
		System.out.println("Channel deleted with id: " + id);
		database.delete("channels", "_id = " + id, null);
	}

	/**
	 * The loop walks every row, so the returned cursor sits after the last row. Callers must move
	 * it before they read.
	 */
	public Cursor getAllChanels() {
		if(database==null || !database.isOpen()){
			open();
		}

		Cursor cursor = database.query("channels", allChannelColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Channel channel = cursorToChannel(cursor);
			cursor.moveToNext();
		}

		return cursor;
	}

	public Cursor fetchChannelsList() {
		if(database==null || !database.isOpen()){
			open();
		}
		Cursor cursor = database.query("channels", allChannelColumns, null, null, null, null, null);

		return cursor;
	}

	public Cursor fetchChannelsHistoryList() {
		Cursor cursor = null;

		try {
			if(database==null || !database.isOpen()){
				open();
			}

			// GROUP BY channumb gives one row per channel number. The descending _id order and
			// limit 3 then keep the three most recent entries. The recordings query below works
			// the same way.
			String strSQL = "SELECT * from History where category = 'channel' GROUP BY "
					+ "channumb  order by _id DESC limit 3;";
			cursor = database.rawQuery(strSQL, null);

		} catch (Exception ex) {
		}

		return cursor;
	}
	
	
	public Cursor fetchChannelDetails(String channelID) {
		Cursor cursor = null;

		try {
			if(database==null || !database.isOpen()){
				open();
			}

			// Matches the text id column, not _id.
			String strSQL = "SELECT * from Channels where id = ?;";
			cursor = database.rawQuery(strSQL, new String[] { String.valueOf(channelID) });

		} catch (Exception ex) {
		}

		return cursor;
	}

	public Cursor fetchRecordingsHistoryList() {
		Cursor cursor = null;

		try {
			if(database==null || !database.isOpen()){
				open();
			}
			String strSQL = "SELECT * from History where category = 'recording' GROUP BY "
					+ "channumb  order by _id DESC limit 3;";
			cursor = database.rawQuery(strSQL, null);
		} catch (Exception ex) {
		}

		return cursor;
	}

	public Cursor fetchMoviesHistoryList() {
		Cursor cursor = null;

		try {
			if(database==null || !database.isOpen()){
				open();
			}
			// For movie entries the history channame column holds the movie id, which the join
			// uses to pull genre and cost. Each movie appears once, and at most three are
			// returned, newest first. Failures are logged and the method returns null.
			String strSQL = "SELECT history._id, category, history.title as title, url, channame, channumb, img, "
					+ "extra1, extra2, movies.[genre] as genre, movies.[cost] as cost  from History "
					+ "inner join Movies on History.channame = movies.id where category = 'movie' "
					+ "GROUP BY channame \torder by history._id  DESC limit 3;";

			cursor = database.rawQuery(strSQL, null);
		} catch (Exception ex) {
			Log.e("fetchMoviesHistoryList ", "Exception: " + ex.getMessage());
		}

		return cursor;
	}
	
	public Cursor fetchLastChannelsHistoryList() {
		if(database==null || !database.isOpen()){
			open();
		}
		// The limit sits inside the orderBy argument, so only the single newest channel entry is
		// returned.
		Cursor cursor = database.query("history", allHistoryChannelColumns, "category = 'channel'",
				null, null, null, "_id DESC limit 1");
		
		return cursor;
	}

	/**
	 * Returns one row per channel showing what airs now, sorted by channel id as a number.
	 */
	public Cursor fetchChannelProgramsData() {

		Cursor cursor = null;

		try {
			if(database==null || !database.isOpen()){
				open();
			}

			String strSQL;

			// Program start and end are stored in milliseconds, like the clock.
			long epoch = System.currentTimeMillis();

			// The epoch is concatenated into the SQL as a number. A programme matches when start
			// <= now <= end, with both ends inclusive. Multiplying channels.id by 1 gives numeric
			// order, so "10" comes after "9".
			strSQL = "SELECT programs._id, Channels.id, chan, Channels.name, title, start, end, channels.streamer, "
					+ "programs.npg, programs.pg   FROM programs Left join Channels on channels.id = programs.chan WHERE "
					+ epoch + ">=  programs.start  AND " + epoch
					+ " <= programs.end   GROUP BY channels.id order by channels.id*1 ASC;";

			cursor = database.rawQuery(strSQL, null);
			// Nothing on air right now: list every channel with an empty title
			if (cursor.getCount() == 0) {
				// The empty cursor is closed before the variable is reused for the fallback.
				cursor.close();
				// The query starts from Channels with a LEFT JOIN, so channels with no programmes
				// still appear. The columns keep the same positions as the first query, so callers
				// read both results alike. Column 0 here is Channels._id instead of programs._id.
				strSQL = "SELECT Channels._id, Channels.id, programs.chan, Channels.name, "
						+ "REPLACE(programs.title,programs.title, '') AS title,  programs.start, programs.end, "
						+ "channels.streamer, programs.npg, programs.pg  FROM  Channels LEFT JOIN programs  "
						+ "ON channels.id = programs.chan  GROUP BY channels.id ORDER BY channels.id*1 ASC;";
				cursor = database.rawQuery(strSQL, null);
			}
			
		} catch (Exception ex) {
			// Any failure, in either query, returns null.
			cursor = null;
		}

		return cursor;
	}
	
	public Cursor fetchChannelProgramsData(String channelID) {

		Cursor cursor = null;

		try {
			if(database==null || !database.isOpen()){
				open();
			}

			long epoch = System.currentTimeMillis();

			// Both placeholders get the same %text% pattern. Input "5" matches any channel whose
			// chan value or name contains "5", for example "15" or "Sport 5".
			String strSQL = "SELECT programs._id, Channels.id, chan, Channels.name, title, start, end, "
					+ "channels.streamer   FROM programs Left join Channels on channels.id = programs.chan  WHERE "
					+ epoch + ">=  programs.start  AND " + epoch
					+ " <= programs.end AND (chan like ? OR Channels.name like ?)"
					+ "   GROUP BY channels.id order by channels.id*1 ASC;";

			String pattern = "%" + channelID + "%";
			cursor = database.rawQuery(strSQL, new String[] { pattern, pattern });
		} catch (Exception ex) {
		}

		return cursor;
	}
	
	public Cursor fetchChannelProgramPGRating(String channelID) {

		Cursor cursor = null;

		try {
			if(database==null || !database.isOpen()){
				open();
			}

			long epoch = System.currentTimeMillis();
			
			// Unlike the search above, this needs an exact chan match and an INNER JOIN. It adds
			// the npg and pg columns.
			String strSQL = "SELECT programs._id, Channels.id, chan, Channels.name, title, start, end, "
					+ "channels.streamer ,  programs.npg, programs.pg  FROM programs Inner join Channels on "
					+ "programs.chan = channels.id WHERE " + epoch + ">=  programs.start  AND " + epoch
					+ " <= programs.end AND chan = ?  "
					+ "GROUP BY chan ORDER BY chan*1 ASC;";

			cursor = database.rawQuery(strSQL, new String[] { String.valueOf(channelID) });
		} catch (Exception ex) {
		}

		return cursor;
	}
	
	public Cursor fetchHistoryChannelCurrentTitleData(String channelID) {

		Cursor cursor = null;

		try {
			if(database==null || !database.isOpen()){
				open();
			}

			long epoch = System.currentTimeMillis();
			
			// programs.end is aliased to endc, and the time test uses that alias. Limit 1 returns
			// at most the one programme on air for the channel.
			String strSQL = "SELECT programs._id, Channels.id, programs.chan as chan, "
					+ "programs.title as title, programs.start as start, programs.end as endc, channels.streamer   "
					+ " FROM programs inner join Channels on chan = channels.id WHERE "+ epoch + ">=  start  AND " + epoch
					+ " <= endc AND chan = ? GROUP BY chan limit 1;";
			
			cursor = database.rawQuery(strSQL, new String[] { String.valueOf(channelID) });
			
		} catch (Exception ex) {
		}

		return cursor;
	}

	/**
	 * Only column 0 is read, which is _id in allChannelColumns order.
	 */
	private Channel cursorToChannel(Cursor cursor) {
		Channel channel = new Channel();
		channel.setId(cursor.getLong(0));
		return channel;
	}
}
