/*
 * Builds the program guide rows from channel rows. Each row's program string is split into one
 * tile per program, and each tile opens a dialog with four actions: tune the channel, ask the box
 * to record the program, ask it to record the series, or search IMDb in a WebView. Tuning builds a
 * playlist URL from the row, saves it to the local history table and passes it to the hosting
 * VideoController. The record actions first write the request URL and its values into adapter
 * fields, then start a background task that reads those fields. The task's onPostExecute shows
 * whatever text is left in resultJson.
 */
package com.teltafen.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;
import com.teltafen.ui.VideoController;
import com.teltafen.utils.SessionManager;
import com.teltafen.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Adapter for the program guide: each row is a channel, shown as a horizontally scrolling strip
 * with one tappable tile per program. Row fields used here are [0] channel number, [1] channel
 * name, [2] host part of the stream URL, [3] the '\u00ac'-joined program list, [4] the recording id and
 * [7] the image URL.
 */
public class ProgramListEpgGuide extends BaseAdapter{

	private Context context;
	/**
	 * Rows indexed by adapter position. A null array gives an empty list through getCount.
	 */
	private String[][] lis;
	private LayoutInflater inflater;

	SessionManager session;
	String uuid;
	/**
	 * Read once at construction. It is the prefix of every stream and recording URL, and it also
	 * decides whether a row's image URL is shown.
	 */
	private String urlPrefix = Config.getInstance().getUrlPrefix();
	/**
	 * Written by a recording task on its background thread and read by that task's onPostExecute
	 * on the UI thread. Both task types share it.
	 */
	private String resultJson;
	private HttpResponse httpResponse;
	/**
	 * Set by the record click handlers just before a task is started, and read when the task runs.
	 */
	private String recordRequest;
	private String mPid;
	private String mStart;
	private String mEnd;
	private String mChan;
	private String titleToRec;
	private Activity activity;

	/**
	 * Holds the inflated title and image views. getView replaces title with a new TextView for
	 * each program, so after the loop it points at the last tile of the row.
	 */
	protected class ViewHolder {
		TextView title;
		HorizontalScrollView hr;
		ImageView image;
	}

	// constructor
	public ProgramListEpgGuide(Context c, String[][] li, String cookie) {
		// The context must be a VideoController, because the tune action and playVideoURL cast it
		// to one. uuid becomes the box cookie for single recordings.
		context = c;
		lis = li;
		uuid = cookie;
	}

	public int getCount() {
		return (lis == null) ? 0 : lis.length;
	}

