/*
 * Syncs clients from the server into the local database one page of up to 10000 records at a time,
 * showing progress in a horizontal dialog. doInBackground requests page count, parses the JSON,
 * and updates each client whose debtorno already exists or adds it otherwise. onPostExecute
 * refreshes the cursor adapter. If the page was full, it starts a new GetClients for the next
 * page, passing on the same dialog, an incremented count and the captured currentDateTime. When a
 * chain ends successfully it saves that time as the clients sync time. In modified mode, only
 * records changed since that time are requested; otherwise the first page clears the client table.
 */
package com.cyrebex.asynctasks

import android.app.Activity
import android.app.ProgressDialog
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.cursoradapter.widget.CursorAdapter
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.objects.CustomerClient
import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URI
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GetClients(private val context: Activity, private val listAdapter: CursorAdapter?, offset: Int?, count: Int?, modified: Boolean?, progressDialog: ProgressDialog?) : AsyncTask<Void, Int?, Boolean>() {

    /**
     * Running number of records written from this page, published as dialog progress.
     */
    var i = 0
    var mProgressDialog: ProgressDialog? = progressDialog
    var resultCount = 0
    var modified = modified ?: false
    /**
     * Zero-based page number sent as the page parameter; it also drives the step label and the
     * pauses between pages.
     */
    var count  = count ?: 0
    var offset  = offset ?: 0
    /**
     * Captured before the first request and handed on to each chained page task, so records
     * changed on the server during the sync are still newer than the saved sync time.
     */
    var currentDateTime: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

    override fun onPreExecute() {
        super.onPreExecute()

        MainActivity.asyncTasks.add(this)

        if (mProgressDialog != null) {
            // Continuation pages reuse the caller's dialog and only change the step label, e.g.
            // count 2 shows step 3.
            mProgressDialog!!.setMessage(context.getString(R.string.fetch_customer_busy_wait) + " (" + context.getString(R.string.step_with_number, count + 1) + ")")
        } else {
            mProgressDialog = ProgressDialog(context, R.style.ProgressDialog)
            mProgressDialog!!.setTitle(R.string.fetch_customer)
            mProgressDialog!!.setIcon(R.drawable.ic_launcher)
            mProgressDialog!!.setMessage(mProgressDialog!!.context.getString(R.string.fetch_customer_busy_wait) + "(" + mProgressDialog!!.context.getString(R.string.step_with_number, 1) + ")")
            mProgressDialog!!.isIndeterminate = false
            // Max stays 0 until doInBackground knows the page size and sets it on the UI thread.
            mProgressDialog!!.max = 0
            mProgressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            mProgressDialog!!.setCancelable(false)
        }
        // A modified sync starts with the dialog hidden; continuation pages show it again in
        // onPostExecute.
        if (mProgressDialog != null && !context.isFinishing && !modified) {
            mProgressDialog!!.show()
        }

        // Looks up the platform's title divider view to recolor it; if the id or view is not
        // found, divider is null and nothing changes.
        val titleId = context.resources.getIdentifier("titleDivider", "id", "android")
        val divider: View? = mProgressDialog!!.findViewById(titleId)
        divider?.setBackgroundColor(context.resources.getColor(R.color.outsmart_secondary))

        MainActivity.dialogs.add(mProgressDialog!!)

    }

    override fun doInBackground(vararg p0: Void?): Boolean {

        var results: List<CustomerClient>? = null
        var db: SQLiteDatabase? = null
        var removeAll = false

        try {
            val httpclient = DefaultHttpClient()

            val url = UrlManager.CLIENTS

            val requestUrl = URL(url)
            val uri = URI(requestUrl.protocol, requestUrl.userInfo, requestUrl.host, requestUrl.port, requestUrl.path, requestUrl.query, requestUrl.ref)
            val uriBuilder = Uri.parse(url).buildUpon()
            uriBuilder.appendQueryParameter("DEVICEID", MainActivity.helper.getUDID())
            uriBuilder.appendQueryParameter("pageSize", "10000")
            uriBuilder.appendQueryParameter("page", "" + (this.count))
            if (modified) {
                Log.d("TaskCount", "Modified")
                // updated_at is added only when a non-empty sync time is saved, so a first
                // modified sync requests the whole page unfiltered.
                if (Helper.getSuccesfullSyncTime(context, "clients", MainActivity.helper.getActiveAdministration()) != null && Helper.getSuccesfullSyncTime(context, "clients", MainActivity.helper.getActiveAdministration()) != "") {
                    uriBuilder.appendQueryParameter("updated_at", "" + Helper.getSuccesfullSyncTime(context, "clients", MainActivity.helper.getActiveAdministration()))
                    Log.d("TaskCount", "Modified " + Helper.getSuccesfullSyncTime(context, "clients", MainActivity.helper.getActiveAdministration()))
                }
            } else if (count == 0) {
                // Only a full (non-modified) sync's first page clears the table.
                removeAll = true
            }
            val httpget = HttpGet(uriBuilder.build().toString())

            val response = httpclient.execute(httpget)

            val entity = response.entity
            val `is` = entity.content
            var line: String?
            val sb = StringBuilder()
            try {
                // The body is joined without line breaks. After a read error, whatever was read so
                // far still goes to Gson below.
                val reader = BufferedReader(InputStreamReader(`is`))
                line = reader.readLine()
                while (line != null) {
                    sb.append(line)
                    line = reader.readLine()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Both the stream and the client's connection manager are released even if reading
                // or closing fails.
                try {
                    `is`.close()
                } finally {
                    httpclient.connectionManager.shutdown()
                }
            }


            try {
                val builder = GsonBuilder()
                val gson = builder.create()
                val type = object : TypeToken<ArrayList<CustomerClient>>() {}.type
                // The writable database is opened here so the same handle serves the clear and
                // write steps after parsing.
                db = DatabaseHelper.getInstance(context)!!.writableDatabase
                db.enableWriteAheadLogging()

                results = gson.fromJson(sb.toString(), type)

                // An empty body makes Gson return null. That counts as success with resultCount 0,
                // which ends the chain and lets the sync time be saved.
                if(results == null) {
                    return true
                }

                resultCount = results.size
                val total = results.size

                if (mProgressDialog != null) {

                    val tempDialog = mProgressDialog

                    // Dialog views belong to the UI thread, so max is set there from the captured
                    // dialog reference.
                    context.runOnUiThread { tempDialog!!.max = total }
                }
            } catch (e: Exception) {
                Log.d("ERROR", e.message.toString())
                return false
            }

        } catch (e: Exception) {
            Log.d("ERROR", e.message.toString())
            return false
        }

        try {

            // Clearing happens before the SEND_CLIENTS check, so a full sync's first page empties
            // the table even when import is turned off.
            if (removeAll && this.count == 0) {
                DatabaseHelper.getInstance(context)!!.clearClient(db!!)
            }

            // A missing setting lets the import run; any value other than "1" skips the writes but
            // still returns true. Because resultCount was already set, paging continues.
            if (Helper.getTabletSetting(context, "SEND_CLIENTS") != null && Helper.getTabletSetting(context, "SEND_CLIENTS") != "1") {
                return true
            }


            for (client in results!!) {
                i++

                if (DatabaseHelper.checkClientExists(context, client.debtorno) == true) {
                    Log.d("TaskCount", "UpdateKlant " + client.name)
                    DatabaseHelper.updateKlant(db!!, client)
                } else {
                    Log.d("TaskCount", "AddKlant " + client.name)
                    DatabaseHelper.addKlant(client, db!!)
                }
                // Progress counts written records, e.g. a full page moves the bar from 1 to 10000
                // against a max of 10000.
                publishProgress(i)
            }
        } catch (e: Exception) {
            Log.d("ERROR", e.message.toString())
            return false
        }
        return true
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        val progress = values[0] ?: return

        if (mProgressDialog != null) {
            mProgressDialog!!.progress = progress
        }
    }

    override fun onPostExecute(result: Boolean) {

        if (listAdapter != null) {
            try{
                val db = DatabaseHelper.getInstance(context)!!.readableDatabase
                // swapCursor returns the previous cursor, which is closed here. The list is
                // re-queried after every page, whether or not it succeeded.
                listAdapter.swapCursor(db.rawQuery("SELECT * FROM KLANTEN", null))?.close()
            }
            catch(e: Exception){

            }
        }

        // A full page was returned, so fetch the next one
        if (result && resultCount > 9999) {
            // The dialog is shown again for each continuation page, so a modified sync becomes
            // visible from its second page on.
            if(mProgressDialog != null && !context.isFinishing){
                mProgressDialog!!.show()
            }

            Log.d("TaskCount", "Aantal keer: " + this.count + " Offset " + offset + " resultCount" + resultCount)
            this.offset = offset + 10000

            // Every tenth page up to fifty waits 30 seconds before the next request. E.g. after
            // the page with count 10, the task with count 11 starts 30000 ms later. The Handler
            // uses the UI thread's looper because onPostExecute runs there.
            if (this.count == 10 || this.count == 20 || this.count == 30 || this.count == 40 || this.count == 50) {
                val handler = Handler()
                handler.postDelayed({
                    Log.d("TaskCount", "DELAYED")
                    this.count++
                    GetClients(context, listAdapter, offset, this.count, modified, mProgressDialog).also { it.currentDateTime = currentDateTime }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }, 30000)

            } else {
                this.count++
                GetClients(context, listAdapter, offset, this.count, modified, mProgressDialog).also { it.currentDateTime = currentDateTime }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }


        } else {

            Log.d("TaskCount", "Aantal keer: " + this.count + " Offset " + offset + " resultCount" + resultCount)
            this.offset = 0
            this.resultCount = 0

            // A failed last page leaves the previous sync time in place, so the next modified sync
            // asks again from that point.
            if (result) {
                Helper.setSuccesfullSyncTime(context, currentDateTime, "clients", MainActivity.helper.getActiveAdministration())
            }

            if (mProgressDialog != null) {
                mProgressDialog!!.dismiss()

                //Remove dialog
                MainActivity.dialogs.remove(mProgressDialog!!)
            }
            //Remove task
            MainActivity.asyncTasks.remove(this)
        }


        // This cleanup runs on both branches, so each page task unregisters itself when it
        // finishes, while its successor registers itself in its own onPreExecute.
        if(mProgressDialog != null){
            MainActivity.dialogs.remove(mProgressDialog!!)
        }
        //Remove task
        MainActivity.asyncTasks.remove(this)
    }
}
