/*
 * Fetches a PDF preview description for one worksheet from the server and opens the PDF it points
 * to in an outside viewer. doInBackground asks for it by device id and worksheet id, then parses
 * the reply into a WorkSheetPDF, giving null on any error. onPostExecute then opens either the
 * worksheet PDF or, with fromForms, one or more of its forms. A single form opens at once; several
 * are opened by form code or picked through a list dialog. A missing result or a missing viewer
 * ends in a toast.
 */
package com.cyrebex.asynctasks

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.view.LayoutInflater
import android.widget.ListView
import android.widget.Toast

import com.google.gson.Gson
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.LinkedHashMapAdapter
import com.cyrebex.extensions.setSafeItemOnClickListener
import com.cyrebex.objects.WorkSheetPDF

import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URL

/**
 * formCode and rowId matter only when fromForms is true; rowId is public and may be set after
 * construction.
 */
class GetPDFPreview(
    private val context: Context,
    private val fromForms: Boolean = false,
    private val formCode: String? = null,
    private var explicitWorksheetId: String? = null,
    var rowId: String? = null
) : AsyncTask<Void, Void, WorkSheetPDF>() {

    /**
     * Nothing is ever published, so this stays empty.
     */
    override fun onProgressUpdate(vararg values: Void?) {
    }

    override fun onPostExecute(result: WorkSheetPDF?) {
        if (fromForms) {

            // The toast after the elvis shows only when result or its forms list is null; an empty
            // list gets the preview_no_forms toast instead.
            result?.forms?.let { forms ->
                if (forms.isNotEmpty()) {
                    if (forms.size > 1) {
                        // With a form code, the forms with that code are opened directly instead
                        // of asking; a rowId narrows this to the form with that code and id.
                        if(formCode != null){

                            // Every matching form starts its own viewer; if none matches, nothing
                            // opens and no message is shown.
                            for (form in forms) {
                                if(rowId != null) {
                                    if (form.code == formCode && form.id == rowId) {
                                        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(
                                            Uri.parse(form.url),
                                            "application/pdf"
                                        )
                                        openPdf(intent)
                                    }
                                }else if (form.code == formCode) {
                                    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(
                                        Uri.parse(form.url),
                                        "application/pdf"
                                    )
                                    openPdf(intent)
                                }
                            }
                        }else {
                            // The dialog is shown before its list is filled; the ListView lives in
                            // this inflated layout, so setting the adapter afterwards still
                            // reaches it.
                            val formsDialogLayout =
                                LayoutInflater.from(context).inflate(R.layout.dialog_forms_preview, null)
                            AlertDialog.Builder(context).apply {
                                setView(formsDialogLayout)
                                setTitle(this@GetPDFPreview.context.resources.getText(R.string.preview_forms_title))
                                show()
                            }

                            // Keys join id and name, and the map keeps insertion order, so row
                            // positions follow the forms list that the click handler indexes into,
                            // as long as no two forms share both id and name.
                            val formList = LinkedHashMap<String, String>()
                            for (form in forms) {
                                // A non-empty objectCode is appended to the label; for example,
                                // name Inspection with code A12 shows "Inspection (A12)".
                                if (form.objectCode != "") {
                                    formList[form.id + " " + form.name] =
                                        form.name + " (" + form.objectCode + ")"
                                } else {
                                    formList[form.id + " " + form.name] = "" + form.name
                                }
                            }

                            val adapter = LinkedHashMapAdapter(
                                context,
                                android.R.layout.simple_list_item_1,
                                formList
                            )

                            formsDialogLayout.findViewById<ListView>(R.id.dialogFormListView).apply {
                                this.adapter = adapter
                            }

                            formsDialogLayout.findViewById<ListView>(R.id.dialogFormListView).apply {
                                setSafeItemOnClickListener { parent, view, listPosition, id ->
                                    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(
                                        Uri.parse(forms[listPosition].url),
                                        "application/pdf"
                                    )
                                    openPdf(intent)
                                }
                            }
                        }
                    } else {
                        // A single form opens without a dialog, whatever formCode or rowId hold.
                        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(
                            Uri.parse(forms.first().url),
                            "application/pdf"
                        )
                        openPdf(intent)
                    }
                } else {
                    Toast.makeText(
                        context,
                        context.resources.getText(R.string.preview_no_forms),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } ?: Toast.makeText(
                context,
                context.resources.getText(R.string.preview_cant_shown),
                Toast.LENGTH_LONG
            ).show()
        } else {
            // The whole worksheet PDF opens from its worksheet url; this branch asks
            // resolveActivity first and shows a toast when nothing answers.
            result?.let {
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(
                        Uri.parse(it.worksheet),
                        "application/pdf"
                    )
                    if (this.resolveActivity(context.packageManager) != null) {
                        context.startActivity(this)
                    } else {
                        Toast.makeText(
                            context,
                            context.resources.getText(R.string.preview_cant_shown),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } ?: Toast.makeText(
                context,
                context.resources.getText(R.string.preview_cant_shown),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Opens a form's PDF; resolveActivity is not asked first, as it answers null on Android 11+
     * without a <queries> entry, and a device without any PDF viewer gets a message instead.
     */
    private fun openPdf(intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, context.resources.getText(R.string.preview_cant_shown), Toast.LENGTH_LONG).show()
        }
    }

    override fun doInBackground(vararg params: Void?): WorkSheetPDF? {
        val webClient = DefaultHttpClient()
        return try {
            // explicitWorksheetId is used only when it has text; otherwise the worksheet in
            // MainActivity.edit supplies the id.
            val url: String =
                UrlManager.PDFPREVIEW + "?DEVICEID=" + MainActivity.helper.getUDID() + "&id=" + if (explicitWorksheetId != null && explicitWorksheetId!!.isNotEmpty()) explicitWorksheetId else MainActivity.edit.getWorksheet_id()

            val aURL = URL(url)

            // The multi-argument URI constructor quotes characters that are not allowed in each
            // part, so an id containing spaces still forms a valid request.
            var uri = URI(
                aURL.protocol,
                aURL.userInfo,
                aURL.host,
                aURL.port,
                aURL.path,
                aURL.query,
                aURL.ref
            )

            val response = webClient.execute(HttpGet(uri))

            val entity = response.entity

            // The 8-char buffer only limits each read, and readLine still gathers the whole first
            // line; an empty body makes readLine return null, and the !! then throws into the
            // catch.
            val readerBuffer = BufferedReader(
                InputStreamReader(
                    entity.content,
                    "UTF-8"
                ), 8
            )

            // Only the first line of the response is parsed
            val line = "" + (readerBuffer.use { it.readLine() }!! + "\n")
            val gson = Gson()
            gson.fromJson(line, WorkSheetPDF::class.java)
        } catch (e: Exception) {
            // Any exception, including a missing line or bad JSON, yields null, which
            // onPostExecute turns into the preview_cant_shown toast.
            null
        } finally {
            // Runs on success and failure alike, releasing the client's connections after the body
            // has been read.
            webClient.connectionManager.shutdown()
        }
    }
}
