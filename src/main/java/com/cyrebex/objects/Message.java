/*
 * Holds a message's numeric id, body text and title, bound by Gson to the id, bericht and titel
 * keys.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Message {

    @SerializedName("id")
    public int    id;

    @SerializedName("bericht")
    public String bericht;

    @SerializedName("titel")
    public String titel;

}
