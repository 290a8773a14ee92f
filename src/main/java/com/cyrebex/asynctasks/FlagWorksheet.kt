package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * Tells the server that a worksheet was removed from this device (SETFLAGGED, status DELETED).
 * Until the server has answered, the id stays in Helper's removed-worksheets list, which
 * SyncWorksheets sends again before every sync. Returns the reply, or null on failure.
 */
class FlagWorksheet(private val context: Context?, private val worksheetId: String) : AsyncTask<String, Void, String?>() {

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: String?): String? {
        context?.let { Helper.addRemovedWorksheet(it, worksheetId) }
        val httpClient = DefaultHttpClient()
        try {
            val url = URL(UrlManager.SETFLAGGED + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID + "&worksheet_id=" + worksheetId + "&status=DELETED")
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            val response = httpClient.execute(HttpGet(uri))
            val output = response.entity.content.bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (response.statusLine.statusCode == HttpURLConnection.HTTP_OK) {
                context?.let { Helper.removeRemovedWorksheet(it, worksheetId) }
                return output
            }
        } catch (ignored: Exception) {
        } finally {
            httpClient.connectionManager.shutdown()
        }
        return null
    }
}
