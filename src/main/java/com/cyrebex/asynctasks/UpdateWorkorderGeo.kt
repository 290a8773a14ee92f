package com.cyrebex.asynctasks

import android.os.AsyncTask
import com.cyrebex.activities.MainActivity
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * Stores a geocoded position for an ad hoc worksheet on the server, so later map loads get
 * coordinates. Parameters: worksheet id, latitude, longitude. The reply is not used.
 */
class UpdateWorkorderGeo : AsyncTask<String, Void, Boolean>() {

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: String?): Boolean {
        try {
            val url = URL(UrlManager.MAPS + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID +
                    "&geo_id=" + params[0] + "&latitude=" + params[1] + "&longitude=" + params[2])
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            val response = DefaultHttpClient().execute(HttpGet(uri))
            response.entity.content.close()
            return response.statusLine.statusCode == HttpURLConnection.HTTP_OK
        } catch (ignored: Exception) {
        }
        return false
    }
}
