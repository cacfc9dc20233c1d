/*
 * Turns programme and channel tables into forms ready for the guide. Two methods return one string
 * row per channel, with all of that channel's programmes packed into a single delimited column.
 * Two return whole tables as JSON arrays, and two count rows. fetchProgramDetails returns a cursor
 * for one programme. Each method gets the readable database from the helper, except the count
 * methods, which use the database field and reopen it when it is null or closed.
 */
package com.teltafen.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramsDataSource {

	// Database fields
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	private String[] allProgramsColumns = { "_id", "chan", "title",
			"start", "end" };

	public ProgramsDataSource(Context context) {
		dbHelper = SQLiteHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Covers programmes ending within the next 24 hours. A null result means no rows or a failure.
	 */
	public String[][] SelectAllProgramsData() {

		String[][] ProgramsData = null;

		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Calendar lCDateTime = Calendar.getInstance();
			// 86400000 ms is 24 hours, so the window is from now to one day later.
			Long tommorow = (lCDateTime.getTimeInMillis() + 86400000);

			// Each programme becomes title^start{end~descr`seriesid, with times divided by 1000
			// into seconds, and programmes are joined by the ¬ sign. A programme "News" from
			// 3600000 to 7200000 ms with descr "D" and seriesid "S" becomes "News^3600{7200~D`S".
			String strSQL = "SELECT chan, channels.name, channels.streamer,   "
					+ "group_concat(programs.title || '^' || (programs.start/1000) ||'{'|| "
					+ "(programs.end/1000)  ||'~'|| descr ||'`'|| "
					+ "seriesid, '\u00ac'), channels.pid, seriesid, programs._id, programs.cat "
					+ " FROM programs inner join Channels on programs.chan = channels.id "
					+ "WHERE     programs.end > " + lCDateTime.getTimeInMillis() + " and programs.end < "
					+ tommorow + " GROUP BY id;";

			Cursor cursor = db.rawQuery(strSQL, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int rows = cursor.getCount();
					int columns = cursor.getColumnCount();
					// The query has nine columns, but only the first eight are copied. The last
					// slot stays null.
					ProgramsData = new String[rows][columns];
					int i = 0;

					do {
						ProgramsData[i][0] = cursor.getString(0);
						ProgramsData[i][1] = cursor.getString(1);
						ProgramsData[i][2] = cursor.getString(2);
						ProgramsData[i][3] = cursor.getString(3);
						ProgramsData[i][4] = cursor.getString(4);

						ProgramsData[i][5] = cursor.getString(5);
						ProgramsData[i][6] = cursor.getString(6);
						ProgramsData[i][7] = cursor.getString(7);
						i++;

					} while (cursor.moveToNext());
				}
			}

		} catch (Exception ex) {
			ProgramsData = null;
		}
		return ProgramsData;
	}

	/**
	 * Same shape as SelectAllProgramsData, but the 24-hour window starts at epochTime (ms) and
	 * includes a programme ending exactly then.
	 */
	public String[][] SelectEPGProgramsData(long epochTime) {

		String[][] ProgramsData = null;

		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Long tommorow = (epochTime + 86400000);

			String strSQL = "SELECT chan, channels.name, channels.streamer,   "
					+ "group_concat(programs.title || '^' || (programs.start/1000) ||'{'|| "
					+ "(programs.end/1000)  ||'~'|| descr ||'`'|| seriesid, '\u00ac'), channels.pid"
					+ ", seriesid, programs._id, programs.cat "
					+ " FROM programs inner join Channels on programs.chan = channels.id WHERE     programs.end >= "
					+ String.valueOf(epochTime) + " and programs.end < " + tommorow + " GROUP BY id;";

			// This assignment replaces the first query. It appends }cat+pid to each packed
			// programme and orders channels numerically. For example, "News^3600{7200~D`S}5+77"
			// adds cat 5 and pid 77.
			strSQL = "SELECT chan, channels.name, channels.streamer,   "
					+ "group_concat(programs.title || '^' || (programs.start/1000) ||'{'|| (programs.end/1000)  ||'~'|| "
					+ "descr ||'`'|| seriesid ||'}'|| programs.cat ||'+'|| programs.pid, '\u00ac'), channels.pid, seriesid"
					+ ", programs._id, programs.cat "
					+ " FROM programs inner join Channels on programs.chan = channels.id WHERE     programs.end >= "
					+ String.valueOf(epochTime) + " and programs.end < " + tommorow
					+ " GROUP BY id order by chan*1 ASC;";

			Cursor cursor = db.rawQuery(strSQL, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int rows = cursor.getCount();
					int columns = cursor.getColumnCount();

					ProgramsData = new String[rows][columns];
					int i = 0;

					do {
						ProgramsData[i][0] = cursor.getString(0);
						ProgramsData[i][1] = cursor.getString(1);
						ProgramsData[i][2] = cursor.getString(2);
						ProgramsData[i][3] = cursor.getString(3);
						ProgramsData[i][4] = cursor.getString(4);

						ProgramsData[i][5] = cursor.getString(5);
						ProgramsData[i][6] = cursor.getString(6);
						ProgramsData[i][7] = cursor.getString(7);
						i++;

					} while (cursor.moveToNext());
				}
			}

		} catch (Exception ex) {
			ProgramsData = null;
		}
		return ProgramsData;
	}

	/**
	 * Makes one JSON object per Channels row, keyed by column name, with SQL nulls stored as "".
	 */
	public JSONArray getChannelResults() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String searchQuery = "SELECT  * FROM Channels";
		Cursor cursor = db.rawQuery(searchQuery, null);
		JSONArray resultSet = new JSONArray();
		JSONObject returnObj = new JSONObject();

		cursor.moveToFirst();

		while (cursor.isAfterLast() == false) {
			int totalColumn = cursor.getColumnCount();
			JSONObject rowObject = new JSONObject();

			for (int i = 0; i < totalColumn; i++) {
				if (cursor.getColumnName(i) != null) {
					try {
						if (cursor.getString(i) != null) {
							Log.d("CHANNELS", cursor.getString(i));
							rowObject.put(cursor.getColumnName(i), cursor.getString(i));
						} else {

							rowObject.put(cursor.getColumnName(i), "");
						}
					} catch (Exception e) {
						Log.d("CHANNELS", e.getMessage());
					}
				}
			}
			resultSet.put(rowObject);

			cursor.moveToNext();
		}

		cursor.close();
		Log.d("CHANNELS", resultSet.toString());
		return resultSet;
	}

	public int getChannelsCount() {
		int iChannels = 0;

		try {
			// An exception returns -1, which tells a failure apart from an empty table (0).
			if (database == null || !database.isOpen()) {
				open();
			}

			String searchQuery = "SELECT  * FROM Channels";
			// The count comes from loading every row and reading the cursor's row count.
			Cursor cursor = database.rawQuery(searchQuery, null);
			if (cursor != null)
				iChannels = cursor.getCount();
		} catch (Exception x) {
			iChannels = -1;
			x.printStackTrace();
		}

		return iChannels;
	}

	public int getProgramsCount() {
		int iPrograms = 0;

		try {
			if (database == null || !database.isOpen()) {
				open();
			}

			String searchQuery = "SELECT  * FROM Programs";
			Cursor cursor = database.rawQuery(searchQuery, null);
			if (cursor != null)
				iPrograms = cursor.getCount();
		} catch (Exception x) {
			iPrograms = -1;
			x.printStackTrace();
		}

		return iPrograms;
	}

	/**
	 * Same conversion as getChannelResults, applied to the Programs table.
	 */
	public JSONArray getProgramsResults() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String searchQuery = "SELECT  * FROM Programs";
		Cursor cursor = db.rawQuery(searchQuery, null);
		JSONArray resultSet = new JSONArray();
		JSONObject returnObj = new JSONObject();

		cursor.moveToFirst();

		while (cursor.isAfterLast() == false) {
			int totalColumn = cursor.getColumnCount();
			JSONObject rowObject = new JSONObject();

			for (int i = 0; i < totalColumn; i++) {
				if (cursor.getColumnName(i) != null) {
					try {
						if (cursor.getString(i) != null) {
							Log.d("PROGRAMS", cursor.getString(i));
							rowObject.put(cursor.getColumnName(i), cursor.getString(i));
						} else {

							rowObject.put(cursor.getColumnName(i), "");
						}
					} catch (Exception e) {
						Log.d("PROGRAMS", e.getMessage());
					}
				}
			}
			resultSet.put(rowObject);
			cursor.moveToNext();
		}

		cursor.close();
		Log.d("PROGRAMS", resultSet.toString());
		return resultSet;
	}

	/**
	 * Looks up by the programme's pid column, not _id. The channel's pid is returned as channelpid
	 * so it does not clash with it. Any exception gives null.
	 */
	public Cursor fetchProgramDetails(String programID) {
		Cursor cursor = null;

		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String strSQL = "SELECT Programs._id, Programs.cat as cat, Programs.title as title, "
					+ "Programs.start as start, Programs.end as end, Programs.descr as descr, "
					+ "Programs.pid as pid, Programs.seriesid as seriesid, channels.pid as channelpid, "
					+ "Channels.name as channelname, Programs.ptyp as ptyp "
					+ "FROM programs inner join Channels on programs.chan = channels.id "
					+ "WHERE  programs.pid = ?;";

			cursor = db.rawQuery(strSQL, new String[] { String.valueOf(programID) });
		} catch (Exception ex) {
		}

		return cursor;
	}

}
