/*
 * Builds the guide's channel-to-events map from the local SQLite tables in two passes. The first
 * pass reads the channels and indexes them by their id text. The second attaches each program that
 * overlaps a time window to its channel. A process-wide instance holds the uuid and server
 * address, which are used only to form each channel's logo URL.
 */
package com.teltafen.tvepg.misc;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.tvepg.domain.EPGChannel;
import com.teltafen.tvepg.domain.EPGEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the guide from the channels and programs tables. Program start and end are epoch
 * milliseconds stored as text.
 */
public class DataService {

	private static DataService instance = null;

	private String uuid;
	private String serverIP;

	private DataService(String uuid, String serverIP) {
		this.uuid = uuid;
		this.serverIP = serverIP;
	}

	/**
	 * One service per process; the latest uuid and server address are kept for the logo URLs.
	 */
	public static synchronized DataService getInstance(String uuid, String serverIP) {
		// Later calls overwrite the fields, so the last caller's uuid and address apply to every
		// holder of the instance.
		if (instance == null) {
			instance = new DataService(uuid, serverIP);
		} else {
			instance.uuid = uuid;
			instance.serverIP = serverIP;
		}
		return instance;
	}

	/**
	 * Every channel, in channel number order, with the programs that overlap the window from
	 * startTime to endTime (milliseconds), in start order.
	 */
	public Map<EPGChannel, List<EPGEvent>> getEPGDataFromDB(long startTime, long endTime, Context context) {
		// The LinkedHashMap keeps the channels query's order when the result is iterated.
		Map<EPGChannel, List<EPGEvent>> result = new LinkedHashMap<EPGChannel, List<EPGEvent>>();
		Map<String, EPGChannel> channelsByID = new LinkedHashMap<String, EPGChannel>();
		Config config = Config.getInstance();
		SQLiteDatabase db = SQLiteHelper.getInstance(context).getReadableDatabase();

		// id*1 sorts numerically, so "9" comes before "10" even when ids are stored as text.
		Cursor cursor = db.rawQuery("SELECT id, sid, pgid, streamer, menc, name, pid, url, enc FROM channels "
				+ "ORDER BY id*1 ASC;", null);
		try {
			while (cursor.moveToNext()) {
				EPGChannel channel = new EPGChannel();
				channel.setChannelID(cursor.getString(0));
				channel.setSid(cursor.getString(1));
				channel.setPgid(cursor.getString(2));
				channel.setStreamer(cursor.getString(3));
				channel.setMenc(cursor.getString(4));
				channel.setName(cursor.getString(5));
				channel.setPid(cursor.getString(6));
				channel.setURL(cursor.getString(7));
				channel.setEnc(cursor.getString(8));
				channel.setLogoURL(config.getUrlPrefix() + serverIP + "/assets/iPhone/images/logos/"
						+ channel.getChannelID() + ".png?bcod=" + uuid);
				channel.setHasRestartTV(config.isRestartChannel(channel.getPgid()));
				// A repeated channel id keeps its first row, and all programs for that id then go
				// to that first channel.
				if (!channelsByID.containsKey(channel.getChannelID())) {
					channelsByID.put(channel.getChannelID(), channel);
					result.put(channel, new ArrayList<EPGEvent>());
				}
			}
		} finally {
			// The cursor is closed in finally, so it is released even if a column read throws.
			cursor.close();
		}

		// The columns are cast because start and end are stored as text. The overlap test is
		// strict. For a 10:00–12:00 window, a 09:30–10:15 program is kept, while one from 12:00 to
		// 13:00 is not, since its start is not below the window end.
		cursor = db.rawQuery("SELECT chan, cat, pgid, npg, seriesid, pid, epNo, title, pg, start, ptyp, fr, "
				+ "descr, epgid, end FROM programs WHERE CAST(start AS INTEGER) < ? AND CAST(end AS INTEGER) > ? "
				+ "ORDER BY CAST(start AS INTEGER) ASC;",
				new String[] { String.valueOf(endTime), String.valueOf(startTime) });
		try {
			while (cursor.moveToNext()) {
				EPGChannel channel = channelsByID.get(cursor.getString(0));
				// Programs whose chan matches no channel row are dropped.
				if (channel == null) {
					continue;
				}
				EPGEvent event = new EPGEvent();
				event.setChannelID(cursor.getString(0));
				event.setCat(cursor.getString(1));
				event.setPgid(cursor.getString(2));
				event.setNpg(cursor.getString(3));
				event.setSeriesid(cursor.getString(4));
				event.setPid(cursor.getString(5));
				event.setEpNo(cursor.getString(6));
				event.setTitle(cursor.getString(7));
				event.setPg(cursor.getString(8));
				event.setStart(cursor.getString(9));
				event.setPtyp(cursor.getString(10));
				event.setFr(cursor.getString(11));
				event.setDescription(cursor.getString(12));
				event.setEpgid(cursor.getString(13));
				event.setEnd(cursor.getString(14));
				// Channel name, pid and restart flag are copied onto each event so that the guide
				// can use them without a channel lookup.
				event.setPlayingOnChannel(channel.getName());
				event.setChannelPID(channel.getPid());
				event.setHasRestartTV(channel.hasRestartTV());
				// The query's start order makes each channel's list chronological.
				result.get(channel).add(event);
			}
		} finally {
			cursor.close();
		}
		return result;
	}
}
