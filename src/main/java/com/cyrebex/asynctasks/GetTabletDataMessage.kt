/*
 * Runs a GET against the data endpoint off the main thread, turns a reply that looks like a JSON
 * object into a TabletData, and then, on the main thread, shows it in a dialog. Any failure (bad
 * URL, network error, a reply that is not an object, no context) ends as a null result, which
 * onPostExecute ignores.
 */
package com.cyrebex.asynctasks

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.AsyncTask
import com.cyrebex.activities.MainActivity
import com.cyrebex.objects.TabletData
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.net.URI
import java.net.URL

/**
 * Fetches the tablet data record ({id,type,param1,param2}) and stores it through
 * ObjectHelper.getTabletData. A record of type "message" is shown to the user with param1 as
 * title and param2 as text.
 */
class GetTabletDataMessage(private val context: Context?) : AsyncTask<Void, Void, TabletData?>() {

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): TabletData? {
        try {
            val url = URL(UrlManager.DATA + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID)
            // The multi-part URI constructor quotes characters that are illegal in a query, such
            // as spaces in the ids.
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            // The status code is not checked; only the leading-brace test below decides whether
            // the body is parsed.
            val output = DefaultHttpClient().execute(HttpGet(uri)).entity.content.bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (context != null && output.trim().startsWith("{")) {
                return MainActivity.ObjectHelper.getTabletData(context, output.trim(), "TabletData")
            }
        } catch (ignored: Exception) {
        }
        return null
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: TabletData?) {
        // The type match ignores case, so "Message" also counts.
        if (result == null || !result.type.equals("message", true) || result.param2.isNullOrEmpty()) return
        // Only an activity can host the dialog, and a finishing one must not show it.
        if (context is Activity && !context.isFinishing) {
            AlertDialog.Builder(context).setTitle(result.param1).setMessage(result.param2)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }.show()
        }
    }
}
