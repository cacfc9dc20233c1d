/*
 * Runs a background logging thread that sends messages into one shared java.util.logging logger,
 * and can attach a socket handler that streams those records to a remote log server. Callers
 * construct it on a thread that has a Looper, start the thread, then call prepareHandler; until
 * then every posted message is dropped. The public log methods and the socket start and stop
 * requests only build Messages, and handleMessage on this thread does the actual logging, socket
 * setup and teardown. Socket failures, whether at connect time or later through the error manager,
 * schedule a retry 60 seconds later on the constructing thread's looper, which posts the start
 * request here again.
 */
package com.teltafen.tasks;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.MainActivity;
import com.teltafen.ui.R;
import com.teltafen.utils.LogMessageFormatter;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SocketHandler;

public class LoggerHandler extends HandlerThread {
/**
 * Logger.getLogger returns the same instance for a given name, so handlers added here, including
 * the socket handler, also receive records logged elsewhere under the MainActivity class name.
 */
private static final Logger LOGGER = Logger.getLogger(MainActivity.class.getName());
	/**
	 * Values of Message.what that handleMessage dispatches on; MSG_SET_SOCKET_HANDLER uses arg1 0
	 * to open the socket and arg1 1 to close it.
	 */
	public static int MSG_POST = 0;
	public static int MSG_SET_SOCKET_HANDLER = 1;
	
	public static int INFO = 0;
	public static int FINE = 1;
	public static int SEVERE = 2;
	
	/**
	 * Bundle keys under which the posting methods store the Level and the text, read back by
	 * handleMessage.
	 */
	public static String LEVEL = "level";
	public static String MESSAGE = "message";
	
	/**
	 * Bound to this thread's looper by prepareHandler; it is null before that, which makes every
	 * posting method a silent no-op.
	 */
	private Handler handler;
	
	private String lastName;

	private  ConsoleHandler mconsoleHandler;
	/**
	 * Target of the socket handler; initializeSocketHandler overwrites both from Config or, if
	 * Config has no IP, from string resources before connecting, so the 8080 default only appears
	 * in a log line.
	 */
	private  String mLogServer = null;
	private  int mLogServerPort = 8080;
	private SocketHandler mSocketHandler = null;

	boolean connectedToLogServer = false;
	// Code to be used to do the actual job after the timeout period
	Runnable reconnectTimeoutRunnableCode = null;

	/**
	 * The no-argument Handler binds to the looper of the thread running the constructor, so the
	 * object must be created on a thread that has one, such as the main thread, and reconnect
	 * retries run there rather than on this logger thread.
	 */
	private Handler reconnectTimeoutHandler = new Handler();
	Context context = null;
	private String deviceCookie = null;
	private String deviceName = null;
	
	/**
	 * Only logs startup lines; the socket is not opened until startSocketHandler is called and its
	 * message is handled.
	 */
	public LoggerHandler(Context context, String name) {
        super(name);
        initializeLogger();
        this.context=context;
    }

	/**
	 * Stores the device identifiers that initializeSocketHandler sends after connecting;
	 * startSocketHandler replaces them.
	 */
	public LoggerHandler(Context context, String name, String deviceCookie, String deviceName) {
        super(name);
        initializeLogger();
        this.context=context;
        this.deviceCookie = deviceCookie;
        this.deviceName = deviceName;
    }
	
