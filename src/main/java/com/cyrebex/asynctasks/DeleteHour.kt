/*
 * Sends a delete request for one timesheet hour on a background thread and then, back on the UI
 * thread, shows a toast on failure or otherwise refreshes the hours week or closes the edit
 * activity's dialog. onPreExecute shows a spinner the user cannot cancel. doInBackground builds
 * the query from the selected hour and reads the server's reply. onPostExecute dismisses the
 * spinner and picks the follow-up step. The background and UI steps share only the failed flag,
 * and the returned Hour is always null.
 */
package com.cyrebex.asynctasks

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.widget.Toast
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.cyrebex.R
import com.cyrebex.activities.EditTimesheetHourActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.fragments.HoursFragment
import com.cyrebex.objects.Hour
import cz.msebera.android.httpclient.NameValuePair
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils
import cz.msebera.android.httpclient.message.BasicNameValuePair
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList

/**
 * Either argument may be null. A null activity leaves no context for the spinner or the toast, and
 * a null hour sends the request without any query parameters.
 */
class DeleteHour(editTimesheetHourActivity: EditTimesheetHourActivity?, editTimeSheetHour: Hour?) :
    AsyncTask<String, Void, Hour>() {

    private var selectedHour: Hour? = editTimeSheetHour
    var context: Context? = editTimesheetHourActivity
    var progDialog: ProgressDialog? = null
    /**
     * This is public and assigned by the caller after construction, so it must be set before
     * execute to take effect.
     */
    var fragment: HoursFragment? = null
    // Set when the delete did not reach the server or the server answered with an error status.
    private var failed = false

    // These are the preparations before running the code
    // Here we tell the user the app is doing something
    override fun onPreExecute() {
        super.onPreExecute()
        // Any failure here, such as a null context reaching the !! below, is swallowed and the
        // delete still runs without a spinner. onPostExecute checks isShowing before it dismisses.
        try {
            progDialog = ProgressDialog(context)
            progDialog!!.apply {
                setMessage(this@DeleteHour.context!!.getString(R.string.busy_sending_temp))
                isIndeterminate = false
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
                setCancelable(false)
                show()
            }
        } catch (_: Exception) {
        }
    }

    override fun doInBackground(vararg params: String?): Hour? {
        val deleteUrl = "${UrlManager.HOURS_DELETE}?"

        val queryParams: MutableList<NameValuePair> = ArrayList()
        selectedHour?.let {
            queryParams.add(BasicNameValuePair("DEVICEID", MainActivity.helper.getUDID()))
            queryParams.add(BasicNameValuePair("hrs_id", it.hrsId))
        }

        // URLEncodedUtils.format form-encodes each pair and joins them with &, so an hrsId of "7
        // a" is sent as hrs_id=7+a. An empty list leaves the URL ending in a bare ?.
        val query = URLEncodedUtils.format(queryParams, "utf-8")
        val fullURL = deleteUrl + query
        var http: HttpURLConnection? = null
        try {
            val url = URL(fullURL)
            http = url.openConnection() as HttpURLConnection
            http.requestMethod = "GET"
            http.setRequestProperty("charset", "utf-8")
            http.useCaches = false
            http.doInput = true
            http.doOutput = true //true indicates POST request
            val os: OutputStream = http.outputStream
            val writer = DataOutputStream(os)

            // Fall back to the error stream when the server answers with an error status
            val responseReader = try {
                BufferedReader(InputStreamReader(http.inputStream))
            } catch (e: IOException) {
                failed = true
                // errorStream can be null when the server sends no body. The reader constructor
                // then throws, and the outer catch runs with failed already set.
                BufferedReader(InputStreamReader(http.errorStream))
            }
            val stringBuilder = StringBuilder()
            var line: String?
            while (responseReader.readLine().also { line = it } != null) {
                stringBuilder.append(line)
            }
            responseReader.close()
            writer.close()
            val jsonString = stringBuilder.toString()
            val gson = GsonBuilder().create()
            // A reply that is not valid JSON is ignored without setting failed, so it still counts
            // as a success.
            try {
                val hour = gson.fromJson(
                    jsonString,
                    object : TypeToken<Hour?>() {}.type
                ) as Hour?
                return null
            } catch (ignored: Exception) {
            }
        } catch (ignored: Exception) {
            failed = true
        } finally {
            http?.disconnect()
        }

        // Every path returns null, so the outcome reaches onPostExecute only through failed.
        return null
    }

    // This code runs after the doInBackground
    override fun onPostExecute(result: Hour?) {
        try {
            if (progDialog != null) {
                if (progDialog!!.isShowing) {
                    progDialog!!.dismiss()
                }
            }
        } catch (_: Exception) {
        }
        // The fragment wins over the activity when both are present.
        // A failed delete is reported and leaves the screen open, to be tried again.
        if (failed && context != null) {
            Toast.makeText(context, R.string.msg_error, Toast.LENGTH_LONG).show()
        } else if (fragment != null) {
            // This branch is also reached after a failure when context is null, because the first
            // condition is then false.
            fragment!!.refetchCurrentWeek()
        } else if (context is EditTimesheetHourActivity) {
            (context as EditTimesheetHourActivity).closeDialog()
        }
    }


}
