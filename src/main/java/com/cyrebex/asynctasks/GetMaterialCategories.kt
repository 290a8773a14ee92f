/*
 * Builds the URL from the device and company ids in MainActivity.helper and reads the whole reply
 * as UTF-8. Gson then parses the reply into MaterialCategory objects, and the table is rewritten
 * inside one database transaction.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.objects.MaterialCategory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.net.URI
import java.net.URL

/**
 * Fetches the material-to-category links and replaces the wba_mct_material_category table with
 * them. The table is only replaced when the reply parses as a list.
 */
class GetMaterialCategories(private val context: Context?) : AsyncTask<Void, Void, Boolean>() {

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): Boolean {
        try {
            val url = URL(UrlManager.MATERIAL_CATEGORIES + "?DEVICEID=" + MainActivity.helper.udid + "&CUID=" + MainActivity.helper.bedrijfsID)
            // The seven-argument URI constructor quotes characters that are not legal in a URI,
            // such as spaces in the ids.
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            val output = DefaultHttpClient().execute(HttpGet(uri)).entity.content.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val type = object : TypeToken<ArrayList<MaterialCategory>>() {}.type
            // Gson gives null for an empty reply, so nothing is written but the task still reports
            // true.
            val categories: List<MaterialCategory>? = Gson().fromJson(output, type)
            if (categories != null) {
                // Without a database helper it reports failure before anything is written.
                val helper = DatabaseHelper.getInstance(context) ?: return false
                val db = helper.writableDatabase
                // Clearing and inserting commit together: if any insert throws, endTransaction
                // runs without setTransactionSuccessful, so the old rows stay and the catch
                // returns false.
                db.beginTransaction()
                try {
                    helper.clearMaterialCategories(db)
                    for (category in categories) DatabaseHelper.addMaterialCategory(category, db)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        } catch (ignored: Exception) {
            return false
        }
        return true
    }
}
