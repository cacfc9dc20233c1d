package com.teltafen.model;

/**
 * One row of the channels table as ChannelDataSource reads it: only the _id.
 */
public class Channel {

    /**
     * Zero until setId is called.
     */
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

}
