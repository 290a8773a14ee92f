package com.cyrebex.asynctasks

import android.app.Activity
import android.os.AsyncTask
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.fragments.GeschiedenisView
import com.cyrebex.objects.Worksheet

/**
 * Interim save of a work order (the open one, MainActivity.edit, when worksheet is null): stores it
 * locally under workorderStatus, with otherEmployee as the new employee when given, and then
 * uploads it through SaveWorksheet unless upload is false. Images, files and forms are only sent
 * when they changed or their skip was disabled. A sheet already handed in keeps its status.
 * Returns SaveWorksheet's reply, "true" for a local-only save, or "false".
 */
class SendWorkOrderInterim @JvmOverloads constructor(
    private val worksheet: Worksheet?,
    private val geschiedenisView: GeschiedenisView?,
    private val otherEmployee: String?,
    private val activity: Activity?,
    private val realize: Boolean,
    private val changeMenuItem: Boolean,
    private val openDirect: Boolean,
    private val workorderStatus: String,
    private val upload: Boolean = true
) : AsyncTask<Void, Void, String>() {
    private var skipFiles = true
    private var skipImages = true
    private var skipForms = true

    fun disableFileSkip() { skipFiles = false }

    fun disableImageSkip() { skipImages = false }

    fun disableFormSkip() { skipForms = false }

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): String {
        val sheet = worksheet ?: MainActivity.edit ?: return "false"
        return try {
            if (!otherEmployee.isNullOrEmpty()) sheet.changedEmployee = otherEmployee
            val status = if (sheet.status in HANDED_IN) sheet.status else workorderStatus
            sheet.changed = true
            DatabaseHelper.saveWorksheet(activity, status, sheet, false)
            if (!upload) return "true"
            if (!skipFiles) sheet.documentsChanged = true
            if (!skipImages) sheet.imagesChanged = true
            if (!skipForms) sheet.formsChanged = true
            SaveWorksheet().doInBackground(sheet)
        } catch (e: Exception) {
            e.printStackTrace()
            "false"
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: String) {
        try { geschiedenisView?.initAgenda() } catch (ignored: Exception) { }
        if (changeMenuItem) activity?.invalidateOptionsMenu()
    }

    private companion object {
        val HANDED_IN = setOf("Verzonden", "Compleet", "Afgehandeld", "Nog te verzenden", "Nog te factureren")
    }
}
