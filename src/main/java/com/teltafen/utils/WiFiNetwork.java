package com.teltafen.utils;

import android.net.wifi.ScanResult;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class to hold Wi-Fi network information.
 */
public class WiFiNetwork {

    /**
     * Signal bounds in dBm. Anything at -55 or stronger counts as full strength, and anything
     * below -100 counts as none.
     */
    private final static int MAX_POWER = -55, MIN_POWER = -100;
    /**
     * The constant is 1/45, a scale for the 45 dB span between the two bounds.
     */
    private final static float POWER_CONVERSION = 1f / (MAX_POWER - MIN_POWER);

    public enum Security {
        NONE,
        WEP,
        WPA,
        WPA2,
        EAP
    }

    private String ssid;
    private String bssid;
    private String capabilities;
    private int signal;
    private Security security;

    /**
     * Class constructor
     *
     * @param scanResult Scan result describing the network.
     */
    public WiFiNetwork(ScanResult scanResult) {
        // store relevant details
        ssid = scanResult.SSID;
        bssid = scanResult.BSSID;
        capabilities = scanResult.capabilities;
        signal = scanResult.level;

        parseCapabilities();
    }

    /**
     * Class constructor, constructs the object using the supplied data input stream.
     *
     * @param in Data input stream with Wi-Fi network object data.
     * @throws IOException If something goes wrong.
     */
    public WiFiNetwork(DataInputStream in) throws IOException {

        // Fields must be read in the same order, and with the same types, that serialize writes
        // them.
        ssid = in.readUTF();
        bssid = in.readUTF();
        capabilities = in.readUTF();
        signal = in.readInt();

        parseCapabilities();
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isSecure() {
        return security != Security.NONE;
    }

    public Security getSecurity() {
        return security;
    }

    /**
     * Maps the signal onto 0..levels-1. For example, -70 dBm with 5 levels gives (30 * 1/45 * 4) =
     * 2.67, truncated to 2.
     */
    public int getSignalLevel(int levels) {
        if (signal < MIN_POWER) {
            return 0;
        } else if (signal > MAX_POWER) {
            return levels - 1;
        } else {
            // The +100 equals -MIN_POWER and shifts the range to 0..45 before scaling.
            return (int) ((signal + 100) * POWER_CONVERSION * (levels - 1));
        }
    }

    /**
     * Serialises the object into the supplied data output stream.
     *
     * @param out Data output stream to write to.
     * @throws IOException If something goes wrong.
     */
    public void serialize(DataOutputStream out) throws IOException {
        out.writeUTF(ssid);
        out.writeUTF(bssid);
        out.writeUTF(capabilities);
        out.writeInt(signal);
    }

    /**
     * Serialises the object into the supplied lockable data output stream.
     *
     * @param out Lockable data output stream to write to.
     * @throws IOException If something goes wrong.
     */
    public void serialize(LockableDataOutputStream out) throws IOException, InterruptedException {
        // Same field order as the DataOutputStream overload. Both must stay in step with the
        // stream constructor.
        out.writeUTF(ssid);
        out.writeUTF(bssid);
        out.writeUTF(capabilities);
        out.writeInt(signal);
    }

    /**
     * The order of the checks matters. A result listing both EAP and WPA2-PSK is classed as EAP.
     * "WPA2-PSK" is tested before "WPA-PSK" so that WPA2 networks get their own value. A
     * capabilities string with no match, including an empty one, gives NONE.
     */
    private void parseCapabilities() {

        if (capabilities.contains("EAP")) {
            security = Security.EAP;
        } else if (capabilities.contains("WPA2-PSK")) {
            security = Security.WPA2;
        } else if (capabilities.contains("WPA-PSK")) {
            security = Security.WPA;
        } else if (capabilities.contains("WEP")) {
            security = Security.WEP;
        } else {
            security = Security.NONE;
        }
    }

    @Override
    public String toString() {
        return ssid;
    }
}
