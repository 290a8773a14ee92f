/*
 * Downloads the warehouse list for this device and company, keeps it in results, and replaces the
 * locally stored warehouses when the list is not empty. The whole reply is read line by line into
 * one string and parsed as JSON, and any failure is silently ignored.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.objects.Warehouse
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URL

class GetWarehouses(private val context: Context) : AsyncTask<Void?, Void?, Boolean>() {
	var results: List<Warehouse>? = null

	override fun doInBackground(vararg params: Void?): Boolean? {
		try {
			val url = UrlManager.WAREHOUSES
			val params = "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.bedrijfsID
			val get = HttpGet(URL(url + params).let { URI(it.protocol, it.userInfo, it.host, it.port, it.path, it.query, it.ref) })
			val client = DefaultHttpClient()
			val response = client.execute(get)
			val entity = response.entity
			val content = entity.content
			val reader = BufferedReader(InputStreamReader(content, "UTF-8"), 8)
			val builder = StringBuilder()
			var line: String?
			reader.use {
			while (reader.readLine().also { line = it } != null) {
				// After trimIndent, each non-blank line is followed by a single line break.
				builder.append("""
    $line
    
    """.trimIndent())
			}
			}
			val result = builder.toString()
			val listType = object : TypeToken<List<Warehouse?>?>() {}.type
			// results stays readable after execution, holding whatever Gson parsed, even an empty
			// list.
			results = Gson().fromJson(result, listType)
			if (results != null) {
				if ((results as List<Warehouse>).size > 0) {
					DatabaseHelper.clearWarehouses(context)
					DatabaseHelper.insertWarehouse(context, results as MutableList<Warehouse>)
				}
			}
		} catch (ignored: Exception) {
		}
		// Always true, whether or not anything was fetched or stored.
		return true
	}

	override fun onPostExecute(result: Boolean) {}
}
