/*
 * Represents one discovered peer and sends it remote-control commands as HTTP POSTs. Each send
 * method builds a small JSON body. sendCommand turns the command name into a URL from the Config
 * prefix, the peer's host name and its port, and connect posts it and returns the response text or
 * null. Every call blocks until the request finishes or fails.
 */
package com.teltafen.controller;

import android.util.Log;
import android.view.View;

import com.teltafen.tvepg.config.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    String name;
    String friendlyName;
    InetAddress address;
    int port;
    JSONArray apps;
    /**
     * sendSwipe's direction indexes this array, so only 0 to 3 are valid; any other value throws
     * ArrayIndexOutOfBoundsException before a request is sent.
     */
    static String[] swipes = {"swu", "swd", "swl", "swr"};

    public Device(String name, InetAddress address, int port) {
        this.name = name;
        this.address = address;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the service name when the peer advertised no __k property.
     */
    public String getFriendlyName() {
        if (friendlyName != null) {
            return friendlyName;
        } else {
            return name;
        }
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void sendHello() {
        try {
            JSONObject o = new JSONObject();
            o.put("mess", "Hello from " + getFriendlyName());
            sendCommand("msg", o);
        } catch (JSONException ex) {
            Logger.getLogger(Device.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void sendSwipe(View view, int direction) {
        try {
            // With no view, o stays null and the command is posted with no body at all.
            JSONObject o = null;
            if (view != null) {
                o = new JSONObject();
                o.put("v", view.getId());
            }
            String cmd = swipes[direction];
            sendCommand(cmd, o);
        } catch (JSONException ex) {
            Logger.getLogger(Device.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public void sendTap(View view, int x, int y) {
        try {
            // Unlike a swipe, a tap always sends a body, since x and y are added whether or not a
            // view is given.
            JSONObject o = new JSONObject();
            if (view != null) {
                o.put("v", view.getId());
            }
            o.put("x", x);
            o.put("y", y);
            sendCommand("tap", o);
        } catch (JSONException ex) {
            Logger.getLogger(Device.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void sendLongTap(View view, int x, int y) {
        try {
            JSONObject o = new JSONObject();
            if (view != null) {
                o = new JSONObject();
                o.put("v", view.getId());
            }
            o.put("x", x);
            o.put("y", y);
            sendCommand("ltap", o);
        } catch (JSONException ex) {
            Logger.getLogger(Device.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public String sendCommand(String command, JSONObject args) {
        String url = Config.getInstance().getUrlPrefix() + address.getHostName() + ":" + port + "/?cmd=" + command;
        return connect(url, args);
    }

    /**
     * Returns the response body, or null when there is no entity, when execute or reading throws,
     * or when encoding fails.
     */
    public String connect(String url, JSONObject bodyObject) {
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            if (bodyObject != null) {
                // The body is sent as UTF-8 bytes; an UnsupportedEncodingException from this is
                // caught by the outer handler.
                httppost.setEntity(new ByteArrayEntity(bodyObject.toString().getBytes("UTF8")));
            }
            try {
                HttpResponse response = httpclient.execute(httppost);
                Log.i("Got response status", response.getStatusLine().toString());
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    String ret = convertStreamToString(instream);
                    instream.close();
                    return ret;
                }
            } catch (Exception e) {
            }
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(Device.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Reads with the platform default charset and ends each line with a newline, so a body of a,
     * CRLF, b comes back as a, newline, b, newline; on a read error it keeps what was read.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
