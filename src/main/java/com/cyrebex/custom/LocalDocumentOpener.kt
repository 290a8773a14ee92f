/*
 * Opens a document in another app for viewing or editing, starting from either a file path or an
 * existing Uri. Both localDocument overloads choose ACTION_VIEW or ACTION_EDIT from the mode
 * string and return silently for any other mode. The path version first turns the file into a
 * FileProvider content Uri. handleIntent sets a MIME type guessed from the extension and grants
 * access to the Uri. If an app can handle the intent, it starts that app and, on Android 10 and
 * later, copies the document into the shared Documents collection through MediaStore.
 */
package com.cyrebex.custom

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import com.cyrebex.R

import java.io.File

class LocalDocumentOpener {
    fun localDocument(context: Context, location: String, mode: String) {
        val intent = when (mode) {
            "view" -> Intent(Intent.ACTION_VIEW)
            "edit" -> Intent(Intent.ACTION_EDIT)
            else -> return
        }

        val file = File(location)
        // The authority is the package name followed by ".fileprovider" and must match a provider
        // declared for this app; getUriForFile throws IllegalArgumentException if the file lies
        // outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

        handleIntent(context, intent, uri)
    }

    fun localDocument(context: Context, uri: Uri, mode: String) {
        val intent = when (mode) {
            "view" -> Intent(Intent.ACTION_VIEW)
            "edit" -> {
                // Editing is only offered for content: Uris; for a file: Uri or any other scheme,
                // the call does nothing.
                if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                    Intent(Intent.ACTION_EDIT)
                } else {
                    return // Invalid scheme for editing
                }
            }
            else -> return
        }

        handleIntent(context, intent, uri)
    }

    private fun handleIntent(context: Context, intent: Intent, uri: Uri) {

        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        intent.setDataAndType(uri, mimeType)
        // NEW_TASK lets this start from a non-Activity context; read access is granted, and write
        // access as well for ACTION_EDIT.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (intent.action == Intent.ACTION_EDIT) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }


        val packageManager: PackageManager = context.packageManager
        // If no installed app matches this action and type, only a toast appears and nothing is
        // copied.
        if (intent.resolveActivity(packageManager) != null) {
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.d("LocalDocError:", "${e.message}")
            }

            // The copy runs whenever an app was resolved, even if startActivity threw.
            addToMediaStore(context, uri)
        } else {
            ToastHelper.makeText(context, context.getString(R.string.extension_error)).show()
        }
    }

    private fun addToMediaStore(context: Context, uri: Uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentResolver = context.contentResolver
            val values = ContentValues().apply {
                // The display name is the Uri's last path segment, so a Uri ending in report.pdf
                // is stored as report.pdf under Documents/CyrebexApp Files.
                put(MediaStore.MediaColumns.DISPLAY_NAME, uri.lastPathSegment)
                put(MediaStore.MediaColumns.MIME_TYPE, contentResolver.getType(uri))
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/CyrebexApp Files")
            }

            // The entry is inserted into the Files collection of the primary external volume.
            val externalUri = MediaStore.Files.getContentUri("external_primary")
            val externalFileUri = context.contentResolver.insert(externalUri, values)

            // If the insert fails or a stream is unavailable, the copy is skipped quietly; an
            // entry whose copy throws is removed again.
            externalFileUri?.let { externalUri ->
                try {
                    context.contentResolver.openOutputStream(externalUri)?.use { outputStream ->
                        context.contentResolver.openInputStream(uri)?.use { inputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                } catch (e: Exception) {
                    Log.d("LocalDocError:", "${e.message}")
                    context.contentResolver.delete(externalUri, null, null)
                }
            }
        }
    }
}
