/*
 * Binds rows of a viewing-history cursor: channel number and name, the title of the channel's
 * current programme, a logo URL and an elapsed-time bar. For each row it opens a ChannelDataSource
 * and queries the current programme by channel number. It reads title, start and endc from that
 * second cursor and closes it at the end of the bind. The first row gets a red "Now Playing:"
 * prefix. SimpleCursorAdapter's own from/to binding runs first, and the explicit setText calls
 * then override the fields they touch.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.database.ChannelDataSource;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;
import com.teltafen.utils.SessionManager;

public class CustomHistoryChannelListAdapter extends SimpleCursorAdapter {
    private final LayoutInflater inflater;
    private Cursor cr;
    private int layout;
    private Context mContext;
    private SessionManager session;
    private Context appContext;
    private int width = 0;
    private String uuid = null;

    public CustomHistoryChannelListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.layout = layout;
        mContext = context;
        inflater = LayoutInflater.from(context);
        cr = c;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        return inflater.inflate(layout, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);


        // Position in the history cursor. Position 0 is treated as the channel now playing.
        final int pos = cursor.getPosition();

        TextView channelName = (TextView) view.findViewById(R.id.description);
        TextView programName = (TextView) view.findViewById(R.id.titleprogTxtView);
        ImageView channelLogo = (ImageView) view.findViewById(R.id.imageViewCloses);

        int channelNumber_index = cursor.getColumnIndexOrThrow("channumb");
        int ChannelName_index = cursor.getColumnIndexOrThrow("channame");
        int category_index = cursor.getColumnIndexOrThrow("title");

        final View red_ribbon = view.findViewById(R.id.red_view);
        final View blue_ribbon = view.findViewById(R.id.blue_view);

        ChannelDataSource ds = new ChannelDataSource(context);
        ds.open();
        Cursor c = ds.fetchHistoryChannelCurrentTitleData(cursor.getString(channelNumber_index));
        int numberOfRecords = c.getCount();
        // If no current programme exists, moveToFirst fails: the title read below is guarded and
        // start/endc are not read, so the row shows no title and no progress.
        c.moveToFirst();
        Log.d("NUMBER OF RECS", "NUMBER OF RECORDS --> " + numberOfRecords);

        // Stays null when the current-programme cursor has no row, so programName is cleared
        // rather than keeping a title from a recycled view.
        String newProgramTitle = null;
        try {
            int title_index = c.getColumnIndexOrThrow("title");
            newProgramTitle = c.getString(title_index);
            Log.d("newProgramTitle", "newProgramTitle --> " + newProgramTitle);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (pos == 0) {
            // Html.fromHtml turns the font tag into a coloured span, so only the prefix is red and
            // the channel number and name keep the view's own colour.
            String text = "<font color='red'>Now Playing: </font>" + cursor.getString(channelNumber_index) + " " + cursor.getString(ChannelName_index);
            programName.setText(newProgramTitle);
            channelName.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

        } else {
            programName.setText(newProgramTitle);
            channelName.setText(cursor.getString(channelNumber_index) + " " + cursor.getString(ChannelName_index));
        }
        // The logo file is named by the img column of the history row, not by the channel number.
        int Image_index = cursor.getColumnIndexOrThrow("img");
        String channelID = cursor.getString(Image_index);

        final int startTime_index = c.getColumnIndexOrThrow("start");
        final int endTime_index = c.getColumnIndexOrThrow("endc");
        long epoch = System.currentTimeMillis();
        // With no current programme, start is now and end is now + 1, so percent is 0/1 = 0 and
        // the blue bar gets zero width. Otherwise both values are parsed as milliseconds from the
        // programme row.
        long start = numberOfRecords == 0 ? epoch : Long.parseLong(c.getString(startTime_index));
        long end = numberOfRecords == 0 ? epoch + 1 : Long.parseLong(c.getString(endTime_index));

        final double percent = (double) (epoch - start) / (end - start);

        // This listener removes itself after the first layout pass. On that pass it sizes the blue
        // bar to the red bar's width times percent, for example 300 px × 0.5 = 150 px.
        red_ribbon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                red_ribbon.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                red_ribbon.measure(0, 0);
                width = red_ribbon.getWidth();
                blue_ribbon.getLayoutParams().width = (int) (width * percent);
            }
        });

        // width is the shared field, so this log shows the value from the last completed layout
        // callback, which may belong to another row.
        Log.d("CHANNEL ADAPTER", "Percent% " + (int) (percent * 100) + " Red-> " + width + " Blue-> " + (int) (width * percent));
        session = new SessionManager(context);
        String ip = session.getIpAddress();

        if (channelLogo != null) {
            String imgURL = Config.getInstance().getUrlPrefix() + ip + "/assets/iPhone/images/logos/" + channelID + ".png?bcod=" + uuid;
            Log.d("Channel Image URL", "Channel Image URL" + imgURL);
            UrlImageViewHelper.setUrlDrawable(channelLogo, imgURL);
        }
        // Only the per-row programme cursor is closed here. The history cursor stays with the
        // adapter for the remaining rows.
        c.close();
    }
}
