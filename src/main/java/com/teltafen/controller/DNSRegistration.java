/*
 * Advertises this device over multicast DNS and discovers peers. The constructor starts a
 * ControllerRegRemote server on port 9292 and schedules setUp. setUp takes a Wi-Fi multicast lock
 * and, on a background thread, creates JmDNS, registers a _fscdna._tcp service on that same port
 * and attaches listeners. Resolved peers of the two watched types become Device objects in
 * deviceManager and name/ip maps in devices, both keyed by service name, and removals delete from
 * both; every other discovered type gets a listener that only logs. stop tears this down and
 * relies on setUp having run, since the lock is only assigned there.
 */
package com.teltafen.controller;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

/**
 * This class uses JmDNS to make available this service by registering a
 * _fscdna._tcp service. It also listens for services of the _fscdna._tcp and
 * _fscdn._tcp types and creates a Device object for each one it resolves.
 * Any other service type that shows up is listened for and only logged.
 */
public class DNSRegistration implements ServiceTypeListener {

    static final String TAG = "DNS_MODULE";
    /**
     * The two service types whose resolved instances become Device objects; TYPE is also the type
     * this device registers itself under.
     */
    private final String TYPE = "_fscdna._tcp.local.";
    private final String TYPE_IOS = "_fscdn._tcp.local.";

    private ServiceInfo serviceInfo;

    /**
     * Set by setUp from the Wi-Fi connection info and stays null until setUp has run.
     */
    public static String SSID = null;
    /**
     * Written on the background thread started in setUp and read by stop and the listener
     * callbacks, hence volatile.
     */
    private volatile JmDNS jmdns = null;
    private ServiceListener listener = null;
    /**
     * Acquired in setUp and released in stop; it is reference counted, so each acquire needs its
     * matching release.
     */
    WifiManager.MulticastLock lock;
    DeviceManager deviceManager = new DeviceManager();
    ControllerRegRemote controllerReg;
    Activity activity;
    Controller controller;
    /**
     * Created on the constructing thread, so the constructor must run on a thread with a Looper,
     * and setUp later runs on that same thread.
     */
    Handler handler = new Handler();
     /**
      * One name/ip map per resolved peer, kept in step with deviceManager; getDeviceDetails hands
      * out this same list, which listener callbacks keep changing.
      */
     ArrayList<HashMap<String, String>> devices = new ArrayList<>();
    HashMap<String, String> mMap;

 public DeviceManager getDeviceManager() {
        return deviceManager;
    }
     public ArrayList<HashMap<String, String>> getDeviceDetails() {
             return devices;
        }

    /**
     * setUp is posted 10 ms later, so the server below starts first and JmDNS setup happens only
     * after the constructor returns.
     */
    public DNSRegistration(Activity a) {
        final Activity act = a;
        activity = a;
        final Runnable r = new Runnable() {

            @Override
            public void run() {
                setUp(act);
            }
        };
        handler.postDelayed(r, 10);
        // With no non-loopback IPv4 address (getLocalIpAddress returns null) the server listens on loopback.
        InetAddress ip = getLocalIpAddress();
        // Port 9292 is the same port advertised in the service info, so peers that resolve this
        // service reach this server.
        controllerReg = new ControllerRegRemote(ip != null ? ip.getHostAddress() : "127.0.0.1", 9292, a);
        controllerReg.startServer();
    }

    private void setUp(Activity a) {
        WifiManager wifi = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        getLocalIpAddress();

        // Android Wi-Fi drops multicast packets unless a multicast lock is held, and mDNS
        // discovery depends on receiving them.
        lock = wifi.createMulticastLock("mylockthereturn");
        lock.setReferenceCounted(true);
        lock.acquire();
        try {
            if (!wifi.isWifiEnabled()) {
            }

            WifiInfo wifiInfo = wifi.getConnectionInfo();
            SSID = wifiInfo.getSSID();
            if (SSID == null) {
            }

            // The JmDNS work below blocks on the network, so it runs on this thread, off the UI thread.
            Runnable r = new Runnable() {
                @Override
                public void run() {

                    // This inner Runnable is run directly, not posted, so it executes on the
                    // thread started below.
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Allowing all operations lets JmDNS.create and registration do
                                // network work on this thread without a StrictMode violation.
                                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                                StrictMode.setThreadPolicy(policy);
                                // Create the JmDNS object
                                jmdns = JmDNS.create(getLocalIpAddress());
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Returning here leaves jmdns null, which makes stop skip the
                                // JmDNS teardown.
                                return;
                            }
                    // Listen for all service types so that we can list all services in our LAN

                            try {
                                // Every type seen on the network, including the two watched below,
                                // is reported to serviceTypeAdded, which adds a logging listener
                                // for it.
                                jmdns.addServiceTypeListener(DNSRegistration.this);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                    // Add our service listeners
                            jmdns.addServiceListener(TYPE, listener = new myServiceListener());
                            jmdns.addServiceListener(TYPE_IOS, listener = new myServiceListener());

            // Create the service info object
                            Map<String, String> map = new HashMap<String, String>();
                            String model = Build.MODEL;
                            // Peers read these same keys back: __k becomes a Device's friendly
                            // name and __o is logged as its device type.
                            map.put("__k", model);
                            map.put("__o", "Android");

                            // The instance name is the model, on port 9292 where
                            // ControllerRegRemote listens, with weight and priority both 0.
                            serviceInfo = ServiceInfo.create(TYPE, model, 9292, 0, 0, map);
                            // Register the service with JmDNS
                            try {
                                jmdns.registerService(serviceInfo);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }}.run();
                }
            };
            Thread thread = new Thread(r);
            thread.start();

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

    }

