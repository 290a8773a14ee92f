/*
 * Posts the local worksheet ids as one JSON form field and writes each returned order number into
 * the local database. Because exceptions are caught before the return, a failure partway through
 * still returns the number of rows already written.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.google.gson.Gson
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity
import cz.msebera.android.httpclient.client.methods.HttpPost
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import cz.msebera.android.httpclient.message.BasicNameValuePair
import org.json.JSONArray

/**
 * Sends the local worksheets that have a server id and stores the order numbers the server
 * returns for them ([{worksheetid, OrderNr}]) in WORKSHEETS. Returns how many were updated.
 */
class SyncOrderNrs(private val context: Context?) : AsyncTask<Void, Void, Int>() {

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): Int {
        var updated = 0
        try {
            // A null context ends the task with 0 before any request is made.
            val worksheets = DatabaseHelper.getWorksheetIds(context ?: return 0)
            // An empty list sends no request.
            if (worksheets.isEmpty()) return 0
            val httpPost = HttpPost(UrlManager.SYNC_ORDERNRS + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID)
            httpPost.entity = UrlEncodedFormEntity(listOf(BasicNameValuePair("TabletWorksheets", Gson().toJson(worksheets))), "UTF-8")
            val output = DefaultHttpClient().execute(httpPost).entity.content.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // The reply must be a JSON array; an object or an error page throws here, so nothing
            // is written and 0 is returned.
            val orderNrs = JSONArray(output.trim())
            for (i in 0 until orderNrs.length()) {
                val item = orderNrs.getJSONObject(i)
                // A missing key gives an empty string, so entries without a numeric id, such as
                // "abc", are skipped.
                val worksheetId = item.optString("worksheetid").toIntOrNull() ?: continue
                val orderNr = item.optString("OrderNr")
                // An empty order number is not written over the stored one.
                if (orderNr.isEmpty()) continue
                DatabaseHelper.updateWorksheetOrdernr(context, worksheetId, orderNr)
                // Only written rows are counted; for example, a reply of three entries with one
                // blank OrderNr returns 2.
                updated++
            }
        } catch (ignored: Exception) {
        }
        return updated
    }
}
