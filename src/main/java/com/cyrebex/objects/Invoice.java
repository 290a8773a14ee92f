/*
 * Models one invoice as Gson reads it from JSON: header fields, money totals, user and timestamp
 * strings, and a nested list of InvoiceLine entries. Every field carries @Expose, so the same
 * fields are read and written whether or not Gson is set to require that annotation. Fields whose
 * JSON type varies are held as Object. The class only stores values and computes nothing from
 * them.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Invoice {

    /**
     * Starts null and stays null when the JSON lacks iln_lines, so it must be checked before
     * iterating. Each element is parsed as an InvoiceLine.
     */
    @Expose
    @SerializedName("iln_lines")
    private List<InvoiceLine> ilnLines = null;
    @Expose
    @SerializedName("inv_id")
    private String invId;
    @Expose
    @SerializedName("inv_cus_id")
    private String invCusId;
    /**
     * Held as Object, so Gson stores whatever the JSON holds. A string stays a String, a number
     * becomes a Double, an object becomes a map, and JSON null leaves null.
     */
    @Expose
    @SerializedName("inv_worksheet_id")
    private Object invWorksheetId;
    /**
     * Held as Object for the same reason as invWorksheetId, so its runtime type must be checked
     * before casting.
     */
    @Expose
    @SerializedName("inv_quo_id")
    private Object invQuoId;
    /**
     * Also an untyped Object. Casting it to String fails with a ClassCastException when the JSON
     * gave a number.
     */
    @Expose
    @SerializedName("inv_inv_id")
    private Object invInvId;


    @Expose
    @SerializedName("inv_ins_id")
    private String invInsId;
    /**
     * The type arrives as free text, and no set of allowed values is enforced here.
     */
    @Expose
    @SerializedName("inv_type")
    private String invType;
    /**
     * Untyped like the other Object ids, so it may arrive as a String, a Double or null.
     */
    @Expose
    @SerializedName("inv_ind_id")
    private Object invIndId;
    /**
     * Currency code and symbol arrive separately, and neither is derived from the other here.
     */
    @Expose
    @SerializedName("inv_currency_code")
    private String invCurrencyCode;
    @Expose
    @SerializedName("inv_currency_symbol")
    private String invCurrencySymbol;
    @Expose
    @SerializedName("inv_description")
    private String invDescription;
    @Expose
    @SerializedName("inv_invoice_debtor_nr")
    private String invInvoiceDebtorNr;
    @Expose
    @SerializedName("inv_invoice_debtor_name")
    private String invInvoiceDebtorName;
    @Expose
    @SerializedName("inv_invoice_debtor_email")
    private String invInvoiceDebtorEmail;
    /**
     * Kept as a String, so leading zeros such as "00123" survive when the JSON sends text. Nothing
     * here ties it to invNumberFormatted.
     */
    @Expose
    @SerializedName("inv_number_numeric")
    private String invNumberNumeric;
    @Expose
    @SerializedName("inv_number_formatted")
    private String invNumberFormatted;
    @Expose
    @SerializedName("inv_status")
    private String invStatus;
    @Expose
    @SerializedName("inv_reference")
    private String invReference;
    /**
     * The date is held as raw text, with no parsing or format check in this class.
     */
    @Expose
    @SerializedName("inv_date")
    private String invDate;
    /**
     * The due date is an Object while invDueDays is a String, so the two can differ in type, and
     * they are not reconciled here.
     */
    @Expose
    @SerializedName("inv_due_date")
    private Object invDueDate;
    /**
     * Due days are held as text, so arithmetic on them needs parsing first.
     */
    @Expose
    @SerializedName("inv_due_days")
    private String invDueDays;
    @Expose
    @SerializedName("inv_terms")
    private String invTerms;
    @Expose
    @SerializedName("inv_header")
    private String invHeader;
    /**
     * An absent amount reads as 0.0, the double default, so zero cannot be told apart from a
     * missing value.
     */
    @Expose
    @SerializedName("inv_amount")
    private double invAmount;
    @Expose
    @SerializedName("inv_amount_excl")
    private double invAmountExcl;
    /**
     * The balance is stored as sent. Nothing here checks it against invAmount or the line totals.
     */
    @Expose
    @SerializedName("inv_balance")
    private double invBalance;
    @Expose
    @SerializedName("inv_user_create")
    private String invUserCreate;
    @Expose
    @SerializedName("inv_user_mutate")
    private String invUserMutate;
    @Expose
    @SerializedName("inv_user_send")
    private String invUserSend;
    /**
     * Timestamps are raw strings, and any null is passed through unchanged.
     */
    @Expose
    @SerializedName("inv_timestamp_create")
    private String invTimestampCreate;
    @Expose
    @SerializedName("inv_timestamp_mutate")
    private String invTimestampMutate;
    @Expose
    @SerializedName("inv_timestamp_payed")
    private String invTimestampPayed;
    @Expose
    @SerializedName("inv_timestamp_send")
    private String invTimestampSend;

    public String getInvId() {
        return invId;
    }

    public void setInvId(String invId) {
        this.invId = invId;
    }

    public String getInvCusId() {
        return invCusId;
    }

    public void setInvCusId(String invCusId) {
        this.invCusId = invCusId;
    }

    /**
     * Returns the raw Object. For a numeric JSON value this is a Double such as 42.0, not an int.
     */
    public Object getInvWorksheetId() {
        return invWorksheetId;
    }

    public void setInvWorksheetId(Object invWorksheetId) {
        this.invWorksheetId = invWorksheetId;
    }

    public Object getInvQuoId() {
        return invQuoId;
    }

    public void setInvQuoId(Object invQuoId) {
        this.invQuoId = invQuoId;
    }

    public Object getInvInvId() {
        return invInvId;
    }

    public void setInvInvId(Object invInvId) {
        this.invInvId = invInvId;
    }

    public String getInvInsId() {
        return invInsId;
    }

    public void setInvInsId(String invInsId) {
        this.invInsId = invInsId;
    }

    public String getInvType() {
        return invType;
    }

    public void setInvType(String invType) {
        this.invType = invType;
    }

    public Object getInvIndId() {
        return invIndId;
    }

    public void setInvIndId(Object invIndId) {
        this.invIndId = invIndId;
    }

    public String getInvCurrencyCode() {
        return invCurrencyCode;
    }

    public void setInvCurrencyCode(String invCurrencyCode) {
        this.invCurrencyCode = invCurrencyCode;
    }

    public String getInvCurrencySymbol() {
        return invCurrencySymbol;
    }

    public void setInvCurrencySymbol(String invCurrencySymbol) {
        this.invCurrencySymbol = invCurrencySymbol;
    }

    public String getInvDescription() {
        return invDescription;
    }

    public void setInvDescription(String invDescription) {
        this.invDescription = invDescription;
    }

    public String getInvInvoiceDebtorNr() {
        return invInvoiceDebtorNr;
    }

    public void setInvInvoiceDebtorNr(String invInvoiceDebtorNr) {
        this.invInvoiceDebtorNr = invInvoiceDebtorNr;
    }

    public String getInvInvoiceDebtorName() {
        return invInvoiceDebtorName;
    }

    public void setInvInvoiceDebtorName(String invInvoiceDebtorName) {
        this.invInvoiceDebtorName = invInvoiceDebtorName;
    }

    public String getInvInvoiceDebtorEmail() {
        return invInvoiceDebtorEmail;
    }

    public void setInvInvoiceDebtorEmail(String invInvoiceDebtorEmail) {
        this.invInvoiceDebtorEmail = invInvoiceDebtorEmail;
    }

    public String getInvNumberNumeric() {
        return invNumberNumeric;
    }

    public void setInvNumberNumeric(String invNumberNumeric) {
        this.invNumberNumeric = invNumberNumeric;
    }

    public String getInvNumberFormatted() {
        return invNumberFormatted;
    }

    public void setInvNumberFormatted(String invNumberFormatted) {
        this.invNumberFormatted = invNumberFormatted;
    }

    public String getInvStatus() {
        return invStatus;
    }

    public void setInvStatus(String invStatus) {
        this.invStatus = invStatus;
    }

    public String getInvReference() {
        return invReference;
    }

    public void setInvReference(String invReference) {
        this.invReference = invReference;
    }

    public String getInvDate() {
        return invDate;
    }

    public void setInvDate(String invDate) {
        this.invDate = invDate;
    }

    /**
     * Returns the due date in whatever type Gson produced, so a String, a Double and null all need
     * handling.
     */
    public Object getInvDueDate() {
        return invDueDate;
    }

    public void setInvDueDate(Object invDueDate) {
        this.invDueDate = invDueDate;
    }

    public String getInvDueDays() {
        return invDueDays;
    }

    public void setInvDueDays(String invDueDays) {
        this.invDueDays = invDueDays;
    }

    public String getInvTerms() {
        return invTerms;
    }

    public void setInvTerms(String invTerms) {
        this.invTerms = invTerms;
    }

    public String getInvHeader() {
        return invHeader;
    }

    public void setInvHeader(String invHeader) {
        this.invHeader = invHeader;
    }

    public double getInvAmount() {
        return invAmount;
    }

    public void setInvAmount(double invAmount) {
        this.invAmount = invAmount;
    }

    public double getInvAmountExcl() {
        return invAmountExcl;
    }

    public void setInvAmountExcl(double invAmountExcl) {
        this.invAmountExcl = invAmountExcl;
    }

    public double getInvBalance() {
        return invBalance;
    }

    public void setInvBalance(double invBalance) {
        this.invBalance = invBalance;
    }

    public String getInvUserCreate() {
        return invUserCreate;
    }

    public void setInvUserCreate(String invUserCreate) {
        this.invUserCreate = invUserCreate;
    }

    public String getInvUserMutate() {
        return invUserMutate;
    }

    public void setInvUserMutate(String invUserMutate) {
        this.invUserMutate = invUserMutate;
    }

    public String getInvUserSend() {
        return invUserSend;
    }

    public void setInvUserSend(String invUserSend) {
        this.invUserSend = invUserSend;
    }

    public String getInvTimestampCreate() {
        return invTimestampCreate;
    }

    public void setInvTimestampCreate(String invTimestampCreate) {
        this.invTimestampCreate = invTimestampCreate;
    }

    public String getInvTimestampMutate() {
        return invTimestampMutate;
    }

    public void setInvTimestampMutate(String invTimestampMutate) {
        this.invTimestampMutate = invTimestampMutate;
    }

    public String getInvTimestampPayed() {
        return invTimestampPayed;
    }

    public void setInvTimestampPayed(String invTimestampPayed) {
        this.invTimestampPayed = invTimestampPayed;
    }

    public String getInvTimestampSend() {
        return invTimestampSend;
    }

    public void setInvTimestampSend(String invTimestampSend) {
        this.invTimestampSend = invTimestampSend;
    }

    /**
     * Returns the held list itself, so changes made through it show in this invoice. It may be
     * null.
     */
    public List<InvoiceLine> getInvoiceLines() {
        return ilnLines;
    }

    /**
     * Stores the given list reference, replacing any lines read from JSON.
     */
    public void setInvoiceLines(List<InvoiceLine> ilnLines) {
        this.ilnLines = ilnLines;
    }

}
