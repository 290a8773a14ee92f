/*
 * Holds the employee record Gson builds from the authentication reply. It has only getters, so its
 * values come solely from deserialization. Two keys accept a second spelling, usrId/usr_id and
 * activeAdministration/active_administration, so either form of the reply fills the same field.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/** The signed-in employee as AUTHENTICATION answers: token (the DEVICEID of later calls), company id (cuid), plan and administrations. */
public class AuthEmployee {
    @SerializedName("token")
    private String token;
    @SerializedName("cuid")
    private String cuid;
    @SerializedName("number")
    private String number;
    @SerializedName("firstname")
    private String firstname;
    @SerializedName("lastname")
    private String lastname;
    @SerializedName("email")
    private String email;
    @SerializedName("warehouse")
    private String warehouse;
    /**
     * If both spellings appear in one reply, the one Gson reads last wins.
     */
    @SerializedName(value = "usrId", alternate = {"usr_id"})
    private String usrId;
    /**
     * Without a default value, skills and administrations stay null rather than empty when the
     * reply leaves them out.
     */
    @SerializedName("skills")
    private List<String> skills;
    @SerializedName("plan")
    private String plan;
    @SerializedName(value = "activeAdministration", alternate = {"active_administration"})
    private String activeAdministration;
    @SerializedName("administrations")
    private List<AccountAdministration> administrations;
    @SerializedName("address")
    private String address;
    @SerializedName("zipcode")
    private String zipcode;
    @SerializedName("city")
    private String city;

    public String getToken() { return token; }
    public String getCuid() { return cuid; }
    public String getNumber() { return number; }
    public String getFirstname() { return firstname; }
    public String getLastname() { return lastname; }
    public String getEmail() { return email; }
    public String getWarehouse() { return warehouse; }
    public String getUsrId() { return usrId; }
    public List<String> getSkills() { return skills; }
    public String getPlan() { return plan; }
    public String getActiveAdministration() { return activeAdministration; }
    public List<AccountAdministration> getAdministrations() { return administrations; }
    public String getAddress() { return address; }
    public String getZipcode() { return zipcode; }
    public String getCity() { return city; }
}
