/*
 * Downloads channel and program listings as JSON arrays and, off the UI thread, replaces the
 * channels and programs tables in the local SQLite database with them. The caller executes it with
 * the channels URL first and the programs URL second. A progress dialog, if given, is shown before
 * the work and dismissed after it. Each table is replaced in its own transaction, so one can be
 * refreshed while the other keeps its old rows, and the combined Boolean result reaches the
 * AsyncResponse delegate on the UI thread.
 */
package com.teltafen.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.teltafen.database.SQLiteHelper;
import com.teltafen.parsers.CdnJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefreshDataAsyncTask extends
        AsyncTask<String, Void, Boolean> {
	
	ProgressDialog mProgressDlg = null;
	String uuid = null;
	String mChannelsURL = null;
	String mProgramsURL = null;
	Activity mActivity = null;
	AsyncResponse delegate = null;
   	
	
	/**
	 * Only stores its arguments; the dialog may be null, and the URLs arrive later through
	 * execute.
	 */
	public RefreshDataAsyncTask(String uuID, Activity mainActivity, ProgressDialog pd, AsyncResponse delegate)
	{
		try{
			System.out.println("Reloading the TV Programs, Please Wait...");
			uuid = uuID;
			mActivity = mainActivity;
			this.delegate = delegate;
			mProgressDlg = pd;
		}catch(Exception ex){ System.out.println("Exception in Constr: " + ex.getMessage());
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// onPreExecute runs on the UI thread before doInBackground, so the dialog is up for the
		// whole download.
		if(mProgressDlg != null)
			mProgressDlg.show();	
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		boolean ret = false;
		// A null array or fewer than two URLs returns false without touching the database.
		if (urls != null && urls.length > 1){

			// Channels are fetched first and stored, and the program fetch runs whatever that
			// outcome was; for example, a failed channel fetch with a good program fetch leaves
			// the old channels, new programs and a false result.
			mChannelsURL = urls[0];
			mProgramsURL = urls[1];
			
			//Process in Background
			boolean channels = fetchChannelData(mChannelsURL);
			// True only when both tables were replaced.
			ret = fetchProgramData(mProgramsURL) && channels;
		}
		return ret;
	}
	
	/**
	 * The delete runs in the transaction of the inserts, after the download, so a failed fetch or
	 * insert keeps the old rows.
	 */
	private boolean fetchChannelData(String channelsUrl) {
		boolean ret = true;
		//Get the DB Handler Object
		SQLiteHelper dbHelper = SQLiteHelper.getInstance(mActivity);
		//Create the DB if it not there
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		
		String deleteSQL = "DELETE  FROM channels";
		
		CdnJSONParser jParser = new CdnJSONParser();
		// A null result changes nothing and returns false.
		JSONArray json = jParser.getJSONArrayFromUrl(channelsUrl, uuid);
		// ret here only records whether the download produced an array; inside the transaction it
		// is set again to reflect the insert outcome.
		ret = json != null;
		
		//Get the DB instance
		if(database==null || !database.isOpen())
			database = dbHelper.getWritableDatabase();

		 //Initialize transaction
		database.beginTransaction();
		// endTransaction without setTransactionSuccessful rolls back, so both a null download and
		// an exception in the loop leave the previous channel rows in place.
		try{
			if (json != null){
				try{
					//Execute the Statement
					database.execSQL(deleteSQL);
					for(int i = 0; i < json.length(); i++) {
						// optJSONObject yields null for an element that is not an object; the next
						// line then throws, which rolls back the whole replacement and returns
						// false.
						JSONObject c = json.optJSONObject(i);		
						// optString returns an empty string for a missing key, so absent fields
						// never fail a channel row.
						String id = c.optString("id");
						String sid = c.optString("sid");
						String pgid = c.optString("pgid");
						String streamer = c.optString("streamer");
						String menc = c.optString("menc");
						String name = c.optString("name");
						String pid = c.optString("pid");
						String url = c.optString("url");
						String enc = c.optString("enc");
		
						//Populate the row values
						ContentValues values = new ContentValues();
						// Unlike the programs loop, the row id returned by insert is not checked,
						// so a row that SQLite rejects is left out while the rest of the batch
						// still commits.
						values.put("id", id);
						values.put("sid", sid);
						values.put("pgid", pgid);
						values.put("streamer", streamer);
						values.put("menc", menc);
						values.put("name", name);
						values.put("pid", pid);
						values.put("url", url);
						values.put("enc", enc);
	
						//Insert into Table
						database.insert("channels", null,
								values);
					}
					//setTransactionSuccessful
					database.setTransactionSuccessful(); 
					ret = true;				
				}
				catch(Exception ex){
					ex.printStackTrace();
					Log.e("ChannelData ASYNCTASK", "Error", ex);
					ret = false;
				}
			}
		}finally {
			// Guards endTransaction against a database that is no longer open.
			if(database!=null && database.isOpen())
				database.endTransaction();
		}
		return ret;
	}//END: fetchChannelData

	/**
	 * Same fetch-then-replace order as channels; programs are replaced only if every row succeeds.
	 */
	private boolean fetchProgramData(String programsUrl) {
		boolean ret = true;
		//Get the DB Handler Object
		SQLiteHelper dbHelper = SQLiteHelper.getInstance(mActivity);
		//Create the DB if not there
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		//Delete Rows from Programs DB
		String deleteSQL = "DELETE FROM programs";
		
		CdnJSONParser jParser = new CdnJSONParser();
		JSONArray json = jParser.getJSONArrayFromUrl(programsUrl, uuid);
		// As with channels, a null download begins and ends an empty transaction and returns false
		// with the table unchanged.
		ret = json != null;
		
		//Get the DB instance
		if(database==null || !database.isOpen())
			database = dbHelper.getWritableDatabase();
		
		 //Initialize transaction
		database.beginTransaction();
		try{	
			if (json != null) {
				try{
					System.out.println("fetchProgramData entrie: " + json.length());
					//Execute the statement
					database.execSQL(deleteSQL);
					for (int i = 0; i < json.length(); i++) {
						long startTime = System.currentTimeMillis();
						JSONObject c = json.optJSONObject(i);
						  // A missing field is logged and stored as "No Details"
						  String chan = "";
						  try {
							  // getString, unlike the optString used for channels, throws for an
							  // absent key, which is why each field below has its own try.
							  chan = c.getString("chan");
			              } catch (JSONException ex) {
			                  ex.printStackTrace();
			                  chan ="No Details";
			              }
						  String cat = "";
						  try {
							  cat = c.getString("cat");
			              } catch (JSONException ex) {
			                  ex.printStackTrace();
			                  cat ="No Details";
			              }
						  String descr = "";
						  try {
							  descr = c.getString("descr");
			              } catch (JSONException ex) {
			                  ex.printStackTrace();
			                  descr ="No Details";
			              }
						  String npg = "";
						  try {
							  npg = c.getString("npg");
			              } catch (JSONException ex) {
			                  ex.printStackTrace();
			                  npg ="No Details";
			              }
						  String pgid = "";
						  try {
							  pgid = c.getString("pgid");
			              } catch (JSONException ex) {
			                  ex.printStackTrace();
			                  pgid ="No Details";
			              }
						  String seriesid = "";
						  try {
							  seriesid = c.getString("seriesid");
			              } catch (JSONException ex) {
			                  ex.printStackTrace();
			                  seriesid ="No Details";
			              }
						  String pid = "";
						  try {
							  pid = c.getString("pid");
			              } catch (JSONException ex) {
			                  ex.printStackTrace();
			                  pid ="No Details";
			              }
						  String epNo = "";
						  try {
							  epNo = c.getString("epNo");
			              } catch (JSONException ex) {
			                  ex.printStackTrace();
			                  epNo ="No Details";
			              }
						  String title = "";
						  try {
							  title = c.getString("title");
			              } catch (JSONException ex) {
			                  ex.printStackTrace();
			                  title ="No Details";
			              }
						  String pg = "";
						  try {
							  pg = c.getString("pg");
			              } catch (JSONException ex) {
			                  ex.printStackTrace();
			                  pg ="No Details";
			              }
						  String start_time = "";
						  try {
							  // The JSON keys start, ptyp and end are stored under columns of the
							  // same names; start_time, progType and end_time are only local
							  // names.
							  start_time = c.getString("start");
			              } catch (JSONException ex) {
			                  ex.printStackTrace();
			                  start_time ="No Details";
			              }
						  String progType = "";
						  try {
							  progType = c.getString("ptyp");
			              } catch (JSONException ex) {
			                  ex.printStackTrace();
			                  progType ="No Details";
			              }
						  String fr = "";
						  try {
							  fr = c.getString("fr");
			              } catch (JSONException ex) {
			                  ex.printStackTrace();
			                  fr ="No Details";
			              }
						  String end_time = "";
						  try {
							  end_time = c.getString("end");
			              } catch (JSONException ex) {
			                  ex.printStackTrace();
			                  end_time ="No Details";
			              }

						// Populate the row values
						ContentValues values = new ContentValues();
						values.put("chan", chan);
						values.put("cat", cat);
						values.put("pgid", pgid);
						values.put("npg", npg);
						values.put("seriesid", seriesid);
						values.put("pid", pid);
						values.put("epNo", epNo);
						values.put("title", title);
						values.put("pg", pg);
						values.put("start", start_time);
						values.put("ptyp", progType);
						values.put("fr", fr);
						values.put("descr", descr);
						values.put("end", end_time);
						
						long rowId = database.insert("programs", null, values );
		                // insert returns -1 on failure, and that is turned into an exception so
		                // the catch below rolls back every program row and returns false; for
		                // example, a failure at row 500 of 1000 keeps the old table intact.
		                if(rowId <= 0) {
		                  throw new SQLException("Failed to insert row into table PROGRAMS");
		                }
					}// END: json Array

					// Set transaction successful in try block
					database.setTransactionSuccessful();
				}
				catch(Exception ex){
					ex.printStackTrace();
					ret = false;
					Log.e("PROGRAMS ASYNCTASK", "Error", ex);
				}
			}
		}finally {
			if(database!=null && database.isOpen())
				database.endTransaction();
		}
		return ret;      
	}//END: fetchProgramData

	@Override
	protected void onPostExecute(Boolean result) {
		System.out.println("RefreshData Async Retrieving the System Configuration, onPostExecute...");
		try{
				// The delegate is told whether or not the dialog is still showing.
				if(mProgressDlg != null && mProgressDlg.isShowing()){
					mProgressDlg.dismiss();
				}
	        	// Called on the UI thread with doInBackground's result; an exception from the
	        	// dialog or the delegate, including a null delegate, is caught and printed, not
	        	// rethrown.
	        	delegate.RefreshEPGDataFromServerFinished(result);
		}catch(Exception x){
				System.out.println(x.getMessage());
		}	
	}

	/**
	 * Implemented by the caller to learn when the refresh ended and whether both tables were replaced.
	 */
	public interface	AsyncResponse	{
		/**
		 * Invoked from onPostExecute on the UI thread.
		 */
		void RefreshEPGDataFromServerFinished(boolean success);
	}
}
