/*
 * Fetches this device's work orders from the server, stores them in the local database and
 * refreshes the list, agenda and calling screen on the UI thread. onPreExecute shows a modal
 * progress dialog whose cancel button stops the task and removes it from MainActivity.asyncTasks.
 * doInBackground stores the raw body in the jsonresult field and returns only a verdict: "true",
 * "false" or the status body. onPostExecute reads that field after the background work has
 * finished, so the field is set before it is parsed. For each parsed Worksheet it fills in
 * defaults, replaces any stored row with the same worksheet_id and then swaps the adapter cursor
 * once.
 */
package com.cyrebex.asynctasks

import android.os.AsyncTask
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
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
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.net.URL
import java.util.ArrayList
import java.util.Calendar

class GetWerkbonnen(var mActivity: AppCompatActivity, var listview: PullToRefreshListView?, var mAgendaCalendarView: AgendaCalendarView?, var geschiedenisView: GeschiedenisView?, var showMessages: Boolean) : AsyncTask<String, Void, String>() {

    var jsonresult: String? = null
    val progressBar = CustomProgressBar()

    override fun onPreExecute() {
        super.onPreExecute()

        // The dialog is initialised even when the activity is finishing, so the later dismiss
        // calls and the cancel button have an object to work on.
        progressBar.initializeDialog(mActivity)

        if(!mActivity.isFinishing && !mActivity.isDestroyed) {
            progressBar.dialog = progressBar.show(mActivity, mActivity.getString(R.string.pull_to_refresh_refreshing_label))
            progressBar.dialog.setCancelable(false)
            progressBar.dialog.setCanceledOnTouchOutside(false)
        } else {
            progressBar.dialog.dismiss()
        }

        // Cancelling with true interrupts the background thread, and the task is then taken out of
        // MainActivity.asyncTasks. Once a task is cancelled, AsyncTask does not call
        // onPostExecute, so the database is left as it was.
        progressBar.cancelBtn.setOnClickListener {
            progressBar.dialog.dismiss()
            cancel(true)
            MainActivity.asyncTasks.remove(this)
        }
    }

    private fun dismissProgressDialog() {
        if(progressBar.dialog != null && progressBar.dialog.isShowing)
            progressBar.dialog.dismiss()
    }

    override fun doInBackground(vararg params: String?): String {

        // This local shadows the jsonresult field. The method returns "true", "false" or a status
        // body, while the raw body goes into the field for onPostExecute to parse.
        var jsonresult = "false"
        val client = DefaultHttpClient()
        var inputStream: InputStream? = null

        // The location query is appended directly after the device id, so getLocationQuery must
        // return text that can follow it, or an empty string.
        val address = "${UrlManager.GETWORKORDERS}?DEVICEID=${MainActivity.helper.udid}${LocationHelper.getLocationQuery(mActivity)}"

        try {
            val request = URL(address)
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, such as spaces in the location query, before HttpGet receives the URI.
            val uri = URI(request.protocol, request.userInfo,
                    request.host, request.port, request.path,
                    request.query, request.ref)

            val httpGet: HttpGet = HttpGet(uri)
            val response = client.execute(httpGet)
            val entity = response.entity

            inputStream = entity.content
        } catch (e: Exception) {
            Log.d("ERROR", e.message.toString())
            client.connectionManager.shutdown()
            // A connection or request failure gives "false", so onPostExecute handles it as a
            // reply with no data.
            return jsonresult
        }
        //Read response to string
        try {
            val reader = BufferedReader(InputStreamReader(inputStream!!, "UTF-8"), 8)
            val sb = java.lang.StringBuilder()
            var line: String? = null
            while ({ line = reader.readLine(); line }() != null) {
                // Every line gets a trailing newline, so the stored body always ends with one;
                // Gson ignores it.
                sb.append(line + "\n")
            }

            this.jsonresult = sb.toString()
            // A body beginning with "false" counts as no data, and so does anything that fails
            // while reading. A status object is passed on as it is.
            if (this.jsonresult!!.startsWith("false")) {
                jsonresult = "false"
            } else if (this.jsonresult!!.startsWith("{\"status")) {
                jsonresult = this.jsonresult!!
            } else {
                jsonresult = "true"
            }
        } catch (e: Exception) {
            Log.d("ERROR", e.message.toString())
            jsonresult = "false"
        } finally {
            try {
                inputStream?.close()
            } catch (e: Exception) {
                Log.d("ERROR", e.message.toString())
            }
            client.connectionManager.shutdown()

        }
        return jsonresult
    }

