/*
 * Builds one horizontally scrolling row per channel for a program guide list, and turns each
 * program in that row into a tappable label that opens an action dialog. Each channel is a row of
 * the string table passed in, and column 3 packs every program of that channel into one string
 * that getView splits and parses. The dialog's actions tune the channel through the hosting
 * VideoController and log it to the history table, send single or series recording requests on
 * background tasks, or open an IMDb search in a full-screen web view. The recording tasks read the
 * request URL and title from adapter fields set just before they start, and both write their
 * outcome to one shared result field that is shown when they finish.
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
import android.widget.TextView.BufferType;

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
 * Adapts a two-dimensional string table with one row per channel, of which getView reads columns 0
 * to 4 and 7. The context must be a VideoController, because tuning, playback and channel marking
 * cast it to that class.
 */
public class ProgramListAdapter extends BaseAdapter {
	private Context context; // constructor parameter
	private LayoutInflater inflater;
	/**
	 * Indexed [row][column]: column 0 is the channel number used in URLs and labels, 1 is shown
	 * beside it, 2 follows the prefix in the live URL, 3 is the packed program list, 4 is the
	 * first path part of a recording request and 7 is the image URL.
	 */
	private String[][] lis;
	/**
	 * Read once from the Config singleton when the adapter is created; it starts every request URL
	 * and also decides whether a row's image is loaded.
	 */
	private String urlPrefix = Config.getInstance().getUrlPrefix();
	private HttpResponse httpResponse;
	/**
	 * Message shown by whichever recording task finishes; both tasks write it, so two requests in
	 * flight at once share this one field.
	 */
	private String resultJson;
	/**
	 * These fields carry one record click's values to RequestRecordingAsyncTask instead of task
	 * parameters; each click overwrites them before the task starts.
	 */
	private String mStart;
	private String mEnd;
	private String mPid;
	private String mChan;
	/**
	 * Set by both the record and series-record clicks just before their task runs; the tasks read
	 * it in the background.
	 */
	private String recordRequest;
	private String titleToRec;
	/**
	 * Box id sent as a cookie by the single-program recording; the tune URL and the series request
	 * use VideoController.uuid instead.
	 */
	String uuid;
	SessionManager session;
	private SQLiteHelper dbHelper;
	private Activity activity;
	
	/**
	 * Throws ClassCastException if the context is not a VideoController.
	 */
	public void playVideoURL(String url) {
		((VideoController) context).playVideoURL(url);
	}

	/**
	 * Stores references only. A null table makes getCount report zero rows, so getView is then
	 * never asked for one.
	 */
	public ProgramListAdapter(Context context, String[][] liCH, String uuid) {
		// Save a reference to the context in a member variable
		this.context = context;
		// Now assign the items array into a member variable
		this.lis = liCH;
		this.uuid=uuid;
	}

	/**
	 * Returns the number of cells in the view
	 */
	public int getCount() {
		return lis == null ? 0 : lis.length;
	}

	/**
	 * Returns the position itself as the item at that position
	 */
	public Object getItem(int position) {
		// The item is the boxed position, not the table row; callers index lis themselves.
		return position;
	}

	/**
	 * Returns the index provided as the position of the Object in the adapter
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Return a View that displays the data at the specified position in the
	 * data set...
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder is reused only for its image view: the returned view is always a new
		// HorizontalScrollView, so a recycled convertView contributes its tagged holder but is
		// never itself returned.
		ViewHolder viewHolder = null;
		if (convertView == null){
			viewHolder = new ViewHolder();
			// Inflation happens only when nothing is recycled; gridview_item supplies the text and
			// image views the holder keeps.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.gridview_item, null);
            viewHolder.title = (TextView) convertView.findViewById(R.id.textViewChannel);  
            viewHolder.image=(ImageView)convertView.findViewById(R.id.goBackimageView);
            convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
        }
		// A fresh scroll view and layout are made on every call; each program label goes into the
		// layout, and the layout into the scroll view.
		final HorizontalScrollView hr=new HorizontalScrollView(context);
		LinearLayout layout=new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	
		String mixEpg=lis[position][3].toString();
		String imgUrl=lis[position][7].toString();
		
		
		/** Getting a generic token and the delimiter **/
     	StringTokenizer st2 = new StringTokenizer(mixEpg,"\u00ac"); 
     	
