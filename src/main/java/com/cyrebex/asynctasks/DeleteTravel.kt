/*
 * Deletes one travel entry on the server in a background task and then reports the outcome on the
 * UI thread. A failure shows a toast; otherwise the hours week is refetched or the travel
 * activity's dialog is closed. onPreExecute shows a blocking spinner. doInBackground sends the
 * travel id and the device id and reads the reply. onPostExecute dismisses the spinner and chooses
 * the follow-up from the failed flag and the fragment field. Each caught exception goes both to
 * CrashReporter, with the class name, bedrijfsID, worksheet id and employee text, and to
 * FirebaseCrashlytics. The task always returns null, so the failed flag carries the result from
 * the background step to the UI step.
 */
package com.cyrebex.asynctasks

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.TimesheetTravelActivity
import com.cyrebex.custom.CrashReporter
import com.cyrebex.fragments.HoursFragment
import com.cyrebex.objects.Travel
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
 * The constructor requires a non-null activity, but context is a public var, so a caller can
 * replace or clear it before execute.
 */
class DeleteTravel(timesheetTravelActivity: TimesheetTravelActivity, timeTravel: Travel?) : AsyncTask<String, Void, Travel>() {
    private var selectedTravel: Travel? = timeTravel
    var context: Context? = timesheetTravelActivity
    var progDialog: ProgressDialog? = null
    /**
     * This is assigned by the caller after construction and is read only in onPostExecute.
     */
    var fragment: HoursFragment? = null
    // Set when the delete did not reach the server or the server answered with an error status.
    private var failed = false

    // These are the preparations before running the code
    // Here we tell the user the app is doing something
    override fun onPreExecute() {
        super.onPreExecute()
        // If the spinner cannot be built or shown, the error is reported but the task still runs.
        // onPostExecute checks isShowing before it dismisses.
        try {
            progDialog = ProgressDialog(context)
            progDialog!!.apply {
                setMessage(this@DeleteTravel.context!!.getString(R.string.busy_sending_temp))
                isIndeterminate = false
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
                setCancelable(false)
                show()
            }
        } catch (e: Exception) {
            // The last argument joins the employee fields as "number - firstname lastname", or is
            // empty when there is no authenticated employee. A null MainActivity.edit gives an
            // empty worksheet id.
            CrashReporter.reportCustomCrash(
                this.javaClass.simpleName ?: "",
                MainActivity.helper.bedrijfsID ?: "",
                if (MainActivity.edit != null) MainActivity.edit.worksheet_id else "",
                if (MainActivity.helper.authEmployee != null) MainActivity.helper.authEmployee.number + " - " + MainActivity.helper.authEmployee.firstname + " " + MainActivity.helper.authEmployee.lastname else ""
            )
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun doInBackground(vararg params: String?): Travel? {
        val deleteUrl = "${UrlManager.TRAVEL_DELETE}?"
    
        val queryParams: MutableList<NameValuePair> = ArrayList()
        selectedTravel?.let {
            // This reads the udid property. A null selected travel adds no pairs, so the request
            // goes to the bare URL.
            queryParams.add(BasicNameValuePair("DEVICEID", MainActivity.helper.udid))
            queryParams.add(BasicNameValuePair("tra_id", it.tra_id))
        }
    
        // Each pair is form-encoded and the pairs are joined with &, so a tra_id of 5 produces a
        // URL ending in "&tra_id=5".
        val query = URLEncodedUtils.format(queryParams, "utf-8")
        val fullURL = deleteUrl + query
        try {
            val url = URL(fullURL)
            val http = url.openConnection() as HttpURLConnection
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
                // This runs on an HTTP error status as well as on an I/O fault, so an error answer
                // from the server is also reported as a crash before its body is read.
                CrashReporter.reportCustomCrash(
                    this.javaClass.simpleName ?: "",
                    MainActivity.helper.bedrijfsID ?: "",
                    if (MainActivity.edit != null) MainActivity.edit.worksheet_id else "",
                    if (MainActivity.helper.authEmployee != null) MainActivity.helper.authEmployee.number + " - " + MainActivity.helper.authEmployee.firstname + " " + MainActivity.helper.authEmployee.lastname else ""
                )
                FirebaseCrashlytics.getInstance().recordException(e)
                failed = true
                // If errorStream is null, this constructor throws, and the outer catch handles it
                // with failed already set.
                BufferedReader(InputStreamReader(http.errorStream))
            }
            val stringBuilder = StringBuilder()
            var line: String?
            try {
                while (responseReader.readLine().also { line = it } != null) {
                    stringBuilder.append(line)
                }
            } finally {
                // The finally block closes the reader, the writer and the connection even when
                // reading throws. The parse below then works only on the text already collected.
                responseReader.close()
                writer.close()
                http.disconnect()
            }
            val jsonString = stringBuilder.toString()
            val gson = GsonBuilder().create()
            // A parse error is reported but leaves failed unset, so onPostExecute treats the
            // delete as done.
            try {
                val travel = gson.fromJson(
                    jsonString,
                    object : TypeToken<Travel?>() {}.type
                ) as Travel?
                return null
            } catch (e: Exception) {
                CrashReporter.reportCustomCrash(
                    this.javaClass.simpleName ?: "",
                    MainActivity.helper.bedrijfsID ?: "",
                    if (MainActivity.edit != null) MainActivity.edit.worksheet_id else "",
                    if (MainActivity.helper.authEmployee != null) MainActivity.helper.authEmployee.number + " - " + MainActivity.helper.authEmployee.firstname + " " + MainActivity.helper.authEmployee.lastname else ""
                )
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } catch (e: Exception) {
            // This covers a malformed URL, connection failures and read errors. onPostExecute
            // still runs afterwards and reports the failure.
            failed = true
            // The same four report arguments are rebuilt in each catch block, so any change to the
            // report format has to be made in all of them.
            CrashReporter.reportCustomCrash(
                this.javaClass.simpleName ?: "",
                MainActivity.helper.bedrijfsID ?: "",
                if (MainActivity.edit != null) MainActivity.edit.worksheet_id else "",
                if (MainActivity.helper.authEmployee != null) MainActivity.helper.authEmployee.number + " - " + MainActivity.helper.authEmployee.firstname + " " + MainActivity.helper.authEmployee.lastname else ""
            )
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    
        // This line is reached after a caught failure or a parse error, and the result is null on
        // every path.
        return null
    }

    // This code runs after the doInBackground
    override fun onPostExecute(result: Travel?) {
        try {
            if (progDialog != null) {
                if (progDialog!!.isShowing) {
                    progDialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
            CrashReporter.reportCustomCrash(
                this.javaClass.simpleName ?: "",
                MainActivity.helper.bedrijfsID ?: "",
                if (MainActivity.edit != null) MainActivity.edit.worksheet_id else "",
                if (MainActivity.helper.authEmployee != null) MainActivity.helper.authEmployee.number + " - " + MainActivity.helper.authEmployee.firstname + " " + MainActivity.helper.authEmployee.lastname else ""
            )
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // A failed delete is reported and leaves the screen open, to be tried again. If a fragment
        // was assigned, only the week is refetched. Otherwise a TimesheetTravelActivity context has
        // its dialog closed.
        if (failed) {
            // context is passed on without a null check here; a null context surfaces as an
            // exception on the UI thread rather than being skipped.
            Toast.makeText(context, R.string.msg_error, Toast.LENGTH_LONG).show()
        } else if (fragment != null) {
            fragment!!.refetchCurrentWeek()
        } else if (context is TimesheetTravelActivity) {
            (context as TimesheetTravelActivity).closeDialog()
        }
    }

}
