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
 * Fetches the tablet settings (a JSON object of string values) and stores them under the active
 * administration, or under the general key when none is active, where Helper.getTabletSettings
 * reads them. A reply that is not a JSON object keeps the stored settings.
 */
class GetTabletSettings(private val context: Context?) : AsyncTask<Void, Void, Boolean>() {

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): Boolean {
        try {
            val url = URL(UrlManager.TABLET_SETTINGS + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID)
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            val output = DefaultHttpClient().execute(HttpGet(uri)).entity.content.bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (output.trim().startsWith("{")) {
                val administration = MainActivity.helper.activeAdministration
                if (administration.isNullOrEmpty()) Helper.setTabletSettings(context, output)
                else Helper.setTabletSettings(context, output, administration)
            }
        } catch (ignored: Exception) {
        }
        return true
    }
}
