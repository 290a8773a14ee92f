package com.cyrebex.data

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.cyrebex.objects.Worksheet
import org.json.JSONArray
import org.json.JSONException

/**
 * SQLite access for the WORKSHEETS table. Every companion method fetches the helper through
 * getInstance, and does nothing or returns its default when that yields null.
 */
class DatabaseHelper(context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version) {

    companion object {

        private var instance: DatabaseHelper? = null

        fun updateWorksheetOrdernr(context: Context?, worksheetid: Int, orderNr: String?) {
            val dbHandler = getInstance(context)

            val db = dbHandler?.writableDatabase
            // orderNr is written to both orderNr and jobNr. The id is matched against worksheetid
            // or temporaryId, so the row is found whether or not a server id has been stored yet.
            val updateQuery = "UPDATE WORKSHEETS SET orderNr = " + DatabaseUtils.sqlEscapeString(orderNr) + ", jobNr = " + DatabaseUtils.sqlEscapeString(orderNr) + " WHERE  worksheetid = $worksheetid OR temporaryId = $worksheetid"

            db?.execSQL(updateQuery)
        }

        fun updateWorksheetStatus(context: Context?, databaseId: String, status: String) {
            val dbHandler = getInstance(context)

            val db = dbHandler?.writableDatabase
            val updateQuery = "UPDATE WORKSHEETS SET status = " + DatabaseUtils.sqlEscapeString(status) + " WHERE  _id = " + DatabaseUtils.sqlEscapeString(databaseId)

            db?.execSQL(updateQuery)
        }

        fun updateWorksheetChanged(context: Context?, databaseId: String, changed: Boolean) {
            val dbHandler = getInstance(context)

            val db = dbHandler?.writableDatabase
            // The flag is stored as 1 or 0, matching the shadowplanned = 1 style used elsewhere.
            val updateQuery = "UPDATE WORKSHEETS SET changed = '" + (if (changed) 1 else 0) + "' WHERE  _id = " + DatabaseUtils.sqlEscapeString(databaseId)

            db?.execSQL(updateQuery)
        }

        /**
         * The four values are stored as given. getWorksheetByIdStartEnd later compares them as
         * exact strings, so the formats must stay consistent.
         */
        fun updateWorksheetDateAndTime(context: Context?, worksheetid: String, workdate: String, worktime: String, workEndDate: String, workEndTime: String) {
            val dbHandler = getInstance(context)

            val db = dbHandler?.writableDatabase
            val updateQuery = "UPDATE WORKSHEETS SET workDate = " + DatabaseUtils.sqlEscapeString(workdate) + " ,  workTime = " + DatabaseUtils.sqlEscapeString(worktime) + " ,  workEndDate = " + DatabaseUtils.sqlEscapeString(workEndDate) + ",  workEndTime = " + DatabaseUtils.sqlEscapeString(workEndTime) + " " + " WHERE  (worksheetid = " + DatabaseUtils.sqlEscapeString(worksheetid) + " OR temporaryId = " + DatabaseUtils.sqlEscapeString(worksheetid) + ")"

            db?.execSQL(updateQuery)
        }

        /**
         * Returns the local _id of the sheet, not a Worksheet, looked up by server id or temporary
         * id.
         */
        fun getWorksheetById(context: Context?, worksheetId: String): Int {
            val dbHandler = getInstance(context)
            val db = dbHandler?.readableDatabase
            val query = "SELECT _id FROM WORKSHEETS WHERE worksheetid = " + DatabaseUtils.sqlEscapeString(worksheetId) + " OR temporaryId = " + DatabaseUtils.sqlEscapeString(worksheetId)

            val cursor = db?.rawQuery(query, null)
            // -1 means no matching row or no database. If several rows match, only the first row's
            // _id is returned.
            var id = -1

            cursor?.use {
                if (cursor.moveToNext()) {
                    id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id")))
                }
            }

            return id
        }

        /**
         * Fills only databaseId and customerid (from the administration column). Returns null on
         * any exception, and an unfilled Worksheet when no row matches.
         */
        fun getWorksheetFromId(context: Context?, worksheetId: String): Worksheet? {
            val worksheet = Worksheet()
            try {
                val dbHandler = getInstance(context)
                val db = dbHandler?.readableDatabase
                val query = "SELECT _id, administration FROM WORKSHEETS WHERE worksheetid = " + DatabaseUtils.sqlEscapeString(worksheetId) + " OR temporaryId = " + DatabaseUtils.sqlEscapeString(worksheetId)

                val cursor = db?.rawQuery(query, null)

                cursor?.use {
                    if (cursor.moveToNext()) {
                        worksheet.databaseId = cursor.getString(cursor.getColumnIndex("_id"))
                        worksheet.customerid = cursor.getString(cursor.getColumnIndex("administration"))
                    }
                }
            } catch (ex: Exception) {
                // Errors here are only logged; the caller sees them as a null result.
                Log.d("ERROR", ex.message.toString())

                return null
            }

            return worksheet
        }

        /**
         * Finds a row by id only when all four current and all four shadow date/time strings match
         * exactly. Returns -1 when nothing matches.
         */
        fun getWorksheetByIdStartEnd(context: Context?, worksheetId: Int, startDate: String, endDate: String, startTime: String, endTime: String, shadowStartDate: String, shadowEndDate: String, shadowStartTime: String, shadowEndTime: String): Int {
            val dbHandler = getInstance(context)
            val db = dbHandler?.readableDatabase
            val query = "SELECT _id FROM WORKSHEETS WHERE (worksheetid = $worksheetId OR temporaryId = $worksheetId) AND " +
                        "workDate = " + DatabaseUtils.sqlEscapeString(startDate) + " AND workTime = " + DatabaseUtils.sqlEscapeString(startTime) + " AND workEndDate = " + DatabaseUtils.sqlEscapeString(endDate) + " " +
                        "AND workEndTime = " + DatabaseUtils.sqlEscapeString(endTime) + " AND shadowWorkDate = " + DatabaseUtils.sqlEscapeString(shadowStartDate) + " AND shadowWorkTime = " + DatabaseUtils.sqlEscapeString(shadowStartTime) + " " +
                        "AND shadowWorkEndDate = " + DatabaseUtils.sqlEscapeString(shadowEndDate) + " AND shadowWorkEndTime = " + DatabaseUtils.sqlEscapeString(shadowEndTime)

            val cursor = db?.rawQuery(query, null)
            var id = -1

            cursor?.use {
                if (cursor.moveToNext()) {
                    id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id")))
                }
            }

            return id
        }

        fun getDuplicateWorksheetsCount(context: Context?, worksheetId: Int): Int {
            val dbHandler = getInstance(context)
            val db = dbHandler?.readableDatabase

            // Only worksheetid is counted here, not temporaryId, so rows known only by a temporary
            // id are not included.
            val query = "SELECT COUNT(*) FROM WORKSHEETS WHERE worksheetid = $worksheetId"
            val cursor = db?.rawQuery(query, null)
            // COUNT(*) always returns exactly one row, so -1 is left only when no cursor was
            // obtained.
            var count = -1
            cursor?.use {
                if (cursor.moveToNext()) {
                    // SQLite names an unaliased aggregate column after its expression text, hence
                    // the lookup by "COUNT(*)".
                    count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("COUNT(*)")))
                }
            }

