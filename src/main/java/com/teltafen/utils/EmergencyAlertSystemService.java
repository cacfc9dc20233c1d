/*
 * Runs a bound Android service that keeps a socket connection to a configured address and acts on
 * the commands it receives. Alert commands (type 4) arrive split into numbered chunks. They are
 * kept only when one of their area codes matches this box's fips code, and once every chunk is in,
 * the joined text goes to the registered Callbacks as an alert, a video tune or a video stop.
 * Other commands are turned into remote-control key presses, warning or caller-ID notifications,
 * or a switch that lets sendLogging push text back. The communicator thread and the synchronized
 * parse methods share the sid, sequence and buffer fields.
 */
package com.teltafen.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import fenvonia.CommanderIface;
import fenvonia.LoggerIface;
import fenvonia.StbSocketCommunicator;
import fenvonia.objects.CommandObject;
import fenvonia.objects.ResponseObject;

public class EmergencyAlertSystemService extends Service{

	private static final String ARG_IP_ADDRESS="ipaddress";
	private static final String ARG_PORT="port";
	/**
	 * Static, so other code can check it without binding: set once a start command has read the
	 * connection settings, and cleared in onDestroy.
	 */
	public static  boolean easServiceRunning =false;
	
	NotificationCompat.Builder mBuilder;
	NotificationManager notificationManager;

	/**
	 * Assigned on the background thread started by startCommunicationClient, so it stays null
	 * until that thread has built the communicator.
	 */
	private StbSocketCommunicator comm = null;
	
	private String mIPAdress;
	private Integer mPort;

	/**
	 * Sid of the alert being assembled; a chunk with a different sid starts a new alert and
	 * discards the partial one.
	 */
	String mCurrentSid=null;
	/**
	 * Set once an assembled alert has been dispatched, so more chunks with the same sid don't fire
	 * it again.
	 */
	boolean mShouldIgnore=false;
	/**
	 * True once the chunk with sequence 1 has been appended, meaning the alert text is complete.
	 */
	boolean mSawEverything=false;
	/**
	 * Sequence number of the last chunk accepted; chunks count down, so the next accepted one must
	 * be this value minus one.
	 */
	int mCurrentSeq=-1;
	/**
	 * Overwritten from Config in startCommunicationClient before any command is parsed.
	 */
	String myFips="2222";
	int mType=-1;
	
	/**
	 * Collects the text field of each accepted chunk in arrival order; reset whenever a new sid
	 * starts.
	 */
	StringBuffer stringBuffer= new StringBuffer();
	
	/**
	 * Set by registerClient; most dispatches check it for null first, so commands received before
	 * a client registers are dropped.
	 */
	Callbacks activity;
	Config mPrefManager = Config.getInstance();

	/**
	 * Request strings that executeAction compares, ignoring case, against the part of an action
	 * message after its second semicolon, and maps to Android key codes.
	 */
	public static final String UP= "kc 38";
	public static final String DOWN= "kc 40";
	public static final String LEFT_ARROW= "kc 37";
	public static final String RIGHT_ARROW= "kc 39";
	public static final String OK= "kc 10";
	public static final String NUM0= "kc 48";
	public static final String NUM1= "kc 49";
	public static final String NUM2= "kc 50";
	public static final String NUM3= "kc 51";
	public static final String NUM4= "kc 52";
	public static final String NUM5= "kc 53";
	public static final String NUM6= "kc 54";
	public static final String NUM7= "kc 55";
	public static final String NUM8= "kc 56";
	public static final String NUM9= "kc 57";
	public static final String EXIT= "kc 115";
	public static final String FRAME_MSG = "frameMsg";
	public static final String ACTION= "action";
	public static final String SEMICOLON= ";";
	public static final String WHICH_STREAM= "whichStream";
	public static final String WHICH_VERSION= "whichVersion";
	public static final String REMOTEOUT_ON= "remoteout_on";
	public static final String SENDLOGOUT= "sendLogout";
	public static final String EASPARAMS= "getEASParams";
	public static final String GETPARAMS= "getParams";
	public static final String GETUPTIME= "getUptime";
	public static final String GETCURRENT_TIME= "getCurrentTime";
	public static final String GETPROXY_HOST_AND_PORT= "getProxyHostAndPort";
	public static final String GETVIDEO_URL= "getvideourl";
	public static final String GETCURRENT_RATING= "getCurrentRating";
	public static final String GETUSER_RATING= "getUserRating";
	public static final String GETFIPS= "getFips";
	public static final String DISPLAY_LOCAL_NOTIFICATION= "displayLocalNotification";
	public static final String OBEY= "obey:";
	public static final String GETAUTOTUNELIST= "getAutotuneList";

