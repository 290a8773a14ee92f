/*
 * Runs one worksheet sync with the server and applies the changes the server reports back.
 * doInBackground goes ahead only when SyncManager.syncStatus is "done". It then flags locally
 * removed worksheets, posts the tablet's worksheet ids as JSON and parses the reply into a list of
 * UpdateWorksheetDateOrTime. Each entry's change codes pick a message line for updatedThings and
 * at most one local action: delete the worksheet, mark it completed, or copy new dates and times
 * into the database and into the open worksheet. onPostExecute shows the collected lines in a
 * dialog, then starts the follow-up tasks and SyncManager.startSync if the activity still exists.
 */
package com.cyrebex.asynctasks

import android.app.Activity
import android.os.AsyncTask
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.WerkbonnenAdapter
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.data.SyncManager
import com.cyrebex.fragments.GeschiedenisView
import com.cyrebex.objects.UpdateWorksheetDateOrTime
import com.cyrebex.objects.Worksheet
import com.cyrebex.objects.WorksheetCheckChanged
import cz.msebera.android.httpclient.HttpResponse
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity
import cz.msebera.android.httpclient.client.methods.HttpPost
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import cz.msebera.android.httpclient.message.BasicNameValuePair
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

/**
 * The task takes no parameters and returns one of the companion codes. onPostExecute checks only
 * for UPDATE_REQUIRED; its follow-up work runs for every result.
 */
class SyncWorksheets : AsyncTask<Void, Void, Int> {

    var activity: Activity
    private var geschiedenisView: GeschiedenisView? = null
    /**
     * Started in onPostExecute with udid on the thread pool executor, but only when it is non-null
     * and the activity is not destroyed; shadowWerkbonnen is started the same way right after it.
     */
    var async: GetWerkbonnen? = null
    var shadowWerkbonnen: GetShadowWerkbonnen? = null
    var udid: String? = null
    /**
     * Starts as "" and gains one line per classified server entry, made of a string resource plus
     * the work address or debtor number and "\n"; onPostExecute shows a dialog only when this is
     * non-empty.
     */
    var updatedThings: String? = ""
    /**
     * Worksheets already completed on the tablet; their local rows are deleted during
     * doInBackground when archiving is disabled.
     */
    var completedWorkorders: List<Worksheet> = emptyList()
    /**
     * Stays null until the server reply is parsed; Gson returns null for an empty body, and that
     * case gives FAILED.
     */
    var checks: List<UpdateWorksheetDateOrTime>? = null

    /**
     * All four constructors store the activity, the optional history view, the follow-up task and
     * udid; completedWorkorders stays empty and shadowWerkbonnen stays null when a constructor
     * does not take them.
     */
    constructor(activity: Activity, geschiedenisView: GeschiedenisView?, async: GetWerkbonnen?, udid: String?) {
        this.activity = activity
        this.geschiedenisView = geschiedenisView
        this.async = async
        this.udid = udid
    }

    constructor(activity: Activity, geschiedenisView: GeschiedenisView?, async: GetWerkbonnen?, udid: String?, completedWorkorders: List<Worksheet>) {
        this.activity = activity
        this.geschiedenisView = geschiedenisView
        this.async = async
        this.udid = udid
        this.completedWorkorders = completedWorkorders
    }

    constructor(activity: Activity, geschiedenisView: GeschiedenisView?, async: GetWerkbonnen?, shadowWerkbonnen: GetShadowWerkbonnen?, udid: String?) {
        this.activity = activity
        this.geschiedenisView = geschiedenisView
        this.async = async
        this.shadowWerkbonnen = shadowWerkbonnen
        this.udid = udid
    }

    constructor(activity: Activity, geschiedenisView: GeschiedenisView?, async: GetWerkbonnen?, shadowWerkbonnen: GetShadowWerkbonnen?, udid: String?, completedWorkorders: List<Worksheet>) {
        this.activity = activity
        this.geschiedenisView = geschiedenisView
        this.async = async
        this.shadowWerkbonnen = shadowWerkbonnen
        this.udid = udid
        this.completedWorkorders = completedWorkorders
    }


