package com.cyrebex.data

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Color
import android.util.Log
import android.widget.Toast
import com.github.tibolte.agendacalendarview.models.CalendarEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.CrashReporter
import com.cyrebex.custom.calendar.DrawableCalendarEvent
import com.cyrebex.objects.AccountAdministration
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.ObjectPart
import com.cyrebex.objects.Project
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.objects.WorksheetHistoryRow
import org.chalup.microorm.MicroOrm
import java.util.Calendar
import java.util.Date
import java.text.SimpleDateFormat

// Companion lookup helpers for overview notes, objects, materials, addresses, projects and
// worksheet rows. The members below are declared elsewhere in this class and are used here:
//   fun getInstance(context: Context?): DatabaseHelper?
//   fun getAllObjects(db: SQLiteDatabase, uOrm: MicroOrm): List<WorkorderObject>?
//   fun getMaterieel(db: SQLiteDatabase, uOrm: MicroOrm): List<WorkorderObject>?
//   fun getObject(db: SQLiteDatabase, uOrm: MicroOrm, objectCode: String?): WorkorderObject?
//   fun getAddress(db: SQLiteDatabase, uOrm: MicroOrm, addressCode: String?): CustomerAddress?
//   fun getObjectParts(db: SQLiteDatabase, uOrm: MicroOrm, objectCode: String?): List<ObjectPart>
class DatabaseHelper private constructor(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {

        private var instance: DatabaseHelper? = null

        fun getNotesToOverview(context: Context): List<CalendarEvent> {

            try {

                val administration = MainActivity.helper.activeAdministration

                val tempList = ArrayList<CalendarEvent>()

                val dbHelper = getInstance(context)

                val db = dbHelper?.readableDatabase

                val selectQuery =
                    "SELECT * FROM OVERVIEWNOTES"

                val cursor = db?.rawQuery(selectQuery, null)


                MainActivity.helper.getDefaultAgendaConfig(context)

                println(selectQuery)


                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
                val sdfTime = SimpleDateFormat("HH:mm")
                val sdfHeader = SimpleDateFormat("dd-MM-yyyy")

                cursor?.use { c ->
                    while (c.moveToNext()) {
                        try {

                            val startCal: Calendar = Calendar.getInstance()
                            val endCal: Calendar = Calendar.getInstance()


                            try {
                                // Both times use "yyyy-MM-dd HH:mm". If the start fails to parse,
                                // the end line is never reached, so both keep the current time. If
                                // only the end fails, it alone keeps the current time.
                                startCal.time = sdf.parse(c.getString(c.getColumnIndex("startDateTime"))) as Date
                                endCal.time =  sdf.parse(c.getString(c.getColumnIndex("endDateTime"))) as Date
                            }  catch (exception: Exception) {
                                // unparsable dates keep the current time
                            }



                            // These checks only test whether the column is null, not whether
                            // parsing worked. A present but unparsable value therefore shows the
                            // current time, e.g. "14:30" from the clock rather than from the row.
                            val timeStart =
                                if (c.getString(c.getColumnIndex("startDateTime")) != null) sdfTime.format(
                                    startCal.time
                                ) else ""
                            val timeEnd =
                                if (c.getString(c.getColumnIndex("endDateTime")) != null) sdfTime.format(
                                    endCal.time
                                ) else ""
                            val headerStart =
                                if (c.getString(c.getColumnIndex("startDateTime")) != null) sdfHeader.format(
                                    startCal.time
                                ) else ""
                            val headerEnd =
                                if (c.getString(c.getColumnIndex("endDateTime")) != null) sdfHeader.format(
                                    endCal.time
                                ) else ""


                            // Assigning a null column to a non-null String throws here. The same
                            // holds for color, allDay and isNote. Color.parseColor also throws on
                            // text it cannot read. The catch below then logs and skips only that
                            // row.
                            val title: String = c.getString(c.getColumnIndex("description"))

                            val cColor: String = c.getString(c.getColumnIndex("color"))

                            val aD: String = c.getString(c.getColumnIndex("allDay"))
                            // allDay is true only when the stored text is exactly "1".
                            val allDay: Boolean = aD == "1"

                            val isNoteVal: String = c.getString(c.getColumnIndex("isNote"))

                            val deletedAt: String? = c.getString(c.getColumnIndex("deletedAt"))

                            // A non-empty deletedAt marks the note as deleted. Null and "" both
                            // count as not deleted.
                            val deleted_at = if (!deletedAt.isNullOrEmpty())  c.getString(c.getColumnIndex("deletedAt")) else ""

                            // Overview notes carry no debtor or object data, so these go to the
                            // event as empty strings.
                            val debtorNo = ""
                            val debtorName = ""
                            val debtorAddress = ""
                            val debtorZip = ""
                            val debtorCity = ""
                            val objectCode = ""
                            val description = ""


                            // Only notes that are not deleted reach the overview.
                            if(deleted_at.isEmpty()) {
                                val overviewEvent = DrawableCalendarEvent(
                                    "",
                                    title,
                                    "",
                                    Color.parseColor(cColor),
                                    startCal,
                                    endCal,
                                    allDay,
                                    description,
                                    headerStart,
                                    timeStart,
                                    headerEnd,
                                    timeEnd,
                                    debtorNo,
                                    debtorName,
                                    debtorAddress,
                                    debtorZip,
                                    debtorCity,
                                    objectCode,
                                    isNoteVal,
                                    ""
                                )

                                tempList.add(overviewEvent)
                            }

                        } catch (e: Exception) {
                            Log.d("ERROR", e.message.toString())
                        }
                    }
                }

                // This writes back the administration read at the start, so any change to it made
                // during this method is replaced.
                MainActivity.helper.activeAdministration = administration

                return tempList

            }
            catch (e: Exception) {

                // Inside the companion this is the companion's simple class name, not a device
                // value.
                val deviceID = javaClass.simpleName
                val administrationID = MainActivity.helper.bedrijfsID
                val workorderID = MainActivity.edit.worksheet_id
                val authEmployee = MainActivity.helper.authEmployee

                val authEmployeeStr =  authEmployee.number + " - " + authEmployee.firstname + " " + authEmployee.lastname

                // Any failure outside the per-row catch is reported, shown as a toast, and turns
                // into an empty list.
                CrashReporter.reportCustomCrash(deviceID, administrationID, workorderID, authEmployeeStr)
                Toast.makeText(context, "CRASH DB: $e", Toast.LENGTH_LONG).show()
                return java.util.ArrayList();
            }


        }

        /**
         * Returns the company name of the first administration with this id, or "" when none
         * matches.
         */
        private fun getAdministrationName(administrationId: String?, context: Context?): String {
            val abboAdministrations: List<AccountAdministration> = MainActivity.helper.getAccountAdministrations(context)

            for (i in abboAdministrations.indices) {
                if (abboAdministrations[i].administrationId == administrationId) {
                    return abboAdministrations[i].administrationCompanyName
                }
            }
            return ""
        }

        /**
         * Parses a JSON array of object codes. Any parse or lookup failure returns "".
         */
        private fun getObjectList(objectJson: String?, context: Context?): String {

            val itemType = object : TypeToken<List<String>>() {}.type
            var objectListStr = ""

            try {
                val objectListItems: List<String> = Gson().fromJson(objectJson, itemType)

                // Each match is written as "code description, " and keeps the trailing separator,
                // e.g. ["A1"] gives "A1 Pump, ". Duplicate ids give duplicate entries.
                objectListStr = getObjectForOverviewById(objectListItems, context)
            }
            catch (e: Exception) {

            }

            return objectListStr
        }

        /**
         * Parses a JSON array of materieel codes into their descriptions joined by ", ". A failure
         * returns whatever text was built so far.
         */
        private fun getMaterieelList(objectJson: String?, context: Context?): String {

            var objectListStr = ""
            val itemType = object : TypeToken<List<String>>() {}.type



            try {
                val objectListItems: List<String> = Gson().fromJson(objectJson, itemType)


                for (i in objectListItems.indices) {
                    // The separator depends on the text built so far, not on the position. For ids
                    // [unknown, Y] the result is "descY". For [X, unknown] it is "descX, ".
                    val str = if (objectListStr == "") getMaterieelById(objectListItems[i], context) else ", " + getMaterieelById(objectListItems[i], context)
                    objectListStr += str
                }
            }
            catch (e: Exception) {

            }

            return objectListStr
        }

        fun getMaterieelById(materieelId: String, context: Context?): String {
            val dbHelper = getInstance(context)
            val db = dbHelper?.readableDatabase

            if (db != null) {
                val uOrm = MicroOrm()

                // The full materieel list is loaded on every call, so n ids load it n times.
                val materieel = getMaterieel(db, uOrm)

                // A null list throws here. getMaterieelList catches this and returns the text it
                // had built up to that point.
                for (i in materieel!!.indices) {

                    if(materieel[i].objCode == materieelId) {
                        return materieel[i].objDescription
                    }
                }
            }
            return ""
        }


        fun getObjectForOverviewById(objectList: List<String>, context: Context?): String {
            val dbHelper = getInstance(context)
            val db = dbHelper?.readableDatabase

            var objectListStr = ""

            if (db != null) {
                val uOrm = MicroOrm()

                val objects = getAllObjects(db, uOrm)

                for (j in objectList.indices) {

                    for (i in objects!!.indices) {

                        if(objects[i].objCode == objectList[j]) {

                            objectListStr += objects[i].objCode + " " + objects[i].objDescription + ", "
                        }

                    }

                }
            }
            if(objectListStr != "") {
                return objectListStr

            }
            return ""
        }


        /**
         * Returns the first object with this serial number. Returns null when none matches or
         * there is no database.
         */
        fun getObjectBySerialNr(serialNr: String, context: Context?): WorkorderObject? {
            val dbHelper = getInstance(context)
            val db = dbHelper?.readableDatabase

            if (db != null) {
                val uOrm = MicroOrm()

                val objectNew = getAllObjects(db, uOrm)

                if (objectNew != null) {
                    for (i in objectNew.indices) {

                        if(objectNew[i].objSerialnumber == serialNr) {
                            return objectNew[i]
                        }

                    }
                }
            }
            return null


        }


        fun getObjectPartsByCode(objCode: String?, context: Context?): List<ObjectPart>? {
            val dbHelper = getInstance(context)
            val db = dbHelper?.readableDatabase

            // Returns null when there is no database.
            return if (db != null) {
                val uOrm = MicroOrm()
                getObjectParts(db, uOrm, objCode)
            } else null
        }

        fun getObjectByCode(objCode: String?, context: Context?): WorkorderObject? {
            val dbHelper = getInstance(context)
            val db = dbHelper?.readableDatabase

            return if (db != null) {
                val uOrm = MicroOrm()
                getObject(db, uOrm, objCode)
            } else null
        }

        fun getAddressByCode(addressCode: String?, context: Context?): CustomerAddress? {
            val dbHelper = getInstance(context)
            val db = dbHelper?.readableDatabase

            return if (db != null) {
                val uOrm = MicroOrm()
                getAddress(db, uOrm, addressCode)
            } else null
        }

        /**
         * The first project with this code wins. Returns "" when there is none.
         */
        fun getProjectName(projectNr: String, context: Context?): String {
            val projects: List<Project> = Helper.getProjects(context)

            for (i in projects.indices) {
                if (projects[i].code == projectNr) {
                    return projects[i].name
                }
            }
            return ""
        }

        fun getProjectDescription(projectNr: String, context: Context?): String {
            val projects: List<Project> = Helper.getProjects(context)

            for (i in projects.indices) {
                if (projects[i].code == projectNr) {
                    return projects[i].description
                }
            }
            return ""
        }

        /**
         * Returns the first project with this code, or null when there is none.
         */
        fun getProject(projectNr: String, context: Context?): Project? {
            val projects: List<Project> = Helper.getProjects(context)

            for (i in projects.indices) {
                if (projects[i].code == projectNr) {
                    return projects[i]
                }
            }
            return null
        }

        /**
         * Strips one trailing copy of remove, e.g. ("A1 Pump, ", ", ") gives "A1 Pump". An empty
         * remove leaves str unchanged.
         */
        fun removeEnd(str: String, remove: String): String {
            var str = str
            if (str.isNotEmpty() && remove.isNotEmpty() && str.endsWith(remove)) {
                str = str.substring(0, str.length - remove.length)
                return str
            }
            return str
        }

        /**
         * Returns this week's 'klant' rows whose start is still ahead. A worksheet with several
         * 'klant' rows appears once per row.
         */
        fun thisWeekRows(context: Context?): List<WorksheetHistoryRow> {
            val list: MutableList<WorksheetHistoryRow> = ArrayList()

            val dbHelper = getInstance(context)
            val db = dbHelper?.readableDatabase


            // workDate is read as "dd-MM-yyyy". substr 7,4 is the year, 4,2 the month and 1,2 the
            // day, rebuilt as "yyyy-MM-dd". Text that does not fit gives NULL from strftime, and
            // NULL fails both filters, so such rows are dropped. %Y%W joins the year with a
            // Monday-based week number, so the same week number in another year does not match.
            val sqlQuery = "SELECT " +
                    "  work._id, " +
                    "work.worksheetid, " +
                    "work.temporaryId, " +
                    "work.externProjectNr, " +
                    "work.projectNr, " +
                    "work.workDate, " +
                    "work.workTime, " +
                    "work.status , " +
                    "work.workcompleted, " +
                    "klant.contactpersoon, " +
                    "klant.debtorno, " +
                    "klant.email, " +
                    "klant.mailto, " +
                    "klant.naam, " +
                    "klant.opmerking, " +
                    "klant.plaats, " +
                    "klant.postcode, " +
                    "klant.staat, " +
                    "klant.straatnr, " +
                    "klant.telefoon " +
                    "FROM  WORKSHEETS work, WORKSHEET_KLANTEN klant " +
                    "WHERE  work._id = klant.worksheet_id " +

                    // deze week


                    "AND klant.klanttype = 'klant' " +
                    "AND strftime('%Y%W',strftime('%Y-%m-%d', substr(workDate, 7, 4)|| '-' || substr( work.workDate, 4, 2)|| '-' ||substr( work.workDate, 1, 2) )) = strftime('%Y%W',  'now') " +


                    // Alleen de nog niet verstreken worksheets
                    "AND CAST(strftime('%s',strftime('%Y-%m-%d %H:%M', substr(workDate, 7, 4)|| '-' || substr( work.workDate, 4, 2)|| '-' ||substr( work.workDate, 1, 2) || ' ' || workTime)) as INT) > CAST(strftime('%s', 'now') as INT) "


            // Rows come back ordered by their start moment, the earliest first.
            val query0 = sqlQuery + " ORDER BY CAST(strftime('%s',strftime('%Y-%m-%d %H:%M', substr(workDate, 7, 4)|| '-' || substr( work.workDate, 4, 2)|| '-' ||substr( work.workDate, 1, 2) || ' ' || workTime)) as INT) ASC  "

            val query1: Cursor? = db?.rawQuery(query0, null)

                query1?.use { c ->
                    while (c.moveToNext()) {
                        val row = WorksheetHistoryRow()
                        row.databaseId = c.getString(c.getColumnIndex("_id"))
                        row.worksheet_id = c.getString(c.getColumnIndex("worksheetid"))
                        row.worksheetTempId = c.getString(c.getColumnIndex("temporaryId"))
                        row.name = c.getString(c.getColumnIndex("naam"))
                        row.city = c.getString(c.getColumnIndex("plaats"))
                        row.street = c.getString(c.getColumnIndex("staat"))
                        row.zip = c.getString(c.getColumnIndex("postcode"))
                        row.streetno = c.getString(c.getColumnIndex("straatnr"))
                        row.workDate = c.getString(c.getColumnIndex("workDate"))
                        row.workTime = c.getString(c.getColumnIndex("workTime"))
                        // Completion is true only for the exact text "JA".
                        row.workcompleted = c.getString(c.getColumnIndex("workcompleted")) == "JA"
                            row.status = c.getString(c.getColumnIndex("status"))
                        list.add(row)
                    }
                }

            return list
        }


        fun getCustomerAddress(context: Context?, code: String?): CustomerAddress? {
            val dbHelper = getInstance(context)
            val db = dbHelper?.readableDatabase


            if (code != null) {
                // sqlEscapeString wraps the code in quotes and escapes embedded quotes, so the
                // code is matched as one text literal.
                return db?.rawQuery("SELECT * FROM KLANT_ADDRESSES WHERE code = "
                        + DatabaseUtils.sqlEscapeString(code), null)?.use { cursor ->

                    var customerAddress: CustomerAddress? = null


                    // Only the first matching row is used. No match leaves customerAddress null.
                    if (cursor.moveToNext()) {


                        val codeVal: String? = cursor.getString(cursor.getColumnIndex("code"))
                        val debtorNoVal: String? = cursor.getString(cursor.getColumnIndex("debtorno"))
                        val lineVal: String? = cursor.getString(cursor.getColumnIndex("line"))
                        val postCodeVal: String? = cursor.getString(cursor.getColumnIndex("postcode"))
                        val cityVal: String? = cursor.getString(cursor.getColumnIndex("plaats"))
                        val nameVal: String? = cursor.getString(cursor.getColumnIndex("name"))


                        customerAddress = CustomerAddress()

                        customerAddress.code = codeVal
                        customerAddress.debtorNo = debtorNoVal
                        customerAddress.address = lineVal
                        customerAddress.zipcode = postCodeVal
                        customerAddress.city = cityVal
                        customerAddress.name = nameVal
                    }

                    // This returns from getCustomerAddress itself, and use still closes the cursor
                    // first.
                    return customerAddress

                }

            }
            // This is reached when code is null. A missing database also yields null through the
            // safe call above.
            return null

        }
    }
}
