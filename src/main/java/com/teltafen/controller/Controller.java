/*
 * Runs an embedded NanoHTTPD web server inside the app and turns each HTTP request into an action
 * on the Activity held in disco. serve reads a cmd parameter, from the query string or from a JSON
 * object in a POST body, and dispatches it. Most commands post a Runnable to the main looper that
 * calls a VideoController or MainActivity method; some build touch events through injectSwipe,
 * injectTap and makeAndDispatchMotionEvent; apps and runapp list and launch installed packages
 * through the PackageManager. The static serving field is shared by every instance, so startServer
 * can stop the previous server before starting its own. getInstalledApps fills the apps map that
 * runapp then reads.
 */
package com.teltafen.controller;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.teltafen.ui.MainActivity;
import com.teltafen.ui.VideoController;
import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests are handled on NanoHTTPD worker threads, not the UI thread, which is why every view
 * change below is posted to the main looper or run through runOnUiThread.
 */
public class Controller extends NanoHTTPD {

    static public String TAG="REMOTE_CONTOLLER";
    Context c;

    /**
     * Maps an app's visible label to its package name. getInstalledApps fills it and runapp reads
     * it. Entries are only added, never removed, and a second app with the same label overwrites
     * the first.
     */
    HashMap<String,String> apps=new HashMap<String, String>();
    /**
     * Direction codes read by injectSwipe; serve only sends UP (swu) and DOWN (swd).
     */
    final int LEFT=0;
    final int RIGHT=1;
    final int UP=2;
    final int DOWN=3;

    /**
     * Tap kinds: the four-argument injectTap stamps the up event 100 ms after the down for SHORT
     * and 2000 ms for anything else, while the two-argument one picks performClick for SHORT and
     * performLongClick otherwise.
     */
    final int SHORT=0;
    final int LONG=1;


    /**
     * The Activity every command acts on. Most branches check it with instanceof before calling
     * VideoController or MainActivity methods, while the showPopup calls cast it straight to
     * Icontroller.
     */
    Activity disco;

    private Handler handler;

    // The one server on this device's port: a new Controller or ControllerRegRemote takes the port over.
    static NanoHTTPD serving;

    /**
     * hostname and port are only handed to NanoHTTPD here; no socket is opened until startServer
     * calls start.
     */
    public Controller(String hostname, int port, Activity discover) {

        super(hostname, port);
        this.disco=discover;
    }

    /**
     * Logs the running processes, stops whatever server the static serving field names, then
     * starts this one so two instances never hold the port together. A failure in start, such as
     * the port being busy, is logged and swallowed, and "Server started" is logged either way.
     */
    public void startServer(){

        getRunningApps();

        try{
            // serving is set before start runs, so it points at this instance even if start then
            // throws.
            if (serving != null) serving.stop();
            serving = this;
            this.start();

        }catch(Throwable ex){
            Log.e(TAG, "exception in StartServer " + ex);
        }
        Log.d(TAG,"Server started");
    }

    /**
     * Stops only this instance; the static serving field still refers to it afterwards.
     */
    public void stopServer(){
        this.stop();
    }

