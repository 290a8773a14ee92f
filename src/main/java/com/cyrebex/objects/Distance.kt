/*
 * Distance mapped by Gson: readable text plus an integer read from the key value.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

data class Distance(
    @SerializedName("text") val distanceInText: String,
    @SerializedName("value") val distanceInMeters: Int
)
