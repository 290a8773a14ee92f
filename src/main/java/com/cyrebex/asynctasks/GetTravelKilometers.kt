package com.cyrebex.asynctasks

import android.app.Activity
import android.app.ProgressDialog
import android.net.Uri
import android.os.AsyncTask
import android.widget.EditText
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import cz.msebera.android.httpclient.HttpResponse
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URI
import java.net.URL

/**
 * Expects two params, the origin and the destination, which become the "from" and "to" query
 * parameters. The fetched text is written into result, when result is not null, and handed to done,
 * when given.
 */
class GetTravelKilometers(private val context: Activity, private val result: EditText?, private val done: ((String) -> Unit)? = null) :
		AsyncTask<String, Void, String>() {
	var progDialog: ProgressDialog? = null

	override fun onPreExecute() {
		super.onPreExecute()
		progDialog = ProgressDialog(context)
		progDialog!!.setMessage(context.getString(R.string.busy_loading))
		progDialog!!.isIndeterminate = false
		progDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
		// Not cancelable, so the user cannot leave the spinner until onPostExecute dismisses it.
		progDialog!!.setCancelable(false)
		progDialog!!.show()
	}

	override fun doInBackground(vararg params: String): String {
		lateinit var result: String
        try {
			val url = UrlManager.TRAVEL
			val client = DefaultHttpClient()
			val requestUrl = URL(url)
			// Its value is never used, but a malformed URL throws here and the task returns "0".
			val uri = URI(requestUrl.protocol, requestUrl.userInfo, requestUrl.host, requestUrl.port, requestUrl.path, requestUrl.query, requestUrl.ref)
			Uri.parse(url).buildUpon().apply{
				appendQueryParameter("from", params[0])
				appendQueryParameter("to", params[1])
				appendQueryParameter("DEVICEID", MainActivity.helper.getUDID())
				val get = HttpGet(build().toString())

                val response: HttpResponse = client.execute(get)
                val entity = response.entity

                val builder = StringBuilder()
                try {
                    val reader = BufferedReader(InputStreamReader(entity.content))
                    var line: String?
                    while (reader.readLine().also{ line = it } != null) {
                        builder.append(line)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    throw e
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
                // The response body is kept verbatim with line breaks dropped, and no number
                // format is checked. A read error mid-stream fails the request, so it yields "0".
                result = builder.toString()
            }
		} catch (e: Exception) {
            // Any request failure yields "0", so the field shows zero instead of staying blank.
            result = "0"
		}
        return result
	}

	override fun onPostExecute(km: String) {
		try {
			// The activity may be gone by now, so a failed dismiss is ignored.
			progDialog!!.dismiss()
		} catch (e: Exception) {
			//do nothing
		}
		result?.setText(km)
		done?.invoke(km)
	}

	override fun onProgressUpdate(vararg values: Void?) {}
}
