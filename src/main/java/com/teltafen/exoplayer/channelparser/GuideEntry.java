package com.teltafen.exoplayer.channelparser;

import java.util.ArrayList;
import java.util.Date;

/**
 * One programme guide event from an EIT, with its texts per language and its parental ratings.
 */
public class GuideEntry {
    public int eventId;
    public Date startTime;
    public int durationSeconds;
    public boolean caEnabled;

    public ArrayList<Description> descriptions = new ArrayList<Description>();
    public ArrayList<ParentalRating> parentalRatings = new ArrayList<ParentalRating>();

    /**
     * Inner and not static, so it is created through an entry, e.g. entry.new Description(), with
     * one per language.
     */
    public class Description {
        public String languageCode = "";
        public String eventName = "";
        public String shortText = "";
        public String longText = "";
    }

    /**
     * Also inner, so it is created as entry.new ParentalRating().
     */
    public class ParentalRating {
        public String countryCode = "";
        public int rating;
    }
}
