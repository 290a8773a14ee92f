package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/** One step of a Flow; type says which screen (PICTURE, MATERIAL, TIMER, ...), parameter1..5 are its settings. */
public class FlowStep implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("type")
    private String type;
    @SerializedName("order")
    private int order;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("parameter1")
    private String parameter1;
    @SerializedName("parameter2")
    private String parameter2;
    @SerializedName("parameter3")
    private String parameter3;
    @SerializedName("parameter4")
    private String parameter4;
    @SerializedName("parameter5")
    private String parameter5;

    /** Whether the step is unlocked in the workflow menu (device state, not part of the JSON). */
    private transient boolean enabled;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** The number of photo positions a PICTURE step reserves: its maximum (parameter2), 100 when unset. */
    public String getPictureParameter2() {
        return parameter2 == null || parameter2.isEmpty() ? "100" : parameter2;
    }

    public String getId() { return id; }
    public String getType() { return type; }
    public int getOrder() { return order; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getParameter1() { return parameter1; }
    public void setParameter1(String parameter1) { this.parameter1 = parameter1; }
    public String getParameter2() { return parameter2; }
    public String getParameter3() { return parameter3; }
    public String getParameter4() { return parameter4; }
    public String getParameter5() { return parameter5; }
}
