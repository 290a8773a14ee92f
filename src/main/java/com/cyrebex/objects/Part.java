/*
 * Carries one part row that both Gson and the microorm mapper fill. Each scalar field uses the
 * same name as its JSON key and as its @Column database column. Two groups of columns sit side by
 * side, the prt_ fields and the opr_ fields, so one object holds both sets of values. All values,
 * including the amount, are strings as delivered, and the getters and setters pass them through
 * with no conversion or null handling.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.chalup.microorm.annotations.Column;

public class Part {

    @Expose
    @SerializedName("prt_id")
    @Column("prt_id")
    private String prtId;
    @Expose
    @SerializedName("prt_cus_id")
    @Column("prt_cus_id")
    private String prtCusId;
    @Expose
    @SerializedName("prt_sup_code")
    @Column("prt_sup_code")
    private String prtSupCode;
    @Expose
    @SerializedName("prt_code")
    @Column("prt_code")
    private String prtCode;
    @Expose
    @SerializedName("prt_image")
    @Column("prt_image")
    private String prtImage;
    @Expose
    @SerializedName("prt_name")
    @Column("prt_name")
    private String prtName;
    @Expose
    @SerializedName("prt_value")
    @Column("prt_value")
    private String prtValue;
    /**
     * The opr_ fields are mapped the same way as the prt_ fields. opr_prt_code and prt_code are
     * separate fields, and nothing here keeps them equal.
     */
    @Expose
    @SerializedName("opr_id")
    @Column("opr_id")
    private String oprId;
    @Expose
    @SerializedName("opr_cus_id")
    @Column("opr_cus_id")
    private String oprCusId;
    @Expose
    @SerializedName("opr_obj_code")
    @Column("opr_obj_code")
    private String oprObjCode;
    @Expose
    @SerializedName("opr_prt_code")
    @Column("opr_prt_code")
    private String oprPrtCode;
    /**
     * The amount is kept as a string, so callers that parse it must handle null or non-numeric
     * text.
     */
    @Expose
    @SerializedName("opr_amount")
    @Column("opr_amount")
    private String oprAmount;

    @Expose
    @SerializedName("supplier")
    private Supplier supplier;

    public String getPrtId() {
        return prtId;
    }

    public void setPrtId(String prtId) {
        this.prtId = prtId;
    }

    public String getPrtCusId() {
        return prtCusId;
    }

    public void setPrtCusId(String prtCusId) {
        this.prtCusId = prtCusId;
    }

    public String getPrtSupCode() {
        return prtSupCode;
    }

    public void setPrtSupCode(String prtSupCode) {
        this.prtSupCode = prtSupCode;
    }

    public String getPrtCode() {
        return prtCode;
    }

    public void setPrtCode(String prtCode) {
        this.prtCode = prtCode;
    }

    public String getPrtImage() {
        return prtImage;
    }

    public void setPrtImage(String prtImage) {
        this.prtImage = prtImage;
    }

    public String getPrtName() {
        return prtName;
    }

    public void setPrtName(String prtName) {
        this.prtName = prtName;
    }

    public String getPrtValue() {
        return prtValue;
    }

    public void setPrtValue(String prtValue) {
        this.prtValue = prtValue;
    }

    public String getOprId() {
        return oprId;
    }

    public void setOprId(String oprId) {
        this.oprId = oprId;
    }

    public String getOprCusId() {
        return oprCusId;
    }

    public void setOprCusId(String oprCusId) {
        this.oprCusId = oprCusId;
    }

    public String getOprObjCode() {
        return oprObjCode;
    }

    public void setOprObjCode(String oprObjCode) {
        this.oprObjCode = oprObjCode;
    }

    public String getOprPrtCode() {
        return oprPrtCode;
    }

    public void setOprPrtCode(String oprPrtCode) {
        this.oprPrtCode = oprPrtCode;
    }

    public String getOprAmount() {
        return oprAmount;
    }

    public void setOprAmount(String oprAmount) {
        this.oprAmount = oprAmount;
    }

    public Supplier getSupplier() {
        return supplier;
    }

    public void setSupplier(Supplier supplier) {
        this.supplier = supplier;
    }
}
