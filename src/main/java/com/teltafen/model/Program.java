/*
 * Holds the fields of one program entry as boxed values with plain getters and setters, plus a map
 * for extra named values. No field has a default, so every getter returns null until its setter is
 * called, and unboxing such a value, for example assigning getEpNo() to an int, throws a
 * NullPointerException. toString shows only the title.
 */
package com.teltafen.model;

import java.util.HashMap;
import java.util.Map;

public class Program {

    private String chan;

    private String cat;

    private String pgid;

    private String npg;

    private String seriesid;

    private Double pid;

    private Integer epNo;

    private String title;

    private String pg;

    private Double start;

    private String ptyp;

    private String descr;

    private Double end;

    private Boolean fr;

    /**
     * Extra name/value pairs added one at a time through setAdditionalProperties; the map starts
     * empty and is never replaced, so it is never null.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public String getChan() {
        return chan;
    }

    public void setChan(String chan) {
        this.chan = chan;
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public String getPgid() {
        return pgid;
    }

    public void setPgid(String pgid) {
        this.pgid = pgid;
    }

    public String getNpg() {
        return npg;
    }

    public void setNpg(String npg) {
        this.npg = npg;
    }

    public String getSeriesid() {
        return seriesid;
    }

    public void setSeriesid(String seriesid) {
        this.seriesid = seriesid;
    }

    public Double getPid() {
        return pid;
    }

    public void setPid(Double pid) {
        this.pid = pid;
    }

    public Integer getEpNo() {
        return epNo;
    }

    public void setEpNo(Integer epNo) {
        this.epNo = epNo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPg() {
        return pg;
    }

    public void setPg(String pg) {
        this.pg = pg;
    }

    public Double getStart() {
        return start;
    }

    public void setStart(Double start) {
        this.start = start;
    }

    public String getPtyp() {
        return ptyp;
    }

    public void setPtyp(String ptyp) {
        this.ptyp = ptyp;
    }

    public Boolean getFr() {
        return fr;
    }

    public void setFr(Boolean fr) {
        this.fr = fr;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public Double getEnd() {
        return end;
    }

    public void setEnd(Double end) {
        this.end = end;
    }

    /**
     * An unset title prints as "Program title null".
     */
    @Override
    public String toString() {
        return "Program title " + this.title;
    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller are seen by this
     * object.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Adds one pair; a name already present has its value overwritten, as HashMap.put does.
     */
    public void setAdditionalProperties(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
