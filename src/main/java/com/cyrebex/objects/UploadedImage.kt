/*
 * Gson-mapped file name and url, set from the two constructor arguments and reassignable
 * afterwards.
 */
package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class UploadedImage(fileName: String?, image: String?) : Serializable{

    @SerializedName("filename")
    var filename: String? = fileName

    @SerializedName("url")
    var url: String? = image
}
