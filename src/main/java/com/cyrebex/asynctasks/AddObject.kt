/*
 * Sends one object's data to the server as a form-encoded POST on a background thread, parses the
 * JSON reply into a WorkorderObject, and then applies that result on the main thread. The caller
 * runs it with the object's JSON and, optionally, a temporary object number as a second parameter.
 * doInBackground stores that number in tempObjNr, and onPostExecute reads it to decide whether the
 * temporary code must be rewritten to the server's code. That rewrite covers several tables, every
 * stored worksheet's object list and MainActivity.edit.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.fragments.AddNewObjectDialog
import com.cyrebex.fragments.ObjectDetailsEdit
import com.cyrebex.fragments.WorksheetObjectsOverviewFragment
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
 * Only one local handler runs per result, chosen in order: frag, then from, then edit. sub set to
 * true stops the code being added to MainActivity.edit. context is used for the database work in
 * onPostExecute.
 */
class AddObject (private val frag: Fragment?,
                 private  val from: AddNewObjectDialog?,
                 private  val edit: ObjectDetailsEdit?,
                 private val sub: Boolean,
                 private val context: Context
): AsyncTask<String, Void, WorkorderObject>()
{
    /**
     * An empty string means no temporary number was passed. Any other value triggers the code
     * replacement in onPostExecute.
     */
    var tempObjNr = ""

    /**
     * Returns the parsed object, or null when any step throws, because the exception is caught and
     * workorderobj keeps its initial null.
     */
    private fun addObject(obj: String): WorkorderObject?
    {
        var workorderobj: WorkorderObject? = null

        val urlString = UrlManager.ADD_OBJECT + "?DEVICEID=" + MainActivity.helper.getUDID()

        var connection: HttpURLConnection? = null
        var wr: DataOutputStream? = null
        var rd: BufferedReader? = null

        try
        {
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.setRequestProperty("charset", "utf-8")
            connection.useCaches = false
            connection.doInput = true
            connection.doOutput = true

            wr = DataOutputStream(connection.outputStream)
            // writeBytes keeps only the low byte of each char, but URLEncoder output is plain
            // ASCII, so nothing is lost; for example "é" is sent as "%C3%A9".
            wr.writeBytes("objectData=" + URLEncoder.encode(obj, "UTF-8"))

            // On an HTTP error the response body is read from the error stream instead
            rd = try
            {
                BufferedReader(InputStreamReader(connection.inputStream))
            }
            catch (ae: IOException)
            {
                // If errorStream returns null here, the reader constructor throws and the outer
                // catch leaves the result null.
                BufferedReader(InputStreamReader(connection.errorStream))
            }

            val returnValue = StringBuilder()
            var line: String? = ""
            // Lines are joined without separators, which is harmless for a JSON body.
            do {
                line = rd.readLine()
                if (line != null)
                    returnValue.append(line)

            }
            while (line != null)

            val resultstring = returnValue.toString()
            val builder = GsonBuilder()
            val gson = builder.create()

            // An empty body makes Gson return null, and a body that is not valid JSON throws and
            // is caught below, so both give a null result.
            workorderobj = gson.fromJson(resultstring, object : TypeToken<WorkorderObject>() {}.type)

            wr.flush()
            wr.close()

        }

        catch (e: Exception)
        {
        }
        finally
        {
            try { rd?.close() } catch (e: IOException) {}
            try { wr?.close() } catch (e: IOException) {}
            connection?.disconnect()
        }

        return workorderobj
    }

    /**
     * params[0] is the object JSON, and params[1], if present and non-null, becomes tempObjNr.
     */
    override fun doInBackground(vararg params: String?): WorkorderObject? {

        val objToSend = params[0]

        if(params.size > 1) {
            val temp = params[1]
            if (temp != null)
                tempObjNr = temp
        }

        return if(objToSend != null)
            addObject(objToSend)
            else
                null
    }

    override fun onPostExecute(result: WorkorderObject?)
    {
        // A reply missing objCusId or objCreated is treated as a failure, so no event is posted
        // and nothing is saved.
        if(result != null && result.objCusId != null && result.objCreated != null) {

            EventBus.getDefault().post(result)

            // When a temporary number exists, the worksheet already lists that number, and the
            // loop below replaces it instead of adding a second entry.
            if (!sub && tempObjNr == "")
                MainActivity.edit?.let { it.workObjects.add(result.objCode) }

            if (frag != null) {
                // A frag of any other type gets no local save or refresh.
                if (frag is WorksheetObjectsOverviewFragment) {
                    frag.saveObjToDb(result)

                    frag.refreshObjects()
                }
            } else if (from != null) {
                saveObjToDb(result)
                from.objectSaved()
            } else if (edit != null) {
                updateObjToDb(result)
                edit.objectUpdated()
            }

            // Replace the temporary object number with the code assigned by the server
            if (tempObjNr != "") {

                // Each table update has its own try, so a failure in one table does not stop the
                // others. For example, tempObjNr "T1" with server code "OBJ42" turns every "T1" in
                // these five columns into "OBJ42".
                try {
                    var db = DatabaseHelper.getInstance(context)?.readableDatabase
                    var sql = "UPDATE OBJECTEN SET obj_code =  ? where obj_code = ?"

                    db?.execSQL(sql, arrayOf<Any?>(result.objCode, tempObjNr))
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }

                try {
                    var db = DatabaseHelper.getInstance(context)?.readableDatabase
                    var sql = "UPDATE OBJECTEN SET obj_obj_code =  ? where obj_obj_code = ?"

                    db?.execSQL(sql, arrayOf<Any?>(result.objCode, tempObjNr))
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }

                try {
                    var db = DatabaseHelper.getInstance(context)?.readableDatabase
                    var sql = "UPDATE OBJECT_PARTS_NEW SET opr_obj_code =  ? where opr_obj_code = ?"

                    db?.execSQL(sql, arrayOf<Any?>(result.objCode, tempObjNr))
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }

                try {
                    var db = DatabaseHelper.getInstance(context)?.readableDatabase
                    var sql = "UPDATE WORKSHEET_MATERIALEN SET object_code =  ? where object_code = ?"

                    db?.execSQL(sql, arrayOf<Any?>(result.objCode, tempObjNr))
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }

                try {
                    var db = DatabaseHelper.getInstance(context)?.readableDatabase
                    var sql = "UPDATE WORKSHEET_UREN SET objectCode =  ? where objectCode = ?"

                    db?.execSQL(sql, arrayOf<Any?>(result.objCode, tempObjNr))
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }

                // Every stored worksheet is rewritten, not only the ones that contain the
                // temporary number.
                val tempworksheets = DatabaseHelper.getAllWorkOrders(context)
                val gson = Gson()
                val tempobjects: MutableList<String> = ArrayList()

                for (worksheet in tempworksheets) {
                    val objects = worksheet.workObjects

                    tempobjects.clear()
                    for (obj in objects)
                        tempobjects.add(obj)

                    // remove drops the first matching entry and the new code is appended, so
                    // ["A","T1","B"] becomes ["A","B","OBJ42"]. The order of the list changes, and
                    // each occurrence of the temporary number gets its own replacement.
                    for (obj in objects) {
                        if (obj == tempObjNr) {
                            tempobjects.remove(obj)
                            tempobjects.add(result.objCode)
                        }
                    }

                    // The list is stored as a JSON array string in the WorkObject column, even
                    // when it did not change.
                    val objectsToSave = gson.toJson(tempobjects)

                    try {
                        var db = DatabaseHelper.getInstance(context)?.readableDatabase
                        var sql = ""
                        var args: Array<Any?> = arrayOf()

                        // worksheet_id takes priority as the row key, and orderNr is used only
                        // when the id is empty.
                        if (worksheet.worksheet_id != "")
                        {
                            sql = "UPDATE WORKSHEETS SET WorkObject =  ? where worksheetid = ?"
                            args = arrayOf(objectsToSave, worksheet.worksheet_id)
                        }
                        else if (worksheet.orderNr != "")
                        {
                            sql = "UPDATE WORKSHEETS SET WorkObject =  ? where orderNr = ?"
                            args = arrayOf(objectsToSave, worksheet.orderNr)
                        }

                        // Keeps the worksheet currently being edited in memory in step with the
                        // row being written, matched by databaseId.
                        if (MainActivity.edit != null && MainActivity.edit.databaseId == worksheet.databaseId) {
                            MainActivity.edit.workObjects.clear()
                            MainActivity.edit.workObjects.addAll(tempobjects)
                        }

                        db?.execSQL(sql, args)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // After the object is marked synced, a local object count of zero sets
                // MainActivity.isObjectSynced and notifies MainActivity through boolChanged.
                try {
                    val db = DatabaseHelper.getInstance(context)?.readableDatabase

                    if (db != null) {
                        DatabaseHelper.setObjectSynced(db, result)
                    }

                    if (db != null) {
                        if (DatabaseHelper.countLocalObjects(db) == 0) {

                            MainActivity.isObjectSynced = true

                            MainActivity.boolChanged(context)

                            Log.d("BoolChangedStatus", "SIX")
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Inserts the object and, when present, its free fields. This uses the application context
     * from Injector, not the context field.
     */
    private fun saveObjToDb(workorderObj: WorkorderObject)
    {
        if(workorderObj.objCode != null)
        {
            var db = DatabaseHelper.getInstance(Injector.getApplicationContext())?.readableDatabase

            if(db != null)
            DatabaseHelper.addObject(db, workorderObj)

            if(workorderObj.freeFields != null && db != null)
            DatabaseHelper.addObjectFreefields(db, workorderObj.objCode, workorderObj.freeFields)
        }
    }

    /**
     * Works the same way as saveObjToDb but updates the existing object and its free fields
     * instead of inserting them, and does nothing when objCode is null.
     */
    private fun updateObjToDb(workorderObj: WorkorderObject)
    {
        if(workorderObj.objCode != null) {

            var db = DatabaseHelper.getInstance(Injector.getApplicationContext())?.readableDatabase
            if(db != null)
            DatabaseHelper.updateObject(db, workorderObj)

            if (workorderObj.freeFields != null && db != null)
                DatabaseHelper.updateObjectFreefields(db, workorderObj.objCode, workorderObj.freeFields)
        }
    }
}
