package com.cyrebex.objects

import com.google.gson.annotations.SerializedName

/**
 * Reply of IMAGE_UPLOAD: the stored image's file name and url.
 */
class UploadedImageResult {

    @SerializedName("uploadedImage")
    var uploadedImage: UploadedImage? = null
}
