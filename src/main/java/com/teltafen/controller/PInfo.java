/*
 * Plain holder for an installed app's name, package, version and icon; prettyPrint logs the text
 * fields tab-separated, and toJSON emits only the app name under the key name.
 */
package com.teltafen.controller;

import android.graphics.drawable.Drawable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PInfo {

    public String appname = "";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;
    public Drawable icon;

    public void prettyPrint() {
        Log.v(Controller.TAG, appname + "\t" + pname + "\t" + versionName + "\t" + versionCode);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name", appname);
        return o;
    }
}
