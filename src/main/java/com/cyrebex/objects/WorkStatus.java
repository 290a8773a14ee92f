package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

/** A work order status from WORKSTATUS ({data,value}); subType 1-4 marks the statuses the timers set (work, travel, work stopped, travel stopped). */
public class WorkStatus {
    @SerializedName("data")
    private String data;
    @SerializedName("value")
    private String value;
    @SerializedName(value = "sub_type", alternate = {"subType"})
    private int subType;

    /** Shown by the list and spinner adapters. */
    @Override
    public String toString() {
        return value;
    }

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public int getSubType() { return subType; }
    public void setSubType(int subType) { this.subType = subType; }
}
