/*
 * Holds a priority code and its label mapped by Gson, and tidies the label on read: getValue
 * collapses a doubled code prefix and getDescription strips one code prefix.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Priority {

    @SerializedName("data")
    private String data;
    
    @SerializedName("value")
    private String value;

    public Priority() {
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * replaceFirst treats its first argument as a regular expression. With data "2", value "2 2
     * High" becomes "2 High", while "2 High" stays as it is. value must be non-null here.
     */
    public String getValue() {
        return value.replaceFirst(data+" "+data+" ", data+" ");
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * With data "2", "2 High" gives "High"; only the first match is removed.
     */
    public String getDescription() {
        return value.replaceFirst(data+" ", "");
    }

    @Override
    public String toString() {
        return getValue();
    }
}
