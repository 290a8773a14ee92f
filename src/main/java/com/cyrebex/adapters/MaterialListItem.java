package com.cyrebex.adapters;

import com.google.gson.annotations.SerializedName;
import com.cyrebex.objects.MaterialFreeField;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.chalup.microorm.annotations.Column;

/**
 * Klasse om Materialen inhoudelijk weer te geven
 *
 */
public class MaterialListItem implements Serializable {

	@SerializedName("MaterialCode")
	private String code;
	@SerializedName("MaterialName")
	private String omschrijving;
	@SerializedName("MaterialNr")
	private double aantal;
	@SerializedName("MaterialPrice")
	private double prijsstuk;
	@SerializedName("MaterialTotalPrice")
	private double totaal;
	@SerializedName("MaterialUnit")
	private String unit;
	@SerializedName("MaterialNote")
    public String materialNote;
	@SerializedName("MaterialExternalId")
	public String materialExternalId;
	@SerializedName("row_id")
    public String rowId;
	@SerializedName("FreeFields")
	private MaterialFreeField freeFields;
	@SerializedName("MaterialFreeField1")
	public String materialFreeField1;
	@SerializedName("MaterialFreeField2")
	public String materialFreeField2;
	@SerializedName("MaterialFreeField3")
	public String materialFreeField3;
	@SerializedName("MaterialFreeField4")
	public String materialFreeField4;
	@SerializedName("MaterialFreeField5")
	public String materialFreeField5;
	@SerializedName("MaterialIsNote")
	public String materialsNoteIndication;
	@SerializedName("MaterialVisibility")
	public String materialVisibilityIndication;
	@SerializedName("MaterialIsBillable")
	public String materialsBillableIndication;
	@SerializedName("MaterialOrder")
	public String materialOrderIndication;
	@SerializedName("MaterialObjectCode")
    public String materialObjCode;
	@SerializedName("IsInternal")
    public String isInternal;
	@SerializedName("MaterialType")
    public String materialType;
	@SerializedName("MaterialWarehouseCode")
    public String materialWarehouseCode;
	@SerializedName("formatted_aantal")
	private String formatted_aantal;
	@SerializedName("formatted_prijs")
	private String formatted_prijs;
	@SerializedName("formatted_totaal")
	private String formatted_totaal;
	@Column("_id")
	private transient String tableId;
	@SerializedName("materialOriginalPrice")
	private String materialOriginalPrice;
	
