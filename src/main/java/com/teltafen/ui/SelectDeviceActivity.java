/*
 * Fetches the user's devices from a server, lists them and stores them in the local
 * connecteddevices table. onCreate binds the views, starts RequestDevicesAsyncTask and attaches a
 * SimpleAdapter over deviceList. The task clears the table and posts the session's credentials to
 * a validate URL built from the Config prefix and the session IP. It then adds rows to deviceList,
 * inserts them into the table and saves session values, and the activity stores the "b" value in
 * deviceUUID. onPostExecute either refreshes the list and opens FillDBActivity with deviceUUID, or
 * shows the error text; tapping a row or the connect button also starts an activity when online.
 */
package com.teltafen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;
import com.teltafen.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectDeviceActivity extends Activity {
	private HttpResponse httpResponse;
	private String resultJson;
	private Handler handler;
	private TextView descriptionTextView;
	private ListView listView;
	private ArrayAdapter<String> arrayAdapter;
	ArrayList<String> devicesList;
	private ProgressBar progressBar;
	private Button connectBtn;
	private SQLiteHelper dbHelper;
	/**
	 * Set from the response's "b" field in postInitData and sent as the "uuid" extra when the
	 * request succeeds.
	 */
	private String deviceUUID;
	private RelativeLayout relativeLayout;
	private SimpleAdapter simpleAdapt;
	/**
	 * Rows have keys "device" (label shown) and "id" (uuid). The background task adds to this same
	 * instance that the adapter reads, so new rows show once onPostExecute notifies the adapter.
	 */
	List<HashMap<String, String>> deviceList = new ArrayList<HashMap<String, String>>();
	String bUuid;
	ProgressDialog progressDialog;
	/**
	 * Read once in onCreate and used as the host part of the validate URL.
	 */
	private String ip;
	private SessionManager session;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("SelectDeviceActivity::onCreate");
		setContentView(R.layout.select_device_activity);
		dbHelper = SQLiteHelper.getInstance(this.getApplicationContext());
		devicesList = new ArrayList<String>();
		relativeLayout = (RelativeLayout) findViewById(R.id.relMain);
		listView = (ListView) findViewById(R.id.listView);
		progressBar = (ProgressBar) findViewById(R.id.progressBarThumb);
		listView.setTextFilterEnabled(true);
		descriptionTextView = (TextView) findViewById(R.id.description);
		
		session = new SessionManager(getApplicationContext());
		// Must be read before the task starts below, because postInitData concatenates ip into the
		// request URL.
		ip = session.getIpAddress();
		
		connectBtn = (Button) findViewById(R.id.connectBtn);
		connectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The connect button opens VideoController only when a network is connected or
				// connecting; otherwise it shows a toast.
				if (isOnline()) {
					System.out.println("connectBtn Clicked");
					Intent i = new Intent(SelectDeviceActivity.this,VideoController.class);
					startActivity(i);
				} else {
					Toast.makeText(getApplicationContext(),"You are not connected to internet. ", Toast.LENGTH_LONG).show();
				}
			}
		});

		// GET DEVICES FROM SERVER
		RequestDevicesAsyncTask asyncHttpPost = new RequestDevicesAsyncTask();
		// The task runs before the adapter is created below; it still works because the adapter
		// wraps the same deviceList object the task fills.
		asyncHttpPost.execute();

		// Set list adapter
			listView.setAdapter(null);
			// Only the "device" value of each row is bound, to the description view of
			// listview_layout.
			simpleAdapt = new SimpleAdapter(this, deviceList,
					R.layout.listview_layout, new String[] { "device", "" },
					new int[] { R.id.description, R.id.categoryTxtView});
			listView.setAdapter(simpleAdapt);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// The "id" entry holds the device uuid parsed from the server, forwarded to
					// FillDBActivity as the "uuid" extra.
					String uuid = ((HashMap<String, String>) simpleAdapt.getItem(position)).get("id");
					if (isOnline()) {
						Intent i = new Intent(SelectDeviceActivity.this,FillDBActivity.class);
						i.putExtra("uuid", uuid);
						startActivity(i);
					} else {
						Toast.makeText(getApplicationContext(),"You are not connected to internet. ", Toast.LENGTH_LONG).show();
					}
				}
			});


	}

	/**
	 * Returns false when there is no active network (null NetworkInfo) or it is neither connected
	 * nor connecting.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	// DELETE CACHE FOLDER
	public static void deleteCache(Context context) {
		try {
			// Any exception while clearing the cache is swallowed, so callers get no signal of
			// failure.
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes depth-first: children are removed before their parent, and the first failed child
	 * deletion stops the walk and returns false. A plain file skips the loop and is deleted
	 * directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Takes no input and returns either "success" or a user-facing error message, which
	 * onPostExecute branches on.
	 */
	private class RequestDevicesAsyncTask extends
			AsyncTask<Void, Integer, String> {
		
		String msg = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("RequestDevicesAsyncTask", "onPreExecute");
			// Hidden again in both branches of onPostExecute.
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("RequestDevicesAsyncTask", "onPostExecute " + result);
			// Any result other than "success" (case-insensitive) is treated as an error message
			// and shown in the description view and a toast.
			if (result.equalsIgnoreCase("success")) {
				// Rows were added on the background thread, so the adapter must be notified to
				// display them.
				simpleAdapt.notifyDataSetChanged();
				listView.setAdapter(simpleAdapt);
				listView.invalidateViews();

				progressBar.setVisibility(View.INVISIBLE);
				
				if (isOnline()) {
					Intent i = new Intent(SelectDeviceActivity.this,FillDBActivity.class);
					i.putExtra("uuid", deviceUUID);
					startActivity(i);
				} else {
					Toast.makeText(getApplicationContext(),"You are not connected to internet. ", Toast.LENGTH_LONG).show();
				}
			} else {
				progressBar.setVisibility(View.INVISIBLE);
				descriptionTextView.setText(result);
				Toast.makeText(getApplicationContext(), result,Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return postInitData();
		}

		public String postInitData() {
			// The result stays "success" unless an exception is caught, the status is not 200 or
			// the body is empty or unparseable; the caller then opens FillDBActivity with whatever
			// deviceUUID holds, or else shows the result as an error.
			String result = "success";

			Log.d("RequestDevicesAsyncTask", "postInitData starting...");
			// The table is emptied before the request, so after a failed request it stays empty
			// and after a success it holds only this response's rows.
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			String deleteSQL = "DELETE " + " FROM " + "connecteddevices";
			database.execSQL(deleteSQL);
			// The session map supplies the device key, account id and password under keys "d", "a"
			// and "p".
			HashMap<String, String> user = session.getUserDetails();
			String deviceKey = user.get("d");
			String accountId = user.get("a");
			String password = user.get("p");
			Log.d("RequestDevicesAsyncTask", "Validate: " + deviceKey + ", "
					+ accountId);

			JSONObject json = new JSONObject();
			org.apache.http.client.HttpClient httpclient = Utilities.getNewHttpClient();
			org.apache.http.client.methods.HttpPost httppost = new org.apache.http.client.methods.HttpPost(
					Config.getInstance().getUrlPrefix() + ip + "/validate/log/?");
			Log.d("RequestDevicesAsyncTask", "Validate http " + Config.getInstance().getUrlPrefix() + ip + "/validate/log/?");
			HttpEntity entity;
			InputStream instream;
			try {
				List<org.apache.http.NameValuePair> nameValuePairs = new ArrayList<org.apache.http.NameValuePair>();
				nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(
						"a", accountId));
				nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(
						"p", password));
				nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(
						"d", deviceKey));
				nameValuePairs.add(new org.apache.http.message.BasicNameValuePair(
						"vd", "cdnanywhere"));

				// Sends the three session values plus the fixed "vd" field as a form-encoded body.
				httppost.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(
						nameValuePairs));
				httpResponse = httpclient.execute(httppost);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// For any non-200 status the body is not read and the download error message is
				// returned.
				if (statusCode == 200) {
					Log.d("JSON",
							"JSON HTTP REQUEST Result -> " + statusCode);
					entity = httpResponse.getEntity();

					// With no entity nothing is parsed and the result stays "success".
					if (entity != null) {
						instream = entity.getContent();
						resultJson = Utilities.convertStreamToString(instream);
						Log.d("JSON",
								"JSON Result from Selected Device Activity -> " + resultJson);
						
						try {
							// If parsing fails, json stays the empty object created earlier, so
							// the optString calls below yield empty strings and no devices are
							// read; the result then reports the error.
							json = new JSONObject(resultJson);
						} catch (JSONException e) {
							e.printStackTrace();
							result = "Select Device Error, Please Try again";
						}
						
						// If reading the stream throws, the IOException handler below sets the
						// network error message instead.
						instream.close();
						
						String userID = null;
						try {
							// A "noreg" status clears the ipreferences file, marks the session as
							// deleted, schedules MainActivity and ends the process. System.exit
							// means nothing after it runs. Catching Throwable lets parsing
							// continue if this block fails.
							String deviceStatus = json.optString("status");
							if(deviceStatus.equals("noreg")){
						    	getApplicationContext().getSharedPreferences("ipreferences", Context.MODE_PRIVATE).edit().clear().commit();
								session.createdDeleteRegistered("delete");
								msg="delete";
								
								// Restart the app shortly after exiting
								Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
								int mPendingIntentId = 123456;
								PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
								AlarmManager mgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
								// The RTC alarm fires 100 ms after the current wall-clock time;
								// FLAG_CANCEL_CURRENT replaces any pending intent with the same
								// request code.
								mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
								System.exit(0);
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
						
						try {
							// "bs" maps arbitrary keys to device objects. A missing ASSETID,
							// STATUS, STBID, DEVICETYPE or uuid makes getString throw, which is
							// caught below and ends the loop, keeping the rows already added.
							if (json.has("bs")) {
								JSONObject devices = json.getJSONObject("bs");
								try {
									HashMap<String, String> map = new HashMap<String, String>();
									Iterator<?> keys = devices.keys();
									int idx = 0;
								
									while (keys.hasNext()) {
										// idx counts every entry, not just listed ones, so the
										// third entry with no DESCRIPTION is named "Device 3" even
										// if earlier entries were skipped.
										idx++;
										
										String key = (String) keys.next();
										JSONObject innerJObject = devices
												.getJSONObject(key);

										String assetid = innerJObject
												.getString("ASSETID");
										String status = innerJObject
												.getString("STATUS");

										String stbid = innerJObject
												.getString("STBID");
										System.out.println("STBID: " + stbid);
										
										String description;
										try {
											description = innerJObject.getString("DESCRIPTION");
											
										} catch (Throwable e) {
										
											//To make sure you have different names of devices
											//When you don't have description
											description = "Device " + idx;
										}
										String devicetype = innerJObject
												.getString("DEVICETYPE");
										String uuid = innerJObject
												.getString("uuid");
										Log.d("DEVICE NAMES", "DESCRIPTION = "
												+ description + " type = "
												+ devicetype + " uuid = "
												+ uuid);

										// Only entries whose DEVICETYPE is "1" are listed and
										// stored; all others are skipped.
										if (devicetype.equals("1")) {
											map = new HashMap<String, String>();
											map.put("device", description);
											map.put("id", uuid);
											deviceList.add(map);
											// Each row gets its own transaction. If the insert
											// throws, endTransaction rolls back just that row,
											// while the list entry added above remains.
											database.beginTransaction();
											try {
												ContentValues values = new ContentValues();
												values.put(
														"assetid",
														assetid);
												values.put(
														"status",
														status);
												values.put(
														"stbid",
														stbid);
												values.put(
														"description",
														description);
												values.put(
														"devicetype",
														devicetype);
												values.put(
														"uuid",
														uuid);
												database.insert("connecteddevices",null, values);
												database.setTransactionSuccessful();

											} catch (Exception e) {
												e.printStackTrace();
												
												Log.e("Insert Connected Device","Error", e);
											} finally {
												database.endTransaction();
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							} else {
								System.out.println("No bs");

							}
							
							String bUUID = json.optString("b");
							Log.d("JSON", "bUUID -> " + bUUID);

							// Overwritten from "b" whether or not "bs" was present, and this is
							// the value FillDBActivity receives on success.
							deviceUUID = bUUID;

							String sid = json.optString("sid");
							Log.d("JSON", "sid -> " + sid);

							String bid = json.optString("ass");
							Log.d("JSON", "bid -> " + bid);

							// userID stays null unless "su" is present, and is then passed as null
							// to createPocketTvRegValues.
							if (json.has("su")) {
								userID = json.optString("su");
								Log.d("JSON", "su -> " + userID);
							}

							String fname = json.optString("fname");
							Log.d("JSON", "fname -> " + fname);
							String lname = json.optString("lname");
							Log.d("JSON", "lname -> " + lname);
							String dname = json.optString("dname");
							Log.d("JSON", "dname -> " + dname);

							session.createDeviceInfo(fname, lname, dname);
							
							session.createPocketTvRegValues(sid, bid, userID);
							      
							try {
								// getJSONObject throws when "provider" is missing; the catch below
								// leaves the stored title and logo unchanged.
								JSONObject provider = json.getJSONObject("provider");
								if(provider.has("t")){
									String title = provider.getString("t");
									session.setProviderTitle(title);
								}
								if(provider.has("lg")){
									String logo = provider.getString("lg");
									session.setProviderLogo(logo);
									System.out.println("Select Device setting logo to :" + logo);
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					Log.d("SELECT_DEVICE_ACTIV", "A problem occured while trying to download your Devices. -> " + statusCode);
					result = "A problem occured while trying to download your Devices.";
				}
			} catch (org.apache.http.client.ClientProtocolException e) {
				e.printStackTrace();
				result = "Network Error, Please Try again";
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("SELECT_DEVICE_ACTIVITY", "Host Connect Exception "+ e.getMessage());
				result = "Network Connection Error, Please Try again";
			} catch (Exception x) {
				Log.d("SELECT_DEVICE_ACTIV", "Exception " + x.getMessage());
				result = "Select Device Error, Please Try again";
			}
			return result;
		}

	}
}
