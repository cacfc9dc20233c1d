/*
 * Binds rows of a recordings-history cursor. It puts the title column in the description view and
 * loads a logo from the server's logo path, named by the img column. The server address is read
 * from SessionManager on each bind, and the base class's from/to binding runs before these
 * overrides.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;
import com.teltafen.utils.SessionManager;

public class CustomHistoryRecordingsListAdapter extends SimpleCursorAdapter {
    private final LayoutInflater inflater;
    private Cursor cr;
    private int layout;
    private Context mContext;
    private SessionManager session;
    private Context appContext;
    private String uuid = null;

    public CustomHistoryRecordingsListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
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

        TextView channelName = (TextView) view.findViewById(R.id.description);
        ImageView channelLogo = (ImageView) view.findViewById(R.id.imageViewCloses);

        int Title_index = cursor.getColumnIndexOrThrow("title");
        // Column lookups use getColumnIndexOrThrow, so a cursor without a title or img column
        // makes the bind throw IllegalArgumentException.
        channelName.setText(cursor.getString(Title_index));

        int Image_index = cursor.getColumnIndexOrThrow("img");
        String channelID = cursor.getString(Image_index);

        session = new SessionManager(context);
        String ip = session.getIpAddress();

        if (channelLogo != null) {
            // The logo file is the img value plus .png, with the uuid field as the bcod query
            // value. The null check lets layouts without this image view skip loading.
            String imgURL = Config.getInstance().getUrlPrefix() + ip + "/assets/iPhone/images/logos/" + channelID + ".png?bcod=" + uuid;
            Log.d("Channel Image URL", "Channel Image URL" + imgURL);
            UrlImageViewHelper.setUrlDrawable(channelLogo, imgURL);
        }

    }
}
