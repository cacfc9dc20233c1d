/*
 * Runs a remote-control screen with two back ends: a raw TCP stream to a remote device on port
 * 4500, found by UDP discovery, and HTTP requests to a set top box whose address comes from the
 * session. Touches on the drawer view and typed or button keys become small binary messages
 * written to the shared DataOutputStream out. That stream stays null until a ClientThread has
 * opened socket and a click handler has wrapped it. Set top boxes come from a local devices table,
 * and tapping one stores its uuid, which the HTTP requests built here send as a box cookie.
 * Channel and movie hand-off chain AsyncTasks through shared fields such as serverURL, movieId,
 * resultJsonChannel and resp, so each field must be set before the task that reads it runs.
 */
package com.teltafen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.R;
import com.teltafen.adapters.ConnectedDevicesCursorAdapter;
import com.teltafen.adapters.CustomChannelsListAdapter;
import com.teltafen.controller.DNS;
import com.teltafen.controller.Device;
import com.teltafen.controller.Icontroller;
import com.teltafen.database.ChannelDataSource;
import com.teltafen.database.ConnectedDevicesDAO;
import com.teltafen.database.HistoryDataSource;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.database.SearchDataSource;
import com.teltafen.parsers.CdnJSONParser;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.AndroidToLinuxKeyCode;
import com.teltafen.utils.SessionManager;
import com.teltafen.utils.UnsupportedKeyCodeException;
import com.teltafen.utils.Utilities;
import com.teltafen.utils.WiFiNetwork;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists nearby devices and set top boxes and sends remote control
 * commands to them.
 */
public class ShowDevicesActivity extends Activity implements Icontroller {

	/**
	 * Written by ClientThread on a worker thread and read on the UI thread; volatile makes the new
	 * Socket visible to the handler that joins the thread and compares it with the previous value.
	 */
	private volatile Socket socket;
	/**
	 * Shared sink for every binary message (keys, touches, Wi-Fi requests); each writer checks it
	 * for null or catches the failure, so nothing reaches the device before a connect handler
	 * wraps socket's stream.
	 */
	private DataOutputStream out;
	/**
	 * Set by ClientThread from targetIP just before the TCP socket is opened.
	 */
	public static InetAddress serverAddr;
	WifiManager wifiApManager;
	/**
	 * Addresses that answered the UDP probe, with no duplicates and without this phone's own
	 * address; the connect dialog lists them.
	 */
	private ArrayList<String> ipAddressList;
	ArrayAdapter<String> arrayAdapter;
	private TextView mNearbyDevices;
	private ProgressBar mScanProgBar;
	private Dialog remoteSTBDlg,renameSTBDlg,deviceInfoDlg;
	/**
	 * uuid column of the tapped set top box row; sent as the box cookie value on the HTTP requests
	 * and passed to the streamer lookup.
	 */
	private String stbUUID=null;
	private ConnectedDevicesCursorAdapter adapter;
	private TextView mSetTopBoxes;
	private TextView mRegPocketTVTxt;
	private String movieId=null;
	ConnectedDevicesDAO datasource;
	private EditText mEditText;
	DNS dns;
	ArrayAdapter<String> devicesAdapter;
	ListView lv;
	ListView devicesList;
	
	/**
	 * stbid column of the tapped row; the key the rename dialog updates.
	 */
	String stbId;
	
	public static String remoteDevName = null;
	/**
	 * Address picked in either connect list, kept in a public static so other screens can read it.
	 */
	public static String remoteIP;
	/**
	 * Host part of every set top box URL, read from the session in onCreate and appended to
	 * urlPrefix or HTTP.
	 */
	public static String ipForSTB;
	
	/**
	 * Pieces of the live stream path built in RetrieveStreamerFromSTBAsyncTask: HTTP, streamer,
	 * SMIL, channel, BCOD, uuid; BCOD also ends the movie path.
	 */
	public static final String HTTP = "http://";
	public static final String SMIL = "/live/smil:";
	public static final String BCOD = ".smil/playlist.m3u8?bcod=";
	
	private ImageButton mTasksBtn;
	private ImageButton mHomeBtn;
	private ImageButton mBackBtn;
	private ImageButton mShowKeyboard;
	 
	private TextView mConnect,pocketTvNetworking;
	private TextView mInfoTextView;
	private ImageView mIptvLogo;
	/**
	 * Address ClientThread connects to; each list's click handler sets it before starting the
	 * thread.
	 */
	private String targetIP=null;
	/**
	 * This phone's Wi-Fi IPv4 address in dotted form, used by Client to ignore replies from
	 * itself; stays null when getConnectionInfo returns null.
	 */
	String ip;
	
	int prevkey = -1;
	private Handler handler;
	String mTime=null;
	private DataInputStream in;
	 
	private float firstPressX;
	private float firstPressY;
	private View drawerView;
	LinearLayout rlChannelGudie;
	/**
	 * True from the first multi-finger move until a single-finger move, so the two-finger start
	 * message goes out once per gesture.
	 */
	private boolean twoFinger;
	/**
	 * Set by any move and cleared on down and up; decides whether an up also sends the click byte.
	 */
	private boolean isMovement;
	private boolean gestureInProgress = false;
	/**
	 * Read by GetAsyncTask and GetMoviePlayingAsyncTask when they run, not when they are created.
	 */
	private String serverURL;
	/**
	 * Streamer request URL built in getCurrentSTBVOD and fetched by RequestMovieResponseAsyncTask.
	 */
	private String resp;
	/**
	 * resultJson holds the movie streamer response; resultJsonChannel holds the box's current
	 * channel (or movie JSON) and is reused when the live path is built.
	 */
	private String resultJson,resultJsonChannel;
	/**
	 * Movie link without its extension, placed after smil: in the movie stream path.
	 */
	private String linkURL;
	private SessionManager mSession;
	private String timeAt;
	private ArrayAdapter myAdapter;
	private String nowPlaying;
	/**
	 * Null until CheckMovieRentalStatusAsyncTask reads a response body; then true only if that
	 * body contains OK.
	 */
	Boolean isAlreadyRent;
	/**
	 * Prefix for set top box URLs, read once from Config when the activity object is built.
	 */
	private String urlPrefix = Config.getInstance().getUrlPrefix();
	private ImageView mCloseActivity;
	private Button mSendStringToRemote;
	private EditText editText;
	/**
	 * isRemoteConnected turns true once a device connection is made; isSendingToSTB turns true
	 * once a stream path has been handed to VideoController.
	 */
	public static boolean isRemoteConnected,isSendingToSTB;
	/**
	 * From the launching intent's uuid extra; becomes the bcod value of the live channel path.
	 */
	public static String uuid=null;
	private SQLiteHelper dbHelper;
	/**
	 * Channel list cursor; replaced by each filter query and read back from the adapter on an item
	 * click.
	 */
	private Cursor mCursor;
	private Dialog channelsDialog;
	private ListView mChannelsListView;
	private ChannelDataSource channelsDatasource;
	SearchDataSource moviesDataSource;
	private String hostTargetIp;
	private CustomChannelsListAdapter channelsAdapter=null;
	private ProgressBar progress;
	private static final String LOG_TAG = ShowDevicesActivity.class.getSimpleName();
	public String mStreamer;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the no-title request and
		// full-screen flags come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.remote_devices_ui);
		//SHARED PREFERENCES FOR LOGIN
		mSession = new SessionManager(getApplicationContext());
		ipForSTB = mSession.getIpAddress();

		Intent intent = getIntent();
		// getExtras() is used without a check, so the activity has to be started with extras; uuid
		// and nowplaying themselves come back null when absent.
		uuid = intent.getExtras().getString("uuid");
		nowPlaying = intent.getExtras().getString("nowplaying");
		
		//SQLITE Database
		dbHelper = SQLiteHelper.getInstance(getApplicationContext());
		
		// Opened here so getAllDevices can fill the set top box list below; the rename handler
		// reopens and closes it.
		datasource = new ConnectedDevicesDAO(this);
		datasource.open();
		
		devicesList = (ListView) findViewById(R.id.devicesListView2);
		isSendingToSTB=false;
		// Default click handler for the set top box list, whose rows are cursor rows; it is also
		// captured below as boxesClickListener.
		devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				//Get Name from ListView
				String nameStr = devicesList.getItemAtPosition(position).toString();
				// The adapter item is the row cursor moved to position, so uuid and stbid come
				// from the tapped row and replace stbUUID and stbId for every request that
				// follows.
				Cursor c = (Cursor) parent.getAdapter().getItem(position);
				stbUUID = c.getString(	c.getColumnIndex("uuid"));
				stbId = c.getString(c.getColumnIndex("stbid"));

