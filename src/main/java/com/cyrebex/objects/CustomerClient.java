/*
 * Represents one client as both a Gson JSON object and a row of the local table mapped by microorm
 * Column annotations, whose column names differ from the JSON keys. String fields default to empty
 * strings and localContact to 0, while id is filled from the _id column. clone gives a shallow
 * copy; since every field is a String or an int, changing a field on the copy never touches the
 * original.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import org.chalup.microorm.annotations.Column;

/** A client (debtor): Gson keys as the CLIENTS / CLIENTS_SYNC replies, Column names of table KLANTEN. */
public class CustomerClient implements Serializable, Cloneable {
    /**
     * Has neither SerializedName nor transient, so Gson maps it by the field name id if a reply
     * carries that key.
     */
    @Column("_id")
    private String id;
    /**
     * Three JSON spellings land in this one field; if several appear, the one Gson reads last
     * wins.
     */
    @SerializedName(value = "debiteur_number", alternate = {"debtorno", "debtor_nr"})
    @Column("debtorno")
    private String debtorno = "";
    @SerializedName("name")
    @Column("naam")
    private String name = "";
    /**
     * Column names are independent of the JSON keys; for example, street is stored in staat and
     * extra in opmerking. Renaming a Java field changes neither mapping.
     */
    @SerializedName("street")
    @Column("staat")
    private String street = "";
    @SerializedName("streetno")
    @Column("straatnr")
    private String streetno = "";
    @SerializedName("zip")
    @Column("postcode")
    private String zip = "";
    @SerializedName("city")
    @Column("plaats")
    private String city = "";
    @SerializedName("phone")
    @Column("telefoon")
    private String phone = "";
    @SerializedName("email")
    @Column("email")
    private String email = "";
    @SerializedName("werkbonmailto")
    @Column("mailto")
    private String werkbonmailto = "";
    @SerializedName("extra")
    @Column("opmerking")
    private String extra = "";
    @SerializedName("contact")
    @Column("contactpersoon")
    private String contact = "";
    @SerializedName("latitude")
    @Column("latitude")
    private String latitude = "";
    @SerializedName("longitude")
    @Column("longitude")
    private String longitude = "";
    /**
     * Holds another debtor number as a plain string in column opdrachtgever; nothing here checks
     * that such a client exists.
     */
    @SerializedName(value = "invoice_debtor_nr", alternate = {"invoiceDebtorNr"})
    @Column("opdrachtgever")
    private String invoiceDebtorNr = "";
    @SerializedName(value = "kvk_number", alternate = {"kvkNumber"})
    @Column("kvk")
    private String kvkNumber = "";
    @SerializedName(value = "vat_number", alternate = {"vatNumber"})
    @Column("vatNumber")
    private String vatNumber = "";
    @SerializedName("accountmanager")
    @Column("accountmanager")
    private String accountmanager = "";
    @SerializedName("mobile")
    @Column("mobile")
    private String mobile = "";
    @SerializedName("status")
    @Column("status")
    private String status = "";
    /**
     * Table-only field: with no SerializedName, Gson maps it by the name localContact and leaves
     * it 0 when the key is absent.
     */
    @Column("local_contact")
    private int localContact;

    /** Clients made on the device (local_contact = 1) are still to be sent to the server. */
    public boolean isLocalContact() { return localContact == 1; }

    /**
     * The covariant return spares callers a cast. CloneNotSupportedException cannot occur because
     * the class implements Cloneable, so it is rethrown as an AssertionError.
     */
    @Override
    public CustomerClient clone() {
        try { return (CustomerClient) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getDebtorno() { return debtorno; }
    public void setDebtorno(String debtorno) { this.debtorno = debtorno; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getStreetno() { return streetno; }
    public void setStreetno(String streetno) { this.streetno = streetno; }
    public String getZip() { return zip; }
    public void setZip(String zip) { this.zip = zip; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getWerkbonmailto() { return werkbonmailto; }
    public void setWerkbonmailto(String werkbonmailto) { this.werkbonmailto = werkbonmailto; }
    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }
    public String getContact() { return contact; }
    public void setContact(String contact) { this.contact = contact; }
    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public String getInvoiceDebtorNr() { return invoiceDebtorNr; }
    public void setInvoiceDebtorNr(String invoiceDebtorNr) { this.invoiceDebtorNr = invoiceDebtorNr; }
    public String getKvkNumber() { return kvkNumber; }
    public void setKvkNumber(String kvkNumber) { this.kvkNumber = kvkNumber; }
    public String getVatNumber() { return vatNumber; }
    public void setVatNumber(String vatNumber) { this.vatNumber = vatNumber; }
    public String getAccountmanager() { return accountmanager; }
    public void setAccountmanager(String accountmanager) { this.accountmanager = accountmanager; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getLocalContact() { return localContact; }
    /**
     * isLocalContact tests for exactly 1, so any other value, such as 2, counts as not local.
     */
    public void setLocalContact(int localContact) { this.localContact = localContact; }
}