            return count
        }

        fun getPickupPlanning(context: Context?, id: String): String {
            val dbHandler = getInstance(context)
            val db = dbHandler?.readableDatabase
            val query = "SELECT * FROM WORKSHEETS WHERE _id = " + DatabaseUtils.sqlEscapeString(id)

            val cursor = db?.rawQuery(query, null)
            val worksheet = Worksheet()

            cursor?.use {
                // The loop keeps the value of the last row read. With no row, the result is
                // whatever a new Worksheet holds in pickupPlanning.
                while (cursor.moveToNext()) {
                    worksheet.pickupPlanning = cursor.getString(cursor.getColumnIndex("pickupPlanning"))
                }
            }

            return worksheet.pickupPlanning
        }

        /**
         * Despite the name, this returns a Worksheet with only worksheet_id and temporaryId filled
         * from the row with this _id.
         */
        fun getWorksheetIdByDbId(context: Context?, id: String): Worksheet {
            val dbHandler = getInstance(context)
            val db = dbHandler?.readableDatabase
            val query = "SELECT * FROM WORKSHEETS WHERE _id = " + DatabaseUtils.sqlEscapeString(id)

            val cursor = db?.rawQuery(query, null)
            val worksheet = Worksheet()

            cursor?.use {
                while (cursor.moveToNext()) {
                    worksheet.worksheet_id = cursor.getString(cursor.getColumnIndex("worksheetid"))
                    worksheet.temporaryId = cursor.getString(cursor.getColumnIndex("temporaryId"))
                }
            }

            return worksheet
        }

        /**
         * Returns every row flagged shadowplanned = 1, with both the planned and the shadow
         * date/time fields.
         */
        fun getShadowWorkorders(context: Context?): List<Worksheet> {
            val dbHandler = getInstance(context)
            val db = dbHandler?.readableDatabase
            val query = "SELECT * FROM WORKSHEETS WHERE shadowplanned = 1"

            val cursor = db?.rawQuery(query, null)
            val worksheets = ArrayList<Worksheet>()

            cursor?.use {
                while (cursor.moveToNext()) {

                    val worksheet = Worksheet()
                    worksheet.worksheet_id = cursor.getString(cursor.getColumnIndex("worksheetid"))
                    worksheet.temporaryId = cursor.getString(cursor.getColumnIndex("temporaryId"))
                    worksheet.mutationDate = cursor.getString(cursor.getColumnIndex("mutationDate"))
                    worksheet.workDate = cursor.getString(cursor.getColumnIndex("workDate"))
                    worksheet.workEndDate = cursor.getString(cursor.getColumnIndex("workEndDate"))
                    worksheet.workTime = cursor.getString(cursor.getColumnIndex("workTime"))
                    worksheet.workEndTime = cursor.getString(cursor.getColumnIndex("workEndTime"))
                    worksheet.pickupPlanning = cursor.getString(cursor.getColumnIndex("pickupPlanning"))
                    worksheet.extraEmail = cursor.getString(cursor.getColumnIndex("extraEmail"))
                    worksheet.shadowWorkDate = cursor.getString(cursor.getColumnIndex("shadowWorkDate"))
                    worksheet.shadowWorkTime = cursor.getString(cursor.getColumnIndex("shadowWorkTime"))
                    worksheet.shadowWorkEndDate = cursor.getString(cursor.getColumnIndex("shadowWorkEndDate"))
                    worksheet.shadowWorkEndTime = cursor.getString(cursor.getColumnIndex("shadowWorkEndTime"))

                    worksheets.add(worksheet)
                }
            }

            return worksheets
        }

        fun getAllWorkOrders(context: Context?): List<Worksheet> {
            val dbHandler = getInstance(context)
            val db = dbHandler?.readableDatabase
            // Loads every row. Each Worksheet gets its ids, orderNr and parsed work objects.
            val query = "SELECT * FROM WORKSHEETS"

            val cursor = db?.rawQuery(query, null)
            val worksheets = ArrayList<Worksheet>()

            cursor?.use {
                while (cursor.moveToNext()) {

                    val worksheet = Worksheet()
                    worksheet.worksheet_id = cursor.getString(cursor.getColumnIndex("worksheetid"))
                    worksheet.temporaryId = cursor.getString(cursor.getColumnIndex("temporaryId"))
                    worksheet.orderNr = cursor.getString(cursor.getColumnIndex("orderNr"))
                    worksheet.databaseId = cursor.getString(cursor.getColumnIndex("_id"))

                    // WorkObject holds a JSON array. Each element becomes one entry in
                    // workObjects, in array order.
                    val jsonArray = cursor.getString(cursor.getColumnIndex("WorkObject"))
                    var json: JSONArray? = null
                    try {
                        json = JSONArray(jsonArray)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // The array is sized to the JSON length so its indices line up with the JSON.
                    // An element that getString rejects stays null in the list.
                    val workObjectsString = arrayOfNulls<String>(json!!.length())
                    for (i in 0 until json.length()) {
                        try {
                            workObjectsString[i] = json.getString(i)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                    val workObjects = ArrayList<String?>()
                    for (i in workObjectsString.indices) {
                        workObjects.add(workObjectsString[i])
                    }

                    worksheet.workObjects = workObjects

                    worksheets.add(worksheet)
                }
            }

            return worksheets
        }

        fun getCompletedWorkorders(context: Context?): List<Worksheet> {
            val dbHandler = getInstance(context)
            val db = dbHandler?.readableDatabase
            // The status is listed in both capitalisations because "=" compares text
            // case-sensitively under SQLite's default collation.
            val query = "SELECT * FROM WORKSHEETS WHERE status = 'verzonden' " + " OR status = 'Verzonden'"

            val cursor = db?.rawQuery(query, null)
            val worksheets = ArrayList<Worksheet>()

            cursor?.use {
                while (cursor.moveToNext()) {

                    val worksheet = Worksheet()
                    worksheet.worksheet_id = cursor.getString(cursor.getColumnIndex("worksheetid"))
                    worksheet.temporaryId = cursor.getString(cursor.getColumnIndex("temporaryId"))
                    worksheet.databaseId = cursor.getString(cursor.getColumnIndex("_id"))
                    worksheet.mutationDate = cursor.getString(cursor.getColumnIndex("mutationDate"))
                    worksheet.pickupPlanning = cursor.getString(cursor.getColumnIndex("pickupPlanning"))
                    worksheet.extraEmail = cursor.getString(cursor.getColumnIndex("extraEmail"))

                    worksheets.add(worksheet)
                }
            }

            return worksheets
        }

        /**
         * Returns the server worksheetid, or the temporaryId when no server id is stored.
         */
        fun getDatabaseWorksheetIdByDatabaseId(context: Context?, worksheetId: String): String {
            val dbHandler = getInstance(context)

            val db = dbHandler?.readableDatabase
            val query = "SELECT worksheetid, temporaryId FROM WORKSHEETS WHERE _id = " + DatabaseUtils.sqlEscapeString(worksheetId)
            val cursor = db?.rawQuery(query, null)
            // Stays empty when no row has this _id.
            var databaseWorksheetId = ""

            cursor?.use {
                if (cursor.moveToNext()) {
                    // Fall back to the temporary id when no server id is stored yet
                    if (cursor.getString(cursor.getColumnIndex("worksheetid")) == null || cursor.getString(cursor.getColumnIndex("worksheetid")) == "") {
                        databaseWorksheetId = cursor.getString(cursor.getColumnIndex("temporaryId"))
                    } else {
                        databaseWorksheetId = cursor.getString(cursor.getColumnIndex("worksheetid"))
                    }
                }
            }

            return databaseWorksheetId
        }
    }
}
