/*
 * Holds fifty free-form string slots that Gson maps one-to-one to the JSON keys val_value_1
 * through val_value_50, with each field's annotation giving its exact key. Every slot starts as an
 * empty string, so a slot whose key is missing from parsed JSON stays empty rather than null.
 * Implementing Serializable also lets whole instances be written with Java object serialization.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Gson can build instances through the implicit no-argument constructor, so the empty-string
 * initializers run. Adding a required constructor parameter would take that away, and Gson would
 * then create objects without running these defaults.
 */
class WorksheetFreeField : Serializable{
    /**
     * The annotation string, not the Kotlin property name, fixes the JSON key. A property can be
     * renamed without changing the wire format as long as this string is kept.
     */
    @SerializedName("val_value_1")
    var val_value_1: String=""
    @SerializedName("val_value_2")
    var val_value_2: String=""
    @SerializedName("val_value_3")
    var val_value_3: String=""
    @SerializedName("val_value_4")
    var val_value_4: String=""
    @SerializedName("val_value_5")
    var val_value_5: String=""
    @SerializedName("val_value_6")
    var val_value_6: String=""
    @SerializedName("val_value_7")
    var val_value_7: String=""
    @SerializedName("val_value_8")
    var val_value_8: String=""
    @SerializedName("val_value_9")
    var val_value_9: String=""
    @SerializedName("val_value_10")
    var val_value_10: String=""
    @SerializedName("val_value_11")
    var val_value_11: String=""
    @SerializedName("val_value_12")
    var val_value_12: String=""
    @SerializedName("val_value_13")
    var val_value_13: String=""
    @SerializedName("val_value_14")
    var val_value_14: String=""
    @SerializedName("val_value_15")
    var val_value_15: String=""
    @SerializedName("val_value_16")
    var val_value_16: String=""
    @SerializedName("val_value_17")
    var val_value_17: String=""
    @SerializedName("val_value_18")
    var val_value_18: String=""
    @SerializedName("val_value_19")
    var val_value_19: String=""
    @SerializedName("val_value_20")
    var val_value_20: String=""
    /**
     * The slots are independent of one another. Nothing here checks, orders or links them, so any
     * subset may be filled while the rest stay empty.
     */
    @SerializedName("val_value_21")
    var val_value_21: String=""
    @SerializedName("val_value_22")
    var val_value_22: String=""
    @SerializedName("val_value_23")
    var val_value_23: String=""
    @SerializedName("val_value_24")
    var val_value_24: String=""
    @SerializedName("val_value_25")
    var val_value_25: String=""
    @SerializedName("val_value_26")
    var val_value_26: String=""
    @SerializedName("val_value_27")
    var val_value_27: String=""
    @SerializedName("val_value_28")
    var val_value_28: String=""
    @SerializedName("val_value_29")
    var val_value_29: String=""
    @SerializedName("val_value_30")
    var val_value_30: String=""
    @SerializedName("val_value_31")
    var val_value_31: String=""
    @SerializedName("val_value_32")
    var val_value_32: String=""
    @SerializedName("val_value_33")
    var val_value_33: String=""
    @SerializedName("val_value_34")
    var val_value_34: String=""
    @SerializedName("val_value_35")
    var val_value_35: String=""
    @SerializedName("val_value_36")
    var val_value_36: String=""
    @SerializedName("val_value_37")
    var val_value_37: String=""
    @SerializedName("val_value_38")
    var val_value_38: String=""
    @SerializedName("val_value_39")
    var val_value_39: String=""
    @SerializedName("val_value_40")
    var val_value_40: String=""
    @SerializedName("val_value_41")
    var val_value_41: String=""
    @SerializedName("val_value_42")
    var val_value_42: String=""
    @SerializedName("val_value_43")
    var val_value_43: String=""
    @SerializedName("val_value_44")
    var val_value_44: String=""
    @SerializedName("val_value_45")
    var val_value_45: String=""
    @SerializedName("val_value_46")
    var val_value_46: String=""
    @SerializedName("val_value_47")
    var val_value_47: String=""
    @SerializedName("val_value_48")
    var val_value_48: String=""
    @SerializedName("val_value_49")
    var val_value_49: String=""
    /**
     * This is the last slot. By default Gson skips unknown keys when parsing, so a key past this
     * one, such as val_value_51, is dropped.
     */
    @SerializedName("val_value_50")
    var val_value_50: String=""
}
