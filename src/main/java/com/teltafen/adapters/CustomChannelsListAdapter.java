/*
 * Binds each row of a channel cursor into an inflated layout: the channel id plus name, the
 * current programme title, a logo fetched by URL from the session's server address, and a progress
 * bar whose width tracks how much of the programme's start-to-end span has passed. The caller
 * supplies the layout and a user identifier that is appended to logo URLs. setSelectedIndex picks
 * the one cursor position drawn in the active colour, and all other rows are white. newView only
 * inflates, while bindView does all per-row work, so a recycled view is reset on each bind.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;
import com.teltafen.utils.SessionManager;

public class CustomChannelsListAdapter extends CursorAdapter {
    private final LayoutInflater inflater;
    private Cursor cr;
    private int layout;
    private Context mContext;
    private SessionManager session;
    private Context appContext;
    private int width = 0;
    /**
     * Cursor position drawn in the active colour. As an int field it starts at 0, so the first row
     * is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex;
    private int selectedColor = Color.parseColor("#1b1b1b");
    private String uuid;

    public CustomChannelsListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, String userUUID) {
        super(context, c);
        this.layout = layout;
        mContext = context;
        inflater = LayoutInflater.from(context);
        cr = c;
        uuid = userUUID;
    }

    public void setSelectedIndex(int ind) {
        selectedIndex = ind;
        // Rebinding the visible rows is what repaints both the old and the new selection. Without
        // this, the colour change would show only as rows scroll back into view.
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(layout, parent, false);
        return (view);
    }

    @Override
    public void bindView(final View view, Context context, final Cursor cursor) {
        try {

            final TextView channelName = (TextView) view.findViewById(R.id.description);
            TextView programName = (TextView) view.findViewById(R.id.categoryTxtView);
            ImageView channelLogo = (ImageView) view.findViewById(R.id.movieImgView);
            final View red_ribbon = view.findViewById(R.id.red_view);
            final View blue_ribbon = view.findViewById(R.id.blue_view);

            // getColumnIndexOrThrow throws if a column is missing. That exception lands in the
            // outer catch, and the row keeps whatever it showed before.
            int Title_index = cursor.getColumnIndexOrThrow("name");
            int Program_index = cursor.getColumnIndexOrThrow("title");
            int Channelname_index = cursor.getColumnIndexOrThrow("name");
            final int Channel_index = cursor.getColumnIndexOrThrow("id");
            final int startTime_index = cursor.getColumnIndexOrThrow("start");
            final int endTime_index = cursor.getColumnIndexOrThrow("end");

            // A null or non-numeric time leaves the value at 0. Each parse is guarded on its own,
            // so a bad end value does not lose a good start value.
            long start = 0;
            try {
                if (cursor.getString(startTime_index) != null) {
                    start = Long.parseLong(cursor.getString(startTime_index));
                    System.out.println("startTime_index  " + start);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            long end = 0;
            try {
                if (cursor.getString(endTime_index) != null) {
                    end = Long.parseLong(cursor.getString(endTime_index));
                    System.out.println("endTime_index  " + end);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            long epoch = System.currentTimeMillis();

            // Fraction of the programme already elapsed, in milliseconds: start 1000, end 5000 and
            // now 2000 give (2000-1000)/(5000-1000) = 0.25.
            final double percent = (double) (epoch - start) / (end - start);

            // The listener removes itself on its first call, so it runs once per bind, after
            // layout, when the red bar has a real width. The blue bar is then sized to that width
            // times percent, for example 400 px × 0.25 = 100 px.
            red_ribbon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    red_ribbon.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    red_ribbon.measure(0, 0);
                    width = red_ribbon.getWidth();
                    blue_ribbon.getLayoutParams().width = (int) (width * percent);
                }
            });
            // getWidth reports the width from the last layout pass, so this immediate sizing only
            // has an effect on views that were already laid out, such as recycled rows.
            red_ribbon.measure(0, 0);
            width = red_ribbon.getWidth();
            blue_ribbon.getLayoutParams().width = (int) (width * percent);

            channelName.setText(cursor.getString(Channel_index) + " " + cursor.getString(Title_index));
            programName.setText(cursor.getString(Program_index));
            String channelID = cursor.getString(Channel_index);

            // The server address is read from SessionManager on every bind, so a changed address
            // applies to rows as they are rebound.
            session = new SessionManager(context);
            String ip = session.getIpAddress();

            if (channelLogo != null) {
                // The logo URL is the configured prefix, the session address, the logo folder and
                // the channel id with .png, and the uuid is passed as the bcod query value.
                String imgURL = Config.getInstance().getUrlPrefix() + ip + "/assets/iPhone/images/logos/" + channelID + ".png?bcod=" + uuid;
                UrlImageViewHelper.setUrlDrawable(channelLogo, imgURL);
            }
            // Both branches set the colour, so a recycled view never keeps the highlight of the
            // row it showed before.
            if (cursor.getPosition() == selectedIndex) {
                channelName.setTextColor(context.getResources().getColor(R.color.active_channel));
                programName.setTextColor(context.getResources().getColor(R.color.active_channel));
            } else {
                channelName.setTextColor(Color.parseColor("#ffffff"));
                programName.setTextColor(Color.parseColor("#ffffff"));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
