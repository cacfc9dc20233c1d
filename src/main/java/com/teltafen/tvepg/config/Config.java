/*
 * Keeps one process-wide, lazily created set of settings that other code reads and writes through
 * plain getters and setters. It holds channel lists for restart and MPD playback, an
 * alias-to-actual channel map, server endpoints and ports, emergency alert options, seek and
 * bitrate values, device identity, and idle or signage texts. Every caller reaches the same object
 * through getInstance, so a value set anywhere is seen by every later reader. Beyond storage, the
 * only logic is list membership checks, a restart availability test that combines the restart list
 * with the restart hours, and forward and reverse lookups over the alias map.
 */
package com.teltafen.tvepg.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Configuration as a singleton.
 * 
 */
public class Config {

    /** Singleton */
    private static Config configuration = null;

    /**
     * Channel ids that isRestartChannel matches against; hasRestartTV also needs this list to be
     * non-empty.
     */
    private ArrayList<String> restartChannelList = new ArrayList<String>();
    /**
     * Channel ids that isMPDChannel matches against, kept apart from the restart list, so one id
     * may sit in both or neither.
     */
    private ArrayList<String> mpdChannelList = new ArrayList<String>();

    /**
     * Maps an alias key to an actual channel id; getAliasedChannel reads it key to value, and
     * getAliasedChannelFromActual scans it value to key.
     */
    private HashMap<String, String> aliasedChannelList = new HashMap<String, String>();
    
    /**
     * restartHours starts at 0, so hasRestartTV stays false until a positive value is set,
     * whatever the restart list holds.
     */
    private int fanArt = 1, restartHours = 0, epgDuration = 24;
    private String providerServerURL, programImageURL;
    private boolean hasVOD = false;

    // Logging
    private String logServerIP = null;
    private int logServerPort = 8080;

    // EAS
    private String EAS_address = null;
    private int EAS_port = 1988;
    private boolean EAS_playvideo = false;
    private String EAS_title = "Emergency Alert System";
    private int EAS_fips = 12345;

    // stbProxy
    private String stbProxyIP = null;
    private int stbProxyPort = -1;

    // other transport parameters
    private int ffwSeconds = 30;
    private int rwdSeconds = 30;
    private int maxInitialBitrate = 70000;

    private String urlPrefix = "http://";

    private String macAddress = null;
    private String stbSerialNo = null;
    private String stbID = null;
    
    private String widevineLicenseUrl = null;
    
    private int androidIdleTimeout = 240;
    
    public enum SignageMode {
        force_on,
        force_off,
        default_on,
        default_off
    };
    
    private int androidIdleCountdownSecs = 30;
    private String androidIdleTitle = "Idle App";
    private String androidIdleMessage = "Your App will soon turn off. Press Ok to keep it on.";
    private String androidSignageOnMessage = "The Set Top Box Signage Mode is On";
    private String androidSignageOffMessage = "The Set Top Box Signage Mode is Off";

    // this is read only for now.
    private SignageMode appSignageMode = SignageMode.default_off;
    
    public String getStbID() {
        return stbID;
    }

    public void setStbID(String stbID) {
        this.stbID = stbID;
    }
    

    /** Private constructor */
    private Config() {
    }

    /** Gets you a single instance always */
    public static synchronized Config getInstance() {
        // The method is synchronized on the class, so two threads that call it first at the same
        // moment still get a single instance; later calls only return the stored one.
        if (configuration == null) {
            configuration = new Config();
        }
        return configuration;
    }

    /** check if it is a restart channel */
    public boolean isRestartChannel(String pgid){
        // Membership uses String.equals on each entry, so the id must match exactly, case
        // included; a null pgid matches only if the list itself holds null.
        return getRestartChannelList().contains(pgid);
    }

    public boolean isMPDChannel(String pgid){
        return getMpdChannelList().contains(pgid);
    }
    
    /**
     * Returns the live list rather than a copy, so a caller that adds or removes ids changes what
     * isRestartChannel and hasRestartTV see.
     */
    public ArrayList<String> getRestartChannelList() {
        return restartChannelList;
    }

    /**
     * Stores the caller's list by reference; passing null makes isRestartChannel and hasRestartTV
     * throw on their next call.
     */
    public void setRestartChannelList(ArrayList<String> restartChannelList) {
        this.restartChannelList = restartChannelList;
    }

    public boolean hasRestartTV() {
        // if we have hours, and channels - we have restart..
        if (restartChannelList.isEmpty() || restartHours <= 0) return false;
        return true;
    }


    public int getFanArt() {
        return fanArt;
    }

    public void setFanArt(int fanArt) {
        this.fanArt = fanArt;
    }


    public String getProviderServerURL() {
        return providerServerURL;
    }

    public void setProviderServerURL(String providerServerURL) {
        this.providerServerURL = providerServerURL;
    }

    public String getProgramImageURL() {
        return programImageURL;
    }

    public void setProgramImageURL(String programImageURL) {
        this.programImageURL = programImageURL;
    }

    public int getRestartHours() {
        return restartHours;
    }

    /**
     * No range check is made here; zero or a negative value turns hasRestartTV off.
     */
    public void setRestartHours(int restartHours) {
        this.restartHours = restartHours;
    }

    public boolean hasVOD() {
        return hasVOD;
    }

    public void setHasVOD(boolean hasVOD) {
        this.hasVOD = hasVOD;
    }

    public String getLogServerIP() {
        return logServerIP;
    }

    public void setLogServerIP(String logServerIP) {
        this.logServerIP = logServerIP;
    }

    public int getLogServerPort() {
        return logServerPort;
    }

    public void setLogServerPort(int logServerPort) {
        this.logServerPort = logServerPort;
    }

    public String getEAS_address() {
        return this.EAS_address;
    }

