/*
 * Gson-mapped VAT entry whose code, type, description and percentage all stay nullable Strings.
 */
package com.cyrebex.objects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VAT {
    @SerializedName("vat_code")
    @Expose
    var vatCode: String? = null

    @SerializedName("vat_type")
    @Expose
    var vatType: String? = null

    @SerializedName("vat_description")
    @Expose
    var vatDescription: String? = null

    /**
     * The percentage arrives as text, so callers must parse it before calculating.
     */
    @SerializedName("vat_percentage")
    @Expose
    var vatPercentage: String? = null
}