	private void initializeLogger(){
    	// Called from the constructor, so the logger is configured immediately.
		try{
			// Level.ALL lets every record reach the handlers, and each handler then applies its
			// own level, such as FINER on the socket handler.
			LOGGER.setLevel(Level.ALL);
			LOGGER.log(Level.INFO,"****************  Logger Started ");
			LOGGER.log(Level.FINE,"****************  Logger Level Fine");
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"****************  Thread Exception: " + ex.getMessage());
		}catch (Throwable ex) {
			LOGGER.log(Level.SEVERE,"****************  Thread Exception: " + ex.getMessage());
		}
    }

	/**
	 * Runs on this thread in response to MSG_SET_SOCKET_HANDLER with arg1 0. Any IOException while
	 * connecting schedules a retry; other exceptions, such as a non-numeric port resource, are
	 * only logged and schedule no retry.
	 */
	private void initializeSocketHandler(){
		try{
			// A non-null IP from Config takes precedence and also supplies the port; otherwise
			// both come from the logserver string resources, and the port string is parsed as an
			// integer.
			String IP = Config.getInstance().getLogServerIP();
			if (IP != null) {
				mLogServer = IP;
				mLogServerPort = Config.getInstance().getLogServerPort();
				LOGGER.log(Level.INFO,"****************  Logger Socket from Config IP: " + IP + ":" + mLogServerPort );
			}else{
				LOGGER.log(Level.INFO,"****************  Logger Socket from XML IP: " + IP + ":" + mLogServerPort );
				mLogServer = new String (context.getResources().getString(R.string.logserver));
				mLogServerPort = new Integer (context.getResources().getString(R.string.logserver_port));
			}
			
		   LOGGER.log(Level.INFO,"Init Logger Connect to : " + mLogServer + " port: " + mLogServerPort);
		    
		   // The java.util.logging SocketHandler constructor connects at once, so an unreachable
		   // host fails here and falls into the catch blocks below before any handler is added.
		   mSocketHandler = new SocketHandler(mLogServer, mLogServerPort);
		   System.out.println("Init Socket done");
		    
		   // Failures after the connect are reported here rather than thrown. Every branch
		   // detaches the socket handler, so records stop going to a dead socket, and schedules a
		   // retry; the open-failure branch and the catch-all branch also clear
		   // connectedToLogServer.
		   mSocketHandler.setErrorManager(new ErrorManager() {
		      public synchronized void error(String msg, java.lang.Exception ex, int code) {
		         super.error(msg, ex, code);
				 if (code == ErrorManager.OPEN_FAILURE){
			         LOGGER.log(Level.INFO,"Open Socket Error: " + msg + ", " + ex + ", " + code);
			         System.out.println("Open Socket Error: " + msg + ", " + ex + ", " + code);
			         LOGGER.removeHandler(mSocketHandler);
			         connectedToLogServer = false;
			         reconnectLogServer();
				 }else if (code == ErrorManager.FLUSH_FAILURE || code == ErrorManager.WRITE_FAILURE){
			         System.out.println("Write Socket Error: " + msg + ", " + ex + ", " + code);
			         LOGGER.removeHandler(mSocketHandler);
			         reconnectLogServer();
				 }else{
			         LOGGER.removeHandler(mSocketHandler);
			         connectedToLogServer = false;
			         reconnectLogServer();
				 }
		      }
		    });
		    
		   Formatter formatter = new LogMessageFormatter();
		   mSocketHandler.setFormatter(formatter);
		   // FINER passes INFO, FINE and SEVERE records, which are all the levels handleMessage
		   // emits.
		   mSocketHandler.setLevel(Level.FINER);
		   // Added before the identification lines below, so they are among the first records the
		   // server receives on this connection.
		   LOGGER.addHandler(mSocketHandler);
		    
		   LogRecord rec = new LogRecord(Level.INFO, deviceName);
		   LOGGER.info(deviceName);
		    
		   rec = new LogRecord(Level.INFO,"Cookie: " +  deviceCookie);
		   LOGGER.info("Cookie: " +  deviceCookie);
		    
		   LOGGER.log(Level.INFO,"Brand : " +Build.BRAND + ", Device: " + Build.DEVICE  + ", Model: " + Build.MODEL);
		   LOGGER.log(Level.INFO,"Build ID : " +Build.ID + ", Product: " + Build.PRODUCT);
		   LOGGER.log(Level.INFO,"SDK: " +Build.VERSION.SDK_INT + ", Release: " + Build.VERSION.RELEASE);
		    
		   String mMacAddress = getMacAddr();
		   LOGGER.log(Level.INFO,"MAC: " +mMacAddress + ", Serial No: " + Build.SERIAL);
		    
		   LOGGER.log(Level.INFO,"App Name: " + new String (context.getResources().getString(R.string.app_name)) + " Version: " + new String (context.getResources().getString(R.string.app_version)));
		    
		}catch( java.net.UnknownHostException e ){
	         LOGGER.log(Level.SEVERE,"Unknown Host Exception: " + e.getMessage());
	         System.out.println("Unknown Host Exception: " + e.getMessage());
	         reconnectLogServer();
		}catch( java.net.ConnectException exConn ){
	         LOGGER.log(Level.SEVERE,"ConnectException: " + exConn.getMessage());
	         exConn.printStackTrace();
			 System.out.println("ConnectException: " + exConn.getMessage());
			 reconnectLogServer();
		}catch( java.net.SocketTimeoutException exSocketTimeout ){
			LOGGER.log(Level.SEVERE,"SocketTimeoutException: " + exSocketTimeout.getMessage());
			System.out.println("SocketTimeoutException: " + exSocketTimeout.getMessage());
			exSocketTimeout.printStackTrace();
			reconnectLogServer();
		} 
		 catch(java.io.IOException e) {
			LOGGER.log(Level.SEVERE,"I/O Error: " + e.getMessage());
			e.printStackTrace();
			reconnectLogServer();
		 }catch (Exception ex) {
			 LOGGER.log(Level.SEVERE,"Thread Exception: " + ex.getMessage());
			 ex.printStackTrace();
		 }catch (Throwable ex) {
				 LOGGER.log(Level.SEVERE,"Thread Throwable: " + ex.getMessage());
				 ex.printStackTrace();
		 }
	}
    
    /**
     * Looks for the interface named eth0 and formats its hardware address as uppercase hex pairs
     * joined by colons. It returns an empty string if that interface has no hardware address, and
     * the fixed fallback below if no eth0 exists or enumeration throws.
     */
    public String getMacAddr() {
        try{
	        List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface nif : all){
	            if (nif.getName().equalsIgnoreCase("eth0")) {
	                byte[] macBytes = nif.getHardwareAddress();
	                if (macBytes == null) {
	                    return "";
	                }
	                StringBuilder res1 = new StringBuilder();
	                for (byte b : macBytes) {
	                    // Each byte adds two hex digits and a colon, so bytes 0x0A and 0x1B build
	                    // 0A:1B:, and removing the trailing colon below leaves 0A:1B.
	                    res1.append(String.format("%02X:",b));
	                }
	                if (res1.length() > 0) {
	                    res1.deleteCharAt(res1.length() - 1);
	                }
	                return res1.toString();
	            }
	        }
        }   
        catch (Exception ex) {
        	ex.printStackTrace();
             LOGGER.log(Level.SEVERE,ex.getMessage());
        }
        return "02:00:00:00:00:00";
    }
    
    /**
     * Runs on this thread for MSG_SET_SOCKET_HANDLER with arg1 1. Logger.removeHandler silently
     * ignores null, and the check guards close when no socket was ever opened.
     */
    private  void closeSocketHandler(){
    	LOGGER.removeHandler(mSocketHandler);
	    if (mSocketHandler != null)
	    	mSocketHandler.close();
    }

	/**
	 * Only hands the text to this thread; the record is written later when handleMessage runs.
	 * Only INFO, FINE and SEVERE are emitted there, so any other Level passed here is discarded.
	 */
	public synchronized void log(Level level, String message){
		try{
			Message msg = new Message();
			msg.what = MSG_POST;
			Bundle messagebundle = new Bundle();
			messagebundle.putSerializable(LEVEL, level);
			messagebundle.putString(MESSAGE, message);
			msg.obj = messagebundle;
			if (handler!=null)
			   handler.sendMessage(msg);
		}catch( Throwable ex ) {
			LOGGER.log(Level.SEVERE,"sendLog Exception: " + ex.getMessage());
		}
	}
	
	/**
	 * Same posting path as log with the level fixed to INFO; fine and severe below differ only in
	 * the level they store.
	 */
	public synchronized void info(String message){
		try{
			Message msg = new Message();
			msg.what = MSG_POST;
			Bundle messagebundle = new Bundle();
			messagebundle.putSerializable(LEVEL, Level.INFO);
			messagebundle.putString(MESSAGE, message);
			msg.obj = messagebundle;
			if (handler!=null)
			   handler.sendMessage(msg);
		}catch( Throwable ex ) {
			LOGGER.log(Level.SEVERE,"sendLog Exception: " + ex.getMessage());
		}
	}
	
	public synchronized void fine(String message){
		
		try{
			Message msg = new Message();
			msg.what = MSG_POST;
			Bundle messagebundle = new Bundle();
			messagebundle.putSerializable(LEVEL, Level.FINE);
			messagebundle.putString(MESSAGE, message);
			msg.obj = messagebundle;
			if (handler!=null)
			   handler.sendMessage(msg);
		}catch( Throwable ex ) {
			LOGGER.log(Level.SEVERE,"sendLog Exception: " + ex.getMessage());
		}
	}
	
	public synchronized void severe(String message){
		
		try{
			Message msg = new Message();
			msg.what = MSG_POST;
			Bundle messagebundle = new Bundle();
			messagebundle.putSerializable(LEVEL, Level.SEVERE);
			messagebundle.putString(MESSAGE, message);
			msg.obj = messagebundle;
			if (handler!=null)
			   handler.sendMessage(msg);
		}catch( Throwable ex ) {
			LOGGER.log(Level.SEVERE,"sendLog Exception: " + ex.getMessage());
		}
	}

	// Ask the handler thread to create a new SocketHandler and add it to the logger
	public synchronized void startSocketHandler(String deviceCookie, String deviceName){
		try{
			Message msg = new Message();
			msg.arg1 = 0;
			msg.what = MSG_SET_SOCKET_HANDLER;
			// The identifiers are stored before posting, because initializeSocketHandler reads
			// these fields on this thread; reconnect retries pass the stored values back in
			// unchanged.
			this.deviceCookie = deviceCookie;
			this.deviceName = deviceName;
			if (handler!=null)
			 handler.sendMessage(msg);
		}catch( Throwable ex ) {
			LOGGER.log(Level.SEVERE,"sendLog Exception: " + ex.getMessage());
		}
	}
	
	// Remove the old SocketHandler from the logger and close the old socket
	public synchronized void stopSocketHandler(){
		try{
			Message msg = new Message();
			// arg1 1 selects closeSocketHandler in handleMessage.
			msg.arg1 = 1;
			msg.what = MSG_SET_SOCKET_HANDLER;
			if (handler!=null)
			 handler.sendMessage(msg);
		}catch( Throwable ex ) {
			LOGGER.log(Level.SEVERE,"sendLog Exception: " + ex.getMessage());
		}
	}

   /**
    * Replaces any pending retry with a new one, so repeated failures before the delay elapses
    * still lead to a single attempt, 60 seconds after the most recent failure.
    */
   private void reconnectLogServer(){
       try{   	  
           // Initialize the Code to be executed after the timeout
           
           //Add a new one
           if(reconnectTimeoutHandler!=null)
           	reconnectTimeoutHandler.removeCallbacks(reconnectTimeoutRunnableCode);
           reconnectTimeoutRunnableCode = new Runnable() {
        	   @Override
        	   public void run() {
                   try{
                	   LOGGER.log(Level.INFO,"Reconnecting LogServer...");
                	   // Runs on the constructing thread's looper and only posts a start request,
                	   // so the connect itself still happens on the logger thread.
                	   startSocketHandler(deviceCookie, deviceName);
                       reconnectTimeoutHandler.removeCallbacks(reconnectTimeoutRunnableCode);           		
           		}catch(Exception x){
           			x.printStackTrace();
                    LOGGER.log(Level.SEVERE,"\"Reconnecting LogServer... Exception: " + x.getMessage());
           		}
        	   }
           };
           
           // Run the above code after 60 seconds
           reconnectTimeoutHandler.postDelayed(reconnectTimeoutRunnableCode, 60 * 1000);
       
       }catch (Exception ex) {
	    	LOGGER.log(Level.SEVERE,"Reconnecting LogServer... Exception: " + ex.getMessage());
	   }catch( Throwable ex ) {  // Throwable is the parent class to Exception
	       ex.printStackTrace();
	       LOGGER.log(Level.SEVERE,"tuneTimer Throwable Exception: " + ex.getMessage());
	   }   
   }//  END: reconnectLogServer()
   
   
    /**
     * Must be called after start(): getLooper waits until this thread's looper is ready and
     * returns null if the thread is not alive. Messages posted before this runs are dropped, not
     * queued.
     */
    public void prepareHandler() {
    	LOGGER.info("onLooperPrepared in: ");
        handler = new Handler(this.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try{
	            	if (msg.what == MSG_SET_SOCKET_HANDLER){
	            		if(msg.arg1 == 0)
	            			initializeSocketHandler();
	            		else
	            			closeSocketHandler();
	            		LOGGER.info("onLooperPrepared 1: " + msg.what + " arg: " + msg.arg1);
	            	}else if (msg.what == MSG_POST){
		            	Bundle messagebundle = (Bundle) msg.obj;
		            	Level msgLevel = (Level) messagebundle.getSerializable(LEVEL);
		            	String message = messagebundle.getString(MESSAGE);
		            	if(msgLevel == Level.INFO)
		            		LOGGER.info(message); 
		            	else if (msgLevel == Level.FINE)
		            		LOGGER.fine(message);
		            	else if (msgLevel == Level.SEVERE)
		            		LOGGER.severe(message);
	            	}
            	}catch( Throwable ex ) {
            		// Catching Throwable keeps one bad message from propagating out of the looper
            		// and ending the logger thread.
            		LOGGER.log(Level.SEVERE,"handleMessage Exception: " + ex.getMessage());
            	}
            }
        };
    }
}
