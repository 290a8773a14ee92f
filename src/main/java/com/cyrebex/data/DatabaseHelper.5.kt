package com.cyrebex.data

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.cyrebex.activities.MainActivity

/**
 * Opens the app's SQLite database and keeps its schema current across app versions, through
 * onUpgrade and the updateToN steps.
 */
class DatabaseHelper : SQLiteOpenHelper {
    /**
     * Used by updateTo4 to look up the employee email when backfilling older worksheets.
     */
    private val context: Context

    /**
     * Upgrades the schema one version at a time. A device that is several versions behind runs
     * every step from its own version onward in this one call. For example, a database at version
     * 5 runs updateTo6, then updateTo7, and so on. None of the blocks compares against newVersion,
     * so the chain always runs on through updateTo71. SQLiteOpenHelper runs this inside a
     * transaction and records the new version only if the method returns normally. An exception
     * that escapes any step rolls back the whole chain, and the upgrade is retried on the next
     * open.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The parameter is copied into a mutable local so each step can advance it. Every block
        // below checks the value the block before it left behind, so the blocks must stay in
        // ascending order.
        var oldVersion = oldVersion
        Log.i("db_cyrebex", "DATABASE UPDATING")
        Log.i("db_cyrebex", "OLDVERSION: $oldVersion")
        Log.i("db_cyrebex", "NEWVERSION: $newVersion")
        // Only a count for the log. For example, going from 5 to 71 reports 66 updates.
        Log.i("db_cyrebex", "REQUIRES " + (newVersion - oldVersion) + " UPDATES")

        //oldversion 1
        if (oldVersion == 1) {
            Log.i("db_cyrebex", "OLDVERSION: 1")
            // Version 1 is not migrated. All tables are dropped and rebuilt by onCreate, so any
            // data stored at version 1 is lost.
            dropAll(db)
            onCreate(db)
            // After the rebuild the chain still continues from 2, so updateTo3 and the later steps
            // run against the tables onCreate just made.
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED TO 2")
        }

        //oldversion 2
        if (oldVersion == 2) {
            Log.i("db_cyrebex", "OLDVERSION: 2")
            updateTo3(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED TO 3")
        }

        //oldversion 3
        if (oldVersion == 3) {
            Log.i("db_cyrebex", "OLDVERSION: 3")
            updateTo4(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED: 4")
        }

        if (oldVersion == 4) {
            Log.i("db_cyrebex", "OLDVERSION: 4")
            updateTo5(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED: 5")
        }

        if (oldVersion == 5) {
            Log.i("db_cyrebex", "OLDVERSION: 5")
            updateTo6(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED: 6")
        }

        if (oldVersion == 6) {
            Log.i("db_cyrebex", "OLDVERSION: 6")
            updateTo7(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:7")
        }

        if (oldVersion == 7) {
            Log.i("db_cyrebex", "OLDVERSION: 7")
            updateTo8(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:8")
        }

        if (oldVersion == 8) {
            Log.i("db_cyrebex", "OLDVERSION: 8")
            updateTo9(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:9")
        }

        if (oldVersion == 9) {
            Log.i("db_cyrebex", "OLDVERSION: 9")
            updateTo10(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:10")
        }

        if (oldVersion == 10) {
            Log.i("db_cyrebex", "OLDVERSION: 10")
            updateTo11(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:11")
        }

        if (oldVersion == 11) {
            Log.i("db_cyrebex", "OLDVERSION: 11")
            updateTo12(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:12")
        }

        if (oldVersion == 12) {
            Log.i("db_cyrebex", "OLDVERSION: 12")
            updateTo13(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:13")
        }

        if (oldVersion == 13) {
            Log.i("db_cyrebex", "OLDVERSION: 13")
            updateTo14(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:14")
        }

        if (oldVersion == 14) {
            Log.i("db_cyrebex", "OLDVERSION: 14")
            updateTo15(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:15")
        }

        if (oldVersion == 15) {
            Log.i("db_cyrebex", "OLDVERSION: 15")
            updateTo16(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:16")
        }

        if (oldVersion == 16) {
            Log.i("db_cyrebex", "OLDVERSION: 16")
            updateTo17(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:17")
        }

        if (oldVersion == 17) {
            Log.i("db_cyrebex", "OLDVERSION: 17")
            updateTo18(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:18")
        }

        if (oldVersion == 18) {
            Log.i("db_cyrebex", "OLDVERSION:18")
            updateTo19(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:19")
        }

        if (oldVersion == 19) {
            Log.i("db_cyrebex", "OLDVERSION:19")
            updateTo20(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:20")
        }

        if (oldVersion == 20) {
            Log.i("db_cyrebex", "OLDVERSION:20")
            updateTo21(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:21")
        }

        if (oldVersion == 21) {
            Log.i("db_cyrebex", "OLDVERSION:21")
            updateTo22(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:22")
        }

        if (oldVersion == 22) {
            Log.i("db_cyrebex", "OLDVERSION:21")
            updateTo23(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:22")
        }

        if (oldVersion == 23) {
            Log.i("db_cyrebex", "OLDVERSION:21")
            updateTo24(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:22")
        }

        if (oldVersion == 24) {
            Log.i("db_cyrebex", "OLDVERSION:21")
            updateTo25(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:22")
        }

        if (oldVersion == 25) {
            Log.i("db_cyrebex", "OLDVERSION:21")
            updateTo26(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:22")
        }

        if (oldVersion == 26) {
            Log.i("db_cyrebex", "OLDVERSION:21")
            updateTo27(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:22")
        }

        if (oldVersion == 27) {
            Log.i("db_cyrebex", "OLDVERSION:21")
            updateTo28(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:22")
        }

        if (oldVersion == 28) {
            Log.i("db_cyrebex", "OLDVERSION:21")
            updateTo29(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:22")
        }

        if (oldVersion == 29) {
            Log.i("db_cyrebex", "OLDVERSION:21")
            updateTo30(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:22")
        }

        if (oldVersion == 30) {
            Log.i("db_cyrebex", "OLDVERSION:21")
            updateTo31(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:22")
        }

        if (oldVersion == 31) {
            Log.i("db_cyrebex", "OLDVERSION:31")
            updateTo32(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:32")
        }

        if (oldVersion == 32) {
            Log.i("db_cyrebex", "OLDVERSION:32")
            updateTo33(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:33")
        }

        if (oldVersion == 33) {
            Log.i("db_cyrebex", "OLDVERSION:33")
            updateTo34(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:34")
        }

        if (oldVersion == 34) {
            Log.i("db_cyrebex", "OLDVERSION:34")
            updateTo35(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:35")
        }

        if (oldVersion == 35) {
            Log.i("db_cyrebex", "OLDVERSION:35")
            updateTo36(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:36")
        }

        if (oldVersion == 36) {
            Log.i("db_cyrebex", "OLDVERSION:36")
            updateTo37(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:37")
        }

        if (oldVersion == 37) {
            Log.i("db_cyrebex", "OLDVERSION:37")
            updateTo38(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:38")
        }

        if (oldVersion == 38) {
            Log.i("db_cyrebex", "OLDVERSION:38")
            updateTo39(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:39")
        }

        if (oldVersion == 39) {
            Log.i("db_cyrebex", "OLDVERSION:39")
            updateTo40(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:40")
        }

        if (oldVersion == 40) {
            Log.i("db_cyrebex", "OLDVERSION:40")
            updateTo41(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:41")
        }

        if (oldVersion == 41) {
            Log.i("db_cyrebex", "OLDVERSION:41")
            updateTo42(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:42")
        }

        if (oldVersion == 42) {
            Log.i("db_cyrebex", "OLDVERSION:42")
            updateTo43(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:43")
        }

        if (oldVersion == 43) {
            Log.i("db_cyrebex", "OLDVERSION:43")
            updateTo44(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:44")
        }

        if (oldVersion == 44) {
            Log.i("db_cyrebex", "OLDVERSION:44")
            updateTo45(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:45")
        }

        if (oldVersion == 45) {
            Log.i("db_cyrebex", "OLDVERSION:45")
            updateTo46(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:46")
        }

        if (oldVersion == 46) {
            Log.i("db_cyrebex", "OLDVERSION:46")
            updateTo47(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:47")
        }

        if (oldVersion == 47) {
            Log.i("db_cyrebex", "OLDVERSION:47")
            updateTo48(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:48")
        }

        if (oldVersion == 48) {
            Log.i("db_cyrebex", "OLDVERSION:48")
            updateTo49(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:49")
        }

        if (oldVersion == 49) {
            Log.i("db_cyrebex", "OLDVERSION:49")
            updateTo50(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:50")
        }

        if (oldVersion == 50) {
            Log.i("db_cyrebex", "OLDVERSION:50")
            updateTo51(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:51")
        }

        if (oldVersion == 51) {
            Log.i("db_cyrebex", "OLDVERSION:51")
            updateTo52(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:52")
        }

        if (oldVersion == 52) {
            Log.i("db_cyrebex", "OLDVERSION:52")
            updateTo53(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:53")
        }

        if (oldVersion == 53) {
            Log.i("db_cyrebex", "OLDVERSION:53")
            updateTo54(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:54")
        }

        if (oldVersion == 54) {
            Log.i("db_cyrebex", "OLDVERSION:54")
            updateTo55(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:55")
        }

        if (oldVersion == 55) {
            Log.i("db_cyrebex", "OLDVERSION:55")
            updateTo56(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:56")
        }

        if (oldVersion == 56) {
            Log.i("db_cyrebex", "OLDVERSION:56")
            updateTo57(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:57")
        }

        if (oldVersion == 57) {
            Log.i("db_cyrebex", "OLDVERSION:57")
            updateTo58(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:58")
        }

        if (oldVersion == 58) {
            Log.i("db_cyrebex", "OLDVERSION:58")
            updateTo59(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:59")
        }

        if (oldVersion == 59) {
            Log.i("db_cyrebex", "OLDVERSION:59")
            updateTo60(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:60")
        }

        if (oldVersion == 60) {
            Log.i("db_cyrebex", "OLDVERSION:60")
            updateTo61(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:61")
        }
        if (oldVersion == 61) {
            Log.i("db_cyrebex", "OLDVERSION:61")
            updateTo62(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:62")
        }
        if (oldVersion == 62) {
            Log.i("db_cyrebex", "OLDVERSION:62")
            updateTo63(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:63")
        }
        if (oldVersion == 63) {
            Log.i("db_cyrebex", "OLDVERSION:63")
            updateTo64(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:64")
        }
        if (oldVersion == 64) {
            Log.i("db_cyrebex", "OLDVERSION:64")
            updateTo65(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:65")
        }
        if (oldVersion == 65) {
            Log.i("db_cyrebex", "OLDVERSION:65")
            updateTo66(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:66")
        }
        if (oldVersion == 66) {
            Log.i("db_cyrebex", "OLDVERSION:66")
            updateTo67(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:67")
        }
        if (oldVersion == 67) {
            Log.i("db_cyrebex", "OLDVERSION:67")
            updateTo68(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:68")
        }
        if (oldVersion == 68) {
            Log.i("db_cyrebex", "OLDVERSION:68")
            updateTo69(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:69")
        }
        if (oldVersion == 69) {
            Log.i("db_cyrebex", "OLDVERSION:69")
            updateTo70(db)
            oldVersion++
            Log.i("db_cyrebex", "OLDVERSION UPDATED:70")
        }
        if (oldVersion == 70) {
            Log.i("db_cyrebex", "OLDVERSION:70")
            // This is the last step. oldVersion is not incremented here because no later block
            // reads it.
            updateTo71(db)
            Log.i("db_cyrebex", "OLDVERSION UPDATED:71")
        }
    }

    /**
     * Each updateToN method only adds what version N introduced. It assumes the earlier steps have
     * already run on this database.
     */
    fun updateTo3(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEET_KLANTEN", "debtorno", " TEXT")
        safeAddColumn(db, "KLANTEN", "debtorno", " TEXT")
        safeAddColumn(db, "WORKSHEET_MATERIALEN", "unit", " TEXT")
        safeAddColumn(db, "MATERIAAL", "unit", " TEXT")
    }

