/*
 * Posts a JSON-encoded work-order object to the add-object endpoint in the background, then, on
 * the main thread, rewrites local references from its temporary number to the server code.
 * doInBackground reads the JSON from params[0] and the temporary number from params[1], keeping
 * the number in tempObjNr for onPostExecute. addObject registers the task in
 * MainActivity.asyncTasks before sending, and onPostExecute removes it only when a parsed object
 * came back. On success the object is posted on EventBus, the OBJECTEN, OBJECT_PARTS_NEW and
 * WORKSHEETS rows are updated, the object is marked synced and saved with its free fields, and
 * MainActivity is notified once no local objects remain.
 */
package com.cyrebex.asynctasks

import android.app.ProgressDialog
import android.content.Context
import android.database.Cursor
import android.os.AsyncTask
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.objects.WorkorderObject
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.droidparts.Injector
import org.greenrobot.eventbus.EventBus

/**
 * Sends a locally created object to the server and replaces its temporary
 * object number with the server-assigned code in the local database.
 */
class SendObjectAsyncTask : AsyncTask<String, Void, WorkorderObject>() {

    private var cursor: Cursor? = null
    var context: Context? = null
    var progDialog: ProgressDialog? = null
    var showMessage: Boolean = false
    /**
     * Written on the background thread and read in onPostExecute; it is the value every UPDATE
     * below matches against.
     */
    var tempObjNr = ""

    override fun doInBackground(vararg params: String?): WorkorderObject? {
        // Callers must pass at least two params, or indexing params[1] throws.
        params[1]?.let { tempObjNr = it }
        var workorderObject: WorkorderObject? = null
        // A null params[0] skips the request, so the task is never added to asyncTasks and
        // onPostExecute receives null.
        params[0]?.let {
            workorderObject = addObject(it)
        }
        return workorderObject
    }

