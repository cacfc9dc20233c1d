package com.teltafen.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.teltafen.database.DatabaseTest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores the operator stand-in's lists the way FillDBActivity does: each JSON field into its column. */
final class OperatorRows {

	static final String OPERATOR = "http://127.0.0.1:8089";

	private OperatorRows() {
	}

	static String get(String url, String box) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (box != null) {
			connection.setRequestProperty("Cookie", "box=" + box);
		}
		try (InputStream in = connection.getInputStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/**
	 * On a fresh database: /movies/mob into movies, /movies/categs/mob (vodCat) into categories,
	 * /npvr/get into recordings.
	 */
	static void load(Context context, String box) throws Exception {
		SQLiteDatabase db = DatabaseTest.freshDatabase(context);
		insertAll(db, "movies", new JSONArray(get(OPERATOR + "/movies/mob", box)));
		JSONObject categories = new JSONObject(get(OPERATOR + "/movies/categs/mob", box)).getJSONObject("vodCat");
		for (Iterator<String> keys = categories.keys(); keys.hasNext();) {
			insert(db, "categories", categories.getJSONObject(keys.next()));
		}
		insertAll(db, "recordings", new JSONArray(get(OPERATOR + "/npvr/get", box)));
	}

	private static void insertAll(SQLiteDatabase db, String table, JSONArray rows) throws Exception {
		for (int i = 0; i < rows.length(); i++) {
			insert(db, table, rows.getJSONObject(i));
		}
	}

	private static void insert(SQLiteDatabase db, String table, JSONObject row) {
		ContentValues values = new ContentValues();
		for (Iterator<String> keys = row.keys(); keys.hasNext();) {
			String key = keys.next();
			values.put(key, row.optString(key));
		}
		if (db.insert(table, null, values) == -1) {
			throw new IllegalStateException("not stored in " + table + ": " + row);
		}
	}
}
