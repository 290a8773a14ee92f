/*
 * Holds one warehouse as Gson reads it from wse_ keys or their short alternates.
 * parentWarehouseCode ties a subwarehouse to its main warehouse's code. toString builds the label
 * that picker lists display.
 */
package com.cyrebex.objects;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

/** A (sub)warehouse from WAREHOUSES / table WAREHOUSES; an empty parentWarehouseCode marks a main warehouse. */
public class Warehouse implements Serializable {
    @SerializedName(value = "wse_code", alternate = {"code"})
    private String code;
    @SerializedName(value = "wse_description", alternate = {"description"})
    private String description;
    @SerializedName(value = "wse_type", alternate = {"type"})
    private String type;
    /**
     * Any of the three alternate keys or wse_wse_code fills the parent code; when none is present
     * the field stays null, which differs from an empty string.
     */
    @SerializedName(value = "wse_wse_code", alternate = {"wse_parent_code", "parentWarehouseCode"})
    private String parentWarehouseCode;
    /**
     * Sets only code and description, leaving type and parent null. Example: toString gives "W1"
     * for new Warehouse("W1", null) and "W1 Main" when the description is Main.
     */
    public Warehouse(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getParentWarehouseCode() { return parentWarehouseCode; }
    public void setParentWarehouseCode(String parentWarehouseCode) { this.parentWarehouseCode = parentWarehouseCode; }

    /** The text a picker list shows for this warehouse: its code and name. */
    @Override
    public String toString() { return description == null ? code : code + " " + description; }
}
