/*
 * Wraps the list of TravelElement entries read from one JSON elements key.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

data class TravelRow (

    @SerializedName("elements")
    val travelElements: List<TravelElement>
)
