/*
 * Describes one field definition that Gson reads from fld_ keys. Only the reference name can be
 * null, and the rest default to empty or zero.
 */
package com.cyrebex.objects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Field {
    @Expose
    @SerializedName("fld_reference_name")
    var fld_reference_name: String? = null

    @Expose
    @SerializedName("fld_order")
    var order = 0
    @Expose
    @SerializedName("fld_id")
    var fld_id = ""
    /**
     * This Kotlin name drops the _id suffix of its JSON key.
     */
    @Expose
    @SerializedName("fld_cus_id")
    var fld_cus = ""
    @Expose
    @SerializedName("fld_entity")
    var entity = ""
    @Expose
    @SerializedName("fld_name")
    var name = ""
    @Expose
    @SerializedName("fld_type")
    var type = ""
    /**
     * Holds all values as a single string, not as a list.
     */
    @Expose
    @SerializedName("fld_values")
    var values = ""
}
