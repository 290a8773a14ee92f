/*
 * Asks the server to add the given worksheet as an ad hoc workorder and reports the outcome with a
 * toast. doInBackground ignores its String arguments and sends a GET with the device, company and
 * worksheet id. A reply that parses to a positive integer counts as success. On success,
 * onPostExecute also starts GetAdhocWorkorders on the thread pool executor.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.ToastHelper
import com.cyrebex.objects.Worksheet
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.net.URL

class GetPickupWorkorderFromList(var mActivity: Context, var worksheet: Worksheet) : AsyncTask<String, Void, Boolean>() {
    /**
     * Holds the trimmed response body after doInBackground runs; stays null if the request fails
     * before the body is read.
     */
    var jsonresult : String? = null

    override fun onProgressUpdate(vararg values: Void?) {


    }

    override fun doInBackground(vararg params: String?): Boolean {

        var `is`: InputStream? = null
        var line: String?

        try {
            val httpclient = DefaultHttpClient()
            val url = URL(UrlManager.MAPS + "?DEVICEID=" + MainActivity.helper.udid +
                    "&CUID=" + MainActivity.helper.bedrijfsID + "&id=" + worksheet.worksheet_id)
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            val response = httpclient.execute(HttpGet(uri))
            `is` = response.entity.content

            val reader = BufferedReader(InputStreamReader(`is`, "UTF-8"), 8)
            val sb = StringBuilder()
            line = reader.readLine()
            while (line != null) {
                // append the line followed by a newline
                sb.append(("\n    " + line + "\n    \n    ").trimIndent())
                line = reader.readLine()
            }
            jsonresult = sb.toString()
            // Removes whitespace and control characters (every char up to a space) at both ends;
            // for example, a body of 3 plus a newline becomes 3.
            jsonresult = jsonresult!!.trim { it <= ' ' }
            // A non-numeric body throws NumberFormatException and ends in the catch, which returns
            // false; a reply of 0 or a negative number also counts as failure.
            return jsonresult!!.toInt() > 0

        } catch (e: Exception) {
            return false
        } finally {
            if (`is` != null) try {
                `is`.close()
            } catch (ignored: Exception) {
            }

        }


    }

    override fun onPostExecute(result: Boolean) {
        if (result){
            ToastHelper.makeText(mActivity,mActivity.getString(R.string.adhoc_workorder_added)).show()
            GetAdhocWorkorders(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        else{
            ToastHelper.makeText(mActivity,mActivity.getString(R.string.error_add_adhoc)).show()
        }

    }
}
