/*
 * Advertises this device over multicast DNS with JmDNS, discovers peers on two service types, and
 * starts the local command server. The constructor starts the Controller on port 9292 at once and
 * schedules setUp 10 ms later on the handler. setUp takes a Wi-Fi multicast lock and moves JmDNS
 * creation, listener setup and service registration to a new thread. Resolved peers go into both
 * the DeviceManager and the devices list, and removals delete them from both; other service types
 * get listeners that only log. stop tears all this down and expects setUp to have run, since the
 * lock is created there.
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
 * Is the ServiceTypeListener of its own JmDNS instance, so service types announced on the network
 * reach serviceTypeAdded.
 */
public class DNS implements ServiceTypeListener {
    /**
     * Holds the map built for the most recently resolved peer; each resolution replaces it with a
     * new map.
     */
    HashMap <String, String> mMap;


    DeviceManager deviceManager;
    Handler handler;

    /**
     * One map per resolved peer, with keys name and ip and at most one entry per service name. It
     * is read through getDeviceDetails and changed by the JmDNS listener callbacks.
     */
    ArrayList <HashMap<String,String>> devices;

    Activity activity;

    Controller controller;

    ControllerRegRemote controllerReg;


    static final String TAG = "DNS_MODULE";

    /**
     * Filled by setUp from the current Wi-Fi connection and null until then; shared by all
     * instances.
     */
    public static String SSID = null;

    /**
     * Volatile because setUp creates the instance on a background thread, while stop and the
     * listener callbacks read it from other threads.
     */
    private volatile javax.jmdns.JmDNS jmdns = null;
    private javax.jmdns.ServiceListener listener = null;
    private javax.jmdns.ServiceInfo serviceInfo;
    /**
     * Lets the Wi-Fi interface receive multicast packets while discovery runs; acquired in setUp
     * and released in stop.
     */
    WifiManager.MulticastLock lock;

    /**
     * TYPE is both registered and browsed; TYPE_IOS is only browsed.
     */
    private final String TYPE = "_fscdna._tcp.local.";
    private final String TYPE_IOS = "_fscdn._tcp.local.";

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public Controller getController() {
        return controller;
    }

    public ArrayList<HashMap <String, String>> getDeviceDetails() {
        return devices;
    }

