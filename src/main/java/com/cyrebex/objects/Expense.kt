/*
 * Carries one expense record between JSON and the app. Gson reads and writes each pre_ key, and
 * the class is Serializable so it can be passed along whole. Every field except pre_status is a
 * nullable String, so amounts, prices, dates and ids arrive as text that callers must parse. Any
 * key missing from the JSON leaves its field null. Every field has @Expose, so it is still
 * included when Gson is built to honour only exposed fields.
 */
package com.cyrebex.objects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Expense : Serializable {
    @Expose
    @SerializedName("pre_amount")
    var pre_amount: String? = null

    @Expose
    @SerializedName("pre_attachment")
    var pre_attachment: String? = null

    /**
     * Attachment data, name and URL are separate strings, and nothing here keeps them consistent
     * with each other.
     */
    @Expose
    @SerializedName("pre_attachment_data")
    var pre_attachment_data: String? = null

    @Expose
    @SerializedName("pre_attachment_name")
    var pre_attachment_name: String? = null

    @Expose
    @SerializedName("pre_attachment_url")
    var pre_attachment_url: String? = null

    @Expose
    @SerializedName("pre_billable")
    var pre_billable: String? = null

    @Expose
    @SerializedName("pre_category")
    var pre_category: String? = null

    @Expose
    @SerializedName("pre_code")
    var pre_code: String? = null

    /**
     * Cost, price, sale price and gross sale price are kept as separate strings, and no arithmetic
     * links them in this class.
     */
    @Expose
    @SerializedName("pre_cost_price")
    var pre_cost_price: String? = null

    @Expose
    @SerializedName("pre_cus_id")
    var pre_cus_id: String? = null

    @Expose
    @SerializedName("pre_date")
    var pre_date: String? = null

    @Expose
    @SerializedName("pre_debtor_nr")
    var pre_debtor_nr: String? = null

    @Expose
    @SerializedName("pre_description")
    var pre_description: String? = null

    @Expose
    @SerializedName("pre_employee_nr")
    var pre_employee_nr: String? = null

    @Expose
    @SerializedName("pre_gross_sale_price")
    var pre_gross_sale_price: String? = null

    @Expose
    @SerializedName("pre_id")
    var pre_id: String? = null

    @Expose
    @SerializedName("pre_price")
    var pre_price: String? = null

    @Expose
    @SerializedName("pre_project_activity_nr")
    var pre_project_activity_nr: String? = null

    @Expose
    @SerializedName("pre_project_nr")
    var pre_project_nr: String? = null

    @Expose
    @SerializedName("pre_rejected_reason")
    var pre_rejected_reason: String? = null

    @Expose
    @SerializedName("pre_sale_price")
    var pre_sale_price: String? = null

    /**
     * This is the only non-nullable field, so when the key is absent it keeps its default of 0.
     */
    @Expose
    @SerializedName("pre_status")
    var pre_status: Int = 0

    @Expose
    @SerializedName("pre_timestamp_added")
    var pre_timestamp_added: String? = null

    @Expose
    @SerializedName("pre_vat_code")
    var pre_vat_code: String? = null
}
