/*
 * Reads the newest channel or movie entry from the history table. The first two methods use the
 * database field directly and check only isOpen(). They need open() to have been called once, or
 * the field is null.
 */
package com.teltafen.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class HistoryDataSource {

	// Database fields
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	/**
	 * rowid comes first, so index 0 is SQLite's internal row id and index 1 is _id.
	 */
	private String[] allHistoryChannelColumns = { "rowid", "_id", "category", "title",
			"url", "channame", "channumb", "img", "extra1",
			"extra2" };

	public HistoryDataSource(Context context) {
		dbHelper = SQLiteHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public Cursor fetchLastChannelsHistoryList() {
		if(!database.isOpen()){
			open();
		}
		// Limit 1 after ordering by _id descending gives just the latest channel entry. The movie
		// method below works the same way.
		Cursor cursor = database.query("history", allHistoryChannelColumns, "category = 'channel'",
				null, null, null, "_id DESC limit 1");
		
		return cursor;
		
	}
		
	public Cursor fetchLastMOvieHistoryList() {
		if(!database.isOpen()){
			open();
		}
		Cursor cursor = database.query("history", allHistoryChannelColumns, "category = 'movie'",
				null, null, null, "_id DESC limit 1");

		return cursor;
	}
	
	/**
	 * Gets its own readable database and returns null on any exception. GROUP BY channumb comes
	 * before the limit, but with limit 1 the result is still one row.
	 */
	public Cursor fetchLastChannelsHistoryList2() {
		Cursor cursor = null;

		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String strSQL = "SELECT rowid, * from History where "
					+ "category"
					+ " = 'channel' GROUP BY "
					+ "channumb"
					+ "  order by "
					+ "_id"
					+ " DESC limit 1;";
			cursor = db.rawQuery(strSQL, null);

		} catch (Exception ex) {
		}

		return cursor;
	}

}
