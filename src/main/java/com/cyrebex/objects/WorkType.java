package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

/** A type of work from WORKTYPES; minutes is the default duration used when a planned order has no end time. */
public class WorkType {
    @SerializedName("name")
    private String name;
    @SerializedName("minutes")
    private int minutes;

    public String getName() { return name; }
    public int getMinutes() { return minutes; }
}