    /**
     * Returns the first non-loopback address whose text has no colon, which picks IPv4 over IPv6;
     * interface order decides among several. Returns null when none match or when enumeration
     * throws SocketException.
     */
    public static InetAddress getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            for (; en.hasMoreElements();) {

                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String s = inetAddress.getHostAddress().toString();
                        if (!s.contains(":")) {
                            return inetAddress;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("Exception", ex.toString());
        }
        return null;
    }

    /**
     * The listener is removed before services are unregistered and JmDNS is closed. jmdns is then
     * nulled so later checks see it as gone, and the server and multicast lock are released last.
     */
    public void stop() {
        if (jmdns != null) {
            if (listener != null) {
                jmdns.removeServiceListener(TYPE, listener);
                listener = null;
            }
            jmdns.unregisterAllServices();
            try {
                jmdns.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            jmdns = null;
        }
        controllerReg.stopServer();
        lock.release();
    }

    @Override
    public void serviceTypeAdded(ServiceEvent event) {

        String type = event.getType();
        event.getName();
        System.out.println("TYPE: " + type);
        // A type event carries no info; this result is thrown away.
        if (event.getInfo() != null) event.getInfo().getPropertyString("__o");

        jmdns.addServiceListener(type, new myLoggingServiceListener());
    }

    class myLoggingServiceListener implements ServiceListener {

        @Override
        public void serviceResolved(ServiceEvent ev) {
            String targetInfos = "";
            if ((ev.getInfo().getInetAddresses() != null) && (ev.getInfo().getInetAddresses().length > 0)) {
                targetInfos = ev.getInfo().getInetAddresses()[0].getHostAddress();
            }

            Log.d(TAG, "Service resolved: " + ev.getInfo().getQualifiedName() + " port:" + ev.getInfo().getPort() + " " + targetInfos);
        }

        @Override
        public void serviceRemoved(ServiceEvent ev) {
            Log.d(TAG, "Service removed: " + ev.getName());

        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            Log.d(TAG, "service added " + event.getName() + " type " + event.getType());
            // A 1 ms timeout makes this return at once; the resolved info arrives later through
            // serviceResolved.
            jmdns.requestServiceInfo(event.getType(), event.getName(), 1);

        }

    }

    class myServiceListener implements ServiceListener {

        @Override
        public void serviceResolved(ServiceEvent ev) {
            String targetInfos = "";
            if ((ev.getInfo().getInetAddresses() != null) && (ev.getInfo().getInetAddresses().length > 0)) {
                targetInfos = ev.getInfo().getInetAddresses()[0].getHostAddress();

            Device dev = new Device(ev.getInfo().getName(), ev.getInfo().getInetAddresses()[0], ev.getInfo().getPort());
            String friendlyName = ev.getInfo().getPropertyString("__k");
            String deviceType = ev.getInfo().getPropertyString("__o");
            Log.d("DNS", "Device Type is;  " + deviceType);
            Log.d("DNS", "Device getPropertyString;  " + friendlyName);
                mMap = new HashMap<>();
                mMap.put("name", ev.getInfo().getName());
                mMap.put("ip", targetInfos);

            // A service resolved again replaces its entry, as deviceManager keys by name.
            for (Iterator<HashMap<String, String>> it = devices.iterator(); it.hasNext();) {
                // Example: if Pixel is resolved again at a new address, its old map is dropped
                // here and the new one appended, so devices holds one entry per name, matching
                // deviceManager.
                if (ev.getInfo().getName().equals(it.next().get("name"))) it.remove();
            }
            devices.add(mMap);
            if (friendlyName != null) {
                dev.setFriendlyName(friendlyName);
            }
            deviceManager.addDevice(dev);
            Log.d(TAG, deviceManager.getDeviceNames().toString());

            }
            Log.d(TAG, "Devices on ArrayList:  " + devices.size());

            Log.d(TAG, "Service resolved: " + ev.getInfo().getQualifiedName() + " port:" + ev.getInfo().getPort() + " " + targetInfos);

        }

        @Override
        public void serviceRemoved(ServiceEvent ev) {
            // Removes by service name from both collections so they stay in step.
            deviceManager.remove(ev.getInfo().getName());
            for (Iterator<HashMap<String, String>> it = devices.iterator(); it.hasNext();) {
                if (ev.getInfo().getName().equals(it.next().get("name"))) it.remove();
            }
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            Log.d(TAG, "service added " + event.getName() + " type " + event.getType());
            jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
        }

    }

    @Override
    public void subTypeForServiceTypeAdded(ServiceEvent se) {
        // Any subtype event makes this throw on the JmDNS thread that delivers it.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The Activity given to the constructor must implement Icontroller, or this cast throws
     * ClassCastException.
     */
    public void notifyUser(String notification){
        ((Icontroller)activity).notifyUser(notification);
    }
}
