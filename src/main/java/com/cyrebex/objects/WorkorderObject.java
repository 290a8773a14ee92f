/*
 * Holds one object record as it moves between the server's JSON, read and written by Gson through
 * @SerializedName, and the local OBJECTEN table, mapped by MicroOrm through @Column. Most fields
 * carry both annotations with the same obj_* name, so a record parsed from JSON can be stored and
 * read back column for column. The thumbnail text, free-field object, supplier and parts are JSON
 * only, and localObject is column only. Every scalar except localObject is held as text, so
 * callers parse prices, dates and coordinates themselves. The class implements Serializable, so a
 * whole record can be written with Java serialization.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.List;
import org.chalup.microorm.annotations.Column;

/** An object (installation/equipment or, with obj_resource "1", materieel) of a client: Gson keys and OBJECTEN columns are the obj_* names. */
public class WorkorderObject implements Serializable {
    /**
     * Kept as a String. Gson's string adapter also accepts a JSON number and stores its literal
     * text, so an id sent as 1042 reads back as "1042" and must be compared with equals. A missing
     * key leaves it null.
     */
    @SerializedName("obj_id")
    @Column("obj_id")
    private String objId;
    /**
     * Like every String field here, obj_cus_id stays null when the JSON omits the key or the
     * column is NULL. Nothing fills in a default, so callers check for null before comparing.
     */
    @SerializedName("obj_cus_id")
    @Column("obj_cus_id")
    private String objCusId;
    @SerializedName("obj_code")
    @Column("obj_code")
    private String objCode;
    @SerializedName("obj_adr_code")
    @Column("obj_adr_code")
    private String objAdrCode;
    @SerializedName("obj_sup_code")
    @Column("obj_sup_code")
    private String objSupCode;
    @SerializedName("obj_debiteur_nummer")
    @Column("obj_debiteur_nummer")
    private String objDebiteurNummer;
    @SerializedName("obj_obj_code")
    @Column("obj_obj_code")
    private String objObjCode;
    @SerializedName("obj_image")
    @Column("obj_image")
    private String objImage;
    /**
     * obj_image_string is both a JSON key and a column, so whatever text it holds is written to
     * the table with the rest of the row.
     */
    @SerializedName("obj_image_string")
    @Column("obj_image_string")
    private String objImageString;
    @SerializedName("obj_thumb_string")
    private String objThumbString;
    @SerializedName("obj_description")
    @Column("obj_description")
    private String objDescription;
    /**
     * The price is kept as the text received, with no parsing or decimal handling here. A caller
     * that adds up prices must parse it and handle null first.
     */
    @SerializedName("obj_price")
    @Column("obj_price")
    private String objPrice;
    @SerializedName("obj_floor_level")
    @Column("obj_floor_level")
    private String objFloorLevel;
    @SerializedName("obj_location")
    @Column("obj_location")
    private String objLocation;
    @SerializedName("obj_type")
    @Column("obj_type")
    private String objType;
    @SerializedName("obj_model")
    @Column("obj_model")
    private String objModel;
    @SerializedName("obj_brand")
    @Column("obj_brand")
    private String objBrand;
    /**
     * The three dates are kept as the text the server or table holds, with no format check.
     * Comparing or ordering them by date means parsing them first.
     */
    @SerializedName("obj_date_warranty_expires")
    @Column("obj_date_warranty_expires")
    private String objDateWarrantyExpires;
    @SerializedName("obj_date_last_inspection")
    @Column("obj_date_last_inspection")
    private String objDateLastInspection;
    @SerializedName("obj_date_installation")
    @Column("obj_date_installation")
    private String objDateInstallation;
    @SerializedName("obj_serialnumber")
    @Column("obj_serialnumber")
    private String objSerialnumber;
    /**
     * The twenty free-field slots are separate columns, obj_freefield_1 to obj_freefield_20, each
     * matched one-to-one with the JSON key of the same name. Adding a slot takes a new field with
     * both annotations and a matching column.
     */
    @SerializedName("obj_freefield_1")
    @Column("obj_freefield_1")
    private String objFreefield1;
    @SerializedName("obj_freefield_2")
    @Column("obj_freefield_2")
    private String objFreefield2;
    @SerializedName("obj_freefield_3")
    @Column("obj_freefield_3")
    private String objFreefield3;
    @SerializedName("obj_freefield_4")
    @Column("obj_freefield_4")
    private String objFreefield4;
    @SerializedName("obj_freefield_5")
    @Column("obj_freefield_5")
    private String objFreefield5;
    @SerializedName("obj_freefield_6")
    @Column("obj_freefield_6")
    private String objFreefield6;
    @SerializedName("obj_freefield_7")
    @Column("obj_freefield_7")
    private String objFreefield7;
    @SerializedName("obj_freefield_8")
    @Column("obj_freefield_8")
    private String objFreefield8;
    @SerializedName("obj_freefield_9")
    @Column("obj_freefield_9")
    private String objFreefield9;
    @SerializedName("obj_freefield_10")
    @Column("obj_freefield_10")
    private String objFreefield10;
    @SerializedName("obj_freefield_11")
    @Column("obj_freefield_11")
    private String objFreefield11;
    @SerializedName("obj_freefield_12")
    @Column("obj_freefield_12")
    private String objFreefield12;
    @SerializedName("obj_freefield_13")
    @Column("obj_freefield_13")
    private String objFreefield13;
    @SerializedName("obj_freefield_14")
    @Column("obj_freefield_14")
    private String objFreefield14;
    @SerializedName("obj_freefield_15")
    @Column("obj_freefield_15")
    private String objFreefield15;
    @SerializedName("obj_freefield_16")
    @Column("obj_freefield_16")
    private String objFreefield16;
    @SerializedName("obj_freefield_17")
    @Column("obj_freefield_17")
    private String objFreefield17;
    @SerializedName("obj_freefield_18")
    @Column("obj_freefield_18")
    private String objFreefield18;
    @SerializedName("obj_freefield_19")
    @Column("obj_freefield_19")
    private String objFreefield19;
    @SerializedName("obj_freefield_20")
    @Column("obj_freefield_20")
    private String objFreefield20;
    /**
     * obj_modified and obj_created are plain text too. No setter in this class updates them when
     * the object changes.
     */
    @SerializedName("obj_modified")
    @Column("obj_modified")
    private String objModified;
    @SerializedName("obj_created")
    @Column("obj_created")
    private String objCreated;
    /**
     * The flag is stored in the field isMaterieel but uses the key obj_resource. Because it is a
     * String, the class comment's "1" check must be a text comparison, and anything other than
     * "1", including null, fails it.
     */
    @SerializedName("obj_resource")
    @Column("obj_resource")
    private String isMaterieel;
    @SerializedName("obj_resource_category")
    @Column("obj_resource_category")
    private String materieelCategory;
    /**
     * The four tariffs (hour, half day, day and week) are independent texts. Nothing here derives
     * one from another.
     */
    @SerializedName("obj_resource_tariff_hour")
    @Column("obj_resource_tariff_hour")
    private String materieelTariefHour;
    @SerializedName("obj_resource_tariff_half_day")
    @Column("obj_resource_tariff_half_day")
    private String materieelTariffHalfDay;
    @SerializedName("obj_resource_tariff_day")
    @Column("obj_resource_tariff_day")
    private String materieelTariffDay;
    @SerializedName("obj_resource_tariff_week")
    @Column("obj_resource_tariff_week")
    private String materieelTariffWeek;
    /**
     * Coordinates arrive as text and must be parsed before use. A missing key gives null, so
     * parsing without a check throws.
     */
    @SerializedName("obj_latitude")
    @Column("obj_latitude")
    private String objectLatitude;
    @SerializedName("obj_longitude")
    @Column("obj_longitude")
    private String objectLongitude;
    @SerializedName("obj_qr_url_1")
    @Column("obj_qr_url_1")
    private String objQrUrl;
    /**
     * obj_template is text, like obj_resource. Its description sits in its own column.
     */
    @SerializedName("obj_template")
    @Column("obj_template")
    private String isTemplate;
    @SerializedName("obj_template_description")
    @Column("obj_template_description")
    private String templateDescription;
    @SerializedName(value = "FreeFields", alternate = {"freeFields", "obj_freefields"})
    private ObjectFreeField freeFields;
    /**
     * This field is JSON only, like parts below. Because the class is Serializable, Java
     * serialization of an object with a non-null supplier or parts list succeeds only if those
     * types, and the list's own class, are serializable; otherwise it throws
     * NotSerializableException.
     */
    @SerializedName("supplier")
    private Supplier supplier;
    @SerializedName("parts")
    private List<ObjectPart> parts;
    /**
     * Column only. As an int it defaults to 0 when Gson builds the object and no value arrives, so
     * isLocalObject then gives false. Only the exact value 1 gives true; 2 or -1 do not.
     */
    @Column("local_object")
    private int localObject;

