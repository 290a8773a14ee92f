package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

/**
 * Travel time response with the origin and destination addresses
 * and the rows of results between them.
 */
class TravelTime {
    /**
     * Setters are private, so these fields are filled only by Gson reflection and are read-only to
     * callers.
     */
    @SerializedName("destination_addresses")
    var destination_addresses: List<String>? = null
        private set

    @SerializedName("origin_addresses")
    var origin_addresses: List<String>? = null
        private set

    @SerializedName("status")
    var status: String? = null
        private set

    /**
     * Rows follow the order of origin_addresses.
     */
    @SerializedName("rows")
    var travelRows: List<TravelRow>? = null
        private set

}
