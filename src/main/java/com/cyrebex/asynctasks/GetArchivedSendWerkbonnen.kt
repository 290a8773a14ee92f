/*
 * Fetches one page of completed ("Afgehandeld") worksheets for this device and merges them into
 * the local database, replacing rows that have the same worksheet id. onPreExecute shows a
 * blocking progress dialog with a cancel button, and doInBackground does the HTTP GET.
 * doInBackground sorts the body into "error", "false", a status object or "true" and keeps the raw
 * text in jsonresult for the next step. onPostExecute then parses and stores the worksheets on the
 * main thread, refreshes the adapter and views, and shows toasts when showMessages is set. When a
 * page holds exactly 100 entries, it starts a new task for the next page.
 */
package com.cyrebex.asynctasks

import android.app.Activity
import android.os.AsyncTask
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.github.tibolte.agendacalendarview.AgendaCalendarView
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.handmark.pulltorefresh.library.PullToRefreshListView
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.ScannedObjectWorkorderOverviewDialog
import com.cyrebex.adapters.WerkbonnenAdapter
import com.cyrebex.custom.CustomProgressBar
import com.cyrebex.custom.ToastHelper
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.data.LocationHelper
import com.cyrebex.fragments.GeschiedenisView
import com.cyrebex.objects.Worksheet
import cz.msebera.android.httpclient.client.HttpClient
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.client.methods.HttpRequestBase
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.net.URL
import java.util.Calendar

/**
 * page is sent as the page query parameter and is incremented for the follow-up task; the views
 * are nullable and are only touched when present.
 */
class GetArchivedSendWerkbonnen(var mActivity: Activity, var listview: PullToRefreshListView?, var mAgendaCalendarView: AgendaCalendarView?, var geschiedenisView: GeschiedenisView?, var showMessages: Boolean, var page: Int) : AsyncTask<String, Void, String>() {
    /**
     * Written in doInBackground only when the body was read completely, and read back in
     * onPostExecute for parsing.
     */
    var jsonresult: String? = null
    val progressBar: CustomProgressBar = CustomProgressBar()

    override fun onPreExecute() {
        super.onPreExecute()
        progressBar.initializeDialog(mActivity)
        if ((mActivity.isFinishing || mActivity.isDestroyed)) {
            progressBar.dialog.dismiss()
        } else {
            progressBar.dialog = progressBar.show(mActivity, mActivity.getString(R.string.pull_to_refresh_refreshing_label))
            progressBar.dialog.setCancelable(false)
            progressBar.dialog.setCanceledOnTouchOutside(false)
        }
        // Cancelling interrupts the background work and drops this task from
        // MainActivity.asyncTasks; a cancelled AsyncTask gets onCancelled instead of
        // onPostExecute, so nothing below runs.
        progressBar.cancelBtn.setOnClickListener {
            progressBar.dialog.dismiss()
            cancel(true)
            MainActivity.asyncTasks.remove(this@GetArchivedSendWerkbonnen);
        }
    }

    override fun doInBackground(vararg params: String): String {
        // return "error" if the request fails, "false" or the status body if there is no data,
        // "true" if success
        var result = "false"

        // create http client, get to url
        val httpclient: HttpClient = DefaultHttpClient()
        // The location query from LocationHelper is appended as it is, after the DEVICEID, status
        // and page parameters.
        val serviceurl = UrlManager.GETWORKORDERS + "?DEVICEID=" + MainActivity.helper.getUDID() + "&status=Afgehandeld&page=" + page + LocationHelper.getLocationQuery(mActivity)
        val httpget: HttpRequestBase
        val url: URL
        var inputStream: InputStream? = null
        try {
            url = URL(serviceurl)
            // The multi-argument URI constructor quotes characters that are illegal in a URI, such
            // as spaces in the query, which would otherwise make the request fail.
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            httpget = HttpGet(uri)
            val response = httpclient.execute(httpget)
            val entity = response.entity
            inputStream = entity.content
        } catch (e: Exception) {
            Log.d("ERROR", e.message.toString())
            result = "error"
            return result
        }
        try {
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"), 8)
            val sb = StringBuilder()
            var line: String?
            line = reader.readLine()
            while (line != null) {
                sb.append(line + "\n")
                line = reader.readLine()
            }
            jsonresult = sb.toString()
            // A body starting with "false" counts as no data, a status object is passed on as it
            // is; everything else is treated as a worksheet array.
            result = if (jsonresult!!.startsWith("false")) {
                "false"
            } else {
                if (jsonresult!!.startsWith("{\"status")) {
                    jsonresult!!
                } else {
                    "true"
                }
            }
        } catch (e: Exception) {
            Log.d("ERROR", e.message.toString())
            result = "error"
        } finally {
            // The stream is closed whether or not reading worked, and a close failure is only
            // logged.
            try {
                inputStream?.close()
            } catch (e: Exception) {
                Log.d("ERROR", e.message.toString())
            }
        }

        // return result
        return result
    }

