/*
 * Represents one client work address as it moves between server JSON and the local table. Gson
 * maps the adr_-prefixed keys or their short alternates, while the microorm Column annotations map
 * the same fields to differently named table columns. String fields start as empty strings, so a
 * key absent from the JSON reads as empty, not null, unless code sets null. Two fields exist only
 * locally: local_address marks device-made addresses and _id is the row id.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import org.chalup.microorm.annotations.Column;

/** A work address of a client: Gson keys of the ADDRESSES / SYNC_ADDRESS data, Column names of table KLANT_ADDRESSES. */
public class CustomerAddress implements Serializable {
    /**
     * Each field reads its adr_ key or any listed alternate, so both the prefixed and the short
     * JSON forms fill it. The Column name is independent of the JSON key; for example, zipcode is
     * stored in column postcode and city in plaats.
     */
    @SerializedName(value = "adr_debtor_nr", alternate = {"debtorNo", "debtorno"})
    @Column("debtorno")
    private String debtorNo = "";
    @SerializedName(value = "adr_code", alternate = {"code"})
    @Column("code")
    private String code = "";
    @SerializedName(value = "adr_name", alternate = {"name"})
    @Column("name")
    private String name = "";
    @SerializedName(value = "adr_line", alternate = {"address", "line"})
    @Column("line")
    private String address = "";
    @SerializedName(value = "adr_zipcode", alternate = {"zipcode"})
    @Column("postcode")
    private String zipcode = "";
    @SerializedName(value = "adr_city", alternate = {"city"})
    @Column("plaats")
    private String city = "";
    @SerializedName(value = "adr_country", alternate = {"country"})
    @Column("land")
    private String country = "";
    @SerializedName(value = "adr_remark", alternate = {"remark"})
    @Column("opmerking")
    private String remark = "";
    /**
     * Coordinates stay strings as received; nothing here parses them, and an empty string means no
     * position was given.
     */
    @SerializedName(value = "adr_latitude", alternate = {"latitude"})
    @Column("latitude")
    private String latitude = "";
    @SerializedName(value = "adr_longitude", alternate = {"longitude"})
    @Column("longitude")
    private String longitude = "";
    /**
     * With no SerializedName, Gson maps this by the field name localAddress; it defaults to 0,
     * which isLocalAddress treats as not local.
     */
    @Column("local_address")
    private int localAddress;
    /**
     * transient keeps the row id out of Gson and Java serialization, while the Column annotation
     * ties it to _id.
     */
    @Column("_id")
    private transient String tableId;

    /**
     * No-argument constructor; every field keeps its empty-string or zero default.
     */
    public CustomerAddress() {
    }

    /**
     * Arguments are stored as given, so a null argument becomes a null field. localAddress stays 0
     * and tableId null until set.
     */
    public CustomerAddress(String debtorNo, String code, String name, String address, String zipcode, String city,
                           String country, String remark, String latitude, String longitude) {
        this.debtorNo = debtorNo;
        this.code = code;
        this.name = name;
        this.address = address;
        this.zipcode = zipcode;
        this.city = city;
        this.country = country;
        this.remark = remark;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** Addresses made on the device (local_address = 1) are still to be sent to the server. */
    public boolean isLocalAddress() { return localAddress == 1; }

    /** Shown by the address spinners: street line, then zip code and city. */
    @Override
    public String toString() {
        // Null parts count as empty. Example: address Main 1, zipcode 1234 AB and city X give
        // "Main 1, 1234 AB X". Without an address the result is "1234 AB X", and with only a city,
        // trim drops the leading space.
        StringBuilder sb = new StringBuilder(address == null ? "" : address);
        String place = ((zipcode == null ? "" : zipcode) + " " + (city == null ? "" : city)).trim();
        // The comma is added only when both a street line and a place exist, so the text never
        // starts with a separator; with nothing set the result is "".
        if (!place.isEmpty()) sb.append(sb.length() > 0 ? ", " : "").append(place);
        return sb.toString();
    }

    public String getDebtorNo() { return debtorNo; }
    public void setDebtorNo(String debtorNo) { this.debtorNo = debtorNo; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getZipcode() { return zipcode; }
    public void setZipcode(String zipcode) { this.zipcode = zipcode; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public int getLocalAddress() { return localAddress; }
    public void setLocalAddress(int localAddress) { this.localAddress = localAddress; }
    public String getTableId() { return tableId; }
    public void setTableId(String tableId) { this.tableId = tableId; }
}
