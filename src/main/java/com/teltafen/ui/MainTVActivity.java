/*
 * Runs first-time registration and later sign-in for a TV client, then hands off to
 * SelectDeviceActivity. onCreate records whether the device is in TV mode and picks a screen based
 * on the session. An unregistered session can validate straight from a launch URI, or show either
 * the registration form or a sign-in screen that advertises the device through DNSRegistration.
 * Registration is a chain of AsyncTasks that pass results through activity fields: verification
 * fills the account device list, RegisterDevice stores an activation URL, ActivateDeviceAsyncTask
 * turns the reply into host, port, a and p, and ValidateAsyncTask stores the session. Background
 * steps report errors through showCustomMessage, which posts toasts to the main-thread handler.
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;
import com.teltafen.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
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
 * Besides the Activity lifecycle, it provides the showPopup and notifyUser callbacks that
 * Icontroller declares; both are at the end of the class.
 */
public class MainTVActivity extends Activity implements Icontroller {
  private static final String TAG = "WifiDirectServiceDemo";
  private static final String LOG_TAG = MainTVActivity.class.getSimpleName();
  /**
   * Shared by ValidateRegAsyncTask and ValidateAsyncTask. Each assigns it from its own HTTP call
   * and reads it back. postInitData treats null as a failed request.
   */
  private HttpResponse response;
  private EditText mUserName, mPassword;
  private ImageView logoImg;
  private String userName;
  private String contractId;
  private String device;
  private String provider;
  private TextView loadBtn, titleTxt, moto, userTxt, passTxt, providerLblTxt;
  private TextView searchPocketTVButton;
  private Button configPocketTVBtn;
  private TextView unregisteredTxtView;
  private TextView registerManuallyBtn;
  private String resultJson;
  private ProgressBar configPocketTvProgBar;
  private Spinner mySpinner;
  private boolean checkForPass;
  /**
   * Hold the a and p query parameters taken from the launch URI or from the activation reply.
   * ValidateAsyncTask encodes them into the /validate request and stores them in the session. Both
   * start empty rather than null, so String.valueOf and URLEncoder never see null on the first
   * pass.
   */
  private String a ="";
  private String p ="";
  /**
   * Together with port, this is the validation target. A port of -1 follows Uri.getPort and means
   * no explicit port, so the host is used alone.
   */
  private String host;
  private int port = -1;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted here from
   * worker threads run where toasts, dialogs and views may be touched.
   */
  Handler handler = new Handler();
  /**
   * Set by the verification task from the reply's status field. It is assigned only when the
   * request returns 200 with a body, so a first attempt that fails leaves it null and produces the
   * server-url message.
   */
  private String verifyStatus = null;
  /**
   * Written by RegisterDevice and read by ActivateDeviceAsyncTask. It must contain a '?' and an
   * '=' before activation runs, because the task splits it at those characters.
   */
  private String activationURL = null;
  private String activationStatus = null;
  private TextView infoDeleteText;
  private Button buttonDeleteDevice;
  private String deleteStatus;
  private boolean deletedDevice = false;
  private EditText providerEditTxt, userNameeditText, contractIdEditText, deviceNameEditText;
  private EditText providerTxt;
  /**
   * Filled by the spinner's selection listener from the chosen RegisteredDevices entry.
   * DelDeviceAsyncTask sends them as devuser and devpw, so they stay null until the user selects
   * an entry.
   */
  private String pToDelete;
  private String nameToDelete;
  
  /*WI-FI DIRECT*/
  private WifiP2pManager mWifiP2pManager;
  private WifiP2pManager.Channel mChannel;
  private Looper mWFDLooper;
  private WifiP2pDnsSdServiceInfo mServiceInfo;
  private WifiP2pDnsSdServiceRequest mServiceRequest;
  private Device remoteDevice;
  private ImageView providerLogo;
  private String imageurl;
  private SessionManager session;
  private RelativeLayout relativeLayout;
  DNSRegistration dns;

  /**
   * Read once when the activity is built. It is prepended to the provider resource for the
   * registration endpoints and to the saved host for /validate and the logo URL.
   */
  private String urlPrefix = Config.getInstance().getUrlPrefix();  

  /**
   * Filled in step by the verification task. Index i of accountDeviceNames shows the name of
   * accountDevices[i], so a spinner position picks the matching entry.
   */
  ArrayList <RegisteredDevices> accountDevices;
  ArrayList <String> accountDeviceNames;
  
  /**
   * When executed, it builds DNSRegistration off the main thread, and only when a network is
   * active. Otherwise dns stays null.
   */
  AsyncTask<Void, Void, Void> startDNSAsyncTask = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
          if(isOnline()){
              dns = new DNSRegistration(MainTVActivity.this);
          }
          return null;
      }
  };
  
  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @SuppressLint("NewApi")
@Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);	      
      // Creates the process-wide CookieSyncManager instance before any web or cookie work starts.
      CookieSyncManager.createInstance(this);
      // The session is created first because every branch below reads stored UI details,
      // credentials and registration state from it.
      session = new SessionManager(getApplicationContext());      
      
      // Creates an Android TV mode session //
      try{
	      // Records whether the UI mode is television. The try catches any Throwable so a missing
	      // UiModeManager cannot stop onCreate.
	      UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
	      if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
	          System.out.println("Android Tv Main: Running on a TV Device");
	          session.storeAndroidTVMode(true);
	      } else {
	          session.storeAndroidTVMode(false);
	          System.out.println("Android Tv Main: Running on a non-TV Device");
	      }
      }catch(Throwable thr){thr.printStackTrace();}
       
      HashMap<String, String> uiDetails = session.getUIDetails();
      HashMap<String, String> user = session.getUserDetails();    
      
      System.out.println("KEY_D--> "+user.get("d"));
      System.out.println("UUID --> "+user.get("box"));
     
      String d = user.get("d");
      String authA = user.get("a");
      String authP = user.get("p");
      System.out.println("Validate: "+d+", "+authA);
      
      // A null first-connection value marks an unregistered session. Any other value goes to the
      // sign-in screen at the bottom.
      if(session.isFirstConnection()==null){
	      try{
	    	  // A launch URI can carry the validation target directly. Its host, port and the a
	    	  // and p parameters fill the fields that ValidateAsyncTask reads, and initProcess
	    	  // starts validation at once.
	    	  Intent intent = getIntent();
	          Uri data = intent.getData();
	          if(data!=null){
	              host = data.getHost();
	              port = data.getPort();
	              a = data.getQueryParameter("a");
	              p = data.getQueryParameter("p");
	              // For example, a URI with host h and port 8080 saves "h:8080", while a URI
	              // without a port gives -1 and saves just "h".
	              session.saveIpAddress(port == -1 ? host : host+":"+port);
	              initProcess();
	          }
	      }catch(Exception e){e.printStackTrace();}
	      
	      // The device model decides the screen. Any device other than the named model gets the
	      // manual registration form, and that model gets the sign-in screen with DNS advertising.
	      if(!Build.DEVICE.equals("infinitec")){
	    	  Log.d("MAIN_ACTIVITY","DEVICE and Unregistered");
	    	  setContentView(R.layout.android_main_reg);
	    	  setupRegistrationLayout();
      	      
	    	  mySpinner = (Spinner) findViewById(R.id.spinnerDevices);
      	      infoDeleteText = (TextView) findViewById(R.id.deleteInfotextView);
      	      buttonDeleteDevice = (Button) findViewById(R.id.buttonDelete);
      	      // The device spinner, info text and delete button stay hidden until verification or
      	      // registration reports too many or duplicate devices.
      	      mySpinner.setVisibility(View.INVISIBLE);
              infoDeleteText.setVisibility(View.INVISIBLE);
              buttonDeleteDevice.setVisibility(View.INVISIBLE);
              
              // Another part of the app may store "delete" in the session to say this device's
              // registration was removed. The toast tells the user to register again.
              String msg = session.getIfDeleteRegistered();
              if(msg != null && msg.equals("delete")){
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
              
              // Deletion uses pToDelete and nameToDelete, which are set only when a spinner entry
              // is selected.
              buttonDeleteDevice.setOnClickListener( new View.OnClickListener() {
        	        public void onClick(View v) {
        	        	 DelDeviceAsyncTask delDeviceAsyncTask = new DelDeviceAsyncTask();
        	             delDeviceAsyncTask.execute();
        	        }
        	    } );   
              
	    	  loadBtn.setOnClickListener( new View.OnClickListener() {
	    	        public void onClick(View v) {
	    	            if(isOnline()){	    	            	
	    	            	provider = providerEditTxt.getText().toString().trim();
	    	            	// The provider in every registration URL comes from the
	    	            	// R.string.provider resource. It replaces the value just read from
	    	            	// providerEditTxt.
	    	            	provider = getResources().getString(R.string.provider);
	    	            	userName = userNameeditText.getText().toString().trim();
	    	            	contractId = contractIdEditText.getText().toString().trim();
	    	            	device = deviceNameEditText.getText().toString().trim();
	    	            	
	    	            	// The non-short-circuit & operators mean the warning shows only when
	    	            	// all four values are empty. If any one is filled, verification
	    	            	// starts.
	    	            	if(provider.equals("") & userName.equals("") & contractId.equals("") & device.equals("")){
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
	    	    	    	}else{		    	            	
		    	            	verifyRegistartionAsyncTAsk verifyRegistartionAsyncTask = new verifyRegistartionAsyncTAsk();
				       		    // Runs on the thread-pool executor so it does not queue behind
				       		    // other AsyncTasks on the default serial executor.
				       		    verifyRegistartionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    	            	} 
	    	            }else{
	    	            	Toast.makeText(getApplicationContext(), "You are not connected to internet. ", Toast.LENGTH_LONG).show();
	    	            }
	    	        }
	    	    } );   
          }else{	  
          	setContentView(R.layout.activity_main);
          	setupLayout();
          	// This screen relies on DNS advertising or manual registration, so the search button
          	// is hidden.
          	searchPocketTVButton.setVisibility(View.INVISIBLE);	        
          	if(isOnline()){
	          	Log.d("MAIN_ACTIVITY","PocketTV and Unregistered");
	          	// DnsRegTask creates DNSRegistration in onPostExecute, which runs on the main
	          	// thread, and only when online here.
	          	DnsRegTask dnsAdvertiserRegTask = new DnsRegTask();
	          	dnsAdvertiserRegTask.execute((Void[])null);
          	}
          	
          	// Switching to the registration layout replaces every view. The spinner, delete
          	// controls and load button must be looked up again and get new listeners, because the
          	// ones bound by setupLayout belong to the old layout.
          	registerManuallyBtn.setOnClickListener( new View.OnClickListener() {
        	        public void onClick(View v) {        	            	
        	            if(isOnline()){        	            	
        	            	setContentView(R.layout.android_main_reg);
        	          	    setupRegistrationLayout();
        	          	    
        	          	    mySpinner = (Spinner) findViewById(R.id.spinnerDevices);        	      	    
        	          	    infoDeleteText = (TextView) findViewById(R.id.deleteInfotextView);
        	          	    buttonDeleteDevice = (Button) findViewById(R.id.buttonDelete);
        	          	    mySpinner.setVisibility(View.INVISIBLE);
        	          	    infoDeleteText.setVisibility(View.INVISIBLE);
        	          	    buttonDeleteDevice.setVisibility(View.INVISIBLE);
        	          	    
        	          	    buttonDeleteDevice.setOnClickListener( new View.OnClickListener() {
        	            	        public void onClick(View v) {
        	            	        	 DelDeviceAsyncTask delDeviceAsyncTask = new DelDeviceAsyncTask();
        	            	             delDeviceAsyncTask.execute();
        	            	        }
        	            	    } );   
        	          	    
        	          	    loadBtn.setOnClickListener( new View.OnClickListener() {
                	  	        public void onClick(View v) {
                	  	            if(isOnline()){	    	            	
                	  	            	// Same verification flow as the registration-form branch
                	  	            	// above. The provider again comes from the string
                	  	            	// resource.
                	  	            	provider = getResources().getString(R.string.provider);
                	  	            	userName = userNameeditText.getText().toString().trim();
                	  	            	contractId = contractIdEditText.getText().toString().trim();
                	  	            	device = deviceNameEditText.getText().toString().trim();
                	  	            	
                	  	            	if(provider.equals("") & userName.equals("") & contractId.equals("") & device.equals("")){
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
                	  	    	    	}else{		    	            	
                	  		    	            	verifyRegistartionAsyncTAsk verifyRegistartionAsyncTask = new verifyRegistartionAsyncTAsk();
                	  				       		    verifyRegistartionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                	  	    	            	} 
                	  	    	            }else{
                	  	    	            	Toast.makeText(getApplicationContext(), "You are not connected to internet. ", Toast.LENGTH_LONG).show();
                	  	    	            }
                	  	    	        }
                	  	    	    } );   
        	            }
        	        }
        	    } );  
          	
          	// On this screen the load button starts hidden, and the listener below only runs once
          	// some other code makes it visible.
          	loadBtn.setVisibility(View.INVISIBLE);
          	loadBtn.setOnClickListener( new View.OnClickListener() {
    	        public void onClick(View v) {
    	        	if(isOnline()){
	    	        	// Because of ||, a username or a password alone is enough. For example, a
	    	        	// blank username with password "x" stores an empty user and "x".
	    	        	if(!mUserName.getText().toString().trim().equals("") || !mPassword.getText().toString().trim().equals("")){	    	    	    		
		    	    		session.createUser(mUserName.getText().toString().trim());
		      	            session.createPassword(mPassword.getText().toString().trim());
		    	    		
	    	    			try{
		    	            	// dns is null when the device was offline during onCreate.
		    	            	// Catching Throwable keeps the resulting NullPointerException from
		    	            	// blocking navigation.
		    	            	dns.stop();
		    	            }catch(Throwable thr){thr.printStackTrace();}
	    	    			
	    	                Intent mIntent = new Intent(MainTVActivity.this, SelectDeviceActivity.class);
	                        MainTVActivity.this.startActivity(mIntent);
		    	    	}else{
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
		    	    	} 
    	        	} else {
    	            	Toast.makeText(getApplicationContext(), "You are not connected to internet. ", Toast.LENGTH_LONG).show();
    	            }	    	           
    	        }
    	    } ); 
          	
          } 
      }else{
      	try{
      	
      	Log.d("MAIN_ACTIVITY","DEVICE and Registered");
        // Registered session: the same sign-in layout, but the manual-registration prompts are
        // hidden, and the button goes straight on.
        setContentView(R.layout.activity_main);
      	setupLayout();
      	
      	checkForPass = false;
      	unregisteredTxtView.setVisibility(View.INVISIBLE);
      	registerManuallyBtn.setVisibility(View.INVISIBLE);
	     
      	String storedPassword = session.getPassword(); 
        Log.d("PASSWORD", "PASSWORD IS -->>>"+(storedPassword==null ? "null" : "<hidden>"));
      	// A stored password is cleared each time this screen opens. storedPassword still holds the
      	// earlier value, and the click listener below compares against that value.
      	if(!(storedPassword==null || storedPassword.equals(""))){
	      	session.createPassword(""); 
      		checkForPass = false;
	        Log.d("PASSWORD", "The PASSWORD has been reset");
      	}
        
        HashMap<String, String> registered = session.getPocketTvRegValues();
        String sid = registered.get("sid");
        Log.d("WifiDirectServiceDemo", "REGISTERED "+sid);
        
      	loadBtn.setOnClickListener( new View.OnClickListener() {
	        public void onClick(View v) {
	        	if(isOnline()){
		        	if(checkForPass){
		        		   // When checkForPass is true, the typed password is hashed with
		        		   // SessionManager.hashPassword and must equal the captured stored value
		        		   // before SelectDeviceActivity opens.
		        		   if(SessionManager.hashPassword(mPassword.getText().toString().trim()).equals(storedPassword)){
				   		   		Intent iSelectDeviceActivity = new Intent(MainTVActivity.this, SelectDeviceActivity.class);
				   		   		startActivity(iSelectDeviceActivity);
					   		}
		   		   		else Toast.makeText(getApplicationContext(), "You have entered a wrong password. Please try again.", Toast.LENGTH_LONG).show();
		        	}else{	    	   		
						 Intent iSelectDeviceActivity = new Intent(MainTVActivity.this, SelectDeviceActivity.class);
						 startActivity(iSelectDeviceActivity);
		        	}
	        	}else{
	            	Toast.makeText(getApplicationContext(), "You are not connected to internet. ", Toast.LENGTH_LONG).show();
	            }
	        }
	    } );  
      	
      	searchPocketTVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
      	
      	configPocketTVBtn = (Button) findViewById(R.id.configBtn);
      	configPocketTVBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
      	
      	String providerName = uiDetails.get("provider");
      	// Each UI detail saved by createAppUI falls back to a fixed text when it is null or empty.
      	// The title and provider share one default, and the motto default is blank.
      	if(providerName!=null && !providerName.equals("")) providerTxt.setText(providerName);
      	else providerTxt.setText("cdn|anywhere");
      	
      	String motoDes = uiDetails.get("moto");
      	if(motoDes!=null && !motoDes.equals("")) moto.setText(motoDes);
      	else moto.setText("");
      	
      	String appTitle = uiDetails.get("title");
      	if(appTitle!=null && !appTitle.equals("")) titleTxt.setText(appTitle);
      	else titleTxt.setText("cdn|anywhere");
      	
      	// The logo URL joins urlPrefix, the saved host (possibly "host:port") and the lg path from
      	// the stored UI details.
      	if(providerLogo != null) UrlImageViewHelper.setUrlDrawable(providerLogo, urlPrefix+session.getIpAddress()+uiDetails.get("lg"));

      	if(Build.DEVICE.equals("infinitec")){
      		searchPocketTVButton.setVisibility(View.INVISIBLE);
      	}
      	}catch(Exception e){e.printStackTrace();}
      }
  }
  
  /**
   * Binds the sign-in layout's views into the shared fields. The username and password inputs
   * reuse the ids providerEditTxt and userNameeditText.
   */
  private void setupLayout(){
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
   	  // The progress bar is hidden until a search runs.
   	  configPocketTvProgBar.setVisibility(View.INVISIBLE);
   	  searchPocketTVButton = (TextView) findViewById(R.id.searchButton);
   	  unregisteredTxtView = (TextView) findViewById(R.id.unregisteredTextView);
   	  registerManuallyBtn = (TextView) findViewById(R.id.registerManuallyTxtView);
   	  
  }
  
  /**
   * Binds the registration layout. It also rebinds the shared title, logo and load-button fields,
   * because the two layouts reuse the same view ids.
   */
  private void setupRegistrationLayout(){
	  providerEditTxt = (EditText) findViewById(R.id.providerEditTxt);
	  
	  
	  userNameeditText = (EditText) findViewById(R.id.userNameeditText);
  	  userNameeditText.setOnKeyListener(new View.OnKeyListener() {
          public boolean onKey(View v, int keyCode, KeyEvent event){
          	
          	 // On a TV remote, pressing center or Enter on the field opens the soft keyboard.
          	 // Returning true consumes the key so focus does not move first.
          	 if((event.getAction()==KeyEvent.ACTION_DOWN)&&(keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_ENTER)){
          		InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE); 
          		imm.showSoftInput(userNameeditText, InputMethodManager.SHOW_IMPLICIT); 
          		return true;
          	}
               
          	return false;
          }
      });	 
  	
  	  contractIdEditText = (EditText) findViewById(R.id.contractIdEditText);
  	contractIdEditText.setOnKeyListener(new View.OnKeyListener() {
          public boolean onKey(View v, int keyCode, KeyEvent event){
          	
          	 if((event.getAction()==KeyEvent.ACTION_DOWN)&&(keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_ENTER)){
          		InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE); 
          		imm.showSoftInput(contractIdEditText, InputMethodManager.SHOW_IMPLICIT); 
          		return true;
          	}
               
          	return false;
          }
      });	
  	 
  	  deviceNameEditText = (EditText) findViewById(R.id.deviceNameEditText);
  	deviceNameEditText.setOnKeyListener(new View.OnKeyListener() {
          public boolean onKey(View v, int keyCode, KeyEvent event){
          	
          	 if((event.getAction()==KeyEvent.ACTION_DOWN)&&(keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_ENTER)){
          		InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE); 
          		imm.showSoftInput(deviceNameEditText, InputMethodManager.SHOW_IMPLICIT); 
          		return true;
          	}
               
          	return false;
          }
      });	
  	  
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
   * Runs the final validation step. It depends on host, port, a and p already being set by the
   * launch URI or by activation.
   */
  public void initProcess(){
      Log.d(LOG_TAG,"First app setup.");
      ValidateAsyncTask httppost = new ValidateAsyncTask();
      httppost.execute();
  }

  /**
   * Returns true while a network is connected or connecting. It returns false when there is no
   * active network at all.
   */
  public boolean isOnline() {
      ConnectivityManager cm = (ConnectivityManager)
              getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = cm.getActiveNetworkInfo();
      if (netInfo != null && netInfo.isConnectedOrConnecting()) {
          return true;
      }
      return false;
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onResume()
   */
  @Override
  protected void onResume() {
      try{
      super.onResume();
      Log.d("ON_RESUME", "Application on Resume phase!!!!!!!!");
      
      	// Only logs the static flag on ShowPtDevicesActivity; resuming changes no state.
      	if(ShowPtDevicesActivity.isRemoteConnected){        
      		Log.d("ON_RESUME", "REMOTE CONTROLLING ENABLED!!!");
      	}
      }catch(Exception e){e.printStackTrace();}
  }

	public void registerDevice(String a, String p, String host){
	   Toast.makeText(getApplicationContext(), "a = "+a+" p = "+p+" host IP "+host, Toast.LENGTH_LONG).show();
	   // Port 80 is saved without a suffix just like -1, so host h with port 80 saves "h", while
	   // port 8080 saves "h:8080".
	   if (port == -1 || port ==80){
	       session.saveIpAddress(host);
	   }else {
		   session.saveIpAddress(host+":"+port);
	   }
	   // ValidateRegAsyncTask reads this list by position: index 0 is a, 1 is p and 2 is the host
	   // with any port.
	   ArrayList<String>creds = new ArrayList<String>();
	   creds.add(a);
	   creds.add(p);
	   if (port == -1 || port ==80){
		   creds.add(host);
	   } else {
		   creds.add(host+":"+port);
	   }
	   ValidateRegAsyncTask httpRegpost = new ValidateRegAsyncTask(); 
       httpRegpost.execute(creds);
	}
	
	/**
	 * Returns the lowercase hex MD5 of s using the platform default charset. If MD5 is
	 * unavailable, it returns the empty string.
	 */
	private static String md5(String s){
		String digest = "";
		try {
		    MessageDigest digester = MessageDigest.getInstance("MD5");
		    digester.update(s.getBytes());

		    byte[] messageDigest = digester.digest();

		    //Create Hex String
		    StringBuffer hexString = new StringBuffer();
		    // Each byte is masked to 0–255 and appended with Integer.toHexString. A byte such as
		    // 0x0A adds the single character "a", while 0xAB adds "ab".
		    for (int i=0; i<messageDigest.length; i++)
		        hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
		    digest = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		}
		return digest;
	}

	/**
	 * The second registration step, started only after verification returns "ok". It posts the
	 * form values and stores the reply's status and activation URL in shared fields for
	 * onPostExecute and ActivateDeviceAsyncTask.
	 */
	class RegisterDevice extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(MainTVActivity.this);
            pd.setMessage("Trying to register device...");
            // Not cancelable, so the user cannot dismiss the dialog while the request is still
            // running.
            pd.setCancelable(false);
            pd.show();
        }
        @Override
    	protected Void doInBackground(Void... params) {
        	Log.d("registrationDeviceURL", "registerDevice...");
    		JSONObject json = new JSONObject();
    		HttpClient httpclient = Utilities.getNewHttpClient();
			String userAgent = System.getProperty("http.agent");
			HttpProtocolParams.setUserAgent(httpclient.getParams(), userAgent);
    		// For example, with provider "P" the request goes to urlPrefix +
    		// "P/registration/ver/?".
    		String registrationURL = urlPrefix+provider+"/registration/ver/?";
    		Log.d("registrationDeviceURL", "registrationDeviceURL -> "+registrationURL);
    		HttpPost httppost = new HttpPost(registrationURL);
    		
    		try{
    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    			nameValuePairs.add(new BasicNameValuePair("user", userName));
				nameValuePairs.add(new BasicNameValuePair("contractid", contractId));
				nameValuePairs.add(new BasicNameValuePair("email", "nomail"));
				nameValuePairs.add(new BasicNameValuePair("devuser", device));
				// The device password is the MD5 hex of the device name, so the server gets the
				// name in devuser and its digest in devpw.
				nameValuePairs.add(new BasicNameValuePair("devpw", md5(device)));
    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    			HttpResponse response = httpclient.execute(httppost);
    			StatusLine statusLine = response.getStatusLine();
    			int statusCode = statusLine.getStatusCode();
    			if(statusCode == 200)	{
    				HttpEntity entity = response.getEntity();

					if(entity != null)	{
						InputStream instream = entity.getContent();
						resultJson = Utilities.convertStreamToString(instream);						
						Log.d("JSON", "JSON  REG Result 2 -> "+ resultJson);							
						try{
							// If parsing fails, json stays the empty object created above.
							// optString then returns "", which matches no branch in onPostExecute.
							json = new JSONObject(resultJson);
						}catch(JSONException e){
							 e.printStackTrace();
						}						
						instream.close();
						try{
							activationStatus = json.optString("status");
							Log.d("JSON", "activationStatus -> "+activationStatus);
							activationURL = json.optString("activation");
						}catch(Throwable thr){thr.printStackTrace();}
						
						instream.close();
					}
    			}else{
    				Log.d("RegisterAsync JSON", "JSON HTTP ERROR REQUEST Result -> " + statusCode);
					showCustomMessage("A problem occurred while trying to register your Device.");
    			}
    		}catch(ClientProtocolException e){e.printStackTrace();
    		}catch (IOException e){e.printStackTrace();} 
    		return null;
    	}

    	/**
    	 * Runs on the main thread. "ok" continues to activation, "nover" shows an error, and
    	 * "nouniq" and "nodev" open the device list for deletion.
    	 */
    	protected void onPostExecute(Void args) {
    		if (pd!=null) {pd.dismiss();}
    		if (activationStatus!=null){
    			if (activationStatus.equalsIgnoreCase("ok")){
    				ActivateDeviceAsyncTask activateDeviceAsyncTask = new ActivateDeviceAsyncTask();
			    	activateDeviceAsyncTask.execute();			            				
			        
    			}else if (activationStatus.equals("nouniq")){
    				showCustomMessage("Device is not unique\nYou can remove a device by\npressing the Remove Device nutton");
    				mySpinner.setVisibility(View.VISIBLE);
                    infoDeleteText.setVisibility(View.VISIBLE);
                    buttonDeleteDevice.setVisibility(View.VISIBLE);
    				// The names come from the earlier verification task, so the spinner reflects
    				// the device list as it was at verification time.
    				mySpinner.setAdapter(new ArrayAdapter(MainTVActivity.this, android.R.layout.simple_spinner_item, accountDeviceNames));
    			    // Opens the dropdown straight away so the user can pick a device to delete.
    			    mySpinner.performClick(); 
    			    mySpinner.setOnItemSelectedListener( new OnItemSelectedListener() {
    			            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
    			            	// Stores the selected entry's p and name for DelDeviceAsyncTask.
    			            	// Positions line up with accountDevices because both lists were
    			            	// filled together.
    			            	pToDelete = accountDevices.get(position).getP();
    				    		nameToDelete = accountDevices.get(position).getName();
    					    }

    			            public void onNothingSelected(AdapterView<?> arg0) {
    						}
    			         } );
		    	}else if (activationStatus.equals("novas")){
    				// nothing is shown for this status
    			}else if (activationStatus.equals("nover")){
    			    showCustomMessage("Credentials cannot be verified");    			    
    			}else if(activationStatus.equals("nodev")){
    				showCustomMessage("You have reached the maximum number of devices limit\nPlease remove a device by\npressing the Delete Device button");
    				mySpinner.setVisibility(View.VISIBLE);
                    infoDeleteText.setVisibility(View.VISIBLE);
                    buttonDeleteDevice.setVisibility(View.VISIBLE);
    				mySpinner.setAdapter(new ArrayAdapter(MainTVActivity.this, android.R.layout.simple_spinner_item, accountDeviceNames));
    			    mySpinner.performClick(); 
    			    mySpinner.setOnItemSelectedListener( new OnItemSelectedListener() {
    			            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
    			            	pToDelete = accountDevices.get(position).getP();
    				    		nameToDelete = accountDevices.get(position).getName();
    					    }

    			            public void onNothingSelected(AdapterView<?> arg0) {
    						}
    			         } );
		    	}
		    }
    		else{
    			System.out.println("activationStatus is Null !!!!");
    		}
    	}
    }

	/**
	 * The third step. It posts the id parsed from activationURL. The reply body is treated as a
	 * URI that carries the validation host, port, a and p, and then initProcess runs validation.
	 */
	private class ActivateDeviceAsyncTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        boolean failed;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(MainTVActivity.this);
            pd.setMessage("Activating device...");
            pd.show();
        }
        
        @Override
    	protected Void doInBackground(Void... params) {
    		JSONObject json = new JSONObject();
    		HttpClient httpclient = Utilities.getNewHttpClient();
			String userAgent = System.getProperty("http.agent");
			HttpProtocolParams.setUserAgent(httpclient.getParams(), userAgent);
			// For example, "X/act?id=42" gives the endpoint "X/act" and the id "42". Without a
			// '?', indexOf returns -1 and substring throws.
			int qPos = activationURL.indexOf("?");
			String registrationDeviceURL = activationURL.substring(0,qPos); 
			int eqPos = activationURL.indexOf("=");
			String idVal = activationURL.substring(eqPos+1);
			Log.d("registrationDeviceURL", "registrationDeviceURL 3 -> "+registrationDeviceURL);
    		HttpPost httppost = new HttpPost(registrationDeviceURL);
    		
    		try{
    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id", idVal));
				nameValuePairs.add(new BasicNameValuePair("raw", "1"));
    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    			HttpResponse response = httpclient.execute(httppost);
    			StatusLine statusLine = response.getStatusLine();
    			int statusCode = statusLine.getStatusCode();
    			if(statusCode == 200)	{
    				HttpEntity entity = response.getEntity();

					if(entity != null)	{
						InputStream instream = entity.getContent();
						resultJson = Utilities.convertStreamToString(instream);						
						Log.d("JSON", "JSON  registrationDeviceURL Result 4 -> "+ resultJson);
						// The plain-text reply is parsed as a URI. Its host, port and query
						// parameters replace the shared fields that postInitData reads.
						Uri uri = Uri.parse(resultJson);
						host = uri.getHost();
						port = uri.getPort();
						a = uri.getQueryParameter("a");
						p = uri.getQueryParameter("p");
						instream.close();
						failed = false;
						// Same port rule as registerDevice: -1 or 80 saves the bare host, and any
						// other port is appended after a colon.
						if (port == -1 || port ==80){
							session.saveIpAddress(host);
						} else {
							session.saveIpAddress(host+":"+port);
						}
	    		        // Starts validation from this worker thread. AsyncTask.execute is called
	    		        // off the main thread here.
	    		        initProcess();
					}
    			}else{
    				Log.d("JSON", "JSON HTTP ERROR REQUEST Result -> " + statusCode);
					failed = true;
					showCustomMessage("A problem occured while trying to register your Device.");
    			}
    		}catch(ClientProtocolException e){e.printStackTrace();
    		}catch (IOException e){e.printStackTrace();} 
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void args) {
    		if (pd!=null) {pd.dismiss();}
    	}
    }
	
	/**
	 * The first step, started by the load button. It checks user and contract id and collects the
	 * account's registered devices for the delete spinner. The outcome is decided in onPostExecute
	 * from verifyStatus.
	 */
	private class verifyRegistartionAsyncTAsk extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(MainTVActivity.this);
            pd.setMessage("Verifying registration details...");
            pd.show();
        }
        
        @Override
    	protected Void doInBackground(Void... params) {
        	// Fresh lists on each run, so a retry does not add duplicate spinner entries.
        	accountDevices = new ArrayList <RegisteredDevices>();
        	accountDeviceNames = new ArrayList<String>();
    		JSONObject json = new JSONObject();
    		HttpClient httpclient = Utilities.getNewHttpClient();
			String userAgent = System.getProperty("http.agent");
			HttpProtocolParams.setUserAgent(httpclient.getParams(), userAgent);
			String firstRegistrationURL = (urlPrefix+provider+"/registration/ver1/?");
			Log.d("First registration URL", "First registration URL -> "+firstRegistrationURL);
    		HttpPost httppost = new HttpPost(firstRegistrationURL);
    		
    		try{
    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    			nameValuePairs.add(new BasicNameValuePair("user", userName));
				nameValuePairs.add(new BasicNameValuePair("contractid", contractId));
				nameValuePairs.add(new BasicNameValuePair("mail", "nomail"));
				// Form fields for the verification endpoint "ver1", which is separate from the
				// "ver" endpoint RegisterDevice uses.
				nameValuePairs.add(new BasicNameValuePair("buy", "true"));
    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    			HttpResponse response = httpclient.execute(httppost);
    			StatusLine statusLine = response.getStatusLine();
    			int statusCode = statusLine.getStatusCode();
    			if(statusCode == 200)	{
    				HttpEntity entity = response.getEntity();

					if(entity != null)	{
						InputStream instream = entity.getContent();
						resultJson = Utilities.convertStreamToString(instream);						
						Log.d("JSON", "JSON REG Result 1 -> "+ resultJson);							
						try{
							json = new JSONObject(resultJson);
						}catch(JSONException e){
							 e.printStackTrace();
						}						
						instream.close();
						try{
							verifyStatus = json.optString("status");
							Log.d("JSON", "verifyStatus -> "+verifyStatus);

							// getJSONArray throws when "devs" is missing. The catch keeps the
							// status already read, and the lists stay empty.
							JSONArray jsonarray = json.getJSONArray("devs");
							for(int i = 0; i<jsonarray.length(); i++){
								json = jsonarray.getJSONObject(i);
								RegisteredDevices registeredDevices = new RegisteredDevices();
								registeredDevices.setName(json.optString("name"));
								registeredDevices.setP(json.optString("p"));
								
								accountDevices.add(registeredDevices);
								accountDeviceNames.add(json.optString("name"));
							}
							
						}catch(Throwable thr){thr.printStackTrace();}
					}
    			}else{
    				Log.d("JSON", "JSON HTTP ERROR REQUEST Result!! -> " + statusCode);
					showCustomMessage("A problem occurred while trying to register your Device.");
    			}
    		}catch(ClientProtocolException e){e.printStackTrace();
    		}catch (IOException e){e.printStackTrace();} 
    		return null;
    	}

    	protected void onPostExecute(Void args) {
    		if (pd!=null) {pd.dismiss();}
    		// The status strings match RegisterDevice's. A null status means the request failed
    		// before a reply was parsed.
    		if (verifyStatus!=null){
    			if (verifyStatus.equals("ok")){
    				// On success, registration continues on the thread-pool executor rather than
    				// the serial one.
    				RegisterDevice registerDevice = new RegisterDevice();
        	    	registerDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    				
    			}else if (verifyStatus.equals("nouniq")){
    				mySpinner.setVisibility(View.VISIBLE);
		    		infoDeleteText.setVisibility(View.VISIBLE);
		    		buttonDeleteDevice.setVisibility(View.VISIBLE);
    				mySpinner.setAdapter(new ArrayAdapter(MainTVActivity.this, android.R.layout.simple_spinner_item, accountDeviceNames));
    			    mySpinner.performClick(); 
    			    mySpinner.setOnItemSelectedListener( new OnItemSelectedListener() {
    			            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
    			            	pToDelete = accountDevices.get(position).getP();
				    		nameToDelete = accountDevices.get(position).getName();
					    }

			            public void onNothingSelected(AdapterView<?> arg0) {
						}
					} );
    			}else if (verifyStatus.equals("novas")){
		    		infoDeleteText.setText("There was a problem with registration.");
		    	}else if (verifyStatus.equals("nover")){
		    		infoDeleteText.setText("Credentials cannot be verified.");
			    	showCustomMessage("Credentials cannot be verified");
     	    	}else if (verifyStatus.equals("nodev")){
		    		infoDeleteText.setText("You have reached the maximum number of devices limit. Please remove a device by pressing the Delete Device button");
		    		mySpinner.setVisibility(View.VISIBLE);
		    		infoDeleteText.setVisibility(View.VISIBLE);
			    	buttonDeleteDevice.setVisibility(View.VISIBLE);
		    		mySpinner.setAdapter(new ArrayAdapter(MainTVActivity.this, android.R.layout.simple_spinner_item, accountDeviceNames));
				    mySpinner.performClick(); 
				    mySpinner.setOnItemSelectedListener( new OnItemSelectedListener() {
				            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				            	pToDelete = accountDevices.get(position).getP();
				    		    nameToDelete = accountDevices.get(position).getName();
				            }

				            public void onNothingSelected(AdapterView<?> arg0) {
				            }
				    } );
		    	}
		    } else showCustomMessage("Something went wrong with the Server url. Please try again.");		   
    	}
    }	
	
	/**
	 * Removes the device chosen in the spinner from the account, using the same user and contract
	 * id as verification. On success it hides the deletion controls so registration can be
	 * retried.
	 */
	private class DelDeviceAsyncTask extends AsyncTask<Void, Void, Void> {
   	
        @Override
    	protected Void doInBackground(Void... params) {
    		JSONObject json = new JSONObject();
    		HttpClient httpclient = Utilities.getNewHttpClient();
    		String delURL = urlPrefix+provider+"/registration/del/?";
    		HttpPost httppost = new HttpPost(delURL);
    		
    		try{
    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    			nameValuePairs.add(new BasicNameValuePair("user", userName));
				nameValuePairs.add(new BasicNameValuePair("contractid", contractId));
				nameValuePairs.add(new BasicNameValuePair("email", "nomail"));
				// Set by the spinner listener. If nothing was selected, both values are null when
				// the form is encoded.
				nameValuePairs.add(new BasicNameValuePair("devuser", nameToDelete));
				nameValuePairs.add(new BasicNameValuePair("devpw", pToDelete));
    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    			HttpResponse response = httpclient.execute(httppost);
    			StatusLine statusLine = response.getStatusLine();
    			int statusCode = statusLine.getStatusCode();
    			if(statusCode == 200)	{
    				HttpEntity entity = response.getEntity();

					if(entity != null)	{
						InputStream instream = entity.getContent();
						resultJson = Utilities.convertStreamToString(instream);						
						try{
							json = new JSONObject(resultJson);
						}catch(JSONException e){
							 e.printStackTrace();
						}
						
						instream.close();
						try{
							// Only the status is used; count is read without being stored.
							deleteStatus = json.optString("status");
							json.optString("count");
						}catch(Throwable thr){thr.printStackTrace();}
					}
    			}else{
    				Log.d("JSON", "JSON HTTP ERROR REQUEST Result -> " + statusCode);
					
					Runnable r = new Runnable(){
	      		        public void run(){
	      		        handler.post(new Runnable(){
	      		        	@Override
	      	    	        public void run() {
	      		        		Toast.makeText(getApplicationContext(), "A problem occured while trying to register your Device.", Toast.LENGTH_LONG).show();  		        		
	      	                }
	      	             });
	      		        }
	      		    };
	      		    new Thread(r).start();					
    			}
    		}catch(ClientProtocolException e){e.printStackTrace();
    		}catch (IOException e){e.printStackTrace();} 
    		return null;
    	}

    	protected void onPostExecute(Void args) {
    		// Any status other than "ok", including null after a failed request, leads to the
    		// delete-failure toast.
    		if (deleteStatus!= null && deleteStatus.equals("ok")){
		    	Toast.makeText(getApplicationContext(), "Device deleted succesfully.", Toast.LENGTH_LONG).show();
		    	deletedDevice = true;
		    	mySpinner.setVisibility(View.INVISIBLE);
		        infoDeleteText.setVisibility(View.INVISIBLE);
		        buttonDeleteDevice.setVisibility(View.INVISIBLE);
    		}else {
    			Runnable r = new Runnable(){
      		        public void run(){
      		        handler.post(new Runnable(){
      		        	@Override
      	    	        public void run() {
      		        	   	Toast.makeText(getApplicationContext(), "A problem occured while trying to delete your Device.", Toast.LENGTH_LONG).show();
      	                }
      	             });
      		        }
      		    };
      		    new Thread(r).start();
    	    }
    	 }
    }	
	
	/**
	 * Validates with a, p and host passed as a list, then stores the login session and provider UI
	 * details. After a short alert it opens SelectDeviceActivity.
	 */
	private class ValidateRegAsyncTask extends AsyncTask<ArrayList <String>, Integer, String> {

		String ref=null, title=null, lg=null, bg=null, pn=null, m=null, fname=null, lname=null, dname=null;
		protected String doInBackground(ArrayList <String>... creds) {
			// Values are trimmed before use, and the host may already include ":port" as built by
			// registerDevice.
			String a = creds[0].get(0).trim();
			String p = creds[0].get(1).trim();
			String host = creds[0].get(2).trim();
			
			JSONObject json = new JSONObject();
    	    HttpClient httpclient = Utilities.getNewHttpClient();
    	    String userAgent = System.getProperty("http.agent");
    		HttpProtocolParams.setUserAgent(httpclient.getParams(), userAgent);
    		String url = urlPrefix+host+"/validate/?a="+a+"&p="+p;
		     
    		try {
    			// The unencoded URL above is kept only if UTF-8 encoding throws. Otherwise both
    			// parameters are percent-encoded.
    			url = urlPrefix+host+"/validate/?a="+URLEncoder.encode(a,"UTF-8")+"&p="+URLEncoder.encode(p,"UTF-8");
    		}  catch (UnsupportedEncodingException e1)  {e1.printStackTrace(); }
    		 HttpGet httpget = new HttpGet(url);
    		 try {
    	          response = httpclient.execute(httpget);
    	      } catch (ClientProtocolException e1) {
    	          e1.printStackTrace();
    	      } catch (IOException e1) {
    	          e1.printStackTrace();
    	      }catch (Throwable e1) { e1.printStackTrace();}
    		 // If the request threw, response.getStatusLine throws inside the try, statusCode
    		 // stays -1, and the error toast branch runs.
    		 int statusCode = -1;
    		 try {
    	           statusCode = response.getStatusLine().getStatusCode();
    	      } catch (Throwable e1) { e1.printStackTrace();}
    		 
    		 if(statusCode == 200)	{
    			 HttpEntity entity = response.getEntity();
				 String d=null;
				 JSONObject provider = null;
    				try {
    					if(entity != null)	{
    						InputStream inputStream = entity.getContent();
    						resultJson = Utilities.convertStreamToString(inputStream);	
		
    						try{
    							json = new JSONObject(resultJson);
    						}catch(JSONException e){e.printStackTrace();}
		    				inputStream.close();
		    				try{
    				             // A reply without "d" stores an empty string for it in the
    				             // session, and the rest of the flow still runs.
    				             d = json.getString("d");
		    				}catch(JSONException e) {
		    				      d = "";
		    				      e.printStackTrace();
    						}
    				 
    					try{
		    				   provider = json.getJSONObject("provider");
    					}catch(JSONException e) {
    					      e.printStackTrace();
						}
    				 
    					if(provider!=null){
    						try{
    							title = provider.getString("t");    		
			    			}catch(JSONException e){e.printStackTrace(); }

						try{
	    						ref = provider.getString("ref");    		
									    	        		
			    		}catch(JSONException e){ e.printStackTrace(); }
	    				
	    				try{    	               		
	    	        		lg = provider.getString("lg");    		
										    	        		
					}catch(JSONException e) { e.printStackTrace(); }

						try{
							bg = provider.getString("bg");    		
										    	        		
	    				}catch(JSONException e) { e.printStackTrace();}
        	               	
	    				try{        	            	   	        		
        	        	    pn = provider.getString("pn");    		    	    
               		
			    		}catch(JSONException e) { e.printStackTrace(); }
                   
						try{   	        		
							m = provider.getString("m");    		    	        		
			    		}catch(JSONException e) { e.printStackTrace(); }
                  	   
						}else System.out.println("JSON Provider is Null");
    				}
			
    				// createFirstLoginFalse receives "true" here but "false" in ValidateAsyncTask.
    				// The two paths leave different values in the session.
    				session.createLoginSession(d, a, p, ""); 
    				session.createFirstLoginFalse("true");
    				session.createAppUI(ref, pn, m, lg, bg, title);
    			
			    	// The extra thread only posts to the main-thread handler, where the alert is
			    	// shown.
			    	Runnable r = new Runnable(){
	      		        public void run(){
	      		        handler.post(new Runnable(){
	      		        	@Override
	      	    	        public void run() {
	      		        		AlertDialog alert = new AlertDialog.Builder(MainTVActivity.this).create();
	      	    				alert.setTitle("PocketTV");
	      	    				alert.setMessage("Your PocketTV is registered.");
	      	    				alert.show();
	      	    				// After 3000 ms the alert closes, the unregistered notice is
	      	    				// hidden and SelectDeviceActivity opens.
	      	    				handler.postDelayed(new Runnable(){
	      	    				    @Override
	      	    				    public void run() {
	      	    				        alert.dismiss();
	      	    				        unregisteredTxtView.setVisibility(View.INVISIBLE);
	      	    				        Intent iSelectDeviceActivity = new Intent(MainTVActivity.this, SelectDeviceActivity.class);
	      	    				        startActivity(iSelectDeviceActivity);
	      	    				    }
	      	    				}, 3000);
	      	                }
	      	             });
	      		        }
	      		    };
	      		    new Thread(r).start();
			
    			} catch (ClientProtocolException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
	  	    }else{
	  	    	Log.d("JSON", "JSON HTTP ERROR REQUEST Result -> " + statusCode);
				runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				    	Toast.makeText(getApplicationContext(), "A problem occured while trying to download your Devices.", Toast.LENGTH_LONG).show();
				    }
				});
	  	    }
	  	    return null;
		} 

		protected void onPostExecute(Double result){
			Toast.makeText(getApplicationContext(), "PocketTV is now registered.", Toast.LENGTH_LONG).show();
		}
	}	

	
	/**
	 * The final step of every registration path. It calls /validate on host and port with a and p,
	 * saves the login session and UI details, and opens SelectDeviceActivity unless a step set
	 * failed.
	 */
	private class ValidateAsyncTask extends AsyncTask<Void, Void, Void> {

		boolean failed;
		String ref=null, title=null, lg=null, bg=null, pn=null, m=null;
    		 
		@Override
		protected Void doInBackground(Void... params) {
			postInitData();
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			// failed starts false, so a 200 reply with no body still navigates, with null session
			// values.
			if(!failed){
				Intent i = new Intent(MainTVActivity.this,	SelectDeviceActivity.class);
				MainTVActivity.this.startActivity(i);
			}
		}

		public void postInitData() {
			JSONObject json = new JSONObject();
			HttpClient httpclient = Utilities.getNewHttpClient();
			String userAgent = System.getProperty("http.agent");
			HttpProtocolParams.setUserAgent(httpclient.getParams(), userAgent);
			// String.valueOf turns a null a or p into the text "null" rather than throwing.
			String formattedAuthA = String.valueOf(a);
			String formattedAuthP = String.valueOf(p);
			String url = null;
			
			try {
				if (port == -1 || port == 80){
				// The encoded line feed %0A is removed from p. For example, p "ab\n" encodes to
				// "ab%0A" and is sent as "ab".
				url = urlPrefix+ host + "/validate/?a=" + URLEncoder.encode(formattedAuthA, "UTF-8") + "&p="+ URLEncoder.encode(formattedAuthP,"UTF-8").replaceAll("\\%0A", "");
				}else{
				url = urlPrefix+ host + ":" + port + "/validate/?a=" + URLEncoder.encode(formattedAuthA, "UTF-8") + "&p="+ URLEncoder.encode(formattedAuthP,"UTF-8").replaceAll("\\%0A", "");				}
				} catch (UnsupportedEncodingException e) { e.printStackTrace();}
			HttpGet httpget = new HttpGet(url);
			try {
				response = httpclient.execute(httpget);
			} catch (ClientProtocolException e) { e.printStackTrace();
			} catch (IOException e) {e.printStackTrace();}
			// A request that threw leaves response unset on first use, which counts as failure and
			// skips the session writes.
			if (response == null) { failed = true; return; }
				StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				String d = null;
				JSONObject provider = null;
				try {
					if (entity != null) {
						failed = false;
						InputStream inputStream = entity.getContent();
						resultJson = Utilities.convertStreamToString(inputStream);
						Log.d("JSON", "JSON VALIDATE Result -> "+ resultJson);
						try {
							json = new JSONObject(resultJson);
						} 	catch (JSONException e) { e.printStackTrace(); }
						inputStream.close();
						try{
							// A reply without "d" marks failure and stores an empty string for it,
							// so onPostExecute does not navigate.
							d = json.getString("d");
						} catch (JSONException e) { failed = true; d = "";e.printStackTrace(); }
						
						try{
							provider = json.getJSONObject("provider");    		
						}catch(JSONException e) { provider = new JSONObject(); e.printStackTrace(); }
						
						try{
							title = provider.getString("t");    		
						}catch(Exception e){ e.printStackTrace(); }
						
						try{
							ref = provider.getString("ref");    		
								    	        		
			    		}catch(JSONException e) { e.printStackTrace(); }
						
						try{    	               		
           	        		lg = provider.getString("lg");    		
							}catch(JSONException e) { e.printStackTrace(); }
						
						try{
           	        		bg = provider.getString("bg");  		
						}catch(JSONException e) { e.printStackTrace(); }
						
						try{
           	        	    pn = provider.getString("pn");    		    	    
           		   		}catch(JSONException e) { e.printStackTrace(); }
						
						try{                    
                       		m = provider.getString("m");    		    	        		
				    	}catch(JSONException e) { e.printStackTrace(); }                   
						
         			}
         			// Line feeds are removed from p before storing, matching the %0A stripping in
         			// the request URL.
         			session.createLoginSession(d, a, p.replace("\n", ""), ""); 
         			session.createFirstLoginFalse("false");
         			session.createAppUI(ref, pn, m, lg, bg, title);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				failed = true;
			}
		}
	}
	
    /**
     * doInBackground does nothing, so DNSRegistration is built in onPostExecute on the main
     * thread.
     */
    private class DnsRegTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... param) {
        	return null;
        } 
        @Override
        protected void onPostExecute(Void param) {
        		dns = new DNSRegistration(MainTVActivity.this);
        }
    }
	
    /**
     * Can be called from any thread. A short-lived thread posts to the main-thread handler, and
     * the toast is shown there.
     */
    public void showCustomMessage(final String message){
    	Runnable r = new Runnable(){
  		        public void run(){
  		        handler.post(new Runnable(){
  		        	@Override
  	    	        public void run() {
  		        		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
  	                }
  	             });
  		        }
  		};
  		new Thread(r).start();
    	
    }

    @Override
    public void showPopup(String message) {
        // Delegates to MainActivity's static showPopup, passing this activity's handler so the
        // popup appears on the main thread.
        MainActivity.showPopup(this, handler, message);
    }

    @Override
    public void notifyUser(String notification) {
        // Notifications from the controller are shown as long toasts through showCustomMessage.
        showCustomMessage(notification);
    }
}
