/*
 * Starts an UploadImage task for one image and passes its completion result to a Kotlin lambda.
 */
package com.cyrebex.custom

import com.cyrebex.asynctasks.UploadImage
import com.cyrebex.interfaces.UploadImageCallback
import com.cyrebex.objects.UploadedImage

class UploadImageManager {
    fun uploadImageToBackoffice(uploadedImage: UploadedImage, callback: (UploadedImage?) -> Unit) {
        val uploadImage = UploadImage(object : UploadImageCallback {
            override fun onUploadImageCompleted(result: UploadedImage?) {
                callback(result)
            }
        })
        // The callback receives whatever UploadImage reports, which may be null.
        uploadImage.execute(uploadedImage)
    }
}
