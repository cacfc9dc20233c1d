/*
 * Entry screen that reads the stored session to decide whether this device still has to be
 * registered, then runs the matching flow. On a first run it either validates credentials carried
 * in the launch link, or it shows a registration form whose button starts a chain of background
 * HTTP requests: verify the account, register the device, fetch an activation link, then validate
 * and store the session before SelectDeviceActivity opens. On later runs it shows a login-style
 * screen branded from stored UI details. The AsyncTasks pass state to each other through activity
 * fields (provider, userName, contractId, device, a, p, host, port, the status strings and the
 * device lists), so each task depends on what an earlier one wrote and must run after it. It also
 * installs a process-wide crash handler and starts a shared logger.
 */
package com.teltafen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.controller.DNSRegistration;
import com.teltafen.controller.Device;
import com.teltafen.controller.Icontroller;
import com.teltafen.model.RegisteredDevices;
import com.teltafen.tasks.LoggerHandler;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;
import com.teltafen.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Other code can reach this screen through the Icontroller methods showPopup and notifyUser, which
 * show a dialog or a toast on the UI thread.
 */
public class MainActivity extends Activity implements Icontroller {
    private static final String TAG = "WifiDirectServiceDemo";
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Created once per process in onCreate and kept in a static field, so when the activity is
     * recreated it reuses the running logger instead of starting another one.
     */
    public static LoggerHandler LOGGER = null;
    /**
     * Credentials used for validation. They are filled from the launch link's a and p query
     * parameters or from the activation reply, and ValidateAsyncTask.postInitData reads them.
     * Either can become null when the parameter is missing; postInitData then sends the text null,
     * because it uses String.valueOf.
     */
    private String a = "";
    private String p = "";
    /**
     * Server host and port parsed from a URI. port stays -1 when the URI has no explicit port.
     * Every address builder in this class treats -1 and 80 the same way and writes the bare host
     * with no port suffix.
     */
    private String host;
    private int port = -1;
    /**
     * Created in onCreate before anything else reads it. Every branch of onCreate and every task
     * stores its state through it.
     */
    private SessionManager session;
    /**
     * Registration form values, set when the load button is clicked and sent by the verify,
     * register and delete tasks. provider is also the server host in those tasks' URLs.
     */
    private String contractId;
    private String userName;
    private String device;
    private String provider;
    /**
     * Scratch buffer for the raw body of whichever HTTP reply was read last. Each task parses it
     * immediately after setting it, so no value is carried between tasks.
     */
    private String resultJson;
    private String imageurl;
    /**
     * Status from the last delete reply. It is not cleared between runs.
     */
    private String deleteStatus;
    /**
     * setupLayout or setupRegistrationLayout rebinds these view references whenever the content
     * view changes. A field whose id is missing from the current layout gets null from
     * findViewById or keeps its earlier reference.
     */
    private TextView searchPocketTVButton;
    private ProgressBar configPocketTvProgBar;
    private EditText mUserName;
    private RelativeLayout relativeLayout;
    private EditText mPassword;
    /**
     * ValidateRegAsyncTask and ValidateAsyncTask both use this field. Because it is a field and
     * not a local, a request that throws leaves the previous response in place, and the following
     * status check reads that older response.
     */
    private HttpResponse response;
    private TextView userTxt;
    private TextView passTxt;
    private TextView providerLblTxt;
    private TextView titleTxt;
    private TextView moto;
    private EditText providerTxt;
    private ImageView logoImg;
    private ImageView providerLogo;
    /**
     * Gates the password comparison in the registered screen's load button. onCreate sets it
     * false, so in the flow shown a click opens device selection without comparing hashes.
     */
    private boolean checkForPass;
    private TextView loadBtn;
    private TextView registerManuallyBtn;
    private EditText providerEditTxt;
    private EditText userNameeditText;
    private EditText contractIdEditText;
    private EditText deviceNameEditText;
    private TextView unregisteredTxtView;
    private TextView mAppVersionTxtView;
    private Button configPocketTVBtn;
    private Spinner mySpinner;
    private TextView infoDeleteText;
    private Button buttonDeleteDevice;
    // DNS registration
    DNSRegistration dns;
    private WifiP2pManager mWifiP2pManager;
    private WifiP2pManager.Channel mChannel;
    private WifiP2pDnsSdServiceInfo mServiceInfo;
    private WifiP2pDnsSdServiceRequest mServiceRequest;
    private Looper mWFDLooper;

    /**
     * Parallel lists built by verifyRegistartionAsyncTAsk from the reply's devs array. Entry i of
     * accountDeviceNames is the spinner label, and entry i of accountDevices holds the same
     * device's name and p value, so one spinner position indexes both lists.
     */
    ArrayList<RegisteredDevices> accountDevices;
    ArrayList<String> accountDeviceNames;
    /**
     * Set by the spinner's selection listener and sent by DelDeviceAsyncTask as devuser and devpw.
     * Both stay null until the spinner reports a selection.
     */
    private String pToDelete;
    private String nameToDelete;

    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it run
     * on the UI thread. Background threads use it to show toasts and dialogs.
     */
    Handler handler = new Handler();

    /**
     * Written in doInBackground and read in onPostExecute of the verify and register tasks.
     * activationURL carries the server's activation link from RegisterDevice to
     * ActivateDeviceAsyncTask. None of these are reset before a new request, so a failed request
     * leaves the previous value in place.
     */
    private String verifyStatus = null;
    private String activationURL = null;
    private String activationStatus = null;
    private boolean deletedDevice = false;
    private Device remoteDevice;

    /**
     * Read once, when the activity is constructed. Every request URL in this class is urlPrefix
     * followed directly by the provider or host.
     */
    private String urlPrefix = Config.getInstance().getUrlPrefix();

