/*
 * Gson maps a JSON object's text and value keys onto a duration.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

data class Duration(
        @SerializedName("text")
        val durationInText: String,
        @SerializedName("value")
        val durationInSeconds: Int
)
