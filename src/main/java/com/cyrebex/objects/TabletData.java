/*
 * Carries one tablet record from JSON. Its string fields start as "", and Gson leaves that value
 * in place when a key is absent.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

public class TabletData {
	@SerializedName("id") public int id;
	@SerializedName("type") public String type = "";
	@SerializedName("param1") public String param1 = "";
	@SerializedName("param2") public String param2 = "";
}
