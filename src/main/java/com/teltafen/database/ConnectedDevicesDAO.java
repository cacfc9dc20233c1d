/*
 * Lists connected devices and renames them by stbid, using the helper's databases.
 */
package com.teltafen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class ConnectedDevicesDAO {
	// Database fields
	private SQLiteDatabase database;
	private SQLiteHelper dbHelper;
	/**
	 * Columns passed to query for the device list.
	 */
	private String[] allDevicesColumns = { "_id, assetid", "status", "stbid",
			"description", "devicetype", "uuid" };

	public ConnectedDevicesDAO(Context context) {
		dbHelper = SQLiteHelper.getInstance(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}


	public Cursor getAllDevices() {
		// Uses its own readable database, so open() is not needed here.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("connecteddevices", allDevicesColumns, null, null, null, null, null);
		return cursor;
	}
	
	/**
	 * Uses the database field, so open() must have been called first. Every row with a matching
	 * stbid gets the new description.
	 */
	public void updateEntry(String stbId,String newStbName)
	{
		// Define the updated row content.
		ContentValues cvUpdate = new ContentValues();
		// Assign the new description.
		cvUpdate.put("description",newStbName);
	
		database.update("connecteddevices",cvUpdate, "stbid=?", new String[] { String.valueOf(stbId) });
	}

}
