package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

public class TransactionType {

	@SerializedName("data")
	private String data;
	@SerializedName("value")
	private String value;
	/**
	 * Not mapped to a JSON key by name. It stays -1 until setIcon is called.
	 */
	private int icon = -1;
	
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
	 * @return this
	 */
	public TransactionType setData(String data) {
		this.data = data;
		
		return this;
	}

	public int getIcon() {
		return icon;
	}

	public TransactionType setIcon(int icon) {
		this.icon = icon;
		return this;
	}

	/**
	 * 
	 * @return
	 *     The value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * 
	 * @param value
	 *     The value
	 * @return this
	 */
	public TransactionType setValue(String value) {
		this.value = value;

		return this;
	}

	/**
	 * Lists and spinners that render by toString show the value, not data.
	 */
	@Override
	public String toString() {
		return getValue();
	}
}
