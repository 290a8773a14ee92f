/*
 * Uploads one worksheet to the server in the background and then brings the local database and
 * `MainActivity.edit` in line with the reply. `doInBackground` first decides whether the sheet
 * needs sending at all. It then picks an endpoint from the status and from whether a server id
 * exists, wraps a `WorksheetPost` in a `Workorder` and POSTs it as a form field. Finally it either
 * stores the returned server id or merges the returned worksheet. `checkImagesNotSynced` feeds the
 * image-skip decision.
 */
package com.cyrebex.asynctasks

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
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

open class SaveWorksheet : AsyncTaskCoroutine<Worksheet, String>() {

    /**
     * Returns "true" when the sheet is only marked unchanged locally, and the raw response text
     * once a request has been read. It returns "false" when `typeOfWork` is null or the request
     * fails before the body is read.
     */
    public override fun doInBackground(worksheet: Worksheet): String {
        Log.d("SYNCMANAGER", "startSync - do in background ")

        var responseBody = "false"

        // A worksheet with a null `typeOfWork` is neither sent nor marked, and the result stays
        // "false".
        if (worksheet.typeOfWork != null) {
            // Because && binds tighter than ||, this is true for any of the three statuses, or for
            // a shadow order owned by another employee. Such sheets are only flagged unchanged and
            // never posted.
            if (worksheet.status == "Verzonden" || worksheet.status == "Compleet" || worksheet.status == "Afgehandeld" ||
                worksheet.shadowOrder == "1" && worksheet.worksheetOwner != MainActivity.helper.worker.employeeNr) {
                DatabaseHelper.updateWorksheetChanged(null, worksheet.databaseId, false)
                responseBody = "true"
            } else {
                var connection: HttpURLConnection? = null

                try {
                    System.gc()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }

                val workorder = Workorder()
                val worksheetPost = WorksheetPost()
                val create: Boolean
                val workorderSend: Boolean
                val requestUrl: String

                // Endpoint choice, for example: status "Nog te verzenden" with an empty
                // `worksheet_id` posts to WORKORDER with return_worksheet_id=1. Any other status
                // with an existing id posts to SAVEWORKORDER and asks for the latest version back.
                if (worksheet.status == "Nog te verzenden" || worksheet.status == "Nog te factureren") {
                    if (worksheet.worksheet_id.isNullOrEmpty()) {

                        requestUrl = UrlManager.baseUrlWithLocation(UrlManager.WORKORDER) + "&return_worksheet_id=1"
                    } else {
                        requestUrl = UrlManager.baseUrlWithLocation(UrlManager.UPDATEWORKORDER) + "&return_latest_version=1"
                    }
                    // `create` and `workorderSend` are always set as opposites, so exactly one of
                    // the branches below applies.
                    create = false
                    workorderSend = true
                } else {
                    if (worksheet.worksheet_id.isNullOrEmpty()) {
                        requestUrl = UrlManager.baseUrlWithLocation(UrlManager.SAVENEWWORKORDER)
                    } else {
                        requestUrl = UrlManager.baseUrlWithLocation(UrlManager.SAVEWORKORDER) + "&return_latest_version=1&syncworksheets=1"
                    }
                    create = true
                    workorderSend = false
                }

                // A workorder send never skips image, file or form processing. A save skips each
                // part only when its changed flag is false. Images are skipped only if, in
                // addition, no image rows are found for the sheet.
                if (workorderSend) {
                    worksheetPost.skipImageProcessing = false
                    worksheetPost.skipFileProcessing = false
                    worksheetPost.skipFormProcessing = false
                } else if (create) {
                    worksheetPost.skipImageProcessing = !worksheet.imagesChanged && checkImagesNotSynced(worksheet) == 0
                    worksheetPost.skipFileProcessing = !worksheet.documentsChanged
                    worksheetPost.skipFormProcessing = !worksheet.formsChanged
                }
                worksheetPost.setWorksheet(worksheet)

                // A reassigned employee number is sent only when `changedEmployee` holds a
                // non-empty value.
                if (worksheet.changedEmployee.isNullOrEmpty().not()) {
                    worksheetPost.setNewEmployeeNr(worksheet.changedEmployee)
                }

                workorder.workorder = worksheetPost
                val gson = Gson()

                try {
                    val url = URL(requestUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection!!.requestMethod = "POST"
                    // The body is the single form field worksheet_data, holding the Gson JSON of
                    // the wrapper. URLEncoder output is plain ASCII, so the UTF-8 byte count used
                    // for Content-Length matches what `writeBytes` writes.
                    val urlParameters = "worksheet_data=" + URLEncoder.encode(gson.toJson(workorder), "UTF-8")
                    val postData = urlParameters.toByteArray(charset("UTF-8"))
                    val postDataLength = postData.size
                    connection!!.setRequestProperty("Content-Length", "" + Integer.toString(postDataLength))
                    connection!!.setRequestProperty("Content-Type", " application/x-www-form-urlencoded")
                    connection!!.setRequestProperty("charset", "utf-8")
                    connection!!.useCaches = false
                    connection!!.doInput = true
                    connection!!.doOutput = true
                    val wr = DataOutputStream(connection!!.outputStream)
                    wr.writeBytes(urlParameters)
                    wr.flush()
                    wr.close()
                    try {
                        // Reading `responseCode` completes the request. The URL, method and code
                        // are attached as Crashlytics keys so later recorded exceptions carry
                        // them.
                        val responseCode = connection.responseCode
                        FirebaseCrashlytics.getInstance().setCustomKey("URL", requestUrl)
                        FirebaseCrashlytics.getInstance().setCustomKey("HTTPMethod", connection.requestMethod)
                        FirebaseCrashlytics.getInstance().setCustomKey("ResponseCode", responseCode)
                    } catch (e: Exception) {
                        val responseCode = connection.responseCode
                        FirebaseCrashlytics.getInstance().setCustomKey("URL", requestUrl)
                        FirebaseCrashlytics.getInstance().setCustomKey("HTTPMethod", connection.requestMethod)
                        FirebaseCrashlytics.getInstance().setCustomKey("ResponseCode", responseCode)
                        FirebaseCrashlytics.getInstance().log("Failed during network operation")
                        FirebaseCrashlytics.getInstance().recordException(e)
                        e.printStackTrace()
                    }

                    var br: BufferedReader
                    // `inputStream` throws IOException for error statuses, so the reader falls
                    // back to `errorStream` and the error text is still read and returned.
                    try {
                        br = BufferedReader(InputStreamReader(connection.inputStream))
                    } catch (e: IOException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        br = BufferedReader(InputStreamReader(connection.errorStream))
                    }

                    val statusCode = connection.responseCode
                    val sb = StringBuilder()
                    var output: String?
                    while ((br.readLine().also { output = it }) != null) {
                        sb.append(output)
                    }
                    responseBody = sb.toString()

                    // Local data changes only on HTTP 200 with a non-empty body. Any other status
                    // just returns the body text.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        if (responseBody.isNotEmpty()) {
                            var updatedWorksheet: Worksheet? = null
                            // Without a server id, the reply body itself is taken as the new id.
                            // It is stored on the object and in the database, and copied into
                            // `MainActivity.edit` when that object has the same `databaseId`.
                            if (worksheet.worksheet_id.isNullOrEmpty()) {
                                DatabaseHelper.updateWorksheetChanged(null, worksheet.databaseId, false)
                                worksheet.worksheet_id = responseBody
                                DatabaseHelper.setWorksheetId(null, worksheet.databaseId, responseBody)
                                if (MainActivity.edit != null) {
                                    if (MainActivity.edit.databaseId == worksheet.databaseId) {
                                        MainActivity.edit.worksheet_id = worksheet.worksheet_id
                                    }
                                }
                                // Leaving this null sends control to the else branch below. There
                                // a workorder send sets the status to "Nog te verzenden".
                                updatedWorksheet = null
                            } else {
                                try {
                                    // With an existing id, the reply is parsed as a full
                                    // Worksheet. Status, database id, employee change, email
                                    // choices and completion come from the sent object, because
                                    // the local values must win over the server copy.
                                    updatedWorksheet = gson.fromJson(responseBody, Worksheet::class.java)
                                    updatedWorksheet!!.status = worksheet.status
                                    updatedWorksheet?.changed = false
                                    updatedWorksheet?.databaseId = worksheet.databaseId
                                    updatedWorksheet?.changedEmployee = worksheet.changedEmployee
                                    updatedWorksheet?.setWORKSHEET_EMAIL_ZELF(worksheet.getWORKSHEET_EMAIL_ZELF())
                                    updatedWorksheet?.emailSelfChecked = worksheet.emailSelfChecked
                                    updatedWorksheet?.emailClientChecked = worksheet.emailClientChecked
                                    updatedWorksheet?.emailCompanyChecked = worksheet.emailCompanyChecked
                                    updatedWorksheet?.emailCustomerChecked = worksheet.emailCustomerChecked
                                    updatedWorksheet?.isWorkcompleted = worksheet.isWorkcompleted

                                } catch (e: Exception) {
                                    // If parsing fails, `updatedWorksheet` stays null and the null
                                    // branch below runs instead of a save.
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                    e.printStackTrace()
                                }
                            }
                            if (updatedWorksheet != null) {
                                // The merged sheet is stored with its changed flag cleared. Any of
                                // the four listed statuses is then rewritten to "Verzonden". For
                                // example, a sheet sent as "Nog te verzenden" ends up as
                                // "Verzonden".
                                DatabaseHelper.saveWorksheet(null, updatedWorksheet.status, updatedWorksheet, false)
                                DatabaseHelper.updateWorksheetChanged(null, worksheet.databaseId, false)
                                if (updatedWorksheet.status == "Compleet"
                                    || updatedWorksheet.status == "Verzonden"
                                    || updatedWorksheet.status == "Nog te verzenden"
                                    || updatedWorksheet.status == "Afgehandeld"
                                ) {
                                    DatabaseHelper.updateWorksheetStatus(null, worksheet.databaseId, "Verzonden")
                                }

                                // Refresh data in edit worksheet object only for the worksheet currently being edited
                                if (MainActivity.edit != null && MainActivity.edit.worksheetId != null) {
                                    // The open edit object is matched by server id and reloaded
                                    // from the database, so it reflects the values just saved.
                                    if (MainActivity.edit.worksheetId == updatedWorksheet.worksheet_id) {
                                        MainActivity.edit = DatabaseHelper.DatabaseToWorksheet(null, updatedWorksheet.databaseId.toInt())
                                    }
                                }
                            } else {
                                if (workorderSend) {
                                    DatabaseHelper.updateWorksheetStatus(null, worksheet.databaseId, "Nog te verzenden")
                                }
                            }
                        }
                    }
                    // Disconnect also runs in `finally`, so the connection is released on the
                    // exception path too.
                    connection.disconnect()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                } finally {
                    connection?.disconnect()
                }
            }
        }

        return responseBody
    }

    /**
     * Counts image rows for the sheet's database row. The row is found by `worksheet_id` when that
     * is non-empty, otherwise by `temporaryId`. The count is 0 when neither id is set, so a sheet
     * with no id and unchanged images skips image processing.
     */
    private fun checkImagesNotSynced(worksheet: Worksheet): Int {
        var count = 0
        if (worksheet.worksheet_id != null) {
            if (worksheet.worksheet_id != "") {
                val rowId = DatabaseHelper.getWorksheetById(null, worksheet.worksheet_id!!)
                count = DatabaseHelper.getImagesRows(null, rowId)
            } else {
                if (!worksheet.temporaryId.isNullOrEmpty()) {
                    val rowId = DatabaseHelper.getWorksheetById(null, worksheet.temporaryId!!)
                    count = DatabaseHelper.getImagesRows(null, rowId)
                }
            }
        } else {
            if (!worksheet.temporaryId.isNullOrEmpty()) {
                val rowId = DatabaseHelper.getWorksheetById(null, worksheet.temporaryId!!)
                count = DatabaseHelper.getImagesRows(null, rowId)
            }
        }
        return count
    }
}
