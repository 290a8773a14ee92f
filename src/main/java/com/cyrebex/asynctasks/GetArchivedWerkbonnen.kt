/*
 * Fetches one page of worksheets with status "Compleet" from the server in the background and
 * writes them into the local database. When a page holds 100 entries, the task starts a copy of
 * itself for the next page. onPreExecute shows a blocking progress dialog; its cancel button
 * cancels the task and removes it from MainActivity.asyncTasks. doInBackground stores the raw body
 * in jsonresult and returns a short result code. onPostExecute branches on that code, parses
 * jsonresult only for "true", replaces stored rows that share a worksheet_id, swaps the adapter
 * cursor and sets the last-updated time.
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
import cz.msebera.android.httpclient.HttpResponse
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.net.URL
import java.util.ArrayList
import java.util.Calendar

/**
 * showMessages gates every toast, and page goes into the query string. listview and
 * geschiedenisView are touched only when non-null. mAgendaCalendarView is only handed on to the
 * next page's task.
 */
class GetArchivedWerkbonnen(var mActivity: Activity, var listview: PullToRefreshListView?, var mAgendaCalendarView: AgendaCalendarView?,
                            var geschiedenisView: GeschiedenisView?, var showMessages: Boolean, var page: Int) : AsyncTask<String, Void, String>() {

    /**
     * Written on the worker thread in doInBackground and read on the main thread in onPostExecute,
     * after the background step has returned.
     */
    var jsonresult: String? = null
    val progressBar = CustomProgressBar()

    override fun onPreExecute() {
        super.onPreExecute()
        progressBar.initializeDialog(mActivity)
        // The dialog is shown only while the activity is still alive, because showing a dialog on
        // a finishing or destroyed activity fails.
        if (!mActivity.isFinishing && !mActivity.isDestroyed) {
            progressBar.dialog = progressBar.show(mActivity, mActivity.getString(R.string.pull_to_refresh_refreshing_label))
            progressBar.dialog.setCancelable(false)
            progressBar.dialog.setCanceledOnTouchOutside(false)
        } else
            progressBar.dialog.dismiss()

        // Cancelling also drops the task from the shared MainActivity.asyncTasks list, so it is no
        // longer tracked there.
        progressBar.cancelBtn.setOnClickListener {
            progressBar.dialog.dismiss()
            cancel(true)
            MainActivity.asyncTasks.remove(this)
        }
    }

    /**
     * Returns "true" when the body was read and is not a "false" or status reply; a status reply
     * is returned as it is, "false" means no data and "error" a failed request.
     */
    override fun doInBackground(vararg params: String): String {
        val httpclient = DefaultHttpClient()

        // For page 2 the query reads "?DEVICEID=<udid>&status=Compleet&page=2", followed by
        // whatever location query LocationHelper appends.
        val url = UrlManager.GETWORKORDERS + "?DEVICEID=" + MainActivity.helper.getUDID() + "&status=Compleet&page=" + page + LocationHelper.getLocationQuery(mActivity)
        val response: HttpResponse
        var inputStream: InputStream? = null
        try {
            val realUrl = URL(url)
            // The seven-argument URI constructor quotes characters that are illegal in a URI, such
            // as spaces in the path or query, which HttpGet would otherwise reject.
            val uri = URI(realUrl.getProtocol(), realUrl.userInfo, realUrl.getHost(), realUrl.port, realUrl.path, realUrl.query, realUrl.ref)
            val request = HttpGet(uri)
            response = httpclient.execute(request)
            val entity = response.entity
            inputStream = entity.content
        } catch (e: Exception) {
            Log.d("ERROR", e.message.toString())
            return "error"
        }

        try {
            // Lines are joined back with "\n", so any non-empty body ends with a newline. The
            // prefix checks below only look at the start.
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"), 8)
            val builder = StringBuilder()
            var line: String? = reader.readLine()
            while (line != null) {
                builder.append(line + "\n")
                line = reader.readLine()
            }
            jsonresult = builder.toString()
            // A body starting with "false" means the server reported no usable list; a status
            // object is passed on as it is.
            if (jsonresult!!.startsWith("false")) {
                return "false"
            } else if (jsonresult!!.startsWith("{\"status")) {
                return jsonresult!!
            } else {
                return "true"
            }
        } catch (e: Exception) {
            Log.d("ERROR", e.message.toString())
            return "error"
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: Exception) {
                    Log.d("ERROR", e.message.toString())
                }

            }
        }
    }

    override fun onPostExecute(result: String) {
        val handler = Handler()
        // Handler() binds to the main looper here, so the pull-to-refresh spinner stops one second
        // later on the UI thread.
        handler.postDelayed({ listview?.onRefreshComplete() }, 1000)

        // workorders stays null unless the result is "true", so the paging check at the end runs
        // only after a parsed page.
        var workorders: ArrayList<Worksheet>? = null
        if (result == "true") {
            val gson = GsonBuilder().setPrettyPrinting().create()

            val token = object : TypeToken<ArrayList<Worksheet>>() {

            }.type

            try {
                // A parse failure leaves an empty list, which leads to the "no new worksheet"
                // toast rather than an error.
                workorders = gson.fromJson(jsonresult, token)
            } catch (e: Exception) {
                e.printStackTrace()
                workorders = null
            }

            if (workorders == null) {
                workorders = ArrayList()
            }

            for (cyrebex in workorders) {
                // After the loop, activeAdministration equals the customerid of the last worksheet
                // in the list.
                if (cyrebex.customerid != MainActivity.helper.activeAdministration) {
                    MainActivity.helper.activeAdministration = cyrebex.customerid
                }
                cyrebex.setWorkdateCalendar()
                // The status is forced to "Compleet" whatever the server sent, matching the status
                // asked for in the query.
                cyrebex.status = "Compleet"

                // Null or empty order numbers get a locally generated one before the row is
                // stored.
                if (cyrebex.orderNr == null || cyrebex.orderNr == "") {
                    cyrebex.orderNr = generateBonnummer()
                }

                try {
                    // A failure to read either e-mail address stores an empty string, so one bad
                    // worksheet does not stop the loop.
                    cyrebex.WORKSHEET_EMAIL_ZELF = Helper.employeeEmail(mActivity, null)
                } catch (e: Exception) {
                    cyrebex.WORKSHEET_EMAIL_ZELF = ""
                }

                try {
                    cyrebex.WORKSHEET_EMAIL_BEDRIJF = MainActivity.helper.getCustomer().getWerkbonmailto()
                } catch (e: Exception) {
                    cyrebex.WORKSHEET_EMAIL_BEDRIJF = ""
                }

                val worksheetId = cyrebex.worksheet_id

                // Any row id other than -1 counts as an existing local copy. That copy is deleted
                // and then the server version is inserted, so each worksheet_id is stored once.
                val rowId = DatabaseHelper.getWorksheetById(mActivity.applicationContext, worksheetId)

                // An existing local copy is replaced by the server version
                if (rowId != -1) {
                    if (MainActivity.edit != null && MainActivity.edit.worksheet_id != null &&
                            MainActivity.edit.worksheet_id.isNotEmpty()) {
                        if (MainActivity.edit.worksheet_id == cyrebex.worksheet_id) {

                        }
                    }

                    DatabaseHelper.deleteCyrebex(mActivity.applicationContext, rowId)

                }

                DatabaseHelper.WorksheetToDatabase(mActivity.applicationContext, cyrebex)
            }

            // The adapter cursor is swapped once, after every worksheet has been written.
            WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
            MainActivity.helper.setLaatstBijgewerkt()

            try {
                // Exactly 1 worksheet picks the singular string and more picks the plural string,
                // with the count passed to both. 0 gives the "no new worksheet" message and skips
                // initAgenda.
                if (workorders.size > 0) {
                    if (workorders.size == 1) {
                        if (showMessages)
                            ToastHelper.makeText(mActivity, mActivity.getString(R.string.history_new_worksheet, workorders.size.toString()))
                    } else {
                        if (showMessages)
                            ToastHelper.makeText(mActivity, mActivity.getString(R.string.history_new_worksheet_multiple, workorders.size.toString()))
                    }
                    if (geschiedenisView != null) {
                        geschiedenisView!!.initAgenda()
                    }
                } else {
                    if (showMessages)
                        ToastHelper.makeText(mActivity, mActivity.getString(R.string.history_no_new_worksheet))
                }

            } catch (e: Exception) {

            }

        } else if (result.startsWith("false")) {
            // A "false" reply still updates the last-updated time.
            MainActivity.helper.setLaatstBijgewerkt()
            if (showMessages)
                ToastHelper.makeText(mActivity, mActivity.getString(R.string.history_no_new_worksheet)).show()
        } else if (result.startsWith("{\"status")) {
            val builder = AlertDialog.Builder(mActivity)
            builder.setTitle(mActivity.getString(R.string.history_not_connected))
            builder.setMessage(mActivity.getString(R.string.history_not_connected_message))
                    .setCancelable(false)
                    .setPositiveButton(mActivity.getString(R.string.history_close)) { dialog, id -> dialog.dismiss() }
            val alert = builder.create()
            alert.show()
        }
        if (progressBar.dialog.isShowing)
            try {
                progressBar.dialog.dismiss()
            } catch (e: Exception) {
                Log.d("Dialog problem", e.message.toString())
            }

        // When the activity is finishing, the refresh of a ScannedObjectWorkorderOverviewDialog
        // and the next-page fetch are both skipped.
        if (mActivity.isFinishing)
            return

        dismissProgressDialog()

        if (mActivity is ScannedObjectWorkorderOverviewDialog)
            (mActivity as ScannedObjectWorkorderOverviewDialog).refreshInfo()

        // A full page of 100 means there may be more; fetch the next page
        if (workorders != null) {
            // A page of 100 starts a new task with page+1 on the thread pool executor. A page of
            // 37 stops the chain.
            if (workorders.size == 100) {
                page++
                GetArchivedWerkbonnen(mActivity, listview, mAgendaCalendarView, geschiedenisView, showMessages, page)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MainActivity.helper.getUDID())
            }
        }
    }

    private fun dismissProgressDialog() {
        if (progressBar.dialog != null && progressBar.dialog.isShowing) {
            progressBar.dialog.dismiss()
        }
    }

    // Builds an order number from part of the device id, two random letters and the current time
    fun generateBonnummer(): String {
        var udid: String? = MainActivity.helper.getUDID()

        // Requires getUDID to return a non-null value, since it is dereferenced with !!.
        udid = udid!!.trim { it <= ' ' }
        udid = udid.replace("-", "")

        if (udid.length > 30) {
            val part1 = udid.substring(8, 10)
            val part2 = udid.substring(25, 28)
            udid = part1 + part2
        } else if (udid.length > 20) {
            udid = udid.substring(6, 10)
        }
        udid = udid.replace("0", "")

        // Math.random() * 26 lies in [0, 26), so toInt gives 0..25, a valid index into the
        // alphabet.
        val secondLetterIndex = (Math.random() * 26).toInt()
        val firstLetterIndex = (Math.random() * 26).toInt()

        val cal: Calendar
        cal = Calendar.getInstance()

        val firstLetter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(firstLetterIndex, firstLetterIndex + 1)
        val secondLetter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(secondLetterIndex, secondLetterIndex + 1)

        // Minute, second and millisecond are not padded, so minute 5, second 7 and millisecond 42
        // append "5742", and the length of the number varies.
        return udid + firstLetter + secondLetter + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND) + Calendar.getInstance().get(Calendar.MILLISECOND)
    }
}
