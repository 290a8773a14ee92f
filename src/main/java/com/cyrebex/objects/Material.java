/*
 * Holds one material record that Gson reads from and writes to JSON, with each field bound to a
 * fixed key through @SerializedName. It is Serializable so it can be passed whole. Most values,
 * including the price and the yes/no indications, stay raw strings exactly as the JSON gave them.
 * Plain getters return fields unchanged. The indication, internal and free-field getters turn a
 * missing value into an empty string, so callers can compare without null checks.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class Material implements Serializable {

    @SerializedName("id")
    private String id;
    @SerializedName("Barcode")
    private String barcode;
    @SerializedName("EANCode")
    private String EANCode;
    @SerializedName("VATCode")
    private String VATCode;
    @SerializedName("Artikelcode")
    private String artikelcode;
    @SerializedName("Omschrijving")
    private String omschrijving;
    @SerializedName("Stukprijs")
    private String stukprijs;
    @SerializedName("Unit")
    private String unit;
    /**
     * Nested free-field object under the FreeFields key. It is separate from the flat FreeField1
     * to FreeField5 strings below, which come from their own keys.
     */
    @SerializedName("FreeFields")
    private MaterialFreeField freeFields;
    @SerializedName("Note")
    private String note;
    /**
     * The four indication fields are strings, not booleans: whatever text the JSON held is kept,
     * and null is replaced only in their getters.
     */
    @SerializedName("MaterialIsNote")
    private String materialsNoteIndication;   //// Material is note
    @SerializedName("visible")
    private String materialVisibilityIndication; ////Material is visible
    @SerializedName("billable")
    private String materialsBillableIndication; ////Material is billable
    @SerializedName("MaterialOrder")
    private String materialOrderIndication; ////Material is an order item
    @SerializedName("IsInternal")
    private String isInternal;
    /**
     * Public, so code that reads these fields directly still sees null; only the getFreeFieldN
     * methods substitute an empty string.
     */
    @SerializedName("FreeField1")
    public String freeField1;
    @SerializedName("FreeField2")
    public String freeField2;
    @SerializedName("FreeField3")
    public String freeField3;
    @SerializedName("FreeField4")
    public String freeField4;
    @SerializedName("FreeField5")
    public String freeField5;

    private int local_material = 0;

    public Material() {
    }

    /**
     * Like the other plain getters, returns null when the JSON lacked the key or the setter was
     * given null.
     */
    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getEANCode() {
        return EANCode;
    }

    public void setEANCode(String EANCode) {
        this.EANCode = EANCode;
    }

    public String getVATCode() {
        return VATCode;
    }

    public void setVATCode(String VATCode) {
        this.VATCode = VATCode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getArtikelcode() {
        return this.artikelcode;
    }

    public void setArtikelcode(String artikelcode) {
        this.artikelcode = artikelcode;
    }

    public String getOmschrijving() {
        return omschrijving;
    }

    public void setOmschrijving(String omschrijving) {
        this.omschrijving = omschrijving;
    }

    public String getStukprijs() {
        return this.stukprijs;
    }

    public void setStukprijs(String stukprijs) {
        this.stukprijs = stukprijs;
    }

    public String getUnit() {
        return this.unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * True only for exactly 1: setLocalMaterial(1) gives true, while the default 0 or any other
     * number, such as 2, gives false.
     */
    public boolean isLocalMaterial() {
        return this.local_material == 1;
    }

    public void setLocalMaterial(int local_material) {
        this.local_material = local_material;
    }

    public String getNote() {
        return this.note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * On the first null read this writes an empty string back into the field, so the object
     * changes. After that Gson serializes the key with "" instead of leaving it out as it does for
     * null.
     */
    public String getMaterialsNoteIndication() {
        if (this.materialsNoteIndication == null) {
            this.materialsNoteIndication = "";
        }
        return this.materialsNoteIndication;
    }

    public void setMaterialsNoteIndication(String materialsNoteIndication) {
        this.materialsNoteIndication = materialsNoteIndication;
    }

    public String getMaterialVisibilityIndication() {
        if (this.materialVisibilityIndication == null) {
            this.materialVisibilityIndication = "";
        }
        return this.materialVisibilityIndication;
    }

    public void setMaterialVisibilityIndication(String materialVisibilityIndication) {
        this.materialVisibilityIndication = materialVisibilityIndication;
    }

    public String getMaterialsBillableIndication() {
        if (this.materialsBillableIndication == null) {
            this.materialsBillableIndication = "";
        }
        return this.materialsBillableIndication;
    }

    public void setMaterialsBillableIndication(String materialsBillableIndication) {
        this.materialsBillableIndication = materialsBillableIndication;
    }

    public String getMaterialOrderIndication() {
        if (this.materialOrderIndication == null) {
            this.materialOrderIndication = "";
        }
        return this.materialOrderIndication;
    }

    public void setMaterialOrderIndication(String materialOrderIndication) {
        this.materialOrderIndication = materialOrderIndication;
    }

    /**
     * Unlike the four indication getters, returns "" without storing it, so the field stays null.
     */
    public String getIsInternal() {
        if (this.isInternal == null) {
            return "";
        } else {
            return this.isInternal;
        }
    }

    public void setIsInternal(String isInternal) {
        this.isInternal = isInternal;
    }

    public void setFreeFields(MaterialFreeField freeFields) {
        this.freeFields = freeFields;
    }

    public MaterialFreeField getFreeFields() {
        return this.freeFields;
    }

    /**
     * Each getFreeFieldN maps null to "" only on return and leaves the public field untouched.
     */
    public String getFreeField1() {
        return freeField1 == null ? "" : freeField1;
    }

    public String getFreeField2() {
        return freeField2 == null ? "" : freeField2;
    }

    public String getFreeField3() {
        return freeField3 == null ? "" : freeField3;
    }

    public String getFreeField4() {
        return freeField4 == null ? "" : freeField4;
    }

    public String getFreeField5() {
        return freeField5 == null ? "" : freeField5;
    }
}
