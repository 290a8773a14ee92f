/*
 * Downloads a certificate object for the device and company ids, lists its items in the given
 * ListView and opens an item's first attachment when it is tapped. onPreExecute shows a progress
 * dialog whose cancel button cancels the task and removes it from MainActivity.asyncTasks.
 * doInBackground fills the certificate field and returns true in every case. onPostExecute builds
 * the list from that field, so a network or parse failure shows up as an empty list, with
 * emptyView when one is given.
 */
package com.cyrebex.asynctasks

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.CertificateAdapter
import com.cyrebex.custom.CustomProgressBar
import com.cyrebex.objects.Certificate
import com.cyrebex.objects.CertificateItem
import cz.msebera.android.httpclient.HttpResponse
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.net.URL
import java.util.ArrayList

class GetCertificates(private var context: Context, certificateOverviewList: ListView, private var emptyView: LinearLayout?) : AsyncTask<Void, Void, Boolean>() {

    private var listView: ListView
    val progressBar = CustomProgressBar()

    /**
     * Null until parsing succeeds. onPostExecute treats null as having no items.
     */
    var certificate : Certificate? = null

    init {
        listView = certificateOverviewList
    }

    override fun onPreExecute() {
        super.onPreExecute()
        progressBar.initializeDialog(context)
        if (!(context as Activity).isFinishing && !(context as Activity).isDestroyed) {
            progressBar.show(context, context.getString(R.string.pull_to_refresh_refreshing_label))
            progressBar.dialog.setCancelable(false)
            progressBar.dialog.setCanceledOnTouchOutside(false)
        } else
            progressBar.dialog.dismiss()

        progressBar.cancelBtn.setOnClickListener {
            progressBar.dialog.dismiss()
            cancel(true)
            MainActivity.asyncTasks.remove(this)
        }
    }

    override fun doInBackground(vararg params: Void): Boolean? {

        var inputStream: InputStream? = null
        val httpclient = DefaultHttpClient()
        // The device id and the company id from MainActivity.helper are both sent as query
        // parameters.
        var certUrl = UrlManager.EMP_CERTS + "?DEVICEID=" + MainActivity.helper.getUDID() + "&CUID=" + MainActivity.helper.getBedrijfsID()
        try
        {
            val url = URL(certUrl)
            // Rebuilt through the multi-argument URI constructor, which quotes illegal characters
            // in the query.
            val uri = URI(url.protocol, url.userInfo, url.host, url.port, url.path, url.query, url.ref)
            var response: HttpResponse? = null
            val request = HttpGet(uri)
            response = httpclient.execute(request)
            inputStream = response.entity.content
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"), 8)
            var line: String? = null
            line = reader.readLine()
            // The response is expected on a single line
            var responseString = ""
            // Only the first line is read. An empty body makes line null, so the !! throws into
            // the catch below and certificate stays null.
            responseString += line!! + "\n"
            val gson = GsonBuilder().create()

            var dataType = object : TypeToken<Certificate>() { }.type
            certificate = gson.fromJson(responseString, dataType)

            Log.d("hoi","Doei")
        } catch (e: Exception) {
        } finally {
            try { inputStream?.close() } catch (e: Exception) { }
            // The connection manager is shut down after each request, whether it succeeded or not.
            httpclient.connectionManager.shutdown()
        }

        return true
    }

    override fun onPostExecute(result: Boolean?) {
        super.onPostExecute(result)
        val itemList: MutableList<CertificateItem> = ArrayList()
        if (certificate != null) {
            // Certificate is iterated directly, and each CertificateItem is copied into a plain
            // list for the adapter.
            for (item in certificate!!) {
                itemList.add(item)
            }
        }

        var adapter = CertificateAdapter(context, itemList)

        listView.adapter = adapter

        if (emptyView != null) {
            // With an empty list, the ListView shows emptyView in its place.
            listView.emptyView = emptyView
        }

        listView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, l ->
            val url = adapter.items[position].ecr_attachments.firstOrNull()?.eca_url ?: return@OnItemClickListener

            // Only URLs starting with "http" are opened. A ".pdf" URL is first offered to PDF
            // viewers, and if none exists it falls back to a plain view intent.
            if(url.startsWith("http")){
                if(url.endsWith(".pdf")){
                    val intent = Intent(Intent.ACTION_VIEW)

                    intent.setDataAndType(Uri.parse(url), "application/pdf")
                    try {
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                }
                else {
                    val browseIntent = Intent(Intent.ACTION_VIEW)
                    browseIntent.data = Uri.parse(url)
                    context.startActivity(browseIntent)
                }
            }
        }

        // The dialog is dismissed only after the adapter and click handler are in place.
        progressBar.dialog.dismiss()
    }
}
