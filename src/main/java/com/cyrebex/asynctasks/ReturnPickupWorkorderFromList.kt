/*
 * Asks the server to unassign a picked-up work order and, if it agrees, reloads the ad-hoc orders
 * and closes the order screen. doInBackground sends a GET with the device id, company id and
 * worksheet id, then reads a numeric reply. onPostExecute runs on the UI thread and shows a
 * success or error toast based on that boolean.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import com.cyrebex.R
import com.cyrebex.activities.DetailActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.custom.ToastHelper
import com.cyrebex.objects.Worksheet
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.net.URL

class ReturnPickupWorkorderFromList(var mActivity: Context, var worksheet: Worksheet) : AsyncTask<String, Void, Boolean>() {

    var jsonresult: String? = null

    override fun doInBackground(vararg params: String?): Boolean {

        val client = DefaultHttpClient()
        var inputStream: InputStream? = null
        var result: Boolean

        try {
            val request = URL(UrlManager.MAPS + "?DEVICEID=${MainActivity.helper.udid}&CUID=${MainActivity.helper.bedrijfsID}&unassign_id=${worksheet.worksheet_id}")
            val uri = URI(request.protocol, request.userInfo,
                    request.host, request.port, request.path,
                    request.query, request.ref)

            val httpGet: HttpGet = HttpGet(uri)
            val response = client.execute(httpGet)
            var entity = response.entity

            inputStream = entity.content

            //Read response to string
            val reader = BufferedReader(InputStreamReader(inputStream!!, "UTF-8"), 8)
            val sb = java.lang.StringBuilder()
            var line: String? = null
            while ({ line = reader.readLine(); line }() != null) {
                // Each line is appended after trimIndent removes the literal's indentation. The
                // trim below then strips any whitespace left around the number.
                sb.append("""
    $line
    
    """.trimIndent())
            }

            jsonresult = sb.toString()
            jsonresult = jsonresult!!.trim { it <= ' ' }
            // The reply must be an integer. For example, "1" gives true and "0" gives false, while
            // text that is not a number throws here and ends up as false.
            result = jsonresult!!.toInt() > 0
        } catch (e: Exception) {
            result = false
        } finally {
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
        }
        return result
    }

    override fun onProgressUpdate(vararg params: Void?) {
    }

    override fun onPostExecute(result: Boolean) {
        if(result) {
            ToastHelper.makeText(mActivity, mActivity.getString(R.string.adhoc_resetted)).show()
            // The reload runs on the thread pool rather than the default serial executor, so it
            // does not wait behind other queued tasks.
            GetAdhocWorkorders(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            (mActivity as? MultiPaneActivity)?.closeOrder()
            (mActivity as? DetailActivity)?.closeOrder()
        } else {
            ToastHelper.makeText(mActivity, mActivity.getString(R.string.error_reset_adhoc)).show()
        }
    }
}
