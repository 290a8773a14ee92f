package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

/**
 * One filled-in form of a work order in the PDFPREVIEW reply, with the url of its PDF.
 */
data class Forms(
        @SerializedName("id")
        var id: String? = null,

        @SerializedName("code")
        var code: String? = null,

        @SerializedName("name")
        var name: String? = null,

        @SerializedName(value = "objectCode", alternate = ["object_code", "obj_code"])
        var objectCode: String? = null,

        @SerializedName("url")
        var url: String? = null
)
