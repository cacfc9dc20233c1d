/*
 * Holds discovered devices keyed by service name, so adding a device with an existing name
 * replaces it. It also keeps an optional current selection that callers set by name and clear
 * explicitly.
 */
package com.teltafen.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DeviceManager {

    HashMap<String, Device> devices = new HashMap<String, Device>();
    Device currentDevice;

    public DeviceManager() {
    }

    public void addDevice(Device device) {
        devices.put(device.getName(), device);
    }

    public void remove(String deviceName) {
        devices.remove(deviceName);
    }

    /**
     * Order follows HashMap iteration, so it is unspecified.
     */
    public ArrayList<String> getDeviceNames() {
        ArrayList<String> ret = new ArrayList<String>();
        Iterator<String> iter = devices.keySet().iterator();
        while (iter.hasNext()) {
            ret.add(devices.get(iter.next()).getFriendlyName());
        }
        return ret;
    }

    /**
     * An unknown name sets the selection to null; lookup uses the service name, not the friendly
     * name that getDeviceNames lists.
     */
    public void selectDevice(String deviceName) {
        currentDevice = devices.get(deviceName);
    }

    public void clearCurrentDevice() {
        currentDevice = null;
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }

}
