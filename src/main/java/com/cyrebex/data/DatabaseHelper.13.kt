package com.cyrebex.data

import android.annotation.SuppressLint
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteOpenHelper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

// This file is an excerpt of the DatabaseHelper class. It holds the companion's
// query helpers for dashboard counts, worked hours, free-field values, time
// formatting and worksheet updates. It uses this member declared elsewhere in the class:
//   fun getInstance(context: Context?): DatabaseHelper?
class DatabaseHelper(private val context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {

        @SuppressLint("SimpleDateFormat")
        fun getDashBoardData(context: Context?): MutableMap<String, Int> {
            val dashBoardDataMap = HashMap<String, Int>()
            val db = getInstance(context)?.readableDatabase

            // Multiplying by 1.0 forces real division, so 3 'Bewaard' rows out of 4 give 75.0 and
            // not 0. On an empty table count(status) is zero and each percentage comes back NULL.
            val cursor = db?.rawQuery("select " +
                    "COUNT(case status  when 'Klaargezet' then 1 else null end)*1.0 / " +
                    "count(status) * 100 as klaargezet, " +
                    "COUNT(case status  when 'Bewaard' then 1 else null end)*1.0 / " +
                    "count(status) * 100 as bewaard," +
                    "COUNT(case status  when 'Verzonden' then 1 else null end)*1.0 / " +
                    "count(status) * 100 as verzonden,"  +
                    "Count(status)" +
                    " from " +
                    "  WORKSHEETS",null)

            cursor?.use {
                // The query aggregates without GROUP BY, so it yields exactly one row and this
                // loop body runs once.
                while (cursor!!.moveToNext()) {
                    // getInt drops the fraction (66.67 becomes 66), so the three values need not
                    // add up to 100.
                    dashBoardDataMap["klaargezet"] = cursor.getInt(cursor.getColumnIndex("klaargezet"))
                    dashBoardDataMap["bewaard"] = cursor.getInt(cursor.getColumnIndex("bewaard"))
                    dashBoardDataMap["verzonden"] = cursor.getInt(cursor.getColumnIndex("verzonden"))
                }
            }

            return dashBoardDataMap
        }

        /*
        Gets the hours done this week
        In:             context
                        empoyeeNr
        Out:            string with worked format: 'HH:mm'
        */
        @SuppressLint("SimpleDateFormat")
        fun getHoursThisWeek(context: Context?, employeeNr:String): String {
            // WorkDate is read as dd-MM-yyyy. The substr calls rebuild it as yyyy-mm-dd so
            // strftime can parse it, and %Y%W gives year plus a week number that starts on Monday.
            // Only rows in the current such week are summed.
            val selectQuery =   "select " +
                    "BeginTime,WorkDate,EndTime,pauze" +
                    " FROM WORKSHEET_UREN WHERE " +
                    "strftime('%Y%W'," +
                    "strftime('%Y-%m-%d', " +
                    "substr(WorkDate, 7, 4)|| " +
                    "'-' || substr(WorkDate, 4, 2)|| '-' ||substr(WorkDate, 1, 2)" +
                    ")" +
                    ")" +
                    " = strftime('%Y%W', " +
                    " 'now') AND employeenr = ?"
            val db = getInstance(context)?.readableDatabase
            val cursor = db?.rawQuery(selectQuery, arrayOf(employeeNr))

            var minutesTotal = 0

            // Both times parse onto the same epoch day, so a shift read as 08:30 to 17:00 gives
            // 510 minutes. An end time earlier than its begin time gives a negative difference.
            val format = SimpleDateFormat("HH:mm")
            cursor?.use {
                while (cursor!!.moveToNext()){
                    val date1_str = cursor.getString(cursor.getColumnIndex("BeginTime"))
                    val date2_str = cursor.getString(cursor.getColumnIndex("EndTime"))
                    try{
                        val date_1 : Date = format.parse(date1_str)
                        val date_2 : Date = format.parse(date2_str)
                        minutesTotal += getDateDiff(date_1,date_2, TimeUnit.MINUTES).toInt()
                    }catch (e : ParseException)
                    {
                        // An unparseable time adds no worked minutes for this row, but its break
                        // below is still subtracted.
                        e.printStackTrace()
                    }

                    // The break is taken as whole minutes and subtracted per row.
                    val maxAsString = cursor.getString(cursor.getColumnIndex("pauze"))
                    try {
                        minutesTotal -= Integer.parseInt(maxAsString);
                    } catch (nfe: java.lang.Exception) {
                        // a missing or non-numeric break is ignored
                    }
                }
            }
            return minutesToFormat(minutesTotal)
        }

        @SuppressLint("Range")
        fun getFreeFieldValue(context: Context?, freeFieldNumber: String?, workorderId:String): String {
            val selectQuery =   if (freeFieldNumber != null && freeFieldNumber != "") "SELECT freefield$freeFieldNumber FROM WORKSHEET_FREEFIELDS WHERE worksheet_id= ?" else ""
            val selectArgs = if (selectQuery != "") arrayOf(workorderId) else null
            val db = getInstance(context)?.readableDatabase
            val cursor = db?.rawQuery(selectQuery,selectArgs)

            var freeFieldValue = ""

            cursor?.use {
                // If several rows match, the last one read wins. With no match the result stays
                // "".
                while (cursor!!.moveToNext()){
                    freeFieldValue = cursor.getString(cursor.getColumnIndex("freefield$freeFieldNumber"))
                }
            }

            return freeFieldValue
        }

        /*
        Gets the hours done last week
        In:             context
                        empoyeeNr
        Out:            string with worked format: 'HH:mm'
        */
        @SuppressLint("SimpleDateFormat")
        fun getHoursLastWeek(context: Context?, employeeNr: String) : String{
            val calendar = Calendar.getInstance()

            calendar.add(Calendar.DATE,-7)

            val year = calendar.get(Calendar.YEAR)

            val week = calendar.get(Calendar.WEEK_OF_YEAR)

            // Same week filter as getHoursThisWeek, compared against the week of the date six days
            // before now.
            val selectQuery =   "select " +
                    "BeginTime,WorkDate,EndTime,pauze" +
                    " FROM WORKSHEET_UREN WHERE " +
                    "strftime('%Y%W'," +
                    "strftime('%Y-%m-%d', " +
                    "substr(WorkDate, 7, 4)|| " +
                    "'-' || substr(WorkDate, 4, 2)|| '-' ||substr(WorkDate, 1, 2)" +
                    ")" +
                    ")" +
                    " = strftime('%Y%W', " +
                    "date('now', '-6 days'))" +
                    " AND employeenr = ?"
            val db = getInstance(context)?.readableDatabase
            val cursor = db?.rawQuery(selectQuery, arrayOf(employeeNr))
            var minutesTotal = 0

            val format = SimpleDateFormat("HH:mm")
            cursor?.use {
                while (cursor!!.moveToNext()){
                    val date1_str = cursor.getString(cursor.getColumnIndex("BeginTime"))
                    val date2_str = cursor.getString(cursor.getColumnIndex("EndTime"))
                    try{
                        val date_1 : Date = format.parse(date1_str)
                        val date_2 : Date = format.parse(date2_str)
                        //Convert diff to minutes and add to total
                        minutesTotal += getDateDiff(date_1,date_2, TimeUnit.MINUTES).toInt()
                    }catch (e : ParseException)
                    {
                        e.printStackTrace()
                    }

                    val pauze = cursor.getString(cursor.getColumnIndex("pauze"))
                    try {
                        minutesTotal -= Integer.parseInt(pauze);
                    } catch (nfe: java.lang.Exception) {
                        // a missing or non-numeric break is ignored
                    }
                }
            }
            return minutesToFormat(minutesTotal)
        }


        /*
        Convert minutes totals to string
        In:             minutesTotal
        Out:            string with worked format: 'HH:mm'
        */
        fun minutesToFormat(minutesTotal: Int): String {
            // For 510 minutes, hoursInt is 8 and minutesInt 30, giving "08:30". Totals of 100
            // hours or more print three hour digits.
            val hoursInt = TimeUnit.MINUTES.toHours(minutesTotal.toLong())
            val minutesInt =
                minutesTotal.toLong() - TimeUnit.HOURS.toMinutes(hoursInt)

            val hoursText = String.format("%02d", hoursInt)
            val minutesText = String.format("%02d", minutesInt)
            return "$hoursText:$minutesText"
        }

        /*
        Get difference between 2 time dates
        In:             date 1
                        date 2
                        time unit
        Out:            difference in the given time unit
        */
        fun getDateDiff(date1: Date, date2: Date, timeUnit: TimeUnit): Long {
            // Positive when date2 is later. convert truncates toward zero, so 90,500 ms becomes 1
            // minute.
            val diffInMilli = date2.time - date1.time
            return timeUnit.convert(diffInMilli, TimeUnit.MILLISECONDS)
        }

        /*
        Marks the worksheet as sent and unchanged
        In:             context
                        worksheet id
        Out:            -
        */
        fun markCompleted(context: Context?, id: String) {
            val db = getInstance(context)?.readableDatabase
            val updateQuery = ("UPDATE WORKSHEETS SET status ='Verzonden',changed = 0 where worksheetid = ? OR "
                    + "worksheetid = ?")
            // Setting changed to 0 together with the 'Verzonden' status keeps the row from being
            // counted as having local edits.
            db?.execSQL(updateQuery, arrayOf<Any?>(id, id))
        }

        fun setAllToChanged(context: Context?, id: Int) {
            val db = getInstance(context)?.readableDatabase
            val updateQuery = (
                    "UPDATE WORKSHEETS SET imagesChanged ='1', formChanged = '1', fileChanged = '1', changed = 1 where _id = " + id)
            db?.execSQL(updateQuery)
        }

        fun getImagesRows(context: Context?, id: Int): Int {
            val db = getInstance(context)?.readableDatabase
            val selectQuery =
                "SELECT  COUNT() FROM WORKSHEET_IMAGES WHERE woksheet_id = " + id + " AND image_url = ''"
            val cursor = db?.rawQuery(selectQuery, null)
            var count = 0
            cursor?.use {
                it.moveToFirst()
                // The column is looked up by its literal expression name "COUNT()", since the
                // query gives it no alias.
                count = it.getInt(it.getColumnIndex("COUNT()"))
            }
            return count
        }

        /**
         * Child rows in every WORKSHEET_ table are keyed by the same local _id as the WORKSHEETS
         * row. Each statement runs on its own, and true is returned whenever none of them throws.
         */
        fun deleteCyrebex(context: Context?, id: Int): Boolean {
            val db = getInstance(context)?.readableDatabase
            val deleteCyrebex = "DELETE from WORKSHEETS where _id = $id"
            db?.execSQL(deleteCyrebex)
            val deleteImages = "DELETE from WORKSHEET_IMAGES where woksheet_id = $id"
            db?.execSQL(deleteImages)
            val deleteKlanten = "DELETE from WORKSHEET_KLANTEN where worksheet_id = $id"
            db?.execSQL(deleteKlanten)
            val deleteUren = "DELETE from WORKSHEET_UREN where worksheet_id = $id"
            db?.execSQL(deleteUren)
            val deleteFreefields = "DELETE from WORKSHEET_FREEFIELDS where worksheet_id = $id"
            db?.execSQL(deleteFreefields)
            val deleteMaterialen = "DELETE from WORKSHEET_MATERIALEN where worksheet_id = $id"
            db?.execSQL(deleteMaterialen)
            val deleteDocuments = "DELETE from WORKSHEET_DOCUMENTS where worksheet_id = $id"
            db?.execSQL(deleteDocuments)
            return true
        }

        fun updateWorksheetId(context: Context?, oldId: String?, newId: String?) {
            val db = getInstance(context)?.readableDatabase
            // sqlEscapeString wraps each value in single quotes and doubles any quote inside it.
            // Rows are matched on temporaryId, not on _id.
            val updateQuery =
                "UPDATE WORKSHEETS SET worksheetid = " + DatabaseUtils.sqlEscapeString(newId) + " WHERE temporaryId = " + DatabaseUtils.sqlEscapeString(
                    oldId
                )
            db?.execSQL(updateQuery)
        }

        // Update werkbonnen's worksheetid in sqlite
        fun setWorksheetId(context: Context?, databaseId: String?, cloudWorksheetId: String?) {
            val db = getInstance(context)?.readableDatabase
            // databaseId is quoted as a text literal and compared against _id.
            val updateQuery = ("UPDATE WORKSHEETS SET worksheetid = " + DatabaseUtils.sqlEscapeString(cloudWorksheetId)
                    + " WHERE _id = " + DatabaseUtils.sqlEscapeString(databaseId))
            db?.execSQL(updateQuery)
        }
    }


}
