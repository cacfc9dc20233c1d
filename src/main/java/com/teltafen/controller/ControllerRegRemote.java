/*
 * Runs an embedded NanoHTTPD server that turns HTTP requests into actions on the activity held in
 * disco. serve reads the GET parameters and adds the keys of a JSON object posted as postData. It
 * then branches on cmd. Swipes and taps become MotionEvents or click calls that run on the UI
 * thread. Popups, menu hiding and registration go through casts of disco. App listing and
 * launching go through the PackageManager and the apps map, which getInstalledApps fills and
 * runapp reads. Nothing listens until startServer is called, and that call replaces any server
 * already held in Controller.serving.
 */
package com.teltafen.controller;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.teltafen.ui.MainActivity;
import com.teltafen.ui.VideoController;
import fi.iki.elonen.NanoHTTPD;
import com.teltafen.utils.SessionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all remote commands from Registered Device such as Android
 * Uses NanoHTTPD
 */
public class ControllerRegRemote extends NanoHTTPD {

    public static String TAG = "REMOTE_CONTOLLER";
    Context c;

    private Handler handler;

    /**
     * Maps each listed app label to its package name. getInstalledApps adds the entries and
     * nothing here clears them. A later app with the same label overwrites the earlier entry.
     */
    HashMap <String, String> apps = new HashMap<String,String>();

    /**
     * Swipe directions read by injectSwipe; serve sends only UP and DOWN.
     */
    final int LEFT = 0;
    final int RIGHT = 1;
    final int UP = 2;
    final int DOWN = 3;

    /**
     * Tap durations: in the coordinate form of injectTap, SHORT stamps the release 100 ms after
     * the press and LONG 2000 ms after; the view form maps them to performClick and
     * performLongClick.
     */
    final int SHORT = 0;
    final int LONG = 1;

    /**
     * Activity the commands act on: it supplies views, the package manager, the display size and
     * the UI thread, and it is cast to Icontroller, VideoController or a registering activity type
     * as each command needs.
     */
    Activity disco;

    /**
     * Constructor
     * @param hostname
     * @param port
     * @param discovery is object that implements Icontroller interface for reflecting commands on the app
     */
    public ControllerRegRemote(String hostname, int port, Activity discovery) {
        // The host and port are only recorded here; nothing listens until startServer calls start.
        super(hostname, port);
        disco = discovery;
    }

    /**
     * Starts server
     */
    public void startServer() {
        // Only logs the running processes before the server starts; nothing from it is kept.
        getRunningApps();

        try {
            // Controller.serving holds the active server, so any earlier one is stopped before
            // this instance takes the slot and starts listening.
            if (Controller.serving != null) Controller.serving.stop();
            Controller.serving = this;
            this.start();
        } catch (IOException ex) {
            // If start fails, the error is only logged, this instance stays in Controller.serving,
            // and the started message below is still logged.
            Log.e(TAG, ex.getLocalizedMessage());
        }

        Log.d(TAG, "Server started");
    }

    /**
     * Stops server
     */
    public void stopServer() {
        this.stop();
    }

    /**
     * Exposing methods
     * @param session
     * @return
     */