     	/** Looping through the EPG entries separated by "\u00ac" (the programs query's separator) **/
     		while ( st2.hasMoreElements() ) 
     		{
    			// StringTokenizer skips empty tokens, so repeated separators add no labels, and an
    			// empty column 3 gives a row with no labels at all.
    			String mixed = st2.nextElement().toString();
    			
    			/** Each entry has the form title^start{end~description`seriesId **/
    			int idxOfTitle = mixed.indexOf("^");
    			// For example "Talk^600{900~Live`7" gives title "Talk", start "600", end "900",
    			// description "Live" and seriesId "7". Only the first occurrence of each marker
    			// counts; a missing ^, { or ~ yields -1 and the substring calls for title and
    			// times throw.
    			int idxOfStartTime = mixed.indexOf("{");
    			int indexOfSeriesId = mixed.indexOf("`");
    			int idxOfEndTime = mixed.indexOf("~");
    			
    			String title=mixed.substring(0, idxOfTitle);
    			String startTime=mixed.substring(idxOfTitle+1,idxOfStartTime);
    			String endTime=mixed.substring(idxOfStartTime+1,idxOfEndTime);
    			String description;
    			try{
    				// If the backquote is missing or comes before the tilde, this substring throws
    				// and the description falls back to empty text.
    				description=mixed.substring(idxOfEndTime+1,indexOfSeriesId);
    				if(description.equals("null")){
    					description="Not available";
    				}
    				
    			}catch(Exception e){
    				description="";
    			}
    			// With no backquote the index is -1, so seriesId takes the whole entry.
    			final String seriesId=mixed.substring(indexOfSeriesId+1,mixed.length());
    			
    			final TextView programLbl;
    			TimeZone timeZone = TimeZone.getDefault();
    			int rawOffset = timeZone.getRawOffset();
    			
    			// The start is seconds since the epoch and is multiplied by 1000 for Date, e.g.
    			// "600" becomes 600000 ms. It is formatted in the device's default time zone as a
    			// 12-hour time with AM or PM; a non-numeric start throws NumberFormatException.
    			Long mStartConverted = Long.parseLong(startTime);
        		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        		String formatedTtime = formatter.format(new Date(mStartConverted * 1000L));
        		
        		// A new TextView per program replaces the holder's title each time, so after the
        		// loop the holder points at the last program's label.
        		viewHolder.title=new TextView(context);
    			
        		// Html.fromHtml turns this into styled text: columns 0 and 1, the title in yellow,
        		// the start time, a blank line, then the description.
        		String textEpg=lis[position][0].toString()+" "+lis[position][1].toString()+"<br>"+"<font color='yellow'>"+title+"</font><br>"+formatedTtime+"<br><br>"+description;
        		viewHolder.title.setText(Html.fromHtml(textEpg), BufferType.SPANNABLE);
        		
			programLbl = viewHolder.title;
			programLbl.setTextColor(Color.parseColor("#ffffff"));
			programLbl.setPadding(8, 20, 8, 15);
			
			programLbl.setBackgroundColor(Color.parseColor("#000000"));
			programLbl.setTextSize(18);
			// A fixed 500-pixel width and eight lines keep the labels the same size as they sit
			// side by side in the horizontal layout.
			programLbl.setWidth(500);
			programLbl.setLines(8);
			programLbl.setGravity(Gravity.LEFT);
			// The image is only loaded, and put at the head of the row, when its URL contains the
			// configured prefix; it leaves the row it was in (the inflated or a recycled one) first.
			if (imgUrl.contains(urlPrefix)) {
				// UrlImageViewHelper fills the image asynchronously. Since this runs once per
				// program, the same image view is removed and put back at index 0 each time and
				// ends as the layout's first child.
				UrlImageViewHelper.setUrlDrawable(viewHolder.image, imgUrl);
				((ViewGroup) viewHolder.image.getParent()).removeView(viewHolder.image);
				layout.addView(viewHolder.image, 0);
			}
			// Each listener captures its own program's title, times and seriesId, plus the row
			// position, so tapping a label acts on that program.
			View.OnClickListener onListener = new OnClickListener() {
    			public void onClick(View v) {
    				
    				// This assumes the clicked label sits directly inside a LinearLayout, which
    				// holds because every label is added to the row layout below; child 0 may be the image.
    				LinearLayout ll = (LinearLayout)v.getParent();
                    View tv0 = ll.getChildAt(0);
                    Integer index = (Integer)tv0.getTag();
                    // Shows a dialog with four actions: tune, record this program, record the
                    // series, and look the title up on IMDb.
                    final Dialog dialog = new Dialog(v.getContext());
        			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        			dialog.setContentView(R.layout.programguide_dlg);
        			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        			dialog.setTitle("Title");
        			TextView txtText = (TextView) dialog
        					.findViewById(R.id.textViewTime);
        			txtText.setText(title);
        			TextView tuneTxt =(TextView) dialog.findViewById(R.id.tuneTxt);
        			TextView recordTxt =(TextView) dialog.findViewById(R.id.recordTxt);
        			TextView seriesRecTxt =(TextView) dialog.findViewById(R.id.seriesRecTxt);
        			TextView imdbTxt =(TextView) dialog.findViewById(R.id.imdbInfoTxt);
        			
        			tuneTxt.setOnClickListener(new OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					// With prefix P, column 2 "h" and column 0 "5" this gives P +
        					// "h/live/smil:5.smil/playlist.m3u8?bcod=" followed by the player's
        					// uuid.
        					String mUrl = urlPrefix
        							+ lis[position][2].toString()
        							+ "/live/smil:"
        							+ lis[position][0].toString()
        							+ ".smil/playlist.m3u8?bcod="
        							+ VideoController.uuid;
        					// Maps to history columns as: category "channel", the program title,
        					// the live URL, channame from column 1, channumb and img both from
        					// column 0, an empty extra1, and extra2 from column 2.
        					insertSelectedItemToHistory("channel", title, mUrl, lis[position][1].toString(),
							lis[position][0].toString(), lis[position][0].toString(), "", lis[position][2].toString());
        					// After playback starts, both this dialog and the guide dialog held by
        					// VideoController close, and the player's bottom layout is hidden
        					// while its progress bar and channel info are shown.
        					playVideoURL(mUrl);
        					((VideoController) context).markChannel(lis[position][0].toString());
        					dialog.dismiss();
        					 VideoController.programGuideDialog.dismiss();
        					VideoController.fromBottomLayout.setVisibility(View.GONE);
            				VideoController.progressBar.setVisibility(View.VISIBLE);
            				VideoController.mChannelInfo.setVisibility(View.VISIBLE);
            			    VideoController.mChannelInfo.setText("Channel: "+ lis[position][0].toString()+" "
                                    + lis[position][1].toString());
        					
        				}
        			});
        			recordTxt.setOnClickListener(new OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					long start = Long.valueOf(startTime);
        					long end = Long.valueOf(endTime);
        					
        					// Appending "000" turns seconds into milliseconds as text, e.g. 600
        					// becomes "600000".
        					mStart = String.valueOf(start)+"000";
        					mEnd=String.valueOf(end)+"000";
        					mPid=lis[position][4].toString();
        					mChan=lis[position][0].toString();
        					titleToRec=title;
        					// With pid "9", channel "5", start 600 and end 900 this ends in
        					// "/npvr/rec/9/600000/5/900000/".
        					recordRequest = urlPrefix
        							+ VideoController.ip + "/npvr/rec/" + mPid + "/" + mStart
        							+ "/" + mChan + "/" + mEnd + "/";
        					// The single-program recording posts the title using the adapter's
        					// uuid cookie.
        					RequestRecordingAsyncTask asyncHttpPost = new RequestRecordingAsyncTask();
        		            // The dialog closes without waiting; the result appears in a new
        		            // dialog once the task finishes.
        		            asyncHttpPost.execute();
        		            dialog.dismiss();
        				}
        			});
        			
        			seriesRecTxt.setOnClickListener(new OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					// The series request uses column 0 on both sides of the series id,
        					// with a literal 123 between them. It goes out as a GET.
        					recordRequest= urlPrefix
        							+ VideoController.ip + "/npvr/srec/"+lis[position][0].toString()+"/"+seriesId+"/123/"+lis[position][0].toString();
        					
        					// Runs the GET in the background and closes the action dialog at once.
        					RequestSeriesRecordingAsyncTask asyncHttpPost = new RequestSeriesRecordingAsyncTask();
        		            asyncHttpPost.execute();
        		            dialog.dismiss();
        				}
        			});
        			
        			
        			imdbTxt.setOnClickListener(new OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					
        					// This full-screen dialog shadows the action dialog's name; its close
        					// button dismisses only this one, leaving the action dialog open.
        					final Dialog dialog = new Dialog(v.getContext(),android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        					 LayoutInflater layoutInflater =
        					            (LayoutInflater)v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        					            View imdbLayout = layoutInflater.inflate(R.layout.imdb_dialog, null);
                       		        dialog.setContentView(imdbLayout);
                       		      	dialog.setTitle("IMDB");
                       		    	ImageView dialogButton = (ImageView) imdbLayout.findViewById(R.id.closeButton);
                       		        WebView webView=(WebView) imdbLayout.findViewById(R.id.webView);
                       		        webView.setWebViewClient(new MyBrowser());
                       		        webView.getSettings().setLoadsImagesAutomatically(true);
                       		        webView.getSettings().setJavaScriptEnabled(true);
                       		        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                       		        // Uri.encode escapes the title for the query, so "Big News"
                       		        // becomes "Big%20News".
                       		        webView.loadUrl("http://www.imdb.com/find?q="+Uri.encode(title));
        					         dialogButton.setOnClickListener(new View.OnClickListener() {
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
    		// The label is appended after any image, so labels keep program order from left to
    		// right.
    		programLbl.setOnClickListener( onListener );
    		layout.addView(programLbl);
}
		// The scroll view carries the holder as its tag, so when this view is recycled the next
		// call finds the holder again.
		hr.addView(layout);
		convertView=hr;
		convertView.setTag(viewHolder);
		return convertView;
	}
	
	/**
	 * Writes one history row inside a transaction; endTransaction commits only if
	 * setTransactionSuccessful ran, and an exception before it is logged and rolls the insert
	 * back.
	 */
	private void insertSelectedItemToHistory(String category,String title, String videoUrl,String channame, String channumb,
			String thumbUrl, String url, String playTime) {

		SQLiteHelper dbHelper = SQLiteHelper.getInstance(context);
		dbHelper.getWritableDatabase();
		SQLiteDatabase database = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("category", category);
		values.put("title", title);
		values.put("url", videoUrl);
		values.put("channame", channame);
		values.put("channumb", channumb);
		values.put("img", thumbUrl);
		values.put("extra1", url);
		values.put("extra2", playTime);
		database.beginTransaction();
		try {
			// Inserting Row
			database.insert("history", null, values);
			database.setTransactionSuccessful(); // commit
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ClearHistory", "Error", e);
		} finally {
			if (database != null) {
				database.endTransaction();
			}
		}
	}
	/**
	 * Views cached as a row's tag; getView assigns only title and image.
	 */
	protected class ViewHolder
    {
        HorizontalScrollView hr;
        TextView title;
        ImageView image;
    }
	
	/******************************* Start Recording Async *********************************/
	private class RequestRecordingAsyncTask extends AsyncTask<Void, Integer, String> {
		/**
		 * Runs on the UI thread after the background work and shows resultJson, not the result,
		 * which doInBackground leaves null.
		 */
		@Override
		protected void onPostExecute(String result) {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.recordings_info_dlg);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			TextView recordTxt =(TextView) dialog.findViewById(R.id.recordTxt);
			recordTxt.setText(resultJson);
			dialog.show();
			
		}

		@Override
		protected String doInBackground(Void... params) {
			postRecInitData();
			return null;
		}

		/**
		 * Posts the title as a form field to the URL built on click, with a "?" appended and the
		 * adapter's uuid as the box cookie.
		 */
		public void postRecInitData() {
			// Shown unless a 200 answer below replaces it, so a failure never shows an earlier success.
			resultJson = "Recording request failed";
			// Create a new HttpClient and Post Header
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// titleToRec was set by the click just before this task started; trim removes
			// surrounding spaces.
			nameValuePairs.add(new BasicNameValuePair("title", titleToRec.trim()));
			HttpParams myParams = new BasicHttpParams();
			HttpClient httpClient = new DefaultHttpClient(myParams);
			HttpPost httpPost = new HttpPost(recordRequest + "?");
			httpPost.addHeader("Cookie", "box=" + uuid);
			try {
				// If encoding fails the trace is printed and the request is still sent, just
				// without the form body.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {

				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				
				StatusLine sL = response.getStatusLine();
				int statusCode = sL.getStatusCode();
				// Only a 200 response with a body sets the success text; anything else keeps the
				// failure text. The body itself is closed unread.
				if(statusCode==200){
				if (entity != null) {
					InputStream instream = entity.getContent();
					resultJson="Added to recorded list.";
					Log.d("JSON", "JSON Result -> " + resultJson);
					instream.close();

				}
				
				}else{
					Log.d("RECORDING", "RECORDING JSON HTTP ERROR REQUEST Result -> " + statusCode);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/******************************* Start Series Recording Async *********************************/
	private class RequestSeriesRecordingAsyncTask extends AsyncTask<Void, Integer, String> {
		/**
		 * Shows the server's response text, or the failure text if no body arrived.
		 */
		@Override
		protected void onPostExecute(String result)
		 {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.recordings_info_dlg);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			TextView recordTxt =(TextView) dialog.findViewById(R.id.recordTxt);
			recordTxt.setText(resultJson);
			dialog.show();
			
		}

		@Override
		protected String doInBackground(Void... params) {
			postInitData();
			return null;
		}

		/**
		 * Unlike the single recording, this sends a GET and shows whatever body comes back as the
		 * message, whatever the status code.
		 */
		public void postInitData() {
			JSONObject jObject = new JSONObject();
			resultJson = "Recording request failed";
			HttpClient httpclient = Utilities.getNewHttpClient();
			HttpGet httpget = new HttpGet(recordRequest);
			httpget.addHeader("Cookie", "box=" + VideoController.uuid);
			try {
				// The response is kept in the adapter field httpResponse, as well as being read
				// here.
				httpResponse = httpclient.execute(httpget);
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					resultJson = Utilities.convertStreamToString(instream);
					instream.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returning true after loadUrl keeps every followed link inside the same WebView instead of
	 * handing it to another app.
	 */
	private class MyBrowser extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        view.loadUrl(url);
	        return true;
	    }
	}

}