	/**
	 * Field prefixes inside a caller-ID notification, which is split on '^'.
	 */
	private final String mCallerIDFOR = "for=";
	private final String mCallerIDFROM = "from=";
	private final String mCallerIDName = "name=";
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Same-process clients cast this to LocalBinder to reach the service instance, then call
		// registerClient.
		return mBinder;
	}

	private long startTime=0;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try{
			// The connection settings are read fresh on every start command.
			mIPAdress = mPrefManager.getEAS_address();
			mPort = mPrefManager.getEAS_port();
			System.out.println("Eas Service started: " + mIPAdress + ":" + mPort);

			easServiceRunning = true;

			// Returns at once; the connection itself is made on a new thread.
			startCommunicationClient();
			
		} catch (Throwable t){
			t.printStackTrace();
		}

		// START_NOT_STICKY means the system does not recreate the service on its own after killing
		// it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (comm != null) {
			// Only the reference is dropped here; the communicator is not stopped from this
			// method.
			comm = null;
		}
		System.out.println("EmergencyAlertSystemService onDestroy...");
		easServiceRunning=false;

		super.onDestroy();
	}

	// Within the local service class
	public class LocalBinder extends Binder {
		public EmergencyAlertSystemService getServiceInstance() {
			return EmergencyAlertSystemService.this;
		}
	}

	// Declare local binder and set it
	private final IBinder mBinder = new LocalBinder();

	// Allow clients to register as CALLBACKS
	public void registerClient(Activity activity) {
		// The argument must implement Callbacks, or this cast throws ClassCastException.
		this.activity = (Callbacks) activity;
		System.out.println("Register client " + activity);
	}

	//Callbacks interface for event communication
	public interface Callbacks {

		void onRemoteControl(int keyCode);
		String activeFragmentName();
		String OnInformationRequested(String msg);
		void onIncomingMessage(String title, String message);
		void onCallerIDIncoming(String title, String from, String name, String to, boolean show);
		void onEASFragmentShowAlert(String msgTitle, String msgBody, boolean highSeverity);
		void onEASFragmentHideAlert();
		void onEASFragmentTuneToVideo(boolean highSeverity, String msgBody);
		void onEASFragmentStopVideo();
		void startLogging();
	}

	/**
	 * Reads the MAC, STB id and fips code on the calling thread, then opens the connection on a
	 * new thread so the socket work stays off the main thread. Both the logger and the commander
	 * passed to the communicator call back into parseCommandString, and each sends any non-null
	 * result back under the command's own async type id.
	 */
	private void startCommunicationClient(){
		try{
			Log.i("Communicator:: ", "Starting...");
			final String macAddress = mPrefManager.getMacAddress();
			final String stbID =  mPrefManager.getStbID();
			// Stored as a plain decimal string, so it has no leading zeros; the fips matching
			// below relies on this string's length.
			myFips = new Integer(mPrefManager.getEAS_fips()).toString();

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						
						// Identifies this box to the far end with its STB id and MAC.
						ResponseObject response = new ResponseObject();

						Log.i("Communicator:: Sending STBID:", stbID + " MAC: " + macAddress + " fips: " + myFips);
						response.setStbId(stbID);
						response.setStbMac(macAddress);
						
						// Each warn, info, fatal, error and debug variant logs the message cast to
						// String, and the Throwable variants also log the full stack trace.
						LoggerIface loggerIFace = new LoggerIface() {
							public void warn(Object arg0, Throwable arg1) {
								Log.i("Communicator:: warn Thr", (String) arg0);
								arg1.printStackTrace();
								try {
									StringWriter errors = new StringWriter();
									arg1.printStackTrace(new PrintWriter(errors));
									Log.i("Communicator:: Throwable: ", errors.toString());
								} catch (Exception r) {
									r.printStackTrace();
								} catch (Throwable e) {
									Log.e("EAS Start Communication Client : ",e.getMessage());
									e.printStackTrace();
								}
							}
							
							public void warn(Object arg0) {
								Log.i("Communicator:: warn ", (String) arg0);
							}
							
							public boolean isInfoEnabled() {
								return true;
							}
							
							public boolean isDebugEnabled() {
								return true;
							}
							
							public void info(Object arg0, Throwable arg1) {
								Log.i("Communicator:: info Thr", (String) arg0);

									arg1.printStackTrace();
									try {
										StringWriter errors = new StringWriter();
										arg1.printStackTrace(new PrintWriter(errors));
										Log.e("Communicator:: Throwable: ", errors.toString());
									} catch (Exception r) {
										r.printStackTrace();
									} catch (Throwable e) {
										Log.e("EAS Start Communication Client : ",e.getMessage());
										e.printStackTrace();
									}
							}
							
							@Override
							public void info(Object arg0) {
								try{
									Log.i("Communicator:: info ", (String) arg0);
								} catch (Throwable e){
									Log.e("EAS Start Communication Client : ",e.getMessage());
									e.printStackTrace();
								}
							}
							
							// Stops sendLogging from sending until a later remoteout_on command
							// turns it back on.
							public void handleStop(int arg0) {
								sendCommand = false;
								Log.i("LOCAL STB: STOP COMMAND ", new Integer(arg0).toString());
							}
							
							// Unlike the commander's handler, this one passes every command, type
							// 4 included, straight to the parser without the fips check.
							public ResponseObject handleCommand(CommandObject arg0) {
								Log.i("LOCAL STB: HANDLE COMMAND ", arg0.toString());
								String responseMsg = parseCommandString(arg0);
								System.out.println("Response is " + responseMsg + " remoteout_onAsyncTypeId is " + remoteoutOnAsyncTypeId);
								if (responseMsg != null){
									comm.sendResponse(new ResponseObject(responseMsg), arg0.getAsynchTypeId());
								}
								return null;
							}
							
							public void fatal(Object arg0, Throwable arg1) {
								Log.e("Communicator:: fatal Thr ", (String) arg0);
									arg1.printStackTrace();
									try {
										StringWriter errors = new StringWriter();
										arg1.printStackTrace(new PrintWriter(errors));
										Log.e("Communicator:: Throwable: ", errors.toString());
									} catch (Exception r) {
										r.printStackTrace();
									} catch (Throwable e) {
										Log.e("EAS Start Communication Client : ",e.getMessage());
										e.printStackTrace();
									}
							}
							
							public void fatal(Object arg0) {
								Log.e("Communicator:: fatal ", (String) arg0);
							}
							
							@Override
							public void error(Object arg0, Throwable arg1) {
								Log.e("Communicator:: error Thr ", (String) arg0);
									arg1.printStackTrace();
									try {
										StringWriter errors = new StringWriter();
										arg1.printStackTrace(new PrintWriter(errors));
										Log.e("Communicator:: Throwable: ", errors.toString());
									} catch (Exception r) {
										Log.e("Communicator:: Throwable 2: ", r.toString());
									} catch (Throwable e) {
										Log.e("EAS Start Communication Client : ",e.getMessage());
										e.printStackTrace();
									}
							}
							
							@Override
							public void error(Object arg0) {
								Log.e("Communicator:: error ", (String) arg0);
								
							}
							
							public void debug(Object arg0, Throwable arg1) {
								Log.i("Communicator:: debug: ", arg0.toString());
									arg1.printStackTrace();
									try {
										StringWriter errors = new StringWriter();
										arg1.printStackTrace(new PrintWriter(errors));
										Log.i("Communicator:: debug: ", errors.toString());
									} catch (Exception r) {
										Log.e("Communicator:: debug Throwable: ", r.toString());
									} catch (Throwable e) {
										Log.e("EAS Start Communication Client : ",e.getMessage());
										e.printStackTrace();
									}
							}
							
							@Override
							public void debug(Object arg0) {
								try{
									Log.i("Communicator:: debug ", (String) arg0);
								} catch (Throwable e){
									Log.e("EAS Start Communication Client : ",e.getMessage());
									e.printStackTrace();
								}
							}
						};

						// Its handleCommand returns null in every case, because any reply is sent
						// directly through comm.
						CommanderIface commIFace = new CommanderIface() {

							@Override
							public boolean isInfoEnabled() {
								return true;
							}

							@Override
							public boolean isDebugEnabled() {
								return true;
							}

							@Override
							public ResponseObject handleCommand(CommandObject commandObject) {
								Log.i("LOCAL STB: HANDLE COMMAND ", commandObject.toString());
									String responseMsg=null;
									// Type 4 alerts go to the parser only when isFipsMine matches;
									// all other command types always go through.
									if (commandObject.getCommandType() != 4 || isFipsMine(commandObject)){
										responseMsg = parseCommandString(commandObject);
									}
									System.out.println("Response is " + responseMsg + " remoteout_onAsyncTypeId is " + remoteoutOnAsyncTypeId);
									if (responseMsg != null){
										comm.sendResponse(new ResponseObject(responseMsg), commandObject.getAsynchTypeId());
									}
								return null;
							}

							@Override
							public void handleStop(int stopCode) {
								sendCommand = false;
								Log.i("LOCAL STB: STOP COMMAND ", "stopping");
							}
						};
						
						comm = new StbSocketCommunicator(mIPAdress, mPort, response, commIFace, loggerIFace);

						comm.start();
						// Set only after start() returns, so sendLogging cannot reach comm while
						// it is still null.
						sendCommand = true;


					} catch (Throwable e) {
						System.out.println("EAS Exception: "+e.getMessage());
						if(e.getMessage()!=null){
							Log.e("EAS : ", e.getMessage());
						}
						e.printStackTrace();
					}
				}
			}).start();
		}catch (Throwable e ){
			Log.e("EAS Start Communication Client : ",e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Decides whether an alert's area list covers this box. The payload is split on '|', and field
	 * 4 is split on '$' into codes. A code matches if it equals our fips, if it is "000000", or if
	 * it ends in "000" and its leading digits equal ours with our last three digits dropped. For
	 * example, with myFips "12345", the code "12000" matches because 12 equals 12, and "13000"
	 * does not.
	 */
	public synchronized boolean isFipsMine(CommandObject ob){
		boolean f_result= false;
		try{
			// This writes to the same field that parseCommandString uses, which is one reason both
			// methods are synchronized.
			mType = ob.getCommandType();
			String msg_s = ob.getObject().toString();
			System.out.println("isFipsMine:: Fips from Config: " +  myFips + " messagetype: " +  mType);
			// command type 4 carries the EAS alert messages
			if(ob.getCommandType() == 4) {
				System.out.println("isFipsMine:: Fips from Config: " +  myFips);

				List<String> vals = Arrays.asList(msg_s.split("\\|"));
				
				// A payload with fewer than five fields throws here; the catch below then makes
				// the result false.
				String ft_s = vals.get(4);
				
				String[] ft = ft_s.split("\\$");
				
				int iMyFips = Integer.parseInt(myFips); 
				for (int i = 0; i < ft.length; i++) {
					String fc = ft[i];
					// A code that is not a number throws and ends the whole check with false, even
					// if a later code would have matched.
					Integer ifc = new Integer(ft[i]);
					// exact match of big or small area
					if ((ifc == iMyFips)||fc.equals("000000") 
                        ||((fc.length() > 3)&&(fc.endsWith("000"))
							&&(myFips.length() > 3)
                        &&(Integer.parseInt(fc.substring(0, fc.length()-3)) == Integer.parseInt(myFips.substring(0, myFips.length()-3))))
					) {
						f_result=true;
						break; 
					} 	
				}
			}
			System.out.println("isFipsMine:: Result: " +  f_result);
		} catch (Throwable t){
			Log.e("EAS isFipsMine : ", t.getMessage());
			t.printStackTrace();
		}
	    return f_result;
	}
	
	/**
	 * Returns the text to send back to the sender, or null when nothing is to be sent. Type 4
	 * payloads are '|'-separated: sid, sequence, command, severity, '$'-separated fips codes, a
	 * token, and the text. For example, "S|3|T|H|12000|X|part" starts alert S, and the chunks with
	 * sequence 2 and then 1 finish it. Other types are plain strings starting with remoteout_on,
	 * an optional obey: prefix, displayLocalNotification or action. Any exception is printed and
	 * null is returned.
	 */
	public synchronized String parseCommandString(CommandObject ob){

		String responseMsg = null;
		String strMessage= null;

		try {
			mType = ob.getCommandType();
			String msg_s = ob.getObject().toString();
			// command type 4 carries the EAS alert messages
			if(ob.getCommandType() == 4) {
				Log.i("Communicator:: Fips from Config: ", myFips);
					List<String> strl = Arrays.asList(msg_s.split("\\|"));

					System.out.println("EAS CommandList: "+strl);

					if (strl != null && !strl.isEmpty()) {
						String sid_s = strl.get(0);
						int seq_i = Integer.parseInt(strl.get(1));
						String cmd_s = strl.get(2);

						System.out.println("EAS in handleMessage, CMD: '" + cmd_s + "', sid: '" + sid_s + "', current_sid: " + mCurrentSid + " mType: " + mType);
						
						String sever_s= null;

						if (sid_s.equals(mCurrentSid)) {
							Log.i("EAS cmd: ", cmd_s);
								// An E command that repeats the current sid is dropped without
								// touching state.
								if(cmd_s.startsWith("E")){
									return null;
								}
							if (!mSawEverything) {
								// Only the next lower sequence is accepted, so repeated or
								// out-of-order chunks are skipped. With a start at 3, chunk 2
								// lowers the count to 2 and chunk 1 lowers it to 1, which marks
								// the alert complete.
								if (seq_i == mCurrentSeq - 1) {
									stringBuffer.append(strl.get(6));

									mCurrentSeq--;

									if (mCurrentSeq == 1) {
										mSawEverything = true;
									}
								}
							}
						}
						else {
							System.out.println("EAS in handleMessage, sid != current_sid  mType: " + mType);
							// A new sid resets the assembly state before the fips check, so a
							// partial alert is abandoned even if the new one is then rejected.
							mShouldIgnore = false;
							mSawEverything = false;
							mCurrentSid = sid_s;
							mCurrentSeq = seq_i;
							stringBuffer.setLength(0);

							boolean fc_match = false;
							sever_s = strl.get(3);
							String fips_s = strl.get(4);

							String[] ft = fips_s.split("\\$");

							int iMyFips = Integer.parseInt(myFips);
							for (int i = 0; i < ft.length; i++) {
								// Unlike isFipsMine, a bad code only skips that entry, because the
								// try is inside the loop.
								try {
									String fc = ft[i];
									Integer ifc = new Integer(ft[i]);

									System.out.println("EAS in handleMessage, fc: '" + ifc + "', myFips: '" + myFips + "', equals: " + ifc);

									// If you get 000, this is an alert for a state - remove last 3 digits and match.
									// Otherwise, you got a county, and you should get a direct match.
 									if ((ifc == iMyFips)||fc.equals("000000") 
                                        ||((fc.length() > 3)&&(fc.endsWith("000"))
											&&(myFips.length() > 3)
                                        &&(Integer.parseInt(fc.substring(0, fc.length()-3)) == Integer.parseInt(myFips.substring(0, myFips.length()-3)))) ) {
										fc_match=true;
										break;
									}
										else if (((fc.length()>3)) && (fc.endsWith("000"))&& (myFips.length())>3&& (Integer.parseInt(fc.substring(0,fc.length()-3)) == Integer.parseInt(myFips.substring(0, myFips.length()-3)))) {
										fc_match=true;
										break;

									}
								} catch (Throwable e) {
								}
							}

							String vidSwitchToken = strl.get(5);
							// The text field is optional; it is appended only when the token is
							// not "ALERT ENDED" and a seventh field exists.
							if (!vidSwitchToken.equalsIgnoreCase("ALERT ENDED") && strl.size() > 6) {
								strMessage = strl.get(6);
								stringBuffer.append(strMessage);
							}
							if (!fc_match) {
								// Clearing the sid here means a later chunk with the same sid is
								// handled as new and runs the fips check again.
								clearVars();
								return null;
							}

							System.out.println("EASin handleMessage, new message sever: '" + sever_s + "', cmd '" + cmd_s + "' (mType: " + mType + ")");

							// A one-chunk alert starts at sequence 1 and is complete at once.
							if (seq_i == 1) {
								mSawEverything = true;
							}
						}

						System.out.println("EAS should execute: " + (mSawEverything && !mShouldIgnore));

						// Runs once per sid: mShouldIgnore is set before the dispatch, so later
						// chunks with that sid are not shown again.
						if (mSawEverything && !mShouldIgnore) {
							mShouldIgnore = true;
							strMessage = stringBuffer.toString();
							
								// T shows a text alert with the title from Config, and is high
								// severity only when the severity field is "H"; V asks the client
								// to tune to the alert video.
								if (cmd_s.equals("T")) {
									if (activity != null) {
										activity.onEASFragmentShowAlert(Config.getInstance().getEAS_title(), strMessage, ((sever_s == null) ? false : sever_s.equals("H")) );
									}

								}
							else if (cmd_s.equals("V")) {
								System.out.println("EAS Command Type Show Message: " + strMessage + " activity: " + activity);

									if (activity != null) {
										activity.onEASFragmentTuneToVideo("H".equals(sever_s), strMessage);
									}

								}
								else if (cmd_s.equals("TI")) {
								}
							// Reaching this line needs an E command with a new sid and a complete
							// alert, because an E that repeats the current sid already returned
							// above.
							if(cmd_s.startsWith("E")){
								activity.onEASFragmentStopVideo();
								responseMsg=null;
								}
						}
					}
			} else { 

				Log.i("Message is ", msg_s);
				if (msg_s.startsWith(REMOTEOUT_ON)){
					// The async type id of this request is saved, so that sendLogging replies
					// under the same id.
					remoteoutOnAsyncTypeId = ob.getAsynchTypeId();
					activity.startLogging();
					sendCommand = true;
				}
				else {
					if (msg_s.startsWith(OBEY)){
						// Strips the obey: prefix, so "obey:action;..." is handled the same as
						// "action;...".
						msg_s= msg_s.substring(OBEY.length());
					}
					if (msg_s.startsWith(DISPLAY_LOCAL_NOTIFICATION)) {
						if (msg_s.contains("warningMsg")){
							String title = "Warning";
							// The +1 skips the one separator character after the command name.
							msg_s= msg_s.substring(DISPLAY_LOCAL_NOTIFICATION.length()+1);
							// Everything after the first '=' is the warning text.
							String warningMessage = msg_s.substring(msg_s.indexOf("=")+1, msg_s.length());
							System.out.println("warningMsg parsed: " + warningMessage);
							displayWarningMessage(title, warningMessage);
						}
						else {
							//DISPLAY CALLER ID NOTIFICATION
							String title = "Message";
							msg_s= msg_s.substring(DISPLAY_LOCAL_NOTIFICATION.length()+1);

							// For example, the remainder "for=A^from=B^name=C" gives to_v "A",
							// from "B, " and name "C ". A field that is missing stays null.
							List<String> vals = Arrays.asList(msg_s.split("\\^"));

							Log.i("DISPLAY_LOCAL_NOTIFICATION::Caller ID: ", vals.get(0));
							String from=null;
							String name=null;
							String to_v=null;

							for (  String msg : vals)
								if (msg.startsWith(mCallerIDFOR)){
									to_v= msg.substring(msg.indexOf("=") + 1, msg.length());
								}
								else if( msg.startsWith(mCallerIDFROM ))
									from= msg.substring(msg.indexOf("=") + 1, msg.length()) + ", ";
								else if (msg.startsWith(mCallerIDName))
									name= msg.substring(msg.indexOf("=") + 1, msg.length()) + " ";


							displayCallerIDNotification(title, from, name, to_v);
						}

					} else if (msg_s.startsWith(ACTION)) {
						// A non-null result becomes the reply that the handler sends back through
						// comm.
						responseMsg = executeAction(msg_s);
						System.out.println("Response message returned " + responseMsg);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return responseMsg;
	}

	private void displayWarningMessage(String title, String message)
{

	try {

		// Any exception, including a null activity, is swallowed, so a failed notification never
		// disturbs command handling.
		activity.onIncomingMessage(title, message);

	} catch (Exception e) {
	} catch (Throwable th) {
	}

}


	private void displayCallerIDNotification(String title, String from, String name, String to )
	{

		try {

			// The last argument is always true, so the caller-ID notice is always requested as
			// shown.
			activity.onCallerIDIncoming(title, from, name, to, true);

		} catch (Exception e) {
		} catch (Throwable th) {
			Log.e("displayLocalNotification, Exception Th ", th.getMessage());
		}

	}

	/**
	 * Resets every assembly field and swaps in a new buffer, leaving no alert in progress.
	 */
	public void clearVars()
	{
		mCurrentSid=null;
		mShouldIgnore=false;
		mSawEverything=false;
		mCurrentSeq=-1;
		mType=-1;
		stringBuffer= new StringBuffer();
	}
	/**
	 * The async type id that sendLogging uses; it is replaced by the id of each remoteout_on
	 * request.
	 */
	int remoteoutOnAsyncTypeId=10;
	/**
	 * Gates sendLogging: set after the communicator starts and on remoteout_on, and cleared by
	 * handleStop.
	 */
	boolean sendCommand=false;

	/**
	 * Expects "action;<part>;<request>" and needs both semicolons, or the result is null. For
	 * example, "action;1;kc 38" gives the request "kc 38", which equals UP, so the client gets
	 * KEYCODE_DPAD_UP and the reply names the client's class. The parameter, fips and other info
	 * requests only log, or do nothing, and return null, so no reply is sent for them.
	 */
	private String executeAction(String msg) throws Throwable {
		String response_msg = null;
		try {
			String actionBehavior=null;
			int index = msg.indexOf(SEMICOLON);

			if (index == -1){
				Log.i("In execute", "no semicolon");
			} 
			else {
				actionBehavior = msg.substring(0, msg.indexOf(SEMICOLON));
				String remaining = msg.substring(msg.indexOf(SEMICOLON) + 1);

				// The text before the first semicolon must be exactly "action"; a longer word that
				// merely starts with it falls through with a null result.
				if (actionBehavior.equals(ACTION)){
					if (remaining.indexOf(SEMICOLON) != -1){

						String tpString = remaining.substring(0, remaining.indexOf(SEMICOLON));
						remaining = remaining.substring(remaining.indexOf(SEMICOLON) + 1);
						// These requests are matched by prefix, while the key requests below must
						// match the whole remainder, ignoring case.
						if (remaining.startsWith(EASPARAMS)){
							Log.i("EAS Params response : IP: ", mIPAdress  + " Port: " + mPort );
						} else if (remaining.startsWith(GETPARAMS)){
                            Log.i("*******************", "*getParams response ********************");
							Log.i("starttime: ", new Long(SystemClock.elapsedRealtime()).toString());
							Log.i("Android version: ", new Integer(Build.VERSION.SDK_INT).toString());
							Log.i("CdnAnywhere app version: ", getApplicationContext().getString(R.string.app_version));
							Log.i("boxID: ", mPrefManager.getStbSerialNo());
							Log.i("stbPlatformID: ", Build.MANUFACTURER + Build.MODEL );
							Log.i("serialNumber: ", mPrefManager.getStbSerialNo());
							Log.i("macAddress: ", mPrefManager.getMacAddress());
							Log.i("UID: ", new Integer(android.os.Process.myPid()).toString());
                            Log.i("*******************", "*End of getParams response ********************");

						} else if (remaining.startsWith(GETVIDEO_URL)){
							// no action for this request
						} else if (remaining.startsWith(GETUSER_RATING)){
							// no action for this request
						}else if (remaining.startsWith(GETFIPS)){
							Log.i("FIPS: ", myFips);
						} else if (remaining.startsWith(GETCURRENT_TIME)){
							// no action for this request
						} else if (remaining.startsWith(SENDLOGOUT)){
							// no action for this request
						} else if (remaining.equalsIgnoreCase(UP)){
							// With no registered client the key is dropped and the result stays
							// null, so no reply is sent.
							if(activity!= null){
                                activity.onRemoteControl(KeyEvent.KEYCODE_DPAD_UP);
								response_msg = "KEYCODE_DPAD_UP handled. Active fragment is " + activity.getClass() ;

							}
						} else if (remaining.equalsIgnoreCase(DOWN)){
							if(activity!= null){
                                activity.onRemoteControl(KeyEvent.KEYCODE_DPAD_DOWN);
								response_msg = "KEYCODE_DPAD_DOWN handled. Active fragment is " + activity.getClass() ;

							}
						}else if (remaining.equalsIgnoreCase(LEFT_ARROW)){
							if(activity!= null){
                                activity.onRemoteControl(KeyEvent.KEYCODE_DPAD_LEFT);
								response_msg = "KEYCODE_DPAD_LEFT handled. Active fragment is " + activity.getClass() ;

							}
						}else if (remaining.equalsIgnoreCase(RIGHT_ARROW)){
							if(activity!= null){
                                activity.onRemoteControl(KeyEvent.KEYCODE_DPAD_RIGHT);
								response_msg = "KEYCODE_DPAD_RIGHT handled. Active fragment is " + activity.getClass() ;

							}
						}else if(remaining.equalsIgnoreCase(OK)){
								if(activity!= null){
                                    activity.onRemoteControl(KeyEvent.KEYCODE_DPAD_CENTER);
									response_msg = "KEYCODE_DPAD_CENTER handled. Active: " + activity.getClass();

								}
						}else if(remaining.equalsIgnoreCase(NUM0)){
							if(activity!= null){
                                activity.onRemoteControl(KeyEvent.KEYCODE_0);
								response_msg = "KEYCODE_0 handled. Active: " + activity.getClass();

							}
						}else if(remaining.equalsIgnoreCase(NUM1)){
							if(activity!= null){
                                activity.onRemoteControl(KeyEvent.KEYCODE_1);
								response_msg = "KEYCODE_1 handled. Active: " + activity.getClass();

							}
						}else if(remaining.equalsIgnoreCase(NUM2)){
							if(activity!= null){
                                activity.onRemoteControl(KeyEvent.KEYCODE_2);
								response_msg = "KEYCODE_2 handled. Active: " + activity.getClass();

							}
						}else if(remaining.equalsIgnoreCase(NUM3)){
							if(activity!= null){
                                activity.onRemoteControl(KeyEvent.KEYCODE_3);
								response_msg = "KEYCODE_3 handled. Active: " + activity.getClass();

							}
						}else if(remaining.equalsIgnoreCase(NUM4)){
							if(activity!= null){
                                activity.onRemoteControl(KeyEvent.KEYCODE_4);
								response_msg = "KEYCODE_4 handled. Active: " + activity.getClass();

							}
						}else if(remaining.equalsIgnoreCase(NUM5)){
							if(activity!= null){
                                activity.onRemoteControl(KeyEvent.KEYCODE_5);
								response_msg = "KEYCODE_5 handled. Active: " + activity.getClass();

							}
						}else if(remaining.equalsIgnoreCase(NUM6)){
							if(activity!= null){
                                activity.onRemoteControl(KeyEvent.KEYCODE_6);
								response_msg = "KEYCODE_6 handled. Active: " + activity.getClass();

							}
						}else if(remaining.equalsIgnoreCase(NUM7)){
							if(activity!= null){
                                activity.onRemoteControl(KeyEvent.KEYCODE_7);
								response_msg = "KEYCODE_7 handled. Active: " + activity.getClass();

							}
						}else if(remaining.equalsIgnoreCase(NUM8)){
							if(activity!= null){
                                activity.onRemoteControl(KeyEvent.KEYCODE_8);
								response_msg = "KEYCODE_8 handled. Active: " + activity.getClass();

							}
						}else if(remaining.equalsIgnoreCase(NUM9)){
							if(activity!= null){
                                activity.onRemoteControl(KeyEvent.KEYCODE_9);
								response_msg = "KEYCODE_9 handled. Active: " + activity.getClass();

							}
						}else if(remaining.equalsIgnoreCase(EXIT)){
							if(activity!= null){
								activity.onRemoteControl(KeyEvent.KEYCODE_BACK);
								response_msg = "KEYCODE_EXIT handled. Active: " + activity.getClass();

							}
						}
					}
				}
			}

		} catch  	 (Throwable exc){
			// Every failure here is logged and turned into a null result, even though the method
			// declares Throwable.
			Log.e("executeActionException: ", exc.getMessage());
		}
		return response_msg;
		}

	/**
	 * Sends the text to the far end under the id saved from the last remoteout_on request, but
	 * only while sendCommand is true; failures are only logged.
	 */
	public void sendLogging(String message){
		try {
			if (sendCommand)
				comm.sendResponse(new ResponseObject(message), remoteoutOnAsyncTypeId);

		} catch (Throwable t){
			Log.e("EmergencyAlertSystemService.sendLogging", t.getMessage());
		}
	}

}
