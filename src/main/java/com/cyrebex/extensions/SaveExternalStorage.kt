/*
 * Writes a bitmap as a JPEG through MediaStore. It inserts an image row with name, type and size,
 * then streams the compressed bitmap into that row's URI. On a failed write it deletes the row
 * again and returns false.
 */
package com.cyrebex.extensions

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.IOException

/** Saves a copy of a photo to the shared Pictures/<imageStorageDir> folder through MediaStore. */
class SaveExternalStorage {

    /** Returns true when the JPEG was written. */
    fun savePhotoToExternalStorage(context: Context, displayName: String, bmp: Bitmap): Boolean {
        // From Android Q on, the primary external volume is addressed and the folder is set by
        // RELATIVE_PATH; earlier versions set no folder here.
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$displayName.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.WIDTH, bmp.width)
            put(MediaStore.Images.Media.HEIGHT, bmp.height)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + imageStorageDir)
            }
        }
        return try {
            // A null URI from insert means no row was created, so the method returns false.
            val uri = context.contentResolver.insert(collection, values) ?: return false
            try {
                context.contentResolver.openOutputStream(uri).use { out ->
                    if (out == null || !bmp.compress(Bitmap.CompressFormat.JPEG, 95, out)) throw IOException("Could not save bitmap")
                }
            } catch (e: IOException) {
                // Removing the row keeps an empty image entry out of the gallery; the error then
                // goes on to the outer catch, which returns false.
                context.contentResolver.delete(uri, null, null)
                throw e
            }
            true
        } catch (e: IOException) {
            false
        }
    }
}