    /** Objects made on the device (local_object = 1) are still to be sent to the server. */
    public boolean isLocalObject() { return localObject == 1; }

    /**
     * The accessors below store and return each field as it is, with no trimming, copying or null
     * checks.
     */
    public String getObjId() { return objId; }
    public void setObjId(String objId) { this.objId = objId; }
    public String getObjCusId() { return objCusId; }
    public void setObjCusId(String objCusId) { this.objCusId = objCusId; }
    public String getObjCode() { return objCode; }
    public void setObjCode(String objCode) { this.objCode = objCode; }
    public String getObjAdrCode() { return objAdrCode; }
    public void setObjAdrCode(String objAdrCode) { this.objAdrCode = objAdrCode; }
    public String getObjSupCode() { return objSupCode; }
    public void setObjSupCode(String objSupCode) { this.objSupCode = objSupCode; }
    public String getObjDebiteurNummer() { return objDebiteurNummer; }
    public void setObjDebiteurNummer(String objDebiteurNummer) { this.objDebiteurNummer = objDebiteurNummer; }
    public String getObjObjCode() { return objObjCode; }
    public void setObjObjCode(String objObjCode) { this.objObjCode = objObjCode; }
    public String getObjImage() { return objImage; }
    public void setObjImage(String objImage) { this.objImage = objImage; }
    public String getObjImageString() { return objImageString; }
    public void setObjImageString(String objImageString) { this.objImageString = objImageString; }
    public String getObjThumbString() { return objThumbString; }
    public void setObjThumbString(String objThumbString) { this.objThumbString = objThumbString; }
    public String getObjDescription() { return objDescription; }
    public void setObjDescription(String objDescription) { this.objDescription = objDescription; }
    public String getObjPrice() { return objPrice; }
    public void setObjPrice(String objPrice) { this.objPrice = objPrice; }
    public String getObjFloorLevel() { return objFloorLevel; }
    public void setObjFloorLevel(String objFloorLevel) { this.objFloorLevel = objFloorLevel; }
    public String getObjLocation() { return objLocation; }
    public void setObjLocation(String objLocation) { this.objLocation = objLocation; }
    public String getObjType() { return objType; }
    public void setObjType(String objType) { this.objType = objType; }
    public String getObjModel() { return objModel; }
    public void setObjModel(String objModel) { this.objModel = objModel; }
    public String getObjBrand() { return objBrand; }
    public void setObjBrand(String objBrand) { this.objBrand = objBrand; }
    public String getObjDateWarrantyExpires() { return objDateWarrantyExpires; }
    public void setObjDateWarrantyExpires(String objDateWarrantyExpires) { this.objDateWarrantyExpires = objDateWarrantyExpires; }
    public String getObjDateLastInspection() { return objDateLastInspection; }
    public void setObjDateLastInspection(String objDateLastInspection) { this.objDateLastInspection = objDateLastInspection; }
    public String getObjDateInstallation() { return objDateInstallation; }
    public void setObjDateInstallation(String objDateInstallation) { this.objDateInstallation = objDateInstallation; }
    public String getObjSerialnumber() { return objSerialnumber; }
    public void setObjSerialnumber(String objSerialnumber) { this.objSerialnumber = objSerialnumber; }
    public String getObjFreefield1() { return objFreefield1; }
    public void setObjFreefield1(String objFreefield1) { this.objFreefield1 = objFreefield1; }
    public String getObjFreefield2() { return objFreefield2; }
    public void setObjFreefield2(String objFreefield2) { this.objFreefield2 = objFreefield2; }
    public String getObjFreefield3() { return objFreefield3; }
    public void setObjFreefield3(String objFreefield3) { this.objFreefield3 = objFreefield3; }
    public String getObjFreefield4() { return objFreefield4; }
    public void setObjFreefield4(String objFreefield4) { this.objFreefield4 = objFreefield4; }
    public String getObjFreefield5() { return objFreefield5; }
    public void setObjFreefield5(String objFreefield5) { this.objFreefield5 = objFreefield5; }
    public String getObjFreefield6() { return objFreefield6; }
    public void setObjFreefield6(String objFreefield6) { this.objFreefield6 = objFreefield6; }
    public String getObjFreefield7() { return objFreefield7; }
    public void setObjFreefield7(String objFreefield7) { this.objFreefield7 = objFreefield7; }
    public String getObjFreefield8() { return objFreefield8; }
    public void setObjFreefield8(String objFreefield8) { this.objFreefield8 = objFreefield8; }
    public String getObjFreefield9() { return objFreefield9; }
    public void setObjFreefield9(String objFreefield9) { this.objFreefield9 = objFreefield9; }
    public String getObjFreefield10() { return objFreefield10; }
    public void setObjFreefield10(String objFreefield10) { this.objFreefield10 = objFreefield10; }
    public String getObjFreefield11() { return objFreefield11; }
    public void setObjFreefield11(String objFreefield11) { this.objFreefield11 = objFreefield11; }
    public String getObjFreefield12() { return objFreefield12; }
    public void setObjFreefield12(String objFreefield12) { this.objFreefield12 = objFreefield12; }
    public String getObjFreefield13() { return objFreefield13; }
    public void setObjFreefield13(String objFreefield13) { this.objFreefield13 = objFreefield13; }
    public String getObjFreefield14() { return objFreefield14; }
    public void setObjFreefield14(String objFreefield14) { this.objFreefield14 = objFreefield14; }
    public String getObjFreefield15() { return objFreefield15; }
    public void setObjFreefield15(String objFreefield15) { this.objFreefield15 = objFreefield15; }
    public String getObjFreefield16() { return objFreefield16; }
    public void setObjFreefield16(String objFreefield16) { this.objFreefield16 = objFreefield16; }
    public String getObjFreefield17() { return objFreefield17; }
    public void setObjFreefield17(String objFreefield17) { this.objFreefield17 = objFreefield17; }
    public String getObjFreefield18() { return objFreefield18; }
    public void setObjFreefield18(String objFreefield18) { this.objFreefield18 = objFreefield18; }
    public String getObjFreefield19() { return objFreefield19; }
    public void setObjFreefield19(String objFreefield19) { this.objFreefield19 = objFreefield19; }
    public String getObjFreefield20() { return objFreefield20; }
    public void setObjFreefield20(String objFreefield20) { this.objFreefield20 = objFreefield20; }
    public String getObjModified() { return objModified; }
    public void setObjModified(String objModified) { this.objModified = objModified; }
    public String getObjCreated() { return objCreated; }
    public void setObjCreated(String objCreated) { this.objCreated = objCreated; }
    /**
     * Returns the obj_resource text unchanged, not a boolean; see the field for how the "1" check
     * works.
     */
    public String getIsMaterieel() { return isMaterieel; }
    public void setIsMaterieel(String isMaterieel) { this.isMaterieel = isMaterieel; }
    public String getMaterieelCategory() { return materieelCategory; }
    public void setMaterieelCategory(String materieelCategory) { this.materieelCategory = materieelCategory; }
    public String getMaterieelTariefHour() { return materieelTariefHour; }
    public void setMaterieelTariefHour(String materieelTariefHour) { this.materieelTariefHour = materieelTariefHour; }
    public String getMaterieelTariffHalfDay() { return materieelTariffHalfDay; }
    public void setMaterieelTariffHalfDay(String materieelTariffHalfDay) { this.materieelTariffHalfDay = materieelTariffHalfDay; }
    public String getMaterieelTariffDay() { return materieelTariffDay; }
    public void setMaterieelTariffDay(String materieelTariffDay) { this.materieelTariffDay = materieelTariffDay; }
    public String getMaterieelTariffWeek() { return materieelTariffWeek; }
    public void setMaterieelTariffWeek(String materieelTariffWeek) { this.materieelTariffWeek = materieelTariffWeek; }
    /**
     * Both return the stored text. A caller building a map position converts each one, for example
     * "51.92" to 51.92.
     */
    public String getObjectLatitude() { return objectLatitude; }
    public void setObjectLatitude(String objectLatitude) { this.objectLatitude = objectLatitude; }
    public String getObjectLongitude() { return objectLongitude; }
    public void setObjectLongitude(String objectLongitude) { this.objectLongitude = objectLongitude; }
    /**
     * Accessors for obj_qr_url_1; the value is returned exactly as received.
     */
    public String getobjQrUrl() { return objQrUrl; }
    public void setobjQrUrl(String objQrUrl) { this.objQrUrl = objQrUrl; }
    public String getIsTemplate() { return isTemplate; }
    public void setIsTemplate(String isTemplate) { this.isTemplate = isTemplate; }
    public String getTemplateDescription() { return templateDescription; }
    public void setTemplateDescription(String templateDescription) { this.templateDescription = templateDescription; }
    /**
     * Returns the parsed free-field object, or null when the JSON had none of its three keys or
     * the object came from the table.
     */
    public ObjectFreeField getFreeFields() { return freeFields; }
    public void setFreeFields(ObjectFreeField freeFields) { this.freeFields = freeFields; }
    public Supplier getSupplier() { return supplier; }
    public void setSupplier(Supplier supplier) { this.supplier = supplier; }
    /**
     * Returns the same list this object holds, so adding to or removing from it changes the object
     * itself. It is null when the JSON had no parts.
     */
    public List<ObjectPart> getParts() { return parts; }
    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through
     * getParts.
     */
    public void setParts(List<ObjectPart> parts) { this.parts = parts; }
    public int getLocalObject() { return localObject; }
    /**
     * Setting 1 marks the object as made on the device for isLocalObject; any other number turns
     * that off.
     */
    public void setLocalObject(int localObject) { this.localObject = localObject; }
}