    override fun onPostExecute(result: String) {
        // The pull-to-refresh state ends one second later through a Handler on the main looper,
        // independently of the outcome.
        Handler().postDelayed({ listview?.onRefreshComplete() }, 1000)
        var list:ArrayList<Worksheet>? = null
        if (result == "true") {
            val gson = GsonBuilder().setPrettyPrinting().create()
            val worksheetListType = object : TypeToken<ArrayList<Worksheet?>?>() {}.type
            try {
                // A parse failure or a null result becomes an empty list, which leads to the "no
                // new worksheet" toast and no further paging.
                list = gson.fromJson(jsonresult, worksheetListType)
            } catch (e: Exception) {
                e.printStackTrace()
                list = null
            }
            if (list == null) list = ArrayList()
            for (worksheet in list) {
                // The active administration follows each worksheet's customerid in turn, so with
                // mixed customers the last worksheet decides it.
                if (worksheet.customerid != MainActivity.helper.getActiveAdministration()) {
                    MainActivity.helper.setActiveAdministration(worksheet.customerid)
                }
                worksheet.setWorkdateCalendar()
                worksheet.status = "Afgehandeld"
                // A worksheet without an order number gets one generated locally by
                // generateBonnummer.
                if (worksheet.orderNr == null || worksheet.orderNr == "") {
                    worksheet.orderNr = generateBonnummer()
                }
                try {
                    worksheet.setWORKSHEET_EMAIL_ZELF(Helper.employeeEmail(mActivity, null))
                } catch (e: Exception) {
                    worksheet.setWORKSHEET_EMAIL_ZELF("")
                }
                try {
                    worksheet.setWORKSHEET_EMAIL_BEDRIJF(MainActivity.helper.customer.werkbonmailto)
                } catch (e: Exception) {
                    worksheet.setWORKSHEET_EMAIL_BEDRIJF("")
                }
                // A return of -1 means no stored row; otherwise the old row is deleted before
                // inserting, so fetching the same page again does not create duplicates.
                val existingid = DatabaseHelper.getWorksheetById(mActivity.applicationContext, worksheet.worksheet_id)
                if (existingid != -1) {
                    if (MainActivity.edit != null && MainActivity.edit!!.worksheet_id != null && MainActivity.edit!!.worksheet_id.isNotEmpty()) {
                        if (MainActivity.edit!!.worksheet_id == worksheet.worksheet_id) {
                            // TODO: MOET DE GEWIJZIGDE DATA NIET BEHOUDEN WORDEN?
                        }
                    }
                    DatabaseHelper.deleteCyrebex(mActivity.applicationContext, existingid)
                }
                DatabaseHelper.WorksheetToDatabase(mActivity.applicationContext, worksheet)
            }
            // The adapter cursor is swapped once, after all rows are written.
            WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
            MainActivity.helper.setLaatstBijgewerkt()
            try {
                // One worksheet uses the singular text, more than one the plural with the count,
                // and zero the "no new worksheet" text; exceptions here are swallowed.
                if (list.size > 0) {
                    if (list.size == 1) {
                        if (showMessages) ToastHelper.makeText(mActivity, mActivity.getString(R.string.history_new_worksheet, list.size.toString()))
                    } else {
                        if (showMessages) ToastHelper.makeText(mActivity, mActivity.getString(R.string.history_new_worksheet_multiple, list.size.toString()))
                    }
                    geschiedenisView?.initAgenda()
                } else {
                    if (showMessages) ToastHelper.makeText(mActivity, mActivity.getString(R.string.history_no_new_worksheet))
                }
            } catch (e: Exception) {
            }
        } else if (result.startsWith("false")) {
            // An empty result still counts as a successful sync and updates the last-updated time.
            MainActivity.helper.setLaatstBijgewerkt()
            if (showMessages) ToastHelper.makeText(mActivity, mActivity.getString(R.string.history_no_new_worksheet)).show()
        } else if (result.startsWith("{\"status")) {
            // A status body shows a modal "not connected" dialog and leaves the last-updated time
            // unchanged.
            val builder = AlertDialog.Builder(mActivity)
            builder.setTitle(mActivity.getString(R.string.history_not_connected))
            builder.setMessage(mActivity.getString(R.string.history_not_connected_message))
                    .setCancelable(false)
                    .setPositiveButton(mActivity.getString(R.string.history_close)) { dialog, id ->
                        dialog.dismiss()
                    }
            val alert = builder.create()
            alert.show()
        }
        if (progressBar.dialog.isShowing()) {
            try {
                progressBar.dialog.dismiss()
            } catch (ex: Exception) {
                Log.d("Dialog problem", ex.message.toString())
            }
        }
        // When the activity is finishing, the refresh and the next-page request are skipped.
        if (mActivity.isFinishing()) return
        dismissProgressDialog()
        // Check which activity was calling this asyncTask and refresh the correct information
        if (mActivity is ScannedObjectWorkorderOverviewDialog) {
            (mActivity as ScannedObjectWorkorderOverviewDialog).refreshInfo()
        }
        // Exactly 100 entries is taken as a full page. For example, a response of 100 starts
        // page+1 on the thread pool with its own progress dialog, while a response of 50 ends the
        // chain.
        if (list != null && list.size == 100) {
            page++
            GetArchivedSendWerkbonnen(mActivity, listview, mAgendaCalendarView, geschiedenisView, showMessages, page).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.helper.getUDID())
        }
    }

    private fun dismissProgressDialog() {
        if (progressBar.dialog != null && progressBar.dialog.isShowing()) {
            progressBar.dialog.dismiss()
        }
    }

    /**
     * Builds a local order number from the trimmed device id with dashes and zeros removed, two
     * random capital letters, and the current minute, second and millisecond.
     */
    fun generateBonnummer(): String {
        val deviceId = MainActivity.helper.getUDID()
        var start = 0
        var end = deviceId.length - 1
        var startFound = false
        // Trim whitespace and control characters from both ends
        while (start <= end) {
            // Until the first non-blank character is found, the start side is tested; after that,
            // the end side is tested.
            val atBlank = (if (!startFound) deviceId[start] else deviceId[end]) <= ' '
            if (!startFound) {
                if (!atBlank) {
                    startFound = true
                } else {
                    start++
                }
            } else if (atBlank) {
                end--
            } else {
                break
            }
        }
        // The end index is inclusive here, hence end + 1.
        var udid = deviceId.subSequence(start, end + 1).toString().replace("-".toRegex(), "")
        // For example, a 36-character id with four dashes becomes 32 characters, so chars 8–9 plus
        // 25–27 give 5 characters; an id of 21 to 30 characters keeps chars 6–9.
        if (udid.length > 30) {
            val part1 = udid.substring(8, 10)
            val part2 = udid.substring(25, 28)
            udid = part1 + part2
        } else if (udid.length > 20) {
            udid = udid.substring(6, 10)
        }
        // Zeros are removed after shortening, so the prefix can end up shorter, or even empty.
        udid = udid.replace("0".toRegex(), "")
        // Math.random() * 26 lies in [0, 26), so toInt gives a valid index from 0 to 25.
        val secondLetterIndex = (Math.random() * 26).toInt()
        val firstLetterIndex = (Math.random() * 26).toInt()
        val today = Calendar.getInstance()
        val firstLetter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(firstLetterIndex, firstLetterIndex + 1)
        val secondLetter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(secondLetterIndex, secondLetterIndex + 1)
        // The numbers are not zero-padded, so minute 5, second 7 and millisecond 42 give "5742".
        return udid + firstLetter + secondLetter + today.get(Calendar.MINUTE) + today.get(Calendar.SECOND) + Calendar.getInstance().get(Calendar.MILLISECOND)
    }
}
