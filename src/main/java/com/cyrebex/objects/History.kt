/*
 * Gson fills one history row from capitalised JSON keys, and any field whose key is absent stays
 * null.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

class History {
    @SerializedName("Pdf")
    var pdfUrl: String? = null
    @SerializedName("RowDescription")
    var rowDescription: String? = null
    @SerializedName("RowType")
    var rowType: String? = null
    @SerializedName("WorkDate")
    var workDate: String? = null
}
