/*
 * Models one invoice line as read from JSON: quantity, price, VAT and discount rates, and five
 * precomputed totals. Each total is stored as received, and no method derives one from the others.
 * Changing the amount or price through a setter therefore leaves the totals as they were.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InvoiceLine {
    @Expose
    @SerializedName("iln_id")
    private String ilnId;
    @Expose
    @SerializedName("iln_inv_id")
    private String ilnInvId;
    /**
     * The order is text, so sorting lines by it compares characters: "10" sorts before "9" unless
     * it is parsed first.
     */
    @Expose
    @SerializedName("iln_order")
    private String ilnOrder;
    @Expose
    @SerializedName("iln_material_code")
    private String ilnMaterialCode;
    /**
     * Held as Object, so the JSON value may come back as a String, a Double or null.
     */
    @Expose
    @SerializedName("iln_material_hourtype")
    private Object ilnMaterialHourtype;
    @Expose
    @SerializedName("iln_description")
    private String ilnDescription;
    /**
     * A double, so fractional amounts such as 1.5 are kept. A missing key reads as 0.0.
     */
    @Expose
    @SerializedName("iln_amount")
    private double ilnAmount;
    @Expose
    @SerializedName("iln_price")
    private double ilnPrice;
    /**
     * The raw percentage as sent. Nothing here applies it to the price.
     */
    @Expose
    @SerializedName("iln_vat_percentage")
    private double ilnVatPercentage;
    @Expose
    @SerializedName("iln_discount")
    private double ilnDiscount;
    /**
     * ilnTotal and the four totals after it are independent copies of the received figures, so a
     * setter on one does not adjust the others.
     */
    @Expose
    @SerializedName("iln_total")
    private double ilnTotal;
    @Expose
    @SerializedName("iln_total_discount")
    private double ilnTotalDiscount;
    @Expose
    @SerializedName("iln_total_vat")
    private double ilnTotalVat;
    @Expose
    @SerializedName("iln_total_excl")
    private double ilnTotalExcl;
    @Expose
    @SerializedName("iln_total_incl")
    private double ilnTotalIncl;

    public String getIlnId() {
        return ilnId;
    }

    public void setIlnId(String ilnId) {
        this.ilnId = ilnId;
    }

    public String getIlnInvId() {
        return ilnInvId;
    }

    public void setIlnInvId(String ilnInvId) {
        this.ilnInvId = ilnInvId;
    }

    public String getIlnOrder() {
        return ilnOrder;
    }

    public void setIlnOrder(String ilnOrder) {
        this.ilnOrder = ilnOrder;
    }

    public String getIlnMaterialCode() {
        return ilnMaterialCode;
    }

    public void setIlnMaterialCode(String ilnMaterialCode) {
        this.ilnMaterialCode = ilnMaterialCode;
    }

    /**
     * Returns the untyped value, whose runtime type must be checked before casting.
     */
    public Object getIlnMaterialHourtype() {
        return ilnMaterialHourtype;
    }

    public void setIlnMaterialHourtype(Object ilnMaterialHourtype) {
        this.ilnMaterialHourtype = ilnMaterialHourtype;
    }

    public String getIlnDescription() {
        return ilnDescription;
    }

    public void setIlnDescription(String ilnDescription) {
        this.ilnDescription = ilnDescription;
    }

    public double getIlnAmount() {
        return ilnAmount;
    }

    /**
     * Changing the amount does not recompute ilnTotal or any other total.
     */
    public void setIlnAmount(double ilnAmount) {
        this.ilnAmount = ilnAmount;
    }

    public double getIlnPrice() {
        return ilnPrice;
    }

    /**
     * The same holds for the price: the stored totals keep their old values.
     */
    public void setIlnPrice(double ilnPrice) {
        this.ilnPrice = ilnPrice;
    }

    public double getIlnVatPercentage() {
        return ilnVatPercentage;
    }

    public void setIlnVatPercentage(double ilnVatPercentage) {
        this.ilnVatPercentage = ilnVatPercentage;
    }

    public double getIlnDiscount() {
        return ilnDiscount;
    }

    public void setIlnDiscount(double ilnDiscount) {
        this.ilnDiscount = ilnDiscount;
    }

    public double getIlnTotal() {
        return ilnTotal;
    }

    public void setIlnTotal(double ilnTotal) {
        this.ilnTotal = ilnTotal;
    }

    public double getIlnTotalDiscount() {
        return ilnTotalDiscount;
    }

    public void setIlnTotalDiscount(double ilnTotalDiscount) {
        this.ilnTotalDiscount = ilnTotalDiscount;
    }

    public double getIlnTotalVat() {
        return ilnTotalVat;
    }

    public void setIlnTotalVat(double ilnTotalVat) {
        this.ilnTotalVat = ilnTotalVat;
    }

    public double getIlnTotalExcl() {
        return ilnTotalExcl;
    }

    public void setIlnTotalExcl(double ilnTotalExcl) {
        this.ilnTotalExcl = ilnTotalExcl;
    }

    /**
     * Returns the inclusive total exactly as set or parsed, with no rounding applied.
     */
    public double getIlnTotalIncl() {
        return ilnTotalIncl;
    }

    public void setIlnTotalIncl(double ilnTotalIncl) {
        this.ilnTotalIncl = ilnTotalIncl;
    }

}
