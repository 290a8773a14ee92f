/*
 * Holds one travel record for Gson, each property bound to a JSON key by @SerializedName; all
 * values are nullable Strings except the Int status, so absent keys stay null and dates or
 * distances arrive as text.
 */
package com.cyrebex.objects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Travel : Serializable{
    @SerializedName("tra_id")
    @Expose
    var tra_id: String? = null

    @SerializedName("tra_emp_nr")
    @Expose
    var tra_emp_nr: String? = null

    @SerializedName("tra_cus_id")
    @Expose
    var tra_cus_id: String? = null

    @SerializedName("tra_project_nr")
    @Expose
    var tra_project_nr: String? = null

    @SerializedName("tra_project_activity_nr")
    @Expose
    var tra_project_activity_nr: String? = null

    @SerializedName("tra_debtor_nr")
    @Expose
    var tra_debtor_nr: String? = null

    @SerializedName("tra_date")
    @Expose
    var tra_date: String? = null

    @SerializedName("tra_from")
    @Expose
    var tra_from: String? = null

    @SerializedName("tra_to")
    @Expose
    var tra_to: String? = null

    @SerializedName("tra_distance")
    @Expose
    var tra_distance: String? = null

    /**
     * Gson matches keys case-sensitively, so the JSON key needs the capital T.
     */
    @SerializedName("tra_Type")
    @Expose
    var tra_Type: String? = null

    @SerializedName("tra_description")
    @Expose
    var tra_description: String? = null

    @SerializedName("tra_billable")
    @Expose
    var tra_billable: String? = null

    @SerializedName("tra_date_created")
    @Expose
    var tra_date_created: String? = null

    @SerializedName("tra_date_modified")
    @Expose
    var tra_date_modified: String? = null

    /**
     * The only Int field; a value Gson cannot read as an integer makes parsing fail.
     */
    @SerializedName("tra_status")
    @Expose
    var tra_status: Int? = null

    @SerializedName("tra_rejected_reason")
    @Expose
    var tra_rejected_reason: String? = null
}
