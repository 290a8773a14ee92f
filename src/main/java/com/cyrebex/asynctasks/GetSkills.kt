/*
 * Fetches the skills list for this device and company with one HTTP GET off the main thread and
 * saves the text via Helper.setSkills. The task returns true on every path.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URL

internal class GetSkills(private val context: Context) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void): Boolean {
        var text = ""
        val defaultHttpClient = DefaultHttpClient()
        try {
            val skillsUrl = UrlManager.SKILLS + "?DEVICEID=" + MainActivity.helper.getUDID() +
                "&CUID=" + MainActivity.helper.getBedrijfsID()
            val url = URL(skillsUrl)
            // The seven-argument URI constructor quotes characters that are illegal in each
            // component, such as spaces in the IDs.
            val urlToRequest = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            val httpGet = HttpGet(urlToRequest)
            val httpResponse = defaultHttpClient.execute(httpGet)
            // Only the first line of the body is read. An empty body makes readLine return null,
            // the !! below throws, and the catch skips saving.
            val readLine = BufferedReader(InputStreamReader(httpResponse.getEntity().content, "UTF-8"), 8).use { it.readLine() }
            text = text + readLine!! + "\n"
            // Integer division maps any status from 200 to 299 to 2. A 404 gives 4, so the task
            // returns without saving.
            if (httpResponse.statusLine.statusCode / 100 != 2) return true
            Helper.setSkills(this.context, text)
            return true
        } catch (e: Exception) {
            // Fouten worden genegeerd
        } finally {
            defaultHttpClient.connectionManager.shutdown()
        }
        return true
    }

    override fun onProgressUpdate(vararg values: Void) {}
    override fun onPostExecute(result: Boolean?) {}
}
