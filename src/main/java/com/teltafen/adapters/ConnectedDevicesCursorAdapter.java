package com.teltafen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.teltafen.ui.R;

/**
 * Binds one row per set top box of the account from a connecteddevices cursor: the box's name
 * (description) and its box id (stbid).
 */
public class ConnectedDevicesCursorAdapter extends ResourceCursorAdapter {

    public ConnectedDevicesCursorAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The row layout must hold both views: regTextView gets the name and deleteInfotextView
        // gets the box id.
        TextView name = (TextView) view.findViewById(R.id.regTextView);
        TextView stbId = (TextView) view.findViewById(R.id.deleteInfotextView);

        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column.
        name.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        stbId.setText(cursor.getString(cursor.getColumnIndexOrThrow("stbid")));
    }
}
