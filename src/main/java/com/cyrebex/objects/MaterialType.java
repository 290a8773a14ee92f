/*
 * Pairs a data string with a display value mapped by Gson; the setters return this, so calls can
 * be chained, as in new MaterialType().setData(d).setValue(v).
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MaterialType implements Serializable {
	
    @SerializedName("data")
    private String data;
    
    @SerializedName("value")
    private String value;

    public String getData() {
		return data;
	}

	public MaterialType setData(String data) {
		this.data = data;
		return this;
	}

	public String getValue() {
		return value;
	}

	public MaterialType setValue(String value) {
		this.value = value;
		return this;
	}

	public MaterialType() {}

    /**
     * Shows only the value, so this returns null if the value was never set.
     */
    @Override
    public String toString() {
        return getValue();
    }
}
