/*
 * Sends a worksheet's flag status and message to the server with an HTTP GET and reads the reply
 * body as text. The work happens only in doInBackground; the reply string is returned, but no
 * callback in this class uses it.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import com.cyrebex.activities.MainActivity

import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URL
import java.net.URLEncoder

class FlagWorksheetWithMessage(private val mContext: Context, private val worksheet_id: String, private val status: String, private val message: String) : AsyncTask<String, String, String>() {

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: String?): String? {
        var jsonString: String? = null

        val httpClient = DefaultHttpClient()
        try {

            // Values other than message are appended without URL encoding; the URI constructor
            // below quotes illegal characters such as spaces in the query. The message is
            // form-encoded and appended after that.
            var urlString = UrlManager.SETFLAGGED
            // The DEVICEID and CUID values are read from MainActivity.helper each time the task
            // runs.
            urlString += "?DEVICEID=" + MainActivity.helper.udid
            urlString += "&CUID=" + MainActivity.helper.getBedrijfsID()
            urlString += "&worksheet_id=$worksheet_id"
            urlString += "&status=$status"
            val url = URL(urlString)
            // For example, a status of "on hold" becomes "on%20hold" through the URI constructor,
            // while a message "a&b c" is encoded as "a%26b+c", so its & cannot start a new
            // parameter.
            val httpGet = HttpGet(URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref).toASCIIString() + "&message=" + URLEncoder.encode(message, "UTF-8"))
            val httpResponse = httpClient.execute(httpGet)
            val httpEntity = httpResponse.entity
            val `is` = httpEntity.content
            val reader = BufferedReader(InputStreamReader(`is`, "UTF-8"), 8)
            val sb = StringBuilder()
            var line: String?
            reader.use { r ->
                while (r.readLine().also { line = it } != null) {
                    // readLine drops line breaks, so a multi-line reply is joined into one string
                    // without separators.
                    sb.append(line)
                }
            }

            jsonString = sb.toString()
        } catch (e: Exception) {
            // On any failure the error is logged and null is returned.
            Log.d("FLAG_WORKSHEET_MSG_ERR", e.message.toString())
        } finally {
            // Runs on success and failure alike, releasing the client's connections.
            httpClient.connectionManager.shutdown()
        }

        return jsonString
    }

    @Deprecated("Deprecated in Java")
    override fun onProgressUpdate(vararg values: String?) {}

}
