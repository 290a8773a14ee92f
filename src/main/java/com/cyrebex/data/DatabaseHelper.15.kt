package com.cyrebex.data

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.cyrebex.adapters.UrenListItem
import com.cyrebex.objects.Worksheet

class DatabaseHelper : SQLiteOpenHelper {

    companion object {
        private var instance: DatabaseHelper? = null

        // Without a usable database the work order counts as already present.
        fun workorderExists(context: Context?, worksheet: Worksheet?): Boolean {
            // A null worksheet is never reported as present.
            if (worksheet !== null) {
                val instance = getInstance(context)
                val db = instance?.readableDatabase
                val cursor: Cursor? = db?.rawQuery(
                    "SELECT * FROM WORKSHEETS WHERE (worksheetid = " + DatabaseUtils.sqlEscapeString(
                        worksheet.worksheetId
                    ) + " " +
                            "OR temporaryId = " + DatabaseUtils.sqlEscapeString(worksheet.tempId) + ") " +
                            "AND orderNr = " + DatabaseUtils.sqlEscapeString(worksheet.orderNr) + " " +
                            "AND worksheetOwner = " + DatabaseUtils.sqlEscapeString(worksheet.worksheetOwner) + " " +
                            "AND workDate = " + DatabaseUtils.sqlEscapeString(worksheet.workDate) + " " +
                            "AND workTime = " + DatabaseUtils.sqlEscapeString(worksheet.workTime) + " " +
                            "AND workEndDate = " + DatabaseUtils.sqlEscapeString(worksheet.workEndDate) + " " +
                            "AND workEndTime = " + DatabaseUtils.sqlEscapeString(worksheet.workEndTime) + " " +
                            "AND shadowWorkDate = " + DatabaseUtils.sqlEscapeString(worksheet.shadowWorkDate) + " " +
                            "AND shadowWorkTime = " + DatabaseUtils.sqlEscapeString(worksheet.shadowWorkTime) + " " +
                            "AND shadowWorkEndDate = " + DatabaseUtils.sqlEscapeString(worksheet.shadowWorkEndDate) + " " +
                            "AND shadowWorkEndTime = " + DatabaseUtils.sqlEscapeString(worksheet.shadowWorkEndTime) + " " +
                            "AND typeOfWork = " + DatabaseUtils.sqlEscapeString(worksheet.typeOfWork) +
                            "", null)
                // use closes the cursor before the count is compared. A row counts as a match only
                // when worksheetId or tempId agrees and every other listed field is equal too, so
                // a change in any one field makes the work order read as new.
                if (cursor != null && cursor.use { cursor.moveToFirst()
                                cursor.count } <= 0) {
                    return false
                }
                return true
            }
            return false
        }

        // Without a usable database the hour counts as already present.
        fun checkHourExisted(context: Context?, uur: UrenListItem, worksheetDbId: String): Boolean {
            val instance = getInstance(context)
            val db = instance?.readableDatabase
            // The worksheet id is bound through the ? argument. Every other value is quoted with
            // sqlEscapeString, and a null visible or billable is compared as an empty string.
            val cursor: Cursor? = db?.rawQuery("SELECT * FROM WORKSHEET_UREN WHERE worksheet_id = ? AND BeginTime = " + DatabaseUtils.sqlEscapeString(
                uur.beginCalField) + " AND WorkDate = " + DatabaseUtils.sqlEscapeString(
                uur.datumCalField) + " AND BeginTime = " + DatabaseUtils.sqlEscapeString(
                uur.beginCalField) + " AND TotalTime = " + DatabaseUtils.sqlEscapeString(
                uur.totaal) + " AND WorkRemark = " + DatabaseUtils.sqlEscapeString(
                uur.opmerking) + " AND EndTime = " + DatabaseUtils.sqlEscapeString(
                uur.eindCalField) + " AND ReisTijd = " + DatabaseUtils.sqlEscapeString(
                uur.distanceInKm) + " AND employeenr = " + DatabaseUtils.sqlEscapeString(
                uur.employeeNr) + " AND hourtype = " + DatabaseUtils.sqlEscapeString(uur.code) + " " + "AND pauze = " + DatabaseUtils.sqlEscapeString(
                uur.breakTime) + " AND visible = " + DatabaseUtils.sqlEscapeString(
                uur.visible ?: "") + " AND billable = " + DatabaseUtils.sqlEscapeString(
                uur.billable ?: "") + " AND objectCode = " + DatabaseUtils.sqlEscapeString(
                uur.objCode) + "", arrayOf(worksheetDbId))
            // use closes the cursor. A single matching row for this worksheet is enough to return
            // true.
            return if (cursor != null && cursor.use {
                            cursor.moveToFirst()
                            cursor.count <= 0 }) {
                false
            } else true

        }
        /**
         * This is the in-memory counterpart of checkHourExisted. It compares neither visible nor
         * billable, so two hours that differ only in those fields count as the same. An empty list
         * gives false.
         */
        fun hourItemExist(uur: UrenListItem, addedHours: List<UrenListItem>):Boolean {
            var bool = false
            Log.d("Uur bestaat", "Check")
            // The loop does not stop at the first match. The result is true if any entry matches.
            for (i in addedHours) {
                if (i.beginCalField == uur.beginCalField
                    && i.totaal == uur.totaal
                    && i.opmerking == uur.opmerking
                    && i.datumCalField == uur.datumCalField
                    && i.eindCalField == uur.eindCalField
                    && i.distanceInKm == uur.distanceInKm
                    && i.employeeNr == uur.employeeNr
                    && i.code == uur.code
                    && i.breakTime == uur.breakTime
                    && i.objCode == uur.objCode
                    && i.totaal == uur.totaal
                    ) {
                    Log.d("Uur bestaat", "wel!")
                    bool = true
                }
            }
            return bool
        }

        /**
         * This replaces the stored copy: the old rows are removed by databaseId and the worksheet
         * is written again. On return, databaseId holds the id of the new row.
         */
        fun saveWorksheet(
            context: Context?,
            status: String?,
            worksheet: Worksheet?,
            forceClear: Boolean?,
        ) {
            if (worksheet !== null) {
                // The status is set before writing so that the new row stores it.
                worksheet.status = status
                Log.d("RANDOM DELETE", worksheet.worksheet_id)

                val instance = getInstance(context)
                val db = instance?.readableDatabase
                // Every delete binds the same databaseId as its single argument.
                val idArgs = arrayOf<Any?>(worksheet.databaseId)
                val woks =
                    "DELETE FROM WORKSHEETS WHERE _id = ?"
                val mat =
                    "DELETE FROM WORKSHEET_MATERIALEN WHERE worksheet_id = ?"
                val uur = "DELETE FROM WORKSHEET_UREN WHERE worksheet_id = ?"
                val freefields =
                    "DELETE FROM WORKSHEET_FREEFIELDS WHERE worksheet_id = ?"
                val freeFieldsMaterial = "DELETE FROM MATERIAL_FREEFIELDS WHERE worksheet_id = ?"
                val customers =
                    "DELETE FROM WORKSHEET_KLANTEN WHERE worksheet_id = ?"
                val images = "DELETE FROM WORKSHEET_IMAGES WHERE woksheet_id = ?"
                val documents = "DELETE FROM WORKSHEET_DOCUMENTS WHERE worksheet_id = ?"
                // The old worksheet row and its child rows are deleted before the insert, so the
                // rewrite does not leave a second copy beside the new one.
                db?.execSQL(woks, idArgs)
                db?.execSQL(mat, idArgs)
                db?.execSQL(uur, idArgs)
                db?.execSQL(freefields, idArgs)
                db?.execSQL(freeFieldsMaterial, idArgs)
                db?.execSQL(customers, idArgs)
                db?.execSQL(images, idArgs)
                db?.execSQL(documents, idArgs)
                Log.d(
                    "VERWIJDERD v1",
                    "De bon W:" + worksheet.worksheet_id + " T: " + worksheet.temporaryId + " is verwijderd"
                )

                // Logging voor het debuggen
                worksheet.uren.forEach { ure ->
                    Log.d("EditHourDB2",
                        "id: ${ure.idd} RowId: ${ure.rowId} WorkDate: ${ure.datumCalField} StartDate: ${ure.beginCalField} EndDate: ${ure.eindCalField}")
                }

                // Opslaan van het nieuwe cyrebex
                val newDbId = WorksheetToDatabase(context, worksheet)
                Log.d("RANDOM is added", worksheet.worksheet_id)

                // Later saves delete by this value, so it must point at the row just written.
                worksheet.databaseId = newDbId.toString()
            }
        }


        /**
         * This works like saveWorksheet, but it deletes by the databaseId argument rather than
         * worksheet.databaseId, and it leaves worksheet.status unchanged.
         */
        fun saveWorksheetFromWorksheet(
            context: Context?,
            status: String?,
            forceClear: Boolean?,
            worksheet: Worksheet?,
            databaseId: Int,
        ) {
            if (worksheet !== null) {
                Log.d("RANDOM SAVE Work WS", worksheet.worksheet_id)
                val instance = getInstance(context)
                val db = instance?.readableDatabase
                // databaseId is an Int, so it enters these statements only as a number.
                val woks = "DELETE FROM WORKSHEETS WHERE _id = '$databaseId'"
                val mat = "DELETE FROM WORKSHEET_MATERIALEN WHERE worksheet_id = $databaseId"
                val uur = "DELETE FROM WORKSHEET_UREN WHERE worksheet_id = $databaseId"
                val freefields = "DELETE FROM WORKSHEET_FREEFIELDS WHERE worksheet_id = $databaseId"
                val customers = "DELETE FROM WORKSHEET_KLANTEN WHERE worksheet_id = $databaseId"
                val images = "DELETE FROM WORKSHEET_IMAGES WHERE woksheet_id = $databaseId"
                val documents = "DELETE FROM WORKSHEET_DOCUMENTS WHERE worksheet_id = $databaseId"
                db?.execSQL(woks)
                db?.execSQL(mat)
                db?.execSQL(uur)
                db?.execSQL(freefields)
                db?.execSQL(customers)
                db?.execSQL(images)
                db?.execSQL(documents)
                Log.d(
                    "VERWIJDERD",
                    "De bon W:" + worksheet.worksheet_id + " T: " + worksheet.temporaryId + " is verwijderd"
                )
                // The new row id replaces databaseId on the worksheet.
                worksheet.databaseId = WorksheetToDatabase(context, worksheet).toString()
            }
        }
    }


}