    public DNS(Activity a) {
        deviceManager = new DeviceManager();
        // new Handler() binds to the looper of the constructing thread, so DNS must be created on
        // a thread that has one, such as the UI thread.
        handler = new Handler();

        devices  = new ArrayList<HashMap<String, String>>();


        final Activity act = a;
        activity = a;
        // setUp is posted 10 ms later, so the constructor returns before the multicast lock is
        // taken and before JmDNS exists.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                setUp(act);
            }
        }, 10);


        // With no non-loopback IPv4 address (getLocalIpAddress returns null) the server listens on loopback.
        InetAddress ip = getLocalIpAddress();
        // 9292 matches the port in the service record registered in setUp, so peers that resolve
        // this device reach the controller.
        controller = new Controller(ip != null ? ip.getHostAddress() : "127.0.0.1", 9292, act);
        controller.startServer();
    }

    private void setUp(Activity a) {
        WifiManager wifi = (WifiManager) (a.getApplicationContext()).getSystemService(Context.WIFI_SERVICE);


        InetAddress deviceIpAddress = getLocalIpAddress();

        lock = wifi.createMulticastLock("mylockthereturn");
        // With reference counting, each acquire needs its own release; stop releases once, for the
        // single acquire here.
        lock.setReferenceCounted(true);
        lock.acquire();
        try {
            if (!wifi.isWifiEnabled()) {
            }
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            // WifiInfo reports the SSID in double quotes when it decodes as UTF-8.
            SSID = wifiInfo.getSSID();
            if (SSID == null) {
            }

            // The JmDNS work below blocks on the network, so it runs on this thread, off the UI thread.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The inner Runnable is run directly, so all of its work happens on the new
                    // thread started below.
                    new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // StrictMode is relaxed for this thread only; JmDNS then binds to
                                // the first non-loopback IPv4 address from getLocalIpAddress.
                                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                                StrictMode.setThreadPolicy(policy);

                                jmdns = JmDNS.create(getLocalIpAddress());
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If creation fails, jmdns stays null and nothing is browsed or
                                // registered; stop then skips the JmDNS teardown.
                                return;
                            }

                            try {
                                jmdns.addServiceTypeListener(DNS.this);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            // Each browsed type gets its own myServiceListener, so peers of either
                            // type reach the device lists.
                            jmdns.addServiceListener(TYPE, listener = new myServiceListener());
                            jmdns.addServiceListener(TYPE_IOS, listener = new myServiceListener());

                            //device nickname

                            Map<String, String> map = new HashMap<String, String>();
                            // The device model is both the service instance name and the __k
                            // property, and __o is fixed to Android; serviceResolved reads the
                            // same two keys back from peers.
                            String name = Build.MODEL;
                            map.put("__k", name);
                            map.put("__o", "Android");

                            // The record advertises port 9292 with weight and priority 0.
                            serviceInfo = ServiceInfo.create(TYPE, name, 9292, 0, 0, map);

                            try {

                                jmdns.registerService(serviceInfo);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    }.run();
                }
            };
            new Thread(runnable).start();
        }
        catch (Exception e) {
            // Failures in the Wi-Fi calls before the thread starts are only logged; the lock stays
            // acquired.
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Walks every interface and its addresses in enumeration order and returns the first one that
     * is not loopback and whose text has no colon, which rules out IPv6; it returns null if none
     * qualifies or the interfaces cannot be read.
     */
    public static InetAddress getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.getHostAddress().toString().contains(":")) {
                        return inetAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("Exception", ex.toString());
        }
        return null;
    }

    /**
     * Undoes the setup in order: listener, registered services and the JmDNS instance, then the
     * command server, then the multicast lock.
     */
    public void stop() {
        if (jmdns != null) {
            if (listener != null) {
                jmdns.removeServiceListener(TYPE, listener);
                listener = null;
            }
            // Unregistering before close sends goodbye announcements, so peers can drop this
            // device's service.
            jmdns.unregisterAllServices();
            try {
                jmdns.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            jmdns = null;
        }
        controller.stopServer();
        // lock is created in the delayed setUp, so stop must not run before setUp has run.
        lock.release();
    }

    /**
     * Keeps the DeviceManager and the devices list in step with peers of the two browsed types.
     */
    class myServiceListener implements javax.jmdns.ServiceListener {

        @Override
        public void serviceResolved(javax.jmdns.ServiceEvent ev) {
            String additions = "";
            // Only the first address of a resolved service is used, and one with no address is
            // only logged; neither store is updated for it.
            if(ev.getInfo().getInetAddresses() != null && ev.getInfo().getInetAddresses().length > 0)
            {
                additions = ev.getInfo().getInetAddresses()[0].getHostAddress();

                Device dev = new Device(ev.getInfo().getName(), ev.getInfo().getInetAddresses()[0], ev.getInfo().getPort());

                String friendlyName = ev.getInfo().getPropertyString("__k");
                String deviceType = ev.getInfo().getPropertyString("__o");

                Log.d("DNS", "Device Type is;  " + deviceType);


                mMap = new HashMap<String, String>();
                mMap.put("name", ev.getInfo().getName());
                mMap.put("ip", additions);

                // This device's own IPv4 address is compared as text with the peer's first address
                // to leave this device out of devices; deviceManager still receives it below.
                InetAddress ipAddress = getLocalIpAddress();
                String hostIP = ipAddress != null ? ipAddress.getHostAddress() : null;

                //skip this device's own address
                if(additions.equals(hostIP))
                {
                }
                else
                {
                    // Any earlier entry with the same service name is removed first, so a peer
                    // that resolves again replaces its old entry instead of appearing twice.
                    for (Iterator<HashMap<String, String>> it = devices.iterator(); it.hasNext();) {
                        if (ev.getInfo().getName().equals(it.next().get("name"))) it.remove();
                    }
                    devices.add(mMap);

                }


                //set friendly name to identify easier android and iOS devices
                if(friendlyName != null) {
                    // The friendly name is set only when the peer publishes __k.
                    dev.setFriendlyName(friendlyName);
                }

                deviceManager.addDevice(dev);
                Log.d(TAG, deviceManager.getDeviceNames().toString());

            }
            Log.d(TAG, "Devices on ArrayList:  " + devices.size());
            Log.d(TAG, "Service resolved: " + ev.getInfo().getQualifiedName() + " port:" + ev.getInfo().getPort() + " " + additions);
        }

        @Override
        public void serviceRemoved(javax.jmdns.ServiceEvent ev) {
            // Removal goes by service name in both stores, matching how the entries were keyed
            // when resolved.
            deviceManager.remove(ev.getInfo().getName());
            for (Iterator<HashMap<String, String>> it = devices.iterator(); it.hasNext();) {
                if (ev.getInfo().getName().equals(it.next().get("name"))) it.remove();
            }
        }

        @Override
        public void serviceAdded(javax.jmdns.ServiceEvent event) {

            Log.d(TAG, "service added " + event.getName() + " type " + event.getType());
            // The added event carries only type and name; requestServiceInfo asks JmDNS to resolve
            // it with a 1 ms timeout, and the details arrive later through serviceResolved.
            jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
        }
    }


    /*This function prints all the TYPE that are found*/
    @Override
    public void serviceTypeAdded(ServiceEvent se) {
        // Called for service types announced on the network; each gets a listener that only logs.
        String type = se.getType();
        System.out.println("TYPE: " +type);
        ServiceInfo info = se.getInfo();
        // A type event carries no info.
        if (info != null) info.getPropertyString("__o");

        // These listeners only log and resolve; they never touch the device lists.
        jmdns.addServiceListener(type, new myLoggingServiceListener());

    }
    class myLoggingServiceListener implements javax.jmdns.ServiceListener {
        @Override
        public void serviceResolved(javax.jmdns.ServiceEvent ev) {
            String additions = "";
            if(ev.getInfo().getInetAddresses() != null && ev.getInfo().getInetAddresses().length > 0)
                additions = ev.getInfo().getInetAddresses()[0].getHostAddress();
            Log.d(TAG, "Service resolved: " + ev.getInfo().getQualifiedName() + " port:" + ev.getInfo().getPort() + " " + additions);
        }

        @Override
        public void serviceRemoved(javax.jmdns.ServiceEvent ev) {
            Log.d(TAG, "Service removed: " + ev.getName());
        }

        @Override
        public void serviceAdded(javax.jmdns.ServiceEvent event) {
            Log.d(TAG, "service added " + event.getName() + " type " + event.getType());
            // Resolving here lets serviceResolved log the address and port.
            jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
        }
    }

    @Override
    public void subTypeForServiceTypeAdded(ServiceEvent se) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The activity must implement Icontroller, or the cast throws ClassCastException.
     */
    public void notifyUser(String msg){
        ((Icontroller)activity).notifyUser(msg);
    }


}