    /**
     * Builds DNSRegistration off the UI thread, and only while a network is available; otherwise
     * dns is left untouched.
     */
    AsyncTask<Void, Void, Void> startDNSAsyncTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
            if (isOnline()) {
                dns = new DNSRegistration(MainActivity.this);
            }
            return null;
        }
    };

    @Override
    protected void attachBaseContext(Context newbase) {
        super.attachBaseContext(newbase);
        MultiDex.install(this);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        MultiDex.install(context);

        // Creates the CookieSyncManager singleton, which must exist before any code calls
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        try {


            // Setup the session manager
            session = new SessionManager(getApplicationContext());
            // Records in the session whether the UI mode is television, so the flag can be read
            // elsewhere without querying UiModeManager again.
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                System.out.println("Mobile Main: Running on a TV Device");
                session.storeAndroidTVMode(true);
            } else {
                session.storeAndroidTVMode(false);
                System.out.println("\"Mobile Main: Running on a non-TV Device");
            }

            // Replaces the default handler for every thread in the process. On any uncaught
            // throwable it logs a report with the stack trace and build details, shows a toast,
            // waits four seconds, relaunches this activity and then kills the current process.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    Log.d("MainActivirty uncaughtException Error: ", String.valueOf(throwable.getMessage()));
                    String LINE_SEPARATOR = "\n";
                    StringWriter errors = new StringWriter();
                    throwable.printStackTrace(new PrintWriter(errors));
                    String errorReport =
                            "************ CAUSE OF ERROR ************\n\n"
                                    + errors.toString() + "\n"
                                    + "************ DEVICE INFORMATION ***********\n"
                                    + "Brand: " + Build.BRAND + LINE_SEPARATOR
                                    + "Device: " + Build.DEVICE + LINE_SEPARATOR
                                    + "Model: " + Build.MODEL + LINE_SEPARATOR
                                    + "Id: " + Build.ID + LINE_SEPARATOR
                                    + "Product: " + Build.PRODUCT + LINE_SEPARATOR
                                    + "\n************ FIRMWARE ************\n"
                                    + "SDK: " + Build.VERSION.SDK + LINE_SEPARATOR
                                    + "Release: " + Build.VERSION.RELEASE + LINE_SEPARATOR
                                    + "Incremental: " + Build.VERSION.INCREMENTAL
                                    + LINE_SEPARATOR;
                    Log.d("uncaughtException : ", errorReport);
                    // The toast is shown from a new thread that prepares its own Looper. Toast
                    // needs a Looper on the calling thread, and the crashing thread may not have
                    // one.
                    new Thread() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            Toast.makeText(MainActivity.this, "Application has Crashed. Recovering now.", Toast.LENGTH_LONG).show();
                            Looper.loop();
                        }
                    }.start();
                    try {
                        Thread.sleep(4000); // Let the Toast display before the activity is restarted
                    } catch (InterruptedException e) {
                    }

                    // The relaunch intent is sent before killProcess, because nothing in this
                    // handler runs after the process is killed.
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // uiDetails supplies the registered screen's title, motto, provider label and logo path.
        // userDetails holds the d, a, p and box values stored by an earlier validation.
        HashMap<String, String> uiDetails = session.getUIDetails();
        HashMap<String, String> userDetails = session.getUserDetails();
        System.out.println("KEY_D--> " + userDetails.get("d"));
        System.out.println("UUID --> " + userDetails.get("box"));
        String d = userDetails.get("d");
        String a = userDetails.get("a");
        String p = userDetails.get("p");
        System.out.println("Validate: " + d + ", " + a + ", " + p);
        // Runs only while the static LOGGER is unset, so recreating the activity never starts a
        // second logger. The logger is given the stored box and d values.
        if (LOGGER == null) {
            LOGGER = new LoggerHandler(context, "LoggerHandler");
            LOGGER.start();
            LOGGER.prepareHandler();
            LOGGER.startSocketHandler(userDetails.get("box"), d);
        }

        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        String mSerialNo = android.os.Build.SERIAL;
        // getActiveNetworkInterface picks a wlan0 or eth0 name, and getMacAddr formats that
        // interface's hardware address. The address and the build serial are stored in Config for
        // other components.
        String mMacAddress = getMacAddr(getActiveNetworkInterface());
        Config.getInstance().setMacAddress(mMacAddress);
        Config.getInstance().setStbSerialNo(mSerialNo);

        System.out.println("Device Manufacturer: " + manufacturer + " Model: " + model);


        // A null first-connection value means no validation has finished yet, so the unregistered
        // flows run. Both validation tasks store a non-null value ("true" or "false"), and either
        // one leads to the registered branch.
        if (session.isFirstConnection() == null) {


            try {
                //Parse Query and register the box in case the incoming link has the query parameters
                Uri data = getIntent().getData();

                // data is null when the activity is started without a link. In that case nothing
                // is validated here and only the layout below is set up.
                if (data != null) {
                    data.getScheme();
                    host = data.getHost();
                    port = data.getPort();
                    this.a = data.getQueryParameter("a");
                    this.p = data.getQueryParameter("p");

                    session.saveIpAddress(port == -1 ? host : host + ":" + port);

                    // Starts ValidateAsyncTask, which reads the host, port, a and p fields, so
                    // those assignments have to come first.
                    initProcess();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Every Build.DEVICE value except the one tested here gets the registration form. The
            // else branch builds the alternative screen for that one device type.
            if (!Build.DEVICE.equals("infinitec")) { // android layout handled here
                Log.d("MAIN_ACTIVITY", "DEVICE and Unregistered");

                setContentView(R.layout.android_main_reg);

                setupRegistrationLayout();

                mySpinner = (Spinner) findViewById(R.id.spinnerDevices);
                infoDeleteText = (TextView) findViewById(R.id.deleteInfotextView);

                buttonDeleteDevice = (Button) findViewById(R.id.buttonDelete);

                // The device spinner, its help text and the delete button start hidden. They
                // appear only when a verify or register reply reports nouniq or nodev.
                mySpinner.setVisibility(View.INVISIBLE);
                infoDeleteText.setVisibility(View.INVISIBLE);
                buttonDeleteDevice.setVisibility(View.INVISIBLE);

                // A stored delete marker makes a centred custom toast tell the user to register
                // again.
                String msg = session.getIfDeleteRegistered();
                if (msg != null && msg.equals("delete")) {
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.custom_toast_ui,
                            (ViewGroup) findViewById(R.id.custom_toast_layout));

                    TextView text = (TextView) layout.findViewById(R.id.textToShow);
                    text.setText("You have to Register your device again, because it was previously deleted.");

                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                }


                // Deletes the device currently chosen in the spinner, using the userName and
                // contractId captured by the last load click.
                buttonDeleteDevice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DelDeviceAsyncTask delDeviceAsyncTask = new DelDeviceAsyncTask();
                        delDeviceAsyncTask.execute();
                    }
                });

                loadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isOnline()) {
                            // provider is read from the form and then replaced by the provider
                            // string resource, so requests go to the resource's host, not to the
                            // typed value.
                            provider = providerEditTxt.getText().toString().trim();
                            provider = getResources().getString(R.string.provider);
                            userName = userNameeditText.getText().toString().trim();
                            contractId = contractIdEditText.getText().toString().trim();
                            device = deviceNameEditText.getText().toString().trim();
                            // The non-short-circuit & evaluates all four comparisons. The warning
                            // appears only when every value is empty, so a single filled field is
                            // enough to start verification.
                            if ((provider.equals("") & userName.equals("") & contractId.equals("") & device.equals(""))) {

                                LayoutInflater inflater = getLayoutInflater();
                                View layout = inflater.inflate(R.layout.custom_toast_ui,
                                        (ViewGroup) findViewById(R.id.custom_toast_layout));

                                TextView text = (TextView) layout.findViewById(R.id.textToShow);
                                text.setText("You must fill all the fields with the appropriate values.");

                                Toast toast = new Toast(getApplicationContext());
                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                toast.setDuration(Toast.LENGTH_LONG);
                                toast.setView(layout);
                                toast.show();

                            } else {
                                verifyRegistartionAsyncTAsk task = new verifyRegistartionAsyncTAsk();
                                // Runs on the thread-pool executor, so it is not queued behind
                                // other AsyncTasks waiting on the default serial executor.
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } else {
                            Toast toast = Toast.makeText(MainActivity.this.getApplicationContext(), "You are not connected to internet. ", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                });

            }
            else { // All is OK and we're in Pocket TV mode

                setContentView(R.layout.activity_main);
                setupLayout();

                // The search button stays hidden on this screen. DNS registration starts only when
                // a network is available, so dns remains null if the device was offline at this
                // point.
                searchPocketTVButton.setVisibility(View.INVISIBLE);
                if (isOnline()) {
                    Log.d("MAIN_ACTIVITY", "PocketTV and Unregistered");
                    // DnsRegTask has an empty background step and builds DNSRegistration in
                    // onPostExecute, so the object is created on the UI thread.
                    new DnsRegTask().execute((Void[]) null);
                }


                // Switches the screen to the registration form and rebinds every view field to the
                // new layout, loadBtn included, so the listeners attached below belong to the
                // form's views.
                registerManuallyBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (isOnline()) {


                            setContentView(R.layout.android_main_reg);

                            setupRegistrationLayout();

                            mySpinner = (Spinner) findViewById(R.id.spinnerDevices);
                            infoDeleteText = (TextView) findViewById(R.id.deleteInfotextView);

                            buttonDeleteDevice = (Button) findViewById(R.id.buttonDelete);

                            mySpinner.setVisibility(View.INVISIBLE);
                            infoDeleteText.setVisibility(View.INVISIBLE);
                            buttonDeleteDevice.setVisibility(View.INVISIBLE);

                            buttonDeleteDevice.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DelDeviceAsyncTask delDeviceAsyncTask = new DelDeviceAsyncTask();
                                    delDeviceAsyncTask.execute();
                                }
                            });

                            loadBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (isOnline()) {
                                        // On this path provider comes only from the string
                                        // resource; the form's provider field is not read.
                                        provider = getResources().getString(R.string.provider);
                                        userName = userNameeditText.getText().toString().trim();
                                        contractId = contractIdEditText.getText().toString().trim();
                                        device = deviceNameEditText.getText().toString().trim();
                                        if ((provider.equals("") & userName.equals("") & contractId.equals("") & device.equals(""))) {

                                            LayoutInflater inflater = getLayoutInflater();
                                            View layout = inflater.inflate(R.layout.custom_toast_ui,
                                                    (ViewGroup) findViewById(R.id.custom_toast_layout));

                                            TextView text = (TextView) layout.findViewById(R.id.textToShow);
                                            text.setText("You must fill all the fields with the appropriate values.");

                                            Toast toast = new Toast(getApplicationContext());
                                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                            toast.setDuration(Toast.LENGTH_LONG);
                                            toast.setView(layout);
                                            toast.show();

                                        } else {

                                            verifyRegistartionAsyncTAsk task = new verifyRegistartionAsyncTAsk();
                                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    } else {
                                        Toast toast = Toast.makeText(MainActivity.this.getApplicationContext(), "You are not connected to internet. ", Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            });
                        }
                    }
                });

                // This load button starts hidden. Its listener stores the typed username and
                // password in the session and then goes to device selection.
                loadBtn.setVisibility(View.INVISIBLE);

                loadBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        if (isOnline()) {
                            // Because of the &&, the warning shows only when both fields are
                            // empty. If either field is filled, both values are stored.
                            if (mUserName.getText().toString().trim().equals("") && mPassword.getText().toString().trim().equals("")) {
                                LayoutInflater inflater = getLayoutInflater();
                                View layout = inflater.inflate(R.layout.custom_toast_ui,
                                        (ViewGroup) findViewById(R.id.custom_toast_layout));

                                TextView text = (TextView) layout.findViewById(R.id.textToShow);
                                text.setText("You must insert a username and a password.");

                                Toast toast = new Toast(getApplicationContext());
                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                toast.setDuration(Toast.LENGTH_LONG);
                                toast.setView(layout);
                                toast.show();

                            } else {
                                session.createUser(mUserName.getText().toString().trim());
                                session.createPassword(mPassword.getText().toString().trim());

                                try {
                                    // dns is null when the device was offline at startup. The
                                    // Throwable catch absorbs that case, so navigation to device
                                    // selection still happens.
                                    dns.stop();
                                } catch (Throwable thr) {
                                    thr.printStackTrace();
                                }

                                Intent i = new Intent(MainActivity.this, SelectDeviceActivity.class);
                                startActivity(i);
                            }

                        } else {
                            Toast toast = Toast.makeText(MainActivity.this.getApplicationContext(), "You are not connected to internet. ", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                });

            }
        } else {
            try {

                Log.d("MAIN_ACTIVITY", "DEVICE and Registered");

                // Keeps the stored server in line with the provider string resource while keeping
                // any port from the stored value. For example, stored oldhost:8443 and resource
                // newhost give newhost:8443, because lastIndexOf(':') keeps the colon with the
                // port. A null stored value throws here, is caught below, and leaves the session
                // unchanged.
                try {
                    String resProvider = getResources().getString(R.string.provider);
                    String sessionProvider = session.getIpAddress();
                    System.out.println("Provider in XML: " + resProvider + " vs DB: " + sessionProvider);
                    if (!sessionProvider.equalsIgnoreCase(resProvider)) { //Database Provider is different from XML one
                        //take db port and append it if exists
                        String sessionPort = "";
                        if (sessionProvider.contains(":")) {
                            sessionPort = sessionProvider.substring(sessionProvider.lastIndexOf(":"), sessionProvider.length());
                        }
                        if (!sessionPort.isEmpty())
                            resProvider += sessionPort;
                        System.out.println("New provider to store: " + resProvider);
                        provider = resProvider;
                        session.saveIpAddress(provider);
                    }
                } catch (Exception ex) {
                    Log.e("MainActivity", "Exception while attempting to change server URL: " + ex.getMessage());
                }

                setContentView(R.layout.activity_main);
                setupLayout();
                checkForPass = false;

                unregisteredTxtView.setVisibility(View.INVISIBLE);
                registerManuallyBtn.setVisibility(View.INVISIBLE);

                //Check if user set a password and reset it
                String storedPassword = session.getPassword();

                Log.d("PASSWORD", "PASSWORD IS SET -->>>" + (storedPassword != null && !storedPassword.equals("")));

                // A non-empty stored password is cleared in the session. storedPassword still
                // holds the old value for the listener below, which compares against it only when
                // checkForPass is true.
                if (storedPassword != null && !storedPassword.equals("")) {

                    session.createPassword("");
                    checkForPass = false;

                    Log.d("PASSWORD", "The PASSWORD has been reset");
                }

                HashMap<String, String> values = session.getPocketTvRegValues();
                String sid = values.get("sid");
                Log.d(TAG, "REGISTERED " + sid);

                loadBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        if (isOnline()) {
                            // When checkForPass is true, the typed password is hashed with
                            // SessionManager.hashPassword and must equal the stored value.
                            // Otherwise the button opens SelectDeviceActivity directly.
                            if (checkForPass) {
                                //verify the password
                                if (!SessionManager.hashPassword(mPassword.getText().toString().trim()).equals(storedPassword)) {
                                    Toast toast = Toast.makeText(MainActivity.this.getApplicationContext(), "You have entered a wrong password. Please try again.", Toast.LENGTH_LONG);
                                    toast.show();
                                } else {
                                    Intent i = new Intent(MainActivity.this, SelectDeviceActivity.class);
                                    startActivity(i);
                                }

                            } else {
                                Intent i = new Intent(MainActivity.this, SelectDeviceActivity.class);
                                startActivity(i);
                            }
                        } else {
                            Toast toast = Toast.makeText(MainActivity.this.getApplicationContext(), "You are not connected to internet. ", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                });

                // The search button and the config button both open ShowPtDevicesActivity with the
                // extra activity set to main.
                searchPocketTVButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MainActivity.this, ShowPtDevicesActivity.class);
                        i.putExtra("activity", "main");
                        startActivity(i);
                    }
                });


                configPocketTVBtn = (Button) findViewById(R.id.configBtn);

                configPocketTVBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MainActivity.this, ShowPtDevicesActivity.class);
                        i.putExtra("activity", "main");
                        startActivity(i);
                    }
                });


                // Each stored UI value is used only when it is non-null and non-empty. Otherwise
                // the provider and title labels fall back to a fixed text and the motto is
                // cleared.
                String provider = uiDetails.get("provider");
                if (provider != null && !provider.equals(""))
                    providerTxt.setText(provider);
                else
                    providerTxt.setText("cdn|anywhere");

                String motoDescr = uiDetails.get("moto");
                if (motoDescr != null && !motoDescr.equals(""))
                    moto.setText(motoDescr);
                else
                    moto.setText("");

                String appTitle = uiDetails.get("title");
                if (appTitle != null && !appTitle.equals(""))
                    titleTxt.setText(appTitle);
                else
                    titleTxt.setText("cdn|anywhere");


                if (providerLogo != null) {
                    // The logo URL is the URL prefix, the stored server address and the stored lg
                    // path joined with nothing in between, so any separating slash has to come
                    // from lg itself.
                    UrlImageViewHelper.setUrlDrawable(providerLogo, Config.getInstance().getUrlPrefix() + session.getIpAddress() + uiDetails.get("lg"));
                }

                // On the device type tested here the search button is hidden even on the
                // registered screen.
                if (Build.DEVICE.equals("infinitec"))
                    searchPocketTVButton.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }//onCreate method ends here


    /**
     * Binds the fields for the activity_main layout. The username field is the view with id
     * providerEditTxt and the password field is the view with id userNameeditText, so a layout
     * change must keep both ids in step with this method.
     */
    private void setupLayout() {
        mUserName = (EditText) findViewById(R.id.providerEditTxt);
        mPassword = (EditText) findViewById(R.id.userNameeditText);
        titleTxt = (TextView) findViewById(R.id.pageTitleTxvView);
        moto = (TextView) findViewById(R.id.seriesRecTxt);
        userTxt = (TextView) findViewById(R.id.description);
        passTxt = (TextView) findViewById(R.id.categoryTxtView);
        providerLblTxt = (TextView) findViewById(R.id.descriptionTxtView);
        providerTxt = (EditText) findViewById(R.id.editText3);

        relativeLayout = (RelativeLayout) findViewById(R.id.relMain);
        providerLogo = (ImageView) findViewById(R.id.providerLogo);
        loadBtn = (TextView) findViewById(R.id.loadBtn);
        configPocketTvProgBar = (ProgressBar) findViewById(R.id.searchPocketTVprogressBar);
        // The progress bar starts hidden every time this layout is bound.
        configPocketTvProgBar.setVisibility(View.INVISIBLE);
        searchPocketTVButton = (TextView) findViewById(R.id.searchButton);
        unregisteredTxtView = (TextView) findViewById(R.id.unregisteredTextView);

        // The version label is the view with id infodeltextView and shows the app_version string
        // resource.
        mAppVersionTxtView = (TextView) findViewById(R.id.infodeltextView);

        String appVersion = getResources().getString(R.string.app_version);
        Log.d("MainActivity", " AppVersion: " + appVersion);
        if (appVersion != null)
            mAppVersionTxtView.setText(getResources().getString(R.string.app_version));

        registerManuallyBtn = (TextView) findViewById(R.id.registerManuallyTxtView);
    }


    /**
     * Binds the fields for the registration form. It also installs key listeners on the three text
     * fields so that D-pad centre or Enter opens the soft keyboard, which keyboardless or remote
     * input needs.
     */
    private void setupRegistrationLayout() {
        providerLogo = (ImageView) findViewById(R.id.providerLogo);

        providerEditTxt = (EditText) findViewById(R.id.providerEditTxt);
        userNameeditText = (EditText) findViewById(R.id.userNameeditText);

        userNameeditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down of D-pad centre or Enter is consumed, by returning true. Every
                // other key returns false and keeps its default handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(userNameeditText, InputMethodManager.SHOW_IMPLICIT);
                    return true;
                }
                return false;
            }
        });

        contractIdEditText = (EditText) findViewById(R.id.contractIdEditText);

        contractIdEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(contractIdEditText, InputMethodManager.SHOW_IMPLICIT);
                    return true;
                }
                return false;
            }
        });

        deviceNameEditText = (EditText) findViewById(R.id.deviceNameEditText);

        deviceNameEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(deviceNameEditText, InputMethodManager.SHOW_IMPLICIT);
                    return true;
                }
                return false;
            }
        });
        // loadBtn is rebound here as well, so after a layout switch the click listeners have to be
        // attached again to the new view.
        loadBtn = (TextView) findViewById(R.id.loadBtn);

        titleTxt = (TextView) findViewById(R.id.pageTitleTxvView);
        moto = (TextView) findViewById(R.id.seriesRecTxt);
        userTxt = (TextView) findViewById(R.id.description);
        passTxt = (TextView) findViewById(R.id.categoryTxtView);
        providerLblTxt = (TextView) findViewById(R.id.descriptionTxtView);
        providerTxt = (EditText) findViewById(R.id.editText3);

        relativeLayout = (RelativeLayout) findViewById(R.id.relMain);

        unregisteredTxtView = (TextView) findViewById(R.id.unregisteredTextView);

        registerManuallyBtn = (TextView) findViewById(R.id.registerManuallyTxtView);
    }


    /**
     * Starts ValidateAsyncTask, which builds its request from the a, p, host and port fields, so
     * callers must set those first.
     */
    public void initProcess() {
        Log.d(LOG_TAG, "First app setup.");
        ValidateAsyncTask asyncHttpPost = new ValidateAsyncTask();
        asyncHttpPost.execute();
    }

    /**
     * Returns true when the active network is connected or still connecting. With no active
     * network, getActiveNetworkInfo returns null and this returns false. It does not test whether
     * the server can be reached.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {

        try {
            super.onResume();
            Log.d("ON_RESUME", "Application on Resume phase!!!!!!!!");
            // Only logs whether ShowPtDevicesActivity reports a remote connection. The try/catch
            // covers super.onResume as well.
            if (ShowPtDevicesActivity.isRemoteConnected) {
                Log.d("ON_RESUME", "REMOTE CONTROLLING ENABLED!!!");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Formats the hardware address of the interface whose name matches intefaceName as upper-case
     * hex pairs joined by colons. For example, bytes 00 1A 2B 3C 4D 5E give 00:1A:2B:3C:4D:5E. It
     * returns an empty string when the matching interface has no hardware address or when no
     * interface matches, which includes a null name.
     */
    public String getMacAddr(String intefaceName) {
        String macAddress = "02:00:00:00:00:00";

        StringBuilder res1 = new StringBuilder();
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase(intefaceName)) {
                    nif.getInetAddresses();
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    for (byte b : macBytes) {
                        // For a Byte, %02X prints the unsigned value, so -1 becomes FF. The
                        // trailing colon is removed after the loop.
                        res1.append(String.format("%02X:", b));
                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                }
                // This runs for every interface. After the loop, macAddress holds the builder's
                // contents: the formatted address if a match was found, otherwise an empty string.
                // The 02:00:00:00:00:00 default survives only if there are no interfaces or
                // listing them throws.
                macAddress = res1.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("ACTIVE MAC: " + macAddress);
        return macAddress;
    }

    /**
     * Returns the name of a wlan0 or eth0 interface that currently has at least one address. If
     * both qualify, the one listed later wins. It returns null when neither qualifies or when
     * listing fails, and getMacAddr then returns an empty string.
     */
    public String getActiveNetworkInterface() {
        String interfaceName = null;
        List<NetworkInterface> all;
        try {
            all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0") || nif.getName().equalsIgnoreCase("eth0")) {
                    Enumeration<InetAddress> addresses = nif.getInetAddresses();
                    ArrayList<InetAddress> addressValuesList = Collections.list(addresses);
                    if (addressValuesList.size() > 0)
                        interfaceName = nif.getName();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("getMacAddr Exception ", ex.getMessage());
        }
        System.out.println("ACTIVE INTERFACE: " + interfaceName);
        return interfaceName;
    }

    /**
     * Saves the server address and passes the list [a, p, address] to ValidateRegAsyncTask, which
     * reads it by index 0, 1 and 2. The port comes from the port field, not from a parameter: -1
     * or 80 keeps the bare host, and any other value is appended, so port 8080 gives host:8080.
     */
    public void registerDevice(final String a, final String p, final String host) {
        Toast.makeText(getApplicationContext(), "a = " + a + " p = " + p + " host IP " + host, Toast.LENGTH_LONG).show();

        if (port == -1 || port == 80) {
            session.saveIpAddress(host);
        } else
            session.saveIpAddress(host + ":" + port);

        ArrayList<String> creds = new ArrayList<String>();
        creds.add(a);
        creds.add(p);


        if (port == -1 || port == 80)
            creds.add(host);
        else
            creds.add(host + ":" + port);


        ValidateRegAsyncTask asyncRegHttpPost = new ValidateRegAsyncTask();
        asyncRegHttpPost.execute(creds);

    }

    /**
     * Hex string of the MD5 digest of s, encoded with the platform default charset. Each byte is
     * appended without zero padding, so byte 0x0A adds a and 0xFF adds ff, and the result can be
     * shorter than 32 characters. RegisterDevice sends this value as devpw, so changing the format
     * changes what is sent. Returns an empty string if MD5 is unavailable.
     */
    private static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void showCustomMessage(final String message) {
        // Can be called from background threads: the toast is always posted to handler and so runs
        // on the UI thread. The extra thread does nothing except the post.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {// popup a message
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            }
                        }
                );
            }
        };

        // run thread
        new Thread(runnable).start();
    }


    @Override
    public void showPopup(String message) {
        // Delegates to the static helper, passing this activity as the dialog's context and its
        // main-thread handler.
        showPopup(this, handler, message);
    }

    /**
     * A remote's message in a "PocketTV" dialog, posted to the launcher's handler (each launcher's
     * showPopup).
     */
    public static void showPopup(final Activity activity, Handler handler, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The dialog is built inside the posted Runnable, so it is created on the
                // handler's thread rather than on the caller's thread.
                AlertDialog alert = new AlertDialog.Builder(activity).create();
                alert.setTitle("PocketTV");
                alert.setMessage(message);
                alert.show();
            }
        });
    }

    @Override
    public void notifyUser(String notification) {
        // Shows the notification as a long toast, which also works when the caller is not on the
        // UI thread.
        showCustomMessage(notification);
    }


    /******************************************
     * AsyncTask Classes to query server for device registration and activation
     */


    class RegisterDevice extends AsyncTask<Void, Void, Void> {
        /**
         * Non-cancelable progress dialog, shown while the request runs and dismissed in
         * onPostExecute.
         */
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(MainActivity.this);
            pd.setMessage("Trying to register device...");
            pd.setCancelable(false);
            pd.show();

        }


        /**
         * Posts the account and device credentials to provider/registration/ver/, using the md5 of
         * the device name as devpw. It stores the reply's status and activation fields in
         * activationStatus and activationURL for onPostExecute and ActivateDeviceAsyncTask. A
         * non-200 reply shows a toast and leaves both fields as they were.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Log.d("registrationDeviceURL", "registerDevice...");
            JSONObject json = new JSONObject();
            HttpClient httpClient = Utilities.getNewHttpClient();
            // The platform's http.agent system property is sent as the User-Agent on this and
            // every other request in the class.
            String userAgent = System
                    .getProperty("http.agent");
            HttpProtocolParams.setUserAgent(httpClient.getParams(),
                    userAgent);

            String url = urlPrefix + provider + "/registration/ver/?";

            Log.d("registrationDeviceURL", "registrationDeviceURL -> " + url);

            HttpPost httpPost = new HttpPost(url);
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("user", userName));
                nameValuePairs.add(new BasicNameValuePair("contractid", contractId));
                nameValuePairs.add(new BasicNameValuePair("email", "nomail"));
                nameValuePairs.add(new BasicNameValuePair("devuser", device));
                nameValuePairs.add(new BasicNameValuePair("devpw", md5(device)));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse httpResponse = httpClient.execute(httpPost);

                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {

                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {

                        InputStream instream = entity.getContent();

                        resultJson = Utilities.convertStreamToString(instream);
                        Log.d("JSON", "JSON  REG Result 2 -> " + resultJson);
                        // A body that is not JSON leaves json as an empty object. optString then
                        // yields empty strings, and onPostExecute matches none of its branches.
                        try {
                            json = new JSONObject(resultJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        instream.close();

                        try {

                            activationStatus = json.optString("status");
                            Log.d("JSON", "activationStatus -> " + activationStatus);
                            activationURL = json.optString("activation");

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        instream.close();

                    }

                } else {
                    Log.d("RegisterAsync JSON", "JSON HTTP ERROR REQUEST Result -> " + statusCode);
                    showCustomMessage("A problem occurred while trying to register your Device.");
                }


            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Branches on activationStatus: ok starts activation; nouniq and nodev show and open the
         * spinner filled from accountDeviceNames, so the user can pick a device for
         * DelDeviceAsyncTask; nover shows a message; novas changes nothing.
         */
        @Override
        protected void onPostExecute(Void args) {
            if (pd != null) {
                pd.dismiss();
            }

            if (activationStatus != null) {
                if (activationStatus.equalsIgnoreCase("ok")) {
                    ActivateDeviceAsyncTask activateDeviceAsyncTask = new ActivateDeviceAsyncTask();
                    activateDeviceAsyncTask.execute();
                } else if (activationStatus.equals("nouniq")) {
                    showCustomMessage("Device is not unique\nYou can remove a device by\npressing the Remove Device nutton");
                    mySpinner.setVisibility(View.VISIBLE);
                    infoDeleteText.setVisibility(View.VISIBLE);
                    buttonDeleteDevice.setVisibility(View.VISIBLE);
                    // accountDeviceNames comes from the verification run that started this task.
                    // The adapter keeps a reference to that list.
                    mySpinner.setAdapter(new ArrayAdapter(MainActivity.this, android.R.layout.simple_spinner_item, accountDeviceNames));
                    // performClick opens the spinner's dropdown right away, so the user sees the
                    // device choices without tapping.
                    mySpinner.performClick();

                    mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                            // The selected position indexes accountDevices, which is in the same
                            // order as the names list shown in the spinner.
                            pToDelete = accountDevices.get(position).getP();
                            nameToDelete = accountDevices.get(position).getName();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {

                        }
                    });
                } else if (activationStatus.equals("novas")) {

                } else if (activationStatus.equals("nover")) {
                    showCustomMessage("Credentials cannot be verified");


                } else if (activationStatus.equals("nodev")) {
                    showCustomMessage("You have reached the maximum number of devices limit\nYou can remove a device by\npressing the Delete Device button");
                    mySpinner.setVisibility(View.VISIBLE);
                    infoDeleteText.setVisibility(View.VISIBLE);
                    buttonDeleteDevice.setVisibility(View.VISIBLE);
                    mySpinner.setAdapter(new ArrayAdapter(MainActivity.this, android.R.layout.simple_spinner_item, accountDeviceNames));
                    mySpinner.performClick();

                    mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                            pToDelete = accountDevices.get(position).getP();
                            nameToDelete = accountDevices.get(position).getName();

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {

                        }

                    });
                }
            } else {
                System.out.println("activationStatus is Null !!!!");
            }
        }

    }



    /******************************************
     * verify registration
     */
    private class verifyRegistartionAsyncTAsk extends AsyncTask<Void, Void, Void> {
        /**
         * This dialog, unlike the register dialog, stays cancelable, and it is dismissed in
         * onPostExecute.
         */
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(MainActivity.this);
            pd.setMessage("Verifying registration details...");
            pd.show();


        }


        /**
         * Resets both device lists, then posts user and contractid with buy=true to
         * provider/registration/ver1/. On a 200 reply it stores the status and turns each element
         * of the devs array into a RegisteredDevices entry plus its name, in the same order. A
         * missing devs array throws into the Throwable catch after verifyStatus is already set, so
         * the lists stay empty.
         */
        @Override
        protected Void doInBackground(Void... params) {
            accountDevices = new ArrayList<RegisteredDevices>();
            accountDeviceNames = new ArrayList<String>();
            JSONObject json = new JSONObject();
            HttpClient httpClient = Utilities.getNewHttpClient();
            String userAgent = System
                    .getProperty("http.agent");
            HttpProtocolParams.setUserAgent(httpClient.getParams(),
                    userAgent);


            String url = urlPrefix + provider + "/registration/ver1/?";

            Log.d("First registration URL", "First registration URL -> " + url);

            HttpPost httpPost = new HttpPost(url);
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("user", userName));
                nameValuePairs.add(new BasicNameValuePair("contractid", contractId));
                nameValuePairs.add(new BasicNameValuePair("mail", "nomail"));
                nameValuePairs.add(new BasicNameValuePair("buy", "true"));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse httpResponse = httpClient.execute(httpPost);

                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {

                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {

                        InputStream instream = entity.getContent();

                        resultJson = Utilities.convertStreamToString(instream);
                        Log.d("JSON", "JSON REG Result 1 -> " + resultJson);
                        try {
                            json = new JSONObject(resultJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        instream.close();

                        try {

                            verifyStatus = json.optString("status");
                            Log.d("JSON", "verifyStatus -> " + verifyStatus);


                            JSONArray jsonarray = json.getJSONArray("devs");
                            for (int i = 0; i < jsonarray.length(); i++) {
                                // json is reused for each array element. status is read before the
                                // loop, so overwriting json does not affect it.
                                json = jsonarray.getJSONObject(i);
                                RegisteredDevices devices = new RegisteredDevices();

                                devices.setName(json.optString("name"));
                                devices.setP(json.optString("p"));

                                accountDevices.add(devices);

                                accountDeviceNames.add(json.optString("name"));
                            }

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    Log.d("JerifyAsync JSON", "JSON HTTP ERROR REQUEST Result!! -> " + statusCode);
                    showCustomMessage("A problem occurred while trying to register your Device.");
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * ok chains RegisterDevice on the thread pool. nouniq and nodev reveal and open the device
         * spinner. novas and nover only set the info text, which is visible only if an earlier
         * result showed it. A null verifyStatus means no run has stored a status yet.
         */
        @Override
        protected void onPostExecute(Void args) {
            if (pd != null) {
                pd.dismiss();
            }

            if (verifyStatus != null) {
                if (verifyStatus.equals("ok")) {
                    // client got it, now register the device
                    RegisterDevice registerDevice = new RegisterDevice();
                    registerDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                } else if (verifyStatus.equals("nouniq")) {
                    mySpinner.setVisibility(View.VISIBLE);
                    infoDeleteText.setVisibility(View.VISIBLE);
                    buttonDeleteDevice.setVisibility(View.VISIBLE);
                    mySpinner.setAdapter(new ArrayAdapter(MainActivity.this, android.R.layout.simple_spinner_item, accountDeviceNames));
                    mySpinner.performClick();

                    mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                            pToDelete = accountDevices.get(position).getP();
                            nameToDelete = accountDevices.get(position).getName();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {

                        }
                    });
                } else if (verifyStatus.equals("novas")) {
                    infoDeleteText.setText("There was a problem with registration.");
                } else if (verifyStatus.equals("nover")) {
                    infoDeleteText.setText("Credentials cannot be verified.");
                    showCustomMessage("Credentials cannot be verified");

                } else if (verifyStatus.equals("nodev")) {
                    infoDeleteText.setText("You have reached the maximum number of devices limit. Please remove a device by pressing the Delete Device button");
                    mySpinner.setVisibility(View.VISIBLE);
                    infoDeleteText.setVisibility(View.VISIBLE);
                    buttonDeleteDevice.setVisibility(View.VISIBLE);
                    mySpinner.setAdapter(new ArrayAdapter(MainActivity.this, android.R.layout.simple_spinner_item, accountDeviceNames));
                    mySpinner.performClick();

                    mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                            pToDelete = accountDevices.get(position).getP();
                            nameToDelete = accountDevices.get(position).getName();

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

                }
            } else {
                showCustomMessage("Something went wrong with the Server url. Please try again.");
            }
        }
    }


    private class DelDeviceAsyncTask extends AsyncTask<Void, Void, Void> {


        /**
         * Posts the account and the selected device's name and p value to
         * provider/registration/del/ and stores the reply status in deleteStatus. A non-200 reply
         * shows a toast through handler from a helper thread.
         */
        @Override
        protected Void doInBackground(Void... params) {

            JSONObject json = new JSONObject();

            HttpClient httpClient = Utilities.getNewHttpClient();

            String delUrl = urlPrefix + provider + "/registration/del/?";

            HttpPost httpPost = new HttpPost(delUrl);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("user", userName));
                nameValuePairs.add(new BasicNameValuePair("contractid", contractId));
                nameValuePairs.add(new BasicNameValuePair("email", "nomail"));
                nameValuePairs.add(new BasicNameValuePair("devuser", nameToDelete));
                nameValuePairs.add(new BasicNameValuePair("devpw", pToDelete));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse httpResponse = httpClient.execute(httpPost);

                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {

                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {

                        InputStream instream = entity.getContent();

                        resultJson = Utilities.convertStreamToString(instream);
                        try {
                            json = new JSONObject(resultJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        instream.close();

                        try {
                            deleteStatus = json.optString("status");
                            json.optString("count");


                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d("JSON", "JSON HTTP ERROR REQUEST Result -> " + statusCode);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {// popup a message
                                            Toast.makeText(getApplicationContext(), "A problem occured while trying to register your Device.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                            );
                        }
                    };

                    // run thread
                    new Thread(runnable).start();
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // ok shows a toast, hides the delete controls again and sets deletedDevice. Any other
            // status, including the empty string from a non-JSON body, shows a failure toast. A
            // null status, meaning no run has stored one, shows the same failure toast.
            if (deleteStatus != null) {
                if (deleteStatus.equals("ok")) {
                    Toast.makeText(getApplicationContext(), "Device deleted succesfully.", Toast.LENGTH_LONG).show();
                    deletedDevice = true;
                    mySpinner.setVisibility(View.INVISIBLE);
                    infoDeleteText.setVisibility(View.INVISIBLE);
                    buttonDeleteDevice.setVisibility(View.INVISIBLE);
                } else {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {// popup a message
                                            Toast.makeText(getApplicationContext(), "A problem occured while trying to delete your Device.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                            );
                        }
                    };

                    // run thread
                    new Thread(runnable).start();
                }
            } else {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {// popup a message
                                        Toast.makeText(getApplicationContext(), "A problem occured while trying to delete your Device.", Toast.LENGTH_LONG).show();
                                    }
                                }
                        );
                    }
                };

                // run thread
                new Thread(runnable).start();
            }
        }
    }


    /**
     * Validates Registration Credentials
     */

    private class ValidateRegAsyncTask extends AsyncTask<ArrayList<String>, Integer, String> {

        /**
         * Branding values from the reply's provider object. Each missing key leaves its field
         * null, and createAppUI stores them all as they are.
         */
        String ref = null;
        String title = null;
        String lg = null;
        String bg = null;
        String pn = null;
        String m = null;
        String fname = null;
        String lname = null;
        String dname = null;

        /**
         * Validates a, p and the server address, which arrive as one list, with a GET to
         * host/validate/?a=...&p=.... It then stores d, a and p as the login session, together
         * with the provider branding. A 200 reply shows a confirmation dialog for 3000 ms and then
         * opens SelectDeviceActivity; any other status shows a toast on the UI thread. The method
         * returns null in every case.
         */
        @Override
        protected String doInBackground(ArrayList<String>... creds) {
            String a = creds[0].get(0).trim();
            String p = creds[0].get(1).trim();
            String host = creds[0].get(2).trim();

            JSONObject json = new JSONObject();
            HttpClient httpclient = Utilities.getNewHttpClient();

            String userAgent = System.getProperty("http.agent");
            HttpProtocolParams.setUserAgent(httpclient.getParams(), userAgent);

            // The unencoded URL is used only if UTF-8 encoding fails. Otherwise the URL is rebuilt
            // with both values URL-encoded, so a value containing a space is sent with a plus sign
            // in its place.
            String validationURL = urlPrefix + host + "/validate/?a=" + a
                    + "&p=" + p;


            try {
                validationURL = urlPrefix + host + "/validate/?a=" + URLEncoder.encode(a, "UTF-8")
                        + "&p=" + URLEncoder.encode(p, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            HttpGet httpget = new HttpGet(validationURL);

            try {
                response = httpclient.execute(httpget);
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
            // -1 stands for no status. A null response makes getStatusLine throw, the catch
            // absorbs it, and the error branch runs. If an earlier request left a response in the
            // field, its status is what gets read here.
            int statusCode = -1;
            try {
                statusCode = response.getStatusLine().getStatusCode();
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                String d = null;
                JSONObject provider = null;
                try {


                    if (entity != null) {
                        InputStream instream = entity.getContent();

                        resultJson = Utilities.convertStreamToString(instream);
                        try {
                            json = new JSONObject(resultJson);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        instream.close();
                        try {
                            // A reply without d stores an empty d and carries on, unlike
                            // ValidateAsyncTask, which marks the run as failed.
                            d = json.getString("d");
                        } catch (JSONException e1) {
                            d = "";
                            e1.printStackTrace();
                        }

                        try {
                            provider = json.getJSONObject("provider");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        if (provider != null) {
                            try {
                                title = provider.getString("t");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            try {
                                ref = provider.getString("ref");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                lg = provider.getString("lg");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                bg = provider.getString("bg");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                pn = provider.getString("pn");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                m = provider.getString("m");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else
                            System.out.println("JSON Provider is Null");
                    }

                    // The session is written even when the entity was null; d and all branding
                    // values are then null. This path stores the first-connection value "true".
                    session.createLoginSession(d, a, p, "");
                    session.createFirstLoginFalse("true");


                    session.createAppUI(ref, pn, m, lg, bg, title);

                    // The dialog has to be created on the UI thread, so it is posted through
                    // handler. The delayed Runnable dismisses it after 3000 ms, hides the
                    // unregistered label and opens SelectDeviceActivity.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {// popup a message
                                            AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
                                            alert.setTitle("PocketTV");
                                            alert.setMessage("Your PocketTV is registered.");
                                            alert.show();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    alert.dismiss();
                                                    unregisteredTxtView.setVisibility(View.INVISIBLE);
                                                    Intent i = new Intent(MainActivity.this, SelectDeviceActivity.class);
                                                    startActivity(i);
                                                }
                                            }, 3000);
                                        }
                                    }
                            );
                        }
                    };

                    // run thread
                    new Thread(runnable).start();

                } catch (ClientProtocolException e1) {
                    e1.printStackTrace();

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                Log.d("JSON", "JSON HTTP ERROR REQUEST Result -> " + statusCode);
                // doInBackground runs off the UI thread, so the error toast is marshalled with
                // runOnUiThread.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {// popup a message
                        Toast.makeText(getApplicationContext(), "A problem occured while trying to download your Devices.", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        protected void onPostExecute(Double result) {

            Toast.makeText(getApplicationContext(), "PocketTV is now registered.",
                    Toast.LENGTH_LONG).show();


        }
    }


    private class ActivateDeviceAsyncTask extends AsyncTask<Void, Void, Void> {
        boolean failed;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            // If the progress dialog cannot be created, the failure is only logged and the
            // background request still runs; onPostExecute skips dismiss when pd is null.
            try {
                super.onPreExecute();

                pd = new ProgressDialog(MainActivity.this);
                pd.setMessage("Activating device...");
                pd.show();
            } catch (Exception ex) {
                Log.d("registerDevice", " Exception " + ex.getMessage());
            }
        }


        /**
         * Splits activationURL and posts its id, with raw=1, to the base address. The reply body
         * is itself parsed as a URI, and its host, port and its a and p query parameters are
         * copied into the activity fields. The server address is then saved, and initProcess
         * starts validation with those values.
         */
        @Override
        protected Void doInBackground(Void... params) {
            JSONObject json = new JSONObject();
            HttpClient httpClient = Utilities.getNewHttpClient();
            String userAgent = System
                    .getProperty("http.agent");
            HttpProtocolParams.setUserAgent(httpClient.getParams(),
                    userAgent);

            // split the activation URL into base URL and id parameter
            int qPosition = activationURL.indexOf("?");
            String url = activationURL.substring(0, qPosition);
            int idPosition = activationURL.indexOf("=");
            String idVal = activationURL.substring(idPosition + 1);

            Log.d("registrationDeviceURL", "registrationDeviceURL 3 -> " + url);

            HttpPost httpPost = new HttpPost(url);
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("id", idVal));
                nameValuePairs.add(new BasicNameValuePair("raw", "1"));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = httpClient.execute(httpPost);

                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {

                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {

                        InputStream instream = entity.getContent();

                        resultJson = Utilities.convertStreamToString(instream);

                        Log.d("JSON", "JSON  registrationDeviceURL Result 4 -> " + resultJson);

                        Uri data = Uri.parse(resultJson);

                        host = data.getHost();
                        port = data.getPort();
                        a = data.getQueryParameter("a");
                        p = data.getQueryParameter("p");

                        instream.close();
                        failed = false;


                        // Applies the same rule as registerDevice: port -1 or 80 saves the bare
                        // host, and any other port is appended after a colon.
                        if (port == -1 || port == 80)
                            session.saveIpAddress(host);
                        else
                            session.saveIpAddress(host + ":" + port);

                        // Called from doInBackground after the fields above are set, so
                        // ValidateAsyncTask builds its request from the new host, port, a and p.
                        initProcess();


                    }

                } else {
                    Log.d("JSON", "JSON HTTP ERROR REQUEST Result -> " + statusCode);
                    failed = true;
                    showCustomMessage("A problem occured while trying to register your Device.");
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void args) {
            // pd can be null only if dialog creation failed in onPreExecute, so the check avoids a
            // second failure here.
            if (pd != null) {
                pd.dismiss();
            }
        }
    }


    /**
     * Validates Initial Credentials
     */

    private class ValidateAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Starts false and is set true on failure paths. onPostExecute opens SelectDeviceActivity
         * only while it is still false. A 200 reply without a body leaves it false.
         */
        boolean failed;

        /**
         * Provider branding parsed from the validate reply and passed to createAppUI. Each missing
         * key leaves its field null.
         */
        String ref = null;
        String title = null;
        String lg = null;
        String bg = null;
        String pn = null;
        String m = null;

        @Override
        protected Void doInBackground(Void... params) {
            // All network work and session writes happen in postInitData on the background thread;
            // onPostExecute only navigates.
            postInitData();
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            if (!failed) {
                Intent i = new Intent(MainActivity.this, SelectDeviceActivity.class);
                startActivity(i);
            }
        }

        /**
         * Sends a GET to host[:port]/validate/ with the a and p fields. On a 200 reply it stores
         * d, a and p in the session, sets the first-connection value to "false" and stores the
         * provider branding. A missing d marks the run as failed, but the session is still
         * written.
         */
        public void postInitData() {


            JSONObject json = new JSONObject();
            HttpClient httpclient = Utilities.getNewHttpClient();
            String userAgent = System
                    .getProperty("http.agent");
            HttpProtocolParams.setUserAgent(httpclient.getParams(),
                    userAgent);

            // String.valueOf turns a null field into the text null instead of throwing.
            String paramA = String.valueOf(a);
            String paramB = String.valueOf(p);
            String url = null;

            try {

                if (port == -1 || port == 80) {

                    // Encoded newlines (%0A) are removed from p; for example, p holding abc
                    // followed by a newline encodes to abc%0A and is sent as abc. Port -1 or 80
                    // leaves the port out of the URL.
                    url = urlPrefix + host + "/validate/?a="
                            + URLEncoder.encode(paramA, "UTF-8") + "&p="
                            + URLEncoder.encode(paramB, "UTF-8").replaceAll("\\%0A", "");

                } else {

                    url = urlPrefix + host + ":" + port + "/validate/?a="
                            + URLEncoder.encode(paramA, "UTF-8") + "&p="
                            + URLEncoder.encode(paramB, "UTF-8").replaceAll("\\%0A", "");
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            HttpGet httpget = new HttpGet(url);

            try {

                response = httpclient.execute(httpget);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A null response means no request in this activity has returned one yet. A response
            // left in the shared field by an earlier run would pass this check.
            if (response == null) {
                failed = true;
                return;
            }

            StatusLine statusLine = response.getStatusLine();

            int statusCode = statusLine.getStatusCode();

            if (statusCode == 200) {

                HttpEntity entity = response.getEntity();
                String d = null;
                JSONObject provider = null;
                try {


                    if (entity != null) {

                        failed = false;

                        InputStream instream = entity.getContent();

                        resultJson = Utilities.convertStreamToString(instream);
                        Log.d("JSON", "JSON VALIDATE Result -> " + resultJson);

                        try {
                            json = new JSONObject(resultJson);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        instream.close();
                        try {
                            d = json.getString("d");
                        } catch (JSONException e1) {
                            failed = true; d = "";
                            e1.printStackTrace();
                        }

                        // A missing provider object becomes an empty one, so each getString below
                        // throws and leaves its branding value null instead of ending the parse.
                        try {
                            provider = json.getJSONObject("provider");
                        } catch (JSONException e) {
                            provider = new JSONObject();
                            e.printStackTrace();
                        }

                        try {
                            title = provider.getString("t");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            ref = provider.getString("ref");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        try {
                            lg = provider.getString("lg");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            bg = provider.getString("bg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            pn = provider.getString("pn");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            m = provider.getString("m");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Newlines are removed from p before it is stored. A null p throws here, and
                    // the general catch marks the run as failed.
                    session.createLoginSession(d, a, p.replace("\n", ""), "");
                    session.createFirstLoginFalse("false");

                    session.createAppUI(ref, pn, m, lg, bg, title);


                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    failed = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                } catch (Exception x) {
                    failed = true;
                    x.printStackTrace();

                }
            } else {
                failed = true;

            }
        }
    }


    /**
     * Its only work is in onPostExecute, where it constructs DNSRegistration on the UI thread
     * after an empty background step. onCreate executes it once on the alternative-device screen,
     * and only when a network is available.
     */
    private class DnsRegTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            dns = new DNSRegistration(MainActivity.this);
        }

    }

}
