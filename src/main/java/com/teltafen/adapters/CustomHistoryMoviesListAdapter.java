/*
 * Binds rows of a movie-history cursor. The title goes to the description view, the second text
 * line is blanked, and a poster is loaded from the server's VOD image path built from the extra1,
 * extra2 and img columns. A MOVIES query is also run with the channame value and closed straight
 * away. The base class's from/to binding runs before these steps.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;
import com.teltafen.utils.SessionManager;

public class CustomHistoryMoviesListAdapter extends SimpleCursorAdapter {
    private final LayoutInflater inflater;
    private Cursor cr;
    private int layout;
    private Context mContext;
    private SQLiteHelper dbHelper;
    private SessionManager session;
    private Context appContext;

    public CustomHistoryMoviesListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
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
        TextView movieDetailsName = (TextView) view.findViewById(R.id.titleprogTxtView);
        ImageView channelLogo = (ImageView) view.findViewById(R.id.imageViewCloses);


        int Title_index = cursor.getColumnIndexOrThrow("title");
        channelName.setText(cursor.getString(Title_index));

        int Image_index = cursor.getColumnIndexOrThrow("img");
        String channelID = cursor.getString(Image_index);

        // extra1 and extra2 supply the two path segments between /vodImages/ and the image file
        // name.
        int spidIndex = cursor.getColumnIndexOrThrow("extra1");
        String spid = cursor.getString(spidIndex);

        int sidIndex = cursor.getColumnIndexOrThrow("extra2");
        String sid = cursor.getString(sidIndex);

        int chanNameIndex = cursor.getColumnIndexOrThrow("channame");
        String movieID = cursor.getString(chanNameIndex);

        String strSQL = "SELECT * FROM MOVIES WHERE ID = ?;";
        dbHelper = SQLiteHelper.getInstance(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor c = database.rawQuery(strSQL, new String[]{String.valueOf(movieID)});
        c.moveToFirst();
        c.close();

        // A single space overrides any text that the base binding or a recycled view left on this
        // line.
        movieDetailsName.setText(" ");

        session = new SessionManager(context);
        String ip = session.getIpAddress();

        if (channelLogo != null) {
            // The full URL is the prefix, the session address, /vodImages/, extra1, extra2 and
            // img. movie10_1 is given as the drawable shown while no poster is loaded.
            UrlImageViewHelper.setUrlDrawable(channelLogo, Config.getInstance().getUrlPrefix() + ip + "/vodImages/" + spid + "/" + sid + "/" + channelID, R.drawable.movie10_1);
        }

    }
}
