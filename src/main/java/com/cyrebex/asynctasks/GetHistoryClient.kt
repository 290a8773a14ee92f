/*
 * Fetches history rows for a given debtor, which can be narrowed by object code or address code.
 * It stores the raw response through Helper, then shows a filtered list whose items open their PDF
 * when clicked. The debtor and address come from constructor arguments, and no worksheet_id is
 * sent. doInBackground only downloads and stores; onPostExecute reads the rows back from Helper,
 * applies the work-order and form flags, binds the adapter and installs the click handler. A
 * progress dialog, created at construction, is shown before the request and dismissed at the end
 * of onPostExecute.
 */
package com.cyrebex.asynctasks

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView

import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.HistoryAdapter
import com.cyrebex.data.Helper
import com.cyrebex.objects.History

import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URL

/**
 * debNr is always sent. adrCode is used only when objCode is null and adrCode is non-empty.
 */
class GetHistoryClient(context: Context, historyOverviewList: ListView, emptyView: LinearLayout?, historyType: String, objCode: String?, showWorkorderObject: Boolean?, showFormObject: Boolean?, debNr: String, adrCode: String): AsyncTask<Void, Void, Boolean>() {

    private var listView: ListView = historyOverviewList
    private var emptyView: LinearLayout? = emptyView
    private var historyRowType: String = historyType
    private var context: Context = context
    private var showWorkOrder: Boolean? = showWorkorderObject
    private var showForm: Boolean? = showFormObject
    private var objectCode: String? = objCode
    private var debtorNr: String = debNr
    private var addressCode: String = adrCode

    val progress: ProgressDialog = ProgressDialog(context)

    override fun onPreExecute() {
        super.onPreExecute()

        progress.setMessage(context.getString(R.string.busy_loading))
        progress.show()
    }

    override fun doInBackground(vararg voids: Void): Boolean? {
        try {
            // A non-null objCode wins, and adr_code is then left out. Otherwise a non-empty
            // address code is sent. Otherwise only the debtor and history type go in the query.
            // For example, objCode null with adrCode "" gives the debtor-only query.
            var urlString = if (objectCode != null) {
                //If object is present download reports through object otherwise download per address
                UrlManager.HISTORY + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID + "&CustomerDebtorNr=" + debtorNr + "&history_type=" + historyRowType + "&obj_code=" + objectCode
            }
            else  if (addressCode != "") {
                UrlManager.HISTORY + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID + "&CustomerDebtorNr=" + debtorNr + "&history_type=" + historyRowType + "&adr_code=" + addressCode
            }
            else {
                UrlManager.HISTORY + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID + "&CustomerDebtorNr=" + debtorNr + "&history_type=" + historyRowType
            }
            val httpClient = DefaultHttpClient()
            val url = URL(urlString)
            // The multi-argument URI constructor quotes characters that are illegal in a URI, such
            // as spaces, before the request is built.
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            val http_get = HttpGet(uri)
            val response = httpClient.execute(http_get)

            //String response in buffer:
            val `is` = response.entity.content
            val reader = BufferedReader(InputStreamReader(`is`, "UTF-8"), 8)

            // The whole response is expected on one line; a null first line throws and the load
            // is reported as failed.
            val line = try {
                reader.readLine()!!
            } finally {
                // Both calls sit in finally, so they also run when the body is empty and the !! on
                // readLine throws.
                reader.close()
                httpClient.connectionManager.shutdown()
            }
            val historyString = line + "\n"

            // Only this raw line is stored. onPostExecute gets its rows by parsing from Helper,
            // not from this string.
            Helper.setHistory(context, historyString)
        } catch (e: Exception) {
            return false
        }

        // The result is true only when the download succeeded.
        return true
    }

    override fun onPostExecute(aBoolean: Boolean?) {
        super.onPostExecute(aBoolean)

        val filteredHistoryList = ArrayList<History>()

        // After a failed download the loop runs over an empty list, so the adapter is bound with
        // no rows and the empty view, if one was given, is displayed.
        for (history in if (aBoolean == true) Helper.getHistoryList(context) else emptyList<History>()) {
            if (showWorkOrder != null) {
                if (history.rowType == "worksheet" && showWorkOrder == true) {
                    filteredHistoryList.add(history)
                }
            }

            if (showForm != null) {
                if (history.rowType == "form" && showForm == true) {
                    filteredHistoryList.add(history)
                }
            }

            // Same rules as the other history list. Both flags null or both false keep every row,
            // and a true flag keeps rows of its type ("worksheet" or "form"). A single false flag
            // with the other null keeps none.
            if (showForm == false && showWorkOrder == false || showForm == null && showWorkOrder == null) {
                filteredHistoryList.add(history)
            }
        }

        val historyAdapter = HistoryAdapter(context, filteredHistoryList, true)
        listView.adapter = historyAdapter

        if (emptyView != null) {
            listView.emptyView = emptyView
        }

        //Open the PDF of the clicked item in an external viewer
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val historyItem = historyAdapter.items[position]
            // The row is taken from the adapter at the clicked position, so the click refers to
            // the same item the list displays.
            val pdfUrl = historyItem.pdfUrl

            // Only values starting with "http" open; anything else does nothing on click. Without
            // an installed PDF viewer the click does nothing.
            if (pdfUrl != null && pdfUrl.startsWith("http")) {
                var intent = Intent(Intent.ACTION_VIEW)
                // Setting the MIME type together with the URI limits matching to apps that declare
                // they can view application/pdf.
                intent.setDataAndType(Uri.parse(pdfUrl), "application/pdf")
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
            }
        }

        // Dismissed after the click listener is installed; the listener itself runs later, once
        // per click.
        progress.dismiss()
    }

}
