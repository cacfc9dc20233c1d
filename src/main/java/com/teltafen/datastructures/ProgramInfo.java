/*
 * Serializable holder for one programme-guide entry. It stores identifiers for the programme,
 * channel, series and guide entry, display text, image URLs, and a start and end time. The getters
 * and setters store and return values unchanged. The one computed value is getDetails, which turns
 * the two times into a short time-range label, writes it into the details field and returns it,
 * overwriting the field on every call.
 */
package com.teltafen.datastructures;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProgramInfo implements Serializable {

    /**
     * Java serialization compares this number when reading an object back; changing it makes bytes
     * written with the old value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 2L;

    /**
     * program Details
     */
    private String programID = null;
    private String channelID = null;
    private String seriesID = null;
    /**
     * Title, description and rating start as the literal "N/A", so their getters return that
     * placeholder rather than null until a setter runs; the setters store whatever they are given,
     * null included.
     */
    private String title = "N/A";
    private String description = "N/A";
    private String rating = "N/A";
    /**
     * -1 marks a time as not set, and getDetails checks both for it before formatting; set values
     * are read as milliseconds since the epoch through new Date(long).
     */
    private long starttime = -1L;
    private long endtime = -1L;
    private String programImageUrl = null;
    private String providerImageUrl = null;

    /**
     * channel Details
     */
    private String channelNumber = "";
    /**
     * Channel number and name default to the empty string, unlike the "N/A" or null defaults of
     * the other text fields.
     */
    private String channelName = "";

    private String epNo = null;
    private String pgID = "N/A";
    private String streamer = "N/A";
    private String pType = "N/A";

    /**
     * formatted details
     */
    private String details = null;

    private String thumbnail = null;

    private String channelPID = null;

    private String epgID = null;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;

    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;

    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;

    }

    public long getStarttime() {
        return starttime;
    }

    public void setStarttime(long starttime) {
        this.starttime = starttime;

    }

    public long getEndtime() {
        return endtime;
    }

    public void setEndtime(long endtime) {
        this.endtime = endtime;
    }

    public String getProgramImageUrl() {
        return programImageUrl;
    }

    public void setProgramImageUrl(String programImageUrl) {
        this.programImageUrl = programImageUrl;
    }

    public String getProviderImageUrl() {
        return providerImageUrl;
    }

    public void setProviderImageUrl(String providerImageUrl) {
        this.providerImageUrl = providerImageUrl;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getEpNo() {
        return epNo;
    }

    public void setEpNo(String epNo) {
        this.epNo = epNo;
    }

    public String getProgramID() {
        return programID;
    }

    public void setProgramID(String programID) {
        this.programID = programID;
    }

    public String getPgID() {
        return pgID;
    }

    public void setPgID(String pgID) {
        this.pgID = pgID;
    }

    public String getStreamer() {
        return streamer;
    }

    public void setStreamer(String streamer) {
        this.streamer = streamer;
    }

    public String getpType() {
        return pType;
    }

    public void setpType(String pType) {
        this.pType = pType;
    }

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public String getSeriesID() {
        return seriesID;
    }

    public void setSeriesID(String seriesID) {
        this.seriesID = seriesID;
    }


    /**
     * The label is rebuilt on each call rather than kept in step by the setters, so new start or
     * end times show up on the next call.
     */
    public String getDetails() {
        try {

            // Both patterns begin with a space; the start shows month/day plus 12-hour time with
            // an AM/PM marker, the end only the time, each in the device's default time zone and
            // locale. New formatters per call keep them unshared, since SimpleDateFormat is not
            // thread-safe.
            SimpleDateFormat startformatter = new SimpleDateFormat(" M/d h:mm aa");
            SimpleDateFormat endformatter = new SimpleDateFormat(" h:mm aa");
            // Fallback label, kept when either time is still unset.
            details = " - ";
            // Both times must be set; a start with no end still yields " - ". The joined result
            // has two spaces after the dash, because the end pattern also begins with one.
            if ((starttime != -1L) && (endtime != -1L)) {

                Date stdate = new Date(starttime);
                Date endate = new Date(endtime);
                details = startformatter.format(stdate) + " - " + endformatter.format(endate);
            }

        } catch (Exception ex) {
            // The error is only printed; the method still returns what details holds, which is " -
            // " for any failure after the reset above.
            ex.printStackTrace();
        }
        return details;
    }


    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getChannelPID() {
        return channelPID;
    }

    public void setChannelPID(String channelPID) {
        this.channelPID = channelPID;
    }

    public String getEpgID() {
        return epgID;
    }

    public void setEpgID(String epgID) {
        this.epgID = epgID;
    }
}
