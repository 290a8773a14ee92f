/*
 * Record of one account administration, mapped by Gson; is_main arrives as a String rather than a
 * Boolean.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

data class AccountAdministration(
    @SerializedName("id") val administrationId: String,
    @SerializedName("company") val administrationCompanyName: String,
    @SerializedName("is_main") val administrationIsMain: String
)
