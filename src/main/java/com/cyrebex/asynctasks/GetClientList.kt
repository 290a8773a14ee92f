/*
 * Downloads this device's client list in the background and shows it, sorted by name, in the given
 * RecyclerView. onPreExecute shows a progress dialog. doInBackground fetches the list with a GET
 * request and parses the JSON body into CustomerClient objects, keeping them in results.
 * onPostExecute then binds the sorted list through a ClientAdapter and dismisses the dialog. If
 * the request or parsing throws, results stays null and the adapter is built with a null list.
 */
package com.cyrebex.asynctasks

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.ClientAdapter
import com.cyrebex.objects.CustomerClient
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URL

class GetClientList(private val context: Context, private var recyclerView: RecyclerView) : AsyncTask<Void, Void, List<CustomerClient>?>() {

    /**
     * Created in the constructor, so the task must be constructed on the UI thread with a context
     * that can host a dialog.
     */
    val progress = ProgressDialog(context)

    var results: List<CustomerClient>? = null

    override fun onPreExecute() {
        super.onPreExecute()
        progress.setMessage(context.getString(R.string.busy_loading))
        progress.show()
    }

    override fun doInBackground(vararg p0: Void?): List<CustomerClient>? {

        try {

            val url = UrlManager.CLIENTS + "?DEVICEID=" + MainActivity.helper.getUDID()

            val httpclient = DefaultHttpClient()

            val requestUrl = URL(url)
            // The multi-argument URI constructor quotes illegal characters in each component, such
            // as a device id with spaces, which the plain string could not carry.
            val uri = URI(requestUrl.protocol, requestUrl.userInfo, requestUrl.host, requestUrl.port, requestUrl.path, requestUrl.query, requestUrl.ref)
            val httpget = HttpGet(uri)
            val response = httpclient.execute(httpget)
            val entity = response.entity
            var inputStream = entity.content
            var reader: BufferedReader? = null
            reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"), 8)
            // Only the first line of the response is read
            var line: String = reader!!.use { it.readLine() }!!
            var result = ""
            result += line + "\n"
            val type = object : TypeToken<List<CustomerClient>>() {

            }.type
            results = Gson().fromJson(result, type)

        } catch (e: Exception) {

        }

        return results
    }

    override fun onPostExecute(result: List<CustomerClient>?) {
        super.onPostExecute(result)

        // Sorting happens on the UI thread after the download, and a null result stays null here
        // rather than becoming an empty list.
        val list = result?.sortedWith(compareBy { it.name })
        val adapter = ClientAdapter(context, list)

        // Layout manager, divider and adapter are all set up here, so the RecyclerView needs no
        // prior configuration by the caller.
        recyclerView.setHasFixedSize(true);
        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = mLayoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = adapter
        recyclerView.adapter!!.notifyDataSetChanged()

        progress.dismiss()
    }

}
