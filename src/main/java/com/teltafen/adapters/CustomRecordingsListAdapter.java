/*
 * Shows a list of recording maps. Each row has a title followed by its time range, a description,
 * and an image loaded from a URL or a fallback drawable. The list is held in mData, which
 * getCount, getItem and getView all read, so updateData can swap in a new list that the base
 * SimpleAdapter never sees. Rows reuse convertView when the list offers one.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.ui.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CustomRecordingsListAdapter extends SimpleAdapter {
    private Context mContext;
    private List<? extends Map<String, ?>> mData;
    private LayoutInflater inflater = null;
    /**
     * Start times print with month/day and a 12-hour clock, and end times with the clock only.
     * Both use Joda's default time zone.
     */
    private DateTimeFormatter        dtfShortTime = DateTimeFormat.forPattern("h:mm aa");
    private  DateTimeFormatter        dtDateTime = DateTimeFormat.forPattern("MM/dd h:mm aa");


    public CustomRecordingsListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mContext = context;
        mData = data;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.recordings_listview_item, null);

        // Each list entry must be a HashMap, or this cast throws. start and end hold epoch
        // milliseconds as strings.
        HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
        String title = (String) map.get("title");
        String descr = (String) map.get("descr");
        String imageURL = (String) map.get("image");
        String startTime = (String) map.get("start");
        String endTime = (String) map.get("end");

        TextView titleView = (TextView) vi.findViewById(R.id.textViewTime);
        TextView descrView = (TextView) vi.findViewById(R.id.tuneTxt);
        descrView.setText(descr);


        // endTime is parsed only when a start exists, and it must then hold a number, since new
        // Long throws NumberFormatException on null or non-numeric text. The result is the title,
        // five spaces, then month/day with the start time, a dash and the bare end time.
        if (startTime != null && !startTime.isEmpty()) {
            title = title + "     " + dtDateTime.print(new Long(startTime).longValue()) + " - " + dtfShortTime.print(new Long(endTime).longValue());
        }

        titleView.setText(title);


        ImageView imageView = (ImageView) vi.findViewById(R.id.recordingImgView);


        // A missing or empty URL falls back to the bundled video drawable. This also replaces any
        // image left in a recycled view.
        if (imageURL != null && !imageURL.isEmpty()) {
            UrlImageViewHelper.setUrlDrawable(imageView, imageURL);
        } else {
            Drawable d = ContextCompat.getDrawable(mContext, R.drawable.video);
            imageView.setImageDrawable(d);
        }

        return vi;
    }

    @Override
    public int getCount() {
        // Counting mData rather than the list given to the base class keeps the row count in step
        // with updateData.
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * getCount and getItem read mData, so the rows shown follow the new list.
     */
    public void updateData(List<? extends Map<String, ?>> recordingsList) {
        this.mData = recordingsList;
        this.notifyDataSetChanged();
    }
}
