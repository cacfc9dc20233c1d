/*
 * Entry screen that uses the session to decide whether this device is already set up, then either
 * shows the main layout or a registration form, and also installs a crash handler that restarts
 * the app. Registration is a chain of AsyncTasks that share fields: the account check posts the
 * form values, an "ok" status starts the device post, and its "ok" starts activation. Activation
 * parses a URI into host, port, a and p, and initProcess then validates them, fills the session
 * and opens SelectDeviceActivity. The statuses "nouniq" and "nodev" instead show a spinner of the
 * account's devices, and its selection feeds the delete task. Background work passes results back
 * only through fields such as verifyStatus and activationStatus, which each task's onPostExecute
 * reads on the UI thread.
 */
package com.obredor.ui;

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
import com.teltafen.ui.SelectDeviceActivity;
import com.teltafen.ui.MainActivity;
import com.teltafen.ui.ShowPtDevicesActivity;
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
 * Meets Icontroller through showPopup and notifyUser at the bottom of the class, and both of them
 * send text to the user through the main-thread handler.
 */
public class MainTVActivity extends Activity implements Icontroller {
	private EditText providerEditTxt, userNameeditText, contractIdEditText,
			deviceNameEditText;
	private Button configPocketTVBtn;
	private ProgressBar configPocketTvProgBar;
	/**
	 * Query values "a" and "p" taken from the launch URI or from the activation response.
	 * ValidateAsyncTask reads these fields, not the locals of the same names that onCreate
	 * declares.
	 */
	private String a = "";
	private String p = "";

	/**
	 * Form values that the load button's click handler sets before any registration task runs. The
	 * handler always overwrites provider with the R.string.provider resource, so the server path
	 * comes from resources and not from the typed text.
	 */
	private String userName, contractId, provider, device;
	private TextView loadBtn, titleTxt, moto, userTxt, passTxt, providerLblTxt,
			unregisteredTxtView, searchPocketTVButton, registerManuallyBtn;
	private EditText providerTxt, mUserName, mPassword;
	private String imageurl;
	private RelativeLayout relativeLayout;
	/**
	 * Shared by ValidateAsyncTask and ValidateRegAsyncTask, which each store the response of their
	 * last executed request here.
	 */
	private HttpResponse response;
	private ImageView logoImg, providerLogo;
	/**
	 * Raw body of whichever HTTP task read a response most recently.
	 */
	private String resultJson;
	private Device remoteDevice;
	/**
	 * -1 is what Uri.getPort returns when the URI has no port. Most address builders here treat -1
	 * and 80 alike and then leave the ":port" suffix out.
	 */
	private int port = -1;
	private String host;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread even when they are posted from worker threads.
	 */
	Handler handler = new Handler();
	private Spinner mySpinner;
	private TextView infoDeleteText, mAppVersionTxtView;
	private Button buttonDeleteDevice;
	/**
	 * The only values ever assigned are false, so the load button on the set-up path takes the
	 * branch without the password comparison.
	 */
	private boolean checkForPass;

	/**
	 * Status strings that doInBackground fills from the server JSON and the matching onPostExecute
	 * branches on. Null means no reply was parsed into them yet.
	 */
	private String verifyStatus = null;
	private String activationURL = null;
	private String activationStatus = null;
	private String deleteStatus;
	private boolean deletedDevice = false;
	/**
	 * Filled by the spinner's item listener from the chosen RegisteredDevices entry, and posted as
	 * they are by DelDeviceAsyncTask. They stay null until an item is selected.
	 */
	private String nameToDelete, pToDelete;

	/**
	 * Parallel lists: the entry at index i in accountDeviceNames is the name of
	 * accountDevices.get(i). The spinner shows the names, and its position indexes back into
	 * accountDevices.
	 */
	ArrayList<RegisteredDevices> accountDevices;
	ArrayList<String> accountDeviceNames;
	private SessionManager session;
	/**
	 * Initial value taken from Config when the activity is constructed. onCreate replaces it with
	 * the session value or the resource value.
	 */
	private String urlPrefix = Config.getInstance().getUrlPrefix();

	// WifiDirectServiceDiscovery service discovery
	private WifiP2pDnsSdServiceInfo mServiceInfo;

	private WifiP2pDnsSdServiceRequest mServiceRequest;

	private static final String TAG = "WifiDirectServiceDemo";
	private static final String LOG_TAG = MainTVActivity.class.getSimpleName();
	private WifiP2pManager mWifiP2pManager;
	private Looper mWFDLooper;
	private WifiP2pManager.Channel mChannel;

	// DNSRegistration
	DNSRegistration dns;

	/**
	 * Constructs DNSRegistration on a background thread, but only when isOnline reports a network,
	 * so dns can stay null.
	 */
	AsyncTask<Void, Void, Void> startDNSAsyncTask = new AsyncTask<Void, Void, Void>() {
		@Override
		protected Void doInBackground(Void... params) {
			if (isOnline()) {
				dns = new DNSRegistration(MainTVActivity.this);
			}
			return null;
		}
	};

	// LOGGER
	public static LoggerHandler LOGGER = null;