    /**
     * Builds one parameter map, runs the command it names and answers 200 with msg. msg stays OK
     * except for runapp with an unknown label (ERROR) and apps, which returns early with a JSON
     * body.
     */
    @Override
    public Response serve(IHTTPSession session) {

        String msg = "OK";

        try {
            Method method = session.getMethod();
            String uri = session.getUri();
            Log.d(TAG, method + " " + uri);

            // Query-string parameters; keys from a POST JSON body are merged into this same map
            // and override query values with the same name.
            Map<String, String> params = session.getParms();

            if (NanoHTTPD.Method.POST.equals(method)) {
                Map<String, String> files = new HashMap<String, String>();
                // For a raw request body, parseBody stores the text under the key postData, which
                // is where the JSON is read from next.
                session.parseBody(files);
                String json = files.get("postData");
                if (json != null && !json.equals("")) {
                    JSONObject o = new JSONObject(json);
                    Iterator<String> ks = o.keys();
                    while (ks.hasNext()) {
                        String k = ks.next();
                        // getString turns non-string values into text, so a body of
                        // {"cmd":"tap","x":120,"y":40} leaves x as "120" and y as "40" in params.
                        String v = o.getString(k);
                        params.put(k, v);
                    }
                }
            }
            // cmd must be present: with no cmd the first cmd.equals throws, the catch at the end
            // logs it, and the client still gets 200 OK.
            String cmd = params.get("cmd");
            Log.d("REMOTE_COMMAND", "cmd -> " + cmd);
            Log.d(TAG, "" + params);



            //Open player  and play
            if (cmd.equals("play")) {
                // Only a VideoController plays. url is final so the Runnable can capture it, and
                // the player call is posted to the main looper because serve runs on a server
                // thread.
                if (disco instanceof VideoController) {
                    final String url = params.get("url");
                    String time = params.get("t");
                    long tt = 0;
                    if (time != null)
                        tt = new Long(time);

                    try {
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                ((VideoController) disco).playVideoURL(url);
                            }
                        });
                    } catch (Throwable e) {
                        Log.d("CONTROLLER", "Throwable for Handler Casting Wrong Class");
                    }
                }
            }

            if (cmd.equals("pause")) {

            }
            // Starts the main dispatch chain, where only the first matching branch runs; play and
            // pause are tested in separate ifs above, so they pass through this chain without a
            // match.
            if ((cmd.equals("stop")) || (cmd.equals("swr")) || (cmd.equals("swl"))) {

            } else if (cmd.equals("swu")) {
                // Swipes go to the activity's root content view; for UP the gesture runs from near
                // the bottom of the display to near the top.
                injectSwipe(this.disco.findViewById(android.R.id.content),UP);
            } else if (cmd.equals("swd")) {
                injectSwipe(this.disco.findViewById(android.R.id.content),DOWN);
            } else if (cmd.equals("tap")) { //inject a TAP SHORT
                // v, when present, is a numeric view id. An unknown id makes findViewById return
                // null, and makeAndDispatchMotionEvent then sends nothing. x and y are taken in
                // that view's own coordinates, since the event is dispatched straight to it.
                String v = params.get("v");

                View view = disco.findViewById(android.R.id.content);

                if (v != null) {
                    int vid = new Integer(v).intValue();
                    view = disco.findViewById(vid);
                }

                // x and y are mandatory: a missing or non-integer value throws
                // NumberFormatException, the catch logs it and no tap is sent.
                int x = new Integer(params.get("x")).intValue();
                int y = new Integer(params.get("y")).intValue();

                injectTap(view, SHORT, x, y);
            } else if (cmd.equals("ltap")) { //inject a TAP LONG
                String v = params.get("v");
                View view = disco.findViewById(android.R.id.content);

                if (v != null) {
                    int vid = new Integer(v).intValue();
                    view = disco.findViewById(vid);
                }
                int x = new Integer(params.get("x")).intValue();
                int y = new Integer(params.get("y")).intValue();
                // Same as tap except the up event is stamped 2000 ms after the down.
                injectTap(view, LONG, x, y);
            } else if (cmd.equals("but")) {
                String s = params.get("nam");
                View view = null;
                int action = 0;
                // action is 0, the value of SHORT, so this branch always clicks the root content
                // view through the two-argument injectTap.
                if (action == 0) {
                    view = this.disco.findViewById(android.R.id.content);
                }

                injectTap(view, action);
            } else if (cmd.equals("msg")) {

                // showPopup runs here on the server thread. For a VideoController, the left,
                // right, bottom and top menus and the movies view are then hidden on the main
                // thread.
                String mess = params.get("mess");
                ((Icontroller) disco).showPopup(mess);

                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController)disco).hideLeftMenu();
                        ((VideoController)disco).hideRightMenu();
                        ((VideoController)disco).hideBottomMenu();
                        ((VideoController)disco).hideTopMenu();
                        ((VideoController)disco).hideMoviesView();
                    }
                });
            } else if (cmd.equals("apps")) {


                // Replies with the non-system apps as a JSON array of {"n": label, "p": package}
                // and refreshes the apps map as a side effect. This is the only command whose
                // reply is application/json.
                JSONArray jApps = getInstalledApps(false);
                msg=jApps.toString();
                return newFixedLengthResponse(Response.Status.OK, "application/json",msg);
            } else if (cmd.equals("runapp")) {
                // app must match a label exactly, since the HashMap lookup is case-sensitive. The
                // map is refreshed first so apps installed since the last call are found; an
                // unknown label sets ERROR.
                String appname = params.get("app");
                getInstalledApps(false);
                String packagename=apps.get(appname);

                if (packagename!=null) {
                    launchApp(packagename);
                    msg="OK";
                }else{
                    msg="ERROR";
                }
            } else if (cmd.equals("config")) {


            } else if (cmd.equals("left")) {
                // Each menu command from here on follows the same pattern: a Handler on the main
                // looper runs one VideoController call on the UI thread, and nothing happens if
                // disco is some other Activity.
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).showLeftMenu();
                    }
                });

            } else if (cmd.equals("hleft")) {

                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).hideLeftMenu();
                    }
                });

            } else if (cmd.equals("right")) {

                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).showRightMenu();
                    }
                });


            } else if (cmd.equals("hright")) {

                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).hideRightMenu();
                    }
                });
            } else if (cmd.equals("progs")) {

                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).showEPGView();
                    }
                });

            } else if (cmd.equals("hprogs")) {

                // hprogs closes through hideTopMenu, not through a call paired with showEPGView.
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).hideTopMenu();
                    }
                });
            } else if (cmd.equals("history") || (cmd.equals("hist"))) {

                // type chooses the view: missing or "0" for showHistoryView, "1" for recordings,
                // "2" for movies. Any other value matches nothing and does nothing.
                String type = params.get("type");
                if (type == null) {
                    type = "0";
                }
                if (type.equals("0")) {
                    Handler h = new Handler(Looper.getMainLooper());
                    if (disco instanceof VideoController) h.post(new Runnable() {
                        public void run() {
                            ((VideoController) disco).showHistoryView();
                        }
                    });
                } else if (type.equals("1")) {
                    Handler h = new Handler(Looper.getMainLooper());
                    if (disco instanceof VideoController) h.post(new Runnable() {
                        public void run() {
                            ((VideoController) disco).showHistoryRecordings();
                        }
                    });
                } else if (type.equals("2")) {
                    Handler h = new Handler(Looper.getMainLooper());
                    if (disco instanceof VideoController) h.post(new Runnable() {
                        public void run() {
                            ((VideoController) disco).showHistoryMovies();
                        }
                    });
                }
            } else if (cmd.equals("showmpop")) {
                // movie is parsed into an int before the post, so a missing or non-numeric value
                // throws here and nothing reaches the UI thread.
                final int type = Integer.parseInt(params.get("movie"));

                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController)disco).openMovieDetailsDlg(type);
                    }
                });
            } else if (cmd.equals("hidempop")) {
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController)disco).hideMovieDetailsDlg();
                    }
                });
            } else if (cmd.equals("hbottom")) {
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).hideBottomMenu();
                    }
                });

            } else if (cmd.equals("search")) {
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).showSeachView();
                    }
                });
            } else if (cmd.equals("hsearch")) {

                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).hideSearchView();
                    }
                });
            } else if (cmd.equals("recs")) {

                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).showRecordingsView();
                    }
                });

            } else if (cmd.equals("hrecs")) {

                // hrecs, hsched and hser all close their views through hideBottomMenu.
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).hideBottomMenu();
                    }
                });
            } else if (cmd.equals("sched")) {
                ((Icontroller)this.disco).showPopup("Should show sceduled view");

                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).showScheduledView();
                    }
                });
            } else if (cmd.equals("hsched")) {
                ((Icontroller)this.disco).showPopup("Should hide rscheduled view");
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).hideBottomMenu();
                    }
                });

            } else if (cmd.equals("ser")) {

                ((Icontroller)this.disco).showPopup("Should show series view");
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).showSeriesView();
                    }
                });
            } else if (cmd.equals("hser")) {
                ((Icontroller)this.disco).showPopup("Should hide series view");
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).hideBottomMenu();
                    }
                });
            } else if (cmd.equals("movies")) {
                //Show movies view
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).showMoviesView();
                    }
                });

            } else if (cmd.equals("hmovies")) {
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).hideMoviesView();
                    }
                });
            } else if (cmd.equals("categ")) {
                ((Icontroller)this.disco).showPopup("Should show categories view");
            } else if (cmd.equals("hcateg")) {
                ((Icontroller)this.disco).showPopup("Should hide categories view");
            } else if (cmd.equals("web")) {

                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).showServicesView();
                    }
                });
            } else if (cmd.equals("hweb")) {
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).hideServicesView();
                    }
                });
            } else if (cmd.equals("acct")) {
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).showAccountDialog();
                    }
                });
            } else if (cmd.equals("tscroll")) {
                // ix is parsed and made final before posting because the Runnable reads it later
                // on the UI thread; a missing ix throws and skips the scroll.
                final int pos = new Integer(params.get("ix")).intValue();
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).scrollLists(pos);
                    }
                });
            } else if (cmd.equals("htscroll")) {
                // htscroll, like categ, hcateg and slider, only reports its value through
                // showPopup and changes no view.
                int pos = new Integer(params.get("ix")).intValue();
                ((Icontroller)this.disco).showPopup("Should scroll list to " + pos + " horizontally");
            } else if (cmd.equals("cscroll")) {
                // Same as tscroll, but ix goes to scrollMoviesList.
                final int pos = new Integer(params.get("ix")).intValue();

                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).scrollMoviesList(pos);
                    }
                });
            } else if (cmd.equals("vplay")) {

                // vplay calls resumeVideoPlayer and vpause calls stopVideoPlayer; neither reads
                // any parameter.
                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).resumeVideoPlayer();
                    }
                });


            } else if (cmd.equals("vpause")) {

                Handler h = new Handler(Looper.getMainLooper());
                if (disco instanceof VideoController) h.post(new Runnable() {
                    public void run() {
                        ((VideoController) disco).stopVideoPlayer();
                    }
                });


            } else if (cmd.equals("slider")) {
                // pct is parsed as a float, so "42.5" shows as 42.5 in the popup; a missing or
                // non-numeric pct throws and shows nothing.
                float pos = new Float(params.get("pct")).floatValue();
                ((Icontroller)this.disco).showPopup("Should move to time percentage " + pos);
            } else if (cmd.equals("register")) {
                // a, p and host are passed on as received, null when absent. Unlike the branches
                // above, the post happens for any Activity and the MainActivity check runs inside
                // the Runnable.
                final String a = params.get("a");
                final String p = params.get("p");
                final String host = params.get("host");

                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    public void run() {
                        if (disco instanceof MainActivity) ((MainActivity) disco).registerDevice(a, p, host);
                    }
                });
            }

        }catch(Throwable e){
            // This catch covers every command, so a parse failure or bad cast still leads to the
            // 200 reply below with msg, normally OK.
            Log.e(TAG,"Exception while handling cmd ");
            e.printStackTrace();

       }

        // Plain OK and ERROR replies are sent as text/html.
        return newFixedLengthResponse(Response.Status.OK, "text/html",msg);
    }


    /**
     * Walks every installed application and keeps those that are not system apps and whose label
     * differs, ignoring case, from their package name. Each kept app is added to apps as label to
     * package and to the returned array. For example, an app labelled Notes in package
     * com.example.notes yields {"n":"Notes","p":"com.example.notes"}.
     */
    public JSONArray getInstalledApps(boolean getSysPackages) throws JSONException {
        JSONArray ret = new JSONArray();
        PackageManager pm = disco.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            String packageName =packageInfo.packageName;
            CharSequence appLabel =pm.getApplicationLabel(packageInfo);

            // Copies the CharSequence label into a String so it can be compared and used as a map
            // key.
            StringBuilder sb = new StringBuilder(appLabel.length());
            sb.append(appLabel);
            String appName = sb.toString();

            pm.getApplicationIcon(packageInfo);

            if (appName==null) continue;
            if (packageName==null) continue;
            // Skips apps whose label is just their package name, such as an app with no label of
            // its own.
            if(appName.equalsIgnoreCase(packageName)) continue;
            // FLAG_SYSTEM is also set on updated system apps, so they are skipped too.
            if((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;

            apps.put(appName,packageName);

            JSONObject o1 = new JSONObject();
            o1.put("n", appName); //name
            o1.put("p", packageName); //package
            ret.put(o1);
        }
        return ret;
    }

    /**
     * getLaunchIntentForPackage gives the package's launcher entry point, or null for a package
     * without one.
     */
    public void launchApp(String packageName) {
        Intent LaunchApp = disco.getPackageManager().getLaunchIntentForPackage(packageName);
        disco.startActivity(LaunchApp);
    }

    /**
     * Builds a three-event gesture (down, move, up) across the whole display, keeping 10 px from
     * the side edges and 50 px from the top and bottom. On a 1080x1920 display, UP keeps x at 540
     * and runs y from 1870 to 50, DOWN runs y from 50 to 1870, and LEFT runs x from 1070 to 10 at
     * y 960.
     */
    public void injectSwipe(View view, int direction) {

        Point size = new Point();
        disco.getWindowManager().getDefaultDisplay().getSize(size);

        final int screenWidth = size.x;
        final int screenHeight = size.y;

        // All three events share downTime so the view treats them as one gesture. Down and move
        // carry the current time; up is stamped 1000 ms after downTime, though all three are
        // posted at once.
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 1000;

        float startX = (direction == LEFT) ? screenWidth - 10 : 10;
        float endX = (direction == LEFT) ? 10 : screenWidth - 10;

        // Vertical swipes run down the middle column. screenWidth / 2 is integer division, so a
        // width of 1081 gives 540.
        if ((direction == UP) || (direction == DOWN))
            endX = screenWidth / 2;

        if ((direction == UP) || (direction == DOWN))
            startX = screenWidth / 2;

        float startY = (direction == UP) ? screenHeight - 50 : 50;
        float endY = (direction == UP) ? 50 : screenHeight - 50;

        // Horizontal swipes run along the middle row, for example y 960 on a 1920 px high display.
        if ((direction == LEFT) || (direction == RIGHT))
            startY = (float) (screenHeight / 2);

        if ((direction == LEFT) || (direction == RIGHT))
            endY = (float) (screenHeight / 2);

        // Dispatch touch event to view
        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_DOWN, startX, startY,
                downTime, SystemClock.uptimeMillis());

        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_MOVE, endX, endY,
                downTime, SystemClock.uptimeMillis());

        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_UP, endX, endY,
                downTime, eventTime);


    }


    /**
     * Sends a down and an up at the same point, both posted at once. Only the up's timestamp
     * differs by type: downTime plus 100 ms for SHORT, plus 2000 ms otherwise.
     */
    public void injectTap(View view, int type, float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        long time = 2000;
        if (type == SHORT) {
            time = 100;
        }

        // Dispatch touch event to view
        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_DOWN, x, y,
                downTime, SystemClock.uptimeMillis());
        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_UP, x, y,
                downTime, downTime + time);
    }


    /**
     * Uses the view's own click handlers rather than synthetic touches, so no coordinates are
     * involved. view is dereferenced inside the Runnable and must be non-null.
     */
    public void injectTap(final View view, final int type) {


        disco.runOnUiThread(new Runnable() {
            public void run() {
                if (type == SHORT)
                    view.performClick();
                else
                    view.performLongClick();
            }
        });

    }

    /**
     * Builds the MotionEvent on the calling thread, with no meta keys, so its times are fixed
     * before it is posted. The view then receives it through dispatchTouchEvent on the UI thread.
     */
    public void makeAndDispatchMotionEvent(final View view, int motionEvent,
                                           float x, float y, long downTime, long eventTime) {
        int metaState = 0;
        final MotionEvent mEvent = MotionEvent.obtain(downTime, eventTime,
                motionEvent, x, y, metaState);

        // Touches reach the views on the UI thread; a missing view gets none.
        if (view != null) disco.runOnUiThread(new Runnable() {
            public void run() {
                view.dispatchTouchEvent(mEvent);
            }
        });
    }


    /**
     * Writes the name and pid of each process that getRunningAppProcesses reports to the log.
     * startServer calls it for that log output only.
     */
    public void getRunningApps() {

        ActivityManager am = (ActivityManager) disco.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pidsTask = am.getRunningAppProcesses();


        for (int i = 0; i < pidsTask.size(); i++) {
            Log.d(TAG,pidsTask.get(i).processName + " " + pidsTask.get(i).pid);
        }

    }


}
