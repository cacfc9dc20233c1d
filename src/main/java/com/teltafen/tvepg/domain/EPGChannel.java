/*
 * Plain data holder for one channel's identity, stream details and logo, filled through setters
 * and read through getters with no checks or derived values. Every field starts null except
 * hasRestartTV, which starts false.
 */
package com.teltafen.tvepg.domain;

public class EPGChannel {

    private String channelID;
    private String logoURL;
    private String name;
    private String pgid;
    private String enc;
    private String streamer;
    private String menc;
    private String pid;
    private String sid;
    private String URL;
    /**
     * Per-channel flag set by whoever builds the object; nothing here consults the restart list or
     * hours kept in Config, so the two agree only if a caller copies one into the other.
     */
    private boolean hasRestartTV = false;

    public String getChannelID() {
        return channelID;
    }

    public String getName() {
        return name;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String url) {
        URL = url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public String getPgid() {
        return pgid;
    }

    public void setPgid(String pgid) {
        this.pgid = pgid;
    }

    public String getStreamer() {
        return streamer;
    }

    public void setStreamer(String streamer) {
        this.streamer = streamer;
    }

    public String getMenc() {
        return menc;
    }

    public void setMenc(String menc) {
        this.menc = menc;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getEnc() {
        return enc;
    }

    public void setEnc(String enc) {
        this.enc = enc;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public boolean hasRestartTV() {
        return hasRestartTV;
    }

    public void setHasRestartTV(boolean hasRestartTV) {
        this.hasRestartTV = hasRestartTV;
    }

}