	public Object getItem(int position) {
		// Returns the position itself, not the row array.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The returned view is always a fresh HorizontalScrollView, so the inflated item layout is
	 * only used to hold the image, which is moved into the row when it has an image URL. Recycled
	 * views therefore never skip the rebuilding work.
	 */
	public View getView(final int position, View view, ViewGroup viewgroup) {

		ViewHolder holder;

		// view null, brand new
		if (view == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.gridview_item_epg, null);

			holder.title = (TextView) view.findViewById(R.id.textViewChannel);
			holder.image = (ImageView) view.findViewById(R.id.goBackimageView);
			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		// A new scroll view is built on every call, whether or not a view was recycled.
		final HorizontalScrollView hr = new HorizontalScrollView(this.context);

		LinearLayout row = new LinearLayout(context);

		row.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		String phrase = lis[position][3].toString();
		final String imgUrl = lis[position][7].toString();
		// programs are separated by '\u00ac' (the guide query's separator), each one as
		// title^start{end~descr`seriesId}cat+pid
		StringTokenizer st2 = new StringTokenizer(phrase, "\u00ac");
		while (st2.hasMoreElements()) {
			String mixed = st2.nextElement().toString();
			// indexOf returns -1 when a marker is missing, and the substring calls below then
			// throw. That exception leaves getView.
			int idxOfTitle = mixed.indexOf("^");
			int idxOfStartTime = mixed.indexOf("{");
			int indexOfSeriesId = mixed.indexOf("`");
			int idxOfEndTime = mixed.indexOf("~");
			// Example: "News^1700000000{1700003600~x`55}News+p1" gives title "News", start "1700000000",
			// end "1700003600" and seriesId "55".
			final String title = mixed.substring(0, idxOfTitle);
			final String startTime = mixed.substring(idxOfTitle + 1,
					idxOfStartTime);

			final String endTime = mixed.substring(idxOfStartTime + 1,
					idxOfEndTime);
			try {
				if (mixed.substring(idxOfEndTime + 1, indexOfSeriesId).equals("null")) {
				}
			} catch (Exception e) {
			}

			// The series id runs from '`' to the '}' that starts cat+pid.
			final String seriesId = mixed.substring(indexOfSeriesId + 1, mixed.indexOf("}", indexOfSeriesId));

			int offset = 0;
			TimeZone tz = TimeZone.getDefault();
			int tzOffset = tz.getRawOffset();
			offset = tzOffset / 1000;
			// convert seconds to milliseconds
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
			long start = Long.parseLong(startTime);
			String ampm = sdf.format(new Date(start * 1000));

			// With row values "5" and "News" and title "Evening", the text renders "5 News" on the
			// first line and "Evening" in yellow on the second.
			holder.title = new TextView(context);
			String text = lis[position][0].toString() + " " + lis[position][1].toString()
					+ "<br>" + "<font color='yellow'>" + title;

			holder.title.setText(Html.fromHtml(text),
					TextView.BufferType.SPANNABLE);

			holder.title.setTextColor(Color.parseColor("#ffffff"));
			holder.title.setPadding(8, 20, 8, 15);
			holder.title.setBackgroundColor(Color.parseColor("#000000"));
			holder.title.setTextSize(18.f);

			// The width is in pixels and the line count is fixed at 8, so every tile has the same
			// size whatever the title length.
			holder.title.setWidth(500);
			holder.title.setLines(8);
			holder.title.setGravity(Gravity.LEFT);

			//set remote imageview
			// put at the head of the row; it leaves the row it was in (inflated or recycled) first
			if(imgUrl.contains(urlPrefix)){
				// This runs once per program. On later passes the image's parent is already row,
				// so it is removed and put back at index 0 each time.
				UrlImageViewHelper.setUrlDrawable(holder.image,imgUrl);
				((ViewGroup) holder.image.getParent()).removeView(holder.image);
				row.addView(holder.image, 0);
			}
			
			// This is for showing Dialogbox and send request to box
			OnClickListener makeListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The parent is row, and child 0 is the image or the first program tile,
					// not necessarily the one that was clicked. Its tag is never set, so the
					// value read is unused.
					LinearLayout ll =(LinearLayout)v.getParent();
					View tv = ll.getChildAt(0);

					Integer tag = (Integer) tv.getTag();
					// Each tile click builds a new dialog. The four action handlers close over
					// this tile's title, times, series id and row position.
					final Dialog dialog = new Dialog(v.getContext());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.programguide_dlg);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
					dialog.setTitle("Title");
					TextView programTitle = (TextView) dialog.findViewById(R.id.textViewTime);
					programTitle.setText(title);
					Log.d("PROGRAM_LIST_ADAPTER", "@OnClick Title -> " + title);

					TextView tuneTxt = (TextView) dialog.findViewById(R.id.tuneTxt);
					TextView recordTxt = (TextView) dialog.findViewById(R.id.recordTxt);
					TextView seriesRecTxt = (TextView) dialog.findViewById(R.id.seriesRecTxt);
					TextView imdbTxt = (TextView) dialog.findViewById(R.id.imdbInfoTxt);

					tuneTxt.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// For row values [2]="host" and [0]="5", path is urlPrefix +
							// "host/live/smil:5.smil/playlist.m3u8?bcod=" + VideoController.uuid.
							String HTTP = urlPrefix;
							String SMIL = "/live/smil:";
							String BCOD = ".smil/playlist.m3u8?bcod=";
							String path = HTTP + lis[position][2].toString() + SMIL                                    	
									+ lis[position][0].toString()+ BCOD + VideoController.uuid;
							Log.d("Program Guide", "Select Channel and Insert in History: " + HTTP
									+ lis[position][2].toString() + SMIL + lis[position][0].toString());

							// The history row stores the channel number in both channumb and img,
							// and the stream host in extra2.
							insertSelectedItemToHistory("channel",
									title,
									path, 
									lis[position][1].toString(),
									lis[position][0].toString(), 
									lis[position][0].toString(),
									"",
									lis[position][2].toString());

							playVideoURL(path);
							((VideoController) context).markChannel(lis[position][0].toString());

							// Closes both the program dialog and VideoController's guide dialog
							// before the channel info is shown.
							dialog.dismiss();
							VideoController.programGuideDialog.dismiss();

							VideoController.fromBottomLayout.setVisibility(View.GONE);
							VideoController.progressBar.setVisibility(View.VISIBLE);
							VideoController.mChannelInfo.setVisibility(View.VISIBLE);
							VideoController.mChannelInfo.setText("Channel: " + lis[position][0].toString() + " " + 
														lis[position][1].toString());
						}
					});

					recordTxt.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// startTime and endTime are the second-based values from the program
							// token. Appending "000" turns "1700000000" into "1700000000000"
							// without arithmetic.
							long start = Long.valueOf(startTime).longValue();
							long end = Long.valueOf(endTime).longValue();
							// the box expects milliseconds
							mStart = String.valueOf(start) + "000";
							mEnd = String.valueOf(end) + "000";
							// The pid comes from row field [4], the same for every program in the
							// row, not from the program token.
							mPid = lis[position][4].toString();
							mChan = lis[position][0].toString();

							titleToRec = title;
							Log.d("PROGRAM_LIST_ADAPTER", "@REC Title -> " + title + 
									" startTime -> " + startTime + " endTime -> " + endTime +
									" titleToRec -> " + titleToRec);
							recordRequest = urlPrefix + VideoController.ip +"/npvr/rec/" + mPid + "/" + mStart +
									"/" + mChan +"/" + mEnd + "/";
						
							RequestRecordingAsyncTask asyncHttpPost = new RequestRecordingAsyncTask();
							asyncHttpPost.execute();
							dialog.dismiss();
						}
					});

					// Record Series Button (Click)
					seriesRecTxt.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The layout is /npvr/srec/<channel>/<seriesId>/123/<channel>/. The
							// channel number appears at both ends.
							recordRequest = urlPrefix + VideoController.ip +"/npvr/srec/" + lis[position][0].toString() + "/" +
									seriesId + "/"  + "123/" + lis[position][0].toString();

							RequestSeriesRecordingAsyncTask asyncHttpPost = new RequestSeriesRecordingAsyncTask();
							asyncHttpPost.execute();

							dialog.dismiss();
						}
					});

					// open WebView here
					// IMDB Information Here
					imdbTxt.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A separate full-screen dialog. The program dialog stays open beneath
							// it.
							final Dialog dialog = new Dialog(v.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
							
							LayoutInflater layoutInflater 
							= (LayoutInflater)v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							
							View layout = layoutInflater.inflate(R.layout.imdb_dialog, null);
							dialog.setContentView(layout);
							dialog.setTitle("IMDB");

							ImageView dialogButton = (ImageView) layout.findViewById(R.id.closeButton);

							final WebView webView = (WebView) layout.findViewById(R.id.webView);
							// MyBrowser keeps followed links inside this WebView.
							webView.setWebViewClient(new MyBrowser());

							webView.getSettings().setLoadsImagesAutomatically(true);
							webView.getSettings().setJavaScriptEnabled(true);
							webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
							// Uri.encode percent-encodes the title, so spaces and symbols in it
							// stay within the q parameter.
							webView.loadUrl("http://www.imdb.com/find?q=" + Uri.encode(title));
							dialogButton.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});

							dialog.show();
						}
					});

					dialog.show();
				}
			};

			holder.title.setOnClickListener(makeListener);
			row.addView(holder.title);
		}
		hr.addView(row);
		view = hr;
		view.setTag(holder);
		return view;
	}

	private class MyBrowser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the URL means the WebView handles every link itself,
			// instead of passing it to another app.
			view.loadUrl(url);
			return true;
		}
	}

	// Asynchronous task that handles the POST call for recording a program.
	private class RequestRecordingAsyncTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPostExecute(String result) {
			// context must be able to host a dialog when the task finishes.
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.recordings_info_dlg);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			TextView recordTxt = (TextView) dialog.findViewById(R.id.recordTxt);
			// resultJson is the success text only on HTTP 200 with a body, else the failure text.
			recordTxt.setText(resultJson);

			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			postRecInitData();
			return null;
		}

		public void postRecInitData() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Shown unless a 200 answer below replaces it, so a failure never shows an earlier success.
			resultJson = "Recording request failed";

			// Sent as a url-encoded form field named "title". Surrounding whitespace is trimmed
			// first.
			params.add(new BasicNameValuePair("title", titleToRec.trim()));

			Log.d("RECORD SERIES", "titleToRec --> " + titleToRec);
			Log.d("RECORD SERIES", recordRequest+"?");
			
			HttpParams httpParams = new BasicHttpParams();
			
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpPost request = new HttpPost(recordRequest+"?");

			// Uses the cookie given to the constructor, unlike the series task, which uses
			// VideoController.uuid.
			request.addHeader("Cookie","box="+ uuid);
			 		
			try {
				// If encoding fails, the request goes out without a body.
				request.setEntity(new UrlEncodedFormEntity(params));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();

				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Success text is set only for status 200 with a non-null entity. The body is
				// opened and closed without being read.
				if (statusCode == 200) {
					Log.d("RECORDING", "REC JSON Result -> " + statusCode);

					if (entity != null) {
						InputStream instream = entity.getContent();

						resultJson = "Added to recorded list.";
						Log.d("JSON", "JSON Result -> " + resultJson);
						instream.close();
					}
				} else {
					Log.d("RECORDING",
							"RECORDING JSON HTTP ERROR REQUEST Result -> "
									+ statusCode);
				}

			} catch (ClientProtocolException e) {
				// Network or protocol failures leave the failure text set above.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This task sends the series-recording GET and shows the raw response body.
	 */
	private class RequestSeriesRecordingAsyncTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected void onPostExecute(String result) {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.recordings_info_dlg);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			TextView recordTxt = (TextView) dialog.findViewById(R.id.recordTxt);
			recordTxt.setText(resultJson);

			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			postInitData();
			return null;
		}

		public void postInitData() {
			JSONObject jsonObject = new JSONObject();
			// Reset before every request, so a failed call never shows the previous call's body.
			resultJson = "Recording request failed";

			HttpClient httpclient = Utilities.getNewHttpClient();

			HttpGet httpget = new HttpGet(recordRequest);
			// The cookie comes from VideoController.uuid, not the uuid passed to this adapter.
			httpget.addHeader("Cookie", "box=" + VideoController.uuid);

			try {
				httpResponse = httpclient.execute(httpget);

				HttpEntity entity = httpResponse.getEntity();

				// Any status code with a body shows that body, so an error page from the box is
				// displayed as-is.
				if (entity != null) {
					// A Simple JSON Response Read
					InputStream instream = entity.getContent();
					resultJson = Utilities.convertStreamToString(instream);

					Log.d("JSON RECORD", "JSON RECORDING Result -> " + resultJson);
					// Closing the input stream will trigger connection release
					instream.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// database helper setup
	private SQLiteHelper dbHelper;
	// Saves the selected channel to the history table.
	private void insertSelectedItemToHistory(String category,
			String title, String url, String channame, 
			String channumb, String img, 
			String extra1, String extra2) {
		// The helper's getInstance is called on each insert. This local variable hides the field
		// of the same name.
		SQLiteHelper dbHelper = SQLiteHelper.getInstance(context);
		dbHelper.getWritableDatabase();
		SQLiteDatabase sdDatabase = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("category", category);
		values.put("title", title);
		values.put("url", url);
		values.put("channame", channame);
		values.put("channumb", channumb);
		values.put("img", img);
		values.put("extra1", extra1);
		values.put("extra2", extra2);

		// The insert runs in a transaction. endTransaction in the finally block commits only if
		// setTransactionSuccessful was reached, and otherwise rolls back.
		sdDatabase.beginTransaction();
		try {
			// insert reports most SQL errors by returning -1 rather than throwing, so such a
			// failure still reaches setTransactionSuccessful.
			sdDatabase.insert("history", null, values);
			sdDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ClearHistory", "Error", e);
		} finally {
			if (sdDatabase != null) {
				sdDatabase.endTransaction();
			}

		}
	}
	
	/**
	 * Delegates to the hosting activity. A context that is not a VideoController throws
	 * ClassCastException here.
	 */
	public void playVideoURL(String URI) {
		((VideoController) context).playVideoURL(URI);
	}
}
