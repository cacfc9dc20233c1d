/*
 * Loads the channel, program-guide, movie, category and recording tables of the local SQLite
 * database from the server at the stored IP address, then opens VideoController once channels and
 * programs both hold rows. onCreate first waits up to ten seconds for a configuration task. It
 * then fetches everything on the first run or when the stored last-fetch time is older than the
 * interval resource; otherwise it goes straight to checkForDBTablesIntegrity. Each inner task
 * downloads JSON off the UI thread, empties and refills one table inside a single transaction, and
 * reports back through onPostExecute on the UI thread. Channels and programs are queued on the
 * serial executor, and the programs task's onPostExecute calls the integrity check, which can
 * trigger one blocking refetch and then either starts VideoController or shows an alert offering
 * exit or Retry.
 */
package com.teltafen.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltafen.database.SQLiteHelper;
import com.teltafen.fragments.ProgressInfoFragment;
import com.teltafen.parsers.CdnJSONParser;
import com.teltafen.tvepg.asynctasks.RetrieveConfigAsyncTask;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class FillDBActivity.
 */
@SuppressLint("NewApi")
public class FillDBActivity extends FragmentActivity {

	/** The text. */
	private TextView text;
	
	
	/**
	 * Device identifier taken from the launching intent in onCreate and sent with every download;
	 * being static, it is shared by every instance of this activity, and the latest onCreate
	 * overwrites it.
	 */
	private static String uuid;

	/**
	 * Read from Config once, when the class is initialised; each request URL is this prefix, then
	 * the stored ip, then one of the endpoint paths below.
	 */
	public static final String HTTP = Config.getInstance().getUrlPrefix();

	public static final String CHANNELS_ENDPOINT = "/chans/mob";

	public static final String CATEGORIES_ENDPOINT = "/movies/categs/mob";

	public static final String PROGRAMS_ENDPOINT = "/progs/mob";

	public static final String MOVIES_ENDPOINT = "/movies/mob";

	public static final String RECORDINGS_ENDPOINT = "/npvr/get/";

	/** The db helper. */
	private SQLiteHelper dbHelper;
	
	/**
	 * Written by the onPostExecute of the channels, programs, movies and categories tasks, so it
	 * holds the outcome of whichever of them finished last; the recordings task leaves it alone.
	 */
	private boolean isTableDataOk;
	
	/** Set once checkForDBTablesIntegrity has fetched empty tables again; Retry clears it. */
	private boolean refetched;
	
	/**
	 * Spinner in the loading layout; each task's onPreExecute makes it visible, and it is hidden
	 * when VideoController is started.
	 */
	private ProgressBar bar;
	
	/**
	 * Status text from the loading layout, shown during loading and hidden together with the
	 * spinner before VideoController opens.
	 */
	private TextView msgView;
	
	/**
	 * Server address read from the session in onCreate; the provider server URL and every endpoint
	 * URL are built from it.
	 */
	private String ip;
	
	private SessionManager session;
	
	private Config mConfiguration;

	/**
	 * Created empty in onCreate and handed to the configuration task.
	 */
	private ProgressInfoFragment progressFragment;
	
	/**
	 * Value put in the epgDataUpdate extra of the broadcast sent after programs load successfully.
	 */
	private int EPG_UPDATE_SUCCESS=0;
	
	private int EPG_UPDATE_FAIL=-1;
	
	/**
	 * Modal spinner dialog built lazily by showProgressBar and reused afterwards; back presses and
	 * outside touches cannot cancel it, so only hideProgressBar closes it.
	 */
	private Dialog main_dialog;
	
