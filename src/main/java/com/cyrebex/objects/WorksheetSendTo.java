package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One recipient of the sent work order (Recievers / SendToAddresses): name says which party
 * ("Email_klant", "Email_opdrachtgever", "Email_zelf", "Email_bedrijf" or an extra one).
 */
public class WorksheetSendTo implements Serializable {
    @SerializedName(value = "name", alternate = {"type"})
    private String name;
    @SerializedName("email")
    private String email;

    public WorksheetSendTo(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() { return name; }
    public String getEmail() { return email; }
}
