/*
 * Describes one part linked to an object as a record mapped two ways: Gson reads and writes the
 * @Expose fields under their snake_case keys, and the micro-ORM @Column annotations fill the same
 * fields from database columns with identical names. Every value, including amounts, timestamps
 * and warranty months, is held as a nullable String, so callers must parse before doing arithmetic
 * or date comparison. The class has no methods, and isLocal is the only field with neither @Expose
 * nor @SerializedName.
 */
package com.cyrebex.objects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

import org.chalup.microorm.annotations.Column

class ObjectPart : Serializable {
    @Column("is_local")
    var isLocal: Boolean = false
    /**
     * Kept as text, so a value such as "2" must be converted before counting, and null can come
     * from the default, a JSON null or an empty column.
     */
    @Expose
    @SerializedName("opr_amount")
    @Column("opr_amount")
    var oprAmount: String? = null
    @Expose
    @SerializedName("opr_id")
    @Column("opr_id")
    var oprId: String? = null
    @Expose
    @SerializedName("opr_obj_code")
    @Column("opr_obj_code")
    var oprObjCode: String? = null
    @Expose
    @SerializedName("opr_prt_code")
    @Column("opr_prt_code")
    var oprPrtCode: String? = null
    @Expose
    @SerializedName("opr_serial_number")
    @Column("opr_serial_number")
    var oprSerialNumber: String? = null
    @Expose
    @SerializedName("opr_timestamp_create")
    @Column("opr_timestamp_create")
    var oprTimestampCreate: String? = null
    @Expose
    @SerializedName("opr_timestamp_delete")
    @Column("opr_timestamp_delete")
    var oprTimestampDelete: String? = null
    @Expose
    @SerializedName("opr_timestamp_installation")
    @Column("opr_timestamp_installation")
    var oprTimestampInstallation: String? = null
    @Expose
    @SerializedName("opr_timestamp_mutate")
    @Column("opr_timestamp_mutate")
    var oprTimestampMutate: String? = null
    /**
     * Stored separately from opr_warranty_months, and nothing here ties the two together, so
     * setting one does not update the other.
     */
    @Expose
    @SerializedName("opr_timestamp_warranty_expires")
    @Column("opr_timestamp_warranty_expires")
    var oprTimestampWarrantyExpires: String? = null
    @Expose
    @SerializedName("opr_warranty_months")
    @Column("opr_warranty_months")
    var oprWarrantyMonths: String? = null
    /**
     * The twenty value slots are declared in text order (1, 10 to 19, 2, 20, 3 to 9), so their
     * position here does not follow the numeric suffix; look a slot up by name. This class stops
     * at val_value_20.
     */
    @Expose
    @SerializedName("val_value_1")
    @Column("val_value_1")
    var valValue1: String? = null
    @Expose
    @SerializedName("val_value_10")
    @Column("val_value_10")
    var valValue10: String? = null
    @Expose
    @SerializedName("val_value_11")
    @Column("val_value_11")
    var valValue11: String? = null
    @Expose
    @SerializedName("val_value_12")
    @Column("val_value_12")
    var valValue12: String? = null
    @Expose
    @SerializedName("val_value_13")
    @Column("val_value_13")
    var valValue13: String? = null
    @Expose
    @SerializedName("val_value_14")
    @Column("val_value_14")
    var valValue14: String? = null
    @Expose
    @SerializedName("val_value_15")
    @Column("val_value_15")
    var valValue15: String? = null
    @Expose
    @SerializedName("val_value_16")
    @Column("val_value_16")
    var valValue16: String? = null
    @Expose
    @SerializedName("val_value_17")
    @Column("val_value_17")
    var valValue17: String? = null
    @Expose
    @SerializedName("val_value_18")
    @Column("val_value_18")
    var valValue18: String? = null
    @Expose
    @SerializedName("val_value_19")
    @Column("val_value_19")
    var valValue19: String? = null
    @Expose
    @SerializedName("val_value_2")
    @Column("val_value_2")
    var valValue2: String? = null
    @Expose
    @SerializedName("val_value_20")
    @Column("val_value_20")
    var valValue20: String? = null
    @Expose
    @SerializedName("val_value_3")
    @Column("val_value_3")
    var valValue3: String? = null
    @Expose
    @SerializedName("val_value_4")
    @Column("val_value_4")
    var valValue4: String? = null
    @Expose
    @SerializedName("val_value_5")
    @Column("val_value_5")
    var valValue5: String? = null
    @Expose
    @SerializedName("val_value_6")
    @Column("val_value_6")
    var valValue6: String? = null
    @Expose
    @SerializedName("val_value_7")
    @Column("val_value_7")
    var valValue7: String? = null
    @Expose
    @SerializedName("val_value_8")
    @Column("val_value_8")
    var valValue8: String? = null
    @Expose
    @SerializedName("val_value_9")
    @Column("val_value_9")
    var valValue9: String? = null
}
