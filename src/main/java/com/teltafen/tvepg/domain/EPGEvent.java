/*
 * Holds one programme listing entry, filled either field by field through setters or in bulk from
 * a ProgramInfo. Start and end times are kept as strings and parsed back to long on each call to
 * getStartL, getEndL and isCurrent. Whatever setStart and setEnd receive must therefore be decimal
 * digits, or those calls throw.
 */
package com.teltafen.tvepg.domain;

import com.teltafen.datastructures.ProgramInfo;

public class EPGEvent {

	private String title;
    private String channelID;
    private String cat;
    private String npg;
    private String pgid;
    private String seriesid;
    private String pid;
    private String fr;
    private String description;
    private String epNo;
    private String start;
    private String end;
    private String pg;
    private String eventImageURL;
    /**
     * "N/A" survives only with the no-argument constructor; the ProgramInfo constructor overwrites
     * it with the channel name, even when that is null.
     */
    private String playingOnChannel = "N/A";
    private String ptyp;
    private String channelPID;
    private boolean hasRestartTV = false;
	private String epgid;

    public EPGEvent() {
    }

    /**
     * Copies title, description, times, image, rating, channel id and name, episode number,
     * channel PID and type. Category, pgid, series id, pid, fr, npg and epgid stay null, and
     * hasRestartTV stays false, until set.
     */
    public EPGEvent(ProgramInfo mProgramInfo) {
        this.title = mProgramInfo.getTitle();
        this.description = mProgramInfo.getDescription();
        // Wrapping in Long and calling toString yields plain decimal text, e.g. 5000 becomes
        // "5000", which getStartL and getEndL later parse back.
        this.start =  new Long(mProgramInfo.getStarttime()).toString();
        this.end =  new Long(mProgramInfo.getEndtime()).toString();
        this.eventImageURL = mProgramInfo.getProgramImageUrl();
        this.pg = mProgramInfo.getRating();
        this.channelID = mProgramInfo.getChannelID();
        this.playingOnChannel = mProgramInfo.getChannelName();
        this.epNo = mProgramInfo.getEpNo();
        this.channelPID = mProgramInfo.getChannelPID();
        this.ptyp = mProgramInfo.getpType();
    }


    public long getStartL() {
        // Parses on every call; a null or non-numeric start, as on a fresh no-argument instance,
        // throws NumberFormatException.
        return new Long(start);
    }

    public long getEndL() {
        return new Long(end);
    }

    public String getTitle() {
        return title;
    }

    public boolean isCurrent() {
        // Both ends are inclusive and are compared with System.currentTimeMillis, so start and end
        // must be epoch milliseconds. Example: start "1000", end "2000" and now 2000 gives true;
        // now 2001 gives false.
        long now = System.currentTimeMillis();
        return (now >= getStartL() && now <= getEndL());
    }

    public String getDescription() {
        return description;
    }

    public String getPlayingOnChannel() {
        return playingOnChannel;
    }

    public void setPlayingOnChannel(String playingOnChannel) {
        this.playingOnChannel = playingOnChannel;
    }

    public String getEventImageURL() {
        return eventImageURL;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEventImageURL(String eventImageURL) {
        this.eventImageURL = eventImageURL;
    }

    public String getNpg() {
        return npg;
    }

    public void setNpg(String npg) {
        this.npg = npg;
    }

    public String getPgid() {
        return pgid;
    }

    public void setPgid(String pgid) {
        this.pgid = pgid;
    }

    public String getSeriesid() {
        return seriesid;
    }

    public void setSeriesid(String seriesid) {
        this.seriesid = seriesid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getEpNo() {
        return epNo;
    }

    public void setEpNo(String epNo) {
        this.epNo = epNo;
    }

    public String getPg() {
        return pg;
    }

    public void setPg(String pg) {
        this.pg = pg;
    }

    public void setStart(String start) {
        this.start = start;
    }


    public void setEnd(String end) {
        this.end = end;
    }

    public String getPtyp() {
        return ptyp;
    }

    public void setPtyp(String ptyp) {
        this.ptyp = ptyp;
    }

    public String getFr() {
        return fr;
    }

    public void setFr(String fr) {
        this.fr = fr;
    }

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public String getChannelPID() {
        return channelPID;
    }

    public void setChannelPID(String channelPID) {
        this.channelPID = channelPID;
    }

    public boolean hasRestartTV() {
        return hasRestartTV;
    }

    public void setHasRestartTV(boolean hasRestartTV) {
        this.hasRestartTV = hasRestartTV;
    }

	public String getEpgid() {
		return epgid;
	}  
	
	public void setEpgid(String epgid) {
		this.epgid = epgid;
	}    
	
}
