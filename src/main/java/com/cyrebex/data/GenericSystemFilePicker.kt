/*
 * Launches the system content picker for any file type and, when the picker's result comes back,
 * copies the chosen content into the app's private files directory. The caller forwards its
 * onActivityResult values to tryHandleOpenDocumentResult, which checks the request code and hands
 * the result to handleOpenDocumentResult. That method opens the content URI's stream and works out
 * a display name through the ContentResolver extension, which adds an extension from the MIME map
 * when the name lacks a known one. It then copies the bytes to an unused file name, attaches a
 * Document to MainActivity.edit, and reports the outcome as an OpenFileResult case.
 */
package com.cyrebex.data

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.CrashReporter
import com.cyrebex.fragments.DocumentsOverviewDialog
import com.cyrebex.objects.Document
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream

/**
 * activity supplies the contentResolver and filesDir, and launches the picker; when it is a
 * DocumentsOverviewDialog, its list is refreshed after each save.
 */
class GenericSystemFilePicker(private var activity: Activity) {
    /**
     * The picker is launched with this code, and tryHandleOpenDocumentResult only handles results
     * that carry it.
     */
    val OPEN_DOCUMENT_REQUEST_CODE:Int = 4444

    /**
     * Several MIME types share ".rtf", so the reverse map built from this one has fewer entries.
     */
    val allSupportedDocumentsTypesToExtensions = mapOf(
        "application/msword" to ".doc",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to ".docx",
        "application/pdf" to ".pdf",
        "text/rtf" to ".rtf",
        "application/rtf" to ".rtf",
        "application/x-rtf" to ".rtf",
        "text/richtext" to ".rtf",
        "text/plain" to ".txt"
    )

    /**
     * When extensions repeat, associate keeps the last pair, so ".rtf" maps to "text/richtext";
     * only this map's keys are read, by hasKnownExtension.
     */
    private val extensionsToTypes = allSupportedDocumentsTypesToExtensions.entries.associate { (k, v) -> v to k }

    val supportedMimeTypes = allSupportedDocumentsTypesToExtensions.keys.toTypedArray()

    /**
     * ErrorOpeningFile covers an OK result without a URI, an unopenable URI, a missing name and a
     * name rejected by the directory check.
     */
    sealed class OpenFileResult {
        object OpenFileWasCancelled : OpenFileResult()
        data class FileWasOpened(val fileName: String, val content: InputStream) : OpenFileResult()
        object ErrorOpeningFile : OpenFileResult()
        object DifferentResult : OpenFileResult()
    }

    fun selectFileSystemPicker(){
        openDocumentPicker()
    }