    override fun onPostExecute(value: String) {
        // The Handler is created in onPostExecute, so it is bound to the UI thread. The
        // pull-to-refresh spinner stops one second later, whatever the result was.
        Handler().postDelayed({
            if (listview != null)
                listview!!.onRefreshComplete()
        }, 1000)
        if (value == "true") {
            //Parse JSON using GSON
            val gson = GsonBuilder().setPrettyPrinting().create()
            val listType = object : TypeToken<ArrayList<Worksheet>>() {}.type
            var result: ArrayList<Worksheet>? = null
            try {
                // A malformed body is only logged. The list then becomes empty, so nothing is
                // stored, but the last-updated time is still set.
                result = gson.fromJson(jsonresult, listType)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (result == null)
                result = ArrayList()
            for (update in result) {
                // Set activeAdmin.
                if (update.customerid != MainActivity.helper.activeAdministration) {
                    // After the loop, the active administration equals the customerid of the last
                    // worksheet in the reply.
                    MainActivity.helper.activeAdministration = update.customerid
                }

                // Create workdate parameter for calendar
                update.setWorkdateCalendar()

                //Default status
                update.status = "Klaargezet"

                // Check bon nr
                if(update.orderNr == null || update.orderNr == "")
                    // Only missing or empty order numbers are generated, so numbers sent by the
                    // server are kept.
                    update.orderNr = generateBonnummer()

                // Check employee e-mail.
                try {
                    // If the e-mail lookup fails, the field is set to an empty string so the
                    // record can still be saved.
                    update.WORKSHEET_EMAIL_ZELF = Helper.employeeEmail(mActivity, null)
                } catch (e: Exception) {
                    update.WORKSHEET_EMAIL_ZELF = ""
                }
                try {
                    update.WORKSHEET_EMAIL_BEDRIJF = MainActivity.helper.customer.werkbonmailto

                } catch (e: Exception) {
                    update.WORKSHEET_EMAIL_BEDRIJF = ""
                }

                //Find update in database
                val rowId = DatabaseHelper.getWorksheetById(mActivity.applicationContext, update.worksheet_id)
                if (rowId != -1) {
                    if (MainActivity.edit != null && MainActivity.edit.worksheet_id != null && MainActivity.edit.worksheet_id.isNotEmpty()) {
                        if (MainActivity.edit.worksheet_id == update.worksheet_id) {
                        }

                    }

                    //Delete old object with this id
                    DatabaseHelper.deleteCyrebex(mActivity.applicationContext, rowId)
                }

                //Save work order in SQL database
                DatabaseHelper.WorksheetToDatabase(mActivity.applicationContext, update)
            }
            //Send updates to list
            WerkbonnenAdapter.getInstance(mActivity).swapCyrebexCursor()
            // The cursor is swapped only after every worksheet has been written, so the list
            // refreshes once with the full set.
            MainActivity.helper.setLaatstBijgewerkt()

            try {
                // The count covers every worksheet in the reply, not only new ones. For example, 3
                // worksheets pick the plural string with "3", while 1 worksheet picks the singular
                // string. Any exception here is swallowed, so a failed toast or agenda refresh
                // does not stop the rest of onPostExecute.
                if (result.size > 0) {
                    if (result.size == 1) {
                        if (showMessages) ToastHelper.makeText(mActivity, mActivity.getString(R.string.history_new_worksheet, result.size.toString()))
                    } else {
                        if (showMessages) ToastHelper.makeText(mActivity, mActivity.getString(R.string.history_new_worksheet_multiple, result.size.toString()))
                    }
                    //Refresh agenda calendar
                    geschiedenisView?.initAgenda()
                }
            } catch (e: Exception) {
            }
        } else if (value.startsWith("false")) {
            //No value received
            MainActivity.helper.setLaatstBijgewerkt()
        } else if (value.startsWith("{\"status")) {
            //Handle incorrect authorization.
            val alertDialogBuilder = AlertDialog.Builder(mActivity)

            // A body starting with {"status is treated as a refused device and shown in a blocking
            // dialog that the user has to close.
            alertDialogBuilder.setTitle(mActivity.getString(R.string.history_not_connected))
            alertDialogBuilder
                    .setMessage(mActivity.getString(R.string.history_not_connected_message))
                    .setCancelable(false)
                    .setPositiveButton(mActivity.getString(R.string.history_close)
                    ) { dialog, id -> dialog.dismiss() }

            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
        }
        // Hertekenen van action bar menu
        mActivity.supportInvalidateOptionsMenu()

        if (progressBar.dialog.isShowing) {
            try {
                progressBar.dialog.dismiss()
            } catch (e: Exception) {
                Log.d("Dialog problem", e.message.toString())
            }
        }

        // If the activity is finishing, this return skips refreshInfo on the calling dialog.
        if(mActivity.isFinishing)
            return

        dismissProgressDialog()

        if(mActivity is ScannedObjectWorkorderOverviewDialog){
            (mActivity as ScannedObjectWorkorderOverviewDialog).refreshInfo()
        }
    }

    fun generateBonnummer(): String {
        // Whitespace and dashes are removed first. A 36-character UUID therefore becomes 32
        // characters and takes the branch that uses positions 8–9 and 25–27, giving a 5-character
        // prefix.
        val udid = MainActivity.helper.udid.trim { it <= ' ' }.replace("-","")

        var bonnummer = "";
        if (udid.length > 30)
            bonnummer = udid.substring(8, 10) + udid.substring(25, 28)
        else if (udid.length > 20)
            bonnummer = udid.substring(6, 10)
        else
            bonnummer = udid

        // Zeros are removed from the prefix, so it can be shorter than the substring taken from
        // the id.
        bonnummer = bonnummer.replace("0", "")
        val index1 = (Math.random() * 26).toInt()
        val index2 = (Math.random() * 26).toInt()
        val calendar = Calendar.getInstance()

        // The suffix is two random letters A–Z (index 0–25), then the minute, second and
        // millisecond without zero padding. For minute 5, second 7 and millisecond 42, "5742" is
        // appended.
        bonnummer += "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(index2, (index2 + 1)) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(index1, (index1 + 1)) + calendar[Calendar.MINUTE] + calendar[Calendar.SECOND] + Calendar.getInstance()[Calendar.MILLISECOND]

        return bonnummer
    }
}