    override fun onPostExecute(result: WorkorderObject?) {
        // A null result, from a failed request or an unparsable response, skips every local
        // update, so the temporary number stays in place.
        result?.let {
            EventBus.getDefault().post(it)
            try {
                // Each table update has its own try, so a failure in one is only logged and the
                // remaining updates still run.
                val sql = "UPDATE OBJECTEN SET obj_code = ? where obj_code = ?"
                val db = DatabaseHelper.getInstance(context)?.readableDatabase
                db?.execSQL(sql, arrayOf<Any?>(it.objCode, tempObjNr))
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val sql = "UPDATE OBJECTEN SET obj_obj_code = ? where obj_obj_code = ?"
                val db = DatabaseHelper.getInstance(context)?.readableDatabase
                db?.execSQL(sql, arrayOf<Any?>(it.objCode, tempObjNr))
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val sql = "UPDATE OBJECT_PARTS_NEW SET opr_obj_code = ? where opr_obj_code = ?"
                val db = DatabaseHelper.getInstance(context)?.readableDatabase
                db?.execSQL(sql, arrayOf<Any?>(it.objCode, tempObjNr))
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val db = DatabaseHelper.getInstance(context)?.readableDatabase
                // Marks the returned object as synced, after the code rewrites above.
                db?.let { it1 -> DatabaseHelper.setObjectSynced(it1, it) }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            // Get all worksheets
            val worksheets = DatabaseHelper.getAllWorkOrders(context)
            val gson = Gson()
            for (w in worksheets) {
                val workOrderStringArray = w.workObjects
                // Mutable copy, because the loop below removes and appends entries while iterating
                // the original array.
                val workOrderStringList = ArrayList<String?>()

                for (s in workOrderStringArray) {
                    workOrderStringList.add(s)
                }

                // Replace the temporary object number with the server code
                for (s in workOrderStringArray) {
                    if (s == tempObjNr) {
                        // remove drops the first equal entry and the server code goes to the end,
                        // so order shifts: ["A","TMP","B"] with tempObjNr "TMP" and code "X"
                        // becomes ["A","B","X"].
                        workOrderStringList.remove(s)
                        workOrderStringList.add(it.objCode)
                    }
                }

                // Every worksheet is written back, including those that never held the temporary
                // number.
                val json = gson.toJson(workOrderStringList)
                try {
                    var sql = ""
                    var args = arrayOf<Any?>()
                    // When both worksheet_id and orderNr are empty, sql stays empty and args
                    // stays empty, so execSQL has no statement to run. The resulting exception is
                    // caught below, and that worksheet keeps its old list.
                    if (w.worksheet_id != "") {
                        sql = "UPDATE WORKSHEETS SET WorkObject = ? where worksheetid = ?"
                        args = arrayOf(json, w.worksheet_id)
                    } else if (w.orderNr != "") {
                        sql = "UPDATE WORKSHEETS SET WorkObject = ? where orderNr = ?"
                        args = arrayOf(json, w.orderNr)
                    }
                    val db = DatabaseHelper.getInstance(context)?.readableDatabase
                    db?.execSQL(sql, args)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val db = DatabaseHelper.getInstance(context)?.readableDatabase
            if (db != null) {
                // The global sync flag and boolChanged are touched only once no unsynced local
                // objects remain.
                if (DatabaseHelper.countLocalObjects(db) == 0) {
                    MainActivity.isObjectSynced = true
                    MainActivity.boolChanged(context)
                    Log.d("BoolChangedStatus", "UNO")
                }
            }

            // Saved last, through the application context from Injector rather than the context
            // field.
            saveObjToDb(it)

            MainActivity.asyncTasks.remove(this)
        }
    }

    private fun addObject(json: String): WorkorderObject? {
        // The whole JSON travels as one URL-encoded form field named objectData.
        val urlParameters = "objectData=" + URLEncoder.encode(json, "UTF-8")

        val urlStr = UrlManager.ADD_OBJECT + "?DEVICEID=" + MainActivity.helper.getUDID()
        // Added from the background thread; removal happens in onPostExecute only when a result
        // was returned.
        MainActivity.asyncTasks.add(this)
        var result: String? = null
        var workorderObj: WorkorderObject? = null

        var conn: HttpURLConnection? = null
        var wr: DataOutputStream? = null
        var reader: BufferedReader? = null
        try {
            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("charset", "utf-8")
            conn.useCaches = false
            conn.doInput = true
            conn.doOutput = true

            wr = DataOutputStream(conn.outputStream)
            wr.write(urlParameters.toByteArray(Charsets.UTF_8))

            try {
                // An HTTP error status makes inputStream throw IOException, so the error body is
                // read instead and still handed to Gson below.
                reader = BufferedReader(InputStreamReader(conn.inputStream))
            } catch (e: IOException) {
                reader = BufferedReader(InputStreamReader(conn.errorStream))
            }

            val sb = StringBuilder()
            var line: String? = null
            do {
                // Lines are joined without separators until readLine returns null at end of
                // stream.
                line = reader.readLine() ?: break
                sb.append(line)
            } while (line != null)

            result = sb.toString()
            val gson = GsonBuilder().create()
            val typeToken = object : TypeToken<WorkorderObject>() {}.type

            // A body that does not match WorkorderObject throws here and falls into the empty
            // catch, so addObject returns null.
            workorderObj = gson.fromJson(result, typeToken)

            wr.flush()
            wr.close()
        }
        catch (ex: Exception) {
        }
        finally {
            // The finally block closes the streams and disconnects on both the success and the
            // failure path.
            try { wr?.close() } catch (e: IOException) {}
            try { reader?.close() } catch (e: IOException) {}
            conn?.disconnect()
        }

        return workorderObj
    }

    private fun saveObjToDb(workorderObj: WorkorderObject) {
        // Without a server code nothing is stored, and free fields are stored only when present.
        if (workorderObj.objCode != null) {
            val db = DatabaseHelper.getInstance(Injector.getApplicationContext())?.readableDatabase
            db?.let { DatabaseHelper.addObject(it, workorderObj) }
            if (workorderObj.freeFields != null) {
                db?.let {
                    DatabaseHelper.addObjectFreefields(it, workorderObj.objCode, workorderObj.freeFields)
                }
            }
        }
    }
}
