/*
 * Carries one active session's employee and device details between JSON and Kotlin through Gson,
 * with each property bound to an exact key, including mixed-case keys such as EmployeeNr. Every
 * property is a nullable String that defaults to "", so battery, version code and timestamp stay
 * text that callers must parse.
 */
package com.cyrebex.objects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Serializable allows Java object serialization; the implicit no-arg constructor lets Gson keep ""
 * for keys missing from the JSON.
 */
class ActiveSessionMessage : Serializable {

    @SerializedName("id")
    @Expose
    var id: String? = ""

    @SerializedName("customerid")
    @Expose
    var customerid: String? = ""

    @SerializedName("administration_customerid")
    @Expose
    var administration_customerid: String? = ""

    @SerializedName("EmployeeNr")
    @Expose
    var EmployeeNr: String? = ""

    @SerializedName("EmployeeName")
    @Expose
    var EmployeeName: String? = ""

    @SerializedName("EmployeeLastname")
    @Expose
    var EmployeeLastname: String? = ""

    @SerializedName("deviceid")
    @Expose
    var deviceid: String? = ""

    @SerializedName("device_type")
    @Expose
    var device_type: String? = ""

    @SerializedName("device_software_version")
    @Expose
    var device_software_version: String? = ""

    @SerializedName("device_software_version_code")
    @Expose
    var device_software_version_code: String? = ""

    @SerializedName("device_app_version")
    @Expose
    var device_app_version: String? = ""

    @SerializedName("device_battery")
    @Expose
    var device_battery: String? = ""

    @SerializedName("device_timestamp_connect")
    @Expose
    var device_timestamp_connect: String? = ""

    @SerializedName("device_brand")
    @Expose
    var device_brand: String? = ""

    @SerializedName("device_product")
    @Expose
    var device_product: String? = ""

    @SerializedName("device_model")
    @Expose
    var device_model: String? = ""

}
