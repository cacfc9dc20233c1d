/*
 * Downloads a JSON array of channel records over HTTP GET on a background thread and reports
 * through a Boolean whether it was read and walked. doInBackground takes the base URL from its
 * first parameter and passes it, with the uuid field, to getRequestConfigData. It then loops over
 * the returned array, reading each record's fields by key. getRequestConfigData does all network
 * and parsing work and turns every failure into null, so the result is false only when that call
 * yields null or the loop throws.
 */
package com.teltafen.tvepg.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveChannelsAsyncTask extends AsyncTask<String, Void, Boolean> {
	
	String uuid = "";
	
	@Override
	protected Boolean doInBackground(String... params) {
		
		boolean result = false;
		
		// Callers must pass the base URL as the first execute argument; with no arguments
		// params[0] throws before any request is made.
		JSONArray theJSONArray = getRequestConfigData(params[0], uuid);
		   
		if (theJSONArray != null)  {
	        try {
	            // An empty array skips the loop and still gives true.
	            for (int i = 0; i < theJSONArray.length(); i++) {
	                // optJSONObject returns null for an element that is not an object, and the
	                // call on the next line then throws into the catch, making the result false.
	                JSONObject c = theJSONArray.optJSONObject(i);
                    
    				c.optString("id");               
                    c.optString("sid");                    
                    c.optString ( "pgid");                    
                    c.optString ( "streamer");                    
                    c.optString ( "menc");                    
                    c.optString ( "name");                    
                    c.optString ( "pid");                    
                    c.optString ( "url");                
                    c.optString ( "enc");                

	            }
	            // Reached only after every element was visited without an exception.
	            result = true;
	        } catch (Exception e) {  
	            e.printStackTrace();
				Log.e("CHANNELS ASYNCTASK", "Error", e);
	        }
		}	 		
		
		return result;		
	}
	
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
	
	/**
	 * Returns the parsed array only for a 200 response with a non-null, non-empty body that parses
	 * as a JSON array; every other outcome, network errors included, is logged and returns null.
	 */
	public JSONArray getRequestConfigData(String url, String uuid) {
		InputStream is = null;
        JSONArray theJsonArray = null;
               	        
       	System.out.println("postRequestConfigData "+url+"?"+uuid);
	       
        HttpParams httpParams = new BasicHttpParams();
        HttpClient httpclient = new DefaultHttpClient(httpParams);
        // The query is built by plain concatenation, so uuid is sent exactly as given, without
        // escaping.
        HttpGet httpget = new HttpGet(url + "?" + uuid);       
	         
        HttpResponse httpResponse;
    
		try {
			httpResponse = httpclient.execute(httpget);
			
	        StatusLine statusLine = httpResponse.getStatusLine();
	        int statusCode = statusLine.getStatusCode();
	        
	        if (statusCode == 200) {	        
		        HttpEntity httpEntity = httpResponse.getEntity();
		    
			    if (httpEntity != null) {
			    	
					try {	
				    	is = httpEntity.getContent();
                        Log.d ( "RetrieveConfig", "RetrieveConfig Result -> " + statusCode);
	                
	                    // Bytes are decoded as ISO-8859-1 and each line is rejoined with a
	                    // newline, so the parsed text keeps the body's line structure; the 16-char
	                    // buffer only sets the read chunk size.
	                    BufferedReader reader = new BufferedReader (
	                            new InputStreamReader(is, "iso-8859-1"), 16);
	                    StringBuilder sb = new StringBuilder();
	                    String line = null;
	                    while ((line = reader.readLine()) != null) {
	                        sb.append(line + "\n");
	                    }
	                
	                    reader.close();
	              
	                    if (is != null) {
	                        is.close();
	                    }
	                
	                    String strJson = sb.toString();
	                      
	                    if (strJson == null || strJson.isEmpty()) {
	                        Log.d ( "getJSONArrayFromUrl::Error Converting to Json: ", strJson);
	                    }
						else {
							// A body holding a JSON object rather than an array throws
							// JSONException here and is logged as a parse error.
							theJsonArray = new JSONArray ( strJson );
							return theJsonArray;
	                    }
					} catch (JSONException e) {
	                    Log.e ( "getJSONArrayFromUrl", "Error parsing data " + e.toString());
	                } catch (Exception e) {
	                    Log.e ( "getJSONArrayFromUrl","Error converting result " + e.toString() );
	                }
			    }
		    }
		    else {				
				Log.d("RetrieveConfig", "RetrieveConfig JSON HTTP ERROR REQUEST Result -> " + statusCode);
		    }
	    
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		// Still null on every path that did not return at the parse step.
		return theJsonArray;
	}

    @Override
    protected void onPostExecute ( Boolean result ) {
    	if (result) {

    	}
    }
}