    fun openDocumentPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        activity.startActivityForResult(intent, OPEN_DOCUMENT_REQUEST_CODE)
    }

    /**
     * Try to get the file's display name, with a known extension appended if it has none.
     *
     * @param uri uri that the user has chosen
     */
    fun ContentResolver.queryFileName(uri: Uri): String? {
        // A null cursor makes the name null, and handleOpenDocumentResult then closes the stream
        // and returns ErrorOpeningFile.
        val cursor = query(uri, null, null, null, null) ?: return null
        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        cursor.moveToFirst()
        val name = cursor.getString(nameIndex)
        cursor.close()

        return appendExtensionIfNeeded(this, name, uri)
    }

    /**
     * For example, "report" of type "application/pdf" becomes "report.pdf", "notes.txt" is kept,
     * and "scan" of type "image/png" is logged and returned unchanged.
     */
    private fun appendExtensionIfNeeded(resolver: ContentResolver, name: String, uri: Uri): String {
        if (!hasKnownExtension(name)) {
            val type = resolver.getType(uri)
            return if (type != null && type in allSupportedDocumentsTypesToExtensions) {
                name + allSupportedDocumentsTypesToExtensions[type]
            } else {
                Log.e("Tag","unknown file type: $type, for file: $name")
                name
            }
        }
        return name
    }

    private fun hasKnownExtension(filename: String): Boolean {
        // The comparison is case-sensitive: "a.b.docx" yields ".docx", which is known, but
        // "REPORT.PDF" yields ".PDF", which is not, so a PDF type turns it into "REPORT.PDF.pdf".
        val dot = filename.lastIndexOf('.')
        return if (dot == -1) {
            false
        } else {
            filename.substring(dot) in extensionsToTypes
        }
    }

    /**
     * Results for other request codes return DifferentResult without reading the intent.
     */
    fun tryHandleOpenDocumentResult(requestCode: Int, resultCode: Int, returnIntent: Intent?): OpenFileResult {
        if (requestCode == OPEN_DOCUMENT_REQUEST_CODE) {
            return handleOpenDocumentResult(resultCode, returnIntent)
        }
        return OpenFileResult.DifferentResult
    }

    private fun handleOpenDocumentResult(resultCode: Int, returnIntent: Intent?): OpenFileResult {
        // A non-OK result code, or an OK code with a null intent, is treated as cancelled.
        if (resultCode == RESULT_OK && returnIntent != null) {
            val uri = returnIntent.data
            if (uri != null) {
                var inputStream: InputStream? = null
                try {
                    // Only FileNotFoundException is caught here; it is reported with company,
                    // worksheet and employee context before an error is returned.
                    inputStream = activity.contentResolver.openInputStream(uri!!)
                }
                catch (e: FileNotFoundException) {
                    // Each context value falls back to an empty string when its source is null;
                    // the employee appears as "number - first last".
                    CrashReporter.reportCustomCrash(
                        this.javaClass.simpleName ?: "",
                        MainActivity.helper.bedrijfsID ?: "",
                        MainActivity.edit?.worksheet_id ?: "",
                        MainActivity.helper.authEmployee?.let { "${it.number} - ${it.firstname} ${it.lastname}" } ?: ""
                    )
                    FirebaseCrashlytics.getInstance().recordException(e)
                    return OpenFileResult.ErrorOpeningFile
                }

                val contentResolver = activity.contentResolver
                val displayName = contentResolver.queryFileName(uri)

                if (inputStream != null && displayName != null) {
                    //Add file to local directory

                    //create the file object in our own local storage
                    var savedfile = File(activity.filesDir, File(displayName).name)
                    // The canonical parent is compared, so a name such as ".." that resolves
                    // outside filesDir is refused, and the open stream is closed first.
                    if (savedfile.canonicalFile.parentFile != activity.filesDir.canonicalFile) {
                        inputStream.close()
                        return OpenFileResult.ErrorOpeningFile
                    }
                    // createNewFile fails when the name already exists, so a numbered prefix is
                    // tried until an unused name is found and no earlier document is overwritten.
                    var copy = 1
                    while (!savedfile.createNewFile()) {
                        // For example, if "a.pdf" exists, the loop tries "1_a.pdf" and then
                        // "2_a.pdf"; the base name is rebuilt on each pass, so prefixes never pile
                        // up.
                        savedfile = File(activity.filesDir, "${copy++}_" + File(displayName).name)
                    }

                    //write the file with our data
                    val fileOutputStream = FileOutputStream(savedfile)
                    // The copy runs in 8 KB chunks; read returns -1 at end of stream, and only the
                    // bytesRead bytes of each chunk are written.
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead)
                    }
                    fileOutputStream.close()
                    inputStream.close()

                    //use the file object
                    val document = Document()
                    // The document keeps the display name, while its URL points at the saved copy,
                    // which may carry a numeric prefix.
                    document.name = File(displayName).name
                    document.url = savedfile.absolutePath

                    //save the file link to the parent object
                    MainActivity.edit?.documents?.let{
                        it.add(document)
                        MainActivity.edit?.changed = true
                    }

                    if (activity is DocumentsOverviewDialog){
                        (activity as DocumentsOverviewDialog).initDocumentList()
                    }

                    // The picked stream has been copied and closed, so the caller gets a fresh
                    // stream over the saved copy.
                    return OpenFileResult.FileWasOpened(displayName, FileInputStream(savedfile))
                }

                inputStream?.close()
                return OpenFileResult.ErrorOpeningFile
            }

            // The result was OK but carried no data URI.
            return OpenFileResult.ErrorOpeningFile
        }

        return OpenFileResult.OpenFileWasCancelled
    }
}
