/*
 * Holds a code (data) and its text (value) read from JSON; the getters rework value by removing
 * the code prefix from it.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

public class Solution {

	@SerializedName("data")
	private String data;
	@SerializedName("value")
	private String value;
	

	/**
	 * 
	 * @return
	 *     The data
	 */
	public String getData() {
		return data;
	}

	/**
	 * 
	 * @param data
	 *     The data
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * 
	 * @return
	 *     The value
	 */
	public String getValue() {
		// For data "A1" and value "A1 A1 Pump", the first "A1 A1 " becomes "A1 ", giving "A1
		// Pump"; a value without the doubled prefix comes back unchanged.
		return value.replaceFirst(data + " " + data + " ", data + " ");
	}

	/**
	 * 
	 * @param value
	 *     The value
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getDescription() {
		// For data "A1" and value "A1 Pump", removes the first "A1 " and returns "Pump".
		return value.replaceFirst(data + " ", "");
	}

	@Override
	public String toString() {
		return getValue();
	}
}
