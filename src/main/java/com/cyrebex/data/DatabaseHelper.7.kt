package com.cyrebex.data

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cyrebex.activities.MainActivity
import com.cyrebex.objects.Category
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.CustomerContact
import com.cyrebex.objects.WarehouseStock
import com.cyrebex.objects.WorksheetHistoryRow

/**
 * Raising this version number makes SQLiteOpenHelper upgrade databases that were created with a
 * lower one.
 */
class DatabaseHelper(private val context: Context?, name: String = DATABASE_NAME) : SQLiteOpenHelper(context, name, null, 71) {

    fun updateTo58(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEETS", "changeEmployeeNr", " TEXT")
    }

    fun updateTo59(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEETS", "receivers", " TEXT")
    }

    fun updateTo60(db: SQLiteDatabase) {
        safeAddColumn(db, "MATERIAAL", "visibilityIndication", " TEXT")
        safeAddColumn(db, "MATERIAAL", "isBillable", " TEXT")
        safeAddColumn(db, "MATERIAAL", "isNote", " TEXT")
        safeAddColumn(db, "MATERIAAL", "materialOrder", " TEXT")
        safeAddColumn(db, "MATERIAAL", "isInternal", " TEXT")

        safeAddColumn(db, "WORKSHEET_MATERIALEN", "visibilityIndication", " TEXT")
        safeAddColumn(db, "WORKSHEET_MATERIALEN", "isBillable", " TEXT")
        safeAddColumn(db, "WORKSHEET_MATERIALEN", "isNote", " TEXT")
        safeAddColumn(db, "WORKSHEET_MATERIALEN", "materialOrder", " TEXT")
        safeAddColumn(db, "WORKSHEET_MATERIALEN", "isInternal", " TEXT")
    }

    fun updateTo61(db: SQLiteDatabase) {
        // CREATE TABLE IF NOT EXISTS plus the swallowed exception keep this step harmless when the
        // table already exists.
        try {
            // _id describes the material_freefields for material_id x, with standard fields .. freefields
            var sql = "CREATE TABLE IF NOT EXISTS MATERIAL_FREEFIELDS("
            sql += "_id INTEGER PRIMARY KEY,"
            sql += "worksheet_id INTEGER," // to know the original worksheet id for this material
            sql += "material_id INTEGER," // to know which material this freefield-set is linked to
            sql += "freefield1 TEXT,"
            sql += "freefield2 TEXT,"
            sql += "freefield3 TEXT,"
            sql += "freefield4 TEXT,"
            sql += "freefield5 TEXT,"

            sql += "freefield6 TEXT,"
            sql += "freefield7 TEXT,"
            sql += "freefield8 TEXT,"
            sql += "freefield9 TEXT,"
            sql += "freefield10 TEXT,"
            sql += "freefield11 TEXT,"
            sql += "freefield12 TEXT,"

            sql += "freefield13 TEXT,"
            sql += "freefield14 TEXT,"
            sql += "freefield15 TEXT,"
            sql += "freefield16 TEXT,"
            sql += "freefield17 TEXT,"
            sql += "freefield18 TEXT,"
            sql += "freefield19 TEXT,"
            sql += "freefield20 TEXT,"

            sql += "freefield21 TEXT,"
            sql += "freefield22 TEXT,"
            sql += "freefield23 TEXT,"
            sql += "freefield24 TEXT,"
            sql += "freefield25 TEXT,"
            sql += "freefield26 TEXT,"
            sql += "freefield27 TEXT,"
            sql += "freefield28 TEXT,"
            sql += "freefield29 TEXT,"
            sql += "freefield30 TEXT,"

            sql += "freefield31 TEXT,"
            sql += "freefield32 TEXT,"
            sql += "freefield33 TEXT,"
            sql += "freefield34 TEXT,"
            sql += "freefield35 TEXT,"
            sql += "freefield36 TEXT,"
            sql += "freefield37 TEXT,"
            sql += "freefield38 TEXT,"
            sql += "freefield39 TEXT,"
            sql += "freefield40 TEXT,"

            sql += "freefield41 TEXT,"
            sql += "freefield42 TEXT,"
            sql += "freefield43 TEXT,"
            sql += "freefield44 TEXT,"
            sql += "freefield45 TEXT,"
            sql += "freefield46 TEXT,"
            sql += "freefield47 TEXT,"
            sql += "freefield48 TEXT,"
            sql += "freefield49 TEXT,"
            sql += "freefield50 TEXT"
            sql += ")"

            db.execSQL(sql)
        } catch (ex: Exception) {

        }
    }

