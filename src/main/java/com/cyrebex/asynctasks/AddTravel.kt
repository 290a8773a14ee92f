/*
 * Sends one travel record to the server as a form-encoded POST on a background thread, with a
 * spinner that cannot be cancelled showing while it runs. With no selected Travel, the strings
 * passed to execute supply the fields, status "1" is added, and the request goes to the add URL.
 * With a selected Travel, its own fields and id go to the update URL. doInBackground sets the
 * failed flag, and onPostExecute reads it on the UI thread to show an error toast or close the
 * activity's dialog. doInBackground always returns null.
 */
package com.cyrebex.asynctasks

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.TimesheetTravelActivity
import com.cyrebex.objects.Travel
import cz.msebera.android.httpclient.NameValuePair
import cz.msebera.android.httpclient.message.BasicNameValuePair
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.text.Charsets

/**
 * A null selectedTravel means a new record built from the execute arguments, and a non-null one
 * means an update of that record. The context is typed as the activity so that onPostExecute can
 * close its dialog.
 */
class AddTravel(context: TimesheetTravelActivity?, private var selectedTravel: Travel?) : AsyncTask<String, Void, Travel>() {

    var context: Context? = context
    var progDialog: ProgressDialog? = null
    // Set when the record did not reach the server or the server answered with an error status.
    private var failed = false

    override fun onPreExecute() {
        super.onPreExecute()
        // Any failure here, such as a null context, is swallowed, so progDialog may stay null or
        // unshown, and onPostExecute checks for that before dismissing.
        try {
            progDialog = ProgressDialog(context)
            progDialog!!.setMessage(context!!.getString(R.string.busy_sending_temp))
            progDialog!!.isIndeterminate = false
            progDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progDialog!!.setCancelable(false)

            progDialog!!.show()
        } catch (e: Exception) {
        }

    }