    /**
	 * @param code Artikelcode van materiaal
	 * @param omschrijving Omschrijving van materiaal
	 * @param aantal Aantal eenheden
	 * @param prijsstuk Prijs per eenheid
	 * @param unit Eenheid
	 */
	public MaterialListItem(String code, String omschrijving, double aantal, double prijsstuk, String unit) {
		this.code = code;
		this.omschrijving = omschrijving;
		this.aantal = aantal;
		this.prijsstuk = prijsstuk;
		this.totaal = aantal * prijsstuk;
		this.unit = unit;
		DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(new Locale("nl-NL")));
		this.formatted_aantal = df.format(aantal);
		this.formatted_prijs = df.format(prijsstuk);
		this.formatted_totaal = df.format(this.totaal);
	}

	/**
	 * @param tableId id van de rij in de lokale database
	 * @param code Artikelcode van materiaal
	 * @param omschrijving Omschrijving van materiaal
	 * @param aantal Aantal eenheden
	 * @param prijsstuk Prijs per eenheid
	 * @param unit Eenheid
	 * @param freeFields Vrije materiaal velden
	 */
	public MaterialListItem(String tableId, String code, String omschrijving, double aantal, double prijsstuk, String unit, MaterialFreeField freeFields) {
		this.tableId = tableId;
		this.code = code;
		this.omschrijving = omschrijving;
		this.aantal = aantal;
		this.prijsstuk = prijsstuk;
		this.totaal = aantal * prijsstuk;
		this.unit = unit;
		DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(new Locale("nl-NL")));
		this.formatted_aantal = df.format(aantal);
		this.formatted_prijs = df.format(prijsstuk);
		this.formatted_totaal = df.format(this.totaal);
		this.freeFields = freeFields;
	}

	/**
	 * Werk het totaal en de geformatteerde waarden bij
	 */
	public void updateTotaal() {
		this.totaal = aantal * prijsstuk;
		DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(new Locale("nl-NL")));
        this.formatted_aantal = df.format(aantal);
        this.formatted_prijs = df.format(prijsstuk);
        this.formatted_totaal = df.format(this.totaal);
	}
	
	/** 
	 * Get artikelcode
	 * @return code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Set artikelcode
	 * @param code
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Get materiaal notitie
	 * @return materialNote Notitie
	 */
	public String getNote() {
		return materialNote;
	}

	/**
	 * Set materiaal notitie
	 * @param materialNote Notitie
	 */
	public void setNote(String materialNote) {
		this.materialNote = materialNote;
	}

	/**
	 * Get omschrijving
	 * @return omschrijving
	 */
	public String getOmschrijving() {
		return omschrijving;
	}

    /**
	 * Set omschrijving
	 * @param omschrijving
	 */
	public void setOmschrijving(String omschrijving) {
		this.omschrijving = omschrijving;
	}

	/**
	 * Get (ruw) aantal
	 * @return aantal
	 */
	public double getAantal() {
		return aantal;
	}

	/**
	 * Set (ruw) aantal
	 * @param aantal
	 */
	public void setAantal(double aantal) {
		this.aantal = aantal;
	}

	/**
	 * Get (ruwe) prijs per stuk
	 * @return prijsstuk
	 */
	public double getPrijsstuk() {
		return prijsstuk;
	}

	/**
	 * Set (ruwe) prijs per stuk
	 * @param prijsstuk
	 */
	public void setPrijsstuk(double prijsstuk) {
		this.prijsstuk = prijsstuk;
	}

	/**
	 * Get (ruw) totaal
	 * @return totaal
	 */
	public double getTotaal() {
		return totaal;
	}

	/**
	 * @param totaal
	 */
	public void setTotaal(double totaal) {
		this.totaal = totaal;
	}

	/**
	 * Get geconverteerd aantal
	 * @return formatted_aantal
	 */
	public String getFormatted_aantal() {
		return formatted_aantal;
	}

	/**
	 * @param formatted_aantal Geconverteerd aantal
	 */
	public void setFormatted_aantal(String formatted_aantal) {
		this.formatted_aantal = formatted_aantal;
	}

	/**
	 * Get geconverteerde prijs
	 * @return formatted_prijs
	 */
	public String getFormatted_prijs() {
		return formatted_prijs;
	}

	/**
	 * @param formatted_prijs Geconverteerde prijs
	 */
	public void setFormatted_prijs(String formatted_prijs) {
		this.formatted_prijs = formatted_prijs;
	}

	/**
	 * Get geconverteerd totaal
	 * @return formatted_totaal
	 */
	public String getFormatted_totaal() {
		return formatted_totaal;
	}

	/**
	 * @param formatted_totaal Geconverteerd totaal
	 */
	public void setFormatted_totaal(String formatted_totaal) {
		this.formatted_totaal = formatted_totaal;
	}

	/**
	 * Get eenheid materiaal
	 * @return unit
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * @param unit eenheid materiaal
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}

    /**
     * @return row id, leeg indien niet gezet
     */
    public String getRowId() {
        if(rowId == null) rowId = "";
        return rowId;
    }

    /**
     * @param rowId row id
     */
    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

	/**
	 * @param freefields
	 */
	public void setFreeFields(MaterialFreeField freefields) { this.freeFields = freefields; }

	/**
	 * @return freeFields
	 */
	public MaterialFreeField getFreeFields() { return freeFields; }

	public String getMaterialsNoteIndication() {
		return materialsNoteIndication;
	}

	public void setMaterialsNoteIndication(String materialsNoteIndication) {
		this.materialsNoteIndication = materialsNoteIndication;
	}

    public String getMaterialVisibilityIndication() {
        return materialVisibilityIndication;
    }

    public void setMaterialVisibilityIndication(String materialVisibilityIndication) {
        this.materialVisibilityIndication = materialVisibilityIndication;
    }

	public String getMaterialsBillableIndication() {
		return materialsBillableIndication;
	}

	public void setMaterialsBillableIndication(String materialsBillableIndication) {
		this.materialsBillableIndication = materialsBillableIndication;
	}

    public String getMaterialOrderIndication() {
        return materialOrderIndication;
    }

    public void setMaterialOrderIndication(String materialOrderIndication) {
        this.materialOrderIndication = materialOrderIndication;
    }

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getMaterialOriginalPrice() {
		return materialOriginalPrice;
	}

	public void setMaterialOriginalPrice(String materialOriginalPrice) {
		this.materialOriginalPrice = materialOriginalPrice;
	}
}
