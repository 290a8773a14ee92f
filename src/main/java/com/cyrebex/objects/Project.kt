/*
 * Models a project as Gson reads it from pro_-prefixed JSON keys, with a few accessors over
 * private fields and a one-line text summary.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Project : Serializable {
    @SerializedName("pro_code")
    var code: String? = null
    @SerializedName("pro_code_ext")
    var codeExt: String? = null
    @SerializedName("pro_name_ln")
    var name: String? = null
    @SerializedName("pro_debtor_nr")
    var debtor_nr: String? = null
    @SerializedName("pro_debtor_nr_invoice")
    var debtor_nr_invoice: String? = null
    @SerializedName("pro_date_start")
    var date_start: String? = null
    @SerializedName("pro_date_end")
    var date_end: String? = null
    @SerializedName("pro_status")
    var status: String? = null
    @SerializedName("pro_description_txt")
    private var pro_description_txt: String? = null
    @SerializedName("pro_active")
    private var active: Int = 0
    @SerializedName("pro_adr_code")
    var pro_adr_code: String? = null

    /**
     * The getter swaps a stored null for "" and keeps it, so reads return empty text, but the
     * setter can still store null again.
     */
    var description: String?
        get() {
            if (pro_description_txt == null) pro_description_txt = ""
            return pro_description_txt
        }
        set(value) {
            this.pro_description_txt = value
        }
    /**
     * Only exactly 1 counts as active; 0, 2 or -1 all give false.
     */
    val isActive: Boolean
        get() {
            return this.active == 1
        }

    fun setActive(active: Int) {
        this.active = active
    }

    /**
     * Reads the backing field directly, so null parts print as "null": code "P1" with every other
     * field null gives "P1 null null null null null".
     */
    override fun toString(): String {
        return code + " " + codeExt + " " + debtor_nr + " " + status + " " +
                name + " " + pro_description_txt
    }
}
