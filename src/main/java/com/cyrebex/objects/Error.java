/*
 * Holds an error's data and value from JSON and derives display text by stripping repeats of the
 * data prefix from the value.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

public class Error {
    @SerializedName("data")
    private String data;

    @SerializedName("value")
    private String value;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Collapses a doubled prefix: data "E1" with value "E1 E1 bad" gives "E1 bad". replaceFirst
     * reads data as a regular expression.
     */
    public String getValue() {
        return value.replaceFirst(data + " " + data + " ", data + " ");
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Removes the first "data " prefix, so "E1 bad" gives "bad".
     */
    public String getDescription() {
        return value.replaceFirst(data + " ", "");
    }

    @Override
    public String toString() {
        return getValue();
    }
}
