/*
 * Holds two public text values, url and rating, that Gson reads from JSON.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KtoResult {
    @Expose
    @SerializedName("url")
    public String url;

    @Expose
    @SerializedName("rating")
    public String rating;

}
