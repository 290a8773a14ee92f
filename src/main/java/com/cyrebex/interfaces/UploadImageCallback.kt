/*
 * Callback for a finished image upload; result is nullable, so implementers must handle null.
 */
package com.cyrebex.interfaces

import com.cyrebex.objects.UploadedImage

interface UploadImageCallback {
    fun onUploadImageCompleted(result: UploadedImage?)
}
