/*
 * Activity that only inflates the activity_stb_remote_control layout and adds no behaviour of its
 * own.
 */
package com.teltafen.ui;

import android.app.Activity;
import android.os.Bundle;

public class ControlStbActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stb_remote_control);
    }
}