    override fun doInBackground(vararg params: Void?): Int {
        // No network work is done unless the sync manager reports "done"; any other status ends
        // the task at once with FAILED.
        if(SyncManager.syncStatus != "done"){return FAILED}
        // This includes the dialog that the previous run's onPostExecute added to
        // MainActivity.alertDialogs, so each sync replaces an earlier change summary.
        for (alertDialog in MainActivity.alertDialogs) {
            if (alertDialog.isShowing)
                alertDialog.dismiss()
        }
        // Removed worksheets are flagged one at a time: get() blocks until each FlagWorksheet task
        // ends. A failing task is only printed, and the loop goes on with the next one.
        for (amendment in Helper.getRemovedWorksheets(activity)) {
            try {
                val resultatenAll = FlagWorksheet(activity, amendment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "").get()
                Log.d("wba_res", resultatenAll.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            try {
                val tabletwerkbonnen = ArrayList<WorksheetCheckChanged>()
                MainActivity.helper.getAccountAdministrations(activity)
                MainActivity.helper.getActiveAdministration()
                for (changed in DatabaseHelper.getWorksheetIds(activity)) {
                    tabletwerkbonnen.add(changed)
                }
                var httpClient =  DefaultHttpClient()
								var url = UrlManager.SYNC
               			// The device id in the query string comes from
               			// MainActivity.helper.getUDID(), not from the udid field, which is only
               			// passed on to the follow-up tasks.
               			var httpPost: HttpPost = HttpPost(url + "?DEVICEID=" + MainActivity.helper.getUDID())

                var parameters = ArrayList<BasicNameValuePair>(1)
                // The whole request is a single form field holding the JSON array of the tablet's
                // worksheet id records, URL-encoded as UTF-8.
                parameters.add(BasicNameValuePair("TabletWorksheets", Gson().toJson(tabletwerkbonnen)))
                httpPost.entity = UrlEncodedFormEntity(parameters, "UTF-8")
                var httpResponse: HttpResponse = httpClient.execute(httpPost)
                var responseStream: InputStream = httpResponse.getEntity().getContent()
                // readLine drops line terminators, so a body spread over several lines is joined
                // with nothing in between before it is parsed as JSON.
                var reader: BufferedReader = BufferedReader(InputStreamReader(responseStream, "UTF-8"), 8)
                var builder: StringBuilder = StringBuilder()

                var line: String? = null
                while ((reader.readLine()).also({ line = it }) != null)
                    builder.append(line!!)

                val responseBody = builder.toString()


                val typeAmend = object : TypeToken<List<UpdateWorksheetDateOrTime>>() {}.type
                checks = Gson().fromJson<List<UpdateWorksheetDateOrTime>>(responseBody, typeAmend)
                // This runs before checks is tested for null or empty, so completed rows are
                // deleted even when the task then returns FAILED or NO_UPDATE_REQUIRED. Archiving
                // counts as disabled only for a non-null setting other than "0". Rows whose
                // database id is "-1" are skipped.
                if (!completedWorkorders.isEmpty() && ((Helper.getTabletSetting(activity, "ARCHIVE_DISABLED") != null) && Helper.getTabletSetting(activity, "ARCHIVE_DISABLED") != "0")) {
                    for (completedCyrebex in completedWorkorders) {
                        if (completedCyrebex.getDatabaseId() != "-1") {
                            DatabaseHelper.deleteCyrebex(activity, Integer.parseInt(completedCyrebex.getDatabaseId()))
                        }
                    }
                }

                if (checks == null) {
                    return FAILED
                } else if (checks!!.isEmpty()) {
                    return NO_UPDATE_REQUIRED
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return FAILED
            }

            // checks cannot be null here, because the null case has already returned FAILED.
            for (amend in checks!!) {
                if (amend.changes == null)
                    continue

                var exc: Exception? = null
                var amendType = 0
                 var needDatabase = false
                try {
                    // The first matching code wins and the later ones are ignored. For example, an
                    // entry holding TIME_CHANGED and ENDDATE_CHANGED but not DATE_CHANGED matches
                    // the lone TIME_CHANGED branch, so it gets only the time message. Both
                    // date-and-time pairs are tested before any single code.
                    if (contains(amend.changes, UpdateWorksheetDateOrTime.ALREADY_COMPLETED)) {
                        updatedThings += activity.getString(R.string.sync_worksheet_complete) + amend.WorkAddress + "\n"
                        amendType = 2
                    } else if (contains(amend.changes, UpdateWorksheetDateOrTime.TABLET_CHANGED)) {
                        updatedThings += activity.getString(R.string.sync_worksheet_lost) + amend.WorkAddress + "\n"
                        amendType = 1
                    } else if (contains(amend.changes, UpdateWorksheetDateOrTime.TIME_CHANGED) && contains(amend.changes, UpdateWorksheetDateOrTime.DATE_CHANGED)) {
                        updatedThings += activity.getString(R.string.sync_date_time_changed) + amend.WorkAddress + "\n"
                        needDatabase = true
                        amendType = 3
                    } else if (contains(amend.changes, UpdateWorksheetDateOrTime.ENDTIME_CHANGED) && contains(amend.changes, UpdateWorksheetDateOrTime.ENDDATE_CHANGED)) {
                        updatedThings += activity.getString(R.string.sync_date_time_changed) + amend.WorkAddress + "\n"
                        needDatabase = true
                        amendType = 3
                    } else if (contains(amend.changes, UpdateWorksheetDateOrTime.TIME_CHANGED)) {
                        updatedThings += activity.getString(R.string.sync_time_changed) + amend.WorkAddress + "\n"
                        needDatabase = true
                        amendType = 3
                    } else if (contains(amend.changes, UpdateWorksheetDateOrTime.ENDDATE_CHANGED)) {
                        updatedThings += activity.getString(R.string.sync_date_changed) + amend.WorkAddress + "\n"
                        needDatabase = true
                        amendType = 3
                    } else if (contains(amend.changes, UpdateWorksheetDateOrTime.ENDTIME_CHANGED)) {
                        updatedThings += activity.getString(R.string.sync_time_changed) + amend.WorkAddress + "\n"
                        needDatabase = true
                        amendType = 3
                    } else if (contains(amend.changes, UpdateWorksheetDateOrTime.DATE_CHANGED)) {
                        updatedThings += activity.getString(R.string.sync_date_changed) + amend.WorkAddress + "\n"
                        needDatabase = true
                        amendType = 3
                    } else if (contains(amend.changes, UpdateWorksheetDateOrTime.DEBTOR_NUMBER_CHANGED)) {
                        updatedThings += activity.getString(R.string.sync_debtor_changed) + amend.CustomerDebtorNr + "\n"
                    } else if (contains(amend.changes, UpdateWorksheetDateOrTime.DEBTOR_INVOICE_CHANGED)) {
                        updatedThings += activity.getString(R.string.sync_debtor_invoice_changed) + amend.CustomerDebtorNrInvoice + "\n"
                    }
                } catch (ex: Exception) {
                    exc = ex
                }

                // Only types 1 to 3 have actions. An exception while building the message skips
                // both the action and the update of the open worksheet.
                if (exc == null) {
                    when (amendType) {
                        // Type 1 temporarily switches to the entry's customerid administration and
                        // deletes the local worksheet when it has a non-empty database id. An open
                        // worksheet with the same id is discarded. The administration that was
                        // active before is then restored.
                        1 -> try {
                            val adminCurrent = MainActivity.helper.getActiveAdministration()

                            if (MainActivity.helper.getActiveAdministration() != amend.customerid)
                                MainActivity.helper.setActiveAdministration(amend.customerid)


                            // A null worksheetid throws here; the catch prints it, and the code
                            // after it, including the restore of the administration, is skipped
                            // for this entry.
                            val deleteWorksheet = DatabaseHelper.getWorksheetFromId(activity, amend!!.worksheetid!!)
                            if (deleteWorksheet != null) {
                                if (deleteWorksheet!!.getDatabaseId() != null && deleteWorksheet!!.getDatabaseId() != "") {
                                    DatabaseHelper.deleteCyrebex(activity, Integer.parseInt(deleteWorksheet!!.getDatabaseId()!!))
                                }
                            }

                            if (MainActivity.edit != null && MainActivity.edit!!.getWorksheet_id() != null) {
                                val worksheetId = MainActivity.edit!!.getWorksheet_id()
                                if (worksheetId.length > 0) {
                                    // The open worksheet is matched by comparing its worksheet id
                                    // with the server's worksheetid as text.
                                    if (worksheetId == amend!!.worksheetid!!.toString()) {
                                        MainActivity.edit = null
                                        Helper.clearWorksheet(activity)
                                    }
                                }
                            }
                            MainActivity.helper.setActiveAdministration(adminCurrent)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                        // Type 2 marks the local worksheet completed, marks an open copy of it as
                        // sent and unchanged, and, when archiving is disabled, deletes its local
                        // row. The timer is cleared and the earlier administration is restored.
                        2 -> try {
                            val adminCurrent = MainActivity.helper.getActiveAdministration()

                            if (MainActivity.helper.getActiveAdministration() != amend.customerid)
                                MainActivity.helper.setActiveAdministration(amend.customerid)

                            val deleteWorksheet = DatabaseHelper.getWorksheetFromId(activity, amend!!.worksheetid!!)
                            if (deleteWorksheet != null) {
                                // markCompleted is called with the server's worksheet id, not with
                                // the local database id that is checked here.
                                if (deleteWorksheet!!.getDatabaseId() != null) {
                                    DatabaseHelper.markCompleted(activity, amend!!.worksheetid!!)
                                }

                                if (MainActivity.edit != null && MainActivity.edit!!.getWorksheet_id() != null) {
                                    val worksheetId = MainActivity.edit!!.getWorksheet_id()
                                    if (worksheetId.length > 0) {
                                        if (worksheetId == amend!!.worksheetid!!.toString()) {
                                            MainActivity.edit!!.setStatus("Verzonden")
                                            MainActivity.edit!!.setChanged(false)
                                            Log.d(
                                                "BoolChangedStatus",
                                                "setChanged21"
                                            )
                                        }
                                    }
                                }



                                // The same archive test as in the completed-orders loop above: the
                                // setting must be non-null and not "0".
                                if ((Helper.getTabletSetting(
                                        activity,
                                        "ARCHIVE_DISABLED"
                                    ) != null) && Helper.getTabletSetting(
                                        activity,
                                        "ARCHIVE_DISABLED"
                                    ) != "0" && deleteWorksheet!!.getDatabaseId() != null
                                ) {
                                    // The row is deleted under the worksheet's own administration;
                                    // when another one is active, the code switches to it first,
                                    // and the restore below switches back.
                                    if (MainActivity.helper.getActiveAdministration() == deleteWorksheet!!.getCustomerid()) {
                                        DatabaseHelper.deleteCyrebex(
                                            activity,
                                            Integer.parseInt(deleteWorksheet!!.getDatabaseId()!!)
                                        )
                                    } else {
                                        MainActivity.helper.setActiveAdministration(
                                            deleteWorksheet!!.getCustomerid()
                                        )
                                        DatabaseHelper.deleteCyrebex(
                                            activity,
                                            Integer.parseInt(deleteWorksheet!!.getDatabaseId()!!)
                                        )
                                    }
                                }
                            }
                            // This runs even when no local worksheet was found for the id, so the
                            // timer is cleared either way.
                            Helper.clearTimer(activity, amend!!.worksheetid!!.toString())
                            MainActivity.helper.setActiveAdministration(adminCurrent)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                        // Every one of the four values is forced non-null, so one missing date or
                        // time throws and is printed, and nothing is written to the database. exc
                        // stays null, so the open worksheet below is still updated with the
                        // values, nulls included.
                        3 -> try {
                            DatabaseHelper.updateWorksheetDateAndTime(
                                activity!!,
                                amend!!.worksheetid!!,
                                amend!!.WorkDate!!,
                                amend!!.WorkTime!!,
                                amend!!.WorkEndDate!!,
                                amend!!.WorkEndTime!!
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }

                // Only the date and time branches set needDatabase; the open worksheet gets all
                // four values from the entry, not just the one that changed.
                if (exc == null && needDatabase) {
                    try {
                        if (MainActivity.edit != null && MainActivity.edit!!.getWorksheet_id() != null) {
                            val worksheetId = MainActivity.edit!!.getWorksheet_id()
                            if (worksheetId.length > 0) {
                                if (worksheetId == amend!!.worksheetid!!.toString()) {
                                MainActivity.edit!!.setWorkDate(amend!!.WorkDate)
                                MainActivity.edit!!.setWorkTime(amend!!.WorkTime)
                                MainActivity.edit!!.setWorkEndDate(amend!!.WorkEndDate)
                                MainActivity.edit!!.setWorkEndTime(amend!!.WorkEndTime)

                                }
                            }
                        }
                    } catch (e: Exception) {
                        exc = e
                    }

                }

                // An error is only logged, and the loop goes on with the next entry; FAILED is
                // returned only if logging the message itself throws.
                if (exc != null) {
                    try {
                        Log.d("ERROR", exc!!.message.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return FAILED
                    }

                }
            }
            // Returned for any non-empty reply, even when every entry was skipped or failed, or
            // only produced debtor text.
            return UPDATE_REQUIRED
        } catch (e: Exception) {
            e.printStackTrace()
            return FAILED
        }

    }

    /**
     * Change codes arrive as strings and are compared with the decimal form of key; for key 3 the
     * entry "3" matches, but "03" or " 3" do not.
     */
    fun contains(array: Array<String>, key: Int): Boolean {
        for (i in array.indices) {
            if (array[i] == key.toString())
                return true
        }
        return false
    }

    override fun onPostExecute(result: Int) {
        // Only UPDATE_REQUIRED with collected text shows the dialog; the dialog cannot be
        // cancelled, so it is closed only with its button.
        if(result == UPDATE_REQUIRED) {
            try {
                val updatedThingsToShow = updatedThings
                if (updatedThingsToShow != null && updatedThingsToShow != "") {
                    val builder = AlertDialog.Builder(activity)
					builder.setTitle(R.string.adjustments_planning)
                    builder.setMessage(activity.getString(R.string.changes_recieved_popup) + "\n\n" + updatedThingsToShow)
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.changes_recieved_popup_close)) { dialog, _ ->
                                if (geschiedenisView != null) {
                                    // Closing the dialog reloads the agenda and swaps the adapter
                                    // cursor, so the history view shows the changed worksheets;
                                    // any error here is ignored.
                                    try {
                                        geschiedenisView!!.initAgenda()
                                        val adapter = WerkbonnenAdapter.getInstance(geschiedenisView!!.getContext())
                                        adapter.swapCyrebexCursor()
                                    } catch (e: Exception) {/*do nothing*/}

                                }
                                dialog.dismiss()
                            }
                    val alert = builder.create()
                    alert.show()
                    // The dialog is kept in the shared list so that the next sync's doInBackground
                    // can dismiss it.
                    MainActivity.alertDialogs.add(alert)
                }
            } catch (ex: Exception) {
                Log.d("SyncError", ex.message.toString())
            }
        }

        // The early return covers only the if; the follow-up tasks, boolChanged and startSync run
        // whenever the activity is not destroyed, whatever the result, FAILED included.
        if(activity.isDestroyed == true)
            return
            async?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, udid)
            shadowWerkbonnen?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, udid)
        MainActivity.boolChanged(activity)
        SyncManager.startSync(activity)
        Log.d("BoolChangedStatus", "NINE")
    }

    companion object {
        /**
         * Result codes returned by doInBackground; they are declared with var, so other code could
         * reassign them.
         */
        var UPDATE_REQUIRED = 1
        var NO_UPDATE_REQUIRED = 2
        var FAILED = -1
    }
}
