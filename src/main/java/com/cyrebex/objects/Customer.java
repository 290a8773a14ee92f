/*
 * Carries the company profile that Gson fills from the reply's keys, read through getters.
 * werkbonmailto is the one field with a setter, so it is the only value code can change after
 * parsing. Any key missing from the reply leaves its field null.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

/** The company the app works for, as INFO answers: contact details, work order mailbox, logo, currency, external software. */
public class Customer {
    @SerializedName("company")
    private String company;
    @SerializedName("address")
    private String address;
    @SerializedName("zipcode")
    private String zipcode;
    @SerializedName("city")
    private String city;
    @SerializedName("phone")
    private String phone;
    @SerializedName("email")
    private String email;
    @SerializedName("website")
    private String website;
    @SerializedName("werkbonmailto")
    private String werkbonmailto;
    @SerializedName("logosrc")
    private String logosrc;
    /**
     * currency is kept as the raw string the reply sends; nothing here parses or checks it.
     */
    @SerializedName("currency")
    private String currency;
    @SerializedName("externalsoftware")
    private String externalsoftware;

    public String getCompany() { return company; }
    public String getAddress() { return address; }
    public String getZipcode() { return zipcode; }
    public String getCity() { return city; }
    public String getPhone() { return phone; }
    public String getEmail() { return email; }
    public String getWebsite() { return website; }
    public String getWerkbonmailto() { return werkbonmailto; }
    public void setWerkbonmailto(String werkbonmailto) { this.werkbonmailto = werkbonmailto; }
    public String getLogosrc() { return logosrc; }
    public String getCurrency() { return currency; }
    public String getExternalsoftware() { return externalsoftware; }
}
