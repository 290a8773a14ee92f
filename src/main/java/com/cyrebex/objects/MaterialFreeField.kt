/*
 * MaterialFreeField holds fifty numbered free-text values for a material, each bound by Gson to
 * the matching val_value_N key. It keeps the values as strings only and applies no checks, so
 * their meaning and format rest with the code that fills or reads them.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class MaterialFreeField : Serializable {
    /**
     * Gson uses the no-argument constructor, so a key missing from the JSON keeps "", whereas an
     * explicit JSON null sets null; callers must handle both values for each of the fifty
     * properties.
     */
    @SerializedName("val_value_1")
    var val_value_1: String?=""
    @SerializedName("val_value_2")
    var val_value_2: String?=""
    @SerializedName("val_value_3")
    var val_value_3: String?=""
    @SerializedName("val_value_4")
    var val_value_4: String?=""
    @SerializedName("val_value_5")
    var val_value_5: String?=""
    @SerializedName("val_value_6")
    var val_value_6: String?=""
    @SerializedName("val_value_7")
    var val_value_7: String?=""
    @SerializedName("val_value_8")
    var val_value_8: String?=""
    @SerializedName("val_value_9")
    var val_value_9: String?=""
    @SerializedName("val_value_10")
    var val_value_10: String?=""
    @SerializedName("val_value_11")
    var val_value_11: String?=""
    @SerializedName("val_value_12")
    var val_value_12: String?=""
    @SerializedName("val_value_13")
    var val_value_13: String?=""
    @SerializedName("val_value_14")
    var val_value_14: String?=""
    @SerializedName("val_value_15")
    var val_value_15: String?=""
    @SerializedName("val_value_16")
    var val_value_16: String?=""
    @SerializedName("val_value_17")
    var val_value_17: String?=""
    @SerializedName("val_value_18")
    var val_value_18: String?=""
    @SerializedName("val_value_19")
    var val_value_19: String?=""
    /**
     * A JSON number or boolean under any of these keys is stored as its text, for example 7
     * becomes "7".
     */
    @SerializedName("val_value_20")
    var val_value_20: String?=""
    @SerializedName("val_value_21")
    var val_value_21: String?=""
    @SerializedName("val_value_22")
    var val_value_22: String?=""
    @SerializedName("val_value_23")
    var val_value_23: String?=""
    @SerializedName("val_value_24")
    var val_value_24: String?=""
    @SerializedName("val_value_25")
    var val_value_25: String?=""
    @SerializedName("val_value_26")
    var val_value_26: String?=""
    @SerializedName("val_value_27")
    var val_value_27: String?=""
    @SerializedName("val_value_28")
    var val_value_28: String?=""
    @SerializedName("val_value_29")
    var val_value_29: String?=""
    @SerializedName("val_value_30")
    var val_value_30: String?=""
    @SerializedName("val_value_31")
    var val_value_31: String?=""
    @SerializedName("val_value_32")
    var val_value_32: String?=""
    @SerializedName("val_value_33")
    var val_value_33: String?=""
    @SerializedName("val_value_34")
    var val_value_34: String?=""
    @SerializedName("val_value_35")
    var val_value_35: String?=""
    @SerializedName("val_value_36")
    var val_value_36: String?=""
    @SerializedName("val_value_37")
    var val_value_37: String?=""
    @SerializedName("val_value_38")
    var val_value_38: String?=""
    @SerializedName("val_value_39")
    var val_value_39: String?=""
    @SerializedName("val_value_40")
    var val_value_40: String?=""
    @SerializedName("val_value_41")
    var val_value_41: String?=""
    @SerializedName("val_value_42")
    var val_value_42: String?=""
    @SerializedName("val_value_43")
    var val_value_43: String?=""
    @SerializedName("val_value_44")
    var val_value_44: String?=""
    @SerializedName("val_value_45")
    var val_value_45: String?=""
    @SerializedName("val_value_46")
    var val_value_46: String?=""
    @SerializedName("val_value_47")
    var val_value_47: String?=""
    @SerializedName("val_value_48")
    var val_value_48: String?=""
    @SerializedName("val_value_49")
    var val_value_49: String?=""
    /**
     * This is the highest key bound here, and Gson skips unknown keys such as val_value_51 without
     * error.
     */
    @SerializedName("val_value_50")
    var val_value_50: String?=""
}
