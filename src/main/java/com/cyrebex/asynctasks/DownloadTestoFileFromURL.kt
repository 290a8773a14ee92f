/*
 * Downloads one document from a URL into the app's external documents folder and, once the file is
 * on disk, attaches it to the current edit in MainActivity and refreshes the list that started the
 * download. onPreExecute shows a blocking progress dialog and registers the task and dialog in
 * MainActivity's shared lists. doInBackground streams the bytes to a file named after the document
 * and passes its path on. onPostExecute removes those registrations and, on success, requests
 * storage or media read permission before linking the document and refreshing the host. The host
 * is either an Activity or a Fragment, and whichever is set decides which list is refreshed.
 */
package com.cyrebex.asynctasks

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.fragments.DocumentsOverviewDialog
import com.cyrebex.fragments.WorksheetDocumentsOverviewFragment
import com.cyrebex.objects.Document

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

/**
 * The URL to fetch is passed as the first execute argument; document supplies the file name and
 * later receives the local path.
 */
class DownloadTestoFileFromURL(var activity : Activity?, var fragment : Fragment?, var document: Document) : AsyncTask<String, String, String>() {
    /**
     * Set in onPreExecute from whichever host is present; at least one of activity or fragment
     * must be non-null for the dialog calls that follow.
     */
    var pDialog: ProgressDialog? = null
    /**
     * Resolved once at construction: the activity wins when both are set, otherwise the fragment's
     * context is used, which is null while the fragment is not attached.
     */
    var context: Context? = if (activity != null) activity else if (fragment != null) fragment!!.context else null


    /**
     * Before starting background thread
     * Show Progress Bar Dialog
     */
    override fun onPreExecute() {
        super.onPreExecute()
        // Paired with the removals in onPostExecute; the task and its dialog stay in
        // MainActivity's shared lists until that callback runs.
        MainActivity.asyncTasks.add(this)
        if (activity != null) pDialog = ProgressDialog(activity)
        // When both hosts are set, the fragment's dialog replaces the activity's one, while
        // context still prefers the activity.
        if (fragment != null) pDialog = ProgressDialog(fragment!!.context)
        pDialog!!.setMessage("Loading... Please wait...")
        pDialog!!.isIndeterminate = false
        // Not cancelable, so the user cannot dismiss it with back; onPostExecute is what closes
        // it.
        pDialog!!.setCancelable(false)
        pDialog!!.show()
        MainActivity.dialogs.add(pDialog)
    }

