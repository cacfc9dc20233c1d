package com.teltafen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Every value lives in one private preference file. Every setter commits through the single shared
 * editor, which writes before returning. Getters return null, or the stated default, for keys
 * never stored.
 */
public class SessionManager {
	 
    // Shared Preferences
    SharedPreferences prefs;
 
    // Editor for Shared preferences
    SharedPreferences.Editor editor;
 
    // Context
     Context _context;
 
    // Shared pref mode
    int PRIVATE_MODE = 0;
 
    // Sharedpref file name
    private static final String PREF_NAME = "ipreferences";
 
    
    public static final String KEY_DNAME = "dname";
    public static final String KEY_LNAME = "lname";
	public static final String KEY_FNAME = "fname";
	
    // ip address
    public static final String KEY_IP = "ip";
    
    public static final String KEY_APP_TIMESTAMP = "entryTime";
    
    /**
     * Preference keys are case sensitive, so "firstTime" here and "IsFirstTime" below are separate
     * entries.
     */
    public static final String KEY_APP_STATE = "firstTime";
    
    public static final String KEY_D = "d";
    public static final String KEY_A = "a";
    public static final String KEY_P = "p";
    public static final String KEY_BOX = "box";
     
    public static final String KEY_REF= "ref";
    public static final String KEY_PROVIDER= "provider";
    public static final String KEY_MOTO= "moto";
    public static final String KEY_LG= "lg";
    public static final String KEY_BG= "bg";
    public static final String KEY_TITLE= "title";
    
    // User id
    public static final String KEY_USERID = "userid";
     
    // Is this user logged in
    private static final String IS_LOGIN = "IsLoggedIn";
    
    // Is this user first time login
    private static final String IS_FIRST_TIME= "IsFirstTime";
   
    // Registration keys
    public static final String KEY_SID= "sid";
    public static final String KEY_BID= "bid";
     
	
    // user name
    public static final String KEY_USERNAME = "username";
    
    // password
    public static final String KEY_PASSWORD= "password";
    
    // url prefix
    public static final String KEY_URL_PREFIX = "urlPrefix";
    
    // Android TV mode
    public static final String KEY_ANDROID_TV = "androidTV";
    
    public static final String KEY_DEBUG_TRANSMIT_LOGS = "transmitLog";
    
    //Parental Control
  	//saves the supervisory pin
  	public static final String KEY_PG_PIN= "pgpin";
  	public static final String KEY_PG_MAX= "pgmax";
  	public static final String KEY_PROGRAM_INFO_PANEL = "infoPanel";
  	public static final String KEY_DEBUG_LOG_PANEL = "logPanel";
  	public static final String KEY_DISABLE_CLOSED_CAPTIONS = "closedCaptions";
  	
  	//Saves the user set signage mode 
  	public static final String KEY_SIGNAGE_MODE = "signage_mode";
  	/**
  	 * Records whether the user chose a signage mode, apart from the mode value itself.
  	 */
  	public static final String KEY_USER_SIGNAGE_MODE_set = "user_signage_mode_set";
  	
  	public static final String KEY_DELREG	= "delreg";
  	
  	public static final String KEY_STORE_PASSWORD = "storePass";
  	    
    // Constructor
    public SessionManager(Context context){
        this._context = context;
        prefs = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = prefs.edit();
    }
 
