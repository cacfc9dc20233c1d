/*
 * Maps numeric rating ids to film rating labels and to TV rating labels, and derives combined
 * "film / TV" labels from the two maps. Both maps are TreeMaps filled in the constructor with ids
 * -1 and 1 to 7, so iteration runs in ascending id order, which the position lookup and the title
 * list rely on to line up. The combined map is built once in the constructor; replacing either map
 * through its setter does not rebuild it, while getMixedRatings and getMixedRatingTitles read the
 * current maps on every call.
 */
package com.teltafen.model;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class PGRatings {

    /**
     * Ids 1, 2 and 3 all map to "G", so this map holds duplicate values.
     */
    private Map<Integer, String> pgRatings = new TreeMap<Integer, String>();

    private Map<Integer, String> pgTVRatings = new TreeMap<Integer, String>();

    private Map<Integer, String> mixedRatings = new TreeMap<Integer, String>();

    public PGRatings() {
        pgRatings.put(-1, "None");
        pgRatings.put(1, "G");
        pgRatings.put(2, "G");
        pgRatings.put(3, "G");
        pgRatings.put(4, "PG");
        pgRatings.put(5, "PG13");
        pgRatings.put(6, "R");
        pgRatings.put(7, "NC-17");


        pgTVRatings.put(-1, "None");
        pgTVRatings.put(1, "TVY");
        pgTVRatings.put(2, "TVY7");
        pgTVRatings.put(3, "TVG");
        pgTVRatings.put(4, "TVPG");
        pgTVRatings.put(5, "TV14");
        pgTVRatings.put(6, "TVR");
        pgTVRatings.put(7, "TVMA");

        // Must follow the two fills above, since getMixedRatings reads both maps.
        mixedRatings = getMixedRatings();
    }

    public String getRatingTitle(Integer ratingID) {
        return pgRatings.get(ratingID);
    }

    public String getRatingTVTitle(Integer ratingID) {
        return pgTVRatings.get(ratingID);
    }

    /**
     * Counts keys of the TV map in ascending order until the id matches: -1 gives 0, 1 gives 1, 7
     * gives 7. An unknown id also returns 0, the same as -1.
     */
    public int getMixedRatingPosition(Integer ratingID) {
        int i = 0;
        for (Integer key: pgTVRatings.keySet()) {
            if (key.intValue() == ratingID.intValue()) return i;
            i++;
        }
        return 0;
    }

    /**
     * Scans every entry and keeps the last match, so "g" returns 3 rather than 1; no match,
     * including a null label, returns -1.
     */
    public Integer getRatingID(String rating) {
        Integer key = -1;

        for (Map.Entry<Integer, String> e: pgRatings.entrySet()) {
            if (e.getValue().equalsIgnoreCase(rating)) {
                key = e.getKey();
            }
        }
        return key;
    }

    /**
     * Same case-insensitive scan over the combined labels built at construction, e.g. "pg / tvpg"
     * returns 4.
     */
    public Integer getMixedRatingID(String rating) {
        Integer key = -1;

        for (Map.Entry<Integer, String> e: mixedRatings.entrySet()) {
            if (e.getValue().equalsIgnoreCase(rating)) {
                key = e.getKey();
            }
        }
        return key;
    }

    /**
     * Returns the live map, so a caller's changes affect later lookups.
     */
    public Map<Integer, String> getPgRatings() {
        return pgRatings;
    }

    public void setPgRatings(Map<Integer, String> pgRatings) {
        this.pgRatings = pgRatings;
    }

    public Map<Integer, String> getPgTVRatings() {
        return pgTVRatings;
    }

    /**
     * Builds a fresh map keyed by the TV ids, e.g. 4 gives "PG / TVPG"; an id missing from the
     * film map yields a label starting with "null / ".
     */
    public Map<Integer, String> getMixedRatings() {
        Map<Integer, String> mixedRatings = new TreeMap<Integer, String>();

        for (Integer key : pgTVRatings.keySet()) {
            mixedRatings.put(key, pgRatings.get(key) + " / " + pgTVRatings.get(key));
        }
        return mixedRatings;
    }

    /**
     * Same labels as a list in ascending id order, so a label's index equals
     * getMixedRatingPosition of its id.
     */
    public ArrayList<String> getMixedRatingTitles() {

        ArrayList<String> mixedRatings = new ArrayList<>();
        for (Integer key : pgTVRatings.keySet()) {
            mixedRatings.add(pgRatings.get(key) + " / " + pgTVRatings.get(key));
        }
        return mixedRatings;
    }

    public void setPgTVRatings(Map<Integer, String> pgTVRatings) {
        this.pgTVRatings = pgTVRatings;
    }

}
