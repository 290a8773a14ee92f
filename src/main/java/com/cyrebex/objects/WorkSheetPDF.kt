/*
 * Gson-mapped pair of a worksheet string and a nullable list of Forms.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

data class WorkSheetPDF (
        @SerializedName("worksheet")
        var worksheet : String? = null,

        @SerializedName("forms")
        var forms : List<Forms>? = null
)
