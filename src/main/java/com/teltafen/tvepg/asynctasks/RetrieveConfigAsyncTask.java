/*
 * Fetches the service configuration on a background thread and copies its sections into the Config
 * object given to the constructor, showing a progress fragment while it runs. onPreExecute swaps
 * the progress fragment into its placeholder. doInBackground builds the config URL, fetches a JSON
 * object through CdnJSONParser and fills mConfiguration and a SessionManager section by section,
 * and onPostExecute hides the fragment again. Most sections sit in their own try block, so a
 * malformed section is logged and later ones are still read. The same Config instance is returned
 * whether or not parsing succeeds, so callers get it mutated in place.
 */
package com.teltafen.tvepg.asynctasks;

import android.app.Application;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.teltafen.fragments.ProgressInfoFragment;
import com.teltafen.tvepg.config.Config;
import com.teltafen.parsers.CdnJSONParser;
import com.teltafen.ui.R;
import com.teltafen.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RetrieveConfigAsyncTask extends AsyncTask<Void, Void, Config> {

	ProgressDialog mProgressDlg;

	String mServerURL = null;
    
	Config mConfiguration;
	
	FragmentActivity mActivity;
	
	String uuid;
	
	Application appInstance;
	
	ProgressInfoFragment mProgressFragment;
	
	/**
	 * Only stores the arguments; mActivity and mProgressFragment must be non-null for the fragment
	 * transactions, and mActivity is also read from the background thread for the default URL
	 * prefix resource.
	 */
	public RetrieveConfigAsyncTask(Config configuration, ProgressInfoFragment progressFragment, String uuID, FragmentActivity mainActivity, String serverURL, Application appInst) {
        try {
        	mConfiguration = configuration;
        	mActivity = mainActivity;
        	mProgressFragment = progressFragment;
        	uuid = uuID;
        	System.out.println ( "Retrieving the System Configuration, Please Wait..." );
        	mServerURL = serverURL;
        	appInstance = appInst;
        }
        catch ( Exception ex ) {
            System.out.println ( "Exception in Constr: " + ex.getMessage() );
        }
	}
	
	/**
	 * Runs on the UI thread before doInBackground; replacing the placeholder puts this task's
	 * fragment there even if another one was shown, and a commit after the activity saved its
	 * state throws and is only logged.
	 */
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        try {
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.dbProgressPlaceholder, mProgressFragment);
			ft.show(mProgressFragment);            
			ft.commit();
        } 
        catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
	
	@Override
	protected Config doInBackground(Void... params) {
		// The prefix comes from the Config singleton, not from mConfiguration, and the URL ends
		// with an empty bcod parameter while uuid is handed to the parser separately.
		String HTTPURL = Config.getInstance().getUrlPrefix() + mServerURL + "/config/?bcod=";

		System.out.println("Retrieving the System Configuration, doInBackground: "+HTTPURL);
		
		// Receives the URL prefix and provider title alongside mConfiguration.
		SessionManager session = new SessionManager(appInstance);
		
		CdnJSONParser jParser = new CdnJSONParser();

		//get json object from url

		JSONObject json = jParser.getRequestConfigData(HTTPURL, uuid);

		//Get from json attributes
		System.out.println("Retrieving the System Configuration, doInBackground: "+json);

		try {			
			if (json != null) {
				HashMap<String, String> aliasedChannelList = new HashMap<String, String>();
				
                ArrayList<String> restartChannelList = new ArrayList<String>();
				

				try {					
					// optString gives fanart's text, also for a JSON number, and "" when it is absent,
					// so the sections after it are still read.
					String strFanart = json.optString("fanart");
                    // Defaults to 1 when fanart is absent or empty; a non-numeric value makes the
                    // Integer constructor throw NumberFormatException, which the outer handler
                    // catches, skipping every section below.
                    Integer fanart = new Integer(1);
					
                    if (strFanart != null && !strFanart.isEmpty())
                    	fanart = new Integer(strFanart);
							
					System.out.println("Fanart: "+fanart);

					mConfiguration.setFanArt(fanart);					

					JSONArray names = null; 

					try {
						// Only the key names of restartChans are kept, in the order names() gives,
						// and its values are ignored; a missing key throws and leaves the restart
						// list unset, while an empty object yields null names and is only logged.
						names = json.getJSONObject("restartChans").names();
						
	                    int i=0;
		
						if (names != null) {
							for (; i < names.length(); i++) {
								restartChannelList.add ( ( String ) (names.get(i) ) );
							}
		
							mConfiguration.setRestartChannelList(restartChannelList);
						}
						else {
							System.out.println("No restart TV...");
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("Restart TV Fetch", "Error", e);
					}
					
					//mpdChannels
					try {
						if ( json.has ( "mpdChannels" ) ) {
							// Each element is taken through getString, so numbers are stored as
							// their text; any failure leaves the MPD list unset.
							JSONArray theMPDChannelList = json.getJSONArray("mpdChannels");
							
							ArrayList<String> mpdChannelList = new ArrayList<String>();
							
							System.out.println("mpd channels: "+ theMPDChannelList);


							for(int i=0;i<theMPDChannelList.length();i++){
								mpdChannelList.add(theMPDChannelList.getString(i));
							}
		
							mConfiguration.setMpdChannelList(mpdChannelList);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("MPD channels Fetch", "Error", e);
					}
					
					try {
						System.out.println("ConfigAsync setting urlPref... ");

						if ( json.has ( "urlPref")) {
							String urlPref = json.getString ( "urlPref");
							System.out.println("ConfigAsync force Secure Connection: " + urlPref);
							if (urlPref.equalsIgnoreCase("https")) {
								mConfiguration.setUrlPrefix("https://");
								session.setUrlPrefix("https://");
							}
							else {
								mConfiguration.setUrlPrefix("http://");
								session.setUrlPrefix("http://");
							}
						}
						else {
							// Without urlPref the prefix falls back to the app's urlPrefix string
							// resource.
							String urlPrefix = mActivity.getResources().getString(R.string.urlPrefix);
							mConfiguration.setUrlPrefix(urlPrefix);
							session.setUrlPrefix(urlPrefix);
							System.out.println("ConfigAsync setting default Connection type: " + urlPrefix);				
						}

						System.out.println("Url Prefix: " + mConfiguration.getUrlPrefix());
					}
					catch (Exception e) {
						e.printStackTrace();
						Log.e("ConfigAsync Exception urlPref", "Error", e);
					}

					try {
						// The map is inverted: each alias value becomes the key and its JSON key
						// the value, so {"aliases":{"A":"B"}} stores "B" -> "A", and two keys with
						// the same value keep only the one iterated last. A non-string value fails
						// the cast and the map is never set on the configuration.
						JSONObject aliases = json.getJSONObject("aliases");					
						names = aliases.names();
						
	                    int i=0;
		
						if (names != null) {
							for (; i < names.length(); i++) {
								System.out.println("aliased channel, Alias: "+aliases.get((String) names.get(i))+" --> "+(String) names.get(i));
								aliasedChannelList.put((String) aliases.get((String) (names.get(i))), (String) names.get(i));
							}
		
							mConfiguration.setAliasedChannelList(aliasedChannelList);
						}
						else {
							System.out.println("No restart TV...");
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("Restart TV Fetch", "Error", e);
					}

					try {
						
						if (json.has("bundle")) {											
							// The bundle is read as text and parsed again, so a JSON-encoded
							// string is accepted; if the parsed value is not an object the cast
							// throws and no bundle key is applied.
							String bundle = json.getString("bundle");
							JSONObject objBundle = (JSONObject) new JSONTokener(bundle).nextValue();
							
							if ( objBundle.has( "logServerIP" ) ) {

								mConfiguration.setLogServerIP(objBundle.getString ("logServerIP" ));

							}
							
							if ( objBundle.has( "logServerPort" ) ) {

								// Reading through getString and new Integer accepts both "8080"
								// and 8080; non-numeric text throws and, like any unguarded
								// failure in this block, skips every bundle key that follows.
								mConfiguration.setLogServerPort(new Integer(objBundle.getString ("logServerPort" )));

							}
							
							if ( objBundle.has( "EAS_address" ) ) {

								mConfiguration.setEAS_address(objBundle.getString ("EAS_address" ));

							}
							
							if ( objBundle.has( "EAS_port" ) ) {
								
								mConfiguration.setEAS_port(new Integer(objBundle.getString ("EAS_port" )));

							}
							
							if ( objBundle.has( "EAS_fips" ) ) {
								
								mConfiguration.setEAS_fips(objBundle.getInt("EAS_fips"));

							}

							if ( objBundle.has( "EAS_playvideo" ) ) {
								
								mConfiguration.setEAS_playvideo(objBundle.getBoolean("EAS_playvideo"));

							}

							if ( objBundle.has( "EAS_title" ) ) {
								
								mConfiguration.setEAS_title(objBundle.getString("EAS_title"));

							}
							
							if ( objBundle.has( "stbProxyAddress" ) ) {
								
								mConfiguration.setStbProxyIP(objBundle.getString("stbProxyAddress"));

							}
							
							if ( objBundle.has( "stbProxyPort" ) ) {
								
								mConfiguration.setStbProxyPort(objBundle.getInt("stbProxyPort"));

							}
							
							if ( objBundle.has( "FFW_Seconds" ) ) {
								
								mConfiguration.setFfwSeconds( ( objBundle.getInt("FFW_Seconds")));

							}

							if ( objBundle.has( "RWD_Seconds" ) ) {
								
								mConfiguration.setRwdSeconds(objBundle.getInt("RWD_Seconds"));

							}

							if ( objBundle.has( "widevineLicenseProxy" ) ) {
								
								mConfiguration.setWidevineLicenseUrl( ( objBundle.getString( "widevineLicenseProxy" )));

							}

							// Only the bitrate, title and EPG duration reads have their own try
							// blocks, so a bad value there skips just that key.
							try {
								if ( objBundle.has( "android_max_initial_bitrate" ) ) {							
									mConfiguration.setMaxInitialBitrate( ( objBundle.getInt( "android_max_initial_bitrate" )));
								}
							}
							catch (JSONException ex) {
								Log.e("Config Fetch JSON", "Exception android_max_initial_bitrate: ", ex);
							}
							catch (Exception ex) {
								Log.e("Config Fetch ", "Exception android_max_initial_bitrate: ", ex);
							}
							
							try {
								if ( objBundle.has( "t" ) ) {															
									session.setProviderTitle(objBundle.getString("t"));
									System.out.println("Retrieve config Asynv: Got the title: "+objBundle.getString("t"));

								}
							}
							catch (JSONException ex) {
								Log.e("Config Fetch JSON", "Exception android_max_initial_bitrate: ", ex);
							}
							catch (Exception ex) {
								Log.e("Config Fetch ", "Exception android_max_initial_bitrate: ", ex);
							}

							try {
								if ( objBundle.has( "epgDuration" ) ) {

									mConfiguration.setEpgDuration( ( objBundle.getInt( "epgDuration" )));
									System.out.println("ConfigAsync epg Duration: " + objBundle.getInt("epgDuration"));
								}
								else {
									System.out.println("ConfigAsync No epg Duration");
								}
							}
							catch (JSONException ex) {
								Log.e("Config Fetch JSON", "Exception epgDuration: ", ex);
							}
							catch (Exception ex) {
								Log.e("Config Fetch ", "Exception epgDuration: ", ex);
							}							

	                        // Idle and signage settings are applied only when present; absent keys
	                        // leave whatever the configuration already held.
	                        if ( objBundle.has( "android_idle_timeout" ) ) {
	                            mConfiguration.setAndroidIdleTimeout(objBundle.getInt("android_idle_timeout"));
	                        }

	                        if ( objBundle.has( "android_idle_countdown" ) ) {
	                            mConfiguration.setAndroidIdleCountdownSecs(objBundle.getInt("android_idle_countdown"));
	                        }

	                        if ( objBundle.has( "android_idle_title" ) ) {
	                            mConfiguration.setAndroidIdleTitle(objBundle.getString("android_idle_title"));
	                        }

	                        if ( objBundle.has( "android_idle_message" ) ) {
	                            mConfiguration.setAndroidIdleMessage(objBundle.getString("android_idle_message"));
	                        }
	                        
	                        if ( objBundle.has( "android_signage_mode" ) ) {
	                        	// valueOf needs the exact constant name, case included, so an
	                        	// unknown name falls back to default_off.
	                        	Config.SignageMode mode = Config.SignageMode.default_off;
	                        	try {
	                        		mode = Config.SignageMode.valueOf(objBundle.getString("android_signage_mode"));
	                        	}
	                        	catch(IllegalArgumentException e) {
	                        		// Failure leaves mode as it was initialized.
	                        		Log.e("Config Fetch", " signage_mode Error");
	                        	}
	                            mConfiguration.setAppSignageMode(mode);
	                        }

	                        if ( objBundle.has( "android_signage_mode_on_message" ) ) {
	                            mConfiguration.setAndroidSignageOnMessage(objBundle.getString("android_signage_mode_on_message"));
	                        }

	                        if ( objBundle.has( "android_signage_mode_off_message" ) ) {
	                            mConfiguration.setAndroidSignageOffMessage(objBundle.getString("android_signage_mode_off_message"));
	                        }
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						Log.e("Restart TV Fetch", "Error", e);
					}

					// Runs after the bundle, so it reads whatever provider server URL the
					// configuration holds at this point; fanart is the value parsed above, or 1.
					setImageServerURL(fanart);

					// restartHours is required and must be an integer JSON value: if absent, get
					// throws JSONException, and a string value fails the cast; either way the
					// earlier sections stay applied, since this is the last step.
					Integer restartHours = new Integer((Integer)json.get("restartHours"));

					// Only positive hours replace the configured value; 0 or a negative number
					// keeps the existing one.
					if (restartHours != null && restartHours.intValue() > 0) {
						mConfiguration.setRestartHours(restartHours);
					}


				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("Config Fetch", "Error");
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Config Fetch", "Error", e);
				} 			
			}
			else {
				System.out.println("Json Object is null");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e("Config", "Error", e);
		}

		// Always the constructor's Config object, filled as far as parsing got; null JSON returns
		// it untouched.
		return mConfiguration;
	}
	
	
	
	
	// Chooses the program image source from the fanart code.
	private void setImageServerURL(int fanart) {

        // Codes 1, 3 and 4 build on the provider server URL, 1 with an image path and 3 and 4 with
        // the same title-query path; 2 uses a fixed external address, and any other code leaves
        // the program image URL unchanged.
        if (fanart == 2) {
           mConfiguration.setProgramImageURL("http://epg-images.example/cgi-bin/epgicon-tms.cgi?s=");
        }
        else if (fanart == 3) {
        	System.out.println("Fan ART - Provider Server URL: "+mConfiguration.getProviderServerURL());
          mConfiguration.setProgramImageURL(mConfiguration.getProviderServerURL() + "/roviImage/?title=");
        }

        else if (fanart ==1) {
           mConfiguration.setProgramImageURL(mConfiguration.getProviderServerURL() + "/imdbImage/");
        }
        else if (fanart == 4) {
        	System.out.println("Fan ART - Provider Server URL: "+mConfiguration.getProviderServerURL());
           mConfiguration.setProgramImageURL(mConfiguration.getProviderServerURL() + "/roviImage/?title=");
        }
     }
	
    @Override
    protected void onPostExecute ( Config configuration ) {
    	System.out.println("Retrieving the System Configuration, onPostExecute...");
            
    	// Runs on the UI thread with the same object doInBackground returned.
    	mConfiguration = configuration;
    	
		try {
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.hide(mProgressFragment);           
			// commitAllowingStateLoss lets the hide go through even if the activity already saved
			// its state, where a plain commit would throw.
			ft.commitAllowingStateLoss();
         } 
         catch ( Exception ex ) {
        	try {
        		ex.printStackTrace();
        	}
        	catch ( Exception x ) {
        		System.out.println(x.getMessage());
        	}
         }
    }
}