    @Override
    public Response serve(IHTTPSession session) {
        // Reply body for commands that do not return early; only runapp changes it, to ERROR, and
        // it is also what a caught exception leads to.
        String msg = "OK";
        try {
            Method method = session.getMethod();

            String uri = session.getUri();


            Log.d(TAG, method + " " + uri);


            // The GET query parameters; for POST the JSON keys below are put into the same map, so
            // a JSON key overrides a query parameter of the same name.
            Map<String, String> params = session.getParms(); //GRAB PARAMS FROM GET


            if (Method.POST.equals(method)) {

                Map<String, String> files = new HashMap<String, String>();
                // parseBody stores the raw request body under the postData key of files, which is
                // read right after.
                session.parseBody(files);
                String body = files.get("postData"); //GRAB BODY FROM POST

                if(body != null) {
                    if (!body.equals("")) {
                        // The body must be a JSON object, and each value is read with getString,
                        // so numbers become strings: a body of {"cmd":"tap","x":120,"y":40} yields
                        // params x = "120" and y = "40". A malformed body throws into the catch.
                        JSONObject o = new JSONObject(body);

                        Iterator <String> ks = o.keys();

                        while (ks.hasNext()) {
                            String k = ks.next();
                            String v = o.getString(k);
                            params.put(k, v);
                        }
                    }
                }
                }
            // A request with no cmd leaves this null, so the first equals call throws and the
            // catch sends an OK reply without acting.
            String cmd = params.get("cmd");

            Log.d(TAG, params.toString());

            // Each branch tests cmd on its own and the literals differ, so at most one matches;
            // branches without a return fall through to the text/html reply at the end.
            if (cmd.equals("pause")) {
            }

            if (cmd.equals("stop")) {

            }

            if (cmd.equals("swr")) {
            }

            if (cmd.equals("swl")) {
            }

            if (cmd.equals("swu")) {
                // The swipe targets the activity's content root; the view lookup happens on this
                // server thread, while makeAndDispatchMotionEvent posts the events to the UI
                // thread.
                injectSwipe(disco.findViewById(android.R.id.content), UP);
            }

            if (cmd.equals("swd")) {
                injectSwipe(disco.findViewById(android.R.id.content), DOWN);
            }

            if (cmd.equals("tap")) {
                String v = params.get("v");

                // The tap goes to the content root unless v gives a view id; x and y are passed
                // unchanged as coordinates in the target view's own space.
                View view = disco.findViewById(android.R.id.content);

                if (v != null) {
                    // v must parse as a decimal integer or the request ends in the catch; an id
                    // with no matching view leaves view null, and makeAndDispatchMotionEvent then
                    // dispatches nothing.
                    int vid = new Integer(v);
                    view = disco.findViewById(vid);
                }


                // A missing or non-numeric x or y throws NumberFormatException here, so no event
                // is sent.
                int x = new Integer(params.get("x"));
                int y = new Integer(params.get("y"));

                injectTap(view, SHORT, x, y);

            }

            // ltap does the same lookup as tap, but the release is stamped 2000 ms after the
            // press.
            if (cmd.equals("ltap")) {
                String v = params.get("v");

                View view = disco.findViewById(android.R.id.content);

                if (v != null) {
                    int vid = new Integer(v);
                    view = disco.findViewById(vid);
                }


                int x = new Integer(params.get("x"));
                int y = new Integer(params.get("y"));

                injectTap(view, LONG, x, y);

            }

            if (cmd.equals("but")) {
                String s = params.get("nam");

                int buttonSelector = 0;
                View view = null;

                // The selector is 0, which equals SHORT, so the content root gets performClick on
                // the UI thread.
                if (buttonSelector == 0) {
                    view = disco.findViewById(android.R.id.content);
                }


                injectTap(view, buttonSelector);
            }

            if (cmd.equals("msg")) {
                String s  = params.get("mess");
                ((Icontroller) disco).showPopup(s);

                //GET ACCESS TO UI THREAD
                Handler h = new Handler(Looper.getMainLooper());
                // The hide calls change views, so they are posted to the main looper rather than
                // run on this server thread, and only when disco is a VideoController.
                if (disco instanceof VideoController) h.post(new Runnable() {
                    @Override
                    public void run() {
                        ((VideoController)disco).hideLeftMenu();
                        ((VideoController)disco).hideRightMenu();
                        ((VideoController)disco).hideBottomMenu();
                        ((VideoController)disco).hideTopMenu();
                        ((VideoController)disco).hideMoviesView();
                    }
                });
            }

            // apps rebuilds the label map and answers with a JSON array of objects, each with n
            // for the label and p for the package name.
            if (cmd.equals("apps")) {
                msg = getInstalledApps(false).toString();

                // Returns early with a JSON content type; commands that do not return here get the
                // text/html reply at the end.
                return newFixedLengthResponse(Response.Status.OK, "application/json", msg);
            }

            if (cmd.equals("isregistered")) {


                SessionManager sessionManager = new SessionManager(disco.getApplicationContext());
                String sid;
                HashMap<String, String> values = sessionManager.getPocketTvRegValues();
                sid = values.get("sid");

                Log.d(TAG, "REGISTERED " + sid);

                if(sid != null) {

                }  else {
                    // A missing sid becomes the marker error, which the check below turns into
                    // ERROR, so the reply is OK only when a stored sid exists.
                    sid = "error";
                }

                if(sid.equals("error")) {
                    msg = "ERROR";
                } else {
                    msg = "OK";
                }

                return newFixedLengthResponse(Response.Status.OK, "application/json", msg);

            }

            if (cmd.equals("runapp")) {
                String appname = params.get("app");
                getInstalledApps(false);
                String packagename;

                packagename = apps.get(appname);

                if(packagename != null) {
                    // The lookup is by exact label, not package name, and the listing call above
                    // refreshes the map first, so apps installed since the last listing are found.
                    launchApp(packagename);
                    msg = "OK";
                } else {
                    msg = "ERROR";
                }
            }

            if (cmd.equals("config")) {

            }

            if (cmd.equals("categ")) {
                ((Icontroller) disco).showPopup("Should show categories view");
            }

            if (cmd.equals("hcateg")) {
                ((Icontroller) disco).showPopup("Should hide categories view");
            }

            // register forwards a, p and host unchanged to registerDevice on whichever of the
            // three activity types disco is; any other type ignores the request. The call is
            // posted to the main looper, so the reply is sent before registration runs.
            if (cmd.equals("register")) {

                final String a = params.get("a");
                final String p = params.get("p");
                final String host = params.get("host");

                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (disco instanceof MainActivity) ((MainActivity)disco).registerDevice(a, p, host);
                        else if (disco instanceof com.teltafen.ui.MainTVActivity) ((com.teltafen.ui.MainTVActivity)disco).registerDevice(a, p, host);
                        else if (disco instanceof com.obredor.ui.MainTVActivity) ((com.obredor.ui.MainTVActivity)disco).registerDevice(a, p, host);
                    }
                });
            }



            } catch (Exception e) {
            // Any failure (missing cmd, bad number, malformed JSON, failed cast) is only printed;
            // the client still gets status OK with the current msg.
            e.printStackTrace();
        }

        return newFixedLengthResponse(Response.Status.OK, "text/html", msg);
    }

    /**
     * Retrieves array of installed apps on device
     * @param getSystemPackages
     * @return
     * @throws JSONException
     */
    public JSONArray getInstalledApps(boolean getSystemPackages) throws  JSONException{
        // Builds the reply array and also records each listed app in the apps map as a side
        // effect.
        JSONArray ret = new JSONArray();
        String packageName;
        String appName;
        Drawable appIcon;

        PackageManager pm = disco.getPackageManager();
        // GET_META_DATA makes the returned ApplicationInfo entries include meta-data; the loop
        // itself reads only the package name, label, icon and flags.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            packageName = packageInfo.packageName;

            CharSequence appLabel = pm.getApplicationLabel(packageInfo);

            // Copies the label CharSequence into a String so it can be compared with the package
            // name and used as a map key.
            StringBuilder sb=new StringBuilder(appLabel.length());
            sb.append(appLabel);
            appName = sb.toString();

            appIcon = pm.getApplicationIcon(packageInfo);

            // Apps whose label is just their package name, compared ignoring case, are skipped: a
            // label com.sample.app on package com.sample.app is left out.
            if(appName == null || packageName == null || appName.equalsIgnoreCase(packageName)) {
                continue;
            } //if one of them is empty we continue with another app

            // FLAG_SYSTEM marks apps installed in the system image; these are left out of the
            // listing.
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue; // We don't want system packages, so skip the current one
            }

            //we have app
            apps.put(appName, packageName); //store installed app

            // Each array entry has exactly two keys: n for the label and p for the package.
            JSONObject o1 = new JSONObject();
            o1.put("n", appName);
            o1.put("p", packageName);
            ret.put(o1);
        }

        return ret;
    }

    /**
     * Launches app
     * @param packageName
     */
    public void launchApp(String packageName) {
        // The intent is the package's launcher entry; getLaunchIntentForPackage returns null when
        // the package has none.
        Intent LaunchApp = disco.getPackageManager().getLaunchIntentForPackage(packageName);
        disco.startActivity(LaunchApp);
    }

    /**
     * Perform a swipe visual action. Send here View of the activity
     * Send param direction: LEFT, RIGHT, UP, DOWN
     */
    public void injectSwipe(View view, int direction){

        // The path is laid out in display pixels, not in the target view's size.
        Point size = new Point();
        disco.getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        int height = size.y;

        // getting downtime and eventtime
        long downTime = SystemClock.uptimeMillis();
        // The release is stamped about 1000 ms after the press, so the gesture reports a
        // one-second duration, while the MOVE carries the time at which it was built.
        long eventTime = SystemClock.uptimeMillis() + 1000; // speed of swipe, could you change this.

        // x left to right
        float xStart = (direction == LEFT ? width - 10 : 10);
        // Horizontal path on a 1080-pixel-wide display: LEFT runs from x 1070 to 10 and RIGHT from
        // 10 to 1070; for UP and DOWN, both ends are then moved to the centre, 540.
        float xEnd = (direction == LEFT ? 10 : width - 10);

        if (direction == UP || direction == DOWN) {
            xEnd = (width / 2);
        }

        if (direction == UP || direction == DOWN) {
            xStart = (width / 2);
        }

        // Vertical path on a 1920-pixel-high display: UP runs from y 1870 to 50 and DOWN from 50
        // to 1870; for LEFT and RIGHT, both ends are then pinned to 960.
        float yStart = (direction == UP ? height - 50 : 50);
        float yEnd = (direction == UP ? 50 : height - 50);
        if (direction == LEFT || direction == RIGHT) {
            yStart = (height / 2);
        }

        if (direction == LEFT || direction == RIGHT) {
            yEnd = (height / 2);
        }

        // All three events share one downTime, so the view reads them as a single gesture: DOWN at
        // the start, one MOVE straight to the end, then UP. Each is posted to the UI thread
        // separately, in this order.
        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_DOWN, xStart, yStart, downTime, SystemClock.uptimeMillis());
        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_MOVE, xEnd, yEnd, downTime, SystemClock.uptimeMillis());
        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_UP, xEnd, yEnd, downTime, eventTime);

    }

    /**
     * Perform a tap visual action
     * Send duration (SHORT or LONG), the coordinates of the action and the tagret View of the action
     */
    public void injectTap(View view, int duration, float x, float y) {
        // getting downtime and eventtime
        long downTime = SystemClock.uptimeMillis();
        // The duration exists only in the timestamps: with downTime 5000, SHORT stamps the release
        // at 5100 and any other value at 7000, yet both events are posted at once.
        long eventTime = downTime + ((duration == SHORT) ? 100 : 2000);

        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_DOWN, x, y, downTime, SystemClock.uptimeMillis());
        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_UP, x, y, downTime, eventTime);
    }

    /**
     * Uses the view's click handlers instead of touch events, on the UI thread; view must not be
     * null, since run calls it directly.
     */
    public void injectTap(final View view, final int duration) {
        disco.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (duration == SHORT) {
                    view.performClick();
                } else {
                    view.performLongClick();
                }
            }
        });
    }

    /**
     * Builds a single-pointer event with no modifier keys and hands its dispatch to the UI thread;
     * touch events must reach a view on that thread.
     */
    public void makeAndDispatchMotionEvent(final View view, int action, float x, float y, long downTime, long eventTime) {
        int metaState = 0;
        final MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                action,
                x,
                y,
                metaState
        );
        // Touches reach the views on the UI thread; a missing view gets none.
        if (view != null) disco.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view reads the event's x and y relative to its own top-left corner.
                view.dispatchTouchEvent(motionEvent);
            }
        });
    }


    /**
     * Logs the processes running on device
     */
    public void getRunningApps() {

        // Reads the activity manager's process list only to log each name and pid.
        ActivityManager am = (ActivityManager) disco.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pidsTask = am.getRunningAppProcesses();


        for (int i = 0; i < pidsTask.size(); i++) {
            Log.d(TAG, pidsTask.get(i).processName + " " + pidsTask.get(i).pid);
        }
    }

}
