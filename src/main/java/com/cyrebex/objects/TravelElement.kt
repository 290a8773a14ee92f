package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

/**
 * Gson-mapped entry pairing a Distance and a Duration with a status string.
 */
data class TravelElement (
    @SerializedName("distance")
    val distance: Distance,
    @SerializedName("duration")
    val duration: Duration,
    @SerializedName("status")
    val status: String
)
