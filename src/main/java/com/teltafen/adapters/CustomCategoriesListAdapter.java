package com.teltafen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Film categories list: binds the categories table's columns (e.g. desc) to the row's views. The
 * films screen swaps its cursor with changeCursor to show a category's subcategories.
 */
public class CustomCategoriesListAdapter extends SimpleCursorAdapter {

    /**
     * from[i] names the column shown in view to[i], so the two arrays go in pairs.
     */
    public CustomCategoriesListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }
}
