package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.net.URI
import java.net.URL

/**
 * Fetches the solution codes for this device and company and stores the raw JSON reply through Helper.
 * Always reports true; a failed fetch leaves the stored value as it was.
 */
class GetSolutions(private val context: Context?) : AsyncTask<Void, Void, Boolean>() {

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): Boolean {
        try {
            val url = URL(UrlManager.SOLUTIONS + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID)
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            val response = DefaultHttpClient().execute(HttpGet(uri))
            val output = response.entity.content.bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (response.statusLine.statusCode in 200..299) Helper.setSolutions(context, output)
        } catch (ignored: Exception) {
        }
        return true
    }
}
