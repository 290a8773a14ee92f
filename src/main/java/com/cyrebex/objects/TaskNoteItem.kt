/*
 * Serializable record that Gson reads from esh_-prefixed JSON keys and from deleted_at. Every
 * field is a String, including the flags, ids and times, so callers must parse them themselves.
 * The properties are read-only in Kotlin, so their values come only from deserialization, and any
 * key that is absent leaves an empty string.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class TaskNoteItem : Serializable {

    @SerializedName("esh_allday")
    val esh_allday: String = ""

    @SerializedName("esh_approved")
    val esh_approved: String = ""

    @SerializedName("esh_color")
    val esh_color: String = ""

    @SerializedName("esh_cus_id")
    val esh_cus_id: String = ""

    @SerializedName("esh_date_modified")
    val esh_date_modified: String = ""

    @SerializedName("esh_description")
    val esh_description: String = ""

    @SerializedName("esh_emp_nr")
    val esh_emp_nr: String = ""

    @SerializedName("esh_end")
    val esh_end: String = ""


    @SerializedName("esh_hrt_code")
    val esh_hrt_code: String = ""

    @SerializedName("esh_id")
    val esh_id: String = ""


    /**
     * This flag is held as text like the rest, so callers compare strings rather than booleans.
     */
    @SerializedName("esh_isnote")
    val esh_isnote: String = ""

    @SerializedName("esh_start")
    val esh_start: String = ""

    @SerializedName("deleted_at")
    val deleted_at: String = ""
}
