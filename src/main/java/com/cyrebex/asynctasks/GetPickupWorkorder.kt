package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MapItem
import com.cyrebex.custom.ToastHelper
import com.google.android.gms.maps.model.Marker
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.net.URI
import java.net.URL

/**
 * Claims the ad hoc worksheet behind a map marker (MAPS with id=); the reply is a plain number
 * and a value above zero means success, after which the ad hoc list is fetched again.
 */
class GetPickupWorkorder(private val context: Context?, private val marker: Marker) : AsyncTask<Void, Void, Boolean>() {
    // Read on the calling thread: cluster markers carry their worksheet in the tag, the plain
    // markers of GetMaps are found in its marker map.
    private val worksheetId: String? = (marker.tag as? MapItem)?.worksheet?.worksheet_id ?: GetMaps.hashMap?.get(marker)

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): Boolean {
        if (worksheetId.isNullOrEmpty()) return false
        try {
            val url = URL(UrlManager.MAPS + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID + "&id=" + worksheetId)
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            val output = DefaultHttpClient().execute(HttpGet(uri)).entity.content.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return output.trim().toInt() > 0
        } catch (ignored: Exception) {
        }
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: Boolean) {
        val ctx = context ?: return
        if (result) {
            ToastHelper.makeText(ctx, ctx.getString(R.string.adhoc_workorder_added)).show()
            GetAdhocWorkorders(ctx).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            ToastHelper.makeText(ctx, ctx.getString(R.string.error_add_adhoc)).show()
        }
    }
}