    fun updateTo62(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEETS", "administration", " TEXT")
    }

    fun updateTo63(db: SQLiteDatabase) {
        safeAddColumn(db, "KLANTEN", "kvk", " TEXT")
        safeAddColumn(db, "KLANTEN", "vatNumber", " TEXT")
        safeAddColumn(db, "KLANTEN", "accountmanager", " TEXT")
        safeAddColumn(db, "KLANTEN", "mobile", " TEXT")
        safeAddColumn(db, "KLANTEN", "status", " TEXT")
    }

    fun updateTo64(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEETS", "shadowWorkDate", " TEXT")
        safeAddColumn(db, "WORKSHEETS", "shadowWorkTime", " TEXT")
        safeAddColumn(db, "WORKSHEETS", "shadowWorkEndDate", " TEXT")
        safeAddColumn(db, "WORKSHEETS", "shadowWorkEndTime", " TEXT")
    }

    fun updateTo65(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEET_DOCUMENTS", "uri", " TEXT")
    }

    fun updateTo66(db: SQLiteDatabase) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS OVERVIEWNOTES(_id INTEGER PRIMARY KEY," +
                    "overviewNoteId TEXT," +
                    "customerId TEXT," +
                    "employeeNumber TEXT, " +
                    "hourTypeCode TEXT, " +
                    "startDateTime TEXT, " +
                    "endDateTime TEXT, " +
                    "description TEXT, " +
                    "approved TEXT, " +
                    "color TEXT, " +
                    "allDay TEXT,"  +
                    "isNote TEXT," +
                    "modifiedDateTime TEXT,"  +
                    "deletedAt TEXT"  +
                    ")")
        } catch (ex: Exception) {

        }
    }

    fun updateTo67(db: SQLiteDatabase) {
        // Tables created by updateTo66 already carry deletedAt. On those tables this ALTER fails,
        // and safeAddColumn ignores the failure.
        safeAddColumn(db, "OVERVIEWNOTES", "deletedAt", " TEXT")
    }

    fun updateTo68(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEET_DOCUMENTS", "data", " TEXT")
    }


    fun updateTo69(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEET_DOCUMENTS", "data64", " BLOB")
    }

    fun updateTo70(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEET_MATERIALEN", "orignalPrice", " TEXT")
    }

    fun updateTo71(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEET_UREN", "visible", " TEXT")
        safeAddColumn(db, "WORKSHEET_UREN", "billable", " TEXT")
    }

    private fun safeExecSql(db: SQLiteDatabase, query: String) {
        try {
            db.execSQL(query)
        } catch (ex: Exception) {
            ex.printStackTrace()
            println(" Error safeExecSql $query")
        }
    }

    /**
     * Adding a column that already exists makes ALTER TABLE fail. The failure is swallowed, so
     * every upgrade step can run again on a database that already has the column.
     */
    private fun safeAddColumn(db: SQLiteDatabase, table: String, column: String, type: String) {
        try {
            db.execSQL("ALTER TABLE $table ADD $column $type")
        } catch (TableAlready: Exception) {
        }
    }

    fun updateTo14(db: SQLiteDatabase?) {}

    companion object {
        private var instance: DatabaseHelper? = null
        /**
         * This is evaluated once, when the companion is first loaded, and only serves as the
         * constructor's default name.
         */
        private var DATABASE_NAME = if (MainActivity.helper != null && MainActivity.helper.activeAdministration != null && MainActivity.helper.activeAdministration != "") "outsmart-" + MainActivity.helper.activeAdministration else "cyrebex"

        @Synchronized
        fun getInstance(context: Context?): DatabaseHelper? {
            if (instance == null) {
                instance = DatabaseHelper(context, osDatabaseName())
                // else, nothing, keep instance
            }
            return instance
        }

        fun osDatabaseName(): String {
            // An administration "X1" gives "outsmart-X1". A null or empty administration, or a
            // null helper, gives "cyrebex".
            return if (MainActivity.helper != null && MainActivity.helper.activeAdministration != null && MainActivity.helper.activeAdministration != "") "outsmart-" + MainActivity.helper.activeAdministration else "cyrebex"
        }

        /**
         * Closing before dropping the reference lets the next getInstance open the file named by
         * the administration active at that moment.
         */
        fun unsetInstance() {
            // close the current one if needed
            instance?.close()
            instance = null
        }

        /**
         * getInstance builds the helper on its first call here, so onFinish receives that same new
         * instance.
         */
        fun switchDatabase(context: Context?, onFinish: ((helper: DatabaseHelper?) -> Unit)? = null) {
            unsetInstance()
            getInstance(context)
            onFinish?.invoke(getInstance(context))
        }

        fun doesDatabaseExist(context: Context, dbName: String): Boolean {
            return context.getDatabasePath(dbName).exists()
        }

        /**
         * Opening the helper first forces the old database to be created or upgraded before its
         * file is moved. The open handle is closed before renaming so the file is not held while
         * it moves.
         */
        fun checkAndRenameDatabase(context: Context, oldName: String, newName: String) {
            // get access to old version of db, so we force it to be initalised, before renaming
            val instance = DatabaseHelper.getInstance(context)
            val db = instance?.readableDatabase

            val oldDbFile = context.getDatabasePath(oldName)
            // The rollback journal is moved with the database file so that an unfinished
            // transaction stays paired with its database under the new name.
            val oldDbFileJournal = context.getDatabasePath(oldName + "-journal")
            if (oldDbFile.exists() || oldDbFileJournal.exists() ) {
                db?.close()
                val newDbFile = context.getDatabasePath(newName)
                val newDbFileJournal = context.getDatabasePath(newName + "-journal")
                if (oldDbFile.exists()) {
                    // Any database already under the new name is discarded, and the old file takes
                    // its place.
                    if (newDbFile.exists()) {
                        newDbFile.delete()
                    }
                    oldDbFile.renameTo(newDbFile)
                }
                if (oldDbFileJournal.exists()) {
                    if (newDbFileJournal.exists()) {
                        newDbFileJournal.delete()
                    }
                    oldDbFileJournal.renameTo(newDbFileJournal)
                }
                DatabaseHelper.DATABASE_NAME = newName
            }
        }

        fun clearObjecten(db: SQLiteDatabase) {
            db.execSQL("DELETE FROM OBJECTEN")
        }


        fun getAdresses(context: Context?, debtorNo: String?): ArrayList<CustomerAddress> {
            return getAdresses(context, debtorNo, null)
        }

        fun getArticleStock(context: Context?, articleCode: String, warehouseCode: String?): WarehouseStock? {
            val instance = getInstance(context)
            val db = instance?.readableDatabase
            var selectquery: String
            // Single quotes are doubled inside the SQL literal, so "AB'1" becomes 'AB''1'. Without
            // a warehouseCode, a row from any warehouse may match.
            selectquery = if (warehouseCode != null) {
                "SELECT * FROM WAREHOUSE_STOCK WHERE articleCode = " + "'" + articleCode.replace("'", "''") + "'" + " AND warehouseCode = '" + warehouseCode.replace("'", "''") + "'"
            } else {
                "SELECT * FROM WAREHOUSE_STOCK WHERE articleCode = " + "'" + articleCode.replace("'", "''") + "'"
            }
            val cursor: Cursor? = db?.rawQuery(selectquery, null)
            if (cursor != null) {
                cursor.use { cursor ->
                    if (cursor.moveToNext()) {
                        val row = WarehouseStock()
                        row.stockId = cursor.getString(cursor.getColumnIndex("warehouseStockId"))
                        row.stockCusId = cursor.getString(cursor.getColumnIndex("customerId"))
                        row.articleCode = cursor.getString(cursor.getColumnIndex("articleCode"))
                        row.articleDescription = cursor.getString(cursor.getColumnIndex("articleDescription"))
                        row.warehouseCode = cursor.getString(cursor.getColumnIndex("warehouseCode"))
                        row.warehouseDescription = cursor.getString(cursor.getColumnIndex("warehouseDescription"))
                        row.maximumAmount = cursor.getString(cursor.getColumnIndex("maximumAmount"))
                        row.orderAmount = cursor.getString(cursor.getColumnIndex("orderAmount"))
                        row.currentAmount = cursor.getString(cursor.getColumnIndex("currentAmount"))
                        row.optimalAmount = cursor.getString(cursor.getColumnIndex("optimalAmount"))
                        return row
                    }
                }
            }
            return null
        }

        fun getCategory(context: Context?, catCode: String): Category? {
            val instance = getInstance(context)
            val db = instance?.readableDatabase
            val selectquery = "SELECT * FROM wba_cat_category WHERE cat_code = " + "'" + catCode.replace("'", "''") + "'"
            val cursor: Cursor? = db?.rawQuery(selectquery, null)
            if (cursor != null) {
                cursor.use { cursor ->
                    if (cursor.moveToNext()) {
                        return getCategory(cursor)
                    }
                }
            }
            return null
        }

        /**
         * The cursor must contain all four columns. getColumnIndex returns -1 for a missing
         * column, and getString then throws.
         */
        fun getCategory(cursor: Cursor): Category {
            val category = Category()
            category.cat_cat_code = cursor.getString(cursor.getColumnIndex("cat_cat_code"))
            category.cat_code = cursor.getString(cursor.getColumnIndex("cat_code"))
            category.cat_image = cursor.getString(cursor.getColumnIndex("cat_image"))
            category.cat_name = cursor.getString(cursor.getColumnIndex("cat_name"))
            return category
        }


        fun getContacts(context: Context?, debtorNo: String?): ArrayList<CustomerContact>? {
            var customerContacts: ArrayList<CustomerContact>? = null
            val instance = getInstance(context)
            val db = instance?.readableDatabase
            // sqlEscapeString both quotes the value and doubles any single quotes inside it.
            val selectquery = "SELECT * FROM KLANT_CONTACT WHERE debtorno = " + DatabaseUtils.sqlEscapeString(debtorNo)
            val cursor: Cursor? = db?.rawQuery(selectquery, null)
            if (cursor != null) {
                cursor.use { cursor ->
                    if (cursor.count == 0) {
                        return customerContacts
                    }
                    // The list is presized to the row count, because every row is added.
                    customerContacts = ArrayList(cursor.count)
                    while (cursor.moveToNext()) {
                        val row = CustomerContact(
                                cursor.getString(cursor.getColumnIndex("debtorno")),
                                cursor.getString(cursor.getColumnIndex("code")),
                                cursor.getString(cursor.getColumnIndex("naame")),
                                cursor.getString(cursor.getColumnIndex("telefoon")),
                                cursor.getString(cursor.getColumnIndex("email"))
                        )
                        customerContacts!!.add(row)
                    }
                }
            }
            return customerContacts
        }

        fun getAdressesToday(context: Context?): List<WorksheetHistoryRow?> {
            val resultList: MutableList<WorksheetHistoryRow?> = ArrayList()
            val instance = getInstance(context)
            val db = instance?.readableDatabase
            var selectquery = "SELECT  "
            selectquery += " work._id,"
            selectquery += " work.worksheetid,"
            selectquery += " work.temporaryId,"
            selectquery += " work.changeEmployeeNr,"
            selectquery += " work.receivers,"
            selectquery += " work.externProjectNr,"
            selectquery += " work.projectNr,"
            selectquery += " work.workDate,"
            selectquery += " work.workTime,"
            selectquery += " work.status ,"
            selectquery += " work.workcompleted,"
            selectquery += " klant.contactpersoon,"
            selectquery += " klant.debtorno,"
            selectquery += " klant.email,"
            selectquery += " klant.mailto,"
            selectquery += " klant.naam,"
            selectquery += " klant.opmerking,"
            selectquery += " klant.plaats,"
            selectquery += " klant.postcode,"
            selectquery += " klant.staat,"
            selectquery += " klant.straatnr,"
            selectquery += " klant.telefoon"
            // The comma join is an inner join. Worksheets without a 'klant' customer row are left
            // out, and a worksheet with several such rows appears once per row.
            selectquery += " FROM  WORKSHEETS work, "
            selectquery += "WORKSHEET_KLANTEN klant WHERE "
            selectquery += "work._id = klant.worksheet_id "
            selectquery += "AND klant.klanttype = 'klant' "
            // SQLite's 'now' is UTC, and the format is zero-padded day-month-year with a
            // four-digit year. workDate must be stored in exactly that text form to match.
            selectquery += "AND   work.workDate   = strftime('%d-%m-%Y',  'now') ";
            val cursor: Cursor? = db?.rawQuery(selectquery, null)
            if (cursor != null) {
                cursor.use { cursor ->
                    while (cursor.moveToNext()) {
                        val row = WorksheetHistoryRow()
                        row.databaseId = cursor.getString(cursor.getColumnIndex("_id"))
                        row.worksheet_id = cursor.getString(cursor.getColumnIndex("worksheetid"))
                        row.worksheetTempId = cursor.getString(cursor.getColumnIndex("temporaryId"))
                        row.name = cursor.getString(cursor.getColumnIndex("naam"))
                        row.city = cursor.getString(cursor.getColumnIndex("plaats"))
                        row.street = cursor.getString(cursor.getColumnIndex("staat"))
                        row.zip = cursor.getString(cursor.getColumnIndex("postcode"))
                        row.streetno = cursor.getString(cursor.getColumnIndex("straatnr"))
                        row.workDate = cursor.getString(cursor.getColumnIndex("workDate"))
                        row.workTime = cursor.getString(cursor.getColumnIndex("workTime"))
                        // Only the exact text "JA" counts as completed. Null or any other value
                        // reads as not completed.
                        row.workcompleted = cursor.getString(cursor.getColumnIndex("workcompleted")) == "JA"
                        row.status = cursor.getString(cursor.getColumnIndex("status"))
                        resultList.add(row)
                    }
                }
            }
            return resultList
        }

        fun getAdresses(context: Context?, debtorNo: String?, addressCode: String?): ArrayList<CustomerAddress> {
            val resultList = ArrayList<CustomerAddress>()
            // A null context throws here, unlike the other lookups, which accept null.
            val instance = getInstance(context!!)
            val db = instance?.readableDatabase
            var selectquery = "SELECT * FROM "
            selectquery += DataContract.Klant_Address.TABLE_NAME + " k "
            selectquery += "WHERE k." + DataContract.Klant_Address.KEY_debtorNo + " = ?"
            if (addressCode != null) {
                selectquery += " AND k." + DataContract.Klant_Address.KEY_addressCode + " = ?"
            }
            // LIMIT 1 means the returned list never holds more than one address, despite the loop
            // below.
            selectquery += " LIMIT 1"
            // The values are bound as arguments, so no quoting is needed here. The argument count
            // must match the optional addressCode placeholder.
            val cursor: Cursor? = db!!.rawQuery(selectquery, if (addressCode != null) arrayOf(debtorNo, addressCode) else arrayOf(debtorNo))
            if (cursor != null) {
                cursor.use { cursor ->
                    while (cursor.moveToNext()) {
                        resultList.add(Klant_AddressRowRecord(cursor))
                    }
                }
            }
            return resultList
        }

    }
}
