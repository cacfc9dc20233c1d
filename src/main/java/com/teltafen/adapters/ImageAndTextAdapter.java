/*
 * Lists labels with icons. Each row takes its text from one list and the drawable resource name
 * for its icon from a second list at the same position. Every getView call inflates a fresh row,
 * so convertView is never reused.
 */
package com.teltafen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltafen.ui.R;

import java.util.ArrayList;

public class ImageAndTextAdapter extends ArrayAdapter<String> {

    private ArrayList<String> mStrings;
    private ArrayList<String> mIcons;
    private LayoutInflater mInflater;
    private int mViewResourceId;
    Context mCtx;

    public ImageAndTextAdapter(Context ctx, int viewResourceId, ArrayList<String> strings, ArrayList<String> icons) {
        super(ctx, viewResourceId, strings);
        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mStrings = strings;
        mIcons = icons;
        mCtx = ctx;
        mViewResourceId = viewResourceId;
    }

    @Override
    public int getCount() {
        return mStrings.size();
    }

    @Override
    public String getItem(int position) {
        return mStrings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = mInflater.inflate(mViewResourceId, null);
        try {
            TextView tv = (TextView)convertView.findViewById(R.id.control_text);
            tv.setText(mStrings.get(position));

            ImageView iv = (ImageView)convertView.findViewById(R.id.control_img);
            // The name is looked up as a drawable in the app's own package. An unknown name yields
            // 0 and getDrawable then throws, as does an icons list shorter than the strings. The
            // catch then leaves the row with its text and the layout's default image.
            int id = mCtx.getResources().getIdentifier(mIcons.get(position), "drawable", mCtx.getPackageName());
            iv.setImageDrawable(mCtx.getResources().getDrawable(id));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return convertView;
    }

}
