/*
 * Sends one expense to the server as a URL-encoded POST, either as a new expense or as an update
 * of an existing one, and reports the result on the calling expenses screen. AsyncTask runs
 * onPreExecute on the UI thread to show a blocking spinner, then doInBackground on a worker thread
 * to build and send the form, then onPostExecute back on the UI thread to hide the spinner and act
 * on the outcome. Whether selectedExpense is null picks both the endpoint and where the field
 * values come from. The private failed flag carries the outcome from the background step to
 * onPostExecute, since doInBackground returns null in every path.
 */
package com.cyrebex.asynctasks

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast

import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.TimesheetExpensesActivity
import com.cyrebex.objects.Expense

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

//Expense new toevoegen aan API en ook als user de expense gaat updaten
class AddExpense(timesheetExpensesActivity: TimesheetExpensesActivity, private var selectedExpense: Expense?) :
    AsyncTask<String, Void, Expense>() {
    /**
     * Held as a plain Context so onPostExecute can show a Toast and, after a type check, call back
     * into the screen that started the task.
     */
    var context: Context? = timesheetExpensesActivity
    /**
     * Created in onPreExecute and dismissed in onPostExecute; it stays null if creating the dialog
     * throws.
     */
    var progDialog: ProgressDialog? = null
    // Set when the expense did not reach the server or the server answered with an error status.
    private var failed = false
    /**
     * The dialog is not cancelable, so the user cannot leave it while the request runs. Any
     * exception while building or showing the dialog is swallowed, so the send still goes ahead
     * without a spinner.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        try {
            this.progDialog = ProgressDialog(this.context)
            this.progDialog!!.setMessage(this.context!!.getString(R.string.busy_sending_temp))
            this.progDialog!!.isIndeterminate = false
            this.progDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            this.progDialog!!.setCancelable(false)
            this.progDialog!!.show()
        } catch (e: Exception) {
        }
    }
    /**
     * For a new expense, execute must receive at least ten values in this order: date, debtor
     * number, employee number, description, price, VAT code, project number, billable, attachment
     * data, attachment name. Fewer values throw before the request is sent. For an update the
     * arguments are ignored and every field is read from selectedExpense. The method returns null
     * in each path and leaves the outcome in failed.
     */
    override fun doInBackground(vararg strings: String?): Expense? {
        //Check of het nieuwe expense of een update is
        var urlString: String = if (this.selectedExpense == null) {
            // Both endpoints get a trailing "?" so the DEVICEID and CUID query parameters can be
            // appended directly after it.
            UrlManager.EXPENSES_ADD + "?"
        } else {
            UrlManager.EXPENSES_UPDATE + "?"
        }
        //Mee geven DeviceID + BedrijfsID
        urlString += "DEVICEID=" + MainActivity.helper!!.getUDID() + "&" + "CUID=" + MainActivity.helper!!.getBedrijfsID()

        //Nieuwe parameters aanmaken voor expense
        var parameters: ArrayList<NameValuePair> = ArrayList<NameValuePair>()

        //Als het een pre update is, parameters klaar voor update zetten
        if (this.selectedExpense != null) {
            // In the update path, eleven fields are copied from the stored expense and an empty
            // category is added. With pre_id added below, this gives thirteen parameters. The
            // debtor number falls back to an empty string when it is null.
            var pre_date = this.selectedExpense!!.pre_date
            parameters.add(BasicNameValuePair("pre_date", pre_date))
            var pre_debtor_nr = this.selectedExpense!!.pre_debtor_nr ?: ""
            parameters.add(BasicNameValuePair("pre_debtor_nr", pre_debtor_nr))
            var pre_employee_nr = this.selectedExpense!!.pre_employee_nr
            parameters.add(BasicNameValuePair("pre_employee_nr", pre_employee_nr))
            var pre_description = this.selectedExpense!!.pre_description
            parameters.add(BasicNameValuePair("pre_description", pre_description))
            var pre_status = this.selectedExpense!!.pre_status.toString()
            parameters.add(BasicNameValuePair("pre_status", pre_status))
            // The decimal comma is turned into a dot, so a price printed as "12,50" is sent as
            // "12.50".
            var pre_price = this.selectedExpense!!.pre_price.toString().replace(',', '.')
            parameters.add(BasicNameValuePair("pre_price", pre_price))
            var pre_vat_code = this.selectedExpense!!.pre_vat_code.toString()
            parameters.add(BasicNameValuePair("pre_vat_code", pre_vat_code))
            var pre_project_or_pro_nr = this.selectedExpense!!.pre_project_nr
            parameters.add(BasicNameValuePair("pre_project_nr", pre_project_or_pro_nr))
            var pre_billable = this.selectedExpense!!.pre_billable
            parameters.add(BasicNameValuePair("pre_billable", pre_billable))
            var pre_attachment_data = this.selectedExpense!!.pre_attachment_data
            parameters.add(BasicNameValuePair("pre_attachment_data", pre_attachment_data))
            var pre_attachment_name = this.selectedExpense!!.pre_attachment_name
            parameters.add(BasicNameValuePair("pre_attachment_name", pre_attachment_name))

            //Category leeg meesturen
            parameters.add(BasicNameValuePair("pre_category", ""))
        } else {

            // In the new-expense path, ten caller values, a fixed status of "1" and an empty
            // category give exactly twelve parameters, with no pre_id.
            var pre_date = strings[0]
            parameters.add(BasicNameValuePair("pre_date", pre_date))
            var pre_debtor_nr = strings[1]
            parameters.add(BasicNameValuePair("pre_debtor_nr", pre_debtor_nr))
            var pre_employee_nr = strings[2]
            parameters.add(BasicNameValuePair("pre_employee_nr", pre_employee_nr))
            var pre_description = strings[3]
            parameters.add(BasicNameValuePair("pre_description", pre_description))
            // The same separator rule applies as in the update path; a null price stays null.
            var pre_price = strings[4]?.replace(',', '.')
            parameters.add(BasicNameValuePair("pre_price", pre_price))
            var pre_vat_code = strings[5]
            parameters.add(BasicNameValuePair("pre_vat_code", pre_vat_code))
            var pre_project_or_pro_nr = strings[6]
            parameters.add(BasicNameValuePair("pre_project_nr", pre_project_or_pro_nr))
            var pre_billable = strings[7]
            parameters.add(BasicNameValuePair("pre_billable", pre_billable))
            var pre_attachment_data = strings[8]
            parameters.add(BasicNameValuePair("pre_attachment_data", pre_attachment_data))
            var pre_attachment_name = strings[9]
            parameters.add(BasicNameValuePair("pre_attachment_name", pre_attachment_name))
            parameters.add(BasicNameValuePair("pre_status", "1"))

            //Category leeg meesturen
            parameters.add(BasicNameValuePair("pre_category", ""))

        }

        //Als dit een update is ook een pre_id toevoegen
        if (this.selectedExpense != null) {
            // Added last, so in the update case pre_id sits at index 12, and the size check below
            // depends on that position.
            parameters.add(BasicNameValuePair("pre_id", this.selectedExpense!!.pre_id))
        }

        // Any failure, from building the URL to reading the response, is logged and marks the task
        // failed, so onPostExecute keeps the screen open instead of closing it.
        try {
            val url = URL(urlString)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"

            // The parameter count tells the two cases apart: thirteen for an update, with pre_id
            // at index 12, and twelve for a new expense. Each value is URL-encoded as UTF-8 and
            // the pairs are joined with "&", giving a body such as
            // "pre_date=...&pre_debtor_nr=...". A null value makes URLEncoder.encode throw, which
            // the catch below turns into a failed send.
            val params = if (parameters.size > 12) {
                StringBuilder()
                    .append(parameters[0].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[0].value, "UTF-8"))
                    .append("&")
                    .append(parameters[1].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[1].value, "UTF-8"))
                    .append("&")
                    .append(parameters[2].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[2].value, "UTF-8"))
                    .append("&")
                    .append(parameters[3].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[3].value, "UTF-8"))
                    .append("&")
                    .append(parameters[4].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[4].value, "UTF-8"))
                    .append("&")
                    .append(parameters[5].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[5].value, "UTF-8"))
                    .append("&")
                    .append(parameters[6].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[6].value, "UTF-8"))
                    .append("&")
                    .append(parameters[7].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[7].value, "UTF-8"))
                    .append("&")
                    .append(parameters[8].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[8].value, "UTF-8"))
                    .append("&")
                    .append(parameters[9].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[9].value, "UTF-8"))
                    .append("&")
                    .append(parameters[10].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[10].value, "UTF-8"))
                    .append("&")
                    .append(parameters[11].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[11].value, "UTF-8"))
                    .append("&")
                    .append(parameters[12].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[12].value, "UTF-8"))
                    .toString()
            } else {
                // The new-expense body uses the same encoding for indices 0 to 11 only.
                StringBuilder()
                    .append(parameters[0].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[0].value, "UTF-8"))
                    .append("&")
                    .append(parameters[1].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[1].value, "UTF-8"))
                    .append("&")
                    .append(parameters[2].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[2].value, "UTF-8"))
                    .append("&")
                    .append(parameters[3].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[3].value, "UTF-8"))
                    .append("&")
                    .append(parameters[4].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[4].value, "UTF-8"))
                    .append("&")
                    .append(parameters[5].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[5].value, "UTF-8"))
                    .append("&")
                    .append(parameters[6].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[6].value, "UTF-8"))
                    .append("&")
                    .append(parameters[7].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[7].value, "UTF-8"))
                    .append("&")
                    .append(parameters[8].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[8].value, "UTF-8"))
                    .append("&")
                    .append(parameters[9].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[9].value, "UTF-8"))
                    .append("&")
                    .append(parameters[10].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[10].value, "UTF-8"))
                    .append("&")
                    .append(parameters[11].name)
                    .append("=")
                    .append(URLEncoder.encode(parameters[11].value, "UTF-8"))
                    .toString()
            }

            // The encoded body is plain ASCII, so its UTF-8 byte count equals its character count
            // and matches what writeBytes sends below.
            val postData = params.toByteArray(Charsets.UTF_8)

            // Request properties must be set before the output stream is opened below;
            // HttpURLConnection rejects them once connected.
            conn.setRequestProperty("Content-Length", "" + postData.size.toString())
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("charset", "utf-8")
            conn.useCaches = false
            conn.doInput = true
            // doOutput has to be true before outputStream is requested, otherwise the connection
            // will not accept a request body.
            conn.doOutput = true
            // Opening the output stream connects to the server, and closing it finishes the body
            // before the response is read.
            val wr = DataOutputStream(conn.outputStream)
            wr.writeBytes(params)
            wr.flush()
            wr.close()

            // If the server answers with an error status, reading inputStream throws an
            // IOException. The expense was then not saved; the error stream is read instead so
            // the response body is still consumed.
            val `in`: BufferedReader = try {
                // Reading inputStream waits for the response status and body.
                BufferedReader(InputStreamReader(conn.inputStream))

            } catch (e: IOException) {
                failed = true
                BufferedReader(InputStreamReader(conn.errorStream))
            }
            // readLine returns each line without its terminator and returns null at the end of the
            // stream, so the loop appends a newline back to each line.
            var line: String?
            val sb = StringBuilder()
            while (run {
                    line = `in`.readLine();
                    line
                } != null) {
                sb.append(line + "\n")
            }
            // The stream is closed and the connection released before leaving. Null is returned
            // here too, with failed still false unless the error stream was used.
            `in`.close()
            conn.disconnect()
            return null
        } catch (e: Exception) {
            // Only the message is logged; a null message becomes the text "null".
            Log.e("ERROR", e.message.toString())
            failed = true
        }
        return null
    }
    /**
     * Runs on the UI thread with the null returned by doInBackground, so expense is not used and
     * the failed flag decides what happens.
     */
    override fun onPostExecute(expense: Expense?) {
        try {
            // Both checks cover a failed onPreExecute, where progDialog may be null or created but
            // never shown. Exceptions from dismiss, for example when the window is already gone,
            // are swallowed so the result handling below still runs.
            if (this.progDialog != null) {
                if (this.progDialog!!.isShowing) {
                    this.progDialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
        }
        // A failed send is reported and leaves the screen open with the expense, to be sent again.
        // closeDialog is only called when the task was started from a TimesheetExpensesActivity,
        // which the constructor guarantees.
        if (failed) {
            // Covers both an error status from the server and any exception in the background
            // step, since both set failed.
            Toast.makeText(this.context, R.string.msg_error, Toast.LENGTH_LONG).show()
        } else if (this.context is TimesheetExpensesActivity) {
            (this.context as TimesheetExpensesActivity).closeDialog()
        }
    }
}
