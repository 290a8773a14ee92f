/*
 * Holds one registration's id, name, start time and active flag, bound by Gson; startDateTime is a
 * Calendar, so Gson reads it with its built-in Calendar adapter.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

@SuppressWarnings("unused")
public class RegistrationObject {
	
    @SerializedName("id")
    public int      id;

    @SerializedName("name")
    public String   name;

    @SerializedName("startDateTime")
    public Calendar startDateTime;

    @SerializedName("active")
    public boolean  active;

}
