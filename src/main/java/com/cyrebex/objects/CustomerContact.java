/*
 * Carries one customer contact. Gson maps it by its JSON keys and microorm by its database
 * columns, and two extra fields are kept out of serialization.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.chalup.microorm.annotations.Column;

public class CustomerContact implements Serializable {
    @SerializedName("cpn_debtor_nr")
    @Column("debtorno")
    private String debtorNo;
    @SerializedName("cpn_code")
    @Column("code")
    private String code;
    @SerializedName("cpn_name")
    @Column("naame")
    private String name;
    @SerializedName("cpn_phone")
    @Column("telefoon")
    private String phone;
    @SerializedName("cpn_email")
    @Column("email")
    private String email;
    /**
     * Stored as an int and read as a flag. Only the value 1 counts as local, so 2 or -1 read as
     * false.
     */
    private transient int localContact = 0;
    /**
     * No constructor or setter here sets it, so the _id column annotation is its only mapping
     * source. Being transient keeps it out of Gson and Java serialization.
     */
    @Column("_id")
    private transient String tableId;

    /**
     * Leaves localContact at 0, so a new contact is not local until setLocalContact(1) is called.
     */
    public CustomerContact(String debtorNo, String code, String name, String phone, String email) {
        this.debtorNo = debtorNo;
        this.code = code;
        this.name = name;
        this.phone = phone;
        this.email = email;
    }

    public String getDebtorNo() {
        return debtorNo;
    }

    public void setDebtorNo(String debtorNo) {
        this.debtorNo = debtorNo;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isLocalContact() {
        return localContact == 1;
    }

    public void setLocalContact(int localContact) {
        this.localContact = localContact;
    }

    public String getTableId() {
        return tableId;
    }

    @Override
    public String toString() {
        return getName();
    }

}
