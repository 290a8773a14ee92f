/*
 * Holds one schedule entry bound by Gson, with every field marked @Expose so it is kept even when
 * Gson excludes unexposed fields. Every field is a string except escHours, an int that Gson reads
 * as a number and that stays 0 when its key is absent.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Schedule {

    @Expose
    @SerializedName("esc_id")
    private String escId;
    @Expose
    @SerializedName("esc_cus_id")
    private String escCusId;
    @Expose
    @SerializedName("esc_emp_nr")
    private String escEmpNr;
    @Expose
    @SerializedName("esc_day")
    private String escDay;
    @Expose
    @SerializedName("esc_start")
    private String escStart;
    @Expose
    @SerializedName("esc_end")
    private String escEnd;
    @Expose
    @SerializedName("esc_working")
    private String escWorking;
    /**
     * The only numeric field. A JSON value that Gson cannot read as an int makes parsing fail,
     * while a missing key leaves 0.
     */
    @Expose
    @SerializedName("esc_hours")
    private int escHours;

    /**
     * The getters and setters pass values through unchanged, and the string fields stay null when
     * their keys were absent.
     */
    public String getEscId() {
        return escId;
    }

    public void setEscId(String escId) {
        this.escId = escId;
    }

    public String getEscCusId() {
        return escCusId;
    }

    public void setEscCusId(String escCusId) {
        this.escCusId = escCusId;
    }

    public String getEscEmpNr() {
        return escEmpNr;
    }

    public void setEscEmpNr(String escEmpNr) {
        this.escEmpNr = escEmpNr;
    }

    public String getEscDay() {
        return escDay;
    }

    public void setEscDay(String escDay) {
        this.escDay = escDay;
    }

    public String getEscStart() {
        return escStart;
    }

    public void setEscStart(String escStart) {
        this.escStart = escStart;
    }

    public String getEscEnd() {
        return escEnd;
    }

    public void setEscEnd(String escEnd) {
        this.escEnd = escEnd;
    }

    public String getEscWorking() {
        return escWorking;
    }

    public void setEscWorking(String escWorking) {
        this.escWorking = escWorking;
    }

    /**
     * Returns 0 both for a real zero and for a missing key, so the two cannot be told apart here.
     */
    public int getEscHours() {
        return escHours;
    }

    public void setEscHours(int escHours) {
        this.escHours = escHours;
    }
}
