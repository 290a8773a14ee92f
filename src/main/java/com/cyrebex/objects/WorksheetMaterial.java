/*
 * Turns one MaterialListItem into the material record sent as JSON. The constructor copies the
 * code, row id, name, the formatted quantity, price and total, the original price, unit, type,
 * note and warehouse code, five free fields, the object code, the external id, four indication
 * values and a free-field object. Each value is taken from the item's getters or public fields
 * without conversion, so its text is whatever the item holds. The class has no getters.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;
import com.cyrebex.adapters.MaterialListItem;

@SuppressWarnings("unused")
public class WorksheetMaterial {
	/**
	 * The final private fields are set only in the constructor. The five free-field strings, the
	 * object code and the external id are public and can be changed afterward.
	 */
	@SerializedName("MaterialCode")
	private final String MaterialCode;
	/**
	 * The row id is written under the key row_id, not under a Material-prefixed name.
	 */
	@SerializedName("row_id")
	private final String MaterialRowId;
	@SerializedName("MaterialName")
	private final String MaterialName;
	@SerializedName("MaterialNr")
	private final String MaterialNr;
	@SerializedName("MaterialPrice")
	private final String MaterialPrice;
	@SerializedName("MaterialOriginalPrice")
	private final String MaterialOriginalPrice;
	@SerializedName("MaterialTotalPrice")
	private final String MaterialTotalPrice;
	@SerializedName("MaterialUnit")
	private final String MaterialUnit;
	@SerializedName("MaterialType")
	private final String MaterialType;
	/**
	 * The key is MaterialNote, with a capital letter, although the field name starts in lower
	 * case; the four indication fields below likewise map to MaterialOrder, MaterialIsBillable,
	 * MaterialIsNote and MaterialVisibility.
	 */
	@SerializedName("MaterialNote")
	private final String materialNote;
	@SerializedName("MaterialWarehouseCode")
	private final String MaterialWarehouseCode;

	@SerializedName("MaterialFreeField1")
	public String MaterialFreeField1;
	@SerializedName("MaterialFreeField2")
	public String MaterialFreeField2;
	@SerializedName("MaterialFreeField3")
	public String MaterialFreeField3;
	@SerializedName("MaterialFreeField4")
	public String MaterialFreeField4;
	@SerializedName("MaterialFreeField5")
	public String MaterialFreeField5;

	@SerializedName("MaterialObjectCode")
	public String MaterialObjectCode;

    @SerializedName("MaterialExternalId") public String MaterialExternalId;

    @SerializedName("MaterialOrder") private String materialOrderIndication;
    @SerializedName("MaterialIsBillable") private String materialsBillableIndication;
    @SerializedName("MaterialIsNote") private String materialsNoteIndication;
    @SerializedName("MaterialVisibility") private String materialVisibilityIndication;

    /**
     * Gson writes freeFields as a nested JSON object under FreeFields, next to the five flat
     * free-field strings.
     */
    @SerializedName("FreeFields") private MaterialFreeField freeFields;

	public WorksheetMaterial(MaterialListItem item){
		// super() runs Object's constructor and adds nothing.
		super();
		this.MaterialCode = item.getCode();
		this.MaterialRowId = item.getRowId();
		this.MaterialName = item.getOmschrijving();
		// Quantity, price and total come from the item's formatted getters, while the original
		// price comes from getMaterialOriginalPrice.
		this.MaterialNr = item.getFormatted_aantal();
		this.MaterialPrice = item.getFormatted_prijs();
        this.MaterialOriginalPrice = item.getMaterialOriginalPrice();
		this.MaterialTotalPrice = item.getFormatted_totaal();
		this.MaterialUnit = item.getUnit();
		this.MaterialType = item.materialType;
		this.materialNote = item.materialNote;
		this.MaterialWarehouseCode = item.materialWarehouseCode;

		this.MaterialFreeField1 = item.materialFreeField1;
		this.MaterialFreeField2 = item.materialFreeField2;
		this.MaterialFreeField3 = item.materialFreeField3;
		this.MaterialFreeField4 = item.materialFreeField4;
		this.MaterialFreeField5 = item.materialFreeField5;

		this.MaterialObjectCode = item.materialObjCode;

		this.MaterialExternalId = item.materialExternalId;

        this.materialOrderIndication = item.materialOrderIndication;
        this.materialsBillableIndication = item.materialsBillableIndication;
        this.materialsNoteIndication = item.materialsNoteIndication;
        this.materialVisibilityIndication = item.materialVisibilityIndication;

        // Stores whatever object getFreeFields returns; when it returns null, Gson leaves the
        // FreeFields key out by default.
        this.freeFields = item.getFreeFields();
	}
	
}