    /**
     * Adds the two email columns and the form column, then fills the email columns on worksheets
     * that already exist.
     */
    fun updateTo4(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEETS", "WORKSHEET_EMAIL_ZELF", " TEXT")
        safeAddColumn(db, "WORKSHEETS", "WORKSHEET_EMAIL_BEDRIJF", " TEXT")
        safeAddColumn(db, "WORKSHEETS", "WORKSHEET_FORM", " TEXT")
        // Failures while filling in values are only logged, so the upgrade goes on and the new
        // columns are kept. If the second UPDATE fails, the first one's values stay, because the
        // error is caught before it reaches the surrounding transaction.
        try {
            // This UPDATE has no WHERE clause, so every existing worksheet gets the same address.
            // sqlEscapeString quotes the value as an SQL string literal, doubling any single
            // quotes inside it.
            db.execSQL("UPDATE WORKSHEETS SET WORKSHEET_EMAIL_ZELF = "
                    + DatabaseUtils.sqlEscapeString(Helper.employeeEmail(context, null)))
            // The company address comes from the shared customer object on MainActivity. If that
            // object is not ready, the exception is caught below and this column is left unset.
            db.execSQL("UPDATE WORKSHEETS SET WORKSHEET_EMAIL_BEDRIJF = "
                    + DatabaseUtils.sqlEscapeString(MainActivity.helper.customer.werkbonmailto))
        } catch (e: Exception) {
            Log.i("db_cyrebex", e.toString())
        }
    }

