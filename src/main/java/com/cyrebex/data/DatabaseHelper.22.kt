package com.cyrebex.data

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.CustomerContact
import com.cyrebex.objects.Note
import com.cyrebex.objects.TaskNoteItem
import com.cyrebex.objects.WorksheetHistoryRow
import org.chalup.microorm.MicroOrm

class DatabaseHelper(
    context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version) {

    companion object {

        // this is a helperfunction for updating an address
        fun updateAddress(db: SQLiteDatabase, address: CustomerAddress) {
            // Rows are keyed by debtorno plus code. If no row has that pair, nothing is updated
            // and nothing reports it. sqlEscapeString quotes each value and doubles any embedded
            // single quote.
            val sql = "UPDATE KLANT_ADDRESSES SET " +
                    "line = " + DatabaseUtils.sqlEscapeString(address.getAddress()) + ", " +
                    "postcode = " + DatabaseUtils.sqlEscapeString(address.getZipcode()) + ", " +
                    "plaats = " + DatabaseUtils.sqlEscapeString(address.getCity()) + ", " +
                    "land = " + DatabaseUtils.sqlEscapeString(address.getCountry()) + ", " +
                    "opmerking = " + DatabaseUtils.sqlEscapeString(address.getRemark()) + ", " +
                    "name = " + DatabaseUtils.sqlEscapeString(address.getName()) + ", " +
                    "latitude = " + DatabaseUtils.sqlEscapeString(address.getLatitude()) + ", " +
                    "longitude = " + DatabaseUtils.sqlEscapeString(address.getLongitude()) + ", " +
                    "local_address = " + DatabaseUtils.sqlEscapeString(if (address.isLocalAddress)"1"else"0") +
                    " WHERE debtorno = " + DatabaseUtils.sqlEscapeString(address.getDebtorNo()) + " AND code = " + DatabaseUtils.sqlEscapeString(address.getCode())
            db.execSQL(sql)
        }

        fun addressExists(db: SQLiteDatabase, address: CustomerAddress): Boolean {
            val sql = "SELECT * FROM KLANT_ADDRESSES WHERE " +
                    "debtorno = ?" +
                    " AND code = ?"
            // Both keys are passed as bound arguments, so a null key becomes the string "null". If
            // no cursor comes back, the address counts as existing.
            return db?.rawQuery(sql, arrayOf("${address.getDebtorNo()}", "${address.getCode()}"))?.use { cursor ->
                cursor.moveToFirst()
                return cursor.count > 0
            } ?: true
        }

        fun clearNoteList(db: SQLiteDatabase?) {
            db?.execSQL("DELETE from OVERVIEWNOTES")
        }

        fun clearNoteListId(context: Context?, id: Int) {
            val db = getInstance(context)?.getReadableDatabase()
            // id is an Int, so the interpolated value can only hold digits and a sign.
            val sql = "DELETE from OVERVIEWNOTES where _id = $id"
            db?.execSQL(sql)
        }


        /**
         * debtorno is the key and is never changed here. Every other listed column is overwritten,
         * including with empty values.
         */
        fun updateKlant(db: SQLiteDatabase, client: CustomerClient) {
            val sql = "UPDATE KLANTEN SET naam = " + DatabaseUtils.sqlEscapeString(client.getName()) + ", " +
                    "staat = " + DatabaseUtils.sqlEscapeString(client.getStreet()) + ", " +
                    "straatnr = " + DatabaseUtils.sqlEscapeString(client.getStreetno()) + ", " +
                    "postcode = " + DatabaseUtils.sqlEscapeString(client.getZip()) + ", " +
                    "plaats = " + DatabaseUtils.sqlEscapeString(client.getCity()) + ", " +
                    "telefoon = " + DatabaseUtils.sqlEscapeString(client.getPhone()) + ", " +
                    "email = " + DatabaseUtils.sqlEscapeString(client.getEmail()) + ", " +
                    "mailto = " + DatabaseUtils.sqlEscapeString(client.getWerkbonmailto()) + ", " +
                    "opmerking = " + DatabaseUtils.sqlEscapeString(client.getExtra()) + ", " +
                    "contactpersoon = " + DatabaseUtils.sqlEscapeString(client.getContact()) + ", " +
                    "latitude = " + DatabaseUtils.sqlEscapeString(client.getLatitude()) + ", " +
                    "longitude = " + DatabaseUtils.sqlEscapeString(client.getLongitude()) + ", " +
                    "opdrachtgever = " + DatabaseUtils.sqlEscapeString(client.getInvoiceDebtorNr()) + ", " +
                    "kvk = " + DatabaseUtils.sqlEscapeString(client.getKvkNumber()) + ", " +
                    "vatNumber = " + DatabaseUtils.sqlEscapeString(client.getVatNumber()) + ", " +
                    "mobile = " + DatabaseUtils.sqlEscapeString(client.getMobile()) + ", " +
                    "status = " + DatabaseUtils.sqlEscapeString(client.getStatus()) +

                    " WHERE debtorno = " + DatabaseUtils.sqlEscapeString(client.getDebtorno())
            db.execSQL(sql)
        }


        // get the number of contacts in a database
        fun getContactCount(context: Context?, debtorNo: String?): Int {
            val db = getInstance(context)?.getReadableDatabase()
            // The result column is named after the expression text "COUNT()", which the
            // getColumnIndex lookup below relies on. Adding an alias or changing the expression
            // breaks that lookup.
            val sql = "SELECT  COUNT() FROM " +
                    "KLANT_CONTACT WHERE debtorno = " + DatabaseUtils.sqlEscapeString(debtorNo)
            // If getInstance yields no database, the count is 0.
            return db?.rawQuery(sql, null)?.use { cursor ->
                cursor.moveToFirst()
                cursor.getInt(cursor.getColumnIndex("COUNT()"))
            } ?: 0
        }

        // get the number of addresses in a database
        fun getAddressCount(context: Context?, debtorNo: String?): Int {
            val db = getInstance(context)?.getReadableDatabase()
            val sql = "SELECT  COUNT() FROM " +
                    "KLANT_ADDRESSES WHERE debtorno = " + DatabaseUtils.sqlEscapeString(
                debtorNo
            )
            val cursor = db?.rawQuery(sql, null)
            cursor?.moveToFirst()
            val count = cursor?.use { it.getInt(it.getColumnIndex("COUNT()")) } ?: 0
            return count
        }

        //check if a customerContact exists
        fun contactExists(db: SQLiteDatabase, contact: CustomerContact): Boolean {
            val sql = ("SELECT * FROM KLANT_CONTACT WHERE " +
                    "debtorno = " + DatabaseUtils.sqlEscapeString(contact.getDebtorNo()) +
                    " AND code = " + DatabaseUtils.sqlEscapeString(contact.getCode()))
            val cursor = db.rawQuery(sql, null)
            cursor.moveToFirst()
            val count = cursor.count
            return count > 0
        }

        /**
         * The query selects one worksheet by _id. Its customer row must have klanttype 'klant'.
         * With limit 1, the loop sets fields at most once; with no match, an empty
         * WorksheetHistoryRow is returned.
         */
        fun DatabaseToWorksheetRowNeww(context: Context?, id: Int): WorksheetHistoryRow {
            val realValues = WorksheetHistoryRow()
            val db = getInstance(context)?.getReadableDatabase()

            val queryWirHeaders = "SELECT work._id, " +
                    "work.worksheetid, " +
                    "work.temporaryId, " +
                    "work.workDate, " +
                    "work.workTime, " +
                    "klant.naam, " +
                    "klant.plaats, " +
                    "work.workcompleted, " +
                    "work.status " +
                    "FROM  WORKSHEETS work, " +
                    "WORKSHEET_KLANTEN klant " +
                    "WHERE  " + "work._id = " + id + " " +
                    "AND work._id = klant.worksheet_id " +
                    "AND klant.klanttype = 'klant' " +
                    "AND strftime('%d-%m-%Y %H:%i', work.workDate)  > strftime('%d-%m-%Y %H:%i', 'now') limit 1"
            db?.rawQuery(queryWirHeaders, null)?.use { test ->
                while (test.moveToNext()) {
                    realValues.setDatabaseId(test.getString(test.getColumnIndex("_id")))
                    realValues.setWorksheet_id(test.getString(test.getColumnIndex("worksheetid")))
                    realValues.setWorksheetTempId(test.getString(test.getColumnIndex("temporaryId")))
                    realValues.setWorkDate(test.getString(test.getColumnIndex("workDate")))
                    realValues.setWorkTime(test.getString(test.getColumnIndex("workTime")))

                    // Only the exact text "JA" counts as completed. Any other value, including
                    // null, gives false.
                    realValues.setWorkcompleted(test.getString(test.getColumnIndex("workcompleted")) == "JA")

                    realValues.setStatus(test.getString(test.getColumnIndex("status")))
                }
            }
            return realValues
        }

        fun getNoteList(db: SQLiteDatabase, uOrm: MicroOrm): List<Note>? {
            db.rawQuery("SELECT * FROM OVERVIEWNOTES", null).use { cursor ->
                cursor.moveToFirst()
                // An empty table gives null, not an empty list, so callers must check for null.
                if (cursor.count <= 0) {
                    return null
                }
                return uOrm.listFromCursor<Note>(cursor, Note::class.java)
            }
        }


        /**
         * Returns the local _id of the first row with this overviewNoteId, or -1 when none is
         * found or no database is available.
         */
        fun getNoteById(context: Context?, noteId: String): Int {
            var noteDbId = -1
            val db = getInstance(context)?.getReadableDatabase()
            val sql = "SELECT _id FROM OVERVIEWNOTES WHERE overviewNoteId = ?"
            db?.rawQuery(sql, arrayOf(noteId))?.use { cursor ->
                if (cursor.moveToNext()) {
                    val _id = cursor.getString(cursor.getColumnIndex("_id"))
                    noteDbId = Integer.parseInt(_id)
                }
            }
            return noteDbId
        }

        // get the number of customers
        fun getKlantCount(context: Context?): Int {
            val db = getInstance(context)?.getReadableDatabase()
            val sql = "SELECT  COUNT() FROM KLANTEN"
            val cursor = db?.rawQuery(sql, null)
            val count = cursor?.use {
                it.moveToFirst()
                it.getInt(it.getColumnIndex("COUNT()"))
            } ?: 0
            return count
        }

        // get the number of materials
        fun getMaterialCount(context: Context?): Int {
            val db = getInstance(context)?.getReadableDatabase()
            val sql = "SELECT COUNT() FROM MATERIAAL"
            val cursor = db?.rawQuery(sql, null)
            val count = cursor?.use {
                it.moveToFirst()
                it.getInt(it.getColumnIndex("COUNT()"))
            } ?: 0
            return count
        }


        /**
         * Returns the new row id, or -1 if the insert fails.
         */
        fun addOverviewNote(db: SQLiteDatabase, overviewNote: TaskNoteItem): Long {
            val cv = ContentValues()
            cv.put("overviewNoteId", overviewNote.esh_id)
            cv.put("customerId", overviewNote.esh_cus_id)
            cv.put("employeeNumber", overviewNote.esh_emp_nr)
            cv.put("hourTypeCode", overviewNote.esh_hrt_code)
            cv.put("startDateTime", overviewNote.esh_start)
            cv.put("endDateTime", overviewNote.esh_end)
            cv.put("description", overviewNote.esh_description)
            cv.put("approved", overviewNote.esh_approved)
            cv.put("color", overviewNote.esh_color)
            cv.put("allDay", overviewNote.esh_allday)
            cv.put("isNote", overviewNote.esh_isnote)
            cv.put("modifiedDateTime", overviewNote.esh_date_modified)
            cv.put("deletedAt", overviewNote.deleted_at)

            return db.insert("OVERVIEWNOTES", null, cv)
        }

        fun updateOverviewNote(db: SQLiteDatabase, overviewNote: TaskNoteItem) {
            // overviewNoteId is the match key and is left unchanged. All other note fields are
            // replaced.
            val sql = "UPDATE OVERVIEWNOTES SET" +
                    " customerId = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_cus_id) + ", " +
                    "employeeNumber = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_emp_nr) + ", " +
                    "hourTypeCode = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_hrt_code) + ", " +
                    "startDateTime = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_start) + ", " +
                    "endDateTime = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_end) + ", " +
                    "description = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_description) + ", " +
                    "approved = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_approved) + ", " +
                    "color = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_color) + ", " +
                    "allDay = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_allday) + ", " +
                    "isNote = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_isnote) + ", " +
                    "modifiedDateTime = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_date_modified) + ", " +
                    "deletedAt = " + DatabaseUtils.sqlEscapeString(overviewNote.deleted_at) +
                    " WHERE overviewNoteId = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_id)
            db.execSQL(sql)
        }

        fun checkOverviewNoteExists(db: SQLiteDatabase, overviewNote: TaskNoteItem): Boolean {
            // The match needs overviewNoteId, customerId and employeeNumber together. A note whose
            // customer or employee has changed is reported as absent here.
            val sql = "SELECT * FROM OVERVIEWNOTES WHERE" +
                    " overviewNoteId = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_id) + " AND " +
                    "customerId = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_cus_id) + " AND " +
                    "employeeNumber = " + DatabaseUtils.sqlEscapeString(overviewNote.esh_emp_nr)
            val cursor = db.rawQuery(sql, null)
            cursor.moveToFirst()
            val count = cursor.count
            return count > 0
        }

        fun updateContact(db: SQLiteDatabase, contact: CustomerContact) {
            // The name column is "naame", the same column getCustomerContact reads. Both must
            // change together.
            val sql = "UPDATE KLANT_CONTACT SET naame = " + DatabaseUtils.sqlEscapeString(contact.getName()) + ", " +
                    "telefoon = " + DatabaseUtils.sqlEscapeString(contact.getPhone()) + ", " +
                    "email = " + DatabaseUtils.sqlEscapeString(contact.getEmail()) +
                    " WHERE debtorno = " + DatabaseUtils.sqlEscapeString(contact.getDebtorNo()) + " AND code = " + DatabaseUtils.sqlEscapeString(contact.getCode())
            db.execSQL(sql)
        }

        fun getCustomerContact(context: Context?, code: String?): CustomerContact? {
            val db = getInstance(context)?.getReadableDatabase()
            // The match is on code alone, not debtorno. If codes repeat across debtors, only the
            // first row returned is used.
            val query = "SELECT * FROM KLANT_CONTACT WHERE code = " + DatabaseUtils.sqlEscapeString(
                code
            )
            db?.rawQuery(query, null)?.use { cursor ->
                if (cursor.moveToNext()) {
                    // The empty strings are placeholders; each field is overwritten from the
                    // cursor below.
                    val contact: CustomerContact = CustomerContact("", "", "", "", "")
                    contact.setCode(
                        cursor.getString(
                            cursor.getColumnIndex("code")
                        )
                    )

                    contact.setDebtorNo(
                        cursor.getString(
                            cursor.getColumnIndex("debtorno")
                        )
                    )
                    contact.setName(
                        cursor.getString(
                            cursor.getColumnIndex("naame")
                        )
                    )
                    contact.setPhone(
                        cursor.getString(
                            cursor.getColumnIndex("telefoon")
                        )
                    )
                    contact.setEmail(
                        cursor.getString(
                            cursor.getColumnIndex("email")
                        )
                    )
                    return contact
                }
            }
            // Null means no contact has this code, or no database was available.
            return null
        }
    }
}