				deviceInfoDlg = new Dialog(ShowDevicesActivity.this);
				deviceInfoDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				deviceInfoDlg.setContentView(R.layout.stb_options_dialog);
				deviceInfoDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
				TextView view1 = (TextView) deviceInfoDlg.findViewById(R.id.titleTextView);
				//SEND WHAT IS NOW PLAYING (CHANNEL OR MOVIE) TO THE STB
				TextView mSendVideoTxtViewBtn = (TextView) deviceInfoDlg.findViewById(R.id.renameSTBTextView);
				mSendVideoTxtViewBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d("TO_STB_NOW_PLAYING", "What i'm sending to STB? --> " +nowPlaying);
						
						// Only channel and movie start a hand-off; null, empty, recording or any
						// other value just closes the dialog.
						if(nowPlaying!=null && !nowPlaying.isEmpty()){
							if(nowPlaying.equals("channel")){
								channelChangeOnSTB();
								
							}
							if(nowPlaying.equals("movie")){
								playMovieOnSTB();
							}
							if(nowPlaying.equals("recording")){
							}
												
						}
						deviceInfoDlg.dismiss();					}
				});
				//GET CHANNEL FROM STB
				TextView mGetChannelTxtViewBtn = (TextView) deviceInfoDlg.findViewById(R.id.getChanneltextView);
				mGetChannelTxtViewBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Toast.makeText(getApplicationContext(), "Get Channel",  Toast.LENGTH_SHORT).show();
					
						getCurrentSTBChannel();
						deviceInfoDlg.dismiss();
					}
				});
				//GET MOVIE FROM STB
				TextView mGetMovieFromSTBTxtViewBtn = (TextView) deviceInfoDlg.findViewById(R.id.getMovieFromSTBTextView);
				mGetMovieFromSTBTxtViewBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Toast.makeText(getApplicationContext(), "Get Movie from STB", Toast.LENGTH_SHORT).show();
						getCurrentSTBVOD();
						deviceInfoDlg.dismiss();
					}
				});
				//CheckTextView
				TextView mCheckTxtViewBtn = (TextView) deviceInfoDlg.findViewById(R.id.checkTextView);
				mCheckTxtViewBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Toast.makeText(getApplicationContext(), "Check STB", Toast.LENGTH_SHORT).show();
						// The layout has to be set before setUpRemoteStbUI, which looks up every
						// view inside remoteSTBDlg.
						remoteSTBDlg = new Dialog(ShowDevicesActivity.this,  android.R.style.Theme_Black_NoTitleBar_Fullscreen);
						remoteSTBDlg.setContentView(R.layout.activity_stb_remote_control);
						setUpRemoteStbUI();
						remoteSTBDlg.show();
						deviceInfoDlg.dismiss();
					}
				});
				//RENAME STB
				TextView mNewNameTxtViewBtn = (TextView) deviceInfoDlg.findViewById(R.id.newNameTextView);
				mNewNameTxtViewBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						renameSTBDlg = new Dialog(ShowDevicesActivity.this);
						renameSTBDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
						renameSTBDlg.setContentView(R.layout.rename_stb_dlg);
						// Same order as the remote dialog: setUpRenameStbDialog finds its buttons
						// inside renameSTBDlg, so the content view comes first.
						setUpRenameStbDialog();
						renameSTBDlg.show();
					}
				});
				Button dialogButton = (Button) deviceInfoDlg.findViewById(R.id.saveStbRenameButton);
				dialogButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deviceInfoDlg.dismiss();
					}
				});

				deviceInfoDlg.show();

			}
		});
		
		// A local that shadows the mCursor field; startManagingCursor ties this cursor to the
		// activity lifecycle.
		Cursor mCursor = datasource.getAllDevices();

		startManagingCursor(mCursor);
		adapter = new ConnectedDevicesCursorAdapter(this, R.layout.nearby_devices_list_row, mCursor,0);
		devicesList.setAdapter(adapter);
		
		isRemoteConnected = false;
		ipAddressList = new ArrayList<String>();
		WifiManager wifiApManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		// Held so the Wi-Fi interface passes multicast traffic to this app while discovery runs.
		WifiManager.MulticastLock multicastLock = wifiApManager.createMulticastLock("mydebuginfo");
		multicastLock.acquire();
		WifiInfo wifiInfo = wifiApManager.getConnectionInfo();
		if (wifiInfo != null) {
			Log.d("BSSID", "getBSSID:" + wifiInfo.getBSSID());
			// getIpAddress packs the first octet into the lowest byte, so the shifts read from low
			// to high: 0x0101A8C0 becomes 192.168.1.1.
			int ipAddress = wifiInfo.getIpAddress();
			ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff),
					(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
					(ipAddress >> 24 & 0xff));
		}

		mIptvLogo = (ImageView) findViewById(R.id.categoryimageView);
		mInfoTextView = (TextView) findViewById(R.id.contractTextView);
		// Hidden until a device connection is made or the main layout is requested.
		mInfoTextView.setVisibility(View.INVISIBLE);
		
		mScanProgBar = (ProgressBar) findViewById(R.id.scanProrBar);
		mScanProgBar.setIndeterminate(true);
		mScanProgBar.setVisibility(View.INVISIBLE);
		
		handler = new Handler();

		mHomeBtn = (ImageButton) findViewById(R.id.searchButton);
		mHomeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The code goes through sendKeyDown and sendKeyUp, which map it with
				// AndroidToLinuxKeyCode; a code the mapper rejects is only logged and nothing is
				// sent.
				short keycode = 999;
				try {
					sendKeyDown(keycode);
					sendKeyUp(keycode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mBackBtn = (ImageButton) findViewById(R.id.button4);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				short keycode = 158; //KEY_BACK
				try {
					sendKeyDown(keycode);
					sendKeyUp(keycode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mTasksBtn = (ImageButton) findViewById(R.id.button3);
		mTasksBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sent the same way as the home button's code: press then release.
				short keycode = 888;
				try {
					sendKeyDown(keycode);
					sendKeyUp(keycode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		mShowKeyboard = (ImageButton) findViewById(R.id.btnKeyboard);
		mShowKeyboard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				// Toggling shows the soft keyboard when hidden and hides it when shown; typed keys
				// then reach dispatchKeyEvent.
				imm.toggleSoftInput(0, 0);
			}
		});

		pocketTvNetworking = (TextView) findViewById(R.id.ConfigPocketTvWifitxtView);
		pocketTvNetworking.setVisibility(View.INVISIBLE);
		
		pocketTvNetworking.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// configure pocket tv networking
				requestScan();
			}

		});
		
		pocketTvNetworking.setPadding(0, 0, 0, 80);
		
		mConnect = (TextView) findViewById(R.id.button2);
		mConnect.setPadding(0, 20, 0, 0);
		mConnect.setVisibility(View.INVISIBLE);
		mConnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Lists ipAddressList from discovery; ArrayAdapter wraps that list, so it shows
				// whatever Client has added by the time the dialog opens.
				final Dialog selectPTV = new Dialog( ShowDevicesActivity.this);
				selectPTV.setContentView(R.layout.choose_ptv);
				lv = (ListView) selectPTV.findViewById(R.id.devicesListView);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {
						targetIP = lv.getItemAtPosition(position).toString();
						
						remoteIP = targetIP; //public
						Toast.makeText(getApplicationContext(), targetIP,Toast.LENGTH_SHORT).show();
					
						// Kept so that after the join the handler can tell whether ClientThread
						// replaced the socket.
						final Socket before = socket;
						Thread connectThread = new Thread(new ClientThread());
						connectThread.start();
							try {
								// Waits at most 3 s; if connecting takes longer, socket is still
								// the old one at the check below and the pick counts as failed.
								connectThread.join(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						
						try {
							// no new socket: the pick failed, and the connection there was stays
							if (socket == before)
								return;
							// All later key, touch and Wi-Fi writes go through this stream.
							out = new DataOutputStream(socket.getOutputStream());
						} catch (Throwable e) {
							e.printStackTrace();
							return;
						}
						isRemoteConnected = true;
						mConnect.setText("Connected to ("+targetIP+ ")  PocketTV");
						mInfoTextView.setVisibility(View.VISIBLE);		
						pocketTvNetworking.setVisibility(View.VISIBLE);
						drawerView.setBackgroundColor(Color.parseColor("#5974A2"));
						mInfoTextView
								.setText("Move your finger to this area to control the remote cursor. With one click you can make a selection and with two fingers you can scroll.");
						/* Dismiss the dialog */
						selectPTV.dismiss();
					}
				});
				selectPTV.setCancelable(true);
				selectPTV.setTitle("Select a PocketTV to connect.");

				arrayAdapter = new ArrayAdapter<String>( ShowDevicesActivity.this,
						android.R.layout.simple_list_item_1, ipAddressList);
				lv.setAdapter(arrayAdapter);
				selectPTV.show();
			}

		});

		// Puts the stored set top box cursor back after the list has shown discovered devices.
		mSetTopBoxes = (TextView) findViewById(R.id.setTopBoxesTxt);
		mSetTopBoxes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//CURSOR FOR DEVICES
				devicesList.setAdapter(adapter);
			}
			});
		
		/* Nearby Devices TextView */
		final AdapterView.OnItemClickListener boxesClickListener = devicesList.getOnItemClickListener();
		// boxesClickListener was taken before this button installs its own handler, so set top box
		// options stay reachable after the list is switched back.
		mNearbyDevices = (TextView) findViewById(R.id.nearbyDevicesBtn);
		mNearbyDevices.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Discovery runs two ways at once: Client probes over UDP on a worker thread and
				// DnsMainRegTask builds the DNS helper on the UI thread; Client's last UI step
				// reads dns.
				mScanProgBar.setVisibility(View.VISIBLE);
				new Thread(new ShowDevicesActivity.Client()).start();
				new ShowDevicesActivity.DnsMainRegTask().execute((Void[]) null);

				// Each tap on this button installs a new list handler, replacing the previous one.
				devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					public void onItemClick(AdapterView<?> parent, final View view,
							int position, long id) {
						// the set top boxes' list is back (a cursor row): open the box's options
						if (devicesList.getItemAtPosition(position) instanceof Cursor) {
							boxesClickListener.onItemClick(parent, view, position, id);
							return;
						}
						try {
							// Rows from the SimpleAdapter are the maps from
							// dns.getDeviceDetails(), keyed name and ip.
							HashMap<String, String> item = (HashMap) devicesList.getItemAtPosition(position);
							remoteIP = item.get("ip");
									
							targetIP = item.get("ip");
							
							remoteDevName = item.get("name");
							mNearbyDevices.setText("Connected to "+remoteDevName);
							
							InetAddress ipAddr = null;
							try {
								ipAddr = InetAddress.getByName(targetIP);
							} catch (UnknownHostException e) {
								e.printStackTrace();
							}
							// Calls sendHello on a Device for the chosen address and port 9292
							// before the TCP connection on 4500 is started.
							Device devTest = new Device("test",ipAddr,9292);
							devTest.sendHello();
							
							isRemoteConnected = true;
							Thread connectThread = new Thread(new ShowDevicesActivity.ClientThread());
							connectThread.start();
							try {
								// Waits at most 3.2 s; if socket is still null the stream wrap
								// below throws and is only logged.
								connectThread.join(3200);
							} catch (Throwable e) {
								e.printStackTrace();
							}
							try {
								out = new DataOutputStream(socket.getOutputStream());
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
							mInfoTextView.setVisibility(View.VISIBLE);
							// After the connect attempt the socket is closed and the activity
							// finishes, so a pick from this list ends the screen.
							if (socket != null) {
								try {
									socket.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							finish();
	
						} catch (Throwable e1) {
							e1.printStackTrace();
						}
	
					}
				});
			}
		});

		mRegPocketTVTxt = (TextView) findViewById(R.id.regTextView);
		mRegPocketTVTxt.setVisibility(View.INVISIBLE);
		mCloseActivity = (ImageView) findViewById(R.id.close);
		mCloseActivity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closes any device connection before the activity finishes.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				finish();
			}
	
		});

		twoFinger = false;

		drawerView = findViewById(R.id.epgnowlineview);
		// Stays black until a device connection recolors it.
		drawerView.setBackgroundColor(Color.BLACK);
	
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String value = extras.getString("activity");
			// With activity=main the screen shows the device remote: touch area and key buttons
			// on, nearby devices button and logo off.
			if (value != null && value.equals("main")) {
				 drawerView.setVisibility(View.VISIBLE);
				 mHomeBtn.setVisibility(View.VISIBLE);
				 mTasksBtn.setVisibility(View.VISIBLE);
				 mBackBtn.setVisibility(View.VISIBLE);
				 mShowKeyboard.setVisibility(View.VISIBLE);
				 mInfoTextView.setVisibility(View.VISIBLE);
				 mInfoTextView.setText("You are not connected to any remote PocketTV.");
				 mNearbyDevices.setVisibility(View.INVISIBLE);
				 pocketTvNetworking.setVisibility(View.VISIBLE);
				 mIptvLogo.setVisibility(View.INVISIBLE);
			}
	
			// The touch protocol is attached only when the intent carries extras.
			drawerView.setOnTouchListener(new View.OnTouchListener() {
				// x1 and y1 hold the previous point, so each move message carries only the change
				// since the last event.
				private float dx, dy, x1, x2, y1, y2;
				private long startClickTime;
				private final int MAX_CLICK_DURATION = 400;
				private final int MAX_CLICK_DISTANCE = 5;
	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	
					int pointerIndex = event.getActionIndex();
					int pointerId = event.getPointerId(pointerIndex);
					int maskedAction = event.getActionMasked();
					int numOfFingers = event.getPointerCount();
	
					// getAction() is not masked, so secondary-finger down and up events carry a
					// pointer index and match no case; extra fingers are seen only through
					// getPointerCount() on moves. Every event is consumed.
					switch (event.getAction()) {
	
					case MotionEvent.ACTION_DOWN: {
						Log.d("ACTION_DOWN", "ACTION_DOWN");
						isMovement = false;
						x1 = event.getX();
						y1 = event.getY();
	
						break;
					}
					case MotionEvent.ACTION_UP: {
						try {
	
							// a touch without movement is sent as a click
							if (!isMovement) {
								try {
									byte[] click = new byte[] { (byte) 5 };
									out.write(click);
								} catch (Throwable e) {
								}
							}
							// The one-byte message 6 ends every touch, after the click byte when
							// there was one; if out is null the write throws and is logged.
							byte[] touchUp = new byte[] { (byte) 6 };
							for (int i = 0; i < touchUp.length; i++) {
								Log.d("byte ", "Byte " + i + " = " + touchUp[i]);
							}
							out.write(touchUp);
							out.flush();
							isMovement = false;
	
						} catch (Exception e) {
							Log.e("MotionEventDispatcher", "Failed to send move event", e);
						}
						break;
					}
					case MotionEvent.ACTION_MOVE: {
	
						x2 = event.getX();
						y2 = event.getY();
	
						// Deltas are float pixels cut to int below and sent as their low 16 bits,
						// high byte first: dx = -3.7 becomes -3, 0xFFFD, bytes 0xFF 0xFD; dy = 300
						// becomes 0x012C, bytes 0x01 0x2C.
						dx = x2 - x1;
						dy = y2 - y1;
	
						// The six-byte message led by 8, with the finger count and the delta, goes
						// out once when a second finger first shows up; twoFinger then holds it
						// back until a single-finger move resets the flag.
						if (numOfFingers > 1) {
							if (twoFinger == false) {
								byte[] fingersDown = new byte[] { (byte) 8,
										(byte) numOfFingers,
										(byte) (((int) dx & 0xff00) >> 8),
										(byte) ((int) dx & 0xff),
										(byte) (((int) dy & 0xff00) >> 8),
										(byte) ((int) dy & 0xff) };
								try {
									out.write(fingersDown);
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									out.flush();
								} catch (Exception e) {
									e.printStackTrace();
								}
								twoFinger = true;
							}
						} else {
							twoFinger = false;
						}
	
						try {
							byte[] move;
							// The five-byte message led by 4 is sent on every move, with one
							// finger or several.
							move = new byte[] { (byte) 4,
									(byte) (((int) dx & 0xff00) >> 8),
									(byte) ((int) dx & 0xff),
									(byte) (((int) dy & 0xff00) >> 8),
									(byte) ((int) dy & 0xff) };
							for (int i = 0; i < move.length; i++) {
								Log.d("byte ", "Byte " + i + " = " + move[i]);
							}
							out.write(move);
							out.flush();
							isMovement = true;
	
						} catch (Exception e) {
							Log.e("MotionEventDispatcher", "Failed to send move event", e);
						}
	
						// While two or more fingers stay down, each move also sends the six-byte
						// message led by 7 with the finger count and the same delta.
						if (twoFinger) {
							byte[] scroll;
							scroll = new byte[] { (byte) 7, (byte) numOfFingers,
									(byte) (((int) dx & 0xff00) >> 8),
									(byte) ((int) dx & 0xff),
									(byte) (((int) dy & 0xff00) >> 8),
									(byte) ((int) dy & 0xff) };
	
							try {
								out.write(scroll);
							} catch (Exception e) {
								e.printStackTrace();
							}
	
							try {
								out.flush();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Moving the reference point makes the next delta relative to this event,
						// not to the touch-down point.
						x1 = x2;
						y1 = y2;
	
						break;
					}
					}
					return true;
				}
			});
	
			editText = (EditText) findViewById(R.id.sendEditText);
	
		}
	
	}
	
		
	/** Sends a key down to the connected device */
	public void sendKeyDown(int keyCode) {
		// Event type 2 marks a press; sendKeyUp sends the same key with type 3, and callers here
		// send the two back to back.
		sendKeyEvent(2, keyCode);
	}

	/** Sends a key up to the connected device */
	public void sendKeyUp(int keyCode) {
		sendKeyEvent(3, keyCode);
	}

	/** Sends a key event to the connected device */
	private void sendKeyEvent(int eventType, int keyCode) {

		try {
			// Keys are mapped first; an unsupported code throws and the whole event is dropped
			// with a warning.
			int converted = AndroidToLinuxKeyCode.convert(keyCode);
			// codes from 2000 up are sent wrapped between two 42 key codes
			if (converted >= 2000) {
				// Drops the first two digits of the converted code: 2030 becomes "30", so key 30
				// is sent between two sends of 42, all with the same event type.
				int baseKeyCode = Integer.parseInt(Integer.toString(converted)
						.substring(2));
				Log.d("CAPS", "converted " + converted + " new " + baseKeyCode);
				// With no connection nothing is sent and nothing is logged.
				if (out != null) {
					try {
						out.writeByte(eventType);
						out.writeShort(42);
						out.flush();
						out.writeByte(eventType);
						out.writeShort(baseKeyCode);
						out.flush();
						out.writeByte(eventType);
						out.writeShort(42);
						out.flush();

					} catch (Exception ex) {
						Log.e("KeyEventDispatcher", "Failed to send event", ex);
					}
				}
			} else
				sendLinuxKeyEvent(eventType, converted);

		} catch (UnsupportedKeyCodeException e) {
			Log.w("KeyEventDispatcher", "Unsupported key code: " + keyCode);
		}
	}

	/** Sends a Linux key event to the connected device */
	private void sendLinuxKeyEvent(int eventType, int linuxKeyCode) {
		if (out != null) {
			try {
				// Each key event is three bytes: the type byte, then the code as a big-endian
				// 16-bit short.
				out.writeByte(eventType);
				out.writeShort(linuxKeyCode);
				out.flush();
			} catch (Exception ex) {
				Log.e("KeyEventDispatcher", "Failed to send event", ex);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key-down except Menu and left Shift is forwarded as a press and release; super
		// still runs, so the key is handled locally as well.
		int action = event.getAction();

		if (action == KeyEvent.ACTION_DOWN) {
			int keycode = event.getKeyCode();
			int metaState = event.getMetaState();
			int unicodeChar = event.getUnicodeChar(metaState);
			// The Unicode character for the current meta state, not the Android key code, is what
			// is passed on as the key code; a key with no character gives 0.
			char keyChar = (char)unicodeChar;
			if((keycode!=KeyEvent.KEYCODE_MENU) && (keycode!=KeyEvent.KEYCODE_SHIFT_LEFT)) {
				try {
					Log.d("Client","LETTER: "+keyChar+"  NUMBER: "+unicodeChar);
					sendKeyDown(keyChar);
					sendKeyUp(keyChar);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	// OK/CANCEL DIALOG HANDLER//
	protected final Dialog onCreateDialog() {
		
		// Not the framework's onCreateDialog(int); it returns an AlertDialog that is not yet
		// shown, whose OK finishes the activity and whose Cancel only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(ShowDevicesActivity.this);
		builder.setMessage(
				"You have successfully connected to Remote Device. This dialog will now close.")
				.setCancelable(true)
				.setPositiveButton("ok",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								ShowDevicesActivity.this.finish();
							}
						})
				.setNegativeButton("cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {

							}

						});
		AlertDialog alert = builder.create();
		return alert;

	}

	public static Object deserialize(byte[] data) throws IOException,
			ClassNotFoundException {
		// Reads one Java-serialized object from the bytes; the caller must cast the result, and
		// malformed data throws IOException.
		ByteArrayInputStream b = new ByteArrayInputStream(data);
		ObjectInputStream o = new ObjectInputStream(b);
		return o.readObject();
	}

	public void connect(WiFiNetwork network, String password) {
		// Frame: opcode byte 11, the network as WiFiNetwork.serialize writes it, then the password
		// with writeUTF (two-byte length plus modified UTF-8); requestScan's password button
		// writes the same frame.
		if (out != null) {
			try {
				out.writeByte(11);
				network.serialize(out);
				out.writeUTF(password);
				out.flush();
			} catch (Exception ex) {
				Log.e("WiFiConnectOpCodes", "Failed to request WiFi connection",
						ex);
			}
		}
	}

	public static int byteArrayToInt(byte[] b) {
		// Big-endian: b[0] is the most significant byte, so {0, 0, 1, 2} gives 258. The array
		// needs at least four bytes.
		return b[3] & 0xFF | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16
				| (b[0] & 0xFF) << 24;
	}

	public void requestScan() {
		// The progress dialog is closed by a 5 s timer, not by discovery finishing.
		final ProgressDialog dialog = ProgressDialog.show(ShowDevicesActivity.this,
				"", "Searching for Pocket TV devices...", true);
		dialog.show();
		// Starts the same UDP probe as the nearby devices button, and builds DNS on the UI thread.
		new Thread(new Client()).start();
		 runOnUiThread(new Runnable() { 
		       public void run() { 
		    	   dns = new DNS(ShowDevicesActivity.this); 
		       } 
		     });

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		}, 5000);
		
		// Without a device connection only discovery runs and no network list is asked for.
		if (out != null) {
			try {
				// After byte 10 the reply is read as one skipped byte, a four-byte big-endian
				// count, then that many WiFiNetwork records from the same stream; the reads block
				// until the device answers.
				out.writeByte(10);
				out.flush();
				DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
				byte bytes[] = new byte[1];
				dataInputStream.readFully(bytes);
				bytes = new byte[4];
				dataInputStream.readFully(bytes);
				
				// A count of 0 leaves the list empty, and the dialog still opens.
				int numOfNetworks = byteArrayToInt(bytes);
				System.out.println("number of networks:" + numOfNetworks);
				
				ArrayList<String> ssids = new ArrayList();
				final List<WiFiNetwork> wifiNetworks = new ArrayList();

				for (int i = 0; i < numOfNetworks; i++) {
					WiFiNetwork objWifi = new WiFiNetwork(dataInputStream);
					wifiNetworks.add(objWifi);
				}

				final Dialog selectNetworkDlg = new Dialog( ShowDevicesActivity.this);
				selectNetworkDlg.setContentView(R.layout.choose_ptv);
				final ListView listViewNetworks = (ListView) selectNetworkDlg.findViewById(R.id.devicesListView);

				listViewNetworks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,final View view,int position, long id) {
						final String targetWifiNetwork=wifiNetworks.get(position).getSsid().toString();
						// The adapter's item at position is the same WiFiNetwork as
						// wifiNetworks.get(position), since the adapter wraps that list.
						final WiFiNetwork network = (WiFiNetwork) listViewNetworks.getAdapter().getItem(position);
						
						final Dialog giveNetworkPassword = new Dialog( ShowDevicesActivity.this);
						giveNetworkPassword.setContentView(R.layout.give_wifi_password);
						final EditText passwordEdtText = (EditText) giveNetworkPassword.findViewById(R.id.passwordEditText);
						Button connectToWifiBtn = (Button) giveNetworkPassword.findViewById(R.id.connectWifiButton);
						connectToWifiBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Spaces at either end of the password are trimmed before it is
								// sent.
								String password = passwordEdtText.getText().toString().trim();
								if (out != null) {
									try {
										out.writeByte(11);
										network.serialize(out);
										out.writeUTF(password);
										out.flush();
										// Both dialogs close only after the write succeeds; on
										// failure they stay open and the error is logged.
										giveNetworkPassword.dismiss();
										selectNetworkDlg.dismiss();

									} catch (Exception ex) {
										Log.e("WiFiConnectOpCodes","Failed to request WiFi connection", ex);
									}
								}
							}
						});
						giveNetworkPassword.setCancelable(true);
						giveNetworkPassword.setTitle("Password for "+targetWifiNetwork);

						giveNetworkPassword.show();
					}
				});
				selectNetworkDlg.setCancelable(true);
				selectNetworkDlg.setTitle("Select a Network to connect.");

				// Here this is the activity itself; ArrayAdapter shows each WiFiNetwork through
				// its toString().
				ArrayAdapter adapterWiFiNetworks = new ArrayAdapter( this,
						android.R.layout.simple_list_item_1, wifiNetworks);
				listViewNetworks.setAdapter(adapterWiFiNetworks);
				selectNetworkDlg.show();

			} catch (Exception ex) {
				Log.e("WiFiListOpCode", "Failed to request WiFi scan", ex);
			}
		}
	}

	class ClientThread implements Runnable {
		@Override
		public void run() {
			try {
				// On any failure socket keeps its previous value, which the connect dialog detects
				// by comparing references. Port 4500 is also the port the UDP probe uses.
				serverAddr = InetAddress.getByName(targetIP);
				socket = new Socket(serverAddr, 4500);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	private void getCurrentSTBChannel() {
		// Sets the shared serverURL that GetAsyncTask reads; the channel then flows through
		// GetAsyncTask and RetrieveStreamerFromSTBAsyncTask into VideoController.
		serverURL = urlPrefix+ipForSTB+"/ctl/gcc/";
		Log.d("STB","getCurrentSTBChannel serverURL "+serverURL);
		
		GetAsyncTask getChannelTask = new GetAsyncTask();
		getChannelTask.execute();
	}
	
	private void getCurrentSTBVOD() {
		// First step of the movie hand-off: GetMoviePlayingAsyncTask posts to this URL and stores
		// the box's movieID and mtime.
		serverURL = urlPrefix+ipForSTB+"/movies/getlastMovie/";
		
		GetMoviePlayingAsyncTask asyncGetVODHttpPost = new GetMoviePlayingAsyncTask();
		asyncGetVODHttpPost.execute();
		
		try {
			// The 3 s pause on the calling thread gives the task time to set movieId, which the
			// lookup below reads; nothing else orders the two.
			Thread.sleep(3000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	
		// Instantiate Database Helper
		dbHelper = SQLiteHelper.getInstance(getApplicationContext());
		moviesDataSource = new SearchDataSource(this);
		moviesDataSource.open();
		// Looks up the movie row for movieId in the local tables; with no row nothing further
		// happens.
		Cursor cursor = SearchDataSource.getMovieDetailsFromSTB(movieId);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String sid = cursor.getString(cursor.getColumnIndexOrThrow("sid"));
			String spid = cursor.getString(cursor.getColumnIndexOrThrow("spid"));
			String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
			String plot = cursor.getString(cursor.getColumnIndexOrThrow("plot"));
			String cat_id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
			String actors = cursor.getString(cursor.getColumnIndexOrThrow("actors"));
			String cost = cursor.getString(cursor.getColumnIndexOrThrow("cost"));
			String genre = cursor.getString(cursor.getColumnIndexOrThrow("genre"));
			String directors = cursor.getString(cursor.getColumnIndexOrThrow("directors"));
			String trlurl = cursor.getString(cursor.getColumnIndexOrThrow("trlurl"));
			// link without its file extension
			linkURL = link.substring(0, link.lastIndexOf('.'));
			Toast.makeText(getApplicationContext(), linkURL, Toast.LENGTH_SHORT).show();
			
			
			CheckMovieRentalStatusAsyncTask checkIfMovieIsRent = new CheckMovieRentalStatusAsyncTask();
			// Sets isAlreadyRent from the box's checkVod answer for movieId; the 4 s pause below
			// is the wait for it.
			checkIfMovieIsRent.execute();
			
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			Log.d("PLAY FOR MOVIE DETAILS","MOVIE isAlreadyRent --> "+isAlreadyRent);
			
			// The body fetched from resp becomes the host part of the final movie path.
			resp  = urlPrefix+ipForSTB+"/getStreamer/vod/"+linkURL;
			
			// Unboxing isAlreadyRent needs the check to have stored a value; a rented movie is
			// sent at once, otherwise the user confirms first.
			if(isAlreadyRent){
				RequestMovieResponseAsyncTask asyncHttpPost = new RequestMovieResponseAsyncTask();
				asyncHttpPost.execute();
			}else{
				AlertDialog.Builder alert = new AlertDialog.Builder( ShowDevicesActivity.this);
				alert.setTitle("Movie Rental");
				alert.setMessage("Your Set Top Box will be directed to rent this movie. It will be available on all your devices and STBs.");
				
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// On confirmation the streamer request runs twice, 3 s apart, and each run
						// plays the resulting path.
						RequestMovieResponseAsyncTask rentTask = new RequestMovieResponseAsyncTask();
						rentTask.execute();
						
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
												
						RequestMovieResponseAsyncTask asyncHttpPost = new RequestMovieResponseAsyncTask();
						asyncHttpPost.execute();
						
						dialog.dismiss();
					}
				});

				alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
				alert.show();
			}
		} 
		
		
	}
	
	public void setUpRemoteStbUI() {
		// Must run after remoteSTBDlg has its layout, since every view is looked up inside that
		// dialog.
		rlChannelGudie = (LinearLayout) remoteSTBDlg.findViewById(R.id.llremotestbdlg);
		final GestureDetector mChannelsGuideGestureDetector = new GestureDetector(new MyChannelGuideListener());

		// Returning true consumes ACTION_DOWN, which the view system needs before it delivers the
		// rest of the gesture to the detector.
		rlChannelGudie.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mChannelsGuideGestureDetector.onTouchEvent(event);
				return true;
			}
		});
		
		/* Buttons */
		TextView showChannelsList = (TextView) remoteSTBDlg.findViewById(R.id.channelsTextView);
		showChannelsList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showChannelsList();
			}

		});
		TextView homeSTB = (TextView) remoteSTBDlg.findViewById(R.id.homeSTBTextView);
		homeSTB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each button posts its fixed code to the box's /ctl/nls/ path on a new thread
				// through sendBoxNumericRequest.
				String key="11";
				sendBoxNumericRequest(key);
				
			}

		});
		TextView menuSTB = (TextView) remoteSTBDlg.findViewById(R.id.menuStbTextView);
		menuSTB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String key="19";
				sendBoxNumericRequest(key);
			}

		});
		TextView clearSTB = (TextView) remoteSTBDlg.findViewById(R.id.clearScreenStbTextView);
		clearSTB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String key="116";
				sendBoxNumericRequest(key);
			}
		});
		ImageView redImageView = (ImageView) remoteSTBDlg.findViewById(R.id.redImageView);
		redImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "redImageView", Toast.LENGTH_SHORT).show();
				String key="112";
				sendBoxNumericRequest(key);
			}
		});
		ImageView blueImageView = (ImageView) remoteSTBDlg.findViewById(R.id.blueImageView);
		blueImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "blue", Toast.LENGTH_SHORT).show();
				String key="115";
				sendBoxNumericRequest(key);
			}
		});
		
		ImageView greenImageView = (ImageView) remoteSTBDlg.findViewById(R.id.greenImageView);
		greenImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "green", Toast.LENGTH_SHORT).show();
				String key="113";
				sendBoxNumericRequest(key);
			}
		});
		ImageView yellowImageView = (ImageView) remoteSTBDlg.findViewById(R.id.yellowImageView);
		yellowImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "yellow", Toast.LENGTH_SHORT).show();
				String key="114";
				sendBoxNumericRequest(key);
			}
		});
		ImageView mediaSkipBackwardImageView = (ImageView) remoteSTBDlg.findViewById(R.id.mediaSkipBackImageButton);
		mediaSkipBackwardImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "mediaSkipBackward", Toast.LENGTH_SHORT).show();
				// Codes are strings, so the leading zero in 048 and 057 reaches the URL unchanged.
				String key="048";
				sendBoxNumericRequest(key);
			}
		});
		ImageView seekBackwardImageView = (ImageView) remoteSTBDlg.findViewById(R.id.seekBackImageButton);
		seekBackwardImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "seekBackward", Toast.LENGTH_SHORT).show();
				String key="5";
				sendBoxNumericRequest(key);
				
			}
		});
		ImageView playbackStartImageView = (ImageView) remoteSTBDlg.findViewById(R.id.mediaPlayImageButton);
		playbackStartImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "playbackStart", Toast.LENGTH_SHORT).show();
				String key="2";
				sendBoxNumericRequest(key);
			}
		});
		ImageView playbackPauseImageView = (ImageView) remoteSTBDlg.findViewById(R.id.mediaPauseImageButton);
		playbackPauseImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "playbackPause", Toast.LENGTH_SHORT).show();
				String key="1";
				sendBoxNumericRequest(key);
			}
		});
		ImageView playbackStopImageView = (ImageView) remoteSTBDlg.findViewById(R.id.mediaStopImageButton);
		playbackStopImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "playbackStop", Toast.LENGTH_SHORT).show();
				String key="11";
				sendBoxNumericRequest(key);
			}
		});
		ImageView seekForwardImageView = (ImageView) remoteSTBDlg.findViewById(R.id.seekForwardImageButton);
		seekForwardImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "seekForward", Toast.LENGTH_SHORT).show();
				String key="4";
				sendBoxNumericRequest(key);
			}
		});
		ImageView mediaSkipForwardImageView = (ImageView) remoteSTBDlg.findViewById(R.id.mediaSkipForwardImageButton);
		mediaSkipForwardImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "mediaSkipForward", Toast.LENGTH_SHORT).show();
				String key="057";
				sendBoxNumericRequest(key);
			}
		});
		View stbRemoteTouchView = remoteSTBDlg.findViewById(R.id.stbRemoteTouchView);
		// A tap on this view sends 10; its onSwipeTop, onSwipeRight, onSwipeLeft and onSwipeBottom
		// callbacks send 38, 39, 37 and 40.
		stbRemoteTouchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String key="10";
				sendBoxNumericRequest(key);
				
			}
			
		});
		stbRemoteTouchView.setOnTouchListener(new OnSwipeTouchListener() {
		
			@Override
			public boolean onSwipeTop() {
				String key="38";
				sendBoxNumericRequest(key);
				return true;
			}

			@Override
			public boolean onSwipeRight() {
				String key="39";
				sendBoxNumericRequest(key);
				return true;
			}

			@Override
			public boolean onSwipeLeft() {
				String key="37";
				sendBoxNumericRequest(key);
				return true;
			}

			@Override
			public boolean onSwipeBottom() {
				String key="40";
				sendBoxNumericRequest(key);
				return true;
			}
			
		});
		final EditText sendTextToStb = (EditText) remoteSTBDlg.findViewById(R.id.enterTextToSendEditText);
		sendTextToStb.requestFocus();
		sendTextToStb.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				 boolean consumed = false;
		            // && binds tighter than ||, so Enter counts only on its ACTION_DOWN; the text
		            // is then sent one character at a time and the field is cleared.
		            if (keyCode == EditorInfo.IME_ACTION_SEARCH
		                    || keyCode == EditorInfo.IME_ACTION_DONE
		                    || event.getAction() == KeyEvent.ACTION_DOWN
		                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

		        		Toast.makeText(ShowDevicesActivity.this, sendTextToStb.getText(), Toast.LENGTH_LONG).show();
		        		sendText(sendTextToStb.getText().toString());
		        		sendTextToStb.setText("");
		                consumed = true;
		            }
		            return consumed;
			}
		});
	}

	public void sendBoxNumericRequest(String code) {
		// final so the worker thread can read it; each tap gets its own thread, so quick taps may
		// reach the box in any order.
		final String serverUrlPost = urlPrefix+ipForSTB+"/ctl/nls/"+code;
			
			Thread t = new Thread(new Runnable() {
				public void run() {
					makePostRequest(serverUrlPost);
				}
			});
			t.start();
	}

	private void makePostRequest(String serverUrlPost) {
		// Blocks the calling thread until the box answers; sendBoxNumericRequest and
		// SendStringToStbAsyncTask call it off the UI thread.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(serverUrlPost);
		Log.d(LOG_TAG, serverUrlPost);
		// String concatenation turns a null stbUUID, before any box was tapped, into box=null.
		httpPost.addHeader("Cookie", "box="+stbUUID);
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Status and body are not inspected; errors are only printed.
			Log.d("Http Post Response:", httpResponse.toString());

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void sendBoxNumericCharRequest(String value) {
		// Unlike sendBoxNumericRequest, this posts on the caller's own thread.
		String serverUrlPost = urlPrefix+ipForSTB+"/ctl/nls/"+value;
		Log.d(LOG_TAG, serverUrlPost);
		makePostRequest(serverUrlPost);
	}
	
	public void sendText(String textToSend) {
		// "Hi" gives .../ctl/nls/072 then .../ctl/nls/0105; an empty string gives an empty array
		// and no requests.
		String sendCharArray[] = new String[textToSend.length()];
		// each character is sent as its code, prefixed with "0"
		for(int i = 0,lenght = textToSend.length(); i < lenght ; i++) {
			char value = textToSend.charAt(i);
			Integer charCode = (int)value;
			String converted = charCode.toString();
			sendCharArray[i] =  urlPrefix+ipForSTB+"/ctl/nls/"+"0"+charCode;
		}
		// One task posts the URLs one after another, so the characters reach the box in order.
		new SendStringToStbAsyncTask().execute(sendCharArray);
	}
	
	public void setUpRenameStbDialog(){
		
		Button saveStbRename = (Button) renameSTBDlg.findViewById(R.id.saveStbRenameButton);
		saveStbRename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				EditText newNameEditTxt = (EditText) renameSTBDlg.findViewById(R.id.newStbNameEditText);
				String newStbName = newNameEditTxt.getText().toString();
				
				//Update DB Entry
				datasource.open();
				// stbId is the stbid of the row tapped before the options dialog opened.
				datasource.updateEntry(stbId, newStbName);
				datasource.close();
				
				 adapter.notifyDataSetChanged();
			
				//CURSOR FOR DEVICES
				Cursor mCursor = datasource.getAllDevices();
				// A fresh adapter over a new cursor replaces the old one so the list shows the new
				// name.
				adapter = new ConnectedDevicesCursorAdapter(getApplicationContext(), R.layout.nearby_devices_list_row, mCursor,0);
				devicesList.setAdapter(adapter);

				renameSTBDlg.dismiss();
				// Also closes the options dialog that sits under the rename dialog.
				deviceInfoDlg.dismiss();
			}
	
		});
		
		Button cancelStbRename = (Button) renameSTBDlg.findViewById(R.id.cancelStbRenameButton);
		cancelStbRename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				renameSTBDlg.dismiss();
			}
		});
	}
	
	
	public void channelChangeOnSTB(){
		HistoryDataSource ds = new HistoryDataSource(this);
		ds.open();
		
		// Takes channumb from the first row of fetchLastChannelsHistoryList and posts it to
		// /ctl/cc/ on an AsyncTask; an empty history sends nothing.
		Cursor c = ds.fetchLastChannelsHistoryList();
		startManagingCursor(c);
		if (c != null && c.moveToFirst()) {
			String channelNumberFromHistory = c.getString(c.getColumnIndex("channumb"));
			Log.d("SEND_STB", "Channel  channumb " + channelNumberFromHistory);
			// A null channel number stops here with no request.
			if (channelNumberFromHistory == null)
				return;
			if (!channelNumberFromHistory.equals("") || channelNumberFromHistory != null) {
				String serverUrlPost = urlPrefix+ipForSTB+"/ctl/cc/"+channelNumberFromHistory;
				
				Log.d(LOG_TAG, serverUrlPost);
				new SendStringSequenceToSTB().execute(serverUrlPost);
			}
		
			c.close();
		}

	}
	public void playMovieOnSTB(){
		
		HistoryDataSource ds = new HistoryDataSource(this);
		ds.open();
		
		Cursor c = ds.fetchLastMOvieHistoryList();
		startManagingCursor(c);
		if (c != null && c.moveToFirst()) {
			String category = c.getString(c.getColumnIndex("category"));
			String title = c.getString(c.getColumnIndex("title"));
			String url = c.getString(c.getColumnIndex("url"));
			String channame = c.getString(c.getColumnIndex("channame"));
			String channumb = c.getString(c.getColumnIndex("channumb"));
			String img = c.getString(c.getColumnIndex("img"));
			String extra1 = c.getString(c.getColumnIndex("extra1"));
			String extra2 = c.getString(c.getColumnIndex("extra2"));
			
			Log.d("SEND_STB", "CAT "+category+"title "+title+"url "+url+"channame "+channame+"channumb "+channumb+"img "+img+"extra1 "+extra1+" extra2 "+extra2);
			
		}
		
	}
	
	public void getMediaTime(){
		// Fetches the box's media time for movieId into timeAt on a background thread.
		GetMovieTimeAsyncTask getMediaTimeTask = new GetMovieTimeAsyncTask();
		getMediaTimeTask.execute();
	}
	
	public void showChannelsList() {
		// Each call builds a new dialog and opens a new ChannelDataSource.
		channelsDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        channelsDialog.setContentView(R.layout.channels_ui);
		// Get reference of widgets from XML layout
		mChannelsListView = (ListView) channelsDialog.findViewById(R.id.channelslistview);
		ImageView logoImg = (ImageView) channelsDialog.findViewById(R.id.operatorImgView);
		HashMap<String, String> uiDetails = mSession.getUIDetails();
		// Logo URL is urlPrefix, the session's IP, then the lg entry of the session UI details.
		UrlImageViewHelper.setUrlDrawable(logoImg, urlPrefix + (mSession.getIpAddress()+uiDetails.get("lg")));
		
        dbHelper = SQLiteHelper.getInstance(getApplicationContext());
        channelsDatasource = new ChannelDataSource(getApplicationContext());
        channelsDatasource.open();

        mCursor = channelsDatasource.fetchChannelProgramsData();
        startManagingCursor(mCursor);
        
        EditText channelInputSearch = (EditText) channelsDialog.findViewById(R.id.contractIdEditText);
        // The watcher is added before channelsAdapter exists; it only fires on typing, after the
        // adapter is set below.
        channelInputSearch.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            	// Filtering runs the FilterQueryProvider below with the typed text.
            	channelsAdapter.getFilter().filter(cs.toString());
            	channelsAdapter.notifyDataSetChanged();
            	mChannelsListView.setAdapter(channelsAdapter);
            }

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			}
			
			public void afterTextChanged(Editable arg0) {
			}
        });
        
        channelsAdapter = new CustomChannelsListAdapter(this, R.layout.channels_listview_item, mCursor,
        		new String[] {"name", "name", "title" },
        		new int[] { R.id.description, R.id.movieImgView, R.id.categoryTxtView }, stbUUID);
		mChannelsListView.setAdapter(channelsAdapter);
		mChannelsListView.setItemsCanFocus(true);
		mChannelsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Each filter swaps in a cursor from fetchChannelProgramsData(text), also stored in
		// mCursor.
		channelsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                String strItemCode=constraint.toString();
                mCursor = channelsDatasource.fetchChannelProgramsData(strItemCode);
                Log.d("FROM SEARCH DLG", "partial value: "+strItemCode);
                return mCursor;
            }
        });
		
		String channelNumberFromHistory = null;
		boolean mExactMatch = false;
		int selectedIndex = -1;
        // Look for the channel in the channels list
        for (int i=0; i < channelsAdapter.getCount(); i++) {
            mCursor.moveToPosition(i);
            String channelToCompare = mCursor.getString(mCursor
                    .getColumnIndex("chan"));
            if (mExactMatch && channelNumberFromHistory.equals(channelToCompare)) {
                selectedIndex = i;
                
            }
           
        }
       
        if (selectedIndex != -1) {
            mChannelsListView.setSelection(selectedIndex);
        }
		channelsAdapter.setSelectedIndex(selectedIndex);
		
		mChannelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				ChannelDataSource datasource = new ChannelDataSource(getApplicationContext());
				datasource.open();

				// Reads from the adapter's current cursor so positions match a filtered list.
				mCursor = channelsAdapter.getCursor();	
				startManagingCursor(mCursor);
				
				if(mCursor.moveToPosition(position)) {
					String channelPid = mCursor.getString(mCursor.getColumnIndex("chan"));
					Log.d("SEND_STB", "Channel  channumb " + channelPid);
					if (channelPid == null)
						return;
					if (!channelPid.equals("") || channelPid != null) {
						String serverUrlPost = urlPrefix+ipForSTB+"/ctl/cc/"+channelPid;
						
						Log.d(LOG_TAG, serverUrlPost);
						new SendStringSequenceToSTB().execute(serverUrlPost);
                		}

				}
            	// The dialog closes after any tap, even when no URL was sent.
            	channelsDialog.dismiss();
			}
		});
		
		if(channelsDialog!=null){
			channelsDialog.show();
		}
        
        channelsAdapter.notifyDataSetChanged();
	}
	
	class MyChannelGuideListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * A fling counts only if mostly horizontal: under 350 px vertical travel, at least 50 px
		 * horizontal travel and at least 120 px/s horizontal speed.
		 */
		private static final int SWIPE_MAX_OFF_PATH = 350;
		private static final int SWIPE_MIN_DISTANCE = 50;
		private static final int SWIPE_THRESHOLD_VELOCITY = 120;
	
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			final float dX = e2.getX() - e1.getX();
			// dY's sign is reversed, but only its absolute value is used.
			final float dY = e1.getY() - e2.getY();
			Log.d("Channels","Channels Dialog VISIBLE");
			
			boolean result = false;
			if (Math.abs(dY) < SWIPE_MAX_OFF_PATH
					&& Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY
					&& Math.abs(dX) >= SWIPE_MIN_DISTANCE) {
				// Example: dX = 80, dY = 20, velocityX = 300 passes all three tests and opens the
				// channel list; dX = -80 with the same values hides the guide.
				if (dX > 0) {
					Log.d("Channels Dialog","dX > 0");
					showChannelsList();
				} else {
					Log.d("Channels Dialog","dX < 0");
					 onChannelGuideSwipeLeftToDismiss();
				}
				result = true;
			}
	
			return result;
		}
	
		public void onChannelGuideSwipeLeftToDismiss() {
			
			System.out.println("Close Channel layout");
			// Only a visible panel is animated out; the channel dialog is closed either way.
			if (rlChannelGudie.getVisibility() == View.VISIBLE) {
				
				Animation hideAnimation = AnimationUtils.loadAnimation(ShowDevicesActivity.this, R.anim.left_panel_hide);
				rlChannelGudie.startAnimation(hideAnimation);
				rlChannelGudie.setVisibility(View.INVISIBLE);
			}
			if (channelsDialog != null)
				channelsDialog.dismiss();
		}
	
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float arg2, float arg3) {
			// Returning false leaves scrolls unhandled; only flings act.
			return false;
		}
	
	}
	
	//Tasks
	
	
	private class GetMovieTimeAsyncTask extends AsyncTask<Void, Integer, String> {
	
		@Override
		protected String doInBackground(Void... arg0) {
			postInitData();
			return null;
		}
	
		public void postInitData() {
			JSONObject json = new JSONObject();
			// movieId comes from GetMoviePlayingAsyncTask; the raw body is kept in timeAt with no
			// parsing.
			String urlToCheck = urlPrefix+ipForSTB+"/movies/getMediaTime/"+movieId+"/";
	
			Log.d("JSON", "JSON STB MOVIE GET MEDIA TIME URL -> " + urlToCheck);
			
			HttpClient httpclient = Utilities.getNewHttpClient();
			HttpGet httpget = new HttpGet(urlToCheck);
			httpget.addHeader("Cookie", "box="+stbUUID);
			try {
				HttpResponse httpResponse = httpclient.execute(httpget);
				HttpEntity entity = httpResponse.getEntity();
	
				if (entity != null) {
					InputStream instream = entity.getContent();
					timeAt = Utilities.convertStreamToString(instream);
					Log.d("JSON", "JSON STB MOVIE TIME_AT -> " + timeAt);
					// Close the input stream
					instream.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
			
	//TO SEND MOVIE TO STB
	private class RequestMovieResponseAsyncTask extends AsyncTask<Void, Integer, String> {
	
		@Override
		protected String doInBackground(Void... arg0) {
			postInitData();
			return null;
		}
	
		public void postInitData() {
			JSONObject json = new JSONObject();
			HttpClient httpclient = Utilities.getNewHttpClient();
			// resp must be set before execute; the body, the streamer host, goes to resultJson.
			HttpGet httpget = new HttpGet(resp);
			httpget.addHeader("Cookie", "box="+stbUUID);
	
			try {
				HttpResponse httpResponse = httpclient.execute(httpget);
				HttpEntity entity = httpResponse.getEntity();
	
				if (entity != null) {
					InputStream instream = entity.getContent();
					resultJson = Utilities.convertStreamToString(instream);
	
					// Close the input stream
					instream.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	
		@Override
		protected void onPostExecute(String result) {
			
			// Example: resultJson "host\n", linkURL movies/abc, stbUUID u give urlPrefix +
			// host/vod/smil:movies/abc.smil/playlist.m3u8?bcod=u, with the newline removed.
			String cleanString = (urlPrefix+resultJson 
					+ "/vod/smil:"+ linkURL
					+ BCOD + stbUUID).replaceAll("\n",
					"").trim();
			// onPostExecute runs on the UI thread, so playback starts there.
			VideoController.playVideoFromSTB_URL(cleanString);
			isSendingToSTB=true;
		}
	
	}
	
	
	//CHECK IF MOVIE IS ALREADY RENT
	private class CheckMovieRentalStatusAsyncTask extends AsyncTask<Void, Integer, String> {
		
		@Override
		protected void onPostExecute(String result) {}
		
		@Override
		protected String doInBackground(Void... arg0) {
			postInitData();
			return null;
		}
	
		public void postInitData() {
			JSONObject json = new JSONObject();
			String urlToCheck = urlPrefix+ipForSTB+"/movies/checkVod/"+movieId+"/mob";
	
			Log.d("JSON", "JSON STB MOVIE RENT urlToCheck -> " + urlToCheck);
			HttpClient httpclient = Utilities.getNewHttpClient();
			HttpGet httpget = new HttpGet(urlToCheck);
			httpget.addHeader("Cookie", "box="+stbUUID);
			
			try {
				HttpResponse httpResponse = httpclient.execute(httpget);
				HttpEntity entity = httpResponse.getEntity();
	
				if (entity != null) {
					InputStream instream = entity.getContent();
					String isMovieAlreadyRent = Utilities.convertStreamToString(instream);
					Log.d("JSON", "JSON STB MOVIE RENT Result -> " + isMovieAlreadyRent);
					// Close the input stream
					instream.close();
					
					// Any body containing OK anywhere counts as rented; no entity or an I/O error
					// leaves isAlreadyRent as it was.
					if(isMovieAlreadyRent.contains("OK")){
						Log.d("JSON", "JSON STB MOVIE RENT urlToCheck -> CONTAINS OK");
						isAlreadyRent = true;
					}else{
						Log.d("JSON", "JSON STB MOVIE RENT urlToCheck -> DOESN'T CONTAINS OK");
						isAlreadyRent = false;
					}
				}
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	//Tasks
		private class GetMoviePlayingAsyncTask extends
				AsyncTask<Void, Integer, String> {
	
			@Override
			protected String doInBackground(Void... arg0) {
				postRecInitData();
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {}
	
			public void postRecInitData() {
				HttpParams httpParams = new BasicHttpParams();
				HttpClient client = new DefaultHttpClient(httpParams);
				// POSTs to serverURL plus ?, with the box cookie; only a 200 response is read.
				HttpPost request = new HttpPost(serverURL + "?");
				request.addHeader("Cookie", "box="+stbUUID);
	
				try {
					HttpResponse response = client.execute(request);
					HttpEntity entity = response.getEntity();
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
	
					if (statusCode == 200) {
						Log.d("STB MOVIE","GetCurrent Channel -> "+statusCode);
						if (entity != null) {
							InputStream instream = entity.getContent();
							resultJsonChannel = Utilities.convertStreamToString(instream);
							Log.d("STB","Current MOVIE -> "+resultJsonChannel);
							
							 JSONObject jObject = null;
								try {
									jObject = new JSONObject(resultJsonChannel);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try{
									 // optString gives an empty string for a missing key; if the
									 // body is not JSON, jObject stays null and the Throwable
									 // catch absorbs the failure, leaving movieId as it was.
									 movieId = jObject.optString("movieID");
									 mTime = jObject.optString("mtime");
									Log.d("STB","Current MOVIEID IS -> "+movieId+ " mtime "+mTime);
								} catch (Throwable trow) {
									trow.printStackTrace();
									
								}
	
							// Close the input stream
							instream.close();
						}
					} else {
						Log.d("Current MOVIE","RECORDING JSON HTTP ERROR REQUEST Result -> "+statusCode);
					}
						
	
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	//channel Starts
		private class GetAsyncTask extends AsyncTask<Void, Integer, String> {
	
			@Override
			protected String doInBackground(Void... arg0) {
				postRecInitData();
				return null;
			}
	
			public void postRecInitData() {
	
				HttpParams httpParams = new BasicHttpParams();
				HttpClient client = new DefaultHttpClient(httpParams);
				// Same request as GetMoviePlayingAsyncTask, so serverURL must already hold the
				// current-channel URL.
				HttpPost request = new HttpPost(serverURL + "?");
				request.addHeader("Cookie", "box="+stbUUID);
	
				try {
					HttpResponse response = client.execute(request);
					HttpEntity entity = response.getEntity();
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
	
					if (statusCode == 200) {
						Log.d("STB", "GetAsyncTask statusCode -> "+statusCode);
						if (entity != null) {
							InputStream instream = entity.getContent();
							resultJsonChannel = Utilities.convertStreamToString(instream);
							// Newlines are stripped because the value goes into URLs.
							resultJsonChannel = resultJsonChannel.replace("\n","");
							
							Log.d("STB","STB Current Channel -> "+resultJsonChannel);
							instream.close();
						}
					} else {
						Log.d("RECORDING","RECORDING JSON HTTP ERROR REQUEST Result -> "+ statusCode);
					}
	
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	
			@Override
			protected void onPostExecute(String result) {
				// Built with HTTP rather than urlPrefix; it runs even after a failed request,
				// using whatever resultJsonChannel held before.
				String pathUrl = HTTP+ipForSTB+"/getStreamer/live/"+resultJsonChannel;
				Log.d(LOG_TAG,"Remote STB pathUrl for Streamer "+pathUrl);
				//FETCH Streamer		
				new RetrieveStreamerFromSTBAsyncTask().execute(pathUrl);
			}
		}
	
	class SendStringSequenceToSTB extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... URL) {
			HttpClient httpClient = new DefaultHttpClient();
			// Posts only the first URL passed; channel changes pass exactly one.
			HttpPost httpPost = new HttpPost(URL[0]);
			httpPost.addHeader("Cookie", "box="+stbUUID);
			try {
				HttpResponse httpResponse = httpClient.execute(httpPost);
				Log.d("Http Post Response:", httpResponse.toString());
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
			}
	} 
	
	public class SendStringToStbAsyncTask extends AsyncTask<String[], Void, String[]>
	{
	    @Override
	    protected String[] doInBackground( String[]... passing )
	    	{
	    		
	    		// The single argument is the whole URL array from sendText.
	    		String[] passed = passing[0];
	    		for (int i=0; i<passed.length; i++) {
	    			makePostRequest(passed[i]);
	    		}	        
	    		return null;    
	    	}
	}
	
	private class RetrieveStreamerFromSTBAsyncTask extends AsyncTask<String, Void, Boolean> {

		ProgressDialog mProgressDialog = new ProgressDialog(ShowDevicesActivity.this);
		
		@Override
		protected Boolean doInBackground(String... Url) {
			boolean success = true;
			try {

				CdnJSONParser jParser = new CdnJSONParser();
				// CdnJSONParser gets the streamer for the URL with stbUUID; any exception marks
				// failure and nothing is played.
				mStreamer= jParser.getStreamerFromUrl(Url[0],stbUUID);
				Log.d("STB","STB Streamer for Channel -> "+mStreamer);
				
			} catch (Exception ex) {
				ex.printStackTrace();
				success = false;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			
			if (result) {		

				String path =  HTTP+mStreamer+SMIL+resultJsonChannel+BCOD+uuid;
				Log.d("STB","STB final Channel Path ->"+path);
				VideoController.playVideoFromSTB_URL(path);
				isSendingToSTB = true;
			}
		}

	}
	
	/**
	 * Broadcasts a UDP discovery packet several times and listens for
	 * responses. The IP address of each PocketTV that responds is stored
	 * in an ArrayList, then the nearby devices list is shown.
	 */
	public class Client implements Runnable {

		private static final String SERVER_ADDRESS = "255.255.255.255";
		private static final int SERVER_PORT = 4500;

		@Override
		public void run() {
			MulticastSocket s = null;
			try {
				// The probe payload is the bytes of where2, sent to the address in
				// R.string.pockettv_discovery_address.
				byte[] buf = "where2".getBytes();
				s = new MulticastSocket(SERVER_PORT);
				// true disables local loopback, so the phone should not hear its own probe; the ip
				// check below also skips its own address.
				s.setLoopbackMode(true);
				// Each receive waits at most 1 s.
				s.setSoTimeout(1000);
				InetAddress ia = InetAddress
						.getByName(getString(R.string.pockettv_discovery_address));

				Log.d("MULTICAST", "LOCAL IP  " + ip);

				// Five rounds of send, 500 ms pause and one receive: at most about 5 × 1.5 s = 7.5
				// s, and at most five replies are read, one per round.
				for (int i = 0; i < 5; i++) {
					DatagramPacket dp 
							= new DatagramPacket(buf, buf.length, ia,
							SERVER_PORT);

					s.send(dp);
					Thread.sleep(500);

					byte[] inBuf = new byte[256];
					DatagramPacket dpack = new DatagramPacket(
							inBuf, inBuf.length);

					try {
						s.receive(dpack);
					} catch (SocketTimeoutException e) {
						// A silent round is skipped and the next probe goes out.
						continue;
					}
					// getData() is the whole 256-byte buffer, so the string includes the unused
					// zero bytes after the reply.
					String msg = new String(dpack.getData());
					Log.d("Received Packet", "Received Packet: " + msg);

					String packetIpAddress = dpack.getAddress()
							.toString();
					// Drops the leading slash InetAddress.toString() puts before the address when
					// no host name is known.
					packetIpAddress = packetIpAddress.substring(1);
					Log.d("RECEIVED", "packet ip address: "
							+ packetIpAddress);

					if (!packetIpAddress.equals(ip)
							&& !ipAddressList
									.contains(packetIpAddress)) {
						ipAddressList.add(packetIpAddress);
					}
				}
			
				// The UI step runs even when no device answered.
				runOnUiThread(new Runnable() {
					public void run() {
						mConnect.setVisibility(View.INVISIBLE);
						mScanProgBar.setVisibility(View.INVISIBLE);
						try {
							 // Rows come from DNS, not from ipAddressList; name and ip fill the
							 // two text views. If dns is still null the error is caught and the
							 // list keeps its adapter.
							 SimpleAdapter adapterDNS = new SimpleAdapter(
							 	ShowDevicesActivity.this, dns.getDeviceDetails(),
							 	R.layout.nearby_devices_list_row, new String[] { "name", "ip"	}, new int[] { R.id.regTextView,	R.id.deleteInfotextView });
							 	devicesList.setAdapter(adapterDNS);
							 
						} catch (Throwable thr) {
							thr.printStackTrace();
						}
					}
				});

			} catch (Exception e) {
				Log.e("UDP", "Client error", e);
			} finally {
				if (s != null)
					s.close();
			}
		}

	}

	
	//DnsMainRegTask
	
	private class DnsMainRegTask extends AsyncTask<Void, Void, Void> {
	
		@Override
		protected Void doInBackground(Void... param) {
			return null;
		}
	
		@Override
		protected void onPostExecute(Void param) {	
			// The DNS helper is built on the UI thread in onPostExecute; Client reads it when its
			// scan ends.
			dns = new DNS(ShowDevicesActivity.this);
		}
	}

	/** A message sent by a nearby device (the remote-control server's "msg"), shown as a toast. */
	@Override
	public void showPopup(final String message) {
		// Posted through runOnUiThread so callers on any thread can use it.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void notifyUser(String notification) {
		// Notifications are shown the same way as popups.
		showPopup(notification);
	}
	
}
