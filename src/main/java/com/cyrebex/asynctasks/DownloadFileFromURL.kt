/*
 * Downloads a file from a URL into the app's external Documents folder on a background thread,
 * then links it to the given document and opens it in a viewer app. onPreExecute adds the task and
 * a progress dialog to MainActivity's shared lists, and onPostExecute removes them when a path
 * comes back. doInBackground writes the file, adds a MediaStore copy on Android Q and later, and
 * returns the local path. On failure it hands the URL to another app as a PDF and returns null, so
 * onPostExecute does nothing. Before opening the file, handleFileOperations stores the path on
 * whichever document object was passed and marks MainActivity's current worksheet as changed.
 */
package com.cyrebex.asynctasks

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.objects.Document
import com.cyrebex.objects.ObjectDocument
import com.cyrebex.objects.Worksheet
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class DownloadFileFromURL(
    private val context: Activity,
    private val document: Document? = null,
    private val objDocument: ObjectDocument? = null
) : AsyncTask<String, String, String>() {

    private var pDialog: ProgressDialog? = null

    override fun onPreExecute() {
        super.onPreExecute()

        MainActivity.asyncTasks.add(this)

        // show loading dialog
        pDialog = ProgressDialog(context).apply {
            setMessage("Loading... Please wait...")
            isIndeterminate = false
            setCancelable(false)
            show()
        }
        pDialog?.let { MainActivity.dialogs.add(it) }
    }

    /**
     * Only f_url[0] is used, and any extra URLs are ignored.
     */
    override fun doInBackground(vararg f_url: String?): String? {
        return try {
            // output PDF file to CyrebexApp Files folder
            val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            val path = "$baseDir/CyrebexApp Files"
            // mkdirs creates the missing parent folders and simply returns false when the folder
            // already exists, so repeat downloads carry on.
            File(path).mkdirs()

            val url = Uri.parse(f_url[0])
            val downloadUrl = URL(url.toString())
            val urlConnection = downloadUrl.openConnection()
            urlConnection.connect()
            urlConnection.contentLength

            // the file itself is read through a separate stream opened on the URL
            val fileName = url.lastPathSegment
            val targetFile = File("$path/$fileName")
            // The canonical path settles ".." and links, so a name like ".." resolves to baseDir
            // and is rejected here. The added separator stops a sibling folder such as "CyrebexApp
            // Files2" from passing the prefix test. The thrown exception is handled by the catch
            // block below.
            if (!targetFile.canonicalPath.startsWith(File(path).canonicalPath + File.separator)) {
                throw IllegalArgumentException("Invalid file name: $fileName")
            }

            BufferedInputStream(downloadUrl.openStream(), 8 * 1024).use { inputStream ->
            FileOutputStream(targetFile).use { file ->

            val data = ByteArray(1024)

            var count: Int
            // count holds the bytes from each read, up to 1024, and read returns -1 at the end of
            // the stream. Writing only count bytes keeps the last, shorter chunk from carrying
            // stale bytes left over from the previous read.
            while (inputStream.read(data).also { count = it } != -1) {
                file.write(data, 0, count)
            }

            file.flush()
            }
            }

            // Add the file to MediaStore
            addToMediaStore(path, fileName)

            "$path/$fileName"
        } catch (e: Exception) {
            pDialog?.dismiss()
            Log.e("Error: ", e.message, e)

            // download failed, try to open the URL in another app instead
            try {
                // The null check is needed before Uri.parse, which would throw on a null URL.
                if (f_url.isNotEmpty() && f_url[0] != null) {
                    val fixIntent = Intent(Intent.ACTION_VIEW)
                    fixIntent.setDataAndType(
                        Uri.parse(f_url[0]),
                        "application/pdf"
                    )
                    context.startActivity(fixIntent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // nothing we can do
            null
        }
    }

    override fun onPostExecute(fileUrl: String?) {
        // file downloaded
        if (fileUrl != null) {
            pDialog?.dismiss()
            pDialog?.let { MainActivity.dialogs.remove(it) }
            MainActivity.asyncTasks.remove(this@DownloadFileFromURL)

            // The boolean is the receiver here, so this is true on API 30 and below. On those
            // versions READ_EXTERNAL_STORAGE is requested first, and the file opens only once it
            // is granted.
            with(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                // open the file
                if (this) {
                    Nammu.askForPermission(
                        context,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        object : PermissionCallback {
                            override fun permissionGranted() {
                                this@DownloadFileFromURL.handleFileOperations(fileUrl)
                            }

                            override fun permissionRefused() {
                                ToastHelper.makeText(this@DownloadFileFromURL.context, "Permission refused").show()
                            }
                        }
                    )
                } else {
                    handleFileOperations(fileUrl)
                }
            }
        }
    }

    private fun handleFileOperations(fileUrl: String) {
        // open the file
        val file = File(fileUrl)
        // Either or both document objects may be null. If neither was passed, only the worksheet
        // is flagged and the file is opened.
        document?.url = file.absolutePath
        objDocument?.url = file.absolutePath

        // changed worksheet
        val edit: Worksheet? = MainActivity.edit
        edit?.setChanged(true, true, false, context)
        edit?.documentsChanged = true

        val intent = Intent(Intent.ACTION_VIEW)

        // getUriForFile throws IllegalArgumentException when the provider's configured paths don't
        // cover this file.
        val contentUri = FileProvider.getUriForFile(context, "com.cyrebex.fileprovider", file)

        val extension = MimeTypeMap.getFileExtensionFromUrl(contentUri.toString())
        // For an unknown extension the MIME lookup returns null, and the intent then carries no
        // type.
        intent.setDataAndType(contentUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension))

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A null result means no installed app handles the intent, so a toast is shown instead of
        // letting startActivity throw ActivityNotFoundException.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            ToastHelper.makeText(context, context.getString(R.string.extension_error)).show()
        }
    }

    private fun addToMediaStore(directoryPath: String, fileName: String?) {
        // RELATIVE_PATH is only honoured from Q on, so older versions keep just the app-private
        // file.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val resolver = context.contentResolver
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Documents/CyrebexApp Files")
            }

            // On Q and later a second copy is inserted under Documents/CyrebexApp Files, always
            // typed as PDF whatever the downloaded extension.
            val uri = resolver.insert(MediaStore.Files.getContentUri("external_primary"), contentValues)
            // insert and openOutputStream can each return null, and in that case no copy is made.
            // The source is the file already written under directoryPath.
            uri?.let {
                resolver.openOutputStream(uri)?.use { outputStream ->
                    File("$directoryPath/$fileName").inputStream().use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
            }
        }
    }
}
