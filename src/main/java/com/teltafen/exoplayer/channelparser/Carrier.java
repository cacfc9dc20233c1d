package com.teltafen.exoplayer.channelparser;

/**
 * One tuned frequency (transport stream) and what was learned about it while scanning.
 */
public class Carrier {
    /**
     * -1 means the id has not been read from the stream yet; the name starts empty.
     */
    public int transportStreamId = -1;
    public int networkId = -1;
    public int originalNetworkId = -1;
    public String networkName = "";

    public double centerFrequencyMHz = 0;
    public double bandwidthMHz = 0;

    public long bitErrorRate = -1;
    public long droppedUsbFps = -1;
    public long rfStrengthPercentage = -1;
}
