package com.cyrebex.asynctasks

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.widget.Toast
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.TimesheetExpensesActivity
import com.cyrebex.fragments.HoursFragment
import com.cyrebex.objects.Expense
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
 * Deletes one expense on the server and then either refreshes the hours week or closes the
 * activity's dialog; a failed delete is reported instead. The result passed on is always null.
 */
class DeleteExpense(timesheetExpensesActivity: TimesheetExpensesActivity, timeExpense: Expense?) : AsyncTask<String, Void, Expense>() {
    private var selectedExpense: Expense? = timeExpense
    var context: Context? = timesheetExpensesActivity
    var progDialog: ProgressDialog? = null
    var fragment: HoursFragment? = null
    // Set when the delete did not reach the server or the server answered with an error status.
    private var failed = false

    // These are the preparations before running the code
    // Here we tell the user the app is doing something
    override fun onPreExecute() {
        super.onPreExecute()
        try {
            // The spinner cannot be cancelled, so the user waits until onPostExecute dismisses it.
            // Any failure here is swallowed and the delete still runs.
            progDialog = ProgressDialog(context)
            progDialog!!.apply {
                setMessage(this@DeleteExpense.context!!.getString(R.string.busy_sending_temp))
                isIndeterminate = false
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
                setCancelable(false)
                show()
            }
        } catch (_: Exception) {}
    }

    override fun doInBackground(vararg params: String?): Expense? {
        val deleteUrl = "${UrlManager.EXPENSES_DELETE}?"

        val queryParams: MutableList<NameValuePair> = ArrayList()
        // With no expense selected, no parameters are added and the request goes out as the bare
        // delete URL ending in "?".
        selectedExpense?.let {
            queryParams.add(BasicNameValuePair("DEVICEID", MainActivity.helper.getUDID()))
            queryParams.add(BasicNameValuePair("pre_id", it.pre_id))
        }

        // Values are form-encoded: a pre_id of "a b" becomes pre_id=a+b.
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
            // Asking for the output stream with doOutput set makes HttpURLConnection send the
            // request as POST, despite the GET set above. Nothing is written to the body.
            val os: OutputStream = http.outputStream
            val writer = DataOutputStream(os)
            writer.close()

            // Fall back to the error stream when the server answers with an error status
            val responseReader = try {
                // On an error status, getInputStream throws IOException, so the error body is read
                // instead.
                BufferedReader(InputStreamReader(http.inputStream))
            } catch (e: IOException) {
                failed = true
                BufferedReader(InputStreamReader(http.errorStream))
            }
            val stringBuilder = StringBuilder()
            var line: String?
            while (responseReader.readLine().also { line = it } != null) {
                // readLine drops line breaks, so multi-line JSON is joined into one line. This is
                // harmless for parsing.
                stringBuilder.append(line)
            }
            responseReader.close()
            val jsonString = stringBuilder.toString()
            val gson = GsonBuilder().create()
            try {
                // Any parse failure is ignored, and both the parsed value and the outcome are
                // discarded.
                val expense = gson.fromJson(
                    jsonString,
                    object : TypeToken<Expense?>() {}.type
                ) as Expense?
                return null
            } catch (ignored: Exception) {
            }
        } catch (ignored: Exception) {
            failed = true
        } finally {
            http?.disconnect()
        }

        return null
    }

    // This code runs after the doInBackground
    override fun onPostExecute(result: Expense?) {
        // Dismissing can throw if the owning window is already gone. That error is ignored so the
        // follow-up below still runs.
        try {
            if (progDialog != null) {
                if (progDialog!!.isShowing) {
                    progDialog!!.dismiss()
                }
            }
        } catch (_: Exception) {}
        // A set fragment takes precedence. The activity's dialog is closed only when no fragment
        // was assigned.
        // A failed delete is reported and leaves the screen open, to be tried again.
        if (failed) {
            Toast.makeText(context, R.string.msg_error, Toast.LENGTH_LONG).show()
        } else if (fragment != null) {
            fragment!!.refetchCurrentWeek()
        } else if (context is TimesheetExpensesActivity) {
            (context as TimesheetExpensesActivity).closeDialog()
        }
    }
}
