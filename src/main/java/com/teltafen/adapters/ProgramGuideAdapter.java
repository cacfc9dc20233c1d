/*
 * Shows a TV program guide as a list and sends recording requests for its entries. Each list entry
 * is a map of strings, which getListFromJsonArray can build from a JSON array, and getView renders
 * it as a horizontally scrollable HTML text cell. Tapping a cell opens a dialog that can tune the
 * channel, start a single or series recording, or search IMDB. Tuning needs the adapter's context
 * to be a VideoController, since it is cast to one. The record handlers write the request URL and
 * title into adapter fields before starting an AsyncTask, whose background step fills resultJson
 * and whose onPostExecute shows that text in a dialog on the UI thread.
 */
package com.teltafen.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltafen.database.ChannelDataSource;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;
import com.teltafen.ui.VideoController;
import com.teltafen.utils.SessionManager;
import com.teltafen.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramGuideAdapter extends BaseAdapter{

    /**
     * Program maps, each read here by the keys chan, title, start, end, descr, pid and seriesid;
     * the constructor stores the caller's list by reference, and null gives a count of zero.
     */
    private List<Map<String, String>> lis = null;
    private Activity activity;
    private LayoutInflater inflater;
    private SQLiteHelper dbHelper;
    private Context context;
    private HttpResponse httpResponse;
    /**
     * Full request URL, written by a dialog click handler just before a recording task runs and
     * read by that task's background step.
     */
    private String recordRequest;
    /**
     * Title sent in the single-recording POST body; it is set by the Record handler and trimmed
     * when sent.
     */
    private String titleToRec;
    /**
     * Text shown after a recording request; both task types reset it to the failure text and then
     * overwrite it on success.
     */
    private String resultJson;
    SessionManager session;
    String startTime;
    String endTime;
    /**
     * Sent as the box cookie by the single-recording request only; the series request uses
     * VideoController.uuid instead.
     */
    String uuid;
    /**
     * Copies of the selected program's start, end, channel and pid, used to build the
     * single-recording URL.
     */
    private String mStart;
    private String mEnd;
    private  String mChan;
    private String mPid;


    public ProgramGuideAdapter(Context c, List<Map<String, String>> ls, String uuid) {
        context = c;
        lis = ls;
        this.uuid = uuid;
    }


    @Override
    public int getCount() {
            return (lis == null) ? 0 : lis.size();
    }

    /**
     * Returns the position itself as an Integer, not the program map; callers that need the map
     * index lis directly.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) {

        // A recycled view only supplies its holder. Each call builds a fresh scroll view, row and
        // TextView and returns them in place of the inflated layout, and the holder is tagged on
        // the new view so the next recycle finds it.
        ViewHolder holder;
        String result = getItem(position).toString();

        long start = System.currentTimeMillis();
        if(view == null)
        {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.gridview_item,null);
            holder.title = (TextView) view.findViewById(R.id.textViewChannel);
            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }


        HorizontalScrollView hr= new HorizontalScrollView(context);
        LinearLayout row=new LinearLayout(context);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));


        holder.title = new TextView(context);
        // A missing key is concatenated as the text null. The markup puts the title in yellow,
        // then the start value, a blank line and the description.
        final String dataFormatted = lis.get(position).get("chan") + " " + lis.get(position).get("chan") + "<br>"
               +"<font color='yellow'>" + lis.get(position).get("title") + "</font><br>"
               + lis.get(position).get("start") + "<br>" +"<br>"
               + lis.get(position).get("descr");

        holder.title.setText(Html.fromHtml(dataFormatted), TextView.BufferType.SPANNABLE);
        holder.title.setTextColor(Color.parseColor("#ffffff"));
        holder.title.setBackgroundColor(Color.parseColor("#000000"));
        holder.title.setTextSize(18);
        // Fixed size of 500 pixels wide and eight lines high, so long descriptions are cut off at
        // eight lines instead of growing the row.
        holder.title.setWidth(500);
        holder.title.setLines(8);
        holder.title.setGravity(Gravity.LEFT);
        // Captured for the click listener so the dialog gets this row's map even after the
        // position changes.
        final Map<String, String> program = lis.get(position);
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgramDialog(v.getContext(), program);
            }
        });
        row.addView(holder.title);
        hr.addView(row);
        view = hr;
        view.setTag(holder);
        long time_taken = System.currentTimeMillis() - start;
        // The seconds figure uses integer division, so 1500 ms logs as 1 second and anything under
        // 1000 ms logs as 0.
        Log.d("ProgramList adapter", "Each row rendering took "+ Long.toString(time_taken) + "ms, or: " + Long.toString(time_taken/1000)+" seconds");


        return view;
    }


    /**
     * The program's dialog: Tune plays its channel, Record and Series record send the requests
     * to the box, IMDB opens the title's page.
     */
    private void showProgramDialog(Context c, final Map<String, String> program) {
        final Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.programguide_dlg);
        // A color of 0 is fully transparent, so only the layout's own drawing shows around the
        // dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        final String title = program.get("title");
        final String chan = program.get("chan");
        final String urlPrefix = Config.getInstance().getUrlPrefix();
        ((TextView) dialog.findViewById(R.id.textViewTime)).setText(title);

        dialog.findViewById(R.id.tuneTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the channel has no row, nothing plays and the dialog just closes.
                Cursor channel = new ChannelDataSource(context).fetchChannelDetails(chan);
                if (channel != null && channel.moveToFirst()) {
                    String streamer = channel.getString(channel.getColumnIndexOrThrow("streamer"));
                    String name = channel.getString(channel.getColumnIndexOrThrow("name"));
                    // The stream URL is the prefix, the channel's streamer, the SMIL part, the
                    // channel number, the BCOD part and the box uuid, in that order.
                    String path = urlPrefix + streamer + VideoController.SMIL + chan + VideoController.BCOD
                            + VideoController.uuid;
                    // The history row stores the channel number as both channumb and img, an empty
                    // extra1, and the streamer as extra2.
                    insertSelectedItemToHistory("channel", title, path, name, chan, chan, "", streamer);
                    playVideoURL(path);
                    ((VideoController) context).markChannel(chan);
                    channel.close();
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.recordTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the programs table already holds milliseconds, which the box expects
                startTime = program.get("start");
                endTime = program.get("end");
                mStart = startTime;
                mEnd = endTime;
                mPid = program.get("pid");
                mChan = chan;
                titleToRec = title;
                // For example, pid 42, start 1000, channel 5 and end 2000 give the path
                // /npvr/rec/42/1000/5/2000/ after the prefix and box address.
                recordRequest = urlPrefix + VideoController.ip + "/npvr/rec/" + mPid + "/" + mStart + "/" + mChan
                        + "/" + mEnd + "/";
                // The URL and title fields must be set before execute, because the background step
                // reads them from the adapter rather than receiving them as arguments.
                new RequestRecordingAsyncTask().execute();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.seriesRecTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The channel appears twice: first as the path segment after srec and again as the
                // last segment, with the series id and 123 between them.
                recordRequest = urlPrefix + VideoController.ip + "/npvr/srec/" + chan + "/" + program.get("seriesid")
                        + "/123/" + chan;
                new RequestSeriesRecordingAsyncTask().execute();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.imdbInfoTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a full-screen translucent dialog whose WebView searches IMDB for the
                // URL-encoded title; the program dialog closes at the same time.
                final Dialog imdbDialog = new Dialog(v.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                View layout = LayoutInflater.from(v.getContext()).inflate(R.layout.imdb_dialog, null);
                imdbDialog.setContentView(layout);
                WebView webView = (WebView) layout.findViewById(R.id.webView);
                webView.setWebViewClient(new MyBrowser());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl("http://www.imdb.com/find?q=" + Uri.encode(title));
                layout.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imdbDialog.dismiss();
                    }
                });
                imdbDialog.show();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Tagged on each returned view so getView can reuse it on recycle.
     */
    protected class ViewHolder {
        HorizontalScrollView hr;
        TextView title;
    }

    /**
     * Inserts one row into the history table. setTransactionSuccessful is reached only if insert
     * does not throw, and endTransaction in the finally block commits the row in that case or
     * rolls it back otherwise.
     */
    private void insertSelectedItemToHistory(String category, String title, String url, String channame, String channumb, String img, String extra1, String extra2 )
    {
        SQLiteHelper.getInstance(context).getWritableDatabase();
        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("category", category);
        values.put("title", title);
        values.put("url", url);
        values.put("channame", channame);
        values.put("channumb", channumb);
        values.put("img", img);
        values.put("extra1", extra1);
        values.put("extra2", extra2);
        db.beginTransaction();
        try {
            db.insert("history", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ClearHistory", "Error", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Delegates to the hosting activity, so the context given to the constructor must be a
     * VideoController or the cast throws.
     */
    public void playVideoURL(String url) {
        ((VideoController) context).playVideoURL(url);
    }




    /**
     * Returning true after loadUrl keeps every followed link inside the dialog's WebView instead
     * of handing it to another app.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Each array element becomes one map of its keys to getString values, so numbers and booleans
     * arrive as text. An element that throws JSONException is logged and skipped, because list.add
     * comes only after all its keys are copied. An empty array gives an empty list.
     */
    public static List<Map<String, String>> getListFromJsonArray(JSONArray jsonArray) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            Map<String, String> map = new HashMap<String, String>();
            try {
                JSONObject jo = (JSONObject) jsonArray.get(i);
                Iterator<String> iter = jo.keys();
                while (iter.hasNext()) {
                    String currentKey = iter.next();
                    map.put(currentKey, jo.getString(currentKey));
                }
                list.add(map);
            } catch (final JSONException e) {
                Log.e("JSON", e.getLocalizedMessage());
            }
        }
        return list;
    }

    /**
     * The POST runs in doInBackground off the UI thread; onPostExecute ignores the null result and
     * shows whatever text the background step left in resultJson.
     */
    private class RequestRecordingAsyncTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            postRecInitData();
            return null;

        }

        @Override
        protected void onPostExecute(String result)
        {
            final Dialog recordDlg;
            recordDlg = new Dialog(context);
            recordDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            recordDlg.setContentView(R.layout.recordings_info_dlg);
            Window window = recordDlg.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(0));
            final TextView recordTxt = (TextView)recordDlg.findViewById(R.id.recordTxt);
            recordTxt.setText(resultJson);
            recordDlg.show();
        }

        public void postRecInitData()
        {
            // Shown unless a 200 answer below replaces it, so a failure never shows an earlier success.
            resultJson = "Recording request failed";
            List<NameValuePair> inputData = new ArrayList<NameValuePair>();
            inputData.add(new BasicNameValuePair("title", titleToRec.trim()));

            // Create a new HttpClient and Post Header
            HttpParams params = new BasicHttpParams();
            HttpClient httpclient = new DefaultHttpClient(params);
            // The form body carries the trimmed title, and the box cookie uses the adapter's uuid
            // field.
            HttpPost httppost = new HttpPost(recordRequest+"?");
            httppost.addHeader("Cookie", "box=" + uuid);
            try {
                httppost.setEntity(new UrlEncodedFormEntity(inputData));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            try {
                // Execute HTTP Post Request
                HttpResponse httpResponse = httpclient.execute(httppost);
                HttpEntity entity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // On status 200 with a body, the message becomes a fixed confirmation and the body
                // is not read; a 200 without a body keeps the failure text.
                if (statusCode == 200) {
                    Log.d("RECORDING", "REC JSON Result -> " + statusCode);
                    if (entity != null) {
                        InputStream instream = entity.getContent();
                        resultJson = "Added to recorded list.";
                        Log.d("JSON", "JSON Result -> " + resultJson);
                        instream.close();
                    }
                } else {
                    Log.d("RECORDING", "RECORDING JSON HTTP ERROR REQUEST Result -> " + statusCode);

                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same show-result pattern as the single-recording task, but sends a GET and displays
     * the server's response body as is.
     */
    private class RequestSeriesRecordingAsyncTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            postInitData();
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            final Dialog recordDlg;
            recordDlg = new Dialog(context);
            recordDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            recordDlg.setContentView(R.layout.recordings_info_dlg);
            Window window = recordDlg.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(0));
            final TextView recordTxt = (TextView)recordDlg.findViewById(R.id.recordTxt);
            recordTxt.setText(resultJson);
            recordDlg.show();
        }

        public void postInitData()
        {
            JSONObject jsonObject = new JSONObject();
            resultJson = "Recording request failed";
            HttpClient httpclient = Utilities.getNewHttpClient();
            HttpGet httpGet = new HttpGet(recordRequest);
            httpGet.addHeader("Cookie", "box=" + VideoController.uuid);
            try {
                // The status code is not checked, so any response that has a body, an error page
                // included, replaces the failure text.
                httpResponse = httpclient.execute(httpGet);
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    // The whole response body is read into resultJson before the stream is closed;
                    // exceptions leave the failure text.
                    resultJson = Utilities.convertStreamToString(instream);
                    Log.d("JSON RECORD", "JSON RECORDING Result -> " + resultJson);
                    instream.close();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
