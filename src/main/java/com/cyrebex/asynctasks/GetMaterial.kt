/*
 * Downloads the material catalogue from the server into the local MATERIAAL table, running one
 * AsyncTask per page of up to 10000 records. Each task stores its page in doInBackground.
 * onPostExecute then either starts the next page task, passing on the same progress dialog, the
 * page number plus one and the first task's timestamp, or, on a short page, stores the sync time
 * and closes the dialog. In modified mode only records changed since the last stored sync time are
 * requested and the table is kept; otherwise page 0 clears it first.
 */
package com.cyrebex.asynctasks

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.util.Log

import androidx.cursoradapter.widget.CursorAdapter

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.objects.Material

import cz.msebera.android.httpclient.client.methods.HttpGet
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient

import java.net.URI
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.droidparts.util.IOUtils

/**
 * A non-null progressDialog marks a chained page task, which reuses that dialog instead of
 * building one; null offset, count and modified fall back to 0, 0 and false in init.
 */
class GetMaterial(
    private val context: Activity,
    private val listAdapter: CursorAdapter?,
    offset: Int?,
    count: Int?,
    modified: Boolean?,
    progressDialog: ProgressDialog?
) : AsyncTask<Void, Int, Boolean>() {
    var mProgressDialog: ProgressDialog? = progressDialog
    /**
     * Zero-based page number sent as the page parameter; the dialog shows it as step count+1, so
     * page 0 is step 1.
     */
    var count: Int
    /**
     * Advanced by 10000 for each next task; here it is only logged and passed on.
     */
    var offset: Int
    /**
     * Captured when the first task is built and handed on to each chained page task; only the
     * task that fetches the last page stores it as the sync time.
     */
    var currentDateTime: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
    /**
     * Materials stored so far in this page and published as progress; it starts at 0 in each
     * chained task, and the dialog maximum is reset to that page's size.
     */
    var i: Int = 0
    /**
     * Size of the parsed page; onPostExecute treats 10000 or more as a full page and fetches the
     * next one.
     */
    var resultCount = 0
    var modified:Boolean

    
    
	init {
        this.count = count ?: 0
        this.offset = offset ?: 0
	    this.modified = modified ?: false
	}

    override fun onPreExecute() {
        super.onPreExecute()
        MainActivity.asyncTasks.add(this)
        // A passed-in dialog means this task continues a chain, so only its step text changes; for
        // example, count 2 shows step 3.
        if(mProgressDialog != null){
			Log.d("ASYNC CONTINUE","GetMaterial")
            mProgressDialog?.setMessage(context.getString(R.string.fetch_material_list_busy_wait) + " (" + context.getString(R.string.step_with_number, this.count+1) + ")")
        }else{
			Log.d("ASYNC START","GetMaterial")
			mProgressDialog = ProgressDialog(context, R.style.ProgressDialog)
            mProgressDialog?.apply {
                setTitle(R.string.fetch_material_list)
                setIcon(R.drawable.ic_launcher)
                setMessage(context.getString(R.string.fetch_material_list_busy_wait) + "(" + context.getString(R.string.step_with_number, 1) + ")")
                isIndeterminate = false
                max = 0
				setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                setCancelable(false)
            }
            // In modified mode the new dialog stays hidden, so an incremental sync shows it only
            // if a further page is started.
            if(!context.isFinishing && !this.modified) {
                mProgressDialog?.show()
            }
        }

        MainActivity.dialogs.add(mProgressDialog)
    }

    @SuppressLint("WrongThread", "WrongThread", "WrongThread")
    override fun doInBackground(vararg params: Void): Boolean {
        var db: SQLiteDatabase?
        var materialen: List<Material>? = null
        var gson: Gson?
        var removeAll = false
        try {
            val webClient = DefaultHttpClient()
            val url: String = UrlManager.MATERIAL + "?DEVICEID=" + MainActivity.helper.getUDID()
            val aURL = URL(url)
            val uri = URI(aURL.protocol, aURL.userInfo, aURL.host, aURL.port, aURL.path, aURL.query, aURL.ref)
            val uriBuilder: Uri.Builder = Uri.parse(url).buildUpon()
            uriBuilder.appendQueryParameter("DEVICEID", MainActivity.helper.getUDID())
            uriBuilder.appendQueryParameter("pageSize", "10000")
            uriBuilder.appendQueryParameter("page", "" + count)
            if(modified) {
                Log.d("TaskCount", "Modified")
                // With no stored sync time, or an empty one, no filter is sent, so all records
                // come back while the table is kept.
                if (Helper.getSuccesfullSyncTime(context, "materials", MainActivity.helper.getActiveAdministration()) != null && Helper.getSuccesfullSyncTime(context, "materials", MainActivity.helper.getActiveAdministration()) != "")
                { 
                    uriBuilder.appendQueryParameter("updated_at", "" + Helper.getSuccesfullSyncTime(context, "materials", MainActivity.helper.getActiveAdministration()))
                    Log.d("TaskCount", "Modified " + Helper.getSuccesfullSyncTime(context, "materials", MainActivity.helper.getActiveAdministration()))
                }
            }else{
                // A full fetch wipes the table only on page 0, so later pages add to what page 0
                // wrote.
                if(this.count == 0) {
                    removeAll = true
                }
            }
            val url2 = uriBuilder.build().toString()
            val response = webClient.execute(HttpGet(url2))
            val entity = response.entity
            gson = GsonBuilder().create()
            val collectionType = object : TypeToken<ArrayList<Material>>() {

            }.type

			db = DatabaseHelper.getInstance(context)!!.writableDatabase
            db!!.enableWriteAheadLogging()
            materialen = gson.fromJson(IOUtils.readToString(entity.content), collectionType)
            // A null parse counts as success with resultCount 0, so no further page starts and the
            // sync time is stored.
            if (null == materialen) {
                return true
            }
			resultCount = materialen.size
			val finalTaskCount = materialen.size
			if(mProgressDialog != null) {
				// The dialog belongs to the UI thread, so its maximum is set through
				// runOnUiThread, while progress values go through publishProgress.
				context.runOnUiThread { mProgressDialog?.max = finalTaskCount }
			}
            if(removeAll) {
				DatabaseHelper.getInstance(context)!!.clearMaterials(db)
			}
            // Rows are written only when the SEND_MATERIALS tablet setting is unset or "1";
            // otherwise the page is still counted, so paging and the sync time carry on as normal.
            if (Helper.getTabletSetting(context, "SEND_MATERIALS") == null || Helper.getTabletSetting(context, "SEND_MATERIALS") == "1") {
                for (mat in materialen) {
                    i++
                    val materiaal = mat.artikelcode
                    // Rows are matched by artikelcode: a known code updates its row, an unknown
                    // one is inserted.
                    val bestaat = DatabaseHelper.checkMaterialExists(context, materiaal)
                    if (bestaat == true) {
                        Log.d("MaterialCount", "UpdateMaterial " + mat.omschrijving)
						DatabaseHelper.updateMateriaal(db, mat)
                    } else {
						Log.d("MaterialCount", "AddMaterial " + mat.omschrijving)
                        DatabaseHelper.addMateriaal(mat,db)
                    }
                    publishProgress(i)
                }
            }
        } catch (e: Exception) {
            if (e.message != null) {
                Log.d("ERROR", e.message!!)
            }
            return false
        }

        return true
    }

    override fun onProgressUpdate(vararg progress: Int?) {
        super.onProgressUpdate(*progress)
        if (mProgressDialog != null && progress[0] != null) {
            mProgressDialog!!.progress = progress[0]!!
        }
    }

    @SuppressLint("Range")
    override fun onPostExecute(result: Boolean) {
        // Every page gives the adapter a fresh cursor over the whole table and closes the cursor
        // it replaces; errors here are ignored so paging still goes on.
        if (this.listAdapter != null) {
            try {
                val db = DatabaseHelper.getInstance(context)!!.readableDatabase
                val materialCursor = db.rawQuery("SELECT * FROM MATERIAAL", null)
                listAdapter.swapCursor(materialCursor)?.close()
            } catch (ignored: Exception) {
            }

        }
        // resultCount above 9999 means the page was full at the requested 10000; for example, page
        // 0 with 10000 rows starts page 1 at offset 10000.
        if (resultCount > 9999) {
            if (mProgressDialog != null && !context.isFinishing) {
				mProgressDialog?.show()
            }
            Log.d("MaterialCount", "Aantal keer: " + this.count + " Offset " + this.offset+" resultCount" + resultCount)
            offset += 10000
			val newoffset = offset
			// After pages 10, 20, 30, 40 and 50 the next request waits 30 seconds; for example, a
			// task with count 10 starts page 11 after the delay.
			if(this.count == 10 || this.count == 20 || this.count == 30 || this.count == 40|| this.count == 50){
                Handler().postDelayed({
                    Log.d("MaterialCount", "DELAYED")
					GetMaterial(context, listAdapter, newoffset, ++count, modified,mProgressDialog).also { it.currentDateTime = currentDateTime }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }, 30000)
			}else{
				GetMaterial(context, listAdapter, newoffset, ++count, modified,mProgressDialog).also { it.currentDateTime = currentDateTime }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
			Log.d("MaterialCount", "Aantal keer: " + this.count + " Offset " + this.offset+" resultCount" + resultCount)
            offset = 0
			resultCount = 0
            // Only a successful last page stores the sync time, so a failed incremental run asks
            // again from the previous time.
            if (result) {
                Helper.setSuccesfullSyncTime(context, currentDateTime, "materials",MainActivity.helper.getActiveAdministration())
            }
            if (mProgressDialog != null) {
				mProgressDialog?.dismiss()
				MainActivity.dialogs.remove(mProgressDialog)
			}
            Log.d("ASYNC FINISHED","GetMaterial")
			MainActivity.asyncTasks.remove(this)
        }
        if (mProgressDialog != null) {
			MainActivity.dialogs.remove(mProgressDialog)
		}
		MainActivity.asyncTasks.remove(this)
    }
}