    fun updateTo5(db: SQLiteDatabase) {
        // Hours rows now record the employee number and the hour type, both as text.
        safeAddColumn(db, "WORKSHEET_UREN", "employeenr", " TEXT")
        safeAddColumn(db, "WORKSHEET_UREN", "hourtype", " TEXT")
    }

    fun updateTo6(db: SQLiteDatabase) {
        // The break column is stored as TEXT, like the other hour fields in this table.
        safeAddColumn(db, "WORKSHEET_UREN", "pauze", " TEXT")
    }

    fun updateTo7(db: SQLiteDatabase) {
        safeAddColumn(db, "MATERIAAL", "barcode", " TEXT")
        safeAddColumn(db, "MATERIAAL", "eancode", " TEXT")
        safeAddColumn(db, "MATERIAAL", "vatcode", " TEXT")
        // local_contact is stored as INTEGER, unlike the TEXT columns added alongside it.
        safeAddColumn(db, "KLANTEN", "local_contact", " INTEGER")
    }

    fun updateTo8(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEET_DOCUMENTS", "name", " TEXT")
    }

    fun updateTo9(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEETS", "workorderno", " TEXT")
    }

    fun updateTo10(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEETS", "InternalWorkDescription", " TEXT")
        safeAddColumn(db, "WORKSHEETS", "WorkStatus", " TEXT")
    }

