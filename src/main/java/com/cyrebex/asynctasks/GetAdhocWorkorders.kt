/*
 * Fetches the ad hoc work order list from the server in the background, stores the reply through
 * Helper.setAdhocWorkorders, and then lets an AdhocListActivity host reload its data. The result
 * is always true, so the refresh runs whether or not the fetch succeeded.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask

import com.cyrebex.activities.AdhocListActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper

import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URL

class GetAdhocWorkorders(private val context: Context) : AsyncTask<Void, Void, Boolean>() {

    @Deprecated("Deprecated in Java")
    override fun onPreExecute() {
        super.onPreExecute()
    }

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): Boolean {
        val httpClient = DefaultHttpClient()
        try {
            var urlString = UrlManager.MAPS
            urlString += "?DEVICEID=" + MainActivity.helper.udid
            urlString += "&CUID=" + MainActivity.helper.bedrijfsID

            val url = URL(urlString)
            // The multi-argument URI constructor quotes characters not allowed in a URI, such as
            // spaces in the query values.
            val httpGet = HttpGet(URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref))
            val httpResponse = httpClient.execute(httpGet)
            val httpEntity = httpResponse.entity
            val source = httpEntity.content
            val reader = BufferedReader(InputStreamReader(source, "UTF-8"), 8)

            // Only the first line of the reply is kept; an empty body makes readLine return null,
            // the !! throws, and the catch below skips storing anything.
            var jsonString = reader.use { it.readLine() }!!
            // A newline is appended to the stored text.
            jsonString = "$jsonString\n"
            Helper.setAdhocWorkorders(context, jsonString)

        } catch (ignored: Exception) {

        } finally {
            // Closed in finally, so the client is released even after an error.
            httpClient.close()
        }

        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: Boolean?) {
        // Other context types get no refresh.
        if(context is AdhocListActivity) context.refreshData()
    }

    @Deprecated("Deprecated in Java")
    override fun onProgressUpdate(vararg values: Void?) {

    }
}