	private ProgressBar aProgressBar;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_db_ui);
		session = new SessionManager(getApplicationContext());
		ip = session.getIpAddress();
		Intent intent = getIntent();
		 // The launching intent must carry extras with a "uuid" string; with no extras at all,
		 // getExtras() returns null and this line throws.
		 uuid = intent.getExtras().getString("uuid");
		System.out.println("RetrieveChannelsAsyncTask IP: " + ip);
		
		mConfiguration = Config.getInstance();
		// Set before the configuration task starts, since that task receives this same Config
		// instance.
		mConfiguration.setProviderServerURL(Config.getInstance().getUrlPrefix() + ip);
		
		
		progressFragment = ProgressInfoFragment.newInstance("");
		
		try {
			RetrieveConfigAsyncTask myconfigAsync = new RetrieveConfigAsyncTask(mConfiguration, progressFragment, uuid, this, ip, this.getApplication());
			myconfigAsync.execute();
			//Wait for 10 seconds till remote call finished.
			myconfigAsync.get(10000, TimeUnit.MILLISECONDS);
			System.out.println("RetrieveConfigAsyncTask finished...");
		} catch (Exception e) {
			// A timeout after the ten seconds, an interruption or a failure inside the task all
			// end here and are only printed, so startup goes on either way; get() does not cancel
			// the task on timeout, so it may still finish later.
			e.printStackTrace();
		}
		

		// Obtained after the configuration wait; the tasks and the integrity check also fetch it
		// again if this field is null.
		this.dbHelper = SQLiteHelper.getInstance(getApplicationContext());
		bar = (ProgressBar) findViewById(R.id.progressBarThumb);
		bar.setVisibility(View.VISIBLE);
		msgView = (TextView) findViewById(R.id.unregisteredTextView);
		msgView.setVisibility(View.VISIBLE);
		SharedPreferences sharedPreferences;
		boolean firstrun;

		// Read FirstRun Key from preferences.

		long nowTime = System.currentTimeMillis();
		session.getLastDBEntryTime();
		
		// The firstrun flag lives in the private "ipreferences" file and defaults to true when
		// absent, so a fresh install takes the fetch branch.
		sharedPreferences = getSharedPreferences("ipreferences", Context.MODE_PRIVATE);
		firstrun = sharedPreferences.getBoolean("firstrun", true);
		System.out.println("Is this the first Run? " + firstrun);

		// On the first run the data is always fetched; the FirstRun key
		// is cleared at the end of this method.

		if (firstrun == true) {
			Log.d("FILL_DB", "This is the first time application is run. Fetching data.");
			// Fetch data
			this.fillDatabaseTables();
			// Store the last DB updation time
			session.saveLastDBEntryTime(Long.toString(nowTime));

		} else {
			// The stored value is the Long.toString of a System.currentTimeMillis reading written
			// by saveLastDBEntryTime, so it parses back to epoch milliseconds.
			long lastUpateTime = Long.valueOf(session.getLastDBEntryTime());
			// The resource is parsed as a decimal integer and compared with a difference in
			// milliseconds, so it must be given in milliseconds; non-numeric text throws
			// NumberFormatException here.
			Integer interval = new Integer(getString(R.string.epg_reload_interval));  
			System.out.println("** Interval: "+interval);
			// Logs whole hours modulo 24: an interval of 7200000 logs 7200000 / 3600000 = 2, while
			// 90000000 is 25 hours and logs 1.
			Log.d("FILL_DB", "Checking for last DB update. Interval: " + ((interval / (1000 * 60 * 60)) % 24));
			// Example: a last fetch at 1000, now at 5000 and an interval of 3000 give 4000 >=
			// 3000, so data is fetched again; an interval of 5000 would instead go to the
			// integrity check.
			if (nowTime - lastUpateTime >= interval) {
				Log.d("FILL_DB", "Time between updates is more than 48 hours. Fetching data.");
				// Fetch data
				this.fillDatabaseTables();
				// Store the last DB updation time
				session.saveLastDBEntryTime(Long.toString(nowTime));
			} else {
				Log.d("FILL_DB", "No need to fetch data.");
				// Skips the download but still requires both tables to hold rows; this call either
				// starts VideoController or refetches.
				checkForDBTablesIntegrity();
			}
		}

		// Cleared whichever branch ran and whether or not the fetches succeed, since they are only
		// started here and finish later.
		sharedPreferences.edit().putBoolean("firstrun", false).commit();

	}
	
	
	
	/**
	 * Builds the dialog on first use from the progress_bar layout, with no title and a transparent
	 * window; later calls only show it if it is hidden. Errors while building or showing are
	 * logged and swallowed.
	 */
	private void showProgressBar()
	{
		try {
			if (main_dialog == null) {
				LayoutInflater inflater = LayoutInflater.from(this);
				View aloadingView = inflater.inflate(R.layout.progress_bar, null);
				main_dialog = new Dialog(this);
				main_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				main_dialog.setContentView(aloadingView);
				aProgressBar = (ProgressBar) aloadingView.findViewById(R.id.videoProgressBar);
				main_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				main_dialog.setCancelable(false);
				main_dialog.setCanceledOnTouchOutside(false);

			}
			if (!main_dialog.isShowing())
				main_dialog.show();
		} catch (Exception ex) {
			Log.e("hideProgressBar", "Error", ex);

		}
	}

	
	/**
	 * Dismisses only a dialog that exists and is showing, so calling it before showProgressBar, or
	 * twice, does nothing.
	 */
	private void hideProgressBar() {
		try {
			if (main_dialog != null && main_dialog.isShowing()) {
				main_dialog.dismiss();
			}
		} catch (Exception ex) {
			Log.e("hideProgressBar", "Error", ex);
		}
	}

	/**
	 * Fill database tables.
	 */
	private void fillDatabaseTables() {
		// <<CHANNELS>>
		try {
			// Reset before the tasks start; their onPostExecute methods set it again.
			isTableDataOk = false;
			System.out.println("fillDatabaseTables...");
			// Channels and programs run one after the other, so the programs task's integrity check
			// sees the channels this fetch stored.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The serial executor runs one task at a time in submission order, so the programs
				// task queued next starts only after this task's doInBackground has ended.
				new RetrieveChannelsAsyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, HTTP + ip
						+ CHANNELS_ENDPOINT);
			} else {
				new RetrieveChannelsAsyncTask().execute(HTTP + ip + CHANNELS_ENDPOINT);
			}

			// <<PROGRAMS>>
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new RetrieveProgramsAsyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, HTTP + ip
						+ PROGRAMS_ENDPOINT);
			} else {
				new RetrieveProgramsAsyncTask().execute(HTTP + ip + PROGRAMS_ENDPOINT);
			}

			// <<MOVIES>>, <<CATEGORIES>>, <<RECORDINGS>> for the films and recordings screens
			new RetrieveMoviesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HTTP + ip + MOVIES_ENDPOINT);
			// These three go to the thread pool and may run alongside the channels and programs
			// tasks and alongside each other; each writes only its own table, and the integrity
			// check does not wait for them.
			new RetrieveCategoriesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HTTP + ip + CATEGORIES_ENDPOINT);
			// The recordings outcome surfaces only as a toast; it affects neither isTableDataOk
			// nor the integrity check.
			new RetrieveRecordingsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HTTP + ip + RECORDINGS_ENDPOINT);
			
		} catch (Exception ex) {
			Log.e("hideProgressBar", "Error", ex);
		}
	}

	/*******************************************************************************************************************************************************
	 * ASYNC TASKS
	 *******************************************************************************************************************************************************/

	/**
	 * The Class RetrieveChannelsAsyncTask.
	 */
	private class RetrieveChannelsAsyncTask extends AsyncTask<String, Void, Boolean> {
	
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(String... urls) {
			System.out.println("DBActivity: RetrieveChannelsAsyncTask starting ");
			// The field is normally set in onCreate; this guard covers a task that runs while it
			// is still null.
			if (dbHelper == null) {
				dbHelper = SQLiteHelper.getInstance(getApplicationContext());
			}
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// Empty table before adding new ones
			String deleteSQL = "DELETE  FROM channels";
			// The delete runs in the transaction of the inserts, after the download. If the fetch
			// or an insert fails, the old rows stay.
			CdnJSONParser jParser = new CdnJSONParser(getBaseContext());

			// The download finishes before the transaction begins, so no transaction is held open
			// during network I/O; a null result skips the table update entirely.
			JSONArray json = jParser.getJSONArrayFromUrl(urls[0],  uuid);
			database.beginTransaction();
			try {
				if (json != null) {
					try {
						database.execSQL(deleteSQL);
						for (int i = 0; i < json.length(); i++) {
							// optJSONObject returns null for an element that is not an object; the
							// optString call on the next line then throws, and the catch below
							// rolls back the whole batch.
							JSONObject c = json.optJSONObject(i);
							// optString yields an empty string for a missing key, so absent fields
							// are stored as empty text rather than null.
							String id = c.optString("id");
							String sid = c.optString("sid");
							String pgid = c.optString("pgid");
							String streamer = c.optString("streamer");
							String menc = c.optString("menc");
							String name = c.optString("name");
							String pid = c.optString("pid");
							String url = c.optString("url");
							String enc = c.optString("enc");
							ContentValues values = new ContentValues();
							values.put("id", id);
							values.put("sid", sid);
							values.put("pgid", pgid);
							values.put("streamer", streamer);
							values.put("menc", menc);
							values.put("name", name);
							values.put("pid", pid);
							values.put("url", url);
							values.put("enc", enc);
							// insert reports a failed row by returning -1 instead of throwing, so
							// such a row is skipped while the rest of the batch still commits.
							database.insert("channels", null, values);
						}
						// Marks the delete and inserts for commit; endTransaction in the finally
						// block then commits them as the method returns.
						database.setTransactionSuccessful();
						return true;
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("CHANNELS ASYNCTASK", "Error", e);
					}
				}
			} finally {
				if (database != null) {
					// Runs on every path: it commits if setTransactionSuccessful ran, and
					// otherwise rolls back the delete so the old rows remain.
					database.endTransaction();
				}
			}
			// Reached when the download was null or an exception was caught; in both cases the
			// table is unchanged.
			return true;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bar.setVisibility(View.VISIBLE);
			// onPreExecute runs on the submitting thread at the moment the task is submitted,
			// before the serial executor actually starts the background work.
			showProgressBar();
			System.out.println( "PreExec: "+bar.isShown() + " - "+ main_dialog.isShowing());
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute
		 * (java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// Closes the modal dialog whatever the result.
			hideProgressBar();
			if (result == true) {
				isTableDataOk = true;
				
				System.out.println("RetrieveChannelsAsyncTask onPostExecute Channel");
				
				
			} else {
				isTableDataOk = false;
				Toast.makeText(getBaseContext(), "ERROR WHILE RECEIVING CHANNELS!", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The Class RetrieveProgramsAsyncTask.
	 */
	private class RetrieveProgramsAsyncTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Set from an optional second parameter; in reload mode onPostExecute never calls
		 * checkForDBTablesIntegrity, which keeps the integrity check from re-entering itself
		 * through this task.
		 */
		boolean reloadPrograms=false;
		

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bar.setVisibility(View.VISIBLE);
			// Runs as soon as this task is submitted, so it closes the modal dialog at that moment
			// rather than when the background work starts.
			hideProgressBar();
		}

		 /* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		 @Override
		 protected Boolean doInBackground(String... urls) {
			 // Stays false unless every row is inserted and the transaction is marked successful;
			 // a null download also leaves it false.
			 boolean success=false;
			 if (dbHelper == null) {
				 dbHelper = SQLiteHelper.getInstance(getApplicationContext());
			 }
			 SQLiteDatabase database = dbHelper.getWritableDatabase();
			// Empty table before adding new ones
			// Deleted in the transaction of the inserts below, so a failed fetch keeps the old rows
			String deleteSQL = "DELETE FROM programs";
			
			 if(urls.length > 1)
			 {
				 // Only the text "true", in any letter case, turns on reload mode; any other value
				 // is ignored.
				 String reload = urls[1];
				 if(reload != null && reload.equalsIgnoreCase("true"))
				 {
					 reloadPrograms = true;
					 System.out.println("Async Programs from Re-load...");
				 }
			 }	
			 CdnJSONParser jParser = new CdnJSONParser(getBaseContext());
			 JSONArray json = jParser.getJSONArrayFromUrl(urls[0], uuid);
			 // Reopens the database if it was closed during the download.
			 if(database == null ||(!database.isOpen()))
			 {
				 database = dbHelper.getWritableDatabase();
			 }
			 database.beginTransaction();
			 try {					
				  if (json != null) {
					  try {
							String chan;
							String cat;
							String desc;
							String npg;
							String pgid;
							String seriesid;
							String pid;
							String epno;
							String title;
							String pg;
							String start;
							String ptyp;
							String fr;
							String epgid;
							String end;
							database.execSQL(deleteSQL);
							for (int i = 0; i < json.length(); i++) {
								// A null element makes the getString calls below throw
								// NullPointerException rather than JSONException, so the per-field
								// catches miss it and the outer catch rolls back the whole batch.
								JSONObject c = json.optJSONObject(i);
								// Each field starts with a placeholder and keeps it when getString
								// throws for a missing or null key; getString also turns numbers
								// and booleans into their text form.
								chan = "No Details";
								try {
									chan = c.getString("chan");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								cat = "No Details";
								try {
									cat = c.getString("cat");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								desc = "No Details";
								try {
									desc = c.getString("descr");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								npg = "No Details";
								try {
									npg = c.getString("npg");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								pgid = "No Details";
								try {
									pgid = c.getString("pgid");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								seriesid = "No Details";
								try {
									seriesid = c.getString("seriesid");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								pid = "No Details";
								try {
									pid = c.getString("pid");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								epno = "No Details";
								try {
									epno = c.getString("epNo");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								title = "No Details";
								try {
									title = c.getString("title");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								pg = "No Details";
								try {
									pg = c.getString("pg");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								start = "No Details";
								try {
									start = c.getString("start");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								ptyp = "No Details";
								try {
									ptyp = c.getString("ptyp");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								fr = "No Details";
								try {
									fr = c.getString("fr");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Unlike the other fields, a missing epgid falls back to "-1"
								// instead of the placeholder text.
								epgid = "-1";
								try {
									epgid = c.getString("epgid");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								end = "No Details";
								try {
									end = c.getString("end");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								ContentValues values = new ContentValues();
								values.put("chan", chan);
								values.put("cat", cat);
								values.put("pgid", pgid);
								values.put("npg", npg);
								values.put("seriesid", seriesid);
								values.put("pid", pid);
								values.put("epNo", epno);
								values.put("title", title);
								values.put("pg", pg);
								values.put("start", start);
								values.put("ptyp", ptyp);
								values.put("fr", fr);
								values.put("descr", desc);
								values.put("epgid", epgid);
								values.put("end", end);
								// Any row that fails to insert aborts the whole batch: the
								// exception reaches the catch below, setTransactionSuccessful is
								// skipped, and the old programs stay.
								if (database.insert("programs", null, values) <= 0) {
									throw new SQLException("Failed to insert row into table PROGRAMS");
								}
							}
							database.setTransactionSuccessful();
							success = true;
					 }
					 catch (Exception e) {
						 e.printStackTrace();
						 Log.e("PROGRAMS ASYNCTASK", "Error", e);
			    	}
				}
			} finally {
				if (database != null)
					database.endTransaction();
			}
			return success;
		}

		 /* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute
		 * (java.lang.Object)
		 */
		 @Override
		 protected void onPostExecute(Boolean result) {
			 try{
				 System.out.println("RetrieveProgramsAsyncTask: onPostExecute: "+result+" reloadPrograms: "+reloadPrograms);
					 // The result is unboxed here; doInBackground always returns a non-null
					 // Boolean.
					 if (result == true) {
						 isTableDataOk = true;
						 if(!reloadPrograms)
						 {
							 // The normal path to VideoController: after a successful non-reload
							 // fetch, the check counts rows and opens VideoController or
							 // refetches.
							 checkForDBTablesIntegrity();
						 }
						 else
						 {
							 Toast.makeText(getBaseContext(), "Programs Reloaded...", Toast.LENGTH_LONG).show();
						 }
						 //On successfully loading the EPG, we broadcast to VideoController that the
						 //EPG Data is updated.
						 System.out.println("RetrieveProgramsAsyncTask: Broadcast to Video activity");
						 // Sent after first loads and reloads alike, with the action
						 // "VideoController" and an epgDataUpdate extra of 0.
						 Intent intent = new Intent("VideoController");
						 intent.putExtra("epgDataUpdate", EPG_UPDATE_SUCCESS);
						 sendBroadcast(intent);
						 
					 } else {
						 isTableDataOk = false;
						 Toast.makeText(getBaseContext(), "ERROR RECEIVING Programs!", Toast.LENGTH_LONG).show();
						 // Not a reload: the check opens VideoController on the kept rows, or fetches
						 // empty tables again and then alerts.
						 if(!reloadPrograms)
						 {
							 checkForDBTablesIntegrity();
						 }
					 }
				 }
				 catch (Exception x)
				 {
					 // Errors while toasting, checking or broadcasting are printed and otherwise
					 // ignored.
					 x.printStackTrace();
				 }
		}
	
	}

	/**
	 * The Class RetrieveMoviesAsyncTask.
	 */
	private class RetrieveMoviesAsyncTask extends AsyncTask<String, Void, Boolean> {
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(String... urls) {
			if (dbHelper == null) {
				dbHelper = SQLiteHelper.getInstance(getApplicationContext());
			}
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// Empty table before adding new ones
			// Deleted in the transaction of the inserts below, so a failed fetch keeps the old rows
			String deleteSQL = "DELETE FROM movies";
			CdnJSONParser jParser = new CdnJSONParser(getBaseContext());
			// Downloaded before the transaction begins.
			JSONArray json = jParser.getJSONArrayFromUrl(urls[0], uuid);
			database.beginTransaction();
			try {
				if (json != null) {
					database.execSQL(deleteSQL);
					for (int i = 0; i < json.length(); i++) {
						// As with channels, a non-object element throws on the next line; here the
						// Throwable catch below handles it.
						JSONObject c = json.optJSONObject(i);
						String id = c.optString("id");
						String genre = c.optString("genre");
						String streamer = c.optString("streamer");
						String npg = c.optString("npg");
						String link = c.optString("link");
						String ipg = c.optString("ipg");
						String categ = c.optString("categ");
						String plot = c.optString("plot");
						String title = c.optString("title");
						// Both the JSON key and the column are spelled "pID" here, unlike the
						// "pid" used for channels and programs.
						String pid = c.optString("pID");
						String mcat = c.optString("mcat");
						String rent = c.optString("rent");
						String actors = c.optString("actors");
						String reselling = c.optString("reselling");
						String sid = c.optString("sid");
						String spid = c.optString("spid");
						String spidalt = c.optString("spidalt");
						String coin = c.optString("coin");
						String ix = c.optString("ix");
						String trlurl = c.optString("trlurl");
						String cost = c.optString("cost");
						String lst = c.optString("lst");
						String newx = c.optString("new");
						// The "new" key is read into newx because new is a Java keyword.
						String pg = c.optString("pg");
						String dur = c.optString("dur");
						String yr = c.optString("yr");
						String directors = c.optString("directors");
						String thumb = c.optString("thumb");
						ContentValues values = new ContentValues();
						values.put("id", id);
						values.put("genre", genre);
						values.put("streamer", streamer);
						values.put("npg", npg);
						values.put("link", link);
						values.put("ipg", ipg);
						values.put("categ", categ);
						values.put("plot", plot);
						values.put("title", title);
						values.put("pID", pid);
						values.put("mcat", mcat);
						values.put("rent", rent);
						values.put("actors", actors);
						values.put("reselling", reselling);
						values.put("sid", sid);
						values.put("spid", spid);
						values.put("spidalt", spidalt);
						values.put("coin", coin);
						values.put("ix", ix);
						values.put("trlurl", trlurl);
						values.put("cost", cost);
						values.put("lst", lst);
						values.put("new", newx);
						values.put("pg", pg);
						values.put("dur", dur);
						values.put("yr", yr);
						values.put("directors", directors);
						values.put("thumb", thumb);
						// A failed insert returns -1 rather than throwing, so that movie is
						// skipped and the others still commit.
						database.insert("movies", null, values);
					}
				} else {
					// Returning here ends the open transaction through the finally block without
					// committing it; the table keeps its old rows.
					return false;
				}
				// Reached only if every statement ran without throwing.
				database.setTransactionSuccessful();
			} catch (Throwable e) {
				e.printStackTrace();
				Log.e("MOVIES ASYNCTASK", "Error", e);
			} finally {
				database.endTransaction();
			}
			// Reached after a commit, or after a caught error whose rollback keeps the old rows.
			return true;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bar.setVisibility(View.VISIBLE);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute
		 * (java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result == true) {
				isTableDataOk=true;
			} else {
				isTableDataOk=false;
				Toast.makeText(getBaseContext(), "ERROR RECEIVING Movies!",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The Class RetrieveCategoriesAsyncTask.
	 */
	private class RetrieveCategoriesAsyncTask extends AsyncTask<String, Void, Boolean> {
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(String... urls) {
			if (dbHelper == null) {
				dbHelper = SQLiteHelper.getInstance(getApplicationContext());
			}
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// Empty table before adding new ones
			// Deleted in the transaction of the inserts below, so a failed fetch keeps the old rows
			String deleteSQL = "DELETE FROM categories";
			// Fetch the JSON from url
			CdnJSONParser jParser = new CdnJSONParser(getBaseContext());
			// This endpoint is read as a JSON object rather than an array; a null result returns
			// false before any transaction starts.
			JSONObject json = jParser.getJSONFromUrl(urls[0], uuid);
			if (json == null) {
				return false;
			}
			database.beginTransaction();
			try {
				JSONObject dataObj = json.optJSONObject("vodCat");
				// A response without "vodCat" returns false, and the table keeps its old rows.
				if (dataObj == null) {
					return false;
				}
				database.execSQL(deleteSQL);
				@SuppressWarnings("rawtypes")
				Iterator iter = dataObj.keys();
				while (iter.hasNext()) {
					// Each key of "vodCat" leads to one category, and only its value's id, desc
					// and parent are stored, not the key itself. JSONObject does not define key
					// order, so rows may be inserted in any order.
					String key = (String) iter.next();
					try {
						// A value that is not a JSONObject fails the cast below with
						// ClassCastException; the inner catch skips just that entry, and the loop
						// continues.
						Object category = dataObj.get(key);
						String id = ((JSONObject) category).optString("id");
						String desc = ((JSONObject) category).optString("desc");
						String parent = ((JSONObject) category).optString("parent");
						ContentValues values = new ContentValues();
						values.put("id", id);
						values.put("desc", desc);
						values.put("parent", parent);
						database.insert("categories", null, values);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				// Commits the delete together with every row inserted without error, even when
				// some entries were skipped.
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("CATEGORIES ASYNCTASK", "Error", e);
			} finally {
				database.endTransaction();
			}
			// Also reached after the outer catch, whose rollback keeps the old categories.
			return true;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bar.setVisibility(View.VISIBLE);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute
		 * (java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result == true) {
				isTableDataOk = true;						
			} else {
				isTableDataOk = false;
				Toast.makeText(getBaseContext(), "ERROR FETCHING Categories!",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * The Class RetrieveRecordingsAsyncTask.
	 */
	private class RetrieveRecordingsAsyncTask extends AsyncTask<String, Void, Boolean> {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(String... urls) {
			boolean success=false;
			if (dbHelper == null) {
				dbHelper = SQLiteHelper.getInstance(getApplicationContext());
			}
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			// Empty table before adding new ones
			// Deleted in the transaction of the inserts below, so a failed fetch keeps the old rows
			String deleteSQL = "DELETE  FROM recordings";
			try {
				// Here the transaction starts before the download, so the network request runs
				// while the transaction is open.
				database.beginTransaction();
				CdnJSONParser jParser = new CdnJSONParser(getBaseContext());
				JSONArray json = jParser.getJSONArrayFromUrl(urls[0], uuid);
				if (json != null) {
					// Logs the whole response at debug level.
					Log.d("RetrieveRecordingsAsyncTask", json.toString());
					database.execSQL(deleteSQL);
					for (int i = 0; i < json.length(); i++) {
						JSONObject c = json.optJSONObject(i);
						// Recordings use "_id" for both the JSON key and the column.
						String id = c.optString("_id");
						String prodid = c.optString("prodid");
						String title = c.optString("title");
						String descr = c.optString("descr");
						String start = c.optString("start");
						String end = c.optString("end");
						String file = c.optString("file");
						ContentValues values = new ContentValues();
						values.put("_id", id);
						values.put("prodid", prodid);
						values.put("title", title);
						values.put("descr", descr);
						values.put("start", start);
						values.put("end", end);
						values.put("file", file);
						database.insert("recordings", null, values);
					}
					database.setTransactionSuccessful();
					success = true;
				} else {
					Log.d("RetrieveRecordingsAsyncTask", "Json is Null");
					success = false;
				}
			} catch (Throwable t) {
				t.printStackTrace();
				// Any Throwable leaves success false, and since setTransactionSuccessful was not
				// reached, the finally block rolls everything back.
				Log.e("RECORDINGS ASYNCTASK", "Error", t);
			} finally {
				database.endTransaction();
			}
			return success;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bar.setVisibility(View.VISIBLE);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute
		 * (java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// The toast text is the fixed label followed by the flag, for example "Channels
			// Received!false" after a failed fetch; isTableDataOk is not touched.
			Toast.makeText(getBaseContext(), "Channels Received!" + result,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Checks if is online.
	 *
	 * @return true, if is online
	 */
	public boolean isOnline() {
		// Returns true when an active network is connected or still connecting; with no default
		// network, getActiveNetworkInfo returns null and the result is false.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the channels and programs tables have data.
	 * If no data is present, an attempt is made to fetch the data again.
	 */
	public void checkForDBTablesIntegrity() {
		if (this.dbHelper == null) {
			this.dbHelper = SQLiteHelper.getInstance(getApplicationContext());
		}

		dbHelper = SQLiteHelper.getInstance(getApplicationContext());
		SQLiteDatabase database = this.dbHelper.getReadableDatabase();

		int countChannelsRows = 0, countProgramsRows = 0;

		// SQLite matches table names without regard to case, so "Channels" here is the same table
		// the tasks fill as "channels"; getCount walks the whole result to count its rows.
		Cursor mChannelsCursor = database.rawQuery("SELECT * FROM Channels", null);
		countChannelsRows = mChannelsCursor.getCount();
		Log.d("DBINTEGRITY", "Channels Rows -> " + countChannelsRows);

		Cursor mProgramsCursor = database.rawQuery("SELECT * FROM Programs", null);
		countProgramsRows = mProgramsCursor.getCount();
		Log.d("DBINTEGRITY", "Programs Rows -> " + countProgramsRows);

		mChannelsCursor.close();
		mProgramsCursor.close();

		mChannelsCursor = database.rawQuery("SELECT * FROM Channels", null);
		countChannelsRows = mChannelsCursor.getCount();

		mProgramsCursor = database.rawQuery("SELECT * FROM Programs", null);
		countProgramsRows = mProgramsCursor.getCount();
		Log.d("DBINTEGRITY", "Programs Rows 2-> " + countProgramsRows);

		// A count of 0 in either table triggers one more fetch of both tables, then this check
		// again; if a table is still empty then, the alert below is shown.
		if ((countProgramsRows == 0 || countChannelsRows == 0) && !refetched) {
			// Set before any fetch starts, so the recursive call below, and any call from a task's
			// onPostExecute, takes one of the other branches until Retry clears the flag.
			refetched = true;

			// If not then make another attempt to fetch them.
			Log.d("DBINTEGRITY", "Re-Fetching Channels... ");
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Queued on the serial executor ahead of the programs task, so the program reload
				// starts only after the channels have been rewritten.
				new RetrieveChannelsAsyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, HTTP + ip
						+ CHANNELS_ENDPOINT);
			} else {
				new RetrieveChannelsAsyncTask().execute(HTTP + ip + CHANNELS_ENDPOINT);
			}

			// Passing "true" marks this run as a reload, so its onPostExecute does not call back
			// into this method. It runs after the channels task, so waiting on it waits for both.
			RetrieveProgramsAsyncTask rpAsyncTask = new RetrieveProgramsAsyncTask();
			Log.d("DBINTEGRITY", "Re-Fetching Programs... ");
			showProgressBar();
			try {
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					rpAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, HTTP + ip + PROGRAMS_ENDPOINT,
							"true");
					// This waits on the UI thread for at most 15 seconds, as below; a timeout goes
					// to the catch. onPostExecute runs on the UI thread, so it only runs after this
					// method returns.
					rpAsyncTask.get(15000, TimeUnit.MILLISECONDS);
					hideProgressBar();
					System.out.println("Re-Fetching Programs Done");
				} else {
					rpAsyncTask.execute(HTTP + ip + PROGRAMS_ENDPOINT,"true");
					// get does not cancel the task on timeout; it keeps running, and its
					// onPostExecute later toasts and broadcasts because reload mode is set.
					rpAsyncTask.get(15000, TimeUnit.MILLISECONDS);
					System.out.println("Re-Fetching Programs Done");
					hideProgressBar();
				}
			} catch (Exception e) {
				// Timeouts and task failures are only printed; the recount below decides what
				// happens next.
				e.printStackTrace();
			}

			// Counted again: VideoController opens below when both tables now hold rows, else the
			// alert is shown.
			checkForDBTablesIntegrity();
		}
		else if (countProgramsRows > 0 && countChannelsRows > 0) {
			// Both tables hold at least one row; the row counts are the only test applied.
			bar.setVisibility(View.GONE);
			msgView.setVisibility(View.GONE);
			System.out.println("FillDBActivity-->Videocontroller start");
			Intent i = new Intent(this, VideoController.class);

			// Passes on the uuid taken from this activity's own intent.
			i.putExtra("uuid", uuid);
			bar.setVisibility(View.INVISIBLE);
			// This activity is not finished, so it stays on the back stack below VideoController.
			startActivity(i);

		}
		else { // Even after making attempts to fetch the data.
				// If no data is present, then alert the user and allow him to make attempt again or exit.
			try {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("cdn|anywhere");
				alert.setMessage("cdn|anywhere is facing problems while fetching data. "
						+ "Click OK to exit or Retry to let application try to fetch data again.");
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Ok closes only this activity.
						finish();
					}
				});
				alert.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clearing the flag makes the next check fetch both tables again if either
						// is still empty, and show this alert again if they stay empty.
						refetched = false;
						checkForDBTablesIntegrity();
					}
				});
				alert.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Closes the cursors from the second count; in the refetch branch, the recursive call has
		// already opened and closed its own pair.
		mChannelsCursor.close();
		mProgramsCursor.close();
	}
}
