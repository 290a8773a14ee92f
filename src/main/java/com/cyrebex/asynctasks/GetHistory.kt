/*
 * Downloads the history rows for the customer of the worksheet currently being edited, stores the
 * raw response through Helper, and lists a filtered set of the stored rows in a ListView.
 * doInBackground only fetches and stores, and onPostExecute reads the rows back with
 * Helper.getHistoryList, so the two steps share data through Helper and not through fields. The
 * customer debtor number and worksheet id are read from MainActivity.edit when the task runs. A
 * progress dialog covers the whole run and is dismissed once the list is bound.
 */
package com.cyrebex.asynctasks

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.util.Log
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

class GetHistory(context: Context, historyOverviewList: ListView, emptyView: LinearLayout?, historyType: String, objCode: String?, showWorkorderObject: Boolean?, showFormObject: Boolean?): AsyncTask<Void, Void, Boolean>() {

    private var listView: ListView = historyOverviewList
    private var emptyView: LinearLayout? = emptyView
    private var historyRowType: String = historyType
    private var context: Context = context
    private var showWorkOrder: Boolean? = showWorkorderObject
    private var showForm: Boolean? = showFormObject
    private var objectCode: String? = objCode

    /**
     * Built in the constructor, so the dialog already exists when onPreExecute sets its message
     * and shows it.
     */
    val progress: ProgressDialog = ProgressDialog(context)

    override fun onPreExecute() {
        super.onPreExecute()

        progress.setMessage(context.getString(R.string.busy_loading))
        progress.show()
    }

    override fun doInBackground(vararg voids: Void): Boolean? {
        try {
            // obj_code is appended only when an object code was given; otherwise the query leaves
            // it out. Both forms send the debtor number and worksheet_id.
            var urlString = if (objectCode != null) {
                UrlManager.HISTORY + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID + "&CustomerDebtorNr=" + MainActivity.edit.klant.debtorno + "&history_type=" + historyRowType + "&obj_code=" + objectCode + "&worksheet_id=" + MainActivity.edit.worksheet_id
            } else {
                UrlManager.HISTORY + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID + "&CustomerDebtorNr=" + MainActivity.edit.klant.debtorno + "&history_type=" + historyRowType + "&worksheet_id=" + MainActivity.edit.worksheet_id
            }
            val httpClient = DefaultHttpClient()
            try {
                val url = URL(urlString)
                val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
                val http_get = HttpGet(uri)
                val response = httpClient.execute(http_get)

                //Strign response in buffer:
                val `is` = response.entity.content
                val reader = BufferedReader(InputStreamReader(`is`, "UTF-8"), 8)

                // Only the first line of the body is kept, and use closes the reader. If the body
                // is empty, readLine returns null, the !! throws, and the task reports false.
                val line = reader.use { it.readLine() }!!
                val historyString = line + "\n"

                Helper.setHistory(context, historyString)
            } finally {
                // Runs whether the request succeeded or not, and shuts down the client's
                // connections.
                httpClient.connectionManager.shutdown()
            }
        } catch (e: Exception) {
            Log.e("GetHistory", "Loading history failed", e)
            return false
        }

        // True only when the history was downloaded and stored in Helper.
        return true
    }

    override fun onPostExecute(aBoolean: Boolean?) {
        super.onPostExecute(aBoolean)

        val filteredHistoryList = ArrayList<History>()

        // Reads back from Helper instead of the download itself; a failed request shows an empty
        // list.
        for (history in if (aBoolean == true) Helper.getHistoryList(context) else ArrayList<History>()) {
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

            // Falls back to every row when both flags are false or both are null. Traces:
            // workOrder true with form null keeps only "worksheet" rows; both true keeps
            // "worksheet" and "form" rows; workOrder false with form null keeps nothing. The three
            // checks cannot all pass for one row, so no row is added twice.
            if (showForm == false && showWorkOrder == false || showForm == null && showWorkOrder == null) {
                filteredHistoryList.add(history)
            }
        }

        val historyAdapter = HistoryAdapter(context, filteredHistoryList, true)
        listView.adapter = historyAdapter

        if (emptyView != null) {
            // Without an emptyView, the ListView simply shows nothing when the filtered list is
            // empty.
            listView.emptyView = emptyView
        }
        // Dismissed last, after the adapter is set, so the spinner also covers the filtering.
        progress.dismiss()
    }

}
