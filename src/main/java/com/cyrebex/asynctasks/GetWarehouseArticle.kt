/*
 * Downloads the warehouse stock list for this device and company and, when it holds at least one
 * entry, replaces the locally stored stock with it. All work runs in doInBackground: the first
 * line of the reply is parsed as JSON, and the completion callbacks do nothing.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.objects.WarehouseStock
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URL

class GetWarehouseArticle(private val context: Context) : AsyncTask<Void, Void, Boolean>() {
	override fun doInBackground(vararg params: Void?): Boolean {
		try {
			val url = UrlManager.WAREHOUSE_ARTICLE
			val params = "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.bedrijfsID
			// The multi-argument URI constructor quotes characters that are illegal in a URI, such
			// as spaces, instead of throwing.
			val get = HttpGet(URL(url + params).let { URI(it.protocol, it.userInfo, it.host, it.port, it.path, it.query, it.ref) })
			val client = DefaultHttpClient()
			val response = client.execute(get)
			val entity = response.entity
			val content = entity.content
			val reader = BufferedReader(InputStreamReader(content, "UTF-8"), 8)
			// Only the first line of the response is read
			val result = reader.readLine()!! + "\n"
			val listType = object : TypeToken<List<WarehouseStock>>() {}.type
			val stock: MutableList<WarehouseStock>? = Gson().fromJson(result, listType)
			// A null or empty parse result leaves the stored stock untouched rather than wiping
			// it.
			if (stock != null && stock.isNotEmpty()) {
				DatabaseHelper.clearWarehouseStock(context)
				DatabaseHelper.insertWarehouseStock(context, stock)
			}
		} catch (ex: Exception) {
			Log.d("ERROR!", ex.message.toString())
		}
		// True is returned even when the request or parsing failed and only a log line was
		// written.
		return true
	}

	override fun onPostExecute(result: Boolean?) {
		// Do nothing
	}

	override fun onProgressUpdate(vararg values: Void?) {
		// Do nothing
	}
}