    /**
     * In add mode strings needs at least eight entries, indexes 0 to 7. Fewer throw while the
     * pairs are built, which happens before the try below, so that try does not catch it.
     */
    override fun doInBackground(vararg strings: String): Travel? {

        var url: String
        url = if (selectedTravel == null) {
            UrlManager.TRAVEL_ADD + "?"
        } else {
            UrlManager.TRAVEL_UPDATE + "?"
        }
        // The device and company ids travel in the query string, while the record fields go in the
        // POST body.
        url += "DEVICEID=" + MainActivity.helper.getUDID() + "&" +
                "CUID=" + MainActivity.helper.getBedrijfsID()

        val pairs = java.util.ArrayList<NameValuePair>()
        if (selectedTravel != null) {
            val emp = selectedTravel!!.tra_emp_nr
            pairs.add(BasicNameValuePair("tra_emp_nr", emp))

            val tra_debtor_nr = selectedTravel!!.tra_debtor_nr
            pairs.add(BasicNameValuePair("tra_debtor_nr", tra_debtor_nr))

            val tra_project_nr = selectedTravel!!.tra_project_nr
            pairs.add(BasicNameValuePair("tra_project_nr", tra_project_nr))

            val tra_description = selectedTravel!!.tra_description
            pairs.add(BasicNameValuePair("tra_description", tra_description))

            val tra_from = selectedTravel!!.tra_from
            pairs.add(BasicNameValuePair("tra_from", tra_from))

            val tra_to = selectedTravel!!.tra_to
            pairs.add(BasicNameValuePair("tra_to", tra_to))

            val tra_distance = selectedTravel!!.tra_distance
            pairs.add(BasicNameValuePair("tra_distance", tra_distance))

            val tra_date = selectedTravel!!.tra_date
            pairs.add(BasicNameValuePair("tra_date", tra_date))

            // Concatenating with an empty string turns tra_status into text whatever its type.
            val tra_status = "" + selectedTravel!!.tra_status
            pairs.add(BasicNameValuePair("tra_status", tra_status))
        } else {
            val emp = strings[0]
            pairs.add(BasicNameValuePair("tra_emp_nr", emp))

            val tra_debtor_nr = strings[1]
            pairs.add(BasicNameValuePair("tra_debtor_nr", tra_debtor_nr))

            val tra_project_nr = strings[2]
            pairs.add(BasicNameValuePair("tra_project_nr", tra_project_nr))

            val tra_description = strings[3]
            pairs.add(BasicNameValuePair("tra_description", tra_description))

            val tra_from = strings[4]
            pairs.add(BasicNameValuePair("tra_from", tra_from))

            val tra_to = strings[5]
            pairs.add(BasicNameValuePair("tra_to", tra_to))

            val tra_distance = strings[6]
            pairs.add(BasicNameValuePair("tra_distance", tra_distance))

            val tra_date = strings[7]
            pairs.add(BasicNameValuePair("tra_date", tra_date))

            val tra_status = "1"
            pairs.add(BasicNameValuePair("tra_status", tra_status))
        }

        // Only updates carry tra_id, so an update has 10 pairs and an add has 9.
        if (selectedTravel != null) {
            val tra_id = selectedTravel!!.tra_id
            pairs.add(BasicNameValuePair("tra_id", tra_id))
        }

        try {
            val req = URL(url).openConnection() as HttpURLConnection
            req.requestMethod = "POST"

            var encodedData: String? = null

            // The pair count tells the two modes apart. An add joins pairs 0 to 8 with eight
            // ampersands, and an update also appends pair 9, tra_id. Each value is encoded as
            // UTF-8, and each name is written as it is.
            if (pairs.size > 9) {
                encodedData = (pairs[0].name + "=" + URLEncoder.encode(pairs[0].value, "UTF-8") + "&" +
                        pairs[1].name + "=" + URLEncoder.encode(pairs[1].value, "UTF-8") + "&" +
                        pairs[2].name + "=" + URLEncoder.encode(pairs[2].value, "UTF-8") + "&" +
                        pairs[3].name + "=" + URLEncoder.encode(pairs[3].value, "UTF-8") + "&" +
                        pairs[4].name + "=" + URLEncoder.encode(pairs[4].value, "UTF-8") + "&" +
                        pairs[5].name + "=" + URLEncoder.encode(pairs[5].value, "UTF-8") + "&" +
                        pairs[6].name + "=" + URLEncoder.encode(pairs[6].value, "UTF-8") + "&" +
                        pairs[7].name + "=" + URLEncoder.encode(pairs[7].value, "UTF-8") + "&" +
                        pairs[8].name + "=" + URLEncoder.encode(pairs[8].value, "UTF-8") + "&" +
                        pairs[9].name + "=" + URLEncoder.encode(pairs[9].value, "UTF-8"))
            } else {

                encodedData = (pairs[0].name + "=" + URLEncoder.encode(pairs[0].value, "UTF-8") + "&" +
                        pairs[1].name + "=" + URLEncoder.encode(pairs[1].value, "UTF-8") + "&" +
                        pairs[2].name + "=" + URLEncoder.encode(pairs[2].value, "UTF-8") + "&" +
                        pairs[3].name + "=" + URLEncoder.encode(pairs[3].value, "UTF-8") + "&" +
                        pairs[4].name + "=" + URLEncoder.encode(pairs[4].value, "UTF-8") + "&" +
                        pairs[5].name + "=" + URLEncoder.encode(pairs[5].value, "UTF-8") + "&" +
                        pairs[6].name + "=" + URLEncoder.encode(pairs[6].value, "UTF-8") + "&" +
                        pairs[7].name + "=" + URLEncoder.encode(pairs[7].value, "UTF-8") + "&" +
                        pairs[8].name + "=" + URLEncoder.encode(pairs[8].value, "UTF-8"))
            }

            // After percent-encoding, the names and values are ASCII, so the UTF-8 byte count
            // equals the number of characters that writeBytes sends.
            val encodedDataBytes = encodedData.toByteArray(Charsets.UTF_8)

            req.setRequestProperty("Content-Length", "" + Integer.toString(encodedDataBytes.size))
            req.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            req.setRequestProperty("charset", "utf-8")
            req.useCaches = false
            req.doInput = true
            req.doOutput = true

            // The whole body is written and the stream closed before any response is read.
            val wr = DataOutputStream(req.outputStream)
            wr.writeBytes(encodedData)
            wr.flush()
            wr.close()

            // On an HTTP error status getInputStream throws IOException, so the record was not saved
            // and the error body is read instead; errorStream may itself be null, which then lands
            // in the outer catch.
            val rd: BufferedReader = try {
                BufferedReader(InputStreamReader(req.inputStream))
            } catch (e: IOException) {
                failed = true
                BufferedReader(InputStreamReader(req.errorStream))
            }

            val response = StringBuilder()
            // The loop ends only at end of stream. There the reader is closed, the connection is
            // dropped, and null is returned.
            while (true) {
                val line = rd.readLine() ?: run { rd.close(); req.disconnect(); return null }
                response.append(line + "\n")
            }

        } catch (e: Exception) {
            // Any exception from connecting, encoding, writing or reading ends here, is logged,
            // and counts as a failed send.
            Log.e("ERROR", e.message.toString())
            failed = true
        }

        // Reached only after an exception, since a successful read returns from inside the loop.
        return null
    }

    /**
     * Runs on the UI thread after doInBackground. The null and isShowing checks cover a dialog
     * that onPreExecute never created or showed, and any error while dismissing is ignored.
     */
    override fun onPostExecute(travel: Travel?) {
        try {
            if (progDialog != null) {
                if (progDialog!!.isShowing) {
                    progDialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
        }

        // A failed send is reported and leaves the screen open with the record, to be sent again.
        if (failed) {
            Toast.makeText(context, R.string.msg_error, Toast.LENGTH_LONG).show()
        } else if (context is TimesheetTravelActivity) {
            // The is check above makes this cast succeed. The activity's dialog is closed only
            // when no failure was recorded.
            val timesheetActivity = context as TimesheetTravelActivity
            timesheetActivity.closeDialog()
        }
    }
}
