/*
 * Looks up Testo certificates for a debtor, object and date, then downloads the chosen file
 * through DownloadTestoFileFromURL. A non-cancelable progress dialog is shown in onPreExecute and
 * dismissed in onPostExecute. doInBackground parses the JSON into a TestoCertificates object, or
 * returns null on any exception. onPostExecute downloads a single file directly, offers a picker
 * when there are several, and otherwise shows a toast. companyId is saved during the background
 * call because the download URLs built later need it.
 */
package com.cyrebex.asynctasks

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyrebex.R
import com.cyrebex.adapters.TimeSheetExpenseAdapter
import com.cyrebex.custom.LinkedHashMapAdapter
import com.cyrebex.extensions.setSafeItemOnClickListener
import com.cyrebex.objects.Document
import com.cyrebex.objects.TestoCertificates
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.net.URL

class GetTestoCertificates(
    var fragment: Fragment?,
    var activity: Activity?
) :
    AsyncTask<String, Void, TestoCertificates?>() {

    var context: Context? = null
    private var companyId = ""
    var testoCertificates: TestoCertificates? = null

    var progDialog: ProgressDialog? = null
    var handler: Handler? = null
    var snackBarRunnable: Runnable? = null

    private var expenseAdapter: TimeSheetExpenseAdapter? = null
    var amount: Double = 0.0

    init {
        // The activity is preferred as context. The fragment's context is used only when no
        // activity is given.
        context = activity ?: fragment?.context
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // Failures while building or showing the dialog are ignored. onPostExecute checks both for
        // null and for isShowing before dismissing.
        try {
            progDialog = ProgressDialog(context)
            progDialog!!.setMessage(context?.getString(R.string.busy_loading))
            progDialog!!.setIndeterminate(false)
            progDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progDialog!!.setCancelable(false)
            progDialog!!.show()
        } catch (e: Exception) {
        }
    }

    override fun doInBackground(vararg params: String): TestoCertificates? {
        try {
            // Parameters are read by position: 0 is the debtor number, 1 the object code, 2 the
            // date and 3 the company ID. Passing fewer than four throws, and the task returns
            // null.
            companyId = params[3]
            val url = "${UrlManager.TESTO_CERTIFICATES}?companyId=${params[3]}&debtorNr=${params[0]}&objectCode=${params[1]}&date=${params[2]}"
            val defaultHttpClient = DefaultHttpClient()
            val url2 = URL(url)
            // Rebuilding through the seven-argument URI constructor quotes characters that are
            // illegal in each part, for example spaces in the date.
            val urlToRequest = URI(
                url2.protocol,
                url2.userInfo,
                url2.host,
                url2.port,
                url2.path,
                url2.query,
                url2.ref
            )
            val httpGet = HttpGet(urlToRequest)
            val httpResponse = defaultHttpClient.execute(httpGet)

            var response = ""
            var line: String?
            val bufferedReader = BufferedReader(
                InputStreamReader(httpResponse.getEntity().content, "UTF-8"),
                8
            )
            bufferedReader.use { reader ->
                while (reader.readLine().also { line = it } != null) {
                    response += line + "\n"
                }
            }
            defaultHttpClient.connectionManager.shutdown()

            val certificatesType = object : TypeToken<TestoCertificates>() {}.type
            // Gson yields null for an empty body, which reaches onPostExecute as the null case.
            testoCertificates = Gson().fromJson(response, certificatesType)

            return testoCertificates
        } catch (e: Exception) {
            Log.d("error", e.message.toString())
        }
        return null
    }

    override fun onPostExecute(testoCertificates: TestoCertificates?) {
        super.onPostExecute(testoCertificates)

        if (progDialog != null) {
            if (progDialog!!.isShowing) {
                progDialog!!.dismiss()
            }
        }

        if (testoCertificates != null) {
            if (testoCertificates.success) {
                if (testoCertificates.files.isNotEmpty()) {
                    // Several files open a picker, and exactly one file is downloaded without
                    // asking. An empty list shows nothing.
                    if (testoCertificates.files.size > 1) {
                        val dialogView =
                            LayoutInflater.from(context)
                                .inflate(R.layout.dialog_multiple_testo_certificates, null)
                        val builder = AlertDialog.Builder(context).setView(dialogView)
                            .setTitle(context?.resources?.getText(R.string.select_testo_form))
                        val alertDialog = builder.create()
                        alertDialog.show()

                        val formmap: MutableMap<String, String> = LinkedHashMap()
                        // Files with an empty doc are dropped both here and in the map loop below.
                        // As a result, formmap's insertion order matches shownFiles, and a click
                        // position is used as an index into shownFiles.
                        val shownFiles = testoCertificates.files.filter { it.doc != "" }

                        for (item in testoCertificates.files) {
                            if (item.doc != "") {
                                // The displayed key joins id and name, so id 12 with doc "a.pdf"
                                // gives "12 a.pdf". The value is the bare name.
                                formmap["${item.id.toString()} ${item.doc}"] = item.doc
                            }
                        }
                        // The cast holds because formmap was created as a LinkedHashMap.
                        val mapAdapter = LinkedHashMapAdapter(context, android.R.layout.simple_list_item_1, formmap as LinkedHashMap<String, String>)
                        dialogView.findViewById<ListView>(R.id.dialogFormListView).adapter =
                            mapAdapter
                        dialogView.findViewById<ListView>(R.id.dialogFormListView).setSafeItemOnClickListener { _, _, clickedPosition, _ ->
                            alertDialog.dismiss()
                            val document = Document()
                            document.setName(shownFiles[clickedPosition].doc)
                            val filesId = shownFiles[clickedPosition].id
                            // The download URL combines the picked file's id with the companyId
                            // saved in doInBackground.
                            DownloadTestoFileFromURL(activity, fragment,document).execute("http://certs-service.example/testo/certificates/$filesId?companyId=$companyId")
                        }


                    } else if (testoCertificates.files.size == 1) {
                        val document = Document()
                        document.setName(testoCertificates.files[0].doc)
                        val filesId = testoCertificates.files[0].id
                        DownloadTestoFileFromURL(activity, fragment,document).execute("http://certs-service.example/testo/certificates/$filesId?companyId=$companyId")
                    }
                }
            } else if (testoCertificates.error != null && testoCertificates.error != "") {
                // When success is false, the server's error text is shown if present, otherwise a
                // generic message.
                Toast.makeText(context, testoCertificates.error, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, context?.getString(R.string.error_occurred), Toast.LENGTH_LONG).show()
            }
        }

        // A null result, from a failed request, an exception or an empty body, gets its own
        // message, separate from an unsuccessful reply.
        if (testoCertificates == null) {
            Toast.makeText(context, context?.getString(R.string.settings_error_something_wrong), Toast.LENGTH_LONG).show()
        }
    }
}
