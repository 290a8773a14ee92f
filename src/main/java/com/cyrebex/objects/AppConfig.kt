/*
 * Configuration record read by Gson; every parameter has a default, so Gson can use the generated
 * no-arg constructor and keeps the defaults for missing keys.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

data class AppConfig(
    @SerializedName("brand") val brand: String = "Fieldly",
    @SerializedName("code") val code: String = "FIELDLY_PRODUCTION",
    @SerializedName("label") val label: String = "Fieldly Production",
    @SerializedName("production") val production: Boolean = true,
    @SerializedName("url") val url: String = "https://api.fieldly.example/"
) {
    fun getBaseQaUrl(): String {
        return url
    }

    fun getBasePrdUrl(): String {
        return url
    }
}
