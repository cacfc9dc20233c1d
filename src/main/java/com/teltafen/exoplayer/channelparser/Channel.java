/*
 * Holds one service's identity, tuning data, table version and section-tracking fields, and its
 * present, following and scheduled guide entries. Two channels are equal when service ID,
 * transport stream ID and original network ID all match, and hashCode hashes the same three
 * fields, so hash-based collections treat them consistently.
 */
package com.teltafen.exoplayer.channelparser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

public class Channel {

    public String name = "";
    public ArrayList<Carrier> carriers = new ArrayList<Carrier>();
    public int channelNumber;
    public String tuneUrl = "";

    public int serviceId;

    public int transportStreamId = -1;

    public int originalNetworkId = -1;
    public int serviceType = 0;
    public int currentSdtVersion = -1;
    public int nextSdtVersion = -1;

    public boolean presentFollowingPGAvailable = false;
    public boolean scheduledPGAvailable = false;

    public int pfCurrentVersion = -1;
    public boolean pfSection0Processed = false;
    public boolean pfSection1Processed = false;

    public int sCurrentVersion = -1;
    public int sNextVersion = -1;
    public HashSet<Integer> sProcessedSection = null;
    public int sLastSection = 0;

    public String serviceProviderName = "";

    // Scheduled guide entries are kept sorted by start time
    public SortedSet <GuideEntry> scheduledGuideEntries;
    public GuideEntry presentGuideEntry;
    public GuideEntry followingGuideEntry;
    public String imageURL = null;

    public Channel(int serviceId){
        this.serviceId = serviceId;
        // The TreeSet orders entries by start time only, so an entry whose start time compares
        // equal to one already held is not added.
        scheduledGuideEntries = new TreeSet<GuideEntry>(new GuideEntryCompare());
    }

    public class GuideEntryCompare implements Comparator<GuideEntry>{
        @Override
        public int compare(GuideEntry left, GuideEntry right) {
            // A null startTime on the left side throws a NullPointerException.
            return left.startTime.compareTo(right.startTime);
        }
    }

    @Override
    public boolean equals (Object o) {
        if (!(o instanceof Channel))
            return false;
        Channel ch = (Channel) o;
        // Name, carriers and guide data are ignored, so two channels built for the same service ID
        // and left at the default IDs of -1 are equal.
        return (this.serviceId == ch.serviceId &&
                this.transportStreamId == ch.transportStreamId &&
                this.originalNetworkId == ch.originalNetworkId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(serviceId, transportStreamId, originalNetworkId);
    }
}