	/**
	 * MultiDex.install loads the secondary dex files before any other class of the app is used.
	 * Doing it in attachBaseContext puts it ahead of onCreate.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);

	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getApplicationContext();
		MultiDex.install(context);
		// CookieSyncManager needs createInstance to be called once before its getInstance can be
		// used, so the call is made early in onCreate.
		CookieSyncManager.createInstance(this);

		// If anything in this block throws, the Throwable is only printed and onCreate carries on
		// with whatever was assigned before the failure.
		try {

			session = new SessionManager(getApplicationContext());
			// Check if the application is launched
			// on a Tv Device
			UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
			// The TV or non-TV result goes to the session so that other screens can read it later.
			if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
				System.out.println("Mobile Main: Running on a TV Device");
				session.storeAndroidTVMode(true);
			} else {
				session.storeAndroidTVMode(false);
				System.out.println("\"Mobile Main: Running on a non-TV Device");
			}

			// Replaces the process-wide default handler, so an uncaught exception on any thread
			// builds a report, shows a toast for about four seconds, relaunches this activity and
			// kills the current process.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread,
						Throwable throwable) {

					Log.d("MainActivirty uncaughtException Error: ",
							String.valueOf(throwable.getMessage()));

					// uncaughtException : AppLogs Error-Device
					// Information...

					final String LINE_SEPARATOR = "\n";
					// printStackTrace into a StringWriter turns the full trace, including causes,
					// into a String for the report.
					final StringWriter stackTrace = new StringWriter();
					throwable.printStackTrace(new PrintWriter(stackTrace));
					final StringBuilder errorReport = new StringBuilder();
					errorReport
							.append("************ CAUSE OF ERROR ************\n\n");
					errorReport.append(stackTrace.toString() + "\n");

					errorReport
							.append("************ DEVICE INFORMATION ***********\n");
					errorReport.append("Brand: ");
					errorReport.append(Build.BRAND);
					errorReport.append(LINE_SEPARATOR);
					errorReport.append("Device: ");
					errorReport.append(Build.DEVICE);
					errorReport.append(LINE_SEPARATOR);
					errorReport.append("Model: ");
					errorReport.append(Build.MODEL);
					errorReport.append(LINE_SEPARATOR);
					errorReport.append("Id: ");
					errorReport.append(Build.ID);
					errorReport.append(LINE_SEPARATOR);
					errorReport.append("Product: ");
					errorReport.append(Build.PRODUCT);
					errorReport.append(LINE_SEPARATOR);
					errorReport
							.append("\n************ FIRMWARE ************\n");
					errorReport.append("SDK: ");
					errorReport.append(Build.VERSION.SDK);
					errorReport.append(LINE_SEPARATOR);
					errorReport.append("Release: ");
					errorReport.append(Build.VERSION.RELEASE);
					errorReport.append(LINE_SEPARATOR);
					errorReport.append("Incremental: ");
					errorReport.append(Build.VERSION.INCREMENTAL);
					errorReport.append(LINE_SEPARATOR);
					final String cause = errorReport.toString();
					Log.d("uncaughtException : ", cause);

					// Toast.makeText needs a thread with a Looper. A fresh thread prepares one and
					// loops so the toast can appear while the crashing thread sleeps.
					new Thread() {
						@Override
						public void run() {
							Looper.prepare();
							Toast.makeText(
									MainTVActivity.this,
									"Application has Crashed. Recovering now.",
									Toast.LENGTH_LONG).show();
							Looper.loop();
						}
					}.start();
					try {
						Thread.sleep(4000); // Let the Toast display before
											// restarting
					} catch (InterruptedException e) {
						// Ignored.
					}
					// The restart intent is sent before killProcess. A new process then starts
					// this activity, because the current one dies on the next call.
					Intent intent = new Intent(getApplicationContext(),
							MainTVActivity.class);
					startActivity(intent);
					android.os.Process.killProcess(android.os.Process.myPid());

				}
			});
		} catch (Throwable thr) {
			thr.printStackTrace();
		}

		// Read before the branch below, but only the set-up path uses these UI strings.
		HashMap<String, String> uiDetails = session.getUIDetails();

		HashMap<String, String> user = session.getUserDetails();
		System.out.println("KEY_D--> " + user.get("d"));
		System.out.println("UUID --> " + user.get("box"));
		// These locals shadow the fields a and p. They are only logged and never reach
		// ValidateAsyncTask.
		String d = user.get("d");
		String a = user.get("a");
		String p = user.get("p");
		System.out.println("Validate: " + d + ", " + a + ", " + p);

		// Set cdnAnywhere UrlPrefix
		String urlPre = session.getUrlPrefix();
		// A non-empty session value wins over the R.string.urlPrefix resource. Config is updated
		// in both cases, so any code reading Config.getInstance().getUrlPrefix sees the same
		// prefix.
		if (urlPre == null || urlPre.isEmpty()) {
			Config.getInstance().setUrlPrefix(
					getApplication().getResources().getString(R.string.urlPrefix));
			urlPrefix = Config.getInstance().getUrlPrefix();
			System.out
					.println("Main Activity UrlPrefix from config: " + urlPrefix);
		} else {
			urlPrefix = urlPre;
			Config.getInstance().setUrlPrefix(urlPrefix);
			System.out
					.println("Main Activity UrlPrefix from Session: " + urlPrefix);
		}
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String mSerialNo = Build.SERIAL;
		// getActiveNetworkInterface may return null. getMacAddr then matches no interface and
		// returns "" whenever the device lists any interfaces.
		String mMacAddress = getMacAddr(getActiveNetworkInterface());

		Config.getInstance().setMacAddress(mMacAddress);
		Config.getInstance().setStbSerialNo(mSerialNo);
		System.out.println("Device Manufacturer: " + manufacturer + " Model: "
				+ model);
		// A non-null isFirstConnection value selects the set-up path. Null selects the
		// registration path in the else branch.
		if (session.isFirstConnection() != null) {
			try {
				Log.d("MAIN_ACTIVITY", "DEVICE and Registered");
				// Check if the User has changed Provider Server URL
				try {
					String resProvider = getResources().getString(
							R.string.provider);
					String sessionProvider = session.getIpAddress();
					System.out.println("Provider in XML: " + resProvider
							+ " vs DB: " + sessionProvider);
					// When the stored provider differs from the resource, the resource host
					// replaces it but keeps the stored port suffix. For example, stored
					// "hostA:8080" and resource "hostB" give sessionPort ":8080", because
					// lastIndexOf includes the colon, and the result is "hostB:8080". A null
					// session value throws, and the catch below only logs it.
					if (!sessionProvider.equalsIgnoreCase(resProvider)) {
						String sessionPort = "";
						if (sessionProvider.contains(":")) {
							sessionPort = sessionProvider.substring(
									sessionProvider.lastIndexOf(":"),
									sessionProvider.length());
						}
						if (!sessionPort.isEmpty()) {
							resProvider = resProvider.concat(sessionPort);
						}
						System.out.println("New provider to store: "
								+ resProvider);
						// Assigns the field. The local provider declared further down in this
						// block shadows it only from that point on.
						provider = resProvider;
						// Store the new Provider URL to the Session
						session.saveIpAddress(provider);
					}

				} catch (Exception ex) {
					Log.e("MainActivity", "Exception while attempting to change server URL: "
									+ ex.getMessage());
				}

				// setContentView has to come before setupLayout, because findViewById resolves
				// against the content view that is current at the time.
				setContentView(R.layout.activity_main);
				setupLayout();
				checkForPass = false;

				// Always delete the Registered TextView
				unregisteredTxtView.setVisibility(View.INVISIBLE);
				registerManuallyBtn.setVisibility(View.INVISIBLE);

				// storedPassword keeps the value read before the reset. The session copy is then
				// set to "" on every start through this path.
				final String storedPassword = session.getPassword();
				Log.d("PASSWORD",
						"PASSWORD IS -->>> [hidden]");
				if (storedPassword != null && !storedPassword.equals("")) {
					session.createPassword("");
					checkForPass = false;
					Log.d("PASSWORD",
							"The PASSWORD has been reset");
				}

				HashMap<String, String> values = session
						.getPocketTvRegValues();
				String sid = values.get("sid");

				Log.d(TAG, "REGISTERED " + sid);

				// Opens SelectDeviceActivity only while isOnline is true. With checkForPass false,
				// the hashed comparison is skipped.
				loadBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isOnline()) {
							if (checkForPass) {
								// The typed text is trimmed and hashed with
								// SessionManager.hashPassword, and the hash is compared with the
								// stored value. It is not compared as plain text.
								if (!SessionManager.hashPassword(mPassword.getText().toString().trim())
										.equals(storedPassword)) {
									Toast.makeText(getApplicationContext(),
											"You have entered a wrong password. Please try again.",
											Toast.LENGTH_LONG).show();
								} else {
									Intent i = new Intent(MainTVActivity.this,
											SelectDeviceActivity.class);
									startActivity(i);
								}
							} else {
								Intent i = new Intent(MainTVActivity.this,
										SelectDeviceActivity.class);
								startActivity(i);
							}

						} else {
							Toast.makeText(getApplicationContext(),
									"You are not connected to internet. ",
									Toast.LENGTH_LONG).show();
						}
					}
				});

				searchPocketTVButton
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
							}
						});

				configPocketTVBtn = (Button) findViewById(R.id.configBtn);
				configPocketTVBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
				// Update UI
				String provider = uiDetails.get("provider");
				if (provider != null && !provider.equals("")) {
					providerTxt.setText(provider);
				} else {
					providerTxt.setText("cdn|anywhere");
				}
				String motoDescr = uiDetails.get("moto");
				if (motoDescr != null && !motoDescr.equals("")) {
					moto.setText(motoDescr);
				} else {
					moto.setText("");
				}
				String appTitle = uiDetails.get("title");
				if (appTitle != null && !appTitle.equals("")) {
					titleTxt.setText(appTitle);
				} else {
					titleTxt.setText("cdn|anywhere");
				}

				// The logo URL is the prefix, the stored address and the "lg" value joined with no
				// separator, so any "/" has to come from the stored values.
				if (providerLogo != null) {
					UrlImageViewHelper.setUrlDrawable(providerLogo, Config
							.getInstance().getUrlPrefix()
							+ session.getIpAddress()
							+ uiDetails.get("lg"));
				}
				// On the one device whose Build.DEVICE equals this literal, the search button is
				// hidden.
				if (Build.DEVICE.equals("infinitec")) {
					searchPocketTVButton.setVisibility(View.INVISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				Intent intent = getIntent();
				Uri data = intent.getData();
				// A launch URI supplies the server address and the a and p values. For example,
				// host "hostA" with port 8080 is stored as "hostA:8080", and with no port as
				// "hostA"; unlike registerDevice, port 80 is kept here. initProcess starts
				// validation in the background while the layout setup below goes on.
				if (data != null) {
					data.getScheme();
					host = data.getHost();
					port = data.getPort();
					this.a = data.getQueryParameter("a");
					this.p = data.getQueryParameter("p");
					session.saveIpAddress(port == -1 ? host : host + ":" + port);
					initProcess();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Every device other than the matching one gets the registration form. The matching
			// device gets the main layout together with a manual-registration button.
			if (!Build.DEVICE.equals("infinitec")) {
				Log.d("MAIN_ACTIVITY", "DEVICE and Unregistered");
				setContentView(R.layout.android_main_reg);
				setupRegistrationLayout();
				mySpinner = (Spinner) findViewById(R.id.spinnerDevices);
				infoDeleteText = (TextView) findViewById(R.id.deleteInfotextView);
				buttonDeleteDevice = (Button) findViewById(R.id.buttonDelete);
				mySpinner.setVisibility(View.INVISIBLE);
				infoDeleteText.setVisibility(View.INVISIBLE);
				buttonDeleteDevice.setVisibility(View.INVISIBLE);
				String msg = session.getIfDeleteRegistered();
				// A "delete" flag in the session means the registration was removed earlier, so a
				// centred custom toast explains that the device has to register again.
				if (msg != null) {
					if (msg.equals("delete")) {
						LayoutInflater inflater = getLayoutInflater();
						// The toast view is inflated from custom_toast_ui. Its text view is found
						// inside that inflated view, not in the activity's content.
						View layout = inflater.inflate(R.layout.custom_toast_ui,
								(ViewGroup) findViewById(R.id.custom_toast_layout));

						TextView text = (TextView) layout
								.findViewById(R.id.textToShow);
						text.setText("You have to Register your device again, because it was previously deleted.");

						Toast toast = new Toast(getApplicationContext());
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.setDuration(Toast.LENGTH_LONG);
						toast.setView(layout);
						toast.show();
					}
				}

				buttonDeleteDevice.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						DelDeviceAsyncTask delDeviceAsyncTask = new DelDeviceAsyncTask();
						delDeviceAsyncTask.execute();
					}
				});
				loadBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (isOnline()) {

							provider = providerEditTxt.getText().toString()
									.trim();
							provider = getResources()
									.getString(R.string.provider);
							userName = userNameeditText.getText().toString()
									.trim();
							contractId = contractIdEditText.getText()
									.toString().trim();
							device = deviceNameEditText.getText().toString()
									.trim();
							// Non-short-circuit & evaluates every operand, and the warning appears
							// only when all four values are empty. Because provider comes from a
							// resource, a non-empty resource string means the verify task always
							// starts.
							if (provider.equals("") & userName.equals("")
									& contractId.equals("")
									& device.equals("")) {
								LayoutInflater inflater = getLayoutInflater();
								View layout = inflater
										.inflate(
												R.layout.custom_toast_ui,
												(ViewGroup) findViewById(R.id.custom_toast_layout));

								TextView text = (TextView) layout
										.findViewById(R.id.textToShow);
								text.setText("You must fill all the fields with the appropriate values.");

								Toast toast = new Toast(getApplicationContext());
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.setDuration(Toast.LENGTH_LONG);
								toast.setView(layout);
								toast.show();
							} else {
								verifyRegistartionAsyncTAsk verifyREGCred = new verifyRegistartionAsyncTAsk();
								// THREAD_POOL_EXECUTOR lets this task run alongside the other
								// AsyncTasks instead of waiting in the default serial queue.
								verifyREGCred.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR);
							}
						} else {
							Toast.makeText(getApplicationContext(),
									"You are not connected to internet. ",
									Toast.LENGTH_LONG).show();
						}
					}
				});
			} else {
				setContentView(R.layout.activity_main);
				setupLayout();

				// Get rid of the SEARCH for PocketTV button
				searchPocketTVButton.setVisibility(View.INVISIBLE);


				// User is Online
				if (isOnline()) {
					Log.d("MAIN_ACTIVITY", "PocketTV and Unregistered");
					// DnsRegTask ends by constructing DNSRegistration on the UI thread. It runs
					// only when online, so offline starts leave dns null.
					new DnsRegTask().execute((Void[]) null);
				}
				registerManuallyBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isOnline()) {
							// Switching to the registration layout replaces every view, so the
							// spinner, delete controls and load button have to be looked up and
							// wired again. Without that, the old references would point at views
							// that are no longer shown.
							setContentView(R.layout.android_main_reg);
							setupRegistrationLayout();
							mySpinner = (Spinner) findViewById(R.id.spinnerDevices);
							infoDeleteText = (TextView) findViewById(R.id.deleteInfotextView);
							buttonDeleteDevice = (Button) findViewById(R.id.buttonDelete);
							mySpinner.setVisibility(View.INVISIBLE);
							infoDeleteText.setVisibility(View.INVISIBLE);
							buttonDeleteDevice.setVisibility(View.INVISIBLE);

							buttonDeleteDevice
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View arg0) {
											DelDeviceAsyncTask delDeviceAsyncTask = new DelDeviceAsyncTask();
											delDeviceAsyncTask.execute();
										}
									});

							loadBtn.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (isOnline()) {

										provider = getResources().getString(
												R.string.provider);
										userName = userNameeditText.getText()
												.toString().trim();
										contractId = contractIdEditText
												.getText().toString().trim();
										device = deviceNameEditText.getText()
												.toString().trim();
										if (provider.equals("")
												& userName.equals("")
												& contractId.equals("")
												& device.equals("")) {
											LayoutInflater inflater = getLayoutInflater();
											View layout = inflater
													.inflate(
															R.layout.custom_toast_ui,
															(ViewGroup) findViewById(R.id.custom_toast_layout));

											TextView text = (TextView) layout
													.findViewById(R.id.textToShow);
											text.setText("You must fill all the fields with the appropriate values.");

											Toast toast = new Toast(
													getApplicationContext());
											toast.setGravity(
													Gravity.CENTER_VERTICAL, 0,
													0);
											toast.setDuration(Toast.LENGTH_LONG);
											toast.setView(layout);
											toast.show();
										} else {
											verifyRegistartionAsyncTAsk verifyREGCred = new verifyRegistartionAsyncTAsk();
											verifyREGCred
													.executeOnExecutor(
															AsyncTask.THREAD_POOL_EXECUTOR);
										}
									} else {
										Toast.makeText(
												getApplicationContext(),
												"You are not connected to internet. ",
												Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					}
				});
				// On this path the load button starts hidden. Its listener shows the warning only
				// when both the user name and the password are empty, because it uses &&.
				loadBtn.setVisibility(View.INVISIBLE);
				loadBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isOnline()) {

							if (mUserName.getText().toString().trim()
									.equals("")
									&& mPassword.getText().toString().trim()
											.equals("")) {
								LayoutInflater inflater = getLayoutInflater();
								View layout = inflater
										.inflate(
												R.layout.custom_toast_ui,
												(ViewGroup) findViewById(R.id.custom_toast_layout));

								TextView text = (TextView) layout
										.findViewById(R.id.textToShow);
								text.setText("You must insert a username and a password.");

								Toast toast = new Toast(getApplicationContext());
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.setDuration(Toast.LENGTH_LONG);
								toast.setView(layout);
								toast.show();
							} else {
								// The user name and password go into the session before the next
								// screen opens.
								session.createUser(mUserName.getText()
										.toString().trim());
								session.createPassword(mPassword.getText()
										.toString().trim());

								try {
									// dns is null when the device was offline at startup or when
									// DnsRegTask has not finished yet. Catching Throwable turns
									// that case into a printed trace.
									dns.stop();
								} catch (Throwable thr) {
									thr.printStackTrace();
								}
								Intent i = new Intent(MainTVActivity.this,
										SelectDeviceActivity.class);
								startActivity(i);
							}
						} else {
							Toast.makeText(getApplicationContext(),
									"You are not connected to internet. ",
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}

		}

	}

	/**
	 * Binds the views of activity_main. mUserName and mPassword come from the views with the ids
	 * providerEditTxt and userNameeditText.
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

		// The progress bar starts hidden, and nothing in this class shows it again.
		configPocketTvProgBar = (ProgressBar) findViewById(R.id.searchPocketTVprogressBar);
		configPocketTvProgBar.setVisibility(View.INVISIBLE);

		searchPocketTVButton = (TextView) findViewById(R.id.searchButton);
		unregisteredTxtView = (TextView) findViewById(R.id.unregisteredTextView);

		mAppVersionTxtView = (TextView) findViewById(R.id.infodeltextView);
		// Set the App Version
		String appVersion = getResources().getString(R.string.app_version);
		Log.d("MainActivity", " AppVersion: " + appVersion);

		if (appVersion != null) {
			mAppVersionTxtView.setText(getResources().getString(
					R.string.app_version));
		}

		registerManuallyBtn = (TextView) findViewById(R.id.registerManuallyTxtView);
	}

	/**
	 * Binds the views of android_main_reg. The three form fields open the soft keyboard when the
	 * centre or Enter key is pressed.
	 */
	private void setupRegistrationLayout() {
		providerEditTxt = (EditText) findViewById(R.id.providerEditTxt);
		userNameeditText = (EditText) findViewById(R.id.userNameeditText);
		userNameeditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				boolean handled = false;
				// Only ACTION_DOWN of DPAD_CENTER or ENTER is consumed, after it asks the input
				// method to show the keyboard for this field. Key-ups and other keys return false,
				// so normal focus movement keeps working.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(userNameeditText,
							InputMethodManager.SHOW_IMPLICIT);
					handled = true;
				}

				return handled;
			}
		});

		contractIdEditText = (EditText) findViewById(R.id.contractIdEditText);
		contractIdEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(contractIdEditText,
							InputMethodManager.SHOW_IMPLICIT);
					handled = true;
				}

				return handled;
			}
		});
		deviceNameEditText = (EditText) findViewById(R.id.deviceNameEditText);
		deviceNameEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(deviceNameEditText,
							InputMethodManager.SHOW_IMPLICIT);
					handled = true;
				}

				return handled;
			}
		});
		// loadBtn is looked up again because this layout replaced the previous one, and the
		// callers add a new click listener to it.
		loadBtn = (TextView) findViewById(R.id.loadBtn);

		titleTxt = (TextView) findViewById(R.id.pageTitleTxvView);
		moto = (TextView) findViewById(R.id.seriesRecTxt);
		userTxt = (TextView) findViewById(R.id.description);
		passTxt = (TextView) findViewById(R.id.categoryTxtView);
		providerLblTxt = (TextView) findViewById(R.id.descriptionTxtView);
		providerTxt = (EditText) findViewById(R.id.editText3);
		relativeLayout = (RelativeLayout) findViewById(R.id.relMain);
		providerLogo = (ImageView) findViewById(R.id.providerLogo);

		unregisteredTxtView = (TextView) findViewById(R.id.unregisteredTextView);
		registerManuallyBtn = (TextView) findViewById(R.id.registerManuallyTxtView);
	}

	/**
	 * ValidateAsyncTask reads the fields host, port, a and p, so callers must set them before this
	 * runs. It uses the default serial executor.
	 */
	public void initProcess() {
		Log.d(LOG_TAG, "First app setup.");
		ValidateAsyncTask asyncHttpPost = new ValidateAsyncTask(); // http://<ip>:<port>/validate/?a=<a>&p=<p>
		asyncHttpPost.execute();
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Returns true while a connection is still being set up as well as when it is established.
		// With no active network, getActiveNetworkInfo gives null and the result is false.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	@Override
	protected void onResume() {

		// Only logs. The flag on ShowPtDevicesActivity is read here and nothing is changed.
		try {
			super.onResume();
			Log.d("ON_RESUME", "Application on Resume phase!!!!!!!!");
			// If Remote and User has already connected to Main Server...
			if (ShowPtDevicesActivity.isRemoteConnected) {
				Log.d("ON_RESUME", "REMOTE CONTROLLING ENABLED!!!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Returns the MAC address of the named interface, "" if it has none
	public String getMacAddr(String intefaceName) {
		// This default is returned only if the system lists no interfaces or the listing throws
		// before the first iteration.
		String macAddress = "02:00:00:00:00:00";
		StringBuilder res1 = new StringBuilder();
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface
					.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				// EXTRACT ONLY the active interface
				if (nif.getName().equalsIgnoreCase(intefaceName)) {
					nif.getInetAddresses();
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						return "";
					}

					for (byte b : macBytes) {
						// With %02X each byte becomes two uppercase hex digits plus a colon, and
						// negative bytes print as their unsigned value. For example, bytes 0x0A
						// and 0xFF give "0A:FF:", and the trailing colon is removed next.
						res1.append(String.format("%02X:", b));
					}

					if (res1.length() > 0) {
						res1.deleteCharAt(res1.length() - 1);
					}
				}
				// Runs for every interface, whether it matches or not. After a match the text
				// stays the same, and with no match the result is "".
				macAddress = res1.toString();

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.out.println("ACTIVE MAC: " + macAddress);
		return macAddress;
	}

	/**
	 * Returns the name of an interface called wlan0 or eth0 that has at least one address. The
	 * loop does not stop early, so if both qualify, the one listed later wins; with neither, the
	 * result is null.
	 */
	public String getActiveNetworkInterface() {
		String interfaceName = null;
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface
					.getNetworkInterfaces());
			for (NetworkInterface nif : all) {

				if (nif.getName().equalsIgnoreCase("wlan0")
						|| (nif.getName().equalsIgnoreCase("eth0"))) {
					Enumeration<InetAddress> nifAddr = nif.getInetAddresses();
					ArrayList<InetAddress> addressValuesList = Collections
							.list(nifAddr);
					if (addressValuesList.size() > 0) {
						interfaceName = nif.getName();
					}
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
	 * Stores the server address, taking the port from the field rather than from a parameter and
	 * leaving it out when it is -1 or 80, then validates the three values as a list. For example,
	 * host "hostA" with port 80 gives "hostA", and with port 8080 gives "hostA:8080".
	 */
	public void registerDevice(String a, String p, String host) {
		Toast.makeText(getApplicationContext(),
				"a = " + a + " p = " + p + " host IP " + host, Toast.LENGTH_LONG).show();
		if (port != -1 && port != 80) {
			session.saveIpAddress(host + ":" + port);
		} else {
			session.saveIpAddress(host);
		}

		// ValidateRegAsyncTask reads this list by position: 0 is a, 1 is p and 2 is the address.
		ArrayList<String> creds = new ArrayList<String>();
		creds.add(a);
		creds.add(p);
		if (port != -1 && port != 80) {
			creds.add(host + ":" + port);
		} else {
			creds.add(host);
		}

		ValidateRegAsyncTask asyncRegHttpPost = new ValidateRegAsyncTask(); // http://<ip>:<port>/validate/?a=<a>&p=<p>
		asyncRegHttpPost.execute(creds);
	}

	/**
	 * Hashes the platform-default bytes of s with MD5 and writes each byte with
	 * Integer.toHexString. That gives lowercase digits with no padding, so 0x05 adds "5" and 0xAB
	 * adds "ab", and the result can be shorter than 32 characters. If MD5 is unavailable, it
	 * returns "".
	 */
	private static String md5(String s) {
		String digest = "";
		try {
			MessageDigest m = java.security.MessageDigest.getInstance("MD5");
			m.update(s.getBytes());
			byte[] messageDigest = m.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}
			digest = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return digest;
	}

	/**
	 * Callable from any thread: a short-lived thread posts the toast to handler, and handler runs
	 * it on the main thread.
	 */
	public void showCustomMessage(final String message) {
		Runnable r = new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), message,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Second registration step: it posts the user, the contract and the device name, with the MD5
	 * of that name as devpw. It then reads status and activation from the reply for onPostExecute.
	 */
	class RegisterDevice extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(MainTVActivity.this);
			pd.setMessage("Trying to register device...");
			// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Log.d("registrationDeviceURL", "registerDevice...");
			JSONObject json = new JSONObject();
			HttpClient client = Utilities.getNewHttpClient();
			// Set User-Agent
			String userAgent = System.getProperty("http.agent");
			HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
			// Send the Request
			String url = urlPrefix + provider + "/registration/ver/?";
			Log.d("registrationDeviceURL", "registrationDeviceURL -> " + url);
			HttpPost post = new HttpPost(url);

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user", userName));
				nameValuePairs.add(new BasicNameValuePair("contractid",
						contractId));
				nameValuePairs.add(new BasicNameValuePair("email", "nomail"));
				nameValuePairs.add(new BasicNameValuePair("devuser",
						device));
				nameValuePairs.add(new BasicNameValuePair("devpw", md5(device)));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = client.execute(post);
				final StatusLine status = response.getStatusLine();

				// Check if server response is valid
				int statusCode = status.getStatusCode();
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					// If the response does not enclose an entity, there is no
					// need
					// to worry about connection release
					if (entity != null) {
						InputStream instream = entity.getContent();
						resultJson = Utilities.convertStreamToString(instream);
						Log.d("JSON", "JSON  REG Result 2 -> " + resultJson);
						try {
							json = new JSONObject(resultJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						instream.close();

						try {

							// optString returns "" rather than null when the key is missing. The
							// json default is an empty object, so an unparseable body gives "",
							// which matches none of the branches in onPostExecute.
							activationStatus = json.optString("status");
							Log.d("JSON", "activationStatus -> "
									+ activationStatus);
							if (activationStatus != null) {
								activationURL = json
										.optString("activation");
							}

						} catch (Throwable t) {
							t.printStackTrace();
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

		@Override
		protected void onPostExecute(Void res) {

			if (pd != null) {
				pd.dismiss();
			}
			// "ok" moves on to activation. "nouniq" and "nodev" show the device spinner for
			// deletion, "nover" reports that the credentials were rejected, and "novas" does
			// nothing.
			if (activationStatus != null) {
				if (activationStatus.equalsIgnoreCase("ok")) {
					ActivateDeviceAsyncTask activateDeviceAsyncTask = new ActivateDeviceAsyncTask();
					activateDeviceAsyncTask.execute();
				}

				else if (activationStatus.equals("nouniq")) {
					showCustomMessage("Device is not unique\nYou can remove a device by\npressing the Remove Device nutton");
					mySpinner.setVisibility(View.VISIBLE);
					infoDeleteText.setVisibility(View.VISIBLE);
					buttonDeleteDevice.setVisibility(View.VISIBLE);
					// The spinner lists the names collected by the earlier verify task.
					// performClick opens the drop-down at once, and each selection copies the
					// matching device's name and p value for DelDeviceAsyncTask.
					mySpinner.setAdapter(new ArrayAdapter<String>(
							MainTVActivity.this,
							android.R.layout.simple_spinner_item, accountDeviceNames));

					mySpinner.performClick();
					mySpinner
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(
										AdapterView<?> arg0,
										View arg1, int position, long arg3) {
									pToDelete = accountDevices.get(position).getP();
									nameToDelete = accountDevices.get(position)
											.getName();
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> arg0) {
								}
							});
				} else if (activationStatus.equals("novas")) {
					// no message for this status
				} else if (activationStatus.equals("nover")) {
					// Error with credentials
					showCustomMessage("Credentials cannot be verified");
				} else if (activationStatus.equals("nodev")) {
					showCustomMessage("You have reached the maximum number of devices limit\nPlease remove a device by\npressing the Delete Device button");
					mySpinner.setVisibility(View.VISIBLE);
					infoDeleteText.setVisibility(View.VISIBLE);
					buttonDeleteDevice.setVisibility(View.VISIBLE);
					mySpinner.setAdapter(new ArrayAdapter<String>(
							MainTVActivity.this,
							android.R.layout.simple_spinner_item, accountDeviceNames));

					mySpinner.performClick();
					mySpinner
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(
										AdapterView<?> arg0,
										View arg1, int position, long arg3) {
									pToDelete = accountDevices.get(position).getP();
									nameToDelete = accountDevices.get(position)
											.getName();
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> arg0) {
								}
							});
				}
			} else {
				System.out.println("activationStatus is Null !!!!");
			}
		}
	}

	/**
	 * First registration step: it posts the user and the contract, then rebuilds accountDevices
	 * and accountDeviceNames from the "devs" array and records the reply status.
	 */
	private class verifyRegistartionAsyncTAsk extends
			AsyncTask<Void, Void, Void> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(MainTVActivity.this);
			pd.setMessage("Verifying registration details...");
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// Both lists are new on every run, so the spinner never shows devices left over from
			// an earlier reply.
			accountDevices = new ArrayList<RegisteredDevices>();
			accountDeviceNames = new ArrayList<String>();
			JSONObject json = new JSONObject();
			HttpClient client = Utilities.getNewHttpClient();
			// Set User-Agent
			String userAgent = System.getProperty("http.agent");
			HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
			// Send the Request
			String url = urlPrefix + provider + "/registration/ver1/?";
			Log.d("First registration URL", "First registration URL -> " + url);
			HttpPost post = new HttpPost(url);

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user", userName));
				nameValuePairs.add(new BasicNameValuePair("contractid",
						contractId));
				nameValuePairs.add(new BasicNameValuePair("mail", "nomail"));
				nameValuePairs.add(new BasicNameValuePair("buy", "true"));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = client.execute(post);
				final StatusLine status = response.getStatusLine();

				// Check if server response is valid
				int statusCode = status.getStatusCode();
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					// If the response does not enclose an entity, there is no
					// need to worry about connection release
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
							if (verifyStatus != null) {
								// getJSONArray throws when "devs" is missing. The Throwable catch
								// then leaves the lists holding whatever entries were added before
								// the failure.
								JSONArray jsonarray = json
										.getJSONArray("devs");
								for (int i = 0; i < jsonarray.length(); i++) {
									// json is reused for each array element. The status has
									// already been read from the outer object, so nothing later
									// needs the outer object.
									json = jsonarray.getJSONObject(i);
									RegisteredDevices device = new RegisteredDevices();
									device.setName(json.optString("name"));
									device.setP(json.optString("p"));
									accountDevices.add(device);
									accountDeviceNames.add(json.optString("name"));
								}

							}

						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				} else {
					Log.d("JSON", "JSON HTTP ERROR REQUEST Result!! -> " + statusCode);
					showCustomMessage("A problem occurred while trying to register your Device.");

				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {

			if (pd != null) {
				pd.dismiss();
			}
			// "ok" chains RegisterDevice. "nouniq" and "nodev" open the device spinner, and
			// "novas" and "nover" put an explanation into infoDeleteText. Null means no reply was
			// parsed, and the user is told to try again.
			if (verifyStatus != null) {
				if (verifyStatus.equals("ok")) {
					RegisterDevice regDev = new RegisterDevice();
					regDev.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else if (verifyStatus.equals("nouniq")) {
					mySpinner.setVisibility(View.VISIBLE);
					infoDeleteText.setVisibility(View.VISIBLE);
					buttonDeleteDevice.setVisibility(View.VISIBLE);
					mySpinner.setAdapter(new ArrayAdapter<String>(
							MainTVActivity.this,
							android.R.layout.simple_spinner_item, accountDeviceNames));

					mySpinner.performClick();
					mySpinner
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(
										AdapterView<?> arg0,
										View arg1, int position, long arg3) {
									pToDelete = accountDevices.get(position).getP();
									nameToDelete = accountDevices.get(position)
											.getName();
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> arg0) {
								}
							});
				} else if (verifyStatus.equals("novas")) {
					infoDeleteText
							.setText("There was a problem with registration.");
				} else if (verifyStatus.equals("nover")) {
					infoDeleteText.setText("Credentials cannot be verified.");
					showCustomMessage("Credentials cannot be verified");
				} else if (verifyStatus.equals("nodev")) {
					infoDeleteText
							.setText("You have reached the maximum number of devices limit. Please remove a device by pressing the Delete Device button");
					mySpinner.setVisibility(View.VISIBLE);
					infoDeleteText.setVisibility(View.VISIBLE);
					buttonDeleteDevice.setVisibility(View.VISIBLE);
					mySpinner.setAdapter(new ArrayAdapter<String>(
							MainTVActivity.this,
							android.R.layout.simple_spinner_item, accountDeviceNames));

					mySpinner.performClick();
					mySpinner
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(
										AdapterView<?> arg0,
										View arg1, int position, long arg3) {
									pToDelete = accountDevices.get(position).getP();
									nameToDelete = accountDevices.get(position)
											.getName();
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> arg0) {
								}
							});
				}
			} else {
				showCustomMessage("Something went wrong with the Server url. Please try again.");
			}
		}
	}

	/**
	 * Third step: it posts the id from the activation value and treats the reply body as a URI
	 * that carries the server host, port, a and p.
	 */
	private class ActivateDeviceAsyncTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		boolean failed;

		@Override
		protected void onPreExecute() {
			try {
				super.onPreExecute();
				pd = new ProgressDialog(MainTVActivity.this);
				pd.setMessage("Activating device...");
				pd.show();
			} catch (Exception ex) {
				Log.d("registerDevice", " Exception " + ex.getMessage());
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			JSONObject json = new JSONObject();
			HttpClient client = Utilities.getNewHttpClient();
			// Set User-Agent
			String userAgent = System.getProperty("http.agent");
			HttpProtocolParams.setUserAgent(client.getParams(), userAgent);

			// Send the Request
			int qPosition = activationURL.indexOf("?");
			String url = activationURL.substring(0, qPosition);

			int idPosition = activationURL.indexOf("=");
			String idVal = activationURL.substring(idPosition + 1);

			Log.d("registrationDeviceURL", "registrationDeviceURL 3 -> " + url);
			HttpPost post = new HttpPost(url);

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id", idVal));
				nameValuePairs.add(new BasicNameValuePair("raw", "1"));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = client.execute(post);
				final StatusLine status = response.getStatusLine();

				// Check if server response is valid
				int statusCode = status.getStatusCode();
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					// If the response does not enclose an entity, there is no
					// need to worry about connection release
					if (entity != null) {
						InputStream instream = entity.getContent();
						resultJson = Utilities.convertStreamToString(instream);
						Log.d("JSON", "JSON  registrationDeviceURL Result 4 -> " + resultJson);

						// The body is parsed with Uri.parse, so the host, port and query values
						// come straight from it. They are stored in fields because initProcess
						// reads them next.
						Uri data = Uri.parse(resultJson);
						host = data.getHost();
						port = data.getPort();
						a = data.getQueryParameter("a");
						p = data.getQueryParameter("p");

						instream.close();
						failed = false;

						// The same port rule as registerDevice applies: -1 and 80 are left out of
						// the stored address.
						if (port != -1 && port != 80) {
							session.saveIpAddress(host + ":" + port);
						} else {
							session.saveIpAddress(host);
						}

						initProcess();
					}
				} else {
					Log.d("JSON", "JSON HTTP ERROR REQUEST Result -> " + statusCode);
					failed = true;
					// Show error message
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
		protected void onPostExecute(Void res) {
			if (pd != null) {
				pd.dismiss();
			}
		}

	}

	/**
	 * doInBackground does nothing. The task only delays the DNSRegistration construction to
	 * onPostExecute on the UI thread, after a pass through the serial executor.
	 */
	private class DnsRegTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			dns = new DNSRegistration(MainTVActivity.this);
		}
	}


	/**
	 * Posts the user, the contract and the chosen device's name and p value to the delete
	 * endpoint, and records the reply status.
	 */
	private class DelDeviceAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			JSONObject json = new JSONObject();
			HttpClient client = Utilities.getNewHttpClient();

			String url = urlPrefix + provider + "/registration/del/?";

			HttpPost post = new HttpPost(url);

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user", userName));
				nameValuePairs.add(new BasicNameValuePair("contractid",
						contractId));
				nameValuePairs.add(new BasicNameValuePair("email", "nomail"));
				nameValuePairs.add(new BasicNameValuePair("devuser",
						nameToDelete));
				nameValuePairs.add(new BasicNameValuePair("devpw", pToDelete));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = client.execute(post);
				final StatusLine status = response.getStatusLine();

				// Check if server response is valid
				int statusCode = status.getStatusCode();
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					// If the response does not enclose an entity, there is no
					// need to worry about connection release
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
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}

				} else {
					Log.d("JSON",
							"JSON HTTP ERROR REQUEST Result -> " + statusCode);
					// This runs on a worker thread, so the toast goes through handler, which posts
					// it to the main thread.
					Runnable r = new Runnable() {
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											getApplicationContext(),
											"A problem occured while trying to register your Device.",
											Toast.LENGTH_LONG).show();
								}
							});
						}
					};
					Thread t = new Thread(r);
					t.start();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {

			// Success hides the spinner and the delete controls again, so the user can press the
			// load button and retry registration.
			if (deleteStatus != null && deleteStatus.equals("ok")) {
				Toast.makeText(getApplicationContext(),
						"Device deleted succesfully.", Toast.LENGTH_LONG).show();
				deletedDevice = true;
				mySpinner.setVisibility(View.INVISIBLE);
				infoDeleteText.setVisibility(View.INVISIBLE);
				buttonDeleteDevice.setVisibility(View.INVISIBLE);
			} else {
				Runnable r = new Runnable() {
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										getApplicationContext(),
										"A problem occured while trying to delete your Device.",
										Toast.LENGTH_LONG).show();
							}
						});
					}
				};
				Thread t = new Thread(r);
				t.start();
			}
		}
	}

	/**
	 * Validates the server address and the a and p values from the fields, fills the session with
	 * the reply, and opens SelectDeviceActivity when nothing marked the run as failed.
	 */
	private class ValidateAsyncTask extends AsyncTask<Void, Void, Void> {
		boolean failed;
		String ref = null;
		String title = null;
		String lg = null;
		String bg = null;
		String pn = null;
		String m = null;

		@Override
		protected Void doInBackground(Void... params) {
			postInitData();
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			// failed starts false. Only postInitData sets it, and it does so on a null response, a
			// status other than 200, a missing "d" or an exception while filling the session.
			if (!failed) {
				// Switch to main screen
				Intent i = new Intent(MainTVActivity.this, SelectDeviceActivity.class);
				startActivity(i);
			}
		}

		public void postInitData() {
			JSONObject json = new JSONObject();
			HttpClient client = Utilities.getNewHttpClient();
			// Set User-Agent
			String userAgent = System.getProperty("http.agent");
			HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
			// Send the Request
			String url = null;
			// String.valueOf turns a null field into the text "null" instead of throwing.
			String paramA = String.valueOf(a);
			String paramB = String.valueOf(p);
			try {
				// Both values are URL-encoded, and encoded line feeds are then removed from p. For
				// example, p "ab\n" encodes to "ab%0A" and is sent as "ab". Port 8080 gives
				// "host:8080/validate/?a=...", while -1 or 80 leaves the port out.
				if (port != -1 && port != 80) {
					url = urlPrefix + host + ":" + port + "/validate/?"
							+ "a=" + URLEncoder.encode(paramA, "UTF-8") + "&p="
							+ URLEncoder.encode(paramB, "UTF-8").replaceAll("\\%0A", "");
				} else {
					url = urlPrefix + host + "/validate/?"
							+ "a=" + URLEncoder.encode(paramA, "UTF-8") + "&p="
							+ URLEncoder.encode(paramB, "UTF-8").replaceAll("\\%0A", "");
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			HttpGet get = new HttpGet(url);
			try {
				response = client.execute(get);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException exc) {
				exc.printStackTrace();
			}

			// A null response means no request, this one or an earlier one, has stored a response
			// in the shared field.
			if (response == null) {
				failed = true;
				return;
			}

			StatusLine status = response.getStatusLine();

			// Check if server response is valid
			int statusCode = status.getStatusCode();

			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();

				// If the response does not enclose an entity, there is no need
				// to worry about connection release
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
						} catch (JSONException e) {
							e.printStackTrace();
						}

						instream.close();

						try {
							// A missing "d" marks the run as failed but stores "". The session
							// writes below still run with that value.
							d = json.getString("d");
						} catch (JSONException e) {
							failed = true;
							d = "";
							e.printStackTrace();
						}
						try {
							provider = json.getJSONObject("provider");
						} catch (JSONException e) {
							// A missing "provider" becomes an empty object, so each getString
							// below throws, is caught, and leaves its field null.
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
						} catch (JSONException e) {
							e.printStackTrace();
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
					// Newlines are stripped from p before it is stored. A null p throws here, and
					// the generic catch marks the run as failed.
					session.createLoginSession(d, a, p.replace("\n", ""), "");
					session.createFirstLoginFalse("false");
					session.createAppUI(ref, pn, m, lg, bg, title);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					failed = true;
				} catch (IOException exc) {
					exc.printStackTrace();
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
	 * Validation for registerDevice: the argument list holds a, p and the address in that order.
	 * On success it fills the session and opens SelectDeviceActivity after a three-second
	 * confirmation.
	 */
	private class ValidateRegAsyncTask extends
			AsyncTask<ArrayList<String>, Integer, String> {
		String ref = null;
		String title = null;
		String lg = null;
		String bg = null;
		String pn = null;
		String m = null;
		String fname = null;
		String lname = null;
		String dname = null;

		@Override
		protected String doInBackground(ArrayList<String>... arg0) {
			String a = arg0[0].get(0).trim();
			String p = arg0[0].get(1).trim();
			String host = arg0[0].get(2).trim();
			JSONObject json = new JSONObject();
			HttpClient httpclient = Utilities.getNewHttpClient();
			// Set User-Agent
			String userAgent = System.getProperty("http.agent");
			HttpProtocolParams.setUserAgent(httpclient.getParams(), userAgent);

			String validationURL = null;

			// This unencoded URL is used only if the encoding below throws. Otherwise the encoded
			// form replaces it.
			validationURL = urlPrefix + host + "/validate/?" + "a=" + a + "&p=" + p;

			try {
				validationURL = urlPrefix + host + "/validate/?" + "a=" + URLEncoder.encode(a, "UTF-8")
						+ "&p=" + URLEncoder.encode(p, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			HttpGet httpget = new HttpGet(validationURL);
			try {
				response = httpclient.execute(httpget);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException exc) {
				exc.printStackTrace();
			} catch (Throwable thr) {
				thr.printStackTrace();
			}
			// Handle response here
			int statusCode = -1;
			try {
				statusCode = response.getStatusLine().getStatusCode();
			} catch (Throwable th) {
				th.printStackTrace();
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
						} catch (JSONException e) {
							e.printStackTrace();
						}

						instream.close();
						try {
							d = json.getString("d");
						} catch (JSONException e) {
							d = "";
							e.printStackTrace();
						}

						try {
							provider = json
									.getJSONObject("provider");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// When "provider" is missing, every UI field stays null and createAppUI
						// receives nulls.
						if (provider != null) {
							try {
								title = provider.getString("t");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								ref = provider.getString("ref");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								lg = provider.getString("lg");
							} catch (JSONException e) {
								e.printStackTrace();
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
						} else {
							System.out
									.println("JSON Provider is Null");
						}
					}
					session.createLoginSession(d, a, p, "");
					session.createFirstLoginFalse("true");
					session.createAppUI(ref, pn, m, lg, bg, title);

					// Two hops reach the UI thread: a thread posts to handler, the alert shows,
					// and handler.postDelayed closes it 3000 ms later, hides the unregistered text
					// and opens SelectDeviceActivity.
					Runnable r = new Runnable() {
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									AlertDialog alert = new AlertDialog.Builder(
											MainTVActivity.this).create();

									alert.setTitle("PocketTV");
									alert.setMessage("Your PocketTV is registered.");
									alert.show();
									// Wait 3 seconds with the success message
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											alert.dismiss();
											unregisteredTxtView
													.setVisibility(View.INVISIBLE);
											Intent i = new Intent(
													MainTVActivity.this,
													SelectDeviceActivity.class);
											startActivity(i);
										}
									}, 3000);
								}
							});
						}
					};
					Thread t = new Thread(r);
					t.start();

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			} else {
				Log.d("JSON", "JSON HTTP ERROR REQUEST Result -> " + statusCode);
				// Show error message
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								getApplicationContext(),
								"A problem occured while trying to download your Devices.",
								Toast.LENGTH_LONG).show();
					}
				});
			}

			return null;
		}

		protected void onPostExecute(Double result) {
			Toast.makeText(getApplicationContext(),
					"PocketTV is now registered.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Passes this activity and its main-thread handler to MainActivity.showPopup.
	 */
	@Override
	public void showPopup(String message) {
		MainActivity.showPopup(this, handler, message);
	}

	/**
	 * Goes through showCustomMessage, so callers on any thread get the toast on the main thread.
	 */
	@Override
	public void notifyUser(String notification) {
		showCustomMessage(notification);
	}
}
