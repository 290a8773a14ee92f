/*
 * Holds one attachment's description, filename and URL, which Gson reads from JSON keys matching
 * the property names.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

data class EcrAttachment(

        @SerializedName("eca_description")
        val eca_description: String,
        @SerializedName("eca_filename")
        val eca_filename: String,
        @SerializedName("eca_url")
        val eca_url: String


)
