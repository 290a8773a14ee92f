/*
 * Shows a list of work statuses as a dialog-style activity, headed by a "select option"
 * placeholder. Tapping an entry returns its display text as the activity result and sets the
 * matching status code on MainActivity.edit. The placeholder clears the status instead. It then
 * starts a background form POST of the edited work order, but only when a network is connected and
 * a company id is set, and closes straight away. initWorkStatus and initOnClickListeners each
 * build the same list, so lookups by display text depend on both lists staying identical.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.google.gson.Gson
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.UrlManager
import com.cyrebex.data.Helper
import com.cyrebex.data.LocationHelper
import com.cyrebex.objects.WorkStatus
import com.cyrebex.objects.WorkorderStatus
import com.cyrebex.objects.WorksheetStatusPost
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class SelectWorkStatusDialog : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_workstatus)

        // Close button dismisses the dialog
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener {
            finish()
        }

        // The adapter must be set first, because the click listener reads the tapped item back
        // through the ListView.
        initWorkStatus()
        initOnClickListeners()
    }

    // Build the list of work statuses, starting with the "select option" entry
    private fun initWorkStatus() {
        // Position 0 is always the placeholder, so helper entry n appears at position n + 1.
        val workStatusList = ArrayList<WorkStatus>()
        val defaultWorkStatus = WorkStatus()
        defaultWorkStatus.data = "DEFAULT"
        defaultWorkStatus.value = getString(R.string.select_option)
        defaultWorkStatus.subType = 9999999
        workStatusList.add(defaultWorkStatus)

        for (entry in Helper.getWorkStatusses(this))
            workStatusList.add(entry)

        // Fill listview with values
        findViewById<ListView>(R.id.selectWorkStatusList).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, workStatusList)

    }

    /**
     * Wrapping the base context with LocaleChanger makes getString, including the placeholder text
     * compared later, resolve in the chosen locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    private fun initOnClickListeners() {
        // The lambda below captures this variable, and an empty string stands for "no status
        // chosen".
        var chosenWorkstatusNr = ""
        // This rebuilds the list shown by initWorkStatus so that a tapped display text can be
        // mapped back to its data code.
        val workStatusList = ArrayList<WorkStatus>()
        val defaultWorkStatus = WorkStatus()
        defaultWorkStatus.data = "DEFAULT"
        defaultWorkStatus.value = getString(R.string.select_option)
        defaultWorkStatus.subType = 9999999
        workStatusList.add(defaultWorkStatus)

        for (entry in Helper.getWorkStatusses(this))
            workStatusList.add(entry)

        findViewById<ListView>(R.id.selectWorkStatusList).setOnItemClickListener { _, _, position, _ ->
            val returnIntent = Intent()
            // The extra carries the item's toString() text, not its data code.
            returnIntent.putExtra("selectedWorkStatus", findViewById<ListView>(R.id.selectWorkStatusList).getItemAtPosition(position).toString())
            setResult(Activity.RESULT_OK, returnIntent)

            // There is no break, so if several statuses share the tapped text, the last one wins.
            // If none matches, the previous value ("" on the first tap) is kept.
            for (workStatus in workStatusList) {
                if (workStatus.value == findViewById<ListView>(R.id.selectWorkStatusList).getItemAtPosition(position).toString()) {

                    // Tapping the placeholder yields an empty code, which is turned into a null
                    // status below.
                    if (findViewById<ListView>(R.id.selectWorkStatusList).getItemAtPosition(position).toString() != getString(R.string.select_option))
                        chosenWorkstatusNr = workStatus.data
                    else
                        chosenWorkstatusNr = ""
                }

            }
            // For example, a tapped status with data "3" sets "3", while the placeholder sets
            // null.
            if (chosenWorkstatusNr != "")
                MainActivity.edit.setWorkStatus(chosenWorkstatusNr)
            else
                MainActivity.edit.setWorkStatus(null)

            // Save to backoffice!
            saveToBackoffice()
            // saveToBackoffice only starts the background task, so closing the activity does not
            // wait for the network.
            finish()
        }
    }

    /**
     * Nothing is sent when there is no connection, or when the company id is null, empty or the
     * literal text "null".
     */
    private fun saveToBackoffice() {
        // First check if we can reach the backoffice
        if (isNetworkAvailable()) {
            // Declare holder
            val workStatusPostContent = WorkorderStatus()

            // Check if customer id exists!
            if (MainActivity.helper.bedrijfsID != null && MainActivity.helper.bedrijfsID != "" && MainActivity.helper.bedrijfsID != "null") {
                // Fill holder
                workStatusPostContent.workorder = WorksheetStatusPost(MainActivity.edit, "")

                // Post the status in the background
                val verzenden = VerzendenStatusTussentijds()
                // The task expects the JSON body at index 0 and the URL at index 1. The URL
                // consists of the endpoint, the DEVICEID query and the location query, in that
                // order.
                verzenden.execute(Gson().toJson(workStatusPostContent), UrlManager.SAVEWORKORDERSTATUS + "?DEVICEID=" + MainActivity.helper.udid + LocationHelper.getLocationQuery(this))
            }
        } else {
            // Get the current time
            val date = Date()
            val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            dateTimeFormat.format(date)
        }
    }

    /**
     * Reports the outcome as the strings "true" or "false" rather than a Boolean.
     */
    private inner class VerzendenStatusTussentijds : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg parameters: String): String {
            try {
                try {
                    System.gc()
                } catch (r: Exception) {
                    //System.gc() doesnt throw an exception, so if this code is reached something is very wrong, but it shouldn't halt the execution
                }

                val url = parameters[1]
                var urlConnection: HttpURLConnection? = null
                try {
                    val urlToRequest = URL(url)
                    urlConnection = urlToRequest.openConnection() as HttpURLConnection
                    urlConnection!!.requestMethod = "POST"

                    // The body is a single form field. URLEncoder output is plain ASCII, so the
                    // writeBytes call below sends exactly the bytes counted in postData.size for
                    // Content-Length.
                    val urlParameters = "worksheet_data=" + URLEncoder.encode(parameters[0], "UTF-8")
                    val postData = urlParameters.toByteArray(charset("UTF-8"))

                    urlConnection!!.setRequestProperty("Content-Length", "" + postData.size.toString())
                    urlConnection!!.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    urlConnection!!.setRequestProperty("charset", "utf-8")
                    urlConnection!!.useCaches = false
                    urlConnection!!.doInput = true
                    urlConnection!!.doOutput = true

                    val wr = DataOutputStream(urlConnection!!.outputStream)
                    wr.writeBytes(urlParameters)
                    wr.flush()
                    wr.close()

                    // Reading the response code is what completes the request. Only 200 counts as
                    // success, so a 201 or a redirect returns "false".
                    val responseCode = urlConnection!!.responseCode
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        urlConnection!!.disconnect()
                        return "false"
                    } else {
                        urlConnection!!.disconnect()
                        return "true"
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return "false"
                } finally {
                    // The finally block disconnects on every path, including exceptions thrown
                    // before a response arrives.
                    urlConnection?.disconnect()
                }
            } catch (r: Exception) {
                return "false"
            }

        }

        override fun onPostExecute(response: String) {

        }

        override fun onProgressUpdate(vararg parameters: Void) {

        }
    }

    // Check if we're connected to the internet
    private fun isNetworkAvailable(): Boolean {
        // Returns true only when an active network exists and reports itself connected. This is a
        // local check and does not show that the server can be reached.
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

}
