/*
 * Certificate entry with its attachments, mapped by Gson; no parameter has a default, so Gson
 * bypasses the constructor and absent keys leave nulls in non-null fields.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

data class CertificateItem (
    @SerializedName("crt_code") val crt_code: String,
    @SerializedName("crt_name") val crt_name: String,
    @SerializedName("ecr_attachments") val ecr_attachments: List<EcrAttachment>,
    @SerializedName("ecr_certificate_number") val ecr_certificate_number: String,
    @SerializedName("ecr_date_expiration") val ecr_date_expiration: String,
    @SerializedName("ecr_date_start") val ecr_date_start: String,
    @SerializedName("esc_active") val esc_active: String
)