    public void setEAS_address(String EAS_address) {
        this.EAS_address = EAS_address;
    }

    public int getEAS_port() {
        return EAS_port;
    }

    public void setEAS_port(int EAS_port) {
        this.EAS_port = EAS_port;
    }

    public boolean isEAS_playvideo() {
        return EAS_playvideo;
    }

    public void setEAS_playvideo(boolean EAS_playvideo) {
        this.EAS_playvideo = EAS_playvideo;
    }

    public int getEAS_fips() {
        return EAS_fips;
    }

    public void setEAS_fips(int EAS_fips) {
        this.EAS_fips = EAS_fips;
    }

    public int getFfwSeconds() {
        return ffwSeconds;
    }

    public void setFfwSeconds(int ffwSeconds) {
        this.ffwSeconds = ffwSeconds;
    }

    public int getRwdSeconds() {
        return rwdSeconds;
    }

    public void setRwdSeconds(int rwdSeconds) {
        this.rwdSeconds = rwdSeconds;
    }

    public int getMaxInitialBitrate() {
        return maxInitialBitrate;
    }

    public void setMaxInitialBitrate(int maxInitialBitrate) {
        this.maxInitialBitrate = maxInitialBitrate;
    }

    public int getEpgDuration() {
        return epgDuration;
    }

    public void setEpgDuration(int epgDuration) {
        this.epgDuration = epgDuration;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public String getStbProxyIP() {
        return stbProxyIP;
    }

    public void setStbProxyIP(String stbProxyIP) {
        this.stbProxyIP = stbProxyIP;
    }

    public int getStbProxyPort() {
        return stbProxyPort;
    }

    public void setStbProxyPort(int stbProxyPort) {
        this.stbProxyPort = stbProxyPort;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getStbSerialNo() {
        return this.stbSerialNo;
    }

    public void setStbSerialNo(String stbSerialNo) {
        this.stbSerialNo = stbSerialNo;
    }

    public String getWidevineLicenseUrl() {
        return widevineLicenseUrl;
    }

    public void setWidevineLicenseUrl(String widevineLicenseUrl) {
        this.widevineLicenseUrl = widevineLicenseUrl;
    }

    public ArrayList<String> getMpdChannelList() {
        return mpdChannelList;
    }

    /**
     * Same by-reference rule as the restart list: null here makes isMPDChannel throw.
     */
    public void setMpdChannelList(ArrayList<String> mpdChannelList) {
        this.mpdChannelList = mpdChannelList;
    }

    public HashMap<String, String> getAliasedChannelList() {
        return this.aliasedChannelList;
    }

    /**
     * Stored by reference, so later changes to the caller's map show up in both alias lookups; a
     * null map makes both of them fail.
     */
    public void setAliasedChannelList(HashMap<String, String> aliasedChannelList) {
        this.aliasedChannelList = aliasedChannelList;
    }


    public String getAliasedChannel(String alias) {
        // The map is read twice, once for the log line and once for the result; an unknown alias
        // prints null and returns null.
        System.out.println("getAliased Channel: " + aliasedChannelList.get(alias));
        return this.aliasedChannelList.get(alias);
    }

    /**
     * Reverse of getAliasedChannel: walks the entries and returns the key of the first one whose
     * value equals actualChannelID, or null if none does. When several aliases point at one actual
     * id, which key is returned depends on HashMap iteration order, which is unspecified.
     */
    public String getAliasedChannelFromActual(String actualChannelID) {
        try {
            Set entries = this.aliasedChannelList.entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry actualApplianceChannel = (Map.Entry) iterator.next();
                String appChannel = (String) actualApplianceChannel.getKey();
                String actualChannel = (String) actualApplianceChannel.getValue();

                // equals is called on the stored value, so a null value in the map throws here;
                // the catch then returns null, and entries not yet visited are never checked.
                if (actualChannel.equals(actualChannelID)) {
                    System.out.println("getAliasedChannelFromActual Channel: " + actualChannelID + " --> " + appChannel);
                    return appChannel;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getAndroidIdleTimeout() {
        return androidIdleTimeout;
    }

    public void setAndroidIdleTimeout(int androidIdleTimeout) {
        this.androidIdleTimeout = androidIdleTimeout;
    }

    public SignageMode getAppSignageMode() {
        return SignageMode.default_off;
    }

    public void setAppSignageMode(SignageMode appSignageMode) {
        this.appSignageMode = appSignageMode;
    }

    public int getAndroidIdleCountdownSecs() {
        return androidIdleCountdownSecs;
    }

    public void setAndroidIdleCountdownSecs(int androidIdleCountdownSecs) {
        this.androidIdleCountdownSecs = androidIdleCountdownSecs;
    }

    public String getAndroidIdleTitle() {
        return androidIdleTitle;
    }

    public void setAndroidIdleTitle(String androidIdleTitle) {
        this.androidIdleTitle = androidIdleTitle;
    }

    public String getAndroidIdleMessage() {
        return androidIdleMessage;
    }

    public void setAndroidIdleMessage(String androidIdleMessage) {
        this.androidIdleMessage = androidIdleMessage;
    }

    public String getAndroidSignageOnMessage() {
        return androidSignageOnMessage;
    }

    public void setAndroidSignageOnMessage(String androidSignageOnMessage) {
        this.androidSignageOnMessage = androidSignageOnMessage;
    }

    public String getAndroidSignageOffMessage() {
        return androidSignageOffMessage;
    }

    public void setAndroidSignageOffMessage(String androidSignageOffMessage) {
        this.androidSignageOffMessage = androidSignageOffMessage;
    }

    public String getEAS_title() {
        return EAS_title;
    }

    public void setEAS_title(String eAS_title) {
        EAS_title = eAS_title;
    }


}