    fun updateTo11(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEETS", "WorkObject", " TEXT")
    }

    fun updateTo12(db: SQLiteDatabase) {
        // The changed column is stored as TEXT.
        safeAddColumn(db, "WORKSHEETS", "changed", " TEXT")
    }

    fun updateTo13(db: SQLiteDatabase) {
        // The end date and end time are separate TEXT columns.
        safeAddColumn(db, "WORKSHEETS", "workEndDate", " TEXT")
        safeAddColumn(db, "WORKSHEETS", "workEndTime", " TEXT")
    }

    fun updateTo15(db: SQLiteDatabase) {
        safeAddColumn(db, "WORKSHEETS", "shortWorkDescription", " TEXT")
        safeAddColumn(db, "WORKSHEETS", "comment", " TEXT")
        safeAddColumn(db, "WORKSHEETS", "errorCode", " TEXT")
        safeAddColumn(db, "WORKSHEETS", "errorMessage", " TEXT")
        safeAddColumn(db, "WORKSHEETS", "solutionCode", " TEXT")
        safeAddColumn(db, "WORKSHEETS", "solutionMessage", " TEXT")
        // roundingAmount and minimumHours are the only numeric (REAL) columns added in this step.
        // The rest are TEXT.
        safeAddColumn(db, "WORKSHEETS", "roundingAmount", " REAL")
        safeAddColumn(db, "WORKSHEETS", "minimumHours", " REAL")
        safeAddColumn(db, "WORKSHEETS", "priorityCode", " TEXT")
        safeAddColumn(db, "WORKSHEETS", "priorityMessage", " TEXT")
    }

    fun updateTo16(db: SQLiteDatabase) {
        // Each table is created in its own try block, so a failure creating one does not stop the
        // other.
        try {
            // IF NOT EXISTS makes this step do nothing when the table is already there, for
            // example after the version-1 path has rebuilt the schema through onCreate.
            val CREATE_WBA_CAT_CATEGORY = "CREATE TABLE IF NOT EXISTS wba_cat_category(_id INTEGER PRIMARY KEY,cat_code TEXT,cat_cat_code TEXT,cat_name TEXT,cat_image TEXT)"
            db.execSQL(CREATE_WBA_CAT_CATEGORY)
        } catch (ignored: Exception) {
        }
        try {
            // This table links a material code to a category code through mct_mat_code and
            // mct_cat_code. cat_code in wba_cat_category holds the category side.
            val CREATE_WBA_MATERIAL_CATEGORY = "CREATE TABLE IF NOT EXISTS wba_mct_material_category(_id INTEGER PRIMARY KEY,mct_mat_code TEXT,mct_cat_code TEXT)"
            db.execSQL(CREATE_WBA_MATERIAL_CATEGORY)
        } catch (ignored: Exception) {
        }
    }

    fun updateTo17(db: SQLiteDatabase) {
        // image_title is added here and is listed again in updateTo18.
        safeAddColumn(db, "WORKSHEET_IMAGES", "image_title", " TEXT")
    }

    fun updateTo18(db: SQLiteDatabase) {
        // image_thumb is added as TEXT.
        safeAddColumn(db, "WORKSHEET_IMAGES", "image_thumb", " TEXT")
        safeAddColumn(db, "WORKSHEET_IMAGES", "image_title", " TEXT")
    }

}
