/*
 * Runs a phone-side remote control that finds receivers on the local network, opens a TCP
 * connection to the one the user picks and streams touch, key and Wi-Fi commands to it. At
 * creation a background discovery thread multicasts a probe and collects the addresses that
 * answer; the connect dialog lists them, and on a pick a worker thread opens the socket while the
 * UI thread waits up to three seconds. After a connection, each sender writes opcode-prefixed
 * binary records through the shared output stream. That stream stays null until then, so the
 * null-checked senders write nothing before a connection. The Wi-Fi scan path is the only one that
 * also reads a reply from the socket.
 */
package com.teltafen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltafen.controller.DNS;
import com.teltafen.utils.AndroidToLinuxKeyCode;
import com.teltafen.utils.UnsupportedKeyCodeException;
import com.teltafen.utils.WiFiNetwork;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ShowPtDevicesActivity extends Activity
{

	ListView devicesList;
	private EditText mEditText;
	private EditText editText;
	private TextView mConnect;
	private TextView mNearbyDevices;
	public ProgressBar mProgressBar;
	private TextView mInfoTextView;
	private ImageView mLogo;
	private ImageView mCloseActivity;
	private View drawerView;
	private ImageButton mHomeBtn;
	private ImageButton mBackBtn;
	private ImageButton mTasksBtn;
	private ImageButton mShowKeyboard;
	private TextView pocketTvNetworking;
	private TextView mRegPocketTVTxt;
	private Button mSendStringToRemote;
	ListView lv;
	private ListView mListView;
	ArrayAdapter<String> arrayAdapter, devicesAdapter;
	WifiManager wifiApManager;
	String ip;
	DNS dns;
	/**
	 * Static copy of the last picked address, set together with targetIP whenever a device is
	 * chosen in the dialog.
	 */
	public static String remoteIP;
	/**
	 * Address picked in the connect dialog; ClientThread reads it, so it must be set before that
	 * thread starts.
	 */
	private String targetIP = null;
	private String hostTargetIp;
	public static InetAddress serverAddr;
	/**
	 * Written by the ClientThread worker and read on the UI thread after the join, hence volatile;
	 * comparing its reference with an earlier snapshot tells whether a new connection was made.
	 */
	private volatile Socket socket;
	/**
	 * Static flag cleared in onCreate and set only after a pick has wrapped a newly opened socket.
	 */
	public static boolean isRemoteConnected;
	private Handler handler;
	/**
	 * Output stream over the current socket; null until the first successful pick, and the key and
	 * Wi-Fi senders skip writing while it is null.
	 */
	private DataOutputStream out;
	private DataInputStream in;
	int prevkey = -1;
	/**
	 * Addresses that answered discovery, appended only on the UI thread and without duplicates;
	 * the connect dialog's adapter wraps this same list.
	 */
	private ArrayList<String> ipAddressList;
	private float firstPressX;
	private float firstPressY;
	/**
	 * Set by every move and cleared on down and up, so ACTION_UP can tell a tap from a drag.
	 */
	private boolean isMovement;
	/**
	 * True once the opcode 8 record has been sent for a multi-finger gesture; only a single-finger
	 * move clears it again.
	 */
	private boolean twoFinger;
	private boolean gestureInProgress = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.remote_devices_ui);

		isRemoteConnected = false;

		// Created before the discovery thread starts, because that thread's callbacks append to
		// it.
		ipAddressList = new ArrayList<String>();
		
		//enables communication with other hosts on a local network
		WifiManager wifiApManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Holds a multicast lock so the Wi-Fi interface delivers the multicast replies that Client
        // listens for.
        MulticastLock multicastLock = wifiApManager.createMulticastLock("mydebuginfo"); 
        multicastLock.acquire();
	       
		WifiInfo wifiInfo = wifiApManager.getConnectionInfo();

		if (wifiInfo != null)
		{
			Log.d("BSSID", "getBSSID:" + wifiInfo.getBSSID());
			int ipAddress = wifiInfo.getIpAddress();
			ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
					(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
		}

		mInfoTextView = (TextView) findViewById(R.id.contractTextView);
		mInfoTextView.setVisibility(View.INVISIBLE);

		mProgressBar = (ProgressBar) findViewById(R.id.scanProrBar);
		mProgressBar.setVisibility(View.INVISIBLE);
		
		

		mLogo = (ImageView) findViewById(R.id.categoryimageView);
		mLogo.setVisibility(View.INVISIBLE);

		mListView = (ListView) findViewById(R.id.devicesListView2);
		mListView.setVisibility(View.GONE);

		
		//UDP client thread 
		Thread cThread = new Thread(new Client());
		// Discovery runs while the buttons below are wired; replies that arrive later reach the
		// list through runOnUiThread.
		cThread.start();
		
		
		//set remote behavior of buttons
		mHomeBtn = (ImageButton) findViewById(R.id.searchButton);
		mHomeBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each button sends a down then an up through sendKeyEvent, so its code goes
				// through the same AndroidToLinuxKeyCode conversion as typed keys.
				short keycode = 999;// 999 home btn into QT remote
				try
				{
					sendKeyDown(keycode);
					sendKeyUp(keycode);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		mBackBtn = (ImageButton) findViewById(R.id.button4);
		mBackBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				short keycode = 158;// 158 back btn into QT remote
				try
				{
					sendKeyDown(keycode);
					sendKeyUp(keycode);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		mTasksBtn = (ImageButton) findViewById(R.id.button3);
		mTasksBtn.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				short keycode = 888;// 888 tasks btn into QT remote
				try
				{
					sendKeyDown(keycode);
					sendKeyUp(keycode);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		mShowKeyboard = (ImageButton) findViewById(R.id.btnKeyboard);
		
		mShowKeyboard.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard; keys typed on it then arrive in dispatchKeyEvent.
				inputMethodManager.toggleSoftInput(0, 0);
			}
		});

		pocketTvNetworking = (TextView) findViewById(R.id.ConfigPocketTvWifitxtView);
		pocketTvNetworking.setVisibility(View.INVISIBLE);
		pocketTvNetworking.setPadding(0, 0, 0, 80);
		pocketTvNetworking.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// requestScan blocks on this UI thread until the receiver answers.
				requestScan();
			}
		});

		mConnect = (TextView) findViewById(R.id.button2);
		mConnect.setVisibility(View.VISIBLE);
		mConnect.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{

				// A new dialog is built on each tap; its adapter is kept in arrayAdapter so
				// discovery additions refresh the open list.
				final Dialog selectPTV = new Dialog(ShowPtDevicesActivity.this);

				selectPTV.setContentView(R.layout.choose_ptv);

				lv = (ListView) selectPTV.findViewById(R.id.devicesListView);
				
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
					{

						targetIP = lv.getItemAtPosition(position).toString();
						
						remoteIP = targetIP;

						Toast.makeText(getApplicationContext(), targetIP, Toast.LENGTH_SHORT).show();

						// ClientThread replaces the socket field only when a connection opens, so
						// an unchanged reference after the wait means the pick did not connect in
						// time.
						final Socket before = socket;
						Thread cThread = new Thread(new ClientThread());
						cThread.start();

						try
						{
							// Blocks the UI thread for up to 3000 ms while the worker connects; if
							// the connect has not finished by then, the check below treats the
							// pick as failed and the dialog stays open.
							cThread.join(3000);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}

						try
						{
							// no new socket: the pick failed, and the connection there was stays
							if (socket == before)
								return;
							// The new wrapper replaces any earlier stream, so every later write
							// goes to the new connection.
							out = new DataOutputStream(socket.getOutputStream());
						}
						catch (Throwable e)
						{
							e.printStackTrace();
							return;
						}

						isRemoteConnected = true;
						
						mConnect.setText("Connected to (" + targetIP + ")  " + "PocketTV");
						
						mInfoTextView.setVisibility(View.VISIBLE);
						
						pocketTvNetworking.setVisibility(View.VISIBLE);
						
						// Set the background color to custom blue color 
						drawerView.setBackgroundColor(Color.parseColor("#5974A2"));

						mInfoTextView.setText("Move your finger to this area to control the remote cursor. With one click you can make a selection and with two fingers you can scroll.");

						selectPTV.dismiss();
					}
				});
				selectPTV.setCancelable(true);
				selectPTV.setTitle("Select a PocketTV to connect.");
				// The adapter wraps the live ipAddressList, so notifyDataSetChanged from discovery
				// shows newly found devices in the open dialog.
				arrayAdapter = new ArrayAdapter<String>(ShowPtDevicesActivity.this, android.R.layout.simple_list_item_1,ipAddressList);
				lv.setAdapter(arrayAdapter);
				selectPTV.show();
			}
		});

		mNearbyDevices = (TextView) findViewById(R.id.nearbyDevicesBtn);

		mRegPocketTVTxt = (TextView) findViewById(R.id.regTextView);
		mRegPocketTVTxt.setVisibility(View.INVISIBLE);

		mCloseActivity = (ImageView) findViewById(R.id.close);
		mCloseActivity.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if (socket != null)
				{
					try
					{
						// Closing the socket also closes the streams built on it, ending the
						// connection before the activity finishes.
						socket.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				finish();
			}
		});

		twoFinger = false;

		drawerView = findViewById(R.id.epgnowlineview);
		drawerView.setBackgroundColor(Color.BLACK);

		Bundle b;

		b = getIntent().getExtras();
		// Touch control and editText are wired only when the launching intent carries extras; the
		// value "main" additionally reveals the remote buttons and the not-connected hint.
		if (b != null)
		{
			String name = b.getString("activity");
			{
				if (name != null && name.equals("main"))
				{
					drawerView.setVisibility(View.VISIBLE);
					mHomeBtn.setVisibility(View.VISIBLE);
					mTasksBtn.setVisibility(View.VISIBLE);
					mBackBtn.setVisibility(View.VISIBLE);
					mShowKeyboard.setVisibility(View.VISIBLE);
					mInfoTextView.setVisibility(View.VISIBLE);
					mInfoTextView.setText("You are not connected to any remote PocketTV.");
					mNearbyDevices.setVisibility(View.INVISIBLE);

				}
			}

			drawerView.setOnTouchListener(new View.OnTouchListener()
			{

				private final int MAX_CLICK_DURATION = 400;
				private final int MAX_CLICK_DISTANCE = 5;
				private long startClickTime;
				// These fields shadow the activity's fields of the same name, so touch positions
				// live only in this listener.
				private float firstPressX;
				private float firstPressY;
				private float secondPressX;
				private float secondPressY;

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					int numOfFingers;
					// Get the pointer ID
					int pointerIndex = event.getActionIndex();
					int pointerId = event.getPointerId(pointerIndex);
					// Get masked (not specific to a pointer) action
					int maskedAction = event.getActionMasked();
					numOfFingers = event.getPointerCount();

					// Switches on getAction rather than the masked action, so pointer-down and
					// pointer-up events for extra fingers fall to default and send nothing; a
					// second finger is seen only through the pointer count during moves.
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
					{
						Log.d("ACTION_DOWN", "ACTION_DOWN");
						isMovement = false;
						// Starting point for the first move delta.
						firstPressX = event.getX();
						firstPressY = event.getY();
						break;
					}

					case MotionEvent.ACTION_UP:
					{

						try
						{
							// a touch without movement is sent as a click
							if (isMovement == false)
							{
								// A failed click write is swallowed so that the lift byte below is
								// still attempted.
								byte[] click = { 5 };
								try
								{
									out.write(click);
								}
								catch (Throwable e)
								{

								}

							}
							// Byte 6 is written on every lift, after the click byte when there was
							// one, and one flush sends both. With no connection out is null, the
							// write throws, and the error is logged.
							byte[] touchUp = { 6 };
							int len = touchUp.length;
							for (int i = 0; i < len; i++)
							{
								Log.d("byte ", "Byte " + i + " = " + touchUp[i]);
							}
							out.write(touchUp);
							out.flush();
							isMovement = false;


						}
						catch (Exception ex)
						{
							Log.e("MotionEventDispatcher", "Failed to send move event", ex);
						}
						break;
					}
					
					case MotionEvent.ACTION_MOVE:
					{
						secondPressX = event.getX();
						secondPressY = event.getY();

						// Deltas are measured from the previous event, not the down point, because
						// the position is advanced at the end of each move; after a down at x=10,
						// moves at 13 and 17 give dx 3 then 4.
						float diffX = (secondPressX - firstPressX);
						float diffY = (secondPressY - firstPressY);

						if (numOfFingers > 1)
						{

							// Announces a multi-finger gesture once, as [8, fingers, dxHi, dxLo,
							// dyHi, dyLo] with big-endian signed 16-bit deltas.
							if (twoFinger != true)
							{
								// send touchdownflag
								byte[] fingersDown = new byte[6];
								fingersDown[0] = 8;
								fingersDown[1] = (byte) numOfFingers;
								// The cast truncates toward zero, so sub-pixel motion sends 0;
								// diffX of -3.7 becomes -3, sent as bytes 0xFF 0xFD.
								short dx = (short) diffX;
								fingersDown[2] = (byte) ((dx & 0xFF00) >> 8);
								fingersDown[3] = (byte) (dx & 0x00FF);
								short dy = (short) diffY;
								fingersDown[4] = (byte) ((dy & 0xFF00) >> 8);
								fingersDown[5] = (byte) (dy & 0x00FF);
								try
								{
									out.write(fingersDown);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								try
								{
									out.flush();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}

								twoFinger = true;
							}

						}
						else
						{
							// single finger
							twoFinger = false;
						}

						try
						{
							// Every move, including those in a two-finger gesture, sends [4, dxHi,
							// dxLo, dyHi, dyLo] before any scroll record.
							byte[] move = new byte[5];
							move[0] = 0x4;

							short dx = (short) diffX;
							move[1] = (byte) ((dx & 0xFF00) >> 8);
							move[2] = (byte) (dx & 0x00FF);
							short dy = (short) diffY;
							move[3] = (byte) ((dy & 0xFF00) >> 8);
							move[4] = (byte) (dy & 0x00FF);

							int len = move.length;
							for (int i = 0; i < len; i++)
							{
								Log.d("byte ", "Byte " + i + " = " + move[i]);
							}

							out.write(move);
							out.flush();

							isMovement = true;

						}
						catch (Exception ex)
						{
							Log.e("MotionEventDispatcher", "Failed to send move event", ex);
						}

						// While twoFinger is set, each move also sends [7, fingers, dx, dy] with
						// the same deltas, including the move that just sent the announcement.
						if (twoFinger == true)
						{
							byte[] scroll = new byte[6];
							scroll[0] = 7;
							scroll[1] = (byte) numOfFingers;
							short dx = (short) diffX;
							scroll[2] = (byte) ((dx & 0xFF00) >> 8);
							scroll[3] = (byte) (dx & 0x00FF);
							short dy = (short) diffY;
							scroll[4] = (byte) ((dy & 0xFF00) >> 8);
							scroll[5] = (byte) (dy & 0x00FF);
							try
							{
								out.write(scroll);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							try
							{
								out.flush();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

						}

						// Advances the reference so the next move sends only the new motion.
						firstPressX = secondPressX;
						firstPressY = secondPressY;
						break;
					}

					default:
						break;
					} // switch

					// Consuming the down event is what keeps the following move and up events of
					// the gesture coming to this listener.
					return true; // Indicate that the event has been consumed.

				} // onTouch
			});

			editText = (EditText) findViewById(R.id.sendEditText);

		}

	}

	/**
	 * Converts an Android code to a Linux key code and writes it with the given action byte; an
	 * unsupported code is logged and nothing is sent. Codes of 2000 and above go out as three
	 * records, with left shift (42) before and after the base key.
	 */
	private void sendKeyEvent(int action, int keyCode)
	{
		try
		{
			int linuxKeyCode = AndroidToLinuxKeyCode.convert(keyCode);

			if (linuxKeyCode >= 2000)
			{
				// codes from 2000 on are sent wrapped in left shift (42)
				String kc = Integer.toString(linuxKeyCode);
				// Drops the first two decimal digits, so 2030 becomes "30" and then 30; a key down
				// then sends [2,0,42], [2,0,30], [2,0,42], with the same action byte on all three.
				int baseKeyCode = Integer.parseInt(kc.substring(2));
				Log.d("CAPS", "converted " + linuxKeyCode + " new " + baseKeyCode);
				
				if (out != null)
				{
                   try
                   {
					out.writeByte(action);
					out.writeShort(42);
					out.flush();

					out.writeByte(action);
					out.writeShort(baseKeyCode);
					out.flush();

					out.writeByte(action);
					out.writeShort(42);
					out.flush();

                   }
                   catch (Exception ex)
                   {
                           Log.e("KeyEventDispatcher", "Failed to send event", ex);
                   }
			   	}
				
			}
			else
			{
				sendLinuxKeyEvent(action,linuxKeyCode);
			}
		}
		catch (UnsupportedKeyCodeException e)
		{
			Log.w("KeyEventDispatcher", "Unsupported key code: " + keyCode);
		}
	}

	public void sendKeyDown(int keyCode)
	{
		// Action byte 2 marks a key press in the record.
		sendKeyEvent(2, keyCode);
	}

	public void sendKeyUp(int keyCode)
	{
		// Action byte 3 marks a key release in the record.
		sendKeyEvent(3, keyCode);
	}

	/**
	 * Writes the action byte followed by the code as a big-endian short; a down of code 30 gives
	 * 02 00 1E. Nothing is written while out is null, and write errors are logged.
	 */
	private void sendLinuxKeyEvent( int action, int keyCode)
	{
		if (out != null)
		{
			try
			{
				out.writeByte(action);
				out.writeShort(keyCode);
				out.flush();
			}
			catch (Exception ex)
			{
				Log.e("KeyEventDispatcher", "Failed to send event", ex);
			}
		}
	}

	// get keyboard events from device keyboard
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int action, keycode, keyunicode;
		char keyChar;

		action = event.getAction();

		// Only device key-down events are forwarded, and each one sends both a down and an up to
		// the remote; the device's own up events send nothing.
		if (action == KeyEvent.ACTION_DOWN)
		{
			keycode = event.getKeyCode();
			// Character produced under the current meta state; keys with no character give 0.
			keyunicode = event.getUnicodeChar(event.getMetaState());
			keyChar = (char) keyunicode;

			// menu and left shift are not forwarded to the remote
			if (keycode == KeyEvent.KEYCODE_MENU)
			{

			}
			else
				if (keycode == KeyEvent.KEYCODE_SHIFT_LEFT)
				{
				}
				else
				{

					try
					{
						Log.d("Client", "LETTER: " + keyChar + "  NUMBER: " + keyunicode);
						// The character value, widened to int, is what goes to the converter, not
						// the Android key code.
						sendKeyDown(keyChar);
						sendKeyUp(keyChar);

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
		}
		// The event is always passed on, so the activity still handles keys such as back locally.
		return super.dispatchKeyEvent(event);
	}


	/**
	 * Builds a non-cancelable alert whose ok button finishes the activity and whose cancel button
	 * only closes the dialog; taking no arguments, it does not override onCreateDialog(int).
	 */
	protected final Dialog onCreateDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("You have successfully connected to Remote Device. This dialog will now close.").setCancelable(false)
				.setPositiveButton("ok", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int id)
					{

						ShowPtDevicesActivity.this.finish();
					}
				}).setNegativeButton("cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Sends a Wi-Fi join request: byte 11, the network as written by WiFiNetwork.serialize, then
	 * the password via writeUTF (two-byte length, then modified UTF-8). The password dialog in
	 * requestScan sends the same record.
	 */
	public void connect(WiFiNetwork network, String password)
	{
		if (out != null)
		{
			try
			{
				out.writeByte(11);
				network.serialize(out);
				out.writeUTF(password);
				out.flush();
			}
			catch (Exception ex)
			{
				Log.e("WiFiConnectOpCodes", "Failed to request WiFi connection", ex);
			}
		}
	}
	
	/**
	 * Combines four bytes big-endian, so {0,0,1,2} gives 258; the array needs at least four
	 * elements.
	 */
	public static int byteArrayToInt(byte[] b)
	{
	    return b[3] & 0xFF |
				(b[2] & 0xFF) << 8 |
				(b[1] & 0xFF) << 16 |
				(b[0] & 0xFF) << 24;
	}


	/**
	 * Sends opcode 10 and reads the receiver's network list on the calling thread, then shows it
	 * in a dialog whose selection leads to a password prompt and a join request.
	 */
	public void requestScan()
	{
		if (out != null)
		{
			try
			{
				// permitAll lifts StrictMode's network-on-main-thread check, so the blocking reads
				// below are not rejected when called from a click handler.
				if(Build.VERSION.SDK_INT>9){
				       StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
				      StrictMode.setThreadPolicy(policy);
				 }
				
			   out.writeByte(10);
			   out.flush();
			   // The reply is one opcode byte (read but not checked), a four-byte big-endian
			   // count, then that many records, each parsed by the WiFiNetwork constructor. A
			   // count of zero or less gives an empty list; a stream that ends early throws, which
			   // is logged, and no dialog appears.
			   DataInputStream inputStream = new DataInputStream(socket.getInputStream());
			   byte [] opCode = new byte[1];
			   inputStream.readFully(opCode);
			   byte [] networkCount = new byte[4];
			   inputStream.readFully(networkCount);
			   int numOfNetworks=byteArrayToInt(networkCount);
			   System.out.println("number of networks:"+numOfNetworks);
			   
			   List<WiFiNetwork> wifiNetworks =new ArrayList<WiFiNetwork>();
			   
			   for(int i=0;i< numOfNetworks;i++)
			   {
				   WiFiNetwork objWifi= new WiFiNetwork(inputStream);
				   wifiNetworks.add(objWifi);
			   }
			   
			   // create dialog with results
				 final Dialog selectNetworkDlg = new Dialog(this);
				 selectNetworkDlg.setContentView(R.layout.choose_ptv);
				 final ListView listViewNetworks = (ListView) selectNetworkDlg.findViewById(R.id.devicesListView);
				 listViewNetworks.setOnItemClickListener(new AdapterView.OnItemClickListener()
					 	 {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
								{
								   final String targetWifiNetwork = wifiNetworks.get(position).getSsid().toString();
								   // The adapter item is the same object as
								   // wifiNetworks.get(position), since the adapter wraps that
								   // list.
								   final WiFiNetwork network=(WiFiNetwork)listViewNetworks.getAdapter().getItem(position);
						
								   
						
								   final Dialog giveNetworkPassword= new Dialog(ShowPtDevicesActivity.this );
								   giveNetworkPassword.setContentView(R.layout.give_wifi_password);
								   final EditText passwordEdtText= (EditText) giveNetworkPassword.findViewById(R.id.passwordEditText);
								   Button connectToWifiBtn=(Button)giveNetworkPassword.findViewById(R.id.connectWifiButton);
						           connectToWifiBtn.setOnClickListener(new View.OnClickListener()
								       {
									       @Override
				  		                   public void onClick(View v)
				  		                      {
									           // Surrounding spaces are trimmed from the password
									           // before sending.
									           String password=passwordEdtText.getText().toString().trim();
									           if (out != null)
												{
													try
													{
														out.writeByte(11);
														network.serialize(out);
														out.writeUTF(password);
														out.flush();
														 // Both dialogs close only after the write succeeds;
														 // a failed write leaves them open.
														 giveNetworkPassword.dismiss();
														 selectNetworkDlg.dismiss();
													}
													catch (Exception ex)
													{
														Log.e("WiFiConnectOpCodes", "Failed to request WiFi connection", ex);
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
				 // ArrayAdapter shows each network through its toString in the simple list layout.
				 ArrayAdapter adapter = new ArrayAdapter<WiFiNetwork>(ShowPtDevicesActivity.this, android.R.layout.simple_list_item_1,wifiNetworks);
				 listViewNetworks.setAdapter(adapter);
				 selectNetworkDlg.show();
				
				
				
			}
			catch (Exception ex)
			{
				Log.e("WiFiListOpCode", "Failed to request WiFi scan", ex);
			}
		}
	}
	
    /**
     * Discovers receivers over UDP once per activity creation, adding each responder's address to
     * ipAddressList.
     */
    public class Client implements Runnable{
    	  private static final String SERVER_ADDRESS ="255.255.255.255";
    	  private static final int SERVER_PORT = 4500;

    	  @Override
    	  public void run() {
    	    MulticastSocket ms = null;
    	    try {
    	      

    	    	byte[] buf = "where2".getBytes();  //data to be sent
    	   

    	      // The same port 4500 socket sends the probes and receives the replies.
    	      ms = new MulticastSocket(SERVER_PORT);
    	      // Passing true asks that the socket not receive its own multicasts; the address
    	      // check below also drops them.
    	      ms.setLoopbackMode(true);
    	      ms.setSoTimeout(1000);
    	      InetAddress group = InetAddress.getByName(getString(R.string.pockettv_discovery_address));
    	      
		      Log.d("MULTICAST","LOCAL IP  "+ip);
		      
    	      // Runs five rounds of probe, a 500 ms sleep and one receive that waits at most a
    	      // second; a timeout skips to the next round, so at most five replies are read in
    	      // total.
    	      for(int k=0;k<5;k++)
    	      {
    	      DatagramPacket dPacket = new DatagramPacket(buf, buf.length, group, SERVER_PORT);
    	      ms.send(dPacket);
    	      
    	    
    	   
    	      //UDP listening to local multicast response
    	      Thread.sleep(500);

    	         byte[] receiveData = new byte[256]; 
    	         DatagramPacket dPacket2 = new DatagramPacket(receiveData, receiveData.length); 
    	         try {
    	           ms.receive(dPacket2);
    	         } catch (SocketTimeoutException e) {
    	           continue;
    	         }
    	         
    	         String received = new String(dPacket2.getData()); 
    	         Log.d("Received Packet", "Received Packet: "+ received);
    	        
    	         // For an address without a host name, InetAddress.toString() starts with "/", and
    	         // dropping the first character leaves the dotted address.
    	         String packetIpAddress=dPacket2.getAddress().toString().substring(1);
    	         
    	        
    	         
    	         Log.d("RECEIVED","packet ip address: "+packetIpAddress);
    	         
    	         // Replies from the phone's own address are ignored.
    	         if(!packetIpAddress.equals(ip))
    	         {
    	          // The list and adapter are changed only on the UI thread, and the duplicate
    	          // check there keeps each address once.
    	          runOnUiThread(new Runnable() {
    	           public void run() {
    	        	if(!ipAddressList.contains(packetIpAddress))
    	        	{
    	           ipAddressList.add(packetIpAddress);
    	           if (arrayAdapter != null)
    	             arrayAdapter.notifyDataSetChanged();
    	        	}
    	           }
    	          });
    	         }

    	      }

    	    } catch (Exception e) {
    	      // Any other error ends discovery for this run; the socket is closed in finally
    	      // either way.
    	      Log.e("UDP", "Client error", e);
    	    } finally {
    	      if (ms != null)
    	        ms.close();
    	    }
    	  }
    	}


	/**
	 * Opens the TCP connection to targetIP on port 4500 and stores it in socket; on failure the
	 * error is printed and socket keeps its old value, which the dialog's reference check detects.
	 */
	class ClientThread implements Runnable
	{
		public void run()
		{
			try 
		    { 
		        serverAddr = InetAddress.getByName(targetIP); 
		        socket = new Socket(serverAddr, 4500); 
		       
		    } 
			catch (UnknownHostException e1) 
			{ 
			    e1.printStackTrace(); 
			}
			catch (IOException e1) 
			{ 
			    e1.printStackTrace(); 
			  } 

		}
	}

}
