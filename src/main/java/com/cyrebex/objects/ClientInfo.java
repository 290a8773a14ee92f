/*
 * Holds five text values that Gson reads from JSON under matching keys. Every field is a public
 * string, and the class has no logic.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

public class ClientInfo {
    @SerializedName("Materials")
    public String Materials;

    @SerializedName("Periods")
    public String Periods;

    @SerializedName("WorkDescription")
    public String WorkDescription;

    @SerializedName("WorkDate")
    public String WorkDate;

    @SerializedName("Pdf")
    public String Pdf;
}
