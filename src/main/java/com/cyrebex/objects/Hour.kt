/*
 * Hour holds one hour entry read from or written to JSON by Gson, with each property bound to a
 * fixed JSON key through @SerializedName. It has no behaviour of its own and keeps all values in
 * the types the keys arrive in, mostly nullable strings, so any parsing of dates, times or amounts
 * is left to the callers.
 */
package com.cyrebex.objects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Hour : Serializable {

    /**
     * A missing hrs_date key leaves "", while an explicit JSON null sets null, so callers can see
     * either.
     */
    @SerializedName("hrs_date")
    @Expose
    var hrsDate: String? = ""

    @SerializedName("hrs_start")
    @Expose
    var hrsStartTime: String? = ""

    /**
     * This key is matched exactly as written, in this casing, unlike the lower-case hrs_ keys.
     */
    @SerializedName("TotalTime")
    @Expose
    var totalTime: String? = null

    @SerializedName("hrs_end")
    @Expose
    var hrsEndTime: String? = null

    @SerializedName("hrs_created_by")
    @Expose
    var hrsCreatedBy: String? = null

    @SerializedName("hrs_pending_amount")
    @Expose
    var hrsPendingAmount: String? = null

    @SerializedName("hrs_debtor_nr")
    @Expose
    var hrsDebtorNr: String? = null

    /**
     * Gson does not assign a JSON null to a primitive Int, so both a missing and a null hrs_status
     * leave 0.
     */
    @SerializedName("hrs_status")
    @Expose
    var hrsStatus: Int = 0

    @SerializedName("hrs_period_id")
    @Expose
    var hrsPeriodId: String? = null

    /**
     * Typed Any?, so Gson picks the runtime type: a JSON string gives String, a number gives
     * Double, an object gives a map.
     */
    @SerializedName("hrs_rejected_by")
    @Expose
    var hrsRejectedBy: Any? = null

    @SerializedName("hrs_id")
    @Expose
    var hrsId: String? = null

    @SerializedName("hrs_description")
    @Expose
    var hrsDescription: String? = null

    @SerializedName("hrs_date_approved")
    @Expose
    var hrsDateApproved: Any? = null

    @SerializedName("hrs_project_activity_nr")
    @Expose
    var hrsProjectActivityNr: String? = null

    @SerializedName("hrs_emp_nr")
    @Expose
    var hrsEmployeeNr: String? = null

    @SerializedName("hrs_project_nr")
    @Expose
    var hrsProjectNr: String? = null

    @SerializedName("hrs_date_modified")
    @Expose
    var hrsDateModified: Any? = null

    @SerializedName("hrs_break")
    @Expose
    var hrsBreak: String? = null

    @SerializedName("hrs_hrt_hour_type")
    @Expose
    var hrsHrtHourType: String? = null

    @SerializedName("hrs_modified_by")
    @Expose
    var hrsModifiedBy: Any? = null

    @SerializedName("hrs_order_nr")
    @Expose
    var hrsOrderNr: String? = null

    @SerializedName("hrs_order_description")
    @Expose
    var hrsOrderDescription: String? = null

    @SerializedName("hrs_approved_by")
    @Expose
    var hrsApprovedBy: Any? = null

    @SerializedName("hrs_obj_code")
    @Expose
    var hrsObjCode: String? = null

    /**
     * A JSON number here is stored as its text, so 12.5 becomes "12.5".
     */
    @SerializedName("hrs_amount")
    @Expose
    var hrsAmount: String? = null

    @SerializedName("hrs_rejected_reason")
    @Expose
    var hrsRejectedReason: String? = null

    @SerializedName("hrs_date_rejected")
    @Expose
    var hrsDateRejected: Any? = null

    @SerializedName("hrs_date_created")
    @Expose
    var hrsDateCreated: String? = null

    @SerializedName("hrs_cus_id")
    @Expose
    var hrsCusId: String? = null

    @SerializedName("hrs_billable")
    @Expose
    var hrsBillable: String? = null
}
