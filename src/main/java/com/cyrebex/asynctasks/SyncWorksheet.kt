/*
 * Sends one worksheet to the server in the background and writes the server's reply back into the
 * local database. doInBackground decides which attachments (images, forms, files) the server may
 * skip, picks the update or create endpoint, posts the worksheet as JSON inside a URL-encoded form
 * field and keeps a successful body in jsonresult. onPostExecute then runs on the UI thread: it
 * lowers the shared MainActivity.pendingChangedCount, marks the sync "ready" at zero, and either
 * saves the returned Worksheet or treats a non-JSON body as a new id. A worksheet without a
 * worksheet_id is first created bare, and once its id returns the stored row is re-sent by a
 * second SyncWorksheet carrying the data.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.data.LocationHelper
import com.cyrebex.objects.Workorder
import com.cyrebex.objects.Worksheet
import com.cyrebex.objects.WorksheetPost
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The fields below carry state from doInBackground to onPostExecute, so each instance serves a
 * single execution; the context and sheet are stored by the init block.
 */
class SyncWorksheet(context: Context, sheet: Worksheet) : AsyncTask<String?, Void?, String?>() {
    private val worksheet: Worksheet
    /**
     * Holds the worksheet's tempId when it has one, so the local row can be re-keyed or matched
     * after the reply arrives.
     */
    var randOrderNr: String? = null
    /**
     * Set only when the reply body cannot be parsed as a Worksheet; it then holds the raw body
     * text.
     */
    var newWorkorderId: String? = null
    /**
     * True when the worksheet had no server id; it triggers the follow-up data sync in
     * onPostExecute.
     */
    var needsDataUpdate = false
    private val context: Context
    /**
     * Stays null when the request failed or the server answered with an error status, and
     * onPostExecute then does nothing.
     */
    var jsonresult: String? = null
    override fun doInBackground(vararg arg0: String?): String? {
        try {
            val workorder = Workorder()
            val workorderPost = WorksheetPost()
            // The skip flags start from DatabaseHelper's per-worksheet checks; the branches below
            // can only turn them on or off again before the request is built.
            workorderPost.skipImageProcessing = DatabaseHelper.isImagesChanged(
                context,
                worksheet
            ) == true
            workorderPost.skipFormProcessing = DatabaseHelper.isFormChanged(
                context,
                worksheet
            ) == true
            workorderPost.skipFileProcessing = DatabaseHelper.isFileChanged(
                context,
                worksheet
            ) == true

            // check if workorder will be submitted instead of updating
            if (worksheet.worksheet_id == null || worksheet.worksheet_id == "") {
                Log.d(
                    "NewStatus",
                    "Only workorder will be created without img, form and file"
                )
                // With no server id yet, every attachment is skipped so the first request only
                // creates the workorder; needsDataUpdate makes onPostExecute send the data in a
                // second pass.
                workorderPost.skipImageProcessing = true
                workorderPost.skipFormProcessing = true
                workorderPost.skipFileProcessing = true
                needsDataUpdate = true
            } else if (checkImageNotSynced(worksheet) > 0) {
                // Images are forced in whenever checkImageNotSynced finds any image rows for the
                // stored copy of this worksheet.
                workorderPost.skipImageProcessing = false
            }
            // This check runs after the new-worksheet branch, so a new worksheet with
            // imagesChanged set still gets skipImageProcessing false even though forms and files
            // stay skipped.
            if (worksheet.imagesChanged) {
                workorderPost.skipImageProcessing = false
            }
            // The flag is cleared on the worksheet before it is handed to setWorksheet, so the
            // serialized request carries false.
            worksheet.imagesChanged = false
            workorderPost.setWorksheet(worksheet)
            workorder.workorder = workorderPost
            // Voor wanneer een verse aangemaakte cyrebex geüpdatet wordt, op deze manier word de
            // orderNr uit de database gesaved, zo kan de lokale orderNr nog bewaard worden.
            if (workorder.workorder.tempId != null) {
                randOrderNr = workorder.workorder.tempId
            }
            if (workorderPost.skipImageProcessing) {
                Log.d(
                    "PhotoLog",
                    workorder.workorder.photoCount.toString() + " geskipte fotos"
                )
            } else {
                Log.d(
                    "PhotoLog",
                    workorder.workorder.photoCount.toString() + " fotos worden opgestuurd"
                )
            }
            val stringRequestData: String
            val saveUrl: String
            // query string to add after the url
            if (workorder.workorder.vanInternet()) { // Workorder exists, update it
                // vanInternet selects the endpoint; update requests also ask the server to return
                // the latest version, and both variants append the location query from
                // LocationHelper.
                saveUrl = UrlManager.SAVEWORKORDER
                Log.d("SAVECALL2", "UPDATE WORKORDER")
                stringRequestData = "?DEVICEID=" + MainActivity.helper.udid +
                        "&return_latest_version=1&syncworksheets=1" + LocationHelper.getLocationQuery(
                    context
                )
            } else { // Insert a new workorderheet
                saveUrl = UrlManager.SAVENEWWORKORDER
                Log.d("SAVECALL2", "NEW WORKORDER")
                stringRequestData = "?DEVICEID=" + MainActivity.helper.udid + LocationHelper.getLocationQuery(
                    context
                )
            }
            val gson = Gson()
            var connection: HttpURLConnection? = null
            try {
                val httpUrl =
                    URL(saveUrl + stringRequestData)
                connection = httpUrl.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                Log.d("WORKORDER_CR", "ORDER " + gson.toJson(workorder))
                // The whole workorder is sent as one form field, worksheet_data, whose value is
                // the URL-encoded JSON; Content-Length is taken from the UTF-8 bytes of that
                // string.
                val urlParameters =
                    "worksheet_data=" + URLEncoder.encode(gson.toJson(workorder), "UTF-8")
                val postData = urlParameters.toByteArray(Charsets.UTF_8)
                connection.setRequestProperty(
                    "Content-Length", Integer.toString(
                        postData.size
                    )
                )
                connection.setRequestProperty(
                    "Contentx-Type",
                    "application/x-www-form-urlencoded"
                )
                connection.setRequestProperty("charset", "utf-8")
                connection.useCaches = false
                connection.doInput = true
                connection.doOutput = true
                val wr = DataOutputStream(connection.outputStream)
                // writeBytes writes only the low byte of each char, which matches postData because
                // URL-encoded text is ASCII only.
                wr.writeBytes(urlParameters)
                wr.flush()
                wr.close()
                Log.d("BoolChangedStatus", "SYNC WORKSHEET")
                var `in`: BufferedReader
                // On an error status getInputStream throws, so the error body is read instead but
                // is not kept in jsonresult.
                var errorBody = false
                try {
                    `in` = BufferedReader(InputStreamReader(connection.inputStream))
                } catch (ex: IOException) {
                    `in` = BufferedReader(InputStreamReader(connection.errorStream))
                    errorBody = true
                }
                val response = StringBuilder()
                var inputLine: String?
                while (`in`.readLine().also { inputLine = it } != null) {
                    // readLine drops line breaks, so a multi-line body is joined into a single
                    // string.
                    response.append(inputLine)
                }
                jsonresult = if (errorBody) null else response.toString()
                Log.d("BoolChangedStatus", "Result: $jsonresult")
            } catch (e: Exception) {
                // Any exception here leaves jsonresult null, so onPostExecute returns early and
                // the pending counter is left unchanged.
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }
        } catch (e: Exception) {
            Log.d("error", e.message.toString())
        }
        // Every path returns "true"; whether the sync succeeded is signalled only through
        // jsonresult.
        return "true"
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        if (jsonresult == null) {
            // geen synchronisatie gelukt
            return
        }
        Log.d("PENDINGCOUNT", "IS NU: ${MainActivity.pendingChangedCount}")
        // The counter is shared through MainActivity and is lowered once per successful sync,
        // never below zero. For example, 2 becomes 1 and status stays unchanged; 1 becomes 0 and
        // the status is set to "ready"; 0 stays 0 and "ready" is set again.
        if (MainActivity.pendingChangedCount > 0) {
            MainActivity.pendingChangedCount--
            Log.d("PENDINGCOUNT", "IS VERLAAGD NAAR: ${MainActivity.pendingChangedCount}")
        } else {
            MainActivity.pendingChangedCount = 0
            Log.d("PENDINGCOUNT", "RESET NAAR: ${MainActivity.pendingChangedCount}")
        }
        if (MainActivity.pendingChangedCount == 0) {
            Log.d("BoolChangedStatus", "DONE")
            Helper.setSyncStatus(context, "ready")
        }
        if (result == "true") {
            val gson = GsonBuilder().setPrettyPrinting().create()
            val returnType = object : TypeToken<Worksheet?>() {}.type
            var syncedWorksheet: Worksheet? = null
            try {
                // A body that is not a JSON object, such as a bare id, makes Gson throw, and the
                // text becomes newWorkorderId; an empty body parses to null without throwing, so
                // neither path runs.
                syncedWorksheet = gson.fromJson(
                    jsonresult,
                    Worksheet::class.java
                )
            } catch (je: Exception) {
                newWorkorderId = jsonresult
                // Not a json, was just the workorderId
                je.printStackTrace()
            }
            if (syncedWorksheet != null) {
                Log.d("PhotoLog", syncedWorksheet.images.size.toString() + " fotos teruggekregen")
            }
            if (syncedWorksheet != null) {
                // The local status is kept over whatever status the server returned.
                syncedWorksheet.status = worksheet.status
            }
            // true once an id (worksheet or temporary) was present, even if it was empty
            var found = false
            if (syncedWorksheet != null) {
                if (randOrderNr != null) {
                    // The local temporary id is copied onto the reply so the saved record keeps
                    // it.
                    syncedWorksheet.temporaryId = randOrderNr
                }
                // Lookup order: a non-empty worksheet_id saves against the stored row with that
                // id; an empty worksheet_id falls back to temporaryId. A non-null but empty
                // temporaryId sets found without saving anything.
                if (syncedWorksheet.worksheet_id != null) {
                    if (syncedWorksheet.worksheet_id != "") {
                        found = true
                        val oldSyncedWorksheet =
                            DatabaseHelper.getWorksheetById(context, syncedWorksheet.worksheet_id)
                        DatabaseHelper.saveWorksheetFromWorksheet(
                            context,
                            "Bewaard",
                            false,
                            syncedWorksheet,
                            oldSyncedWorksheet
                        )
                    } else if (syncedWorksheet.temporaryId != null) {
                        found = true
                        if (syncedWorksheet.temporaryId != "") {
                            val oldSyncedWorksheet =
                                DatabaseHelper.getWorksheetById(context, syncedWorksheet.temporaryId)
                            DatabaseHelper.saveWorksheetFromWorksheet(
                                context,
                                "Bewaard",
                                false,
                                syncedWorksheet,
                                oldSyncedWorksheet
                            )
                        }
                    }
                }
                // Reached when worksheet_id is null (or empty with no temporaryId); temporaryId is
                // tried with the same rules as above.
                if (!found) {
                    if (syncedWorksheet.temporaryId != null) {
                        found = true
                        if (syncedWorksheet.temporaryId != "") {
                            val oldSyncedWorksheet =
                                DatabaseHelper.getWorksheetById(context, syncedWorksheet.temporaryId)
                            DatabaseHelper.saveWorksheetFromWorksheet(
                                context,
                                "Bewaard",
                                false,
                                syncedWorksheet,
                                oldSyncedWorksheet
                            )
                        }
                    }
                }
            }
            // When the reply was not a usable worksheet, for example a bare id "123" for a local
            // row with tempId "X", the row is renamed from "X" to "123".
            if (!found) {
                if (randOrderNr != null && newWorkorderId != null) {
                    DatabaseHelper.updateWorksheetId(context, randOrderNr!!, newWorkorderId!!)
                }
            }

            // Follow-up for a freshly created worksheet: the row stored under the new id is marked
            // changed, read back into a Worksheet and handed to a new task on the thread pool
            // executor, which may run in parallel with other AsyncTasks.
            if (needsDataUpdate && newWorkorderId != null) {
                val sheetCursor = DatabaseHelper.getWorksheetById(context, newWorkorderId!!)
                // The row is marked changed before it is read back, so the follow-up upload is
                // built from the marked state.
                DatabaseHelper.setAllToChanged(context, sheetCursor)
                val recoveredWorksheet = DatabaseHelper.DatabaseToWorksheet(
                    context,
                    sheetCursor
                )
                if (recoveredWorksheet != null) {
                    Log.d("SyncChange", "Ik kom hier SyncWorksheets")
                    Log.d(
                        "NewStatus",
                        "Workorder $newWorkorderId will be updated with data"
                    )
                    // once workorder is made, start updating with data
                    SyncWorksheet(context, recoveredWorksheet)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }
    }

    init {
        this.context = context
        this.worksheet = sheet
    }

    /**
     * Returns the number of image rows DatabaseHelper reports for the stored worksheet found by
     * id, trying worksheet_id first and temporaryId after; returns 0 when neither id is set to a
     * non-empty value.
     */
    private fun checkImageNotSynced(worksheet: Worksheet): Int {
        if (worksheet.worksheet_id != null) {
            if (worksheet.worksheet_id != "") {
                val oldWorksheet =
                    DatabaseHelper.getWorksheetById(context, worksheet.worksheet_id)
                return DatabaseHelper.getImagesRows(context, oldWorksheet)
            } else if (worksheet.temporaryId != null) {
                if (worksheet.temporaryId != "") {
                    val oldWorksheet =
                        DatabaseHelper.getWorksheetById(
                            context,
                            MainActivity.edit.temporaryId
                        )
                    return DatabaseHelper.getImagesRows(context, oldWorksheet)
                }
            }
        }
        if (worksheet.temporaryId != null) {
            if (worksheet.temporaryId != "") {
                val oldWorksheet =
                    DatabaseHelper.getWorksheetById(context, MainActivity.edit.temporaryId)
                return DatabaseHelper.getImagesRows(context, oldWorksheet)
            }
        }
        return 0
    }
}