    /**
     * Downloading file in background thread
     */
    override fun doInBackground(vararg params: String): String? {
        var count: Int
        try {
            // With no context the safe call yields null and toString() gives "null", so the folder
            // becomes a relative "null/CyrebexApp Files" path.
            val root = context?.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()
            val myDir = "$root/CyrebexApp Files"
            val dir = File(myDir)
            dir.mkdirs()
            val target = File("$myDir/${document.name}")
            // Rejects names that resolve outside the folder: for a name such as "../x.pdf" the
            // canonical path no longer starts with the folder path plus a separator, so the
            // SecurityException is thrown, caught below, and null is returned.
            if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                throw SecurityException("Invalid document name: ${document.name}")
            }

            // params[0] is the download URL; it goes through Uri and back to a string before
            // java.net.URL parses it.
            val uri = Uri.parse(params[0])

            val url = URL(uri.toString())
            val connection = url.openConnection()
            connection.connect()
            connection.contentLength
// download the file
            val input: InputStream = BufferedInputStream(url.openStream(), 8192)
            input.use {

            val output: OutputStream = FileOutputStream(target)
            output.use {
            val data = ByteArray(1024)
            // Copies in 1024-byte chunks; read returns how many bytes it actually filled, so a
            // final chunk of, say, 300 bytes writes only those 300.
            while (input.read(data).also { count = it } != -1) {
// writing data to file
                output.write(data, 0, count)
            }
// flushing output
            output.flush()
// closing streams
            output.close()
            input.close()
            }
            }
            // This path string is what onPostExecute receives as file_url.
            return "$myDir/${document.name}"
        } catch (e: Exception) {
            // Any failure, whether the name check, an unreachable URL or a write error, is logged
            // and becomes a null result, which onPostExecute treats as nothing to attach.
            Log.e("Error: ", e.message.toString())
        }
        return null
    }


    /**
     * After completing background task
     * Dismiss the progress dialog **/
    override fun onPostExecute(file_url: String?) {
// dismiss the dialog after the download finished
        pDialog!!.dismiss()
        // Runs before the null check, so a failed download still closes the dialog and deregisters
        // the task.
        MainActivity.dialogs.remove(pDialog)
        MainActivity.asyncTasks.remove(this)

        if (file_url != null) {
            // API 33 and above requests the READ_MEDIA_* set and older versions request
            // READ_EXTERNAL_STORAGE; in both branches the permission is requested whether or not
            // the check passes, and the callbacks are the same.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Passes when any one of the three media permissions is already granted.
                if (context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.READ_MEDIA_IMAGES) } == PackageManager.PERMISSION_GRANTED || (context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.READ_MEDIA_AUDIO) } == PackageManager.PERMISSION_GRANTED) || (context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.READ_MEDIA_VIDEO) } == PackageManager.PERMISSION_GRANTED)) {
                    // context must be an Activity for this cast; the outcome is handled in the
                    // callback object below.
                    Nammu.askForPermission(context as Activity, arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO),
                            object : PermissionCallback {
                                override fun permissionGranted() {

                                    val f = File(file_url)

                                    // The document is pointed at the downloaded file's absolute
                                    // path before it is added to the edit.
                                    document!!.url = f.absolutePath
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    val imageUri = FileProvider.getUriForFile(context as Activity, "com.cyrebex.fileprovider", f)
                                    // The MIME type is guessed from the URI's extension: a URI
                                    // ending in report.pdf gives "pdf" and "application/pdf", and
                                    // a name with no extension gives a null type.
                                    val extension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString())
                                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                                    intent.setDataAndType(imageUri, mimeType)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                                    // The document is appended to the shared edit state and the
                                    // edit is flagged as changed, so the new document becomes part
                                    // of what MainActivity.edit holds.
                                    MainActivity.edit.documents.add(document!!)
                                    MainActivity.edit.documentsChanged = true
                                    MainActivity.edit.setChanged(true, true, true, context)
                                    // The fragment must be a WorksheetDocumentsOverviewFragment
                                    // and the activity a DocumentsOverviewDialog, or these casts
                                    // throw ClassCastException; each rebuilds its list to show the
                                    // added document.
                                    if (fragment != null) (fragment!! as WorksheetDocumentsOverviewFragment).initDocumentList()
                                    if (activity != null) (activity!! as DocumentsOverviewDialog).initDocumentList()
                                }

                                override fun permissionRefused() {
                                    // On refusal the file stays on disk, but the document is
                                    // neither linked to it nor added to the edit.
                                    ToastHelper.makeText(context, "Permission refused").show()
                                }
                            })

                } else {
                    Nammu.askForPermission(context as Activity, arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO),
                            object : PermissionCallback {
                                override fun permissionGranted() {

                                    val f = File(file_url)

                                    document!!.url = f.absolutePath
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    // Unlike the other branches, this one builds the URI with a
                                    // safe call, so a null context gives a null URI rather than a
                                    // cast failure.
                                    val imageUri: Uri? = context?.let { FileProvider.getUriForFile(it, "com.cyrebex.fileprovider", f) }
                                    val extension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString())
                                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                                    intent.setDataAndType(imageUri, mimeType)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                                    MainActivity.edit.documents.add(document!!)
                                    MainActivity.edit.documentsChanged = true
                                    MainActivity.edit.setChanged(true, true, true, context)
                                    if (fragment != null) (fragment!! as WorksheetDocumentsOverviewFragment).initDocumentList()
                                    if (activity != null) (activity!! as DocumentsOverviewDialog).initDocumentList()
                                }

                                override fun permissionRefused() {
                                    ToastHelper.makeText(context, "Permission refused").show()
                                }
                            })
                }
            } else {
                // Passes when either write or read storage permission is already granted; in both
                // branches only READ_EXTERNAL_STORAGE is then requested.
                if (context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.WRITE_EXTERNAL_STORAGE) } == PackageManager.PERMISSION_GRANTED || (context?.let { ContextCompat.checkSelfPermission(it, Manifest.permission.READ_EXTERNAL_STORAGE) } == PackageManager.PERMISSION_GRANTED)) {
                    Nammu.askForPermission(context as Activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            object : PermissionCallback {
                                override fun permissionGranted() {

                                    val f = File(file_url)

                                    document!!.url = f.absolutePath
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    val imageUri = FileProvider.getUriForFile(context as Activity, "com.cyrebex.fileprovider", f)
                                    val extension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString())
                                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                                    intent.setDataAndType(imageUri, mimeType)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                                    MainActivity.edit.documents.add(document!!)
                                    MainActivity.edit.documentsChanged = true
                                    MainActivity.edit.setChanged(true, true, true, context)
                                    if (fragment != null) (fragment!! as WorksheetDocumentsOverviewFragment).initDocumentList()
                                    if (activity != null) (activity!! as DocumentsOverviewDialog).initDocumentList()
                                }

                                override fun permissionRefused() {
                                    ToastHelper.makeText(context, "Permission refused").show()
                                }
                            })

                } else {
                    Nammu.askForPermission(context as Activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            object : PermissionCallback {
                                override fun permissionGranted() {

                                    val f = File(file_url)

                                    document!!.url = f.absolutePath
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    val imageUri = FileProvider.getUriForFile(context as Activity, "com.cyrebex.fileprovider", f)
                                    val extension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString())
                                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                                    intent.setDataAndType(imageUri, mimeType)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                                    MainActivity.edit.documents.add(document!!)
                                    MainActivity.edit.documentsChanged = true
                                    MainActivity.edit.setChanged(true, true, true, context)
                                    if (fragment != null) (fragment!! as WorksheetDocumentsOverviewFragment).initDocumentList()
                                    if (activity != null) (activity!! as DocumentsOverviewDialog).initDocumentList()
                                }

                                override fun permissionRefused() {
                                    ToastHelper.makeText(context, "Permission refused").show()
                                }
                            })
                }
            }
        }
    }
}