    /**
     * The box value stored here is replaced when createSessionCookie runs later.
     */
    public void createLoginSession(String d, String a, String p, String box){
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);
         // Storing values in prefs
        editor.putString(KEY_D, d);
        editor.putString(KEY_A, a);
        editor.putString(KEY_P, p);
        editor.putString(KEY_BOX, box);
         // commit changes
        editor.commit();
        
    }
    
    public void createAppUI(String ref, String provider, String moto, String lg, String bg, String title){
       
        // Storing values in prefs
        editor.putString(KEY_REF, ref);
        editor.putString(KEY_PROVIDER, provider);
        editor.putString(KEY_MOTO, moto);
        // setProviderLogo writes the same key, so the last write wins.
        editor.putString(KEY_LG, lg);
        editor.putString(KEY_BG, bg);
        editor.putString(KEY_TITLE, title);
        // commit changes
        editor.commit();             
    }
    
    //Store the Url of provider logo
    public void setProviderLogo(String logoUrl){  
         // Storing logo url in prefs
        editor.putString(KEY_LG, logoUrl);
        editor.commit();        
    }
    
    
    //Adding registration values
    public void createPocketTvRegValues(String sid, String bid, String userID){
    	
     // Storing values in prefs
        editor.putString(KEY_SID, sid);
    	editor.putString(KEY_BID, bid);
    	editor.putString(KEY_USERID, userID);
    	editor.commit();
    	
    }
  
    //Adding user device info preference
    public void createDeviceInfo(String fname, String lname, String dname){
    	
        // Storing values in prefs
           editor.putString(KEY_FNAME, fname);
       	   editor.putString(KEY_LNAME, lname);
       	   editor.putString(KEY_DNAME, dname);      	   
       	   editor.commit();
       	   
       }

    /**
     * Get stored device info
     * */
    public HashMap<String, String> getDeviceInfoValues(){
        // All three keys are always present, with null for any never stored.
        HashMap<String, String> deviceInfo = new HashMap<String, String>();
        // user name
        deviceInfo.put(KEY_FNAME, prefs.getString(KEY_FNAME, null));
        deviceInfo.put(KEY_LNAME, prefs.getString(KEY_LNAME, null));
        deviceInfo.put(KEY_DNAME, prefs.getString(KEY_DNAME, null));
        // return device info
        return deviceInfo;
    }

    
    //getting stored registration values
    public HashMap<String, String> getPocketTvRegValues(){
      
    	   HashMap<String, String> pocketTv = new HashMap<String, String>();
           
           // Saved user details values
           pocketTv.put(KEY_SID, prefs.getString(KEY_SID, null));
           pocketTv.put(KEY_BID, prefs.getString(KEY_BID, null));
           pocketTv.put(KEY_USERID, prefs.getString(KEY_USERID, null));
           
           // return user
           return pocketTv;
       }
    
	   
    //check if it is first time login
    public String isFirstConnection() {
    	
        // Check First Time login status
        return prefs.getString(IS_FIRST_TIME, null);
        
    }
    
    
    //saves the username
    public void createUser(String username){ 
        editor.putString(KEY_USERNAME, username);               
        editor.commit();
    }
    
    public String getUserName() {
    	
        return prefs.getString(KEY_USERNAME, null);
        
    }
    
    public void createPassword(String password){ 
        // An empty password is stored as "" and never hashed, so the stored value is either "" or
        // a hex digest. A null password throws NullPointerException.
        editor.putString(KEY_PASSWORD, password.isEmpty() ? "" : hashPassword(password));               
        editor.commit();
    }
    
    //the stored form of a password (SHA-256, hex), so the preference file holds no plain text
    public static String hashPassword(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            // The 32-byte digest gives 64 lowercase hex characters. %02x pads and prints bytes
            // unsigned: 10 gives "0a" and -1 gives "ff".
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this line is not expected to run.
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Returns the stored hash or "", never plain text. To check input, compare it with
     * hashPassword(input).
     */
    public String getPassword() {
    	
        return prefs.getString(KEY_PASSWORD, null);
        
    }
    
    //Saving provider title
    public void setProviderTitle(String title) {
        editor.putString(KEY_TITLE, title);               
        editor.commit();         
    }
    
    //saving the url prefix for the provider
    public void setUrlPrefix(String urlPrefix){ 
        editor.putString(KEY_URL_PREFIX, urlPrefix);               
        editor.commit();
    }
    
    public String getUrlPrefix() {
    	
        return prefs.getString(KEY_URL_PREFIX, null);
        
    }
    
    public void storeInfoPanelStatus(boolean show){
    	editor.putBoolean(KEY_PROGRAM_INFO_PANEL, show);
        editor.commit();
    }
    
    public void storeAndroidTVMode(boolean androidTV) {
    	editor.putBoolean(KEY_ANDROID_TV, androidTV);
        editor.commit();     	
    }
    
    
    public boolean isAndroidTV(){
    	return prefs.getBoolean(KEY_ANDROID_TV, false);
    }
    
    public void storeUserSetSignageMode(boolean userSet) {
    	editor.putBoolean(KEY_USER_SIGNAGE_MODE_set, userSet);
        editor.commit();   	
    }
    
    public boolean getUserSetSignageMode() {
    	return prefs.getBoolean(KEY_USER_SIGNAGE_MODE_set, false);
    }
    
    public void storeUserSignageMode(boolean idleTimeout){
    	editor.putBoolean(KEY_SIGNAGE_MODE , idleTimeout);
        editor.commit();
    }
    
    public boolean getSignageMode() {
    	     	
    	return prefs.getBoolean(KEY_SIGNAGE_MODE , false);
    }
    
    public boolean showInfoPanel(){
    	// The info panel shows when nothing is stored.
    	return prefs.getBoolean(KEY_PROGRAM_INFO_PANEL, true);
    }
    
    public void storeDebugLogPanelStatus(boolean show){
    	editor.putBoolean(KEY_DEBUG_LOG_PANEL, show);
        editor.commit();
    }
    
    public boolean showDebugLogPanel(){
    	return prefs.getBoolean(KEY_DEBUG_LOG_PANEL, false);
    }
    
    public void storeClosedCaptionsStatus(boolean show){
    	editor.putBoolean(KEY_DISABLE_CLOSED_CAPTIONS, show);
        editor.commit();
    }
    
    public boolean disableClosedCaptions(){
    	// Captions count as disabled when nothing is stored.
    	return prefs.getBoolean(KEY_DISABLE_CLOSED_CAPTIONS, true);
    }
    
    public void storeTransmitLogStatus(boolean show){
    	editor.putBoolean(KEY_DEBUG_TRANSMIT_LOGS, show);
        editor.commit();
    }
    
    
    public boolean transmitLogs(){
    	return prefs.getBoolean(KEY_DEBUG_TRANSMIT_LOGS, false);
    }
    
    //saving parental control
    public void createPGPin(String password){ 
        editor.putString(KEY_PG_PIN, password);               
        editor.commit();
    }
   
    public boolean matchingPGPin(String pin){ 
    	boolean matchingPin = false;
    	// With no pin ever stored, any pin matches. Letters compare case-insensitively, and a null
    	// pin never matches a stored one.
    	String savedPin = prefs.getString(KEY_PG_PIN, null);
        
    	if((savedPin==null) ||( savedPin.equalsIgnoreCase(pin))){
    		matchingPin = true;
    	}
    	return matchingPin;
    }
    
    //returns stored pin, or null if none is stored
    public String getPGPin(){
    	return prefs.getString(KEY_PG_PIN, null);
    }
    
    public boolean hasPGLock(){
    	boolean hasLock = false;
    	
    	String pin = getPGPin();
    	
    	// The "" written by resetPGPin counts as no lock.
    	if((pin!=null) && (!pin.equalsIgnoreCase(""))){
    		hasLock=true;
    	}
    	
    	return hasLock;
    }
    
    //Saves the maximum PG rating the box will support
    public void createPGMax(Integer pgMax){
    	// A null pgMax throws NullPointerException on unboxing.
    	editor.putInt(KEY_PG_MAX, pgMax);
    	editor.commit();
    }
    
    public void resetPGPin(){
    	editor.putString(KEY_PG_PIN, "");
        editor.commit();
    }
    
    public void resetPGMax(){
    	// 100 is both the reset value and the default getPGMax returns.
    	editor.putInt(KEY_PG_MAX, 100);
        editor.commit();
    }
    
    public Integer getPGMax(){
    	return prefs.getInt(KEY_PG_MAX, 100);
    }
    
    public void createdDeleteRegistered(String msg){
    	editor.putString(KEY_DELREG, msg);
        editor.commit();
    }
    
  //returns false if the rating is at or above pgmax, else true
    public boolean allowedToWatch(int pgRating){
    	boolean allowed = true;
    	
    	// With the default maximum of 100, rating 99 is allowed and rating 100 is refused.
    	if(pgRating >= (getPGMax())){
    		allowed = false;
    	}
    	
    	return allowed;
    }
    
    public String getIfDeleteRegistered(){
    	return prefs.getString(KEY_DELREG, null);
    }
    
  /**
   * Get stored user UI elements
   * */
  public HashMap<String, String> getUIDetails(){
      HashMap<String, String> ui = new HashMap<String, String>();
      // user ui ref
      ui.put(KEY_REF, prefs.getString(KEY_REF, null));
      ui.put(KEY_PROVIDER, prefs.getString(KEY_PROVIDER, null));
      ui.put(KEY_MOTO, prefs.getString(KEY_MOTO, null));
      ui.put(KEY_LG, prefs.getString(KEY_LG, null));
      ui.put(KEY_BG, prefs.getString(KEY_BG, null));
      ui.put(KEY_TITLE, prefs.getString(KEY_TITLE, null));
      
      // return user
      return ui;
  }
    	
	//get device id stored at preferences
	public String getDeviceId() {     	
    	return prefs.getString(KEY_D, null);
    }

	//get device association id stored at preferences
	public String getDeviceAssId() {     	
    	return prefs.getString(KEY_BID, null);
    }
	
	//get user id stored at preferences
	public String getUserId() {     	
    	return prefs.getString(KEY_USERID, null);
    }
	 
	//saving ip address of device
    public void saveIpAddress(String ipAdd) {     	
    	editor.putString(KEY_IP, ipAdd);   
    	editor.commit();
    }
    
    //getting ip address from stored preference
    public String getIpAddress(){
    	return prefs.getString(KEY_IP, null);
    }
	  
    //saving the last db entry time
    public void saveLastDBEntryTime(String timestamp) {     	
    	editor.putString(KEY_APP_TIMESTAMP, timestamp);  
    	editor.commit();
    }
    
    //getting the last db entry time
    public String getLastDBEntryTime(){
    	return prefs.getString(KEY_APP_TIMESTAMP, null);
    }

    public void saveAppState(String state) {     	
    	editor.putString(KEY_APP_STATE, state);  
    	editor.commit();
    }
    
    public String getAppState() {
    	
        return prefs.getString(KEY_APP_STATE, null);
        
    }
    
    //create session cookie
    public void createSessionCookie(String cookieId) {

        // storing cookie id            
    	String cookie = "box={" + cookieId + "}; path=/; domain=" + prefs.getString(KEY_IP, null);
    	// If no ip was saved, the string concatenation gives "domain=null". This overwrites the
    	// box value from createLoginSession.
    	editor.putString(KEY_BOX, cookie);
        
        // commit changes
        editor.commit();

    }
    
    /**
     * Get stored user session detail
     * */
    public HashMap<String, String> getUserDetails(){
        // All four keys are always present, with null for any never stored.
        HashMap<String, String> user = new HashMap<String, String>();
        // user d
        user.put(KEY_D, prefs.getString(KEY_D, null));
        // user a
        user.put(KEY_A, prefs.getString(KEY_A, null));
        //user p
        user.put(KEY_P, prefs.getString(KEY_P, null));
        // user cookie
        user.put(KEY_BOX, prefs.getString(KEY_BOX, null));
        // return user
        return user;
    }
    
    //saving usertype as first time 'yes' or no
    public void createFirstLoginFalse(String loginState){
    	// Stores the given text as is; isFirstConnection returns it unchanged.
    	editor.putString(IS_FIRST_TIME, loginState);   
        editor.commit();
        
    }
}
