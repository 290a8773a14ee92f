package com.cyrebex.data

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteBlobTooBigException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Color
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.MaterialListItem
import com.cyrebex.adapters.UrenListItem
import com.cyrebex.adapters.WerkbonnenAdapter
import com.cyrebex.custom.CrashReporter
import com.cyrebex.custom.CustomForm
import com.cyrebex.custom.calendar.DrawableCalendarEvent
import com.cyrebex.fragments.GeschiedenisView
import com.cyrebex.objects.AccountAdministration
import com.cyrebex.objects.Category
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.CustomerContact
import com.cyrebex.objects.Document
import com.cyrebex.objects.Material
import com.cyrebex.objects.MaterialCategory
import com.cyrebex.objects.MaterialFreeField
import com.cyrebex.objects.Note
import com.cyrebex.objects.ObjectFreeField
import com.cyrebex.objects.ObjectPart
import com.cyrebex.objects.Project
import com.cyrebex.objects.Supplier
import com.cyrebex.objects.TableListRow
import com.cyrebex.objects.TaskNoteItem
import com.cyrebex.objects.Warehouse
import com.cyrebex.objects.WarehouseStock
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.objects.Worksheet
import com.cyrebex.objects.WorksheetCheckChanged
import com.cyrebex.objects.WorksheetFreeField
import com.cyrebex.objects.WorksheetHistoryRow
import com.cyrebex.objects.WorksheetImage
import com.cyrebex.objects.WorksheetSendTo
import com.github.tibolte.agendacalendarview.models.CalendarEvent
import com.google.gson.Gson
import org.chalup.microorm.MicroOrm
import org.json.JSONArray
import org.json.JSONException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

// SQL table definitions and the column and key name constants used by the database.
/**
 * Raising this version number makes SQLiteOpenHelper upgrade databases that were created with a
 * lower one.
 */
class DatabaseHelper(private val context: Context?, name: String = DATABASE_NAME) : SQLiteOpenHelper(context, name, null, DATABASE_VERSION) {

    init {
        // This runs when the helper object is built. SQLiteOpenHelper opens or creates the file
        // only on the first getReadableDatabase or getWritableDatabase call.
        Log.i("db_cyrebex", "$DATABASE_NAME INSTALLED")
        // WAL is on from the first opening. The downloads' own enableWriteAheadLogging calls then
        // find it on; switching it while another download holds a connection would throw.
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * Every statement uses IF NOT EXISTS, so rerunning this on an existing file skips tables
     * already present. That also means a new column added here never reaches an existing table.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.apply {
            execSQL("CREATE TABLE IF NOT EXISTS MATERIAAL(_id INTEGER PRIMARY KEY,artikelcode TEXT,omschrijving TEXT, stukprijs REAL, unit TEXT, barcode TEXT, eancode TEXT, vatcode TEXT, local_material TEXT, note TEXT, visibilityIndication TEXT, isBillable TEXT, isNote TEXT, materialOrder TEXT, isInternal TEXT, freefield1 TEXT, freefield2 TEXT, freefield3 TEXT, freefield4 TEXT, freefield5 TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_TODO")
            // local_contact is INTEGER here, which clearClient compares with 0. KLANT_CONTACT
            // declares local_contact as TEXT.
            execSQL("CREATE TABLE IF NOT EXISTS KLANTEN(_id INTEGER PRIMARY KEY,naam TEXT,debtorno TEXT,staat TEXT,straatnr TEXT,postcode TEXT,plaats TEXT,telefoon TEXT,email TEXT,mailto TEXT,opmerking TEXT,contactpersoon TEXT,local_contact INTEGER,latitude TEXT,longitude TEXT,opdrachtgever TEXT,kvk TEXT,vatNumber TEXT,accountmanager TEXT,mobile TEXT,status TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_KLANTEN")
            // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so once a table is emptied, new
            // ids start again at 1. Child rows left pointing at old ids would then match new
            // worksheets. For that reason the clear methods empty the worksheet child tables
            // together with WORKSHEETS.
            execSQL("CREATE TABLE IF NOT EXISTS WORKSHEETS(_id INTEGER PRIMARY KEY,worksheetid TEXT, temporaryId TEXT, changeEmployeeNr TEXT, receivers TEXT, orderNr TEXT, projectNr TEXT, worksheetOwner TEXT, workDate TEXT, workTime TEXT, externProjectNr TEXT, jobNr TEXT, typeOfWork TEXT, workDescription TEXT, paymentMethod TEXT, creationDate TEXT, workcompleted TEXT,status TEXT,signature TEXT,WORKSHEET_EMAIL_ZELF TEXT,WORKSHEET_EMAIL_BEDRIJF TEXT, WORKSHEET_FORM TEXT,workorderno TEXT, InternalWorkDescription TEXT, WorkStatus TEXT , WorkObject TEXT,WorkResources TEXT,changed TEXT,workEndDate TEXT,workEndTime TEXT,shortWorkDescription TEXT,comment TEXT,errorCode TEXT,errorMessage TEXT,solutionCode TEXT,solutionMessage TEXT,roundingAmount REAL,minimumHours REAL,priorityCode TEXT,priorityMessage TEXT,adr_code TEXT,cpn_code TEXT,currentStep INTEGER,mutationDate TEXT,signature_person TEXT,shadowplanned INTEGER,checkEmailCompany INTEGER,checkEmailSelf INTEGER,checkEmailCustomer INTEGER,checkEmailClient INTEGER,pickupPlanning TEXT,extraEmail TEXT,formChanged TEXT,fileChanged TEXT,imagesChanged TEXT,shadowWorkDate TEXT,shadowWorkTime TEXT,shadowWorkEndDate TEXT,shadowWorkEndTime TEXT,administration TEXT )")
            Log.i("db_cyrebex", "CREATE_TABLE_WORKSHEET")
            execSQL("CREATE TABLE IF NOT EXISTS WORKSHEET_UREN(_id INTEGER PRIMARY KEY,worksheet_id INTEGER,rowId TEXT, BeginTime TEXT, TotalTime TEXT, WorkRemark TEXT, WorkDate TEXT, EndTime TEXT, ReisTijd TEXT,employeenr TEXT,hourtype TEXT, pauze TEXT, visible TEXT, billable TEXT, objectCode TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_HOURS")
            execSQL("CREATE TABLE IF NOT EXISTS OVERVIEWNOTES(_id INTEGER PRIMARY KEY,overviewNoteId TEXT,customerId TEXT,employeeNumber TEXT, hourTypeCode TEXT, startDateTime TEXT, endDateTime TEXT, description TEXT, approved TEXT, color TEXT, allDay TEXT,isNote TEXT,modifiedDateTime TEXT,deletedAt TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_OVERVIEW_NOTES")
            execSQL("CREATE TABLE IF NOT EXISTS WAREHOUSES(_id INTEGER PRIMARY KEY,warehouseCode TEXT,warehouseDescription TEXT,warehouseType TEXT,warehouseParentCode TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_WAREHOUSES")
            execSQL("CREATE TABLE IF NOT EXISTS WAREHOUSE_STOCK(_id INTEGER PRIMARY KEY,warehouseStockId TEXT,customerId TEXT,articleCode TEXT, articleDescription TEXT, warehouseCode TEXT, warehouseDescription TEXT, maximumAmount TEXT , orderAmount TEXT , currentAmount TEXT , optimalAmount TEXT )")
            Log.i("db_cyrebex", "CREATE_TABLE_WAREHOUSE_STOCK")
            // The freefield tables hold a fixed 50 columns. Code that reads or writes them by
            // index must stay within freefield1 to freefield50.
            execSQL("CREATE TABLE IF NOT EXISTS WORKSHEET_FREEFIELDS(_id INTEGER PRIMARY KEY,worksheet_id INTEGER,freefield1 TEXT,freefield2 TEXT,freefield3 TEXT,freefield4 TEXT,freefield5 TEXT,freefield6 TEXT,freefield7 TEXT,freefield8 TEXT,freefield9 TEXT,freefield10 TEXT,freefield11 TEXT,freefield12 TEXT,freefield13 TEXT,freefield14 TEXT,freefield15 TEXT,freefield16 TEXT,freefield17 TEXT,freefield18 TEXT,freefield19 TEXT,freefield20 TEXT,freefield21 TEXT,freefield22 TEXT,freefield23 TEXT,freefield24 TEXT,freefield25 TEXT,freefield26 TEXT,freefield27 TEXT,freefield28 TEXT,freefield29 TEXT,freefield30 TEXT,freefield31 TEXT,freefield32 TEXT,freefield33 TEXT,freefield34 TEXT,freefield35 TEXT,freefield36 TEXT,freefield37 TEXT,freefield38 TEXT,freefield39 TEXT,freefield40 TEXT,freefield41 TEXT,freefield42 TEXT,freefield43 TEXT,freefield44 TEXT,freefield45 TEXT,freefield46 TEXT,freefield47 TEXT,freefield48 TEXT,freefield49 TEXT,freefield50 TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_Material_FREEFIELD")
            execSQL("CREATE TABLE IF NOT EXISTS MATERIAL_FREEFIELDS(_id INTEGER PRIMARY KEY,worksheet_id INTEGER,material_id INTEGER,freefield1 TEXT,freefield2 TEXT,freefield3 TEXT,freefield4 TEXT,freefield5 TEXT,freefield6 TEXT,freefield7 TEXT,freefield8 TEXT,freefield9 TEXT,freefield10 TEXT,freefield11 TEXT,freefield12 TEXT,freefield13 TEXT,freefield14 TEXT,freefield15 TEXT,freefield16 TEXT,freefield17 TEXT,freefield18 TEXT,freefield19 TEXT,freefield20 TEXT,freefield21 TEXT,freefield22 TEXT,freefield23 TEXT,freefield24 TEXT,freefield25 TEXT,freefield26 TEXT,freefield27 TEXT,freefield28 TEXT,freefield29 TEXT,freefield30 TEXT,freefield31 TEXT,freefield32 TEXT,freefield33 TEXT,freefield34 TEXT,freefield35 TEXT,freefield36 TEXT,freefield37 TEXT,freefield38 TEXT,freefield39 TEXT,freefield40 TEXT,freefield41 TEXT,freefield42 TEXT,freefield43 TEXT,freefield44 TEXT,freefield45 TEXT,freefield46 TEXT,freefield47 TEXT,freefield48 TEXT,freefield49 TEXT,freefield50 TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_OBJECT_FREEFIELD")
            execSQL("CREATE TABLE IF NOT EXISTS OBJECT_FREEFIELDS(_id INTEGER PRIMARY KEY,object_id INTEGER,freefield1 TEXT,freefield2 TEXT,freefield3 TEXT,freefield4 TEXT,freefield5 TEXT,freefield6 TEXT,freefield7 TEXT,freefield8 TEXT,freefield9 TEXT,freefield10 TEXT,freefield11 TEXT,freefield12 TEXT,freefield13 TEXT,freefield14 TEXT,freefield15 TEXT,freefield16 TEXT,freefield17 TEXT,freefield18 TEXT,freefield19 TEXT,freefield20 TEXT,freefield21 TEXT,freefield22 TEXT,freefield23 TEXT,freefield24 TEXT,freefield25 TEXT,freefield26 TEXT,freefield27 TEXT,freefield28 TEXT,freefield29 TEXT,freefield30 TEXT,freefield31 TEXT,freefield32 TEXT,freefield33 TEXT,freefield34 TEXT,freefield35 TEXT,freefield36 TEXT,freefield37 TEXT,freefield38 TEXT,freefield39 TEXT,freefield40 TEXT,freefield41 TEXT,freefield42 TEXT,freefield43 TEXT,freefield44 TEXT,freefield45 TEXT,freefield46 TEXT,freefield47 TEXT,freefield48 TEXT,freefield49 TEXT,freefield50 TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_UREN")
            // aantal and prijsstuk are TEXT, so ORDER BY and comparisons on them are textual: '10'
            // sorts before '9'. MATERIAAL.stukprijs, by contrast, is REAL.
            execSQL("CREATE TABLE IF NOT EXISTS WORKSHEET_MATERIALEN(_id INTEGER PRIMARY KEY,worksheet_id INTEGER,rowId TEXT,code TEXT, omschrijving TEXT, aantal TEXT, prijsstuk TEXT,orignalPrice TEXT, unit TEXT , type TEXT , warehousecode TEXT , note TEXT , isInternal TEXT, visibilityIndication TEXT, isBillable TEXT, isNote TEXT, materialOrder TEXT, freefield1 TEXT , freefield2 TEXT , freefield3 TEXT , freefield4 TEXT , freefield5 TEXT , object_code TEXT , external_code TEXT )")
            Log.i("db_cyrebex", "CREATE_TABLE_MATERIALEN")
            execSQL("CREATE TABLE IF NOT EXISTS WORKSHEET_KLANTEN(_id INTEGER PRIMARY KEY,worksheet_id INTEGER, naam TEXT,debtorno TEXT,staat TEXT,straatnr TEXT,postcode TEXT,plaats TEXT,telefoon TEXT,email TEXT,mailto TEXT,opmerking TEXT,contactpersoon TEXT,klanttype TEXT,latitude TEXT,longitude TEXT )")
            Log.i("db_cyrebex", "CREATE_TABLE_WORKSHEET_KLANTEN")
            // This table links to a worksheet through woksheet_id, not worksheet_id like the other
            // child tables, so queries must use that exact column name.
            execSQL("CREATE TABLE IF NOT EXISTS WORKSHEET_IMAGES(_id INTEGER PRIMARY KEY,woksheet_id INTEGER,image TEXT,image_thumb TEXT,image_title TEXT, image_nummer INTEGER, image_url TEXT, row_id INTEGER)")
            Log.i("db_cyrebex", "CREATE_TABLE_IMAGES")
            execSQL("CREATE TABLE IF NOT EXISTS WORKSHEET_DOCUMENTS(_id INTEGER PRIMARY KEY,worksheet_id INTEGER,url TEXT, uri TEXT, visibility TEXT, data64 BLOB, name TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_DOCUMENTS")
            execSQL("CREATE TABLE IF NOT EXISTS wba_cat_category(_id INTEGER PRIMARY KEY,cat_code TEXT,cat_cat_code TEXT,cat_name TEXT,cat_image TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_CATEGORY")
            execSQL("CREATE TABLE IF NOT EXISTS wba_mct_material_category(_id INTEGER PRIMARY KEY,mct_mat_code TEXT,mct_cat_code TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_MATERIAL_CATEGORY")
            execSQL("CREATE TABLE IF NOT EXISTS KLANT_ADDRESSES(_id INTEGER PRIMARY KEY,debtorno TEXT,code TEXT,contact_code TEXT,line TEXT,postcode TEXT,plaats TEXT,land TEXT,opmerking TEXT,local_address TEXT,latitude TEXT,longitude TEXT, name TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_CUSTOMER_ADDRESS")
            // The name column here is spelled naame, and queries must use that spelling.
            execSQL("CREATE TABLE IF NOT EXISTS KLANT_CONTACT(_id INTEGER PRIMARY KEY,debtorno TEXT,code TEXT,naame TEXT,telefoon TEXT,email TEXT,local_contact TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_CUSTOMER_CONTACT")


            // Dates, prices and coordinates in OBJECTEN are TEXT. Range checks on them therefore
            // compare strings, not numbers or dates.
            execSQL("CREATE TABLE IF NOT EXISTS OBJECTEN(_id INTEGER PRIMARY KEY,obj_id TEXT,obj_cus_id TEXT,obj_code TEXT,obj_adr_code TEXT,obj_sup_code TEXT,obj_debiteur_nummer TEXT,obj_obj_code TEXT,obj_image TEXT,obj_description TEXT,obj_price TEXT,obj_floor_level TEXT,obj_location TEXT,obj_type TEXT,obj_model TEXT,obj_brand TEXT,obj_date_warranty_expires TEXT,obj_date_last_inspection TEXT,obj_date_installation TEXT,obj_serialnumber TEXT,obj_freefield_1 TEXT,obj_freefield_2 TEXT,obj_freefield_3 TEXT,obj_freefield_4 TEXT,obj_freefield_5 TEXT,obj_freefield_6 TEXT,obj_freefield_7 TEXT,obj_freefield_8 TEXT,obj_freefield_9 TEXT,obj_freefield_10 TEXT,obj_freefield_11 TEXT,obj_freefield_12 TEXT,obj_freefield_13 TEXT,obj_freefield_14 TEXT,obj_freefield_15 TEXT,obj_freefield_16 TEXT,obj_freefield_17 TEXT,obj_freefield_18 TEXT,obj_freefield_19 TEXT,obj_freefield_20 TEXT,obj_modified TEXT,obj_created TEXT,obj_resource TEXT,obj_image_string TEXT,obj_resource_category TEXT,obj_resource_tariff_hour TEXT,obj_resource_tariff_half_day TEXT,obj_resource_tariff_day TEXT,obj_resource_tariff_week TEXT,obj_latitude TEXT,obj_longitude TEXT,obj_qr_url_1 TEXT,local_object TEXT,local_update TEXT,obj_template TEXT,obj_template_description TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_OBJECTEN")
            execSQL("CREATE TABLE IF NOT EXISTS OBJECT_PARTS_NEW(_id INTEGER PRIMARY KEY,opr_id TEXT,opr_obj_code TEXT,opr_prt_code TEXT,opr_serial_number TEXT,opr_amount TEXT,opr_timestamp_installation TEXT,opr_warranty_months TEXT,opr_timestamp_warranty_expires TEXT,opr_timestamp_create TEXT,opr_timestamp_mutate TEXT,opr_timestamp_delete TEXT,val_value_1 TEXT,val_value_2 TEXT,val_value_3 TEXT,val_value_4 TEXT,val_value_5 TEXT,val_value_6 TEXT,val_value_7 TEXT,val_value_8 TEXT,val_value_9 TEXT,val_value_10 TEXT,val_value_11 TEXT,val_value_12 TEXT,val_value_13 TEXT,val_value_14 TEXT,val_value_15 TEXT,val_value_16 TEXT,val_value_17 TEXT,val_value_18 TEXT,val_value_19 TEXT,val_value_20 TEXT,is_local TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_OBJECT_PARTS")

            execSQL("CREATE TABLE IF NOT EXISTS OBJECT_SUPPLIER(_id INTEGER PRIMARY KEY,sup_id TEXT,sup_cus_id TEXT,sup_image TEXT,sup_code TEXT,sup_name TEXT)")
            Log.i("db_cyrebex", "CREATE_TABLE_OBJECT_SUPPLIER")
            Log.i("db_cyrebex", "CREATE TABLES COMPLETED")
        }
        // Indexes are created only after every table exists, because CREATE INDEX needs its table.
        setupIndexes(db)
    }

    /**
     * Plain CREATE INDEX raises an error in SQLite when the index already exists. A second run
     * therefore depends on how safeExecSql handles that error. These indexes serve lookups by
     * object code, debtor number, article code, worksheet id, temporary id and order number.
     */
    fun setupIndexes(db : SQLiteDatabase) {
        safeExecSql(db, "CREATE INDEX obj_code_idx ON OBJECTEN(obj_code);")
        Log.i("db_cyrebex", "SETUP INDEX ObjCode COMPLETED")
        safeExecSql(db, "CREATE INDEX dbtr_nr_idx ON KLANTEN(debtorno);")
        Log.i("db_cyrebex", "SETUP INDEX DebtorNr COMPLETED")
        safeExecSql(db, "CREATE INDEX mtr_code_idx ON MATERIAAL(artikelcode);")
        Log.i("db_cyrebex", "SETUP INDEX MaterialCode COMPLETED")
        safeExecSql(db, "CREATE INDEX wrk_id_idx ON WORKSHEETS(worksheetid);")
        Log.i("db_cyrebex", "SETUP INDEX WorkId COMPLETED")
        safeExecSql(db, "CREATE INDEX wrk_tempid_idx ON WORKSHEETS(temporaryId);")
        Log.i("db_cyrebex", "SETUP INDEX WorkTempId COMPLETED")
        safeExecSql(db, "CREATE INDEX wrk_ordernr_idx ON WORKSHEETS(orderNr);")
        Log.i("db_cyrebex", "SETUP INDEX OrderNr COMPLETED")
    }

    fun clearClient(db: SQLiteDatabase) {
        // Rows whose local_contact is NULL also survive, because NULL = 0 is not true in SQL. Only
        // rows flagged exactly 0 are removed.
        db.execSQL("DELETE FROM KLANTEN WHERE local_contact = 0")
    }

    fun clearContacts(db: SQLiteDatabase) {
        // Every contact row is removed, whatever its local_contact value.
        db.execSQL("DELETE FROM KLANT_CONTACT")
    }

    fun clearAddresses(db: SQLiteDatabase) {
        // Every address row is removed, whatever its local_address value.
        db.execSQL("DELETE FROM KLANT_ADDRESSES")
    }

    fun clearParts(db: SQLiteDatabase) {
        // Every part row is removed, whatever its is_local value.
        db.execSQL("DELETE FROM OBJECT_PARTS_NEW")
    }

    fun clearSupplier(db: SQLiteDatabase) {
        db.execSQL("DELETE FROM OBJECT_SUPPLIER")
    }

    fun clearCategories(db: SQLiteDatabase) {
        db.execSQL("DELETE FROM wba_cat_category")
    }

    fun clearMaterialCategories(db: SQLiteDatabase) {
        db.execSQL("DELETE FROM wba_mct_material_category")
    }

    fun clearMaterials(db: SQLiteDatabase) {
        db.execSQL("DELETE FROM MATERIAAL")
    }

    /**
     * Unlike clearClient, this empties KLANTEN entirely, including local rows. WAREHOUSES,
     * WAREHOUSE_STOCK, wba_cat_category and wba_mct_material_category keep their rows. Each DELETE
     * commits on its own unless the caller wraps the call in a transaction.
     */
    fun clearAll(db: SQLiteDatabase) {
        db.let {
            it.execSQL("DELETE FROM MATERIAAL")
            it.execSQL("DELETE FROM KLANTEN")
            it.execSQL("DELETE FROM WORKSHEETS")
            it.execSQL("DELETE FROM WORKSHEET_UREN")
            it.execSQL("DELETE FROM WORKSHEET_FREEFIELDS")
            it.execSQL("DELETE FROM MATERIAL_FREEFIELDS")
            it.execSQL("DELETE FROM OBJECT_FREEFIELDS")
            it.execSQL("DELETE FROM WORKSHEET_MATERIALEN")
            it.execSQL("DELETE FROM WORKSHEET_KLANTEN")
            it.execSQL("DELETE FROM WORKSHEET_IMAGES")
            it.execSQL("DELETE FROM WORKSHEET_DOCUMENTS")

            it.execSQL("DELETE FROM KLANT_ADDRESSES")
            it.execSQL("DELETE FROM KLANT_CONTACT")

            it.execSQL("DELETE FROM OBJECTEN")
            it.execSQL("DELETE FROM OBJECT_PARTS_NEW")
            it.execSQL("DELETE FROM OBJECT_SUPPLIER")
            it.execSQL("DELETE FROM OVERVIEWNOTES")

        }
    }

    /**
     * Worksheets, their hours, materials, images, documents, freefields and OVERVIEWNOTES keep
     * their rows. WORKSHEET_KLANTEN stores its own copy of the customer columns, so a worksheet
     * still holds customer details after KLANTEN is emptied.
     */
    fun clearAllWithoutWorksheets(db: SQLiteDatabase) {
        db.let {
            it.execSQL("DELETE FROM MATERIAAL")
            it.execSQL("DELETE FROM KLANTEN")

            it.execSQL("DELETE FROM KLANT_ADDRESSES")
            it.execSQL("DELETE FROM KLANT_CONTACT")

            it.execSQL("DELETE FROM OBJECTEN")
            it.execSQL("DELETE FROM OBJECT_PARTS_NEW")
            it.execSQL("DELETE FROM OBJECT_SUPPLIER")

        }
    }

    /**
     * DROP TABLE without IF EXISTS throws if a table is absent, and the remaining drops are then
     * skipped. OVERVIEWNOTES, WAREHOUSES, WAREHOUSE_STOCK and the wba_ tables are not dropped, so
     * the CREATE TABLE IF NOT EXISTS statements in onCreate keep them with their current columns.
     */
    fun dropAll(db: SQLiteDatabase) {
        db.apply {
            execSQL("DROP TABLE MATERIAAL")
            execSQL("DROP TABLE KLANTEN")
            execSQL("DROP TABLE WORKSHEETS")
            execSQL("DROP TABLE WORKSHEET_UREN")
            execSQL("DROP TABLE WORKSHEET_FREEFIELDS")
            execSQL("DROP TABLE MATERIAL_FREEFIELDS")
            execSQL("DROP TABLE OBJECT_FREEFIELDS")
            execSQL("DROP TABLE WORKSHEET_MATERIALEN")
            execSQL("DROP TABLE WORKSHEET_KLANTEN")
            execSQL("DROP TABLE WORKSHEET_IMAGES")
            execSQL("DROP TABLE WORKSHEET_DOCUMENTS")

            execSQL("DROP TABLE KLANT_ADDRESSES")
            execSQL("DROP TABLE KLANT_CONTACT")

            execSQL("DROP TABLE OBJECTEN")
            // Dropping a table also drops its indexes. obj_code_idx goes with OBJECTEN, so
            // setupIndexes can create it again afterwards.
            execSQL("DROP TABLE OBJECT_PARTS_NEW")
            execSQL("DROP TABLE OBJECT_SUPPLIER")
        }
    }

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

    fun updateTo14(db: SQLiteDatabase?) {}

    fun updateTo19(db: SQLiteDatabase) {
        // Any exception from the CREATE is dropped and the step goes on. A failed create leaves
        // nothing behind, and later column additions for that table then run against a table that
        // may not exist.
        try {
            // local_contact is declared here and added again by updateTo21 and updateTo25.
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_CONTACT(_id INTEGER PRIMARY KEY,debtorno TEXT,code TEXT,naame TEXT,telefoon TEXT,email TEXT,local_contact TEXT)")
        } catch (ignore: Exception) {
        }

        try {
            // local_address, latitude, longitude and name are already in this list and are added
            // again by updateTo21, 24, 25 and 26. If the table already exists, IF NOT EXISTS
            // leaves it unchanged and only those later steps extend it.
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_KLANT_ADDRESSES(_id INTEGER PRIMARY KEY,debtorno TEXT,code TEXT,contact_code TEXT,line TEXT,postcode TEXT,plaats TEXT,land TEXT,opmerking TEXT,local_address TEXT,latitude TEXT,longitude TEXT, name TEXT)")
        } catch (ignore: Exception) {
        }
    }

    fun updateTo20(db: SQLiteDatabase) {
        safeAddColumn(db, TABLE_CYREBEX, "adr_code", " TEXT")
        safeAddColumn(db, TABLE_CYREBEX, "cpn_code", " TEXT")
    }

    fun updateTo21(db: SQLiteDatabase) {
        try {
            // This creates OBJECTEN with its full column list, including obj_adr_code, the
            // obj_resource columns, obj_latitude, obj_longitude, obj_qr_url_1, obj_created, the
            // obj_template columns, local_object and local_update. updateTo27, 38, 41, 42, 46, 48
            // and 52 add those same columns again. On a table created here, those later calls meet
            // existing columns. On an older OBJECTEN table, IF NOT EXISTS skips this statement and
            // only those later calls supply the columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_OBJECTEN(_id INTEGER PRIMARY KEY,obj_id TEXT,obj_cus_id TEXT,obj_code TEXT,obj_adr_code TEXT,obj_sup_code TEXT,obj_debiteur_nummer TEXT,obj_obj_code TEXT,obj_image TEXT,obj_description TEXT,obj_price TEXT,obj_floor_level TEXT,obj_location TEXT,obj_type TEXT,obj_model TEXT,obj_brand TEXT,obj_date_warranty_expires TEXT,obj_date_last_inspection TEXT,obj_date_installation TEXT,obj_serialnumber TEXT,obj_freefield_1 TEXT,obj_freefield_2 TEXT,obj_freefield_3 TEXT,obj_freefield_4 TEXT,obj_freefield_5 TEXT,obj_freefield_6 TEXT,obj_freefield_7 TEXT,obj_freefield_8 TEXT,obj_freefield_9 TEXT,obj_freefield_10 TEXT,obj_freefield_11 TEXT,obj_freefield_12 TEXT,obj_freefield_13 TEXT,obj_freefield_14 TEXT,obj_freefield_15 TEXT,obj_freefield_16 TEXT,obj_freefield_17 TEXT,obj_freefield_18 TEXT,obj_freefield_19 TEXT,obj_freefield_20 TEXT,obj_modified TEXT,obj_created TEXT,obj_resource TEXT,obj_image_string TEXT,obj_resource_category TEXT,obj_resource_tariff_hour TEXT,obj_resource_tariff_half_day TEXT,obj_resource_tariff_day TEXT,obj_resource_tariff_week TEXT,obj_latitude TEXT,obj_longitude TEXT,obj_qr_url_1 TEXT,local_object TEXT,local_update TEXT,obj_template TEXT,obj_template_description TEXT)")
        } catch (ignore: Exception) {
        }

        try {
            // The table name is a literal here; no constant in the companion refers to it.
            db.execSQL("CREATE TABLE IF NOT EXISTS OBJECT_SUPPLIER(_id INTEGER PRIMARY KEY,sup_id TEXT,sup_cus_id TEXT,sup_image TEXT,sup_code TEXT,sup_name TEXT)")
        } catch (ignore: Exception) {
        }

        safeAddColumn(db, TABLE_KLANT_ADDRESSES, "local_address", " TEXT")
        safeAddColumn(db, TABLE_CONTACT, "local_contact", " TEXT")
    }

    fun updateTo22(db: SQLiteDatabase) {
        safeAddColumn(db, TABLE_CYREBEX, "currentStep", " INTEGER")
    }

    fun updateTo23(db: SQLiteDatabase) {
        safeAddColumn(db, TABLE_MATERIALEN, "freefield1", " TEXT")
        safeAddColumn(db, TABLE_MATERIALEN, "freefield2", " TEXT")
        safeAddColumn(db, TABLE_MATERIALEN, "freefield3", " TEXT")
        safeAddColumn(db, TABLE_MATERIALEN, "freefield4", " TEXT")
        safeAddColumn(db, TABLE_MATERIALEN, "freefield5", " TEXT")
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, "type", " TEXT")
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, "freefield1", " TEXT")
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, "freefield2", " TEXT")
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, "freefield3", " TEXT")
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, "freefield4", " TEXT")
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, "freefield5", " TEXT")
    }

    fun updateTo24(db: SQLiteDatabase) {
        safeAddColumn(db, TABLE_KLANT_ADDRESSES, "latitude", " TEXT")
        safeAddColumn(db, TABLE_KLANT_ADDRESSES, "longitude", " TEXT")
        safeAddColumn(db, TABLE_CYREBEX_CONTACT, "latitude", " TEXT")
        safeAddColumn(db, TABLE_CYREBEX_CONTACT, "longitude", " TEXT")
        safeAddColumn(db, TABLE_DEBITEUREN, "latitude", " TEXT")
        safeAddColumn(db, TABLE_DEBITEUREN, "longitude", " TEXT")
    }

    private fun updateTo25(db: SQLiteDatabase) {
        // This step repeats every column from updateTo20, updateTo22, updateTo23 and updateTo24,
        // plus local_address and local_contact from updateTo21, and adds image_title twice. It
        // therefore meets tables that may already hold those columns, so each safeAddColumn call
        // here has to accept a column that is already present.
        val klantNr = "debtorno"

        safeAddColumn(db, TABLE_CYREBEX_CONTACT, klantNr, " TEXT")
        safeAddColumn(db, TABLE_DEBITEUREN, klantNr, " TEXT")

        val eenheid = "unit"
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, eenheid, " TEXT")
        safeAddColumn(db, TABLE_MATERIALEN, eenheid, " TEXT")

        val wbSendEmailSELF = "WORKSHEET_EMAIL_ZELF"
        safeAddColumn(db, TABLE_CYREBEX, wbSendEmailSELF, " TEXT")

        val wbSendEmailCOMPANY = "WORKSHEET_EMAIL_BEDRIJF"
        safeAddColumn(db, TABLE_CYREBEX, wbSendEmailCOMPANY, " TEXT")

        val wbForm = "WORKSHEET_FORM"
        safeAddColumn(db, TABLE_CYREBEX, wbForm, " TEXT")

        val cyrebexUrenMedewerkerId = "employeenr"
        safeAddColumn(db, TABLE_CYREBEX_UREN, cyrebexUrenMedewerkerId, " TEXT")

        val cyrebexUrenType = "hourtype"
        safeAddColumn(db, TABLE_CYREBEX_UREN, cyrebexUrenType, " TEXT")

        val cyrebexUrenBreak = "pauze"
        safeAddColumn(db, TABLE_CYREBEX_UREN, cyrebexUrenBreak, " TEXT")

        val barcodeColumn = "barcode"
        safeAddColumn(db, TABLE_MATERIALEN, barcodeColumn, " TEXT")

        val eancodeColumn = "eancode"
        safeAddColumn(db, TABLE_MATERIALEN, eancodeColumn, " TEXT")

        val vatCodeColumn = "vatcode"
        safeAddColumn(db, TABLE_MATERIALEN, vatCodeColumn, " TEXT")

        val localContactColumn = "local_contact"
        // local_contact is INTEGER here on KLANTEN but TEXT on KLANT_CONTACT. The same name
        // carries a different declared type, and with it a different SQLite affinity.
        safeAddColumn(db, TABLE_DEBITEUREN, localContactColumn, " INTEGER")

        val documentNameColumn = "name"
        safeAddColumn(db, TABLE_CYREBEX_DOCUMENTS, documentNameColumn, " TEXT")

        val worksheetNumberColumn = "workorderno"
        safeAddColumn(db, TABLE_CYREBEX, worksheetNumberColumn, " TEXT")

        val worksheetInternalDescColumn = "InternalWorkDescription"
        safeAddColumn(db, TABLE_CYREBEX, worksheetInternalDescColumn, " TEXT")

        val workStatusColumn = "WorkStatus"
        safeAddColumn(db, TABLE_CYREBEX, workStatusColumn, " TEXT")

        val worksheetWorkObject = "WorkObject"
        safeAddColumn(db, TABLE_CYREBEX, worksheetWorkObject, " TEXT")

        val worksheetChangedByMobile = "changed"
        safeAddColumn(db, TABLE_CYREBEX, worksheetChangedByMobile, " TEXT")

        val worksheetWorkEndDate = "workEndDate"
        safeAddColumn(db, TABLE_CYREBEX, worksheetWorkEndDate, " TEXT")

        val worksheetWorkEndTime = "workEndTime"
        safeAddColumn(db, TABLE_CYREBEX, worksheetWorkEndTime, " TEXT")

        val worksheetShortWorkDescription = "shortWorkDescription"
        safeAddColumn(db, TABLE_CYREBEX, worksheetShortWorkDescription, " TEXT")

        val worksheetComment = "comment"
        safeAddColumn(db, TABLE_CYREBEX, worksheetComment, " TEXT")

        val worksheetErrorCode = "errorCode"
        safeAddColumn(db, TABLE_CYREBEX, worksheetErrorCode, " TEXT")

        val worksheetErrorMessage = "errorMessage"
        safeAddColumn(db, TABLE_CYREBEX, worksheetErrorMessage, " TEXT")

        val worksheetSolutionCode = "solutionCode"
        safeAddColumn(db, TABLE_CYREBEX, worksheetSolutionCode, " TEXT")

        val worksheetSolutionMessage = "solutionMessage"
        safeAddColumn(db, TABLE_CYREBEX, worksheetSolutionMessage, " TEXT")

        val worksheetRoundingAmount = "roundingAmount"
        // roundingAmount and minimumHours are REAL, SQLite's 8-byte floating point, unlike the
        // TEXT columns around them.
        safeAddColumn(db, TABLE_CYREBEX, worksheetRoundingAmount, " REAL")

        val worksheetMinimumHours = "minimumHours"
        safeAddColumn(db, TABLE_CYREBEX, worksheetMinimumHours, " REAL")

        val worksheetPriorityCode = "priorityCode"
        safeAddColumn(db, TABLE_CYREBEX, worksheetPriorityCode, " TEXT")

        val worksheetPriorityMessage = "priorityMessage"
        safeAddColumn(db, TABLE_CYREBEX, worksheetPriorityMessage, " TEXT")

        val wbImageTitle = "image_title"
        safeAddColumn(db, TABLE_CYREBEX_IMAGES, wbImageTitle, " TEXT")

        val wbImageThumbRotated = "image_thumb"
        safeAddColumn(db, TABLE_CYREBEX_IMAGES, wbImageThumbRotated, " TEXT")

        val wbImageTitl2 = "image_title"
        safeAddColumn(db, TABLE_CYREBEX_IMAGES, wbImageTitl2, " TEXT")

        val admCode = "adr_code"
        safeAddColumn(db, TABLE_CYREBEX, admCode, " TEXT")

        val cpnCode = "cpn_code"
        safeAddColumn(db, TABLE_CYREBEX, cpnCode, " TEXT")

        val adLocalAddress = "local_address"
        safeAddColumn(db, TABLE_KLANT_ADDRESSES, adLocalAddress, " TEXT")

        val contactLocalAddress = "local_contact"
        safeAddColumn(db, TABLE_CONTACT, contactLocalAddress, " TEXT")

        val worksheetCurrentStep = "currentStep"
        safeAddColumn(db, TABLE_CYREBEX, worksheetCurrentStep, " INTEGER")

        val mfreefield1 = "freefield1"
        safeAddColumn(db, TABLE_MATERIALEN, mfreefield1, " TEXT")

        val mfreefield2 = "freefield2"
        safeAddColumn(db, TABLE_MATERIALEN, mfreefield2, " TEXT")

        val mfreefield3 = "freefield3"
        safeAddColumn(db, TABLE_MATERIALEN, mfreefield3, " TEXT")

        val mfreefield4 = "freefield4"
        safeAddColumn(db, TABLE_MATERIALEN, mfreefield4, " TEXT")

        val mfreefield5 = "freefield5"
        safeAddColumn(db, TABLE_MATERIALEN, mfreefield5, " TEXT")

        val wmtype = "type"
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, wmtype, " TEXT")

        val wmfreefield1 = "freefield1"
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, wmfreefield1, " TEXT")

        val wmfreefield2 = "freefield2"
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, wmfreefield2, " TEXT")

        val wmfreefield3 = "freefield3"
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, wmfreefield3, " TEXT")

        val wmfreefield4 = "freefield4"
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, wmfreefield4, " TEXT")

        val wmfreefield5 = "freefield5"
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, wmfreefield5, " TEXT")

        val adLatitude = "latitude"
        safeAddColumn(db, TABLE_KLANT_ADDRESSES, adLatitude, " TEXT")

        val adLongitude = "longitude"
        safeAddColumn(db, TABLE_KLANT_ADDRESSES, adLongitude, " TEXT")

        val latitude = "latitude"
        safeAddColumn(db, TABLE_CYREBEX_CONTACT, latitude, " TEXT")

        val longitude = "longitude"
        safeAddColumn(db, TABLE_CYREBEX_CONTACT, longitude, " TEXT")

        val klantelatitude = "latitude"
        safeAddColumn(db, TABLE_DEBITEUREN, klantelatitude, " TEXT")

        val klantelongitude = "longitude"
        safeAddColumn(db, TABLE_DEBITEUREN, klantelongitude, " TEXT")
    }

    private fun updateTo26(db: SQLiteDatabase) {
        val contactLocalAddress = "name"
        safeAddColumn(db, TABLE_KLANT_ADDRESSES, contactLocalAddress, " TEXT")
    }

    private fun updateTo27(db: SQLiteDatabase) {
        val contactLocalAddress = "obj_adr_code"
        safeAddColumn(db, TABLE_OBJECTEN, contactLocalAddress, " TEXT")
    }

    private fun updateTo28(db: SQLiteDatabase) {
        val imageUrlColumn = "image_url"
        safeAddColumn(db, TABLE_CYREBEX_IMAGES, imageUrlColumn, " TEXT")

        val rowIdColumn = "row_id"
        safeAddColumn(db, TABLE_CYREBEX_IMAGES, rowIdColumn, " INTEGER")
    }

    private fun updateTo29(db: SQLiteDatabase) {
        // is_local and opr_timestamp_delete are already in this list. updateTo30 and updateTo31
        // add them again for a table that existed before this statement, where IF NOT EXISTS
        // changes nothing.
        val createTableQuery = "CREATE TABLE IF NOT EXISTS $TABLE_OBJECT_PARTS_NEW(_id INTEGER PRIMARY KEY,opr_id TEXT,opr_obj_code TEXT,opr_prt_code TEXT,opr_serial_number TEXT,opr_amount TEXT,opr_timestamp_installation TEXT,opr_warranty_months TEXT,opr_timestamp_warranty_expires TEXT,opr_timestamp_create TEXT,opr_timestamp_mutate TEXT,opr_timestamp_delete TEXT,val_value_1 TEXT,val_value_2 TEXT,val_value_3 TEXT,val_value_4 TEXT,val_value_5 TEXT,val_value_6 TEXT,val_value_7 TEXT,val_value_8 TEXT,val_value_9 TEXT,val_value_10 TEXT,val_value_11 TEXT,val_value_12 TEXT,val_value_13 TEXT,val_value_14 TEXT,val_value_15 TEXT,val_value_16 TEXT,val_value_17 TEXT,val_value_18 TEXT,val_value_19 TEXT,val_value_20 TEXT,is_local TEXT)"
        try {
            db.execSQL(createTableQuery)
        } catch (ignore: Exception) {
        }
    }

    private fun updateTo30(db: SQLiteDatabase) {
        val isLocalColumn = "is_local"
        safeAddColumn(db, TABLE_OBJECT_PARTS_NEW, isLocalColumn, " TEXT")
    }

    private fun updateTo31(db: SQLiteDatabase) {
        val deletedTimeStamp = "opr_timestamp_delete"
        safeAddColumn(db, TABLE_OBJECT_PARTS_NEW, deletedTimeStamp, " TEXT")
    }

    private fun updateTo32(db: SQLiteDatabase) {
        val warehouseCode = "warehousecode"
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, warehouseCode, " TEXT")
    }

    private fun updateTo33(db: SQLiteDatabase) {
        val signaturePerson = "signature_person"
        safeAddColumn(db, TABLE_CYREBEX, signaturePerson, " TEXT")
    }

    private fun updateTo34(db: SQLiteDatabase) {
        val shadowPlanned = "shadowplanned"
        safeAddColumn(db, TABLE_CYREBEX, shadowPlanned, " INTEGER")
    }

    private fun updateTo35(db: SQLiteDatabase) {
        val worksheetOwner = "worksheetOwner"
        safeAddColumn(db, TABLE_CYREBEX, worksheetOwner, " TEXT")
    }

    private fun updateTo36(db: SQLiteDatabase) {
        val note = "note"
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, note, " TEXT")
    }

    private fun updateTo37(db: SQLiteDatabase) {
        val emailCompany = "checkEmailCompany"
        safeAddColumn(db, TABLE_CYREBEX, emailCompany, " INTEGER")

        val emailSelf = "checkEmailSelf"
        safeAddColumn(db, TABLE_CYREBEX, emailSelf, " INTEGER")

        val emailCustomer = "checkEmailCustomer"
        safeAddColumn(db, TABLE_CYREBEX, emailCustomer, " INTEGER")

        val emailClient = "checkEmailClient"
        safeAddColumn(db, TABLE_CYREBEX, emailClient, " INTEGER")
    }

    private fun updateTo38(db: SQLiteDatabase) {
        val resource = "obj_resource"
        safeAddColumn(db, TABLE_OBJECTEN, resource, " TEXT")

        val resourceCategory = "obj_resource_category"
        safeAddColumn(db, TABLE_OBJECTEN, resourceCategory, " TEXT")

        val hourTariff = "obj_resource_tariff_hour"
        safeAddColumn(db, TABLE_OBJECTEN, hourTariff, " TEXT")

        val halfDayTariff = "obj_resource_tariff_half_day"
        safeAddColumn(db, TABLE_OBJECTEN, halfDayTariff, " TEXT")

        val dayTariff = "obj_resource_tariff_day"
        safeAddColumn(db, TABLE_OBJECTEN, dayTariff, " TEXT")

        val weekTariff = "obj_resource_tariff_week"
        safeAddColumn(db, TABLE_OBJECTEN, weekTariff, " TEXT")

        val workResource = "WorkResources"
        safeAddColumn(db, TABLE_CYREBEX, workResource, " TEXT")
    }

    private fun updateTo39(db: SQLiteDatabase) {
        // This repeats the WorkResources column already added in updateTo38.
        val workResource = "WorkResources"
        safeAddColumn(db, TABLE_CYREBEX, workResource, " TEXT")
    }

    fun updateTo40(db: SQLiteDatabase) {
        val mutationDate = "mutationDate"
        safeAddColumn(db, TABLE_CYREBEX, mutationDate, " TEXT")
    }

    fun updateTo41(db: SQLiteDatabase) {
        val objectLatitude = "obj_latitude"
        safeAddColumn(db, TABLE_OBJECTEN, objectLatitude, " TEXT")

        val objectLongitude = "obj_longitude"
        safeAddColumn(db, TABLE_OBJECTEN, objectLongitude, " TEXT")
    }

    fun updateTo42(db: SQLiteDatabase) {
        val objectQrCodeUrl = "obj_qr_url_1"
        safeAddColumn(db, TABLE_OBJECTEN, objectQrCodeUrl, " TEXT")
    }

    fun updateTo43(db: SQLiteDatabase) {
        val clientOpdrachtgever = "opdrachtgever"
        safeAddColumn(db, TABLE_DEBITEUREN, clientOpdrachtgever, " TEXT")
    }

    fun updateTo44(db: SQLiteDatabase) {
        // worksheet_id carries no FOREIGN KEY clause, so SQLite neither checks it nor removes
        // these rows together with a worksheet. The freefield columns are numbered 1 to 50.
        val createFreefields = "CREATE TABLE IF NOT EXISTS $TABLE_CYREBEX_FREEFIELDS(_id INTEGER PRIMARY KEY,worksheet_id INTEGER,freefield1 TEXT,freefield2 TEXT,freefield3 TEXT,freefield4 TEXT,freefield5 TEXT,freefield6 TEXT,freefield7 TEXT,freefield8 TEXT,freefield9 TEXT,freefield10 TEXT,freefield11 TEXT,freefield12 TEXT,freefield13 TEXT,freefield14 TEXT,freefield15 TEXT,freefield16 TEXT,freefield17 TEXT,freefield18 TEXT,freefield19 TEXT,freefield20 TEXT,freefield21 TEXT,freefield22 TEXT,freefield23 TEXT,freefield24 TEXT,freefield25 TEXT,freefield26 TEXT,freefield27 TEXT,freefield28 TEXT,freefield29 TEXT,freefield30 TEXT,freefield31 TEXT,freefield32 TEXT,freefield33 TEXT,freefield34 TEXT,freefield35 TEXT,freefield36 TEXT,freefield37 TEXT,freefield38 TEXT,freefield39 TEXT,freefield40 TEXT,freefield41 TEXT,freefield42 TEXT,freefield43 TEXT,freefield44 TEXT,freefield45 TEXT,freefield46 TEXT,freefield47 TEXT,freefield48 TEXT,freefield49 TEXT,freefield50 TEXT)"

        try {
            db.execSQL(createFreefields)
        } catch (ignore: Exception) {
        }
    }

    private fun updateTo45(db: SQLiteDatabase) {
        // These CREATE INDEX statements have no IF NOT EXISTS. SQLite raises an error when the
        // index name already exists or the named column is absent from the table. Each statement
        // goes through its own safeExecSql call.
        safeExecSql(db, "CREATE INDEX obj_code_idx ON $TABLE_OBJECTEN(obj_code);")
        safeExecSql(db, "CREATE INDEX dbtr_nr_idx ON $TABLE_DEBITEUREN(debtorno);")
        safeExecSql(db, "CREATE INDEX mtr_code_idx ON $TABLE_MATERIALEN(artikelcode);")
        safeExecSql(db, "CREATE INDEX wrk_id_idx ON $TABLE_CYREBEX(worksheetid);")
        safeExecSql(db, "CREATE INDEX wrk_ordernr_idx ON $TABLE_CYREBEX(orderNr);")
    }

    private fun updateTo46(db: SQLiteDatabase) {
        val createdObject = "obj_created"
        safeAddColumn(db, TABLE_OBJECTEN, createdObject, " TEXT")
    }

    private fun updateTo47(db: SQLiteDatabase) {
        val objectCode = "objectCode"
        safeAddColumn(db, TABLE_CYREBEX_UREN, objectCode, " TEXT")
    }

    fun updateTo48(db: SQLiteDatabase) {
        val objectTemplate = "obj_template"
        safeAddColumn(db, TABLE_OBJECTEN, objectTemplate, " TEXT")

        val objectTemplateDescription = "obj_template_description"
        safeAddColumn(db, TABLE_OBJECTEN, objectTemplateDescription, " TEXT")
    }

    fun updateTo49(db: SQLiteDatabase) {
        // This uses the same 50-column layout as WORKSHEET_FREEFIELDS, keyed by object_id instead
        // of worksheet_id. object_id has no FOREIGN KEY clause either.
        val createObjectFreefieldsTable = "CREATE TABLE IF NOT EXISTS $TABLE_OBJECT_FREEFIELDS(" +
                "_id INTEGER PRIMARY KEY," +
                "object_id INTEGER," +
                "freefield1 TEXT," +
                "freefield2 TEXT," +
                "freefield3 TEXT," +
                "freefield4 TEXT," +
                "freefield5 TEXT," +
                "freefield6 TEXT," +
                "freefield7 TEXT," +
                "freefield8 TEXT," +
                "freefield9 TEXT," +
                "freefield10 TEXT," +
                "freefield11 TEXT," +
                "freefield12 TEXT," +
                "freefield13 TEXT," +
                "freefield14 TEXT," +
                "freefield15 TEXT," +
                "freefield16 TEXT," +
                "freefield17 TEXT," +
                "freefield18 TEXT," +
                "freefield19 TEXT," +
                "freefield20 TEXT," +
                "freefield21 TEXT," +
                "freefield22 TEXT," +
                "freefield23 TEXT," +
                "freefield24 TEXT," +
                "freefield25 TEXT," +
                "freefield26 TEXT," +
                "freefield27 TEXT," +
                "freefield28 TEXT," +
                "freefield29 TEXT," +
                "freefield30 TEXT," +
                "freefield31 TEXT," +
                "freefield32 TEXT," +
                "freefield33 TEXT," +
                "freefield34 TEXT," +
                "freefield35 TEXT," +
                "freefield36 TEXT," +
                "freefield37 TEXT," +
                "freefield38 TEXT," +
                "freefield39 TEXT," +
                "freefield40 TEXT," +
                "freefield41 TEXT," +
                "freefield42 TEXT," +
                "freefield43 TEXT," +
                "freefield44 TEXT," +
                "freefield45 TEXT," +
                "freefield46 TEXT," +
                "freefield47 TEXT," +
                "freefield48 TEXT," +
                "freefield49 TEXT," +
                "freefield50 TEXT" +
                ")"

        try {
            db.execSQL(createObjectFreefieldsTable)
        } catch (ignore: java.lang.Exception) {
        }
    }

    private fun updateTo50(db: SQLiteDatabase) {
        val rowIdOne = "rowId"
        // The same column name rowId goes to two tables as TEXT, while WORKSHEET_IMAGES received
        // an INTEGER row_id in updateTo28.
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, rowIdOne, " TEXT")

        val rowIdTwo = "rowId"
        safeAddColumn(db, TABLE_CYREBEX_UREN, rowIdTwo, " TEXT")
    }

    private fun updateTo51(db: SQLiteDatabase) {
        val objectCode = "object_code"
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, objectCode, " TEXT")

        val externalCode = "external_code"
        safeAddColumn(db, TABLE_CYREBEX_MATERIALEN, externalCode, " TEXT")
    }

    private fun updateTo52(db: SQLiteDatabase) {
        val objectLocalObject = "local_object"
        safeAddColumn(db, TABLE_OBJECTEN, objectLocalObject, " TEXT")

        val objectLocalUpdate = "local_update"
        safeAddColumn(db, TABLE_OBJECTEN, objectLocalUpdate, " TEXT")

        val materialLocal = "local_material"
        safeAddColumn(db, TABLE_MATERIALEN, materialLocal, " TEXT")
    }

    private fun updateTo53(db: SQLiteDatabase) {
        val createWarehouses = "CREATE TABLE IF NOT EXISTS $TABLE_WAREHOUSES(_id INTEGER PRIMARY KEY,warehouseCode TEXT,warehouseDescription TEXT,warehouseType TEXT,warehouseParentCode TEXT)"
        // All four amount columns are declared TEXT, so SQLite stores numbers written to them as
        // text and compares them as text: "10" sorts before "9".
        val createWarehouseStock = "CREATE TABLE IF NOT EXISTS $TABLE_WAREHOUSE_STOCK(_id INTEGER PRIMARY KEY,warehouseStockId TEXT,customerId TEXT,articleCode TEXT, articleDescription TEXT, warehouseCode TEXT, warehouseDescription TEXT, maximumAmount TEXT , orderAmount TEXT , currentAmount TEXT , optimalAmount TEXT )"

        // Both statements share one try. If the WAREHOUSES create throws, WAREHOUSE_STOCK is never
        // attempted, while pickupPlanning below is still added.
        try {
            db.execSQL(createWarehouses)
            db.execSQL(createWarehouseStock)
        } catch (ignore: java.lang.Exception) {
        }

        val pickupPlanning = "pickupPlanning"
        safeAddColumn(db, TABLE_CYREBEX, pickupPlanning, " TEXT")
    }

    fun updateTo54(db: SQLiteDatabase) {
        val visibilityColumn = "visibility"
        safeAddColumn(db, TABLE_CYREBEX_DOCUMENTS, visibilityColumn, " TEXT")
    }

    fun updateTo55(db: SQLiteDatabase) {
        val extraEmail = "extraEmail"
        safeAddColumn(db, TABLE_CYREBEX, extraEmail, " TEXT")
    }

    fun updateTo56(db: SQLiteDatabase) {
        val formChanged = "formChanged"
        safeAddColumn(db, TABLE_CYREBEX, formChanged, " TEXT")

        val imagesChanged = "imagesChanged"
        safeAddColumn(db, TABLE_CYREBEX, imagesChanged, " TEXT")

        val fileChanged = "fileChanged"
        safeAddColumn(db, TABLE_CYREBEX, fileChanged, " TEXT")

        val temporaryId = "temporaryId"
        safeAddColumn(db, TABLE_CYREBEX, temporaryId, " TEXT")

        // The table name is written out here rather than taken from TABLE_CYREBEX, so renaming
        // that constant would not move this index.
        safeExecSql(db, "CREATE INDEX wrk_tempid_idx ON WORKSHEETS(temporaryId);")
    }

    fun updateTo57(db: SQLiteDatabase) {
        val articleNote = "note"
        safeAddColumn(db, TABLE_MATERIALEN, articleNote, " TEXT")
    }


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

    /**
     * DATABASE_VERSION must only go up. Raising it makes SQLiteOpenHelper call onUpgrade on
     * installed databases. A number below the installed one calls onDowngrade, which throws by
     * default. osDatabaseName() gives the database file name, so changing it opens a new, empty
     * database and does not rename the old one.
     */
    companion object {

        // Database Info
        private const val DATABASE_LOG_NAME = "db_cyrebex"

        // Database Version
        private const val DATABASE_VERSION = 71

        // Shared id column
        const val KEY_ID = "_id"

        // Table Names materiaal
        const val KEY_ARTIKELCODE = "artikelcode"
        const val KEY_OMSCHRIJVING = "omschrijving"
        /**
         * stukprijs is REAL here, while the price columns prijsstuk and orignalPrice in
         * WORKSHEET_MATERIALEN are TEXT. A value copied from one to the other changes storage
         * class.
         */
        const val KEY_STUKPRIJS = "stukprijs"
        const val KEY_UNIT = "unit"
        const val KEY_BARCODE = "barcode"
        const val KEY_EAN = "eancode"
        const val KEY_VATCODE = "vatcode"
        const val KEY_NOTE = "note"
        const val KEY_VISIBILITY_INDICATION = "visibilityIndication"
        const val KEY_IS_BILLABLE = "isBillable"
        const val KEY_IS_NOTE = "isNote"
        /**
         * materialOrder is TEXT in MATERIAAL and WORKSHEET_MATERIALEN, so ORDER BY on it sorts as
         * text. 10 comes before 9 unless the query casts the column to a number.
         */
        const val KEY_ORDER = "materialOrder"
        const val KEY_IS_INTERNAL = "isInternal"
        /**
         * MATERIAAL and WORKSHEET_MATERIALEN only have freefield1 to freefield5.
         */
        const val KEY_FREEFIELD1 = "freefield1"
        const val KEY_FREEFIELD2 = "freefield2"
        const val KEY_FREEFIELD3 = "freefield3"
        const val KEY_FREEFIELD4 = "freefield4"
        const val KEY_FREEFIELD5 = "freefield5"

        const val KEY_CATEGORY_CAT_CODE = "cat_code"
        const val KEY_CATEGORY_CAT_CAT_CODE = "cat_cat_code"
        const val KEY_CATEGORY_CAT_NAME = "cat_name"
        const val KEY_CATEGORY_CAT_IMAGE = "cat_image"
        const val KEY_CATEGORY_MCT_MAT_CODE = "mct_mat_code"
        const val KEY_CATEGORY_MCT_CAT_CODE = "mct_cat_code"

        /**
         * These names match columns of MATERIAL_FREEFIELDS, which runs from freefield1 to
         * freefield50. The first three equal KEY_FREEFIELD1 to KEY_FREEFIELD3, so either constant
         * gives the same column name.
         */
        const val MATERIAL_EXTRA_FREEFIELD1 = "freefield1"
        const val MATERIAL_EXTRA_FREEFIELD2 = "freefield2"
        const val MATERIAL_EXTRA_FREEFIELD3 = "freefield3"
        const val MATERIAL_EXTRA_FREEFIELD10 = "freefield10"
        const val MATERIAL_EXTRA_FREEFIELD11 = "freefield11"
        const val MATERIAL_EXTRA_FREEFIELD12 = "freefield12"
        const val MATERIAL_EXTRA_FREEFIELD13 = "freefield13"
        const val MATERIAL_EXTRA_FREEFIELD14 = "freefield14"
        const val MATERIAL_EXTRA_FREEFIELD15 = "freefield15"
        const val MATERIAL_EXTRA_FREEFIELD16 = "freefield16"
        const val MATERIAL_EXTRA_FREEFIELD17 = "freefield17"
        const val MATERIAL_EXTRA_FREEFIELD18 = "freefield18"
        const val MATERIAL_EXTRA_FREEFIELD19 = "freefield19"
        const val MATERIAL_EXTRA_FREEFIELD20 = "freefield20"
        const val MATERIAL_EXTRA_FREEFIELD21 = "freefield21"
        const val MATERIAL_EXTRA_FREEFIELD22 = "freefield22"
        const val MATERIAL_EXTRA_FREEFIELD23 = "freefield23"
        const val MATERIAL_EXTRA_FREEFIELD24 = "freefield24"
        const val MATERIAL_EXTRA_FREEFIELD25 = "freefield25"
        const val MATERIAL_EXTRA_FREEFIELD26 = "freefield26"
        const val MATERIAL_EXTRA_FREEFIELD27 = "freefield27"
        const val MATERIAL_EXTRA_FREEFIELD28 = "freefield28"
        const val MATERIAL_EXTRA_FREEFIELD29 = "freefield29"
        const val MATERIAL_EXTRA_FREEFIELD30 = "freefield30"
        const val MATERIAL_EXTRA_FREEFIELD31 = "freefield31"
        const val MATERIAL_EXTRA_FREEFIELD32 = "freefield32"
        const val MATERIAL_EXTRA_FREEFIELD33 = "freefield33"
        const val MATERIAL_EXTRA_FREEFIELD34 = "freefield34"

        // Table Names klanten
        const val KEY_NAAM = "naam"
        const val KEY_DEBTORNO = "debtorno"
        /**
         * The value is staat because that is the column name in KLANTEN and WORKSHEET_KLANTEN. The
         * constant and both table definitions must change together, and installed databases keep
         * the old name.
         */
        const val KEY_STRAAT = "staat"
        const val KEY_STRAATNR = "straatnr"
        const val KEY_POSTCODE = "postcode"
        const val KEY_PLAATS = "plaats"
        const val KEY_CONTACTPERSOON = "contactpersoon"
        const val KEY_TELEFOON = "telefoon"
        const val KEY_EMAIL = "email"
        const val KEY_MAILTO = "mailto"
        const val KEY_OPMERKING = "opmerking"
        /**
         * local_contact is INTEGER in KLANTEN but TEXT in KLANT_CONTACT. CUSTOMER_CONTACT_LOCAL
         * uses the same name, but the same value is stored as a number in one table and as text in
         * the other.
         */
        const val KEY_LOCALCONTACT = "local_contact"
        const val KEY_LATITUDE = "latitude"
        const val KEY_LONGITUDE = "longitude"
        /**
         * This key reads and writes the KLANTEN column opdrachtgever.
         */
        const val KEY_INVOICE_DEBTORNR = "opdrachtgever"

        const val KEY_KVK = "kvk"
        const val KEY_VATNUMBER = "vatNumber"
        const val KEY_ACCOUNTMANAGER = "accountmanager"
        const val KEY_MOBILE = "mobile"
        const val KEY_STATUS = "status"

        // Table Names klant addresses
        const val CUSTOMER_ADDRESS_DEBTORNO = "debtorno"
        /**
         * debtorno, postcode, plaats, opmerking, latitude and longitude also exist in KLANTEN, and
         * debtorno also in KLANT_CONTACT. A query that joins these tables must prefix each of
         * these columns with its table name, or SQLite reports an ambiguous column name.
         */
        const val CUSTOMER_ADDRESS_CODE = "code"
        const val CUSTOMER_ADDRESS_CONTACT_CODE = "contact_code"
        const val CUSTOMER_ADDRESS_LINE = "line"
        const val CUSTOMER_ADDRESS_POSTCODE = "postcode"
        const val CUSTOMER_ADDRESS_CITY = "plaats"
        const val CUSTOMER_ADDRESS_COUNTRY = "land"
        const val CUSTOMER_ADDRESS_REMARK = "opmerking"
        const val CUSTOMER_ADDRESS_LOCAL = "local_address"
        const val CUSTOMER_ADDRESS_LATITUDE = "latitude"
        const val CUSTOMER_ADDRESS_LONGITUDE = "longitude"
        const val CUSTOMER_ADDRESS_NAME = "name"

        // Table Names klant contact
        const val CUSTOMER_CONTACT_DEBTORNO = "debtorno"
        const val CUSTOMER_CONTACT_CODE = "code"
        /**
         * naame is the column name in KLANT_CONTACT, while KEY_NAAM is naam for KLANTEN and
         * WORKSHEET_KLANTEN. The two cannot be swapped.
         */
        const val CUSTOMER_CONTACT_NAME = "naame"
        const val CUSTOMER_CONTACT_PHONE = "telefoon"
        const val CUSTOMER_CONTACT_MAIL = "email"
        const val CUSTOMER_CONTACT_LOCAL = "local_contact"

        // Table NAMES WORKSHEET MATERIALEN
        const val MATERIAL_CODE = "code"
        /**
         * aantal is TEXT, so a comparison with a number literal is done as text. aantal > 5 is
         * false for a stored 12, because '12' sorts before '5'. Casting the column fixes the
         * comparison.
         */
        const val MATERIAL_AANTAL = "aantal"
        const val MATERIAL_EXTERNAL_CODE = "external_code"

        // Table Names Worksheet Images
        const val IMAGES_WORKSHEET = "woksheet_id"
        const val IMAGE = "image"
        const val IMAGE_THUMB = "image_thumb"
        const val IMAGE_TITLE = "image_title"
        const val IMAGE_NUMMER = "image_nummer"
        const val IMAGE_URL = "image_url"
        const val IMAGE_ROW_ID = "row_id"

        // Table Names documents view
        const val DOCUMENTS_WORKSHEET = "worksheet_id"
        const val DOCUMENTS_URL = "url"
        const val DOCUMENTS_URI = "uri"
        const val DOCUMENTS_VISIBILITY = "visibility"

        // base64 document data
        const val DOCUMENTS_DATA_BASE64 = "data64"

        // document file name
        const val DOCUMENTS_NAME = "name"

        const val DOCUMENTS_DATA = "data"

        /**
         * Every statement uses IF NOT EXISTS, so on a database that already has the table it does
         * nothing. A column added here reaches only fresh installs; existing tables need an ALTER
         * TABLE under a higher version. _id is INTEGER PRIMARY KEY, which makes it the SQLite
         * rowid, so inserting it as null assigns the next free id. Android cursor adapters also
         * expect a column with exactly the name _id.
         */
        private const val CREATE_TABLE_MATERIAL =
            ("CREATE TABLE IF NOT EXISTS MATERIAAL(_id INTEGER PRIMARY KEY,"
                + "artikelcode TEXT," + "omschrijving TEXT," + " stukprijs REAL,"
                + " unit TEXT," + " barcode TEXT," + " eancode TEXT,"
                + " vatcode TEXT," + " local_material TEXT," + " note TEXT,"
                + " visibilityIndication TEXT," + " isBillable TEXT,"
                + " isNote TEXT," + " materialOrder TEXT," + " isInternal TEXT,"
                + " freefield1 TEXT," + " freefield2 TEXT,"
                + " freefield3 TEXT," + " freefield4 TEXT,"
                + " freefield5 TEXT" + ")")

        /**
         * Times, dates and pauze are TEXT, so any sum or comparison across rows depends on the
         * format the writer uses.
         */
        private const val CREATE_TABLE_UREN = ("CREATE TABLE IF NOT EXISTS WORKSHEET_UREN("
            + "_id INTEGER PRIMARY KEY," + "worksheet_id INTEGER," + "rowId TEXT,"
            + " BeginTime TEXT," + " TotalTime TEXT," + " WorkRemark TEXT,"
            + " WorkDate TEXT," + " EndTime TEXT," + " ReisTijd TEXT,"
            + "employeenr TEXT," + "hourtype TEXT," + " pauze TEXT,"
            + " visible TEXT," + " billable TEXT," + " objectCode TEXT" + ")")

        private const val CREATE_TABLE_WORKSHEET_KLANTEN = ("CREATE TABLE IF NOT EXISTS WORKSHEET_KLANTEN("
            + "_id INTEGER PRIMARY KEY,"
            + "worksheet_id INTEGER," + " naam TEXT," + "debtorno TEXT,"
            + "staat TEXT," + "straatnr TEXT," + "postcode TEXT,"
            + "plaats TEXT," + "telefoon TEXT," + "email TEXT," + "mailto TEXT,"
            + "opmerking TEXT," + "contactpersoon TEXT," + "klanttype TEXT,"
            + "latitude TEXT," + "longitude TEXT " + ")")

        /**
         * worksheet_id has no REFERENCES clause. Deleting a worksheet leaves its rows here and in
         * the other tables keyed by worksheet_id until they are deleted one by one.
         */
        private const val CREATE_TABLE_MATERIALEN = ("CREATE TABLE IF NOT EXISTS WORKSHEET_MATERIALEN("
            + "_id INTEGER PRIMARY KEY," + "worksheet_id INTEGER,"
            + "rowId TEXT," + "code TEXT," + " omschrijving TEXT,"
            + " aantal TEXT," + " prijsstuk TEXT," + "orignalPrice TEXT,"
            + " unit TEXT ," + " type TEXT ," + " warehousecode TEXT ,"
            + " note TEXT ," + " isInternal TEXT," + " visibilityIndication TEXT,"
            + " isBillable TEXT," + " isNote TEXT," + " materialOrder TEXT,"
            + " freefield1 TEXT ," + " freefield2 TEXT ," + " freefield3 TEXT ,"
            + " freefield4 TEXT ," + " freefield5 TEXT ," + " object_code TEXT ,"
            + " external_code TEXT " + ")")

        /**
         * debtorno has no UNIQUE constraint. Inserting an existing number adds a second row and
         * leaves the first in place.
         */
        private const val CREATE_TABLE_KLANTEN = ("CREATE TABLE IF NOT EXISTS KLANTEN("
            + "_id INTEGER PRIMARY KEY,"
            + "naam TEXT," + "debtorno TEXT," + "staat TEXT,"
            + "straatnr TEXT," + "postcode TEXT," + "plaats TEXT,"
            + "telefoon TEXT," + "email TEXT," + "mailto TEXT,"
            + "opmerking TEXT," + "contactpersoon TEXT,"
            + "local_contact INTEGER," + "latitude TEXT," + "longitude TEXT,"
            + "opdrachtgever TEXT," + "kvk TEXT," + "vatNumber TEXT,"
            + "accountmanager TEXT," + "mobile TEXT," + "status TEXT" + ")")

        /**
         * Every column must end with a comma. SQLite accepts type names of several words, so a
         * dropped comma such as "comment TEXT errorCode TEXT" does not fail; it creates one column
         * named comment with the type "TEXT errorCode TEXT".
         */
        private const val CREATE_TABLE_WORKSHEET = ("CREATE TABLE IF NOT EXISTS WORKSHEETS("
            + "_id INTEGER PRIMARY KEY,"
            + "worksheetid TEXT,"
            + " temporaryId TEXT,"
            + " changeEmployeeNr TEXT,"
            + " receivers TEXT,"
            + " orderNr TEXT,"
            + " projectNr TEXT,"
            + " worksheetOwner TEXT,"
            + " workDate TEXT,"
            + " workTime TEXT,"
            + " externProjectNr TEXT,"
            + " jobNr TEXT,"
            + " typeOfWork TEXT,"
            + " workDescription TEXT,"
            + " paymentMethod TEXT,"
            + " creationDate TEXT,"
            + " workcompleted TEXT,"
            + "status TEXT,"
            + "signature TEXT,"
            + "WORKSHEET_EMAIL_ZELF TEXT," + "WORKSHEET_EMAIL_BEDRIJF TEXT," + " WORKSHEET_FORM TEXT," + "workorderno TEXT," + " InternalWorkDescription TEXT," + " WorkStatus TEXT" + " , WorkObject TEXT" + "," + "WorkResources TEXT," + "changed TEXT," + "workEndDate TEXT," + "workEndTime TEXT," + "shortWorkDescription TEXT," + "comment TEXT," + "errorCode TEXT," + "errorMessage TEXT," + "solutionCode TEXT," + "solutionMessage TEXT," + "roundingAmount REAL," + "minimumHours REAL," + "priorityCode TEXT," + "priorityMessage TEXT," + "adr_code TEXT," + "cpn_code TEXT,"

            // current step, mutation date and signature person columns
            + "currentStep INTEGER," + "mutationDate TEXT," + "signature_person TEXT,"

            // shadow planned field
            + "shadowplanned INTEGER,"

            // checks for sending to company, self, customer and client via email
            + "checkEmailCompany INTEGER," + "checkEmailSelf INTEGER," + "checkEmailCustomer INTEGER," + "checkEmailClient INTEGER,"

            // pickup planning column
            + "pickupPlanning TEXT,"

            // extra email field
            + "extraEmail TEXT,"

            // change fields for worksheet form, files and images
            + "formChanged TEXT," + "fileChanged TEXT," + "imagesChanged TEXT,"

            // shadow date fields to be used to filter planning
            + "shadowWorkDate TEXT," + "shadowWorkTime TEXT,"

            // shadow planned end date and time
            + "shadowWorkEndDate TEXT," + "shadowWorkEndTime TEXT,"

            // administration
            + "administration TEXT )")

        /**
         * The worksheet column here is woksheet_id, while the other tables use worksheet_id.
         * IMAGES_WORKSHEET carries this spelling, and DOCUMENTS_WORKSHEET does not match this
         * table.
         */
        private const val CREATE_TABLE_IMAGES = ("CREATE TABLE IF NOT EXISTS WORKSHEET_IMAGES("
            + "_id INTEGER PRIMARY KEY," + "woksheet_id INTEGER,"
            + "image TEXT," + "image_thumb TEXT," + "image_title TEXT,"
            + " image_nummer INTEGER," + " image_url TEXT"

            // extra field for row_id
            + ", row_id INTEGER" + ")")

        private const val CREATE_TABLE_WAREHOUSE_STOCK =
            "CREATE TABLE IF NOT EXISTS WAREHOUSE_STOCK(" + "_id INTEGER PRIMARY KEY," + "warehouseStockId TEXT," + "customerId TEXT," + "articleCode TEXT," + " articleDescription TEXT," + " warehouseCode TEXT," + " warehouseDescription TEXT," + " maximumAmount TEXT " + ", orderAmount TEXT " + ", currentAmount TEXT " + ", optimalAmount TEXT )"

        /**
         * Every obj_ column is TEXT, including obj_price, the tariffs, the coordinates and the
         * dates. Sorting or comparing them gives text order unless the query casts them.
         */
        private const val CREATE_TABLE_OBJECTEN = ("CREATE TABLE IF NOT EXISTS OBJECTEN("
            + "_id INTEGER PRIMARY KEY"
            + ",obj_id TEXT"
            + ",obj_cus_id TEXT"
            + ",obj_code TEXT"
            + ",obj_adr_code TEXT"

            + ",obj_sup_code TEXT"
            + ",obj_debiteur_nummer TEXT"
            + ",obj_obj_code TEXT" + ",obj_image TEXT"
            + ",obj_description TEXT" + ",obj_price TEXT"
            + ",obj_floor_level TEXT" + "," + "obj_location TEXT" + ","
            + "obj_type TEXT" + ",obj_model TEXT" + ",obj_brand TEXT"
            + "," + "obj_date_warranty_expires TEXT" + ","
            + "obj_date_last_inspection TEXT" + ","
            + "obj_date_installation TEXT" + ",obj_serialnumber TEXT"
            + "," + "obj_freefield_1 TEXT" + "," + "obj_freefield_2 TEXT"
            + "," + "obj_freefield_3 TEXT" + "," + "obj_freefield_4 TEXT"
            + "," + "obj_freefield_5 TEXT" + "," + "obj_freefield_6 TEXT"
            + "," + "obj_freefield_7 TEXT" + "," + "obj_freefield_8 TEXT"
            + "," + "obj_freefield_9 TEXT" + "," + "obj_freefield_10 TEXT"
            + "," + "obj_freefield_11 TEXT" + "," + "obj_freefield_12 TEXT"
            + "," + "obj_freefield_13 TEXT" + "," + "obj_freefield_14 TEXT"
            + "," + "obj_freefield_15 TEXT" + "," + "obj_freefield_16 TEXT"
            + "," + "obj_freefield_17 TEXT" + "," + "obj_freefield_18 TEXT"
            + "," + "obj_freefield_19 TEXT" + "," + "obj_freefield_20 TEXT"
            + "," + "obj_modified TEXT" + "," + "obj_created TEXT" + ","
            + "obj_resource TEXT" + "," + "obj_image_string TEXT" + ","
            + "obj_resource_category TEXT" + ","
            + "obj_resource_tariff_hour TEXT" + ","
            + "obj_resource_tariff_half_day TEXT" + ","
            + "obj_resource_tariff_day TEXT" + ","
            + "obj_resource_tariff_week TEXT" + "," + "obj_latitude TEXT" + ","
            + "obj_longitude TEXT" + "," + "obj_qr_url_1 TEXT" + ","
            + "local_object TEXT" +

            // local update field
            ",local_update TEXT" +

            // template description fields
            "," + "obj_template TEXT" + "," + "obj_template_description TEXT" + ")")

        private const val CREATE_TABLE_OBJECT_PARTS_NEW = ("CREATE TABLE IF NOT EXISTS OBJECT_PARTS_NEW(" + "_id INTEGER PRIMARY KEY," + "opr_id TEXT," + "opr_obj_code TEXT," + "opr_prt_code TEXT," + "opr_serial_number TEXT," + "opr_amount TEXT," + "opr_timestamp_installation TEXT," + "opr_warranty_months TEXT," + "opr_timestamp_warranty_expires TEXT," + "opr_timestamp_create TEXT," + "opr_timestamp_mutate TEXT," + "opr_timestamp_delete TEXT," + "val_value_1 TEXT,"
            + "val_value_2 TEXT"
            + ",val_value_3 TEXT"

            + ",val_value_4 TEXT" + ",val_value_5 TEXT" + ",val_value_6 TEXT" + ",val_value_7 TEXT" + ",val_value_8 TEXT" + ",val_value_9 TEXT" + ",val_value_10 TEXT" + ",val_value_11 TEXT" + ",val_value_12 TEXT" + ",val_value_13 TEXT" + ",val_value_14 TEXT" + ",val_value_15 TEXT" + ",val_value_16 TEXT" + ",val_value_17 TEXT" + ",val_value_18 TEXT" + ",val_value_19 TEXT" + ",val_value_20 TEXT" +

            // local part flag
            ",is_local TEXT" + ")")

        private const val CREATE_TABLE_OBJECT_SUPPLIER = ("CREATE TABLE IF NOT EXISTS OBJECT_SUPPLIER("
            + "_id INTEGER PRIMARY KEY," + "sup_id TEXT," + "sup_cus_id TEXT,"
            + "sup_image TEXT," + "sup_code TEXT," + "sup_name TEXT" + ")")

        private const val CREATE_TABLE_CUSTOMER_ADDRESS = ("CREATE TABLE IF NOT EXISTS KLANT_ADDRESSES("
            + "_id INTEGER PRIMARY KEY," + "debtorno TEXT," + "code TEXT,"
            + "contact_code TEXT," + "line TEXT," + "postcode TEXT,"
            + "plaats TEXT," + "land TEXT," + "opmerking TEXT,"
            + "local_address TEXT," + "latitude TEXT," + "longitude TEXT,"
            + " name TEXT" + ")")

        /**
         * Unlike the other statements this one is public, so it may run outside this class. IF NOT
         * EXISTS keeps a second run from failing.
         */
        const val CREATE_TABLE_CUSTOMER_CONTACT = ("CREATE TABLE IF NOT EXISTS KLANT_CONTACT("
            + "_id INTEGER PRIMARY KEY," + "debtorno TEXT," + "code TEXT,"
            + "naame TEXT," + "telefoon TEXT," + "email TEXT,"
            + "local_contact TEXT" + ")")

        /**
         * Neither category table has a REFERENCES, UNIQUE or NOT NULL clause. The database does
         * not stop duplicate codes or codes with no matching row, so those rules rest with the
         * code that writes them.
         */
        private const val CREATE_TABLE_CATEGORY = ("CREATE TABLE IF NOT EXISTS wba_cat_category("
            + "_id INTEGER PRIMARY KEY," + "cat_code TEXT,"
            + "cat_cat_code TEXT," + "cat_name TEXT," + "cat_image TEXT" + ")")

        private const val CREATE_TABLE_MATERIAL_CATEGORY = ("CREATE TABLE IF NOT EXISTS wba_mct_material_category("
            + "_id INTEGER PRIMARY KEY," + "mct_mat_code TEXT,"
            + "mct_cat_code TEXT" + ")")

        private const val CREATE_TABLE_FREEFIELDS = ("CREATE TABLE IF NOT EXISTS WORKSHEET_FREEFIELDS("
            + "_id INTEGER PRIMARY KEY," + "worksheet_id INTEGER,"
            + "freefield1 TEXT," + "freefield2 TEXT," + "freefield3 TEXT,"
            + "freefield4 TEXT," + "freefield5 TEXT," + "freefield6 TEXT,"
            + "freefield7 TEXT," + "freefield8 TEXT," + "freefield9 TEXT,"
            + "freefield10 TEXT," + "freefield11 TEXT," + "freefield12 TEXT,"
            + "freefield13 TEXT," + "freefield14 TEXT," + "freefield15 TEXT,"
            + "freefield16 TEXT," + "freefield17 TEXT," + "freefield18 TEXT,"
            + "freefield19 TEXT," + "freefield20 TEXT," + "freefield21 TEXT,"
            + "freefield22 TEXT," + "freefield23 TEXT," + "freefield24 TEXT,"
            + "freefield25 TEXT," + "freefield26 TEXT," + "freefield27 TEXT,"
            + "freefield28 TEXT," + "freefield29 TEXT," + "freefield30 TEXT,"
            + "freefield31 TEXT," + "freefield32 TEXT," + "freefield33 TEXT,"
            + "freefield34 TEXT," + "freefield35 TEXT," + "freefield36 TEXT,"
            + "freefield37 TEXT," + "freefield38 TEXT," + "freefield39 TEXT,"
            + "freefield40 TEXT," + "freefield41 TEXT," + "freefield42 TEXT,"
            + "freefield43 TEXT," + "freefield44 TEXT," + "freefield45 TEXT,"
            + "freefield46 TEXT," + "freefield47 TEXT," + "freefield48 TEXT,"
            + "freefield49 TEXT," + "freefield50 TEXT" + ")")

        // freefields per object
        private const val CREATE_TABLE_OBJECT_FREEFIELDS = ("CREATE TABLE IF NOT EXISTS OBJECT_FREEFIELDS("
            + "_id INTEGER PRIMARY KEY," + "object_id INTEGER,"
            + "freefield1 TEXT," + "freefield2 TEXT," + "freefield3 TEXT,"
            + "freefield4 TEXT," + "freefield5 TEXT," + "freefield6 TEXT,"
            + "freefield7 TEXT," + "freefield8 TEXT," + "freefield9 TEXT,"
            + "freefield10 TEXT," + "freefield11 TEXT," + "freefield12 TEXT,"
            + "freefield13 TEXT," + "freefield14 TEXT," + "freefield15 TEXT,"
            + "freefield16 TEXT," + "freefield17 TEXT," + "freefield18 TEXT,"
            + "freefield19 TEXT," + "freefield20 TEXT," + "freefield21 TEXT,"
            + "freefield22 TEXT," + "freefield23 TEXT," + "freefield24 TEXT,"
            + "freefield25 TEXT," + "freefield26 TEXT," + "freefield27 TEXT,"
            + "freefield28 TEXT," + "freefield29 TEXT," + "freefield30 TEXT,"
            + "freefield31 TEXT," + "freefield32 TEXT," + "freefield33 TEXT,"
            + "freefield34 TEXT," + "freefield35 TEXT," + "freefield36 TEXT,"
            + "freefield37 TEXT," + "freefield38 TEXT," + "freefield39 TEXT,"
            + "freefield40 TEXT," + "freefield41 TEXT," + "freefield42 TEXT,"
            + "freefield43 TEXT," + "freefield44 TEXT," + "freefield45 TEXT,"
            + "freefield46 TEXT," + "freefield47 TEXT," + "freefield48 TEXT,"
            + "freefield49 TEXT," + "freefield50 TEXT" + ")")

        /**
         * Each row holds both a worksheet_id and a material_id. Neither is unique, so the table
         * can hold several rows for the same pair.
         */
        private const val CREATE_TABLE_MATERIAL_FREEFIELDS = ("CREATE TABLE IF NOT EXISTS MATERIAL_FREEFIELDS("
            + "_id INTEGER PRIMARY KEY,"
            + "worksheet_id INTEGER,"
            + "material_id INTEGER,"
            + "freefield1 TEXT,"
            + "freefield2 TEXT,"
            + "freefield3 TEXT,"
            + "freefield4 TEXT,"
            + "freefield5 TEXT,"
            + "freefield6 TEXT,"
            + "freefield7 TEXT,"
            + "freefield8 TEXT,"
            + "freefield9 TEXT,"
            + "freefield10 TEXT,"
            + "freefield11 TEXT,"
            + "freefield12 TEXT,"
            + "freefield13 TEXT,"
            + "freefield14 TEXT,"
            + "freefield15 TEXT,"
            + "freefield16 TEXT,"
            + "freefield17 TEXT,"
            + "freefield18 TEXT,"
            + "freefield19 TEXT,"
            + "freefield20 TEXT,"
            + "freefield21 TEXT,"
            + "freefield22 TEXT,"
            + "freefield23 TEXT,"
            + "freefield24 TEXT,"
            + "freefield25 TEXT,"
            + "freefield26 TEXT,"
            + "freefield27 TEXT,"
            + "freefield28 TEXT,"
            + "freefield29 TEXT,"
            + "freefield30 TEXT,"
            + "freefield31 TEXT,"
            + "freefield32 TEXT,"
            + "freefield33 TEXT,"
            + "freefield34 TEXT,"
            + "freefield35 TEXT,"
            + "freefield36 TEXT,"
            + "freefield37 TEXT,"
            + "freefield38 TEXT,"
            + "freefield39 TEXT,"
            + "freefield40 TEXT,"
            + "freefield41 TEXT,"
            + "freefield42 TEXT,"
            + "freefield43 TEXT,"
            + "freefield44 TEXT,"
            + "freefield45 TEXT,"
            + "freefield46 TEXT,"
            + "freefield47 TEXT,"
            + "freefield48 TEXT,"
            + "freefield49 TEXT,"
            + "freefield50 TEXT" + ")")

        /**
         * data64 is a BLOB column that holds base64 text. Base64 takes 4 characters per 3 bytes,
         * so a 3 MB file fills about 4 MB in the row. A query that selects this column reads the
         * whole value.
         */
        private const val CREATE_TABLE_DOCUMENTS = "CREATE TABLE IF NOT EXISTS WORKSHEET_DOCUMENTS(" + "_id INTEGER PRIMARY KEY," + "worksheet_id INTEGER," + "url TEXT," + " uri TEXT," + " visibility TEXT" + ", data64 BLOB" + ", name TEXT" + ")"

        // NOTES
        private const val CREATE_TABLE_OVERVIEWNOTES = "CREATE TABLE IF NOT EXISTS OVERVIEWNOTES(_id INTEGER PRIMARY KEY," + "overviewNoteId TEXT," + "customerId TEXT," + "employeeNumber TEXT, " + "hourTypeCode TEXT, " + "startDateTime TEXT, " + "endDateTime TEXT, " + "description TEXT, " + "approved TEXT, " + "color TEXT, " + "allDay TEXT," + "isNote TEXT," + "modifiedDateTime TEXT," + "deletedAt TEXT" + ")"

        private const val CREATE_TABLE_WAREHOUSES = "CREATE TABLE IF NOT EXISTS WAREHOUSES(_id INTEGER PRIMARY KEY," + "warehouseCode TEXT," + "warehouseDescription TEXT," + "warehouseType TEXT," + "warehouseParentCode TEXT" + ")"

    /**
     * Kotlin inlines const val values into every caller at compile time. A changed value takes
     * effect only in code recompiled against it.
     */
        //region TABLE NAMES
        const val TABLE_WORKSHEETS = "WORKSHEETS"
        const val TABLE_MATERIAAL = "MATERIAAL"
        const val TABLE_OBJECTEN = "OBJECTEN"

        const val TABLE_WORKSHEET_UREN = "WORKSHEET_UREN"
        const val TABLE_WORKSHEET_MATERIALEN = "WORKSHEET_MATERIALEN"


        const val TABLE_WORKSHEET_DOCUMENTS = "WORKSHEET_DOCUMENTS"
        const val TABLE_WORKSHEET_IMAGES = "WORKSHEET_IMAGES"

        const val TABLE_WAREHOUSES = "WAREHOUSES"
        const val TABLE_WAREHOUSE_STOCK = "WAREHOUSE_STOCK"
        const val TABLE_WORKSHEET_KLANTEN = "WORKSHEET_KLANTEN"

        const val TABLE_KLANTEN = "KLANTEN"
        /**
         * The stored table name is "KLANT_ADDRESSES", so search for that string, not the constant
         * name, when tracing SQL or schema text.
         */
        const val TABLE_CUSTOMER_ADDRESS = "KLANT_ADDRESSES"
        const val TABLE_CUSTOMER_CONTACT = "KLANT_CONTACT"

        /**
         * These two table names are lower case, unlike the others. SQLite table names are also
         * case-insensitive, so case alone cannot distinguish a new table from these.
         */
        const val TABLE_MATERIAAL_CATEGORIES = "wba_mct_material_category"
        const val TABLE_CATEGORIES = "wba_cat_category"

        const val TABLE_OVERVIEWNOTES = "OVERVIEWNOTES"


        const val TABLE_WORKSHEET_FREEFIELDS = "WORKSHEET_FREEFIELDS"
        const val TABLE_OBJECT_FREEFIELDS = "OBJECT_FREEFIELDS"
        const val TABLE_MATERIAL_FREEFIELDS = "MATERIAL_FREEFIELDS"

        const val TABLE_OBJECT_SUPPLIER: String = "OBJECT_SUPPLIER"
        const val TABLE_OBJECT_PARTS_NEW: String = "OBJECT_PARTS_NEW"

        //endregion

        //region ################################ WORKSHEETS ################################
        const val WORKSHEET_CUSTOMER_ID = "worksheet_id"
        const val WORKSHEET_CURRENTSTEP = "currentStep"
        const val WORKSHEET_CREATIONDATE = "creationDate"
        const val WORKSHEET_CHANGED = "changed"

        const val WORKSHEET_CUSTOMER_TYPE = "klanttype"
        const val WORKSHEET_CUSTOMER_NAAM = "naam"

        /**
         * The string is the column name SQL sees, spelled exactly as stored. The constant's name
         * plays no part in SQL. Changing the string leaves databases already on a device with the
         * old column, and queries would then name a column that does not exist.
         */
        const val WORKSHEET_CUSTOMER_STRAAT = "staat"
        const val WORKSHEET_CUSTOMER_STRAATNR = "straatnr"
        const val WORKSHEET_CUSTOMER_PLAATS = "plaats"
        const val WORKSHEET_CUSTOMER_POSTCODE = "postcode"

        const val WORKSHEET_CUSTOMER_TELEFOON = "telefoon"
        const val WORKSHEET_CUSTOMER_CONTACTPERSOON = "contactpersoon"

        const val WORKSHEET_CUSTOMER_OPMERKING = "opmerking"
        const val WORKSHEET_CUSTOMER_DEBTORNO = "debtorno"
        const val WORKSHEET_CUSTOMER_EMAIL = "email"
        const val WORKSHEET_CUSTOMER_MAILTO = "mailto"

        const val WORKSHEET_CUSTOMER_LATITUDE = "latitude"
        const val WORKSHEET_CUSTOMER_LONGITUDE = "longitude"

        const val WORKSHEET_FORM = "WORKSHEET_FORM"
        const val WORKSHEET_FORM_CHANGED = "formChanged"

        const val WORKSHEET_COMMENT = "comment"

        const val WORKSHEET_ERRORCODE = "errorCode"
        const val WORKSHEET_ERRORMESSAGE = "errorMessage"

        const val WORKSHEET_EXTERNPROJECTNR = "externProjectNr"
        const val WORKSHEET_ADMINSTRATION = "administration"

        const val WORKSHEET_FILE_CHANGED = "fileChanged"
        const val WORKSHEET_CHANGED_EMPLOYEE_NR = "changeEmployeeNr"

        const val WORKSHEET_CPN_CODE: String = "cpn_code"
        const val WORKSHEET_ADR_CODE: String = "adr_code"

        /**
         * These share their strings with OBJECT_FREEFIELD1, 2 and 10 to 23. They stay separate
         * only because they live in a different table.
         */
        const val WORKSHEET_FREEFIELD1  = "freefield1"
        const val WORKSHEET_FREEFIELD2  = "freefield2"
        const val WORKSHEET_FREEFIELD10 = "freefield10"
        const val WORKSHEET_FREEFIELD11 = "freefield11"
        const val WORKSHEET_FREEFIELD12 = "freefield12"
        const val WORKSHEET_FREEFIELD13 = "freefield13"
        const val WORKSHEET_FREEFIELD14 = "freefield14"
        const val WORKSHEET_FREEFIELD15 = "freefield15"
        const val WORKSHEET_FREEFIELD16 = "freefield16"
        const val WORKSHEET_FREEFIELD17 = "freefield17"
        const val WORKSHEET_FREEFIELD18 = "freefield18"
        const val WORKSHEET_FREEFIELD19 = "freefield19"
        const val WORKSHEET_FREEFIELD20 = "freefield20"
        const val WORKSHEET_FREEFIELD21 = "freefield21"
        const val WORKSHEET_FREEFIELD22 = "freefield22"
        const val WORKSHEET_FREEFIELD23 = "freefield23"

        const val WORKSHEET_EMAIL_CHECK_COMPANY = "checkEmailCompany"
        const val WORKSHEET_EMAIL_CHECK_CUSTOMER = "checkEmailCustomer"
        const val WORKSHEET_EMAIL_CHECK_SELF = "checkEmailSelf"
        const val WORKSHEET_EMAIL_CHECK_CLIENT = "checkEmailClient"
        const val WORKSHEET_EMAIL_ZELF = "WORKSHEET_EMAIL_ZELF"
        const val WORKSHEET_EMAIL_BEDRIJF = "WORKSHEET_EMAIL_BEDRIJF"
        const val WORKSHEET_EXTRA_EMAIL = "extraEmail"

        //endregion



        //region ################################ FREEFIELDS ################################
        const val OBJECT_FREEFIELD1  = "freefield1"
        /**
         * The "freefieldN" strings are also used by the WORKSHEET_, MATERIAL_ and MATERIAL_EXTRA_
         * constants. Only the table in the query tells these columns apart.
         */
        const val OBJECT_FREEFIELD2  = "freefield2"
        const val OBJECT_FREEFIELD3  = "freefield3"
        const val OBJECT_FREEFIELD4  = "freefield4"
        const val OBJECT_FREEFIELD5  = "freefield5"
        const val OBJECT_FREEFIELD6  = "freefield6"
        const val OBJECT_FREEFIELD7  = "freefield7"
        const val OBJECT_FREEFIELD8  = "freefield8"
        const val OBJECT_FREEFIELD9  = "freefield9"

        const val OBJECT_FREEFIELD10 = "freefield10"
        const val OBJECT_FREEFIELD11 = "freefield11"
        const val OBJECT_FREEFIELD12 = "freefield12"
        const val OBJECT_FREEFIELD13 = "freefield13"
        const val OBJECT_FREEFIELD14 = "freefield14"
        const val OBJECT_FREEFIELD15 = "freefield15"
        const val OBJECT_FREEFIELD16 = "freefield16"
        const val OBJECT_FREEFIELD17 = "freefield17"
        const val OBJECT_FREEFIELD18 = "freefield18"
        const val OBJECT_FREEFIELD19 = "freefield19"

        const val OBJECT_FREEFIELD20 = "freefield20"
        const val OBJECT_FREEFIELD21 = "freefield21"
        const val OBJECT_FREEFIELD22 = "freefield22"
        const val OBJECT_FREEFIELD23 = "freefield23"
        const val OBJECT_FREEFIELD24 = "freefield24"
        const val OBJECT_FREEFIELD25 = "freefield25"
        const val OBJECT_FREEFIELD26 = "freefield26"
        const val OBJECT_FREEFIELD27 = "freefield27"
        const val OBJECT_FREEFIELD28 = "freefield28"
        const val OBJECT_FREEFIELD29 = "freefield29"

        const val OBJECT_FREEFIELD30 = "freefield30"
        const val OBJECT_FREEFIELD31 = "freefield31"
        const val OBJECT_FREEFIELD32 = "freefield32"
        const val OBJECT_FREEFIELD33 = "freefield33"
        const val OBJECT_FREEFIELD34 = "freefield34"
        const val OBJECT_FREEFIELD35 = "freefield35"
        const val OBJECT_FREEFIELD36 = "freefield36"
        const val OBJECT_FREEFIELD37 = "freefield37"
        const val OBJECT_FREEFIELD38 = "freefield38"
        const val OBJECT_FREEFIELD39 = "freefield39"

        const val OBJECT_FREEFIELD40 = "freefield40"
        const val OBJECT_FREEFIELD41 = "freefield41"
        const val OBJECT_FREEFIELD42 = "freefield42"
        const val OBJECT_FREEFIELD43 = "freefield43"
        const val OBJECT_FREEFIELD44 = "freefield44"
        const val OBJECT_FREEFIELD45 = "freefield45"
        const val OBJECT_FREEFIELD46 = "freefield46"
        const val OBJECT_FREEFIELD47 = "freefield47"
        const val OBJECT_FREEFIELD48 = "freefield48"
        const val OBJECT_FREEFIELD49 = "freefield49"

        const val OBJECT_FREEFIELD50 = "freefield50"

        //endregion

        const val MATERIAL_FREEFIELD1 = "freefield1"
        const val MATERIAL_FREEFIELD2 = "freefield2"
        const val MATERIAL_FREEFIELD3 = "freefield3"
        const val MATERIAL_FREEFIELD4 = "freefield4"
        const val MATERIAL_FREEFIELD5 = "freefield5"




        //region ################################ MATERIEEL ################################
        const val MATERIAL_ROW_ID = "rowId"
        /**
         * MATERIAL_ROW_ID and UREN_ROW_ID are both "rowId", so the same join rule applies to them.
         */
        const val MATERIAL_FREEFIELD_ID = "material_id"
        const val MATERIAL_OBJECT_CODE = "object_code"
        /**
         * MATERIAL_WORKSHEET, UREN_WORKSHEET and WORKSHEET_CUSTOMER_ID all resolve to
         * "worksheet_id". Any join across those tables must prefix the column with a table name.
         */
        const val MATERIAL_WORKSHEET = "worksheet_id"
        const val MATERIAL_LOCAL = "local_material"
        const val MATERIAL_NOTE = "note"
        const val MATERIAL_WAREHOUSECODE = "warehousecode"
        const val MATERIAL_PRIJSSTUK = "prijsstuk"
        /**
         * Keep this spelling. Reads and writes of this column match on exactly this string.
         */
        const val MATERIAL_ORIGINAL_PRICE = "orignalPrice"
        const val MATERIAL_UNIT = "unit"
        const val MATERIAL_TYPE = "type"
        const val MATERIAL_OMSCHRIJVING = "omschrijving"

        const val MATERIAL_EXTRA_FREEFIELD9  = "freefield9"
        const val MATERIAL_EXTRA_FREEFIELD8  = "freefield8"
        const val MATERIAL_EXTRA_FREEFIELD7  = "freefield7"
        const val MATERIAL_EXTRA_FREEFIELD6  = "freefield6"
        /**
         * MATERIAL_EXTRA_FREEFIELD4 and 5 hold the same strings as MATERIAL_FREEFIELD4 and 5, so
         * within one table each pair names a single column. If both are put into one
         * ContentValues, only the value put last is written.
         */
        const val MATERIAL_EXTRA_FREEFIELD5  = "freefield5"
        const val MATERIAL_EXTRA_FREEFIELD4  = "freefield4"

        const val MATERIAL_EXTRA_FREEFIELD35  = "freefield35"
        const val MATERIAL_EXTRA_FREEFIELD36  = "freefield36"
        const val MATERIAL_EXTRA_FREEFIELD37  = "freefield37"
        const val MATERIAL_EXTRA_FREEFIELD38  = "freefield38"
        const val MATERIAL_EXTRA_FREEFIELD39  = "freefield39"
        const val MATERIAL_EXTRA_FREEFIELD40  = "freefield40"

        const val MATERIAL_EXTRA_FREEFIELD41  = "freefield41"
        const val MATERIAL_EXTRA_FREEFIELD42  = "freefield42"
        const val MATERIAL_EXTRA_FREEFIELD43  = "freefield43"
        const val MATERIAL_EXTRA_FREEFIELD44  = "freefield44"
        const val MATERIAL_EXTRA_FREEFIELD45  = "freefield45"
        const val MATERIAL_EXTRA_FREEFIELD46  = "freefield46"
        const val MATERIAL_EXTRA_FREEFIELD47  = "freefield47"
        const val MATERIAL_EXTRA_FREEFIELD48  = "freefield48"
        const val MATERIAL_EXTRA_FREEFIELD49  = "freefield49"
        const val MATERIAL_EXTRA_FREEFIELD50  = "freefield50"

        //endregion

        //region ################################ WAREHOUSES ################################
        const val WAREHOUSE_CODE = "warehouseCode"
        const val WAREHOUSE_DESCRIPTION = "warehouseDescription"
        const val WAREHOUSE_PARENTCODE = "warehouseParentCode"
        const val WAREHOUSE_TYPE = "warehouseType"
        //endregion

        //region ################################ WAREHOUSE_STOCK ################################
        const val WAREHOUSE_STOCK_ID = "warehouseStockId"
        /**
         * WAREHOUSE_STOCK_WAREHOUSE_CODE and WAREHOUSE_STOCK_WAREHOUSE_DESCRIPTION equal
         * WAREHOUSE_CODE and WAREHOUSE_DESCRIPTION. A query that joins the two warehouse tables
         * must prefix these columns with a table name, or SQLite rejects them as ambiguous.
         */
        const val WAREHOUSE_STOCK_WAREHOUSE_CODE = "warehouseCode"
        const val WAREHOUSE_STOCK_WAREHOUSE_DESCRIPTION = "warehouseDescription"
        const val WAREHOUSE_STOCK_ARTICLE_CODE = "articleCode"
        const val WAREHOUSE_STOCK_ARTICLE_DESCRIPTION = "articleDescription"
        const val WAREHOUSE_STOCK_CURRENT_AMOUNT = "currentAmount"
        const val WAREHOUSE_STOCK_MAXIMUM_AMOUNT = "maximumAmount"
        const val WAREHOUSE_STOCK_OPTIMAL_AMOUNT = "optimalAmount"
        const val WAREHOUSE_STOCK_ORDER_AMOUNT = "orderAmount"
        const val WAREHOUSE_STOCK_CUS_ID = "customerId"
        //endregion

        //region ################################ OBJECTEN ################################
        const val OBJECT_ID = "obj_id"
        /**
         * Values in this region carry the "obj_" prefix. The exceptions are the local_, object_id
         * and sup_ columns, so check the string rather than assume the prefix.
         */
        const val OBJECT_CUSTOMER_ID = "obj_cus_id"



        const val OBJECT_DEBTORNO = "obj_debiteur_nummer"
        const val OBJECT_SERIAL = "obj_serialnumber"
        const val OBJECT_CODE = "obj_code"
        const val OBJECT_QRL_URL = "obj_qr_url_1"
        const val OBJECT_IMAGE = "obj_image"
        const val OBJECT_MATERIEEL = "obj_resource"
        const val OBJECT_MATERIEEL_CATEGORY = "obj_resource_category"
        const val OBJECT_MATERIEEL_TARIFF_HOUR = "obj_resource_tariff_hour"
        const val OBJECT_MATERIEEL_TARIFF_HALF_DAY = "obj_resource_tariff_half_day"
        const val OBJECT_MATERIEEL_TARIFF_DAY = "obj_resource_tariff_day"
        const val OBJECT_MATERIEEL_TARIFF_WEEK = "obj_resource_tariff_week"
        const val OBJECT_DATE_INSTALLATION = "obj_date_installation"
        const val OBJECT_LAST_INSPECTION = "obj_date_last_inspection"
        const val OBJECT_WARRANTY_EXPIRES = "obj_date_warranty_expires"
        const val OBJECT_TYPE = "obj_type"
        const val OBJECT_MODEL = "obj_model"
        const val OBJECT_BRAND = "obj_brand"
        const val OBJECT_DESCRIPTION = "obj_description"
        const val OBJECT_IMAGE_STRING = "obj_image_string"
        const val OBJECT_LONGITUDE = "obj_longitude"
        const val OBJECT_LATITUDE = "obj_latitude"
        const val OBJECT_LOCAL_OBJECT = "local_object"
        const val OBJECT_LOCAL_UPDATE = "local_update"
        const val OBJECT_CREATED = "obj_created"
        const val OBJECT_MODIFIED = "obj_modified"
        const val OBJECT_LOCATION = "obj_location"
        const val OBJECT_FLOOR_LEVEL = "obj_floor_level"

        /**
         * The value is "object_id", not OBJECT_ID's "obj_id", so the two constants cannot be
         * swapped in a selection or join.
         */
        const val OBJECT_FREEFIELD_ID = "object_id"

        /**
         * With the underscore the value is "obj_freefield_N", which is a different column from
         * OBJECT_FREEFIELDN ("freefieldN"). Adding or dropping the underscore in a caller switches
         * which column is read or written.
         */
        const val OBJECT_FREEFIELD_1 = "obj_freefield_1"
        const val OBJECT_FREEFIELD_2 = "obj_freefield_2"
        const val OBJECT_FREEFIELD_3 = "obj_freefield_3"
        const val OBJECT_FREEFIELD_4 = "obj_freefield_4"
        const val OBJECT_FREEFIELD_5 = "obj_freefield_5"
        const val OBJECT_FREEFIELD_6 = "obj_freefield_6"
        const val OBJECT_FREEFIELD_7 = "obj_freefield_7"
        const val OBJECT_FREEFIELD_8 = "obj_freefield_8"
        const val OBJECT_FREEFIELD_9 = "obj_freefield_9"

        const val OBJECT_FREEFIELD_10 = "obj_freefield_10"

        const val OBJECT_FREEFIELD_11 = "obj_freefield_11"
        const val OBJECT_FREEFIELD_12 = "obj_freefield_12"
        const val OBJECT_FREEFIELD_13 = "obj_freefield_13"
        const val OBJECT_FREEFIELD_14 = "obj_freefield_14"
        const val OBJECT_FREEFIELD_15 = "obj_freefield_15"
        const val OBJECT_FREEFIELD_16 = "obj_freefield_16"
        const val OBJECT_FREEFIELD_17 = "obj_freefield_17"
        const val OBJECT_FREEFIELD_18 = "obj_freefield_18"
        const val OBJECT_FREEFIELD_19 = "obj_freefield_19"
        const val OBJECT_FREEFIELD_20 = "obj_freefield_20"

        /**
         * The sup_ columns are named through TABLE_OBJECT_SUPPLIER. The obj_ columns beside them,
         * such as OBJECT_SUPPLIER_CODE ("obj_sup_code"), carry the object prefix instead.
         */
        const val OBJECT_SUPPLIER_ID: String = "sup_id"
        const val OBJECT_SUPPLIER_CUSTOMER_ID: String = "sup_cus_id"
        const val OBJECT_SUPPLIER_SUP_CODE: String = "sup_code"
        const val OBJECT_ADR_CODE: String = "obj_adr_code"
        const val OBJECT_PRICE: String = "obj_price"
        const val OBJECT_SUPPLIER_CODE: String = "obj_sup_code"
        const val OBJECT_SUPPLIER_NAME: String = "sup_name"
        const val OBJECT_SUPPLIER_IMAGE: String = "sup_image"
        const val OBJECT_TEMPLATE: String = "obj_template"
        const val OBJECT_TEMPLATE_DESCRIPTION: String = "obj_template_description"
        const val OBJECT_OBJECT_CODE: String = "obj_obj_code"

        // Object part columns
        const val OBJECT_PART2_IS_LOCAL: String = "is_local"
        const val OBJECT_PART2_OPR_AMOUNT: String = "opr_amount"
        const val OBJECT_PART2_OPR_ID: String = "opr_id"
        const val OBJECT_PART2_OPR_OBJ_CODE: String = "opr_obj_code"
        const val OBJECT_PART2_OPR_PRT_CODE: String = "opr_prt_code"
        const val OBJECT_PART2_OPR_SERIAL_NUMBER: String = "opr_serial_number"
        const val OBJECT_PART2_OPR_TIMESTAMP_CREATE: String = "opr_timestamp_create"
        const val OBJECT_PART2_OPR_TIMESTAMP_DELETE: String = "opr_timestamp_delete"
        const val OBJECT_PART2_OPR_TIMESTAMP_INSTALLATION: String = "opr_timestamp_installation"
        const val OBJECT_PART2_OPR_TIMESTAMP_MUTATE: String = "opr_timestamp_mutate"
        const val OBJECT_PART2_OPR_TIMESTAMP_WARRANTY_EXPIRES: String = "opr_timestamp_warranty_expires"
        const val OBJECT_PART2_OPR_WARRANTY_MONTHS: String = "opr_warranty_months"

        const val OBJECT_PART2_VAL_VALUE_1: String = "val_value_1"
        const val OBJECT_PART2_VAL_VALUE_2: String = "val_value_2"
        const val OBJECT_PART2_VAL_VALUE_3: String = "val_value_3"
        const val OBJECT_PART2_VAL_VALUE_4: String = "val_value_4"
        const val OBJECT_PART2_VAL_VALUE_5: String = "val_value_5"
        const val OBJECT_PART2_VAL_VALUE_6: String = "val_value_6"
        const val OBJECT_PART2_VAL_VALUE_7: String = "val_value_7"
        const val OBJECT_PART2_VAL_VALUE_8: String = "val_value_8"
        const val OBJECT_PART2_VAL_VALUE_9: String = "val_value_9"
        const val OBJECT_PART2_VAL_VALUE_10: String = "val_value_10"
        const val OBJECT_PART2_VAL_VALUE_11: String = "val_value_11"
        const val OBJECT_PART2_VAL_VALUE_12: String = "val_value_12"
        const val OBJECT_PART2_VAL_VALUE_13: String = "val_value_13"
        const val OBJECT_PART2_VAL_VALUE_14: String = "val_value_14"
        const val OBJECT_PART2_VAL_VALUE_15: String = "val_value_15"
        const val OBJECT_PART2_VAL_VALUE_16: String = "val_value_16"
        const val OBJECT_PART2_VAL_VALUE_17: String = "val_value_17"
        const val OBJECT_PART2_VAL_VALUE_18: String = "val_value_18"
        const val OBJECT_PART2_VAL_VALUE_19: String = "val_value_19"
        const val OBJECT_PART2_VAL_VALUE_20: String = "val_value_20"

        //endregion

        //region ################################ WORKSHEET_UREN ################################
        const val UREN_ROW_ID = "rowId"
        const val UREN_EMPLOYEE = "employeenr"
        /**
         * SQLite matches column names without regard to case, so "WorkDate" and "workdate" refer
         * to the same column. No two columns of one table may differ only in case.
         */
        const val UREN_WORKDATE = "WorkDate"
        const val UREN_OBJECT_CODE = "objectCode"
        const val UREN_HOURTYPE = "hourtype"
        const val UREN_SKILL = "skill"
        const val UREN_BILLABLE = "billable"
        const val UREN_VISIBILE = "visible"
        const val UREN_WORKREMARK = "WorkRemark"
        const val UREN_BEGINTIME = "BeginTime"
        const val UREN_REISTIJD = "ReisTijd"
        const val UREN_ENDTIME = "EndTime"
        const val UREN_PAUZE = "pauze"
        const val UREN_TOTALTIME = "TotalTime"

        /**
         * Same string as MATERIAL_WORKSHEET and WORKSHEET_CUSTOMER_ID, so a join with those tables
         * needs a table prefix on this column.
         */
        const val UREN_WORKSHEET = "worksheet_id"
        //endregion

        //region ################################ WORKSHEET_OVERVIEWNOTES ################################
        const val ON_ID = "overviewNoteId"
        const val ON_EMP_NR = "employeeNumber"
        const val ON_START = "startDateTime"
        const val ON_END = "endDateTime"
        const val ON_ALLDAY = "allDay"
        /**
         * "customerId" is also the value of WAREHOUSE_STOCK_CUS_ID. A join of those two tables
         * needs a table prefix on this column.
         */
        const val ON_CUST_ID = "customerId"
        const val ON_HRT_NR = "hourTypeCode"
        const val ON_ISNOTE = "isNote"
        const val ON_MODIFIED = "modifiedDateTime"
        const val ON_DELETED_AT = "deletedAt"
        const val ON_DESCRIPTION = "description"
        const val ON_APPROVED = "approved"
        const val ON_COLOR = "color"
        //endregion

       private val COMPONENTS_WERKBONID = "_CODE_CRUD_WORKFILE"

// region------------------------------------- WORKSHEET TABLE ----------------------------------------------//

        private val TABLE_WORKSHEET = "CYREBEX"
        /**
         * Android cursor adapters look for a column named "_id", so this key keeps that exact
         * name.
         */
        private val WORKSHEET_ID = "_id"
        private val WORKSHEET_APPOINTMENT_ID = "appointment_id"
        private val WORKSHEET_CONNECTION = "connection"
        private val WORKSHEET_COSTID = "costId"
        private val WORKSHEET_CUSTOMERADDRESSLINK1RIJ = "customerAddressLink1RIJ"
        private val WORKSHEET_CUSTOMERADDRESSLINK2RIJ = "customerAddressLink2RIJ"
        private val WORKSHEET_CUSTOMERADRESS1RIJ = "customerAdress1RIJ"
        private val WORKSHEET_CUSTOMERADRESS2RIJ = "customerAdress2RIJ"
        private val WORKSHEET_CUSTOMERADRESSCITY = "customerAdressCity"
        private val WORKSHEET_CUSTOMERADRESSPOSTCODE = "customerAdressPostCode"
        private val WORKSHEET_CUSTOMERAFASNR = "customerAFASNr"
        private val WORKSHEET_CUSTOMERCONTACTNAME = "customerContactName"
        private val WORKSHEET_CUSTOMERCONTACTPHONE = "customerContactPhone"
        private val WORKSHEET_CUSTOMERGPSLONG = "customerGpsLong"
        private val WORKSHEET_CUSTOMERGPSLAT = "customerGpsLat"
        private val WORKSHEET_CUSTOMERLETTERADRESS = "customerLetterAdress"
        private val WORKSHEET_CUSTOMERLETTERLINKADRESS = "customerLetterLinkAdress"
        private val WORKSHEET_CUSTOMERLETTERPOSTCODECITY = "customerLetterPostCodeCity"
        /**
         * The constant's name and its column differ: the column is "links".
         */
        private val WORKSHEET_CUSTOMERLINKNR = "links"
        private val WORKSHEET_CUSTOMERNAME = "customerName"
        private val WORKSHEET_CUSTOMERNR = "customerNr"
        private val WORKSHEET_CUSTOMERTYPE = "customerType"
        private val WORKSHEET_COSTCENTERID = "costCenterId"
        private val WORKSHEET_MANHOURS = "manHours"
        private val WORKSHEET_MESSAGE = "message"
        /**
         * This turns a day-month-year workDate of the form dd-MM-yyyy into yyyy-MM-dd for SQL.
         * SQLite substr is 1-based: characters 7-10 are the year, 4-5 the month and 1-2 the day.
         * The result sorts and compares as text in date order. The surrounding spaces let it be
         * pasted straight into a query string. The later terms name the column as work.workDate,
         * so the query must expose the table under the alias "work".
         */
        const val WORKSHEET_WORKDATE_YMD = " substr(workDate, 7, 4)|| '-' || substr( work.workDate, 4, 2)|| '-' ||substr( work.workDate, 1, 2) "

        private val WORKSHEET_CREATED = "created"
        private val WORKSHEET_CREATEDLOCAL = "createdLocal"
        const val WORKSHEET_STATUS = "status"
        const val WORKSHEET_MUTATION_DATE = "mutationDate"
        private val WORKSHEET_MATERIALCOSTSVALUE = "materialCostsValue"
        const val WORKSHEET_WORKORDERNO = "workorderno"
        private val WORKSHEET_DATETIME = "datetime"
        const val WORKSHEET_ORDERNR = "orderNr"
        const val WORKSHEET_PAYMENTMETHOD = "paymentMethod"
        const val WORKSHEET_PRIORITYCODE = "priorityCode"
        const val WORKSHEET_PRIORITYMESSAGE = "priorityMessage"
        const val WORKSHEET_PROJECTNR = "projectNr"
        const val WORKSHEET_SHADOWPLANNED = "shadowplanned"
        const val WORKSHEET_SHADOW_WORKDATE = "shadowWorkDate"
        const val WORKSHEET_SHADOW_WORKENDDATE = "shadowWorkEndDate"
        const val WORKSHEET_SHADOW_WORKENDTIME = "shadowWorkEndTime"
        const val WORKSHEET_SHADOW_WORKTIME = "shadowWorkTime"
        const val WORKSHEET_SHORTWORKDESCRIPTION = "shortWorkDescription"
        const val WORKSHEET_SIGNATURE = "signature"
        const val WORKSHEET_SIGNATURE_CONTACTPERSOON = "signature_person"
        const val WORKSHEET_SOLUTIONCODE = "solutionCode"
        const val WORKSHEET_SOLUTIONMESSAGE = "solutionMessage"
        const val WORKSHEET_IMAGES_CHANGED = "imagesChanged"
        const val WORKSHEET_TYPEOFWORK = "typeOfWork"
        const val WORKSHEET_WORKCOMPLETED = "workcompleted"
        const val WORKSHEET_WORKDATE = "workDate"
        const val WORKSHEET_WORKDESCRIPTION = "workDescription"
        const val WORKSHEET_WORKSTATUS = "WorkStatus"
        const val WORKSHEET_WORKTIME = "workTime"
        private val WORKSHEET_SIGNATURE_EMAIL = "email" //EMAIL when sign in db
        const val WORKSHEET_MINIMUMHOURS = "minimumHours"
        const val WORKSHEET_ROUNDINGAMOUNT = "roundingAmount"
        const val WORKSHEET_JOBNR = "jobNr"
        const val WORKSHEET_FREEFIELD3 = "freefield3"
        const val WORKSHEET_FREEFIELD4 = "freefield4"
        const val WORKSHEET_FREEFIELD5 = "freefield5"
        const val WORKSHEET_FREEFIELD6 = "freefield6"
        const val WORKSHEET_FREEFIELD7 = "freefield7"
        const val WORKSHEET_FREEFIELD8 = "freefield8"
        const val WORKSHEET_FREEFIELD9 = "freefield9"
        const val WORKSHEET_FREEFIELD24= "freefield24"
        const val WORKSHEET_FREEFIELD25 = "freefield25"
        const val WORKSHEET_FREEFIELD26 = "freefield26"
        const val WORKSHEET_FREEFIELD27 = "freefield27"
        const val WORKSHEET_FREEFIELD28 = "freefield28"
        const val WORKSHEET_FREEFIELD29 = "freefield29"
        const val WORKSHEET_FREEFIELD30 = "freefield30"
        const val WORKSHEET_FREEFIELD31 = "freefield31"
        const val WORKSHEET_FREEFIELD32 = "freefield32"
        const val WORKSHEET_FREEFIELD33 = "freefield33"
        const val WORKSHEET_FREEFIELD34 = "freefield34"
        const val WORKSHEET_FREEFIELD35 = "freefield35"
        const val WORKSHEET_FREEFIELD36 = "freefield36"
        const val WORKSHEET_FREEFIELD37 = "freefield37"
        const val WORKSHEET_FREEFIELD38 = "freefield38"
        const val WORKSHEET_FREEFIELD39 = "freefield39"
        const val WORKSHEET_FREEFIELD40 = "freefield40"
        const val WORKSHEET_FREEFIELD41 = "freefield41"
        const val WORKSHEET_FREEFIELD42 = "freefield42"
        const val WORKSHEET_FREEFIELD43 = "freefield43"
        const val WORKSHEET_FREEFIELD44 = "freefield44"
        const val WORKSHEET_FREEFIELD45 = "freefield45"
        const val WORKSHEET_FREEFIELD46 = "freefield46"
        const val WORKSHEET_FREEFIELD47 = "freefield47"
        const val WORKSHEET_FREEFIELD48 = "freefield48"
        const val WORKSHEET_FREEFIELD49 = "freefield49"
        const val WORKSHEET_FREEFIELD50 = "freefield50"
        const val WORKSHEET_FREEFIELD_ID = "worksheet_id"
        const val WORKSHEET_TEMPID = "temporaryId"
        const val WORKSHEET_WORKENDDATE = "workEndDate"
        const val WORKSHEET_WORKENDTIME = "workEndTime"
        const val WORKSHEET_OWNER = "worksheetOwner"
        const val WORKSHEET_PICKUP_PLANNING = "pickupPlanning"
        const val WORKSHEET_RESOURCES = "WorkResources"
        const val WORKSHEET_OBJECTS = "WorkObject"
        const val WORKSHEET_RECEIVERS = "receivers"
        const val WORKSHEET_WORKSHEETID = "worksheetid"
        const val WORKSHEET_INTERNAL_WORKDESCRIPTION = "InternalWorkDescription"

    /**
     * These values are the stored SQLite table names and are spliced directly into SQL text.
     * Changing one makes every upgrade step address a different table. It does not rename the
     * table in an existing database.
     */
        private const val TABLE_DEBITEUREN = "KLANTEN"
        private const val TABLE_CONTACT = "KLANT_CONTACT"
        private const val TABLE_MATERIALEN = "MATERIAAL"
        private const val TABLE_CYREBEX = "WORKSHEETS"
        private const val TABLE_CYREBEX_UREN = "WORKSHEET_UREN"
        private const val TABLE_CYREBEX_MATERIALEN = "WORKSHEET_MATERIALEN"
        private const val TABLE_CYREBEX_IMAGES = "WORKSHEET_IMAGES"
        private const val TABLE_CYREBEX_DOCUMENTS = "WORKSHEET_DOCUMENTS"
        private const val TABLE_CYREBEX_CONTACT = "WORKSHEET_KLANTEN"

        private const val TABLE_KLANT_ADDRESSES = "KLANT_ADDRESSES"

        const val TABLE_CYREBEX_FREEFIELDS = "WORKSHEET_FREEFIELDS"

        private var instance: DatabaseHelper? = null
        /**
         * This is evaluated once, when the companion is first loaded, and only serves as the
         * constructor's default name.
         */
        private var DATABASE_NAME = if (MainActivity.helper != null && MainActivity.helper.activeAdministration != null && MainActivity.helper.activeAdministration != "") "outsmart-" + MainActivity.helper.activeAdministration else "cyrebex"

        @Synchronized
        @JvmStatic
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
                        row.isWorkcompleted = cursor.getString(cursor.getColumnIndex("workcompleted")) == "JA"
                        row.status = cursor.getString(cursor.getColumnIndex("status"))
                        resultList.add(row)
                    }
                }
            }
            return resultList
        }

        fun getAdresses(context: Context?, debtorNo: String?, addressCode: String?): ArrayList<CustomerAddress> {
            val dbHelper = getInstance(context)
            val readableDB = dbHelper?.readableDatabase

            var addresses = ArrayList<CustomerAddress>()

            // sqlEscapeString wraps the value in single quotes and doubles any quote inside, so
            // O'Neil becomes 'O''Neil'.
            var query = "SELECT * FROM KLANT_ADDRESSES WHERE debtorno = " + DatabaseUtils.sqlEscapeString(debtorNo)
            // A null address code means no code filter, so every address of the debtor is
            // returned.
            if (addressCode != null) {
                query += " AND code = " + DatabaseUtils.sqlEscapeString(addressCode)
            }

            // The result is never null. With no database or no matching rows, an empty list comes
            // back.
            readableDB?.rawQuery(query, null)?.use { c ->
                if (c.count == 0) {
                    return addresses
                }
                addresses = ArrayList(c.count)
                while (c.moveToNext()) {
                    addresses.add(CustomerAddress(
                            c.getString(c.getColumnIndex("debtorno")),
                            c.getString(c.getColumnIndex("code")),
                            c.getString(c.getColumnIndex("name")),
                            c.getString(c.getColumnIndex("line")),
                            c.getString(c.getColumnIndex("postcode")),
                            c.getString(c.getColumnIndex("plaats")),
                            c.getString(c.getColumnIndex("land")),
                            c.getString(c.getColumnIndex("opmerking")),
                            c.getString(c.getColumnIndex("latitude")),
                            c.getString(c.getColumnIndex("longitude"))))
                }
                return addresses
            }
            return addresses
        }

        /**
         * Returns null when there is no database or no customer row with this debtor number.
         */
        fun getCustomerByDebtorNr(context: Context?, debtorNo: String?): CustomerAddress? {
            val dbHelper = getInstance(context)
            val readableDB = dbHelper?.readableDatabase
            var customer: CustomerAddress? = null

            val query = "SELECT * FROM KLANTEN WHERE debtorno = " + DatabaseUtils.sqlEscapeString(debtorNo)
            readableDB?.rawQuery(query, null)?.use { c ->
                if (c.count == 0) {
                    return customer
                }
                // If several rows match, the last one is kept.
                while (c.moveToNext()) {
                    // This reads a KLANTEN row into the address shape: "staat" fills the address
                    // line, and code, country and remark are left as empty strings.
                    customer = CustomerAddress(
                            c.getString(c.getColumnIndex("debtorno")),
                            "",
                            c.getString(c.getColumnIndex("naam")),
                            c.getString(c.getColumnIndex("staat")),
                            c.getString(c.getColumnIndex("postcode")),
                            c.getString(c.getColumnIndex("plaats")),
                            "",
                            "",
                            c.getString(c.getColumnIndex("latitude")),
                            c.getString(c.getColumnIndex("longitude")))
                }
                return customer
            }
            return customer
        }

        // Recursively collects the codes of all descendants of the given category
        fun getAllChildCategories(db: SQLiteDatabase, parentCode: String?, result: MutableList<String>): List<String> {
            // Each recursion level keeps its own cursor open until all of its children are walked.
            // The category tree must have no cycles, because a category that is its own ancestor
            // would recurse without end.
            val query = "SELECT * FROM wba_cat_category WHERE cat_cat_code = " + DatabaseUtils.sqlEscapeString(parentCode)
            db.rawQuery(query, null)?.use { c ->
                if (c.count == 0) {
                    return result
                }
                while (c.moveToNext()) {
                    // Codes are added depth first, so each child comes right before its own
                    // descendants.
                    val childCode = c.getString(c.getColumnIndex("cat_code"))
                    result.add(childCode)
                    getAllChildCategories(db, childCode, result)
                }
                return result
            }
            return result
        }

        /**
         * Returns an empty list for a null code and null when no database is available. Otherwise
         * the list starts with the given code itself.
         */
        fun getAllCategories(context: Context?, catCode: String?): List<String>? {
            val dbHelper = getInstance(context)
            val readableDB = dbHelper?.readableDatabase
            val result = mutableListOf<String>()

            if (catCode == null) {
                return result
            }

            result.add(catCode)
            readableDB?.let {
                return getAllChildCategories(it, catCode, result)
            }
            return null
        }

        /**
         * Like the other add methods, this returns the new row id, or -1 when the insert fails.
         */
        fun addCategory(mCategory: Category, db: SQLiteDatabase): Long {
            val values = ContentValues().apply {
                put("cat_code", mCategory.cat_code)
                put("cat_name", mCategory.cat_name)
                put("cat_image", mCategory.cat_image)
                put("cat_cat_code", mCategory.cat_cat_code)
            }
            return db.insert("wba_cat_category", null, values)
        }

        fun addMaterialCategory(mMaterialCategory: MaterialCategory, db: SQLiteDatabase): Long {
            val values = ContentValues().apply {
                put("mct_cat_code", mMaterialCategory.mct_cat_code)
                put("mct_mat_code", mMaterialCategory.mct_mat_code)
            }
            return db.insert("wba_mct_material_category", null, values)
        }

        fun addMateriaal(material: Material, db: SQLiteDatabase): Long {
            val values = ContentValues().apply {
                put("artikelcode", material.artikelcode)
                put("omschrijving", material.omschrijving)
                put("stukprijs", material.stukprijs)
                put("unit", material.unit)
                put("barcode", material.barcode)
                put("eancode", material.eanCode)
                put("vatcode", material.vatCode)
                // The boolean is stored as the integer 1 or 0.
                put("local_material", if (material.isLocalMaterial) 1 else 0)
                put("freefield1", material.freeField1 ?: "")
                put("freefield2", material.freeField2 ?: "")
                put("freefield3", material.freeField3 ?: "")
                put("freefield4", material.freeField4 ?: "")
                put("freefield5", material.freeField5 ?: "")
                put("note", material.note.orEmpty())
                // Only the exact string "1" counts as set. Null or any other value is stored as
                // "0".
                put("visibilityIndication", if (material.materialVisibilityIndication == "1") "1" else "0")
                put("isBillable", if (material.materialsBillableIndication == "1") "1" else "0")
                put("isNote", material.materialsNoteIndication ?: "")
                put("materialOrder", material.materialOrderIndication ?: "")
                put("isInternal", material.isInternal ?: "")
            }
            return db.insert("MATERIAAL", null, values)
        }

        /**
         * This matches on artikelcode and rewrites every other column except the free fields and
         * local_material.
         */
        fun updateMateriaal(db: SQLiteDatabase, material: Material) {
            // Internal materials are stored as not visible and not billable
            val value = if (material.isInternal == "1") "0" else "1"
            val query = buildString {
                append("UPDATE MATERIAAL SET ")
                append("omschrijving = ").append(DatabaseUtils.sqlEscapeString(material.omschrijving)).append(", ")
                append("stukprijs = ").append(DatabaseUtils.sqlEscapeString(material.stukprijs)).append(", ")
                append("unit = ").append(DatabaseUtils.sqlEscapeString(material.unit)).append(", ")
                append("barcode = ").append(DatabaseUtils.sqlEscapeString(material.barcode)).append(", ")
                append("eancode = ").append(DatabaseUtils.sqlEscapeString(material.eanCode)).append(", ")
                append("vatcode = ").append(DatabaseUtils.sqlEscapeString(material.vatCode)).append(", ")
                append("note = ").append(DatabaseUtils.sqlEscapeString(material.note)).append(", ")
                // The value is appended unquoted and is always the literal 0 or 1.
                append("visibilityIndication = ").append(value).append(", ")
                append("isBillable = ").append(value).append(", ")
                append("isNote = ").append(DatabaseUtils.sqlEscapeString(material.materialsNoteIndication)).append(", ")
                append("materialOrder = ").append(DatabaseUtils.sqlEscapeString(material.materialOrderIndication)).append(", ")
                append("isInternal = ").append(DatabaseUtils.sqlEscapeString(material.isInternal))
                append(" WHERE artikelcode = ").append(DatabaseUtils.sqlEscapeString(material.artikelcode))
            }
            db.execSQL(query)
        }

        // Removes every character except letters, digits and a small set of punctuation
        fun filterString(input: String): String {
            return input.replace(Regex("[^\\p{L}\\p{N} ,.!?@+\\-_\\-;()\\r\\n'\" ]"), "")
        }

        fun addKlant(client: CustomerClient, db: SQLiteDatabase): Long {
            val values = ContentValues().apply {
                put("debtorno", client.debtorno)
                put("naam", client.name)
                put("staat", client.street)
                put("straatnr", client.streetno)
                put("postcode", client.zip)
                put("plaats", client.city)
                put("telefoon", client.phone)
                put("email", client.email)
                put("mailto", client.werkbonmailto)
                put("opmerking", client.extra)
                put("contactpersoon", client.contact)
                put("latitude", client.latitude)
                put("longitude", client.longitude)
                put("local_contact", if (client.isLocalContact) 1 else 0)
                put("opdrachtgever", client.invoiceDebtorNr)
                put("kvk", client.kvkNumber)
                put("vatNumber", client.vatNumber)
                put("accountmanager", client.accountmanager)
                put("mobile", client.mobile)
                put("status", client.status)
            }
            return db.insert("KLANTEN", null, values)
        }

        /**
         * An empty debtor number gives false without querying. The result is null only when no
         * database is available.
         */
        fun checkClientExists(context: Context?, debtorNr: String): Boolean? {
            val dbHelper = getInstance(context)
            val readableDB = dbHelper?.readableDatabase
            var exists: Boolean? = null

            if (debtorNr != "") {
                val query = "SELECT * FROM KLANTEN WHERE debtorno = " + DatabaseUtils.sqlEscapeString(debtorNr)
                readableDB?.rawQuery(query, null)?.use { c ->
                    c.moveToFirst()
                    if (c.count <= 0) {
                        exists = false
                    } else {
                        exists = true
                    }
                }
                return exists
            } else {
                return false
            }
        }

        /**
         * An empty article code gives false without querying. The result is null only when no
         * database is available.
         */
        fun checkMaterialExists(context: Context?, articleCode: String): Boolean? {
            val dbHelper = getInstance(context)
            val readableDB = dbHelper?.readableDatabase
            var exists: Boolean? = null

            if (articleCode != "") {
                val query = "SELECT * FROM MATERIAAL WHERE artikelcode = " + DatabaseUtils.sqlEscapeString(articleCode)
                readableDB?.rawQuery(query, null)?.use { c ->
                    c.moveToFirst()
                    if (c.count <= 0) {
                        exists = false
                    } else {
                        exists = true
                    }
                }
                return exists
            } else {
                return false
            }
        }

        /**
         * This returns the local _id of every worksheet that has no server id yet or is flagged as
         * changed. The result is never null.
         */
        @JvmStatic
        fun checkForNotSyncedWorksheets(context: Context?): List<String>? {
            val dbHelper = getInstance(context)
            val worksheets = mutableListOf<String>()
            val readableDB = dbHelper?.readableDatabase

            val query = "SELECT * FROM WORKSHEETS WHERE worksheetid = ''  OR changed = 1"
            readableDB?.rawQuery(query, null)?.use { c ->
                if (c.count > 0) {
                    while (c.moveToNext()) {
                        val id = c.getString(c.getColumnIndex("_id"))
                        worksheets.add(id)
                    }
                    return worksheets
                } else {
                    return ArrayList()
                }
            } ?: return ArrayList()
        }

        fun addContact(contact: CustomerContact, db: SQLiteDatabase): Long {
            val values = ContentValues().apply {
                put("debtorno", contact.debtorNo)
                put("code", contact.code)
                put("naame", contact.name)
                put("telefoon", contact.phone)
                put("email", contact.email)
                put("local_contact", if (contact.isLocalContact) 1 else 0)
            }
            return db.insert("KLANT_CONTACT", null, values)
        }

        /**
         * Returns null when no database instance is available, -1 when the insert fails, and
         * otherwise the new row id.
         */
        fun addContact(contact: CustomerContact, context: Context?): Long? {
            val dbHelper = getInstance(context)
            var id: Long? = null
            val readableDB = dbHelper?.readableDatabase
            val values = ContentValues().apply {
                put("debtorno", contact.debtorNo)
                put("code", contact.code)
                put("naame", contact.name)
                put("telefoon", contact.phone)
                put("email", contact.email)
                put("local_contact", if (contact.isLocalContact) 1 else 0)
            }
            readableDB?.let { id = it.insert("KLANT_CONTACT", null, values) }
            return id
        }

        fun addAddress(db: SQLiteDatabase, address: CustomerAddress): Long {
            val values = ContentValues().apply {
                put("debtorno", address.debtorNo)
                put("code", address.code)
                put("line", address.address)
                put("postcode", address.zipcode)
                put("plaats", address.city)
                put("land", address.country)
                put("opmerking", address.remark)
                put("name", address.name)
                put("latitude", address.latitude)
                put("longitude", address.longitude)
                put("local_address", if (address.isLocalAddress) 1 else 0)
            }
            return db.insert("KLANT_ADDRESSES", null, values)
        }

        /**
         * Inserts without checking obj_code first, so two calls for one code give two rows unless
         * the schema forbids it. Returns the new row id, or -1 when SQLiteDatabase.insert fails.
         */
        fun addObject(db: SQLiteDatabase, `object`: WorkorderObject): Long {
            val values = ContentValues()
            values.put("obj_cus_id", `object`.objCusId)
            values.put("obj_code", `object`.objCode)
            values.put("obj_adr_code", `object`.objAdrCode)
            values.put("obj_sup_code", `object`.objSupCode)
            values.put("obj_debiteur_nummer", `object`.objDebiteurNummer)
            values.put("obj_obj_code", `object`.objObjCode)
            values.put("obj_image", `object`.objImage)
            values.put("obj_description", `object`.objDescription)
            values.put("obj_price", `object`.objPrice)
            values.put("obj_floor_level", `object`.objFloorLevel)
            values.put("obj_location", `object`.objLocation)
            values.put("obj_type", `object`.objType)
            values.put("obj_model", `object`.objModel)
            values.put("obj_brand", `object`.objBrand)
            values.put("obj_date_warranty_expires", `object`.objDateWarrantyExpires)
            values.put("obj_date_last_inspection", `object`.objDateLastInspection)
            values.put("obj_date_installation", `object`.objDateInstallation)
            values.put("obj_serialnumber", `object`.objSerialnumber)
            values.put("obj_freefield_1", `object`.objFreefield1)
            values.put("obj_freefield_2", `object`.objFreefield2)
            values.put("obj_freefield_3", `object`.objFreefield3)
            values.put("obj_freefield_4", `object`.objFreefield4)
            values.put("obj_freefield_5", `object`.objFreefield5)
            values.put("obj_freefield_6", `object`.objFreefield6)
            values.put("obj_freefield_7", `object`.objFreefield7)
            values.put("obj_freefield_8", `object`.objFreefield8)
            values.put("obj_freefield_9", `object`.objFreefield9)
            values.put("obj_freefield_10", `object`.objFreefield10)
            values.put("obj_freefield_11", `object`.objFreefield11)
            values.put("obj_freefield_12", `object`.objFreefield12)
            values.put("obj_freefield_13", `object`.objFreefield13)
            values.put("obj_freefield_14", `object`.objFreefield14)
            values.put("obj_freefield_15", `object`.objFreefield15)
            values.put("obj_freefield_16", `object`.objFreefield16)
            values.put("obj_freefield_17", `object`.objFreefield17)
            values.put("obj_freefield_18", `object`.objFreefield18)
            values.put("obj_freefield_19", `object`.objFreefield19)
            values.put("obj_freefield_20", `object`.objFreefield20)
            values.put("obj_modified", `object`.objModified)
            values.put("obj_created", `object`.objCreated)
            values.put("obj_image_string", `object`.objImageString)
            // Property and column names differ here. isMaterieel feeds obj_resource, and the
            // materieel fields feed the obj_resource_* columns.
            values.put("obj_resource", `object`.isMaterieel)
            values.put("obj_resource_category", `object`.materieelCategory)
            values.put("obj_resource_tariff_hour", `object`.materieelTariefHour)
            values.put("obj_resource_tariff_half_day", `object`.materieelTariffHalfDay)
            values.put("obj_resource_tariff_day", `object`.materieelTariffDay)
            values.put("obj_resource_tariff_week", `object`.materieelTariffWeek)
            values.put("obj_latitude", `object`.objectLatitude)
            values.put("obj_longitude", `object`.objectLongitude)
            values.put("obj_qr_url_1", `object`.getobjQrUrl())
            values.put("obj_template", `object`.isTemplate)
            values.put("obj_template_description", `object`.templateDescription)
            // The flag is stored as 1 or 0.
            values.put("local_object", if (`object`.isLocalObject()) 1 else 0)

            return db.insert("OBJECTEN", null, values)
        }

        /**
         * Copies val_value_1 to val_value_50 into freefield1 to freefield50, keyed by material_id
         * and worksheet_id. A null id is stored as NULL. Returns the row id, or -1 on failure.
         */
        fun addMaterialFreefields(db: SQLiteDatabase, worksheetId: String?, materialDbId: String?, materialFreeField: MaterialFreeField): Long {
            Log.d("TESTMSG", "DB AddMaterialFreefields")
            val values = ContentValues()
            values.put("material_id", materialDbId)
            values.put("worksheet_id", worksheetId)
            values.put("freefield1", materialFreeField.val_value_1)
            values.put("freefield2", materialFreeField.val_value_2)
            values.put("freefield3", materialFreeField.val_value_3)
            values.put("freefield4", materialFreeField.val_value_4)
            values.put("freefield5", materialFreeField.val_value_5)
            values.put("freefield6", materialFreeField.val_value_6)
            values.put("freefield7", materialFreeField.val_value_7)
            values.put("freefield8", materialFreeField.val_value_8)
            values.put("freefield9", materialFreeField.val_value_9)
            values.put("freefield10", materialFreeField.val_value_10)
            values.put("freefield11", materialFreeField.val_value_11)
            values.put("freefield12", materialFreeField.val_value_12)
            values.put("freefield13", materialFreeField.val_value_13)
            values.put("freefield14", materialFreeField.val_value_14)
            values.put("freefield15", materialFreeField.val_value_15)
            values.put("freefield16", materialFreeField.val_value_16)
            values.put("freefield17", materialFreeField.val_value_17)
            values.put("freefield18", materialFreeField.val_value_18)
            values.put("freefield19", materialFreeField.val_value_19)
            values.put("freefield20", materialFreeField.val_value_20)
            values.put("freefield21", materialFreeField.val_value_21)
            values.put("freefield22", materialFreeField.val_value_22)
            values.put("freefield23", materialFreeField.val_value_23)
            values.put("freefield24", materialFreeField.val_value_24)
            values.put("freefield25", materialFreeField.val_value_25)
            values.put("freefield26", materialFreeField.val_value_26)
            values.put("freefield27", materialFreeField.val_value_27)
            values.put("freefield28", materialFreeField.val_value_28)
            values.put("freefield29", materialFreeField.val_value_29)
            values.put("freefield30", materialFreeField.val_value_30)
            values.put("freefield31", materialFreeField.val_value_31)
            values.put("freefield32", materialFreeField.val_value_32)
            values.put("freefield33", materialFreeField.val_value_33)
            values.put("freefield34", materialFreeField.val_value_34)
            values.put("freefield35", materialFreeField.val_value_35)
            values.put("freefield36", materialFreeField.val_value_36)
            values.put("freefield37", materialFreeField.val_value_37)
            values.put("freefield38", materialFreeField.val_value_38)
            values.put("freefield39", materialFreeField.val_value_39)
            values.put("freefield40", materialFreeField.val_value_40)
            values.put("freefield41", materialFreeField.val_value_41)
            values.put("freefield42", materialFreeField.val_value_42)
            values.put("freefield43", materialFreeField.val_value_43)
            values.put("freefield44", materialFreeField.val_value_44)
            values.put("freefield45", materialFreeField.val_value_45)
            values.put("freefield46", materialFreeField.val_value_46)
            values.put("freefield47", materialFreeField.val_value_47)
            values.put("freefield48", materialFreeField.val_value_48)
            values.put("freefield49", materialFreeField.val_value_49)
            values.put("freefield50", materialFreeField.val_value_50)
            return db.insert("MATERIAL_FREEFIELDS", null, values)
        }

        /**
         * The same 50-field copy as for materials, keyed by object_id only.
         * checkObjectFreefieldsExists looks rows up by the object's code, so objId should be that
         * code.
         */
        fun addObjectFreefields(db: SQLiteDatabase, objId: String?, objectFreeField: ObjectFreeField): Long {
            Log.d("TESTMSG", "DB AddObjectFreefields")
            val values = ContentValues()
            values.put("object_id", objId)
            values.put("freefield1", objectFreeField.val_value_1)
            values.put("freefield2", objectFreeField.val_value_2)
            values.put("freefield3", objectFreeField.val_value_3)
            values.put("freefield4", objectFreeField.val_value_4)
            values.put("freefield5", objectFreeField.val_value_5)
            values.put("freefield6", objectFreeField.val_value_6)
            values.put("freefield7", objectFreeField.val_value_7)
            values.put("freefield8", objectFreeField.val_value_8)
            values.put("freefield9", objectFreeField.val_value_9)
            values.put("freefield10", objectFreeField.val_value_10)
            values.put("freefield11", objectFreeField.val_value_11)
            values.put("freefield12", objectFreeField.val_value_12)
            values.put("freefield13", objectFreeField.val_value_13)
            values.put("freefield14", objectFreeField.val_value_14)
            values.put("freefield15", objectFreeField.val_value_15)
            values.put("freefield16", objectFreeField.val_value_16)
            values.put("freefield17", objectFreeField.val_value_17)
            values.put("freefield18", objectFreeField.val_value_18)
            values.put("freefield19", objectFreeField.val_value_19)
            values.put("freefield20", objectFreeField.val_value_20)
            values.put("freefield21", objectFreeField.val_value_21)
            values.put("freefield22", objectFreeField.val_value_22)
            values.put("freefield23", objectFreeField.val_value_23)
            values.put("freefield24", objectFreeField.val_value_24)
            values.put("freefield25", objectFreeField.val_value_25)
            values.put("freefield26", objectFreeField.val_value_26)
            values.put("freefield27", objectFreeField.val_value_27)
            values.put("freefield28", objectFreeField.val_value_28)
            values.put("freefield29", objectFreeField.val_value_29)
            values.put("freefield30", objectFreeField.val_value_30)
            values.put("freefield31", objectFreeField.val_value_31)
            values.put("freefield32", objectFreeField.val_value_32)
            values.put("freefield33", objectFreeField.val_value_33)
            values.put("freefield34", objectFreeField.val_value_34)
            values.put("freefield35", objectFreeField.val_value_35)
            values.put("freefield36", objectFreeField.val_value_36)
            values.put("freefield37", objectFreeField.val_value_37)
            values.put("freefield38", objectFreeField.val_value_38)
            values.put("freefield39", objectFreeField.val_value_39)
            values.put("freefield40", objectFreeField.val_value_40)
            values.put("freefield41", objectFreeField.val_value_41)
            values.put("freefield42", objectFreeField.val_value_42)
            values.put("freefield43", objectFreeField.val_value_43)
            values.put("freefield44", objectFreeField.val_value_44)
            values.put("freefield45", objectFreeField.val_value_45)
            values.put("freefield46", objectFreeField.val_value_46)
            values.put("freefield47", objectFreeField.val_value_47)
            values.put("freefield48", objectFreeField.val_value_48)
            values.put("freefield49", objectFreeField.val_value_49)
            values.put("freefield50", objectFreeField.val_value_50)
            return db.insert("OBJECT_FREEFIELDS", null, values)
        }

        fun checkObjectExists(db: SQLiteDatabase, `object`: WorkorderObject): Boolean {
            // This overload uses an exact = match on obj_code, unlike the Context overload, which
            // uses LIKE.
            val selectQuery = "SELECT * FROM OBJECTEN WHERE obj_code = " + DatabaseUtils.sqlEscapeString(`object`.objCode)
            // use closes the cursor on every return path.
            db.rawQuery(selectQuery, null).use { cursor ->
                return if (null != cursor) {
                    cursor.moveToFirst()
                    cursor.count > 0
                } else {
                    // A null cursor is reported as "exists", so a caller that inserts only on
                    // false will skip the insert.
                    true
                }
            }
        }

        fun checkMaterialFreefieldsExists(db: SQLiteDatabase, material: MaterialListItem): Boolean {
            Log.d("TESTMSG", "DB CheckMaterialFreefieldExists")
            // Filters on material_id only, so a row saved for any worksheet counts as existing for
            // this material.
            val selectQuery = "SELECT * FROM MATERIAL_FREEFIELDS WHERE material_id = " + DatabaseUtils.sqlEscapeString(material.tableId)
            db.rawQuery(selectQuery, null).use { cursor ->
                return if (null != cursor) {
                    cursor.moveToFirst()
                    cursor.count > 0
                } else {
                    // As with the object check, a null cursor counts as "exists".
                    true
                }
            }
        }

        fun checkObjectFreefieldsExists(db: SQLiteDatabase, `object`: WorkorderObject): Boolean {
            Log.d("TESTMSG", "DB CheckObjFreefieldExists")
            // object_id is compared with objCode, so this check only finds rows that
            // addObjectFreefields stored with the object's code as objId.
            val selectQuery = "SELECT * FROM OBJECT_FREEFIELDS WHERE object_id = " + DatabaseUtils.sqlEscapeString(`object`.objCode)
            db.rawQuery(selectQuery, null).use { cursor ->
                return if (null != cursor) {
                    cursor.moveToFirst()
                    cursor.count > 0
                } else {
                    true
                }
            }
        }

        // Returns null when no database or cursor is available
        fun checkObjectExists(context: Context?, objCode: String): Boolean? {
            // A null helper or database leaves db null, and the elvis on the query line then makes
            // the result null.
            val db = getInstance(context)?.readableDatabase
            // An empty code returns false without running a query, although the helper instance
            // has already been fetched above.
            if (objCode == "") return false
            // LIKE makes this match case-insensitive for ASCII letters. A % or _ inside objCode
            // also acts as a wildcard, so "AB_1" matches "ABX1" as well. sqlEscapeString only
            // handles quotes, not these wildcards.
            val selectQuery = "SELECT * FROM OBJECTEN WHERE obj_code LIKE " + DatabaseUtils.sqlEscapeString(objCode)
            val cursor = db?.rawQuery(selectQuery, null) ?: return null
            cursor.use {
                cursor.moveToFirst()
                return if (cursor.count > 0) {
                    true
                } else {
                    false
                }
            }
        }

        /**
         * Rewrites the editable columns of every row whose obj_code equals the object's code.
         * obj_code, obj_cus_id, obj_sup_code, obj_obj_code and local_object keep their stored
         * values. When no row matches, nothing is written and no error is raised.
         */
        fun updateObject(db: SQLiteDatabase, `object`: WorkorderObject) {
            // Each value is inserted as a single-quoted literal built by sqlEscapeString, which
            // doubles embedded quotes, so O'Brien becomes 'O''Brien'. Some fields fall back to an
            // empty string when null: image, image string, latitude, longitude, QR URL and
            // template description. obj_template falls back to "0". Those columns therefore get
            // text rather than NULL.
            val updateQuery = "UPDATE OBJECTEN SET obj_adr_code = " + DatabaseUtils.sqlEscapeString(`object`.objAdrCode) + ", obj_debiteur_nummer = " + DatabaseUtils.sqlEscapeString(`object`.objDebiteurNummer) + ", obj_description = " + DatabaseUtils.sqlEscapeString(`object`.objDescription) + ", obj_image = " + DatabaseUtils.sqlEscapeString(if (`object`.objImage == null) "" else `object`.objImage) + ", obj_image_string = " + DatabaseUtils.sqlEscapeString(if (`object`.objImageString == null) "" else `object`.objImageString) + ", obj_latitude = " + DatabaseUtils.sqlEscapeString(if (`object`.objectLatitude == null) "" else `object`.objectLatitude) + ", obj_longitude = " + DatabaseUtils.sqlEscapeString(if (`object`.objectLongitude == null) "" else `object`.objectLongitude) + ", obj_brand = " + DatabaseUtils.sqlEscapeString(`object`.objBrand) + ", obj_model = " + DatabaseUtils.sqlEscapeString(`object`.objModel) + ", obj_serialnumber = " + DatabaseUtils.sqlEscapeString(`object`.objSerialnumber) + ", obj_modified = " + DatabaseUtils.sqlEscapeString(`object`.objModified) + ", obj_created = " + DatabaseUtils.sqlEscapeString(`object`.objCreated) + ", obj_date_installation = " + DatabaseUtils.sqlEscapeString(`object`.objDateInstallation) + ", obj_date_last_inspection = " + DatabaseUtils.sqlEscapeString(`object`.objDateLastInspection) + ", obj_date_warranty_expires = " + DatabaseUtils.sqlEscapeString(`object`.objDateWarrantyExpires) + ", obj_floor_level = " + DatabaseUtils.sqlEscapeString(`object`.objFloorLevel) + ", obj_location = " + DatabaseUtils.sqlEscapeString(`object`.objLocation) + ", obj_price = " + DatabaseUtils.sqlEscapeString(`object`.objPrice) + ", obj_type = " + DatabaseUtils.sqlEscapeString(`object`.objType) + ", obj_freefield_1 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield1) + ", obj_freefield_2 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield2) + ", obj_freefield_3 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield3) + ", obj_freefield_4 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield4) + ", obj_freefield_5 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield5) + ", obj_freefield_6 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield6) + ", obj_freefield_7 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield7) + ", obj_freefield_8 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield8) + ", obj_freefield_9 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield9) + ", obj_freefield_10 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield10) + ", obj_freefield_11 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield11) + ", obj_freefield_12 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield12) + ", obj_freefield_13 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield13) + ", obj_freefield_14 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield14) + ", obj_freefield_15 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield15) + ", obj_freefield_16 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield16) + ", obj_freefield_17 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield17) + ", obj_freefield_18 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield18) + ", obj_freefield_19 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield19) + ", obj_freefield_20 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield20) + ", obj_resource = " + DatabaseUtils.sqlEscapeString(`object`.isMaterieel) + ", obj_resource_category = " + DatabaseUtils.sqlEscapeString(`object`.materieelCategory) + ", obj_resource_tariff_hour = " + DatabaseUtils.sqlEscapeString(`object`.materieelTariefHour) + ", obj_resource_tariff_half_day = " + DatabaseUtils.sqlEscapeString(`object`.materieelTariffHalfDay) + ", obj_resource_tariff_day = " + DatabaseUtils.sqlEscapeString(`object`.materieelTariffDay) + ", obj_resource_tariff_week = " + DatabaseUtils.sqlEscapeString(`object`.materieelTariffWeek) + ", obj_qr_url_1 = " + DatabaseUtils.sqlEscapeString(if (`object`.getobjQrUrl() == null) "" else `object`.getobjQrUrl()) + ", obj_template = " + DatabaseUtils.sqlEscapeString(if (`object`.isTemplate == null) "0" else `object`.isTemplate) + ", obj_template_description = " + DatabaseUtils.sqlEscapeString(if (`object`.templateDescription == null) "" else `object`.templateDescription) +
                " WHERE obj_code = " + DatabaseUtils.sqlEscapeString(`object`.objCode)
            // execSQL returns nothing, so the caller cannot tell how many rows changed. Check with
            // checkObjectExists first when that matters.
            db.execSQL(updateQuery)
        }

    /**
     * These functions need no DatabaseHelper instance. The ones taking a db run on whatever
     * database the caller opened, and the ones taking a Context use the shared instance's readable
     * database.
     */

        /**
         * update the material freefields
         * @param db The database to use
         * @param materialDbId The material to set the freefields for
         * @param materialFreeField The freefields to set
         */
        fun updateMaterialFreefields(db: SQLiteDatabase, materialDbId: String?, materialFreeField: MaterialFreeField) {
            Log.d("TESTMSG", "DB UpdateMaterialFreefields")
            // All 50 columns are overwritten in one statement, so a value left unset on
            // materialFreeField replaces whatever was stored for that column. Each value is quoted
            // by sqlEscapeString; for example, it's becomes 'it''s'. When no row has this
            // material_id, nothing is changed and no row is inserted.
            db.execSQL("UPDATE MATERIAL_FREEFIELDS SET " +
                    "freefield1 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_1) + ", " +
                    "freefield2 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_2) + ", " +
                    "freefield3 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_3) + ", " +
                    "freefield4 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_4) + ", " +
                    "freefield5 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_5) + ", " +
                    "freefield6 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_6) + ", " +
                    "freefield7 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_7) + ", " +
                    "freefield8 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_8) + ", " +
                    "freefield9 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_9) + ", " +
                    "freefield10 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_10) + ", " +
                    "freefield11 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_11) + ", " +
                    "freefield12 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_12) + ", " +
                    "freefield13 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_13) + ", " +
                    "freefield14 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_14) + ", " +
                    "freefield15 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_15) + ", " +
                    "freefield16 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_16) + ", " +
                    "freefield17 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_17) + ", " +
                    "freefield18 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_18) + ", " +
                    "freefield19 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_19) + ", " +
                    "freefield20 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_20) + ", " +
                    "freefield21 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_21) + ", " +
                    "freefield22 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_22) + ", " +
                    "freefield23 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_23) + ", " +
                    "freefield24 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_24) + ", " +
                    "freefield25 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_25) + ", " +
                    "freefield26 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_26) + ", " +
                    "freefield27 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_27) + ", " +
                    "freefield28 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_28) + ", " +
                    "freefield29 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_29) + ", " +
                    "freefield30 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_30) + ", " +
                    "freefield31 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_31) + ", " +
                    "freefield32 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_32) + ", " +
                    "freefield33 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_33) + ", " +
                    "freefield34 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_34) + ", " +
                    "freefield35 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_35) + ", " +
                    "freefield36 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_36) + ", " +
                    "freefield37 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_37) + ", " +
                    "freefield38 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_38) + ", " +
                    "freefield39 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_39) + ", " +
                    "freefield40 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_40) + ", " +
                    "freefield41 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_41) + ", " +
                    "freefield42 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_42) + ", " +
                    "freefield43 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_43) + ", " +
                    "freefield44 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_44) + ", " +
                    "freefield45 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_45) + ", " +
                    "freefield46 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_46) + ", " +
                    "freefield47 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_47) + ", " +
                    "freefield48 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_48) + ", " +
                    "freefield49 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_49) + ", " +
                    "freefield50 = " + DatabaseUtils.sqlEscapeString(materialFreeField.val_value_50) + " " +
                    "WHERE material_id = " + DatabaseUtils.sqlEscapeString(materialDbId))
        }

        /**
         * Update the object freefields
         * @param db The database to use
         * @param objCode The object to set the fields for
         * @param objectFreeField The freefields to set
         */
        fun updateObjectFreefields(db: SQLiteDatabase, objCode: String?, objectFreeField: ObjectFreeField) {
            Log.d("TESTMSG", "DB UpdateObjectFreefields")
            // This follows the same rule as the material version. All 50 columns are replaced at
            // once, and a missing object_id row makes the call change nothing rather than insert a
            // row.
            db.execSQL("UPDATE OBJECT_FREEFIELDS SET " +
                    "freefield1 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_1) + ", " +
                    "freefield2 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_2) + ", " +
                    "freefield3 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_3) + ", " +
                    "freefield4 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_4) + ", " +
                    "freefield5 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_5) + ", " +
                    "freefield6 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_6) + ", " +
                    "freefield7 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_7) + ", " +
                    "freefield8 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_8) + ", " +
                    "freefield9 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_9) + ", " +
                    "freefield10 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_10) + ", " +
                    "freefield11 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_11) + ", " +
                    "freefield12 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_12) + ", " +
                    "freefield13 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_13) + ", " +
                    "freefield14 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_14) + ", " +
                    "freefield15 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_15) + ", " +
                    "freefield16 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_16) + ", " +
                    "freefield17 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_17) + ", " +
                    "freefield18 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_18) + ", " +
                    "freefield19 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_19) + ", " +
                    "freefield20 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_20) + ", " +
                    "freefield21 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_21) + ", " +
                    "freefield22 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_22) + ", " +
                    "freefield23 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_23) + ", " +
                    "freefield24 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_24) + ", " +
                    "freefield25 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_25) + ", " +
                    "freefield26 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_26) + ", " +
                    "freefield27 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_27) + ", " +
                    "freefield28 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_28) + ", " +
                    "freefield29 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_29) + ", " +
                    "freefield30 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_30) + ", " +
                    "freefield31 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_31) + ", " +
                    "freefield32 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_32) + ", " +
                    "freefield33 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_33) + ", " +
                    "freefield34 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_34) + ", " +
                    "freefield35 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_35) + ", " +
                    "freefield36 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_36) + ", " +
                    "freefield37 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_37) + ", " +
                    "freefield38 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_38) + ", " +
                    "freefield39 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_39) + ", " +
                    "freefield40 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_40) + ", " +
                    "freefield41 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_41) + ", " +
                    "freefield42 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_42) + ", " +
                    "freefield43 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_43) + ", " +
                    "freefield44 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_44) + ", " +
                    "freefield45 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_45) + ", " +
                    "freefield46 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_46) + ", " +
                    "freefield47 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_47) + ", " +
                    "freefield48 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_48) + ", " +
                    "freefield49 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_49) + ", " +
                    "freefield50 = " + DatabaseUtils.sqlEscapeString(objectFreeField.val_value_50) + " " +
                    "WHERE object_id = " + DatabaseUtils.sqlEscapeString(objCode))
        }

        /**
         * Update a object value
         * @param db The database to use
         * @param objectCode The object code
         * @param field The field to edit
         * @param value The value to set
         */
        fun updateObjectValue(db: SQLiteDatabase, objectCode: String?, field: String, value: String?) {
            Log.d("TESTMSG Update ", field.toString() + "")
            // The field name is inserted into the statement exactly as given, with no quoting, so
            // it must be a column name of OBJECTEN. Only the value and the object code go through
            // sqlEscapeString.
            db.execSQL("UPDATE OBJECTEN SET " + field + " = " + DatabaseUtils.sqlEscapeString(
                    value) + " WHERE obj_code = " + DatabaseUtils.sqlEscapeString(objectCode))
        }


        /**
         * get all objects for a debtor from the database
         * @param db The database to use
         * @param uOrm The MicroOrm
         * @param debtorNo The debtor number
         * @return The objects of a debtor
         */
        fun getObjects(db: SQLiteDatabase, uOrm: MicroOrm, debtorNo: String?): List<WorkorderObject>? {
            // debtorNo is compared by equality on obj_debiteur_nummer, so only rows with exactly
            // that number are returned.
            val cursor = db.rawQuery("SELECT * FROM OBJECTEN WHERE obj_debiteur_nummer = " + DatabaseUtils.sqlEscapeString(debtorNo), null)
            cursor?.use {
                cursor.moveToFirst()
                // An empty result returns null rather than an empty list, so callers must check
                // for null. The use block closes the cursor on both branches.
                return if (cursor.count > 0) {
                    uOrm.listFromCursor(cursor, WorkorderObject::class.java)
                } else {
                    null
                }
            }
            // This line is reached only when rawQuery gave no cursor; otherwise the return inside
            // use has already left the function.
            return null
        }

        /**
         * Get a warehouse by its code, or null when it is not found
         */
        fun getWarehouseById(context: Context?, warehouseCode: String): Warehouse? {
            // The database comes from the shared instance rather than from a parameter. If
            // getInstance returns null, no query runs and the function returns null.
            val db = DatabaseHelper.getInstance(context)?.readableDatabase
            val cursor = db?.rawQuery("SELECT * FROM WAREHOUSES WHERE warehouseCode = " + DatabaseUtils.sqlEscapeString(warehouseCode), null)
            cursor?.use {
                cursor.moveToFirst()
                return if (cursor.count > 0) {
                    // getColumnIndex gives -1 for a column that is not in the result, and
                    // getString then throws. WAREHOUSES must therefore keep both the warehouseCode
                    // and warehouseDescription columns. Only the first matching row is read.
                    return Warehouse(cursor.getString(cursor.getColumnIndex("warehouseCode")), cursor.getString(cursor.getColumnIndex("warehouseDescription")))
                } else {
                    null
                }
            }
            return null
        }

        /**
         * Get objects with 2 debtor numbers
         * @param db The database object
         * @param uOrm The micro orm connection
         * @param debtorNo The debtor number
         * @param clientNo The client number
         */
        fun getObjectsWithCustomer(db: SQLiteDatabase, uOrm: MicroOrm, debtorNo: String?, clientNo: String?): List<WorkorderObject>? {
            // A row that matches either number is returned once, not twice. Passing the same value
            // for debtorNo and clientNo therefore gives the same rows as getObjects.
            val cursor = db.rawQuery("SELECT * FROM OBJECTEN WHERE obj_debiteur_nummer = " + DatabaseUtils.sqlEscapeString(debtorNo) + " OR obj_debiteur_nummer = " + DatabaseUtils.sqlEscapeString(clientNo), null)
            cursor?.use {
                cursor.moveToFirst()
                return if (cursor.count > 0) {
                    uOrm.listFromCursor(cursor, WorkorderObject::class.java)
                } else {
                    null
                }
            }
            return null
        }


        /**
         * get all objects for a debtor, using the shared database instance
         */
        fun getObjectsByDebtor(context: Context?, uOrm: MicroOrm, debtorNo: String?): List<WorkorderObject>? {
            // This is the same query as getObjects, but it runs on the shared instance's readable
            // database instead of one passed in. A null instance gives a null result.
            val db = DatabaseHelper.getInstance(context)?.readableDatabase
            val cursor = db?.rawQuery("SELECT * FROM OBJECTEN WHERE obj_debiteur_nummer = " + DatabaseUtils.sqlEscapeString(debtorNo), null)
            cursor?.use {
                cursor.moveToFirst()
                return if (cursor.count > 0) {
                    uOrm.listFromCursor(cursor, WorkorderObject::class.java)
                } else {
                    null
                }
            }
            return null
        }


        /**
         * get all objects from the database
         * @param db The database to use
         * @param uOrm The MicroOrm
         * @return All objects
         */
        fun getAllObjects(db: SQLiteDatabase, uOrm: MicroOrm): List<WorkorderObject>? {
            // Every OBJECTEN row is mapped into one list in memory. The result is null, not an
            // empty list, when the table has no rows.
            val cursor = db.rawQuery("SELECT * FROM OBJECTEN", null)
            cursor?.use {
                cursor.moveToFirst()
                return if (cursor.count > 0) {
                    uOrm.listFromCursor(cursor, WorkorderObject::class.java)
                } else {
                    null
                }
            }
            return null
        }

        /**
         * get all materieel for all debtors
         * @param db The database to use
         * @param uOrm The MicroOrm
         * @return The materieel
         */
        fun getMaterieel(db: SQLiteDatabase, uOrm: MicroOrm): List<WorkorderObject>? {
            // obj_resource = 1 is the only condition. Unlike getObjects there is no debtor filter,
            // so rows of every debtor are returned.
            val cursor = db.rawQuery("SELECT * FROM OBJECTEN WHERE obj_resource = 1", null)
            cursor?.use {
                cursor.moveToFirst()
                return if (cursor.count > 0) {
                    uOrm.listFromCursor(cursor, WorkorderObject::class.java)
                } else {
                    null
                }
            }
            return null
        }

        /**
         * Returns null rather than an empty list when no template rows exist, so callers must
         * handle null.
         */
        fun getObjectTemplates(db: SQLiteDatabase, uOrm: MicroOrm): List<WorkorderObject>? {
            db.rawQuery("SELECT * FROM OBJECTEN WHERE obj_template = 1", null)?.use { cursor ->
                cursor.moveToFirst()
                if (cursor.count > 0) {
                   return uOrm.listFromCursor<WorkorderObject>(cursor,WorkorderObject::class.java)
                }
            }
            return null
        }

        /**
         * A null or empty code returns null without querying. When several rows share the code,
         * only the first is mapped.
         */
        fun getObject(db: SQLiteDatabase, uOrm: MicroOrm,objectCode: String?): WorkorderObject? {
            var returnObject: WorkorderObject? = null

            if (objectCode != null && objectCode!=""){
                val selectQuery = "SELECT * FROM OBJECTEN WHERE obj_code = ${DatabaseUtils.sqlEscapeString(objectCode)}"

                db.rawQuery(selectQuery, null)?.use { cursor ->
                    cursor.moveToFirst()
                    if (cursor.count > 0) {
                        returnObject = uOrm.fromCursor<WorkorderObject>(cursor, WorkorderObject::class.java)
                    }
                }
            }


            return returnObject
        }

        fun getAddress(db: SQLiteDatabase, uOrm: MicroOrm, addressCode: String?):CustomerAddress?{
            var query =
                "SELECT * FROM KLANT_ADDRESSES WHERE code = ${DatabaseUtils.sqlEscapeString(addressCode)}"
            db.rawQuery(query,null)?.use { cursor ->
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    return uOrm.fromCursor<CustomerAddress>(cursor,CustomerAddress::class.java)
                }
            }
            return null
        }

        /**
         * SQLite names the result column after the expression text, so the column is looked up as
         * "COUNT()", spelled exactly like the query. COUNT always yields one row, so moveToFirst
         * never lands on an empty cursor.
         */
        fun getObjectCount(db: SQLiteDatabase): Int {
            var count = 0

            val selectQuery = "SELECT  COUNT() FROM OBJECTEN"
            db.rawQuery(selectQuery, null)?.use { cursor ->
                cursor.moveToFirst()
                count = cursor.getInt(cursor.getColumnIndex("COUNT()"))
            }

            return count
        }

        fun getMaterieelCount(db:SQLiteDatabase): Int{
            var count = 0
            val selectQuery = "SELECT  COUNT() FROM OBJECTEN WHERE obj_resource = 1"
            db.rawQuery(selectQuery, null)?.use { cursor ->
                cursor.moveToFirst()
                count = cursor.getInt(cursor.getColumnIndex("COUNT()"))
            }
            return count
        }

        /**
         * Opens its own database through getInstance. Returns 0 when no instance or database is
         * available.
         */
        fun getTemplateCount(context: Context): Int {
            var count = 0

            val instance = getInstance(context)
            val db = instance?.readableDatabase
            if (db != null) {
                val selectQuery = "SELECT  COUNT() FROM OBJECTEN WHERE obj_template = 1"
                db.rawQuery(selectQuery, null)?.use { cursor ->
                    cursor.moveToFirst()
                    count = cursor.getInt(cursor.getColumnIndex("COUNT()"))
                }
            }

            return count
        }


        /**
         * A debtor with no objects yields 0.
         */
        fun getObjectCountByDebtor(db: SQLiteDatabase, debtorNo: String?): Int {
            var count = 0

            val selectQuery = "SELECT  COUNT() FROM OBJECTEN WHERE obj_debiteur_nummer = ${DatabaseUtils.sqlEscapeString(debtorNo)}"
            db.rawQuery(selectQuery, null)?.use { cursor ->
                cursor.moveToFirst()
                count = cursor.getInt(cursor.getColumnIndex("COUNT()"))
            }

            return count
        }

        fun addSupplier(db: SQLiteDatabase,supplier: Supplier): Long {

            val values = ContentValues()
            values.put("sup_id", supplier.supId)
            values.put("sup_cus_id", supplier.supCusId)
            values.put("sup_image", supplier.supImage)
            values.put("sup_code", supplier.supCode)
            values.put("sup_name", supplier.supName)

            return db.insert("OBJECT_SUPPLIER", null, values)
        }

        fun supplierExists(db: SQLiteDatabase, supplierCode: String?): Boolean {

            val selectQuery = "SELECT * FROM OBJECT_SUPPLIER WHERE sup_code =  ${DatabaseUtils.sqlEscapeString(supplierCode)} "
            db.rawQuery(selectQuery, null)?.use { cursor ->
                cursor.moveToFirst()
                return cursor.moveToFirst() && cursor.count != 0
            }

            return true
        }

        /**
         * this method will return a supplier with the given supplier code.
         */
        fun getSupplier(db: SQLiteDatabase, uOrm: MicroOrm, supId: String?): Supplier? {
            var supplier: Supplier? = null
            if (supId != null && supId != ""){
                val selectQuery = "SELECT * FROM OBJECT_SUPPLIER WHERE sup_code = ${DatabaseUtils.sqlEscapeString(supId)}"
                db.rawQuery(selectQuery, null)?.use { cursor ->
                    cursor.moveToFirst()
                    if (cursor.count > 0) {
                        supplier = uOrm.fromCursor(cursor, Supplier::class.java)
                    }
                }
            }
            return supplier
        }

        fun addPart(db: SQLiteDatabase, part: ObjectPart): Long {

            val v = ContentValues()
            v.put("opr_id", part.oprId)
            v.put("opr_obj_code", part.oprObjCode)
            v.put("opr_prt_code", part.oprPrtCode)
            v.put("opr_serial_number", part.oprSerialNumber)
            v.put("opr_amount", part.oprAmount)
            v.put("opr_timestamp_installation", part.oprTimestampInstallation)
            v.put("opr_warranty_months", part.oprWarrantyMonths)
            v.put("opr_timestamp_warranty_expires", part.oprTimestampWarrantyExpires)
            v.put("opr_timestamp_create", part.oprTimestampCreate)
            v.put("opr_timestamp_mutate", part.oprTimestampMutate)
            v.put("opr_timestamp_delete", part.oprTimestampDelete)
            v.put("val_value_1", part.valValue1)
            v.put("val_value_2", part.valValue2)
            v.put("val_value_3", part.valValue3)
            v.put("val_value_4", part.valValue4)
            v.put("val_value_5", part.valValue5)
            v.put("val_value_6", part.valValue6)
            v.put("val_value_7", part.valValue7)
            v.put("val_value_8", part.valValue8)
            v.put("val_value_9", part.valValue9)
            v.put("val_value_10", part.valValue10)
            v.put("val_value_11", part.valValue11)
            v.put("val_value_12", part.valValue12)
            v.put("val_value_13", part.valValue13)
            v.put("val_value_14", part.valValue14)
            v.put("val_value_15", part.valValue15)
            v.put("val_value_16", part.valValue16)
            v.put("val_value_17", part.valValue17)
            v.put("val_value_18", part.valValue18)
            v.put("val_value_19", part.valValue19)
            v.put("val_value_20", part.valValue20)

            // Stored as the string "1" or "0" so that the is_local != '1' filter in
            // deleteObjectParts matches it.
            v.put("is_local", if (part.isLocal) "1" else "0")

            return db.insert("OBJECT_PARTS_NEW", null, v)
        }

        /**
         * Deletes only rows matching both the object code and the debtor number. Does nothing when
         * no database is available.
         */
        fun deleteObjectByCode(context: Context,objCode: String?, debNr: String?) {



            val instance = getInstance(context)
            val db = instance?.readableDatabase
            val sql = "DELETE FROM OBJECTEN WHERE obj_code = ${DatabaseUtils.sqlEscapeString(objCode)}" +
                " AND obj_debiteur_nummer = ${DatabaseUtils.sqlEscapeString(debNr)}"

            if (db != null) {
                db.execSQL(sql)
            }
        }

        fun deleteObjectPart(db: SQLiteDatabase, opr_id: String?) {

            db.execSQL("DELETE FROM OBJECT_PARTS_NEW WHERE opr_id = ${DatabaseUtils.sqlEscapeString(opr_id)}")
        }

        /**
         * Removes every part except locally created ones. In SQL, NULL != '1' is not true, so rows
         * with a NULL is_local are also kept.
         */
        fun deleteObjectParts(db: SQLiteDatabase) {

            db.execSQL(
                "DELETE FROM OBJECT_PARTS_NEW WHERE is_local != '1'"
            )
        }


        fun partExists(db: SQLiteDatabase, partId: String?): Boolean {

            val selectQuery = "SELECT * FROM OBJECT_PARTS_NEW WHERE opr_id = ${DatabaseUtils.sqlEscapeString(partId)}"
            db.rawQuery(selectQuery, null)?.use { cursor ->
                return cursor.moveToFirst() && cursor.count != 0
            }
            return true
        }

        fun partExists(db: SQLiteDatabase, partId: String?, objCode: String?): Boolean {

            // The closing quote added by sqlEscapeString ends the literal, so the missing space
            // before AND still parses.
            val selectQuery = "SELECT * FROM OBJECT_PARTS_NEW WHERE opr_id = ${DatabaseUtils.sqlEscapeString(partId)}AND " +
                    "opr_obj_code = ${DatabaseUtils.sqlEscapeString(objCode)}"
            db.rawQuery(selectQuery, null)?.use { cursor ->
                return cursor.moveToFirst() && cursor.count != 0
            }
            return true
        }

        /**
         * Gets the object parts for given objectcode
         */
        fun getObjectParts(db: SQLiteDatabase, uOrm: MicroOrm, objectCode: String?): List<ObjectPart>? {
            // Returns null, not an empty list, when the object has no parts.
            val selectQuery = "SELECT * FROM OBJECT_PARTS_NEW WHERE opr_obj_code = ${DatabaseUtils.sqlEscapeString(objectCode)}"
            db.rawQuery(selectQuery, null)?.use { cursor ->
                cursor.moveToFirst()
                if (cursor.count > 0) {

                    // moveToFirst has already positioned the cursor on a row because count > 0, so
                    // the loop maps the current row before advancing. Sizing the list from count
                    // avoids regrowth while rows are added.
                    val objectParts: MutableList<ObjectPart> = ArrayList(cursor.count + 1)
                    while (true) {
                        objectParts.add(uOrm.fromCursor<ObjectPart>(cursor,ObjectPart::class.java))

                        if (!cursor.moveToNext()) {
                            break
                        }
                    }

                    return objectParts
                }
            }
            return null
        }

        /**
         * Collects worksheets that carry a server worksheetid and have not been shadow planned.
         * The customer address comes from a second query per worksheet.
         */
        fun getWorksheetIds(context: Context): List<WorksheetCheckChanged> {

            val list: MutableList<WorksheetCheckChanged> = ArrayList()
            val instance = getInstance(context)
            val db = instance?.readableDatabase ?: return list
            try {
                // Text comparison with = is case-sensitive under SQLite's default collation, so
                // each status is listed in both lowercase and capitalised form. Rows with a NULL
                // shadowplanned are excluded, because NULL != 1 is not true.
                val query = "SELECT _id, worksheetid, temporaryId, orderNr, administration, workDate, workTime, workEndDate, workEndTime, shadowWorkDate, " +
                    "shadowWorkTime, shadowWorkEndDate, shadowWorkEndTime " +
                    "FROM  WORKSHEETS WHERE worksheetid IS NOT NULL AND worksheetid !='' and (status = 'klaargezet' or status = 'opgehaald' or status = 'bewaard' " +
                    "or status = 'Klaargezet' or status = 'Opgehaald' or status = 'Bewaard' " +
                    "or status = 'Nog te factureren' or status = 'Nog te verzenden') AND shadowplanned!= 1"

                db.rawQuery(query, null)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val worksheetCheckChanged = WorksheetCheckChanged()
                        worksheetCheckChanged.worksheet_id = cursor.getString(cursor.getColumnIndex("worksheetid"))
                        worksheetCheckChanged.tempId = cursor.getString(cursor.getColumnIndex("temporaryId"))
                        worksheetCheckChanged.orderNr = cursor.getString(cursor.getColumnIndex("orderNr"))
                        worksheetCheckChanged.customerid = cursor.getString(cursor.getColumnIndex("administration"))
                        worksheetCheckChanged.workDate = cursor.getString(cursor.getColumnIndex("workDate"))
                        worksheetCheckChanged.workTime =cursor.getString(cursor.getColumnIndex("workTime"))
                        worksheetCheckChanged.workEndDate = cursor.getString(cursor.getColumnIndex("workEndDate"))
                        worksheetCheckChanged.workEndTime = cursor.getString(cursor.getColumnIndex("workEndTime"))
                        worksheetCheckChanged.shadowWorkDate = cursor.getString(cursor.getColumnIndex("shadowWorkDate"))
                        worksheetCheckChanged.shadowWorkTime = cursor.getString(cursor.getColumnIndex("shadowWorkTime"))
                        worksheetCheckChanged.shadowWorkEndDate =cursor.getString(cursor.getColumnIndex("shadowWorkEndDate"))
                        worksheetCheckChanged.shadowWorkEndTime = cursor.getString(cursor.getColumnIndex("shadowWorkEndTime"))

                        // When several 'klant' rows exist for one worksheet, each overwrites the
                        // address fields, so the last row read wins.
                        db.rawQuery(
                            "SELECT * FROM WORKSHEET_KLANTEN WHERE worksheet_id = " +
                                    cursor.getString(cursor.getColumnIndex("_id")) + " AND klanttype = 'klant'", null
                        )?.use { customerCursor ->
                            while (customerCursor.moveToNext()) {
                                worksheetCheckChanged.customerStreet = customerCursor.getString(customerCursor.getColumnIndex("staat"))
                                worksheetCheckChanged.customerStreetNo = customerCursor.getString(customerCursor.getColumnIndex("straatnr"))
                                worksheetCheckChanged.customerCity = customerCursor.getString(customerCursor.getColumnIndex("plaats"))
                            }
                        }

                        list.add(worksheetCheckChanged)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return list
        }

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
        fun getShadowWorkorders(context: Context?): MutableList<Worksheet> {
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
                    val workObjectJson = cursor.getString(cursor.getColumnIndex("WorkObject"))
                    var json: JSONArray? = null
                    try {
                        json = JSONArray(workObjectJson)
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
                    val beginTimeText = cursor.getString(cursor.getColumnIndex("BeginTime"))
                    val endTimeText = cursor.getString(cursor.getColumnIndex("EndTime"))
                    try{
                        val beginTime : Date = format.parse(beginTimeText)
                        val endTime : Date = format.parse(endTimeText)
                        minutesTotal += getDateDiff(beginTime,endTime, TimeUnit.MINUTES).toInt()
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
                    val beginTimeText = cursor.getString(cursor.getColumnIndex("BeginTime"))
                    val endTimeText = cursor.getString(cursor.getColumnIndex("EndTime"))
                    try{
                        val beginTime : Date = format.parse(beginTimeText)
                        val endTime : Date = format.parse(endTimeText)
                        //Convert diff to minutes and add to total
                        minutesTotal += getDateDiff(beginTime,endTime, TimeUnit.MINUTES).toInt()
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

        // Stores a worksheet together with its customer, client, materials, hours, free fields,
        // images and documents. Returns the database id, or -1 when the work order already exists.
        fun WorksheetToDatabase(context: Context?, worksheet: Worksheet?): Int? {


            //region Check if a similair work order already exists and remove this one first

            worksheet?.let {
                // The replace step runs only for a non-empty worksheet_id. A non-numeric id makes
                // toInt throw, and any null date or time makes !! throw. Both are swallowed by the
                // catch below, so the old row is then left in place and no error reaches the
                // caller.
                if (!it.worksheet_id.isNullOrEmpty()) {
                    try {
                        val existingWorksheetDatabaseID: Int =
                            getWorksheetByIdStartEnd(
                                context,
                                it.worksheet_id?.toInt() ?: 0,
                                it.workDate!!,
                                it.workEndDate!!,
                                it.workTime!!,
                                it.workEndTime!!,
                                it.shadowWorkDate!!,
                                it.shadowWorkEndDate!!,
                                it.shadowWorkTime!!,
                                it.shadowWorkEndTime!!
                            )
                        if (existingWorksheetDatabaseID > 0) {
                            // The delete runs before the workorderExists check, so a matching
                            // sheet removed here is already gone when that check runs. The fresh
                            // insert replaces it rather than returning -1 because of it.
                            deleteCyrebex(context, existingWorksheetDatabaseID)
                        }
                    } catch (ex: Exception) {
                        //ignored
                    }
                }
            }
            //endregion
            //region Set the selected administration for further processing
            if (worksheet?.customerid != null) {
                // An empty customerid leaves the active administration unchanged.
                if (worksheet.customerid != "") {
                    // Writes the shared activeAdministration only when it differs. Any later code
                    // in the app that reads it sees this worksheet's administration.
                    if (MainActivity.helper.activeAdministration != worksheet.customerid.toString()) {
                        MainActivity.helper.activeAdministration = worksheet.customerid.toString()
                    }
                }
            }
            //endregion

            if (!workorderExists(context, worksheet)) {
                // All inserts below go through this one handle. When it is null, every execSQL and
                // insert is skipped without an error.
                val dbHelper: DatabaseHelper? = getInstance(context)
                val db: SQLiteDatabase? = dbHelper?.readableDatabase
                var databaseID: String? = null
                // A null worksheet that gets this far throws here, because every insert below
                // needs it.
                if (worksheet!!.databaseId != null) {
                    if (worksheet.databaseId!!.isNotEmpty()) {
                        databaseID = worksheet.databaseId.toString()
                    }
                }
                // The bare text NULL is the marker for "let SQLite assign _id". It is placed in
                // the statement unquoted, while a real id goes through sqlEscapeString. For
                // example, databaseId "12" gives values ('12', ...) and later worksheetID 12. A
                // null or empty databaseId gives values (NULL, ...) and the id is then read back
                // from the table.
                if (databaseID.isNullOrEmpty()) {
                    databaseID = "NULL"
                }

                // Column list for the main worksheet row. The value list starts on the same
                // expression and continues line by line below.
                var cyrebex =
                    "INSERT INTO WORKSHEETS (_id, worksheetid, temporaryId, changeEmployeeNr, receivers, orderNr, projectNr, worksheetOwner, workDate, workTime, externProjectNr, jobNr, typeOfWork, " +
                            "workDescription, paymentMethod, creationDate, workcompleted, status, signature," +
                            "WORKSHEET_EMAIL_ZELF ,WORKSHEET_EMAIL_BEDRIJF,WORKSHEET_FORM,workorderno,InternalWorkDescription,WorkStatus,WorkObject,WorkResources,changed,workEndDate,workEndTime,shortWorkDescription " +
                            ",comment " +
                            ",errorCode " +
                            ",errorMessage " +
                            ",solutionCode " +
                            ",solutionMessage " +
                            ",roundingAmount " +
                            ",minimumHours " +
                            ",priorityCode " +
                            ",priorityMessage " +
                            ",adr_code " +
                            ",signature_person " +
                            ",shadowplanned " +
                            ",checkEmailCompany " +
                            ",checkEmailSelf " +
                            ",checkEmailCustomer " +
                            ",checkEmailClient " +
                            ",cpn_code " +
                            ",currentStep" +
                            ",pickupPlanning" +
                            ",extraEmail" +
                            ",formChanged" +
                            ",fileChanged" +
                            ",imagesChanged" +
                            ",administration" +
                            ",shadowWorkDate" +
                            ",shadowWorkTime" +
                            ",shadowWorkEndDate" +
                            ",shadowWorkEndTime" +
                            ",mutationDate" +
                            ") values (" + (if (databaseID == "NULL") databaseID else DatabaseUtils.sqlEscapeString(databaseID)) + ", " + DatabaseUtils.sqlEscapeString("${worksheet.worksheet_id}") + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.temporaryId
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.getChangedEmployee()) + ", " + DatabaseUtils.sqlEscapeString(
                        Gson().toJson(worksheet.recievers)
                    ) + ", "
                // Values are appended one by one in exactly the order of the column list above.
                // Adding, removing or moving a column means changing the matching value at the
                // same position, or every later value lands in the wrong column. sqlEscapeString
                // wraps each value in single quotes and doubles any quote inside, so it's becomes
                // 'it''s'.
                var value: String = DatabaseUtils.sqlEscapeString(worksheet.orderNr)
                cyrebex += "$value, "
                value = DatabaseUtils.sqlEscapeString(worksheet.projectNr)
                cyrebex += "$value, "
                value = DatabaseUtils.sqlEscapeString(worksheet.worksheetOwner)
                cyrebex += "$value, "
                value = DatabaseUtils.sqlEscapeString(worksheet.workDate)
                cyrebex += "$value, "
                value = DatabaseUtils.sqlEscapeString(worksheet.workTime)
                cyrebex += "$value, "
                value = DatabaseUtils.sqlEscapeString(worksheet.externProjectNr)
                cyrebex += "$value, "
                value = DatabaseUtils.sqlEscapeString(worksheet.jobNr)
                cyrebex += "$value, "
                value = DatabaseUtils.sqlEscapeString(worksheet.typeOfWork)
                cyrebex += "$value, "
                value = DatabaseUtils.sqlEscapeString(worksheet.workDescription)
                cyrebex += "$value, "
                value = DatabaseUtils.sqlEscapeString(worksheet.paymentMethod)
                cyrebex += "$value, "
                value = DatabaseUtils.sqlEscapeString(worksheet.creationDate)
                cyrebex += "$value, "
                value = DatabaseUtils.sqlEscapeString(worksheet.isWerkCompleet)
                cyrebex += "$value, "
                value = DatabaseUtils.sqlEscapeString(worksheet.status)
                cyrebex += "$value, "
                // The string template turns a null signature into the four-letter text null. That
                // text is stored in place of an SQL NULL, so readers of this column see "null" as
                // a value.
                value = DatabaseUtils.sqlEscapeString("${worksheet.signature}")
                cyrebex += "$value, "
                value = DatabaseUtils.sqlEscapeString(worksheet.WORKSHEET_EMAIL_ZELF)
                cyrebex += "$value, "
                value = DatabaseUtils.sqlEscapeString(worksheet.WORKSHEET_EMAIL_BEDRIJF?:"")
                cyrebex += "$value, "
                // Gson turns a null WORKSHEET_FORM into the JSON text null. The column then holds
                // that text, not an SQL NULL. The same applies to receivers, workObjects and
                // workResources.
                value = DatabaseUtils.sqlEscapeString(Gson().toJson(worksheet.WORKSHEET_FORM))
                cyrebex += "$value , "
                value = DatabaseUtils.sqlEscapeString(worksheet.workorderNo)
                cyrebex += "$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.internalWorkdescription)
                cyrebex += " , $value "
                value = DatabaseUtils.sqlEscapeString(worksheet.workStatus)
                cyrebex += " , $value "
                value = DatabaseUtils.sqlEscapeString(Gson().toJson(worksheet.workObjects))
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(Gson().toJson(worksheet.workResources))
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.isChangedNumeric)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.workEndDate)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.workEndTime)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.shortWorkDescription)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.comment)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.errorCode)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.errorMessage)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.solutionCode)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.solutionMessage)
                cyrebex += ",$value "
                // roundingAmount and minimumHours are put in the statement unquoted, unlike the
                // escaped text values. For example, 0.25 becomes ",0.25 " and a null becomes
                // ",null ", which SQLite reads as the NULL keyword. currentStep further down is
                // handled the same way.
                cyrebex += ",${worksheet.roundingAmount} "
                cyrebex += ",${worksheet.minimumHours} "
                value = DatabaseUtils.sqlEscapeString(worksheet.priorityCode)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.priorityMessage)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.adrCode)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.signatureContactperson)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.shadowOrder)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.emailCompanyChecked)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.emailSelfChecked)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.emailCustomerChecked)
                cyrebex += ",$value "
                value = DatabaseUtils.sqlEscapeString(worksheet.emailClientChecked)
                cyrebex += ", $value "
                value = DatabaseUtils.sqlEscapeString(worksheet.cpnCode)
                cyrebex += ", $value "
                cyrebex += ", ${worksheet.currentStep} "
                value = DatabaseUtils.sqlEscapeString(worksheet.pickupPlanning)
                cyrebex += ", $value "
                value = DatabaseUtils.sqlEscapeString(worksheet.extraEmail)
                cyrebex += ", $value "
                value = DatabaseUtils.sqlEscapeString(worksheet.isFormChangedNumeric)
                cyrebex += ", $value "
                value = DatabaseUtils.sqlEscapeString(worksheet.isFileChangedNumeric)
                cyrebex += ", $value "
                value = DatabaseUtils.sqlEscapeString(worksheet.isImageChangedNumeric)
                cyrebex += ", $value "
                value = DatabaseUtils.sqlEscapeString(worksheet.customerid)
                cyrebex += ", $value "
                value = DatabaseUtils.sqlEscapeString(worksheet.shadowWorkDate)
                cyrebex += ", $value "
                value = DatabaseUtils.sqlEscapeString(worksheet.shadowWorkTime)
                cyrebex += ", $value "
                value = DatabaseUtils.sqlEscapeString(worksheet.shadowWorkEndDate)
                cyrebex += ", $value "
                value = DatabaseUtils.sqlEscapeString(worksheet.shadowWorkEndTime)
                cyrebex += ", $value "
                value = DatabaseUtils.sqlEscapeString(worksheet.mutationDate)
                cyrebex += ", $value "
                cyrebex += ")"
                // Each execSQL applies on its own. If a later insert throws, the rows already
                // written for this worksheet stay in the database.
                db?.execSQL(cyrebex)
                var worksheetID: Int? = null
                // worksheetID stays null when db is null, because then no cursor is opened.
                if (databaseID == "NULL") {
                    // With no caller-supplied id, the new row's id is read back as the highest _id
                    // in WORKSHEETS. That only matches the row just inserted if nothing else
                    // inserts into WORKSHEETS between the execSQL above and this query.
                    val cursor = db?.rawQuery("SELECT Max(_id) FROM WORKSHEETS", null)
                    cursor?.use {
                        it.moveToFirst()
                        worksheetID = it.getInt(0)
                    }
                } else {
                    // A caller-supplied id is reused as the returned worksheet id and as the key
                    // for every child row below.
                    worksheetID = databaseID.toInt()
                }





                //Customer
                if (worksheet.klant != null) {
                    // The klant row is written only when an id was obtained. The fallback branch
                    // and the rows after it insert regardless and carry whatever worksheetID
                    // holds.
                    if (worksheetID != null) {
                        var customer =
                            "INSERT INTO WORKSHEET_KLANTEN (worksheet_id, naam, debtorno, staat , straatnr, postcode, plaats, telefoon, email, mailto, opmerking, contactpersoon, klanttype, latitude, longitude) " +
                                    "values ('" + worksheetID + "', " + DatabaseUtils.sqlEscapeString(
                                worksheet.klant?.name ?: ""
                            ) + ", " + DatabaseUtils.sqlEscapeString(
                                worksheet.klant?.debtorno ?: ""
                            ) + ", " + DatabaseUtils.sqlEscapeString(
                                worksheet.klant?.street
                            ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.klant?.streetno) + ", " + DatabaseUtils.sqlEscapeString(
                                worksheet.klant?.zip
                            ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.klant?.city) + ", " + DatabaseUtils.sqlEscapeString(
                                worksheet.klant?.phone
                            ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.klant?.email) + ", " + DatabaseUtils.sqlEscapeString(
                                worksheet.klant?.werkbonmailto
                            ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.klant?.extra) + ", "

                        // klanttype 'klant' marks this row as the customer. The client row below
                        // uses 'opdrachtgever' in the same table, so readers tell the two apart by
                        // this column alone.
                        customer += DatabaseUtils.sqlEscapeString(worksheet.klant?.contact) + ", 'klant', " + DatabaseUtils.sqlEscapeString(
                            worksheet.klant?.latitude
                        ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.klant?.longitude) + ")"
                        db?.execSQL(customer)
                    }
                } else {
                    // Without a klant object, the customer row is built from the flat customer
                    // fields, each passed through filterString. customerEmail fills both the email
                    // and the mailto columns.
                    var customer =
                        "INSERT INTO WORKSHEET_KLANTEN (worksheet_id, naam, debtorno, staat , straatnr, postcode, plaats, telefoon, email, mailto, opmerking, contactpersoon, klanttype, latitude, longitude) " +
                                "values ('" + worksheetID + "', " + DatabaseUtils.sqlEscapeString(
                            filterString(
                                worksheet.customerName
                            )
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            filterString(
                                worksheet.customerDebtorNr
                            )
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            filterString(
                                worksheet.customerStreet
                            )
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            filterString(
                                worksheet.customerStreetNo
                            )
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            filterString(
                                worksheet.customerZIP
                            )
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            filterString(
                                worksheet.customerCity
                            )
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            filterString(
                                worksheet.customerPhone
                            )
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            filterString(worksheet.customerEmail)
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            filterString(worksheet.customerEmail)
                        ) + ", "
                    customer += DatabaseUtils.sqlEscapeString(
                        filterString(worksheet.customerRemark)
                    ) + ", " + DatabaseUtils.sqlEscapeString(
                        filterString(worksheet.customerContactPerson)
                    ) + ", 'klant', " + DatabaseUtils.sqlEscapeString(
                        filterString(worksheet.customerLatitude)
                    ) + ", " + DatabaseUtils.sqlEscapeString(
                        filterString(worksheet.customerLongitude)
                    ) + ")"
                    db?.execSQL(customer)
                }
                // Every save writes a client row. It comes either from the opdrachtgever object or
                // from the invoice fields, and it shares the worksheet id with the customer row.
                if (worksheet.opdrachtgever != null) {
                    var customer =
                        "INSERT INTO WORKSHEET_KLANTEN (worksheet_id, naam, debtorno, staat , straatnr, postcode, plaats, telefoon, email, mailto, opmerking, contactpersoon, klanttype, latitude, longitude) " +
                                "values ('" + worksheetID + "', " + DatabaseUtils.sqlEscapeString(
                            worksheet.opdrachtgever?.name
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.opdrachtgever?.debtorno
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.opdrachtgever?.street
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.opdrachtgever?.streetno
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.opdrachtgever?.zip
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.opdrachtgever?.city
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.opdrachtgever?.phone
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.opdrachtgever?.email
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.opdrachtgever?.werkbonmailto
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.opdrachtgever?.extra
                        ) + ", "
                    customer += DatabaseUtils.sqlEscapeString(worksheet.opdrachtgever?.contact) + ", 'opdrachtgever', " + DatabaseUtils.sqlEscapeString(
                        worksheet.opdrachtgever?.latitude
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.opdrachtgever?.longitude) + ")"
                    db?.execSQL(customer)
                } else {
                    // The fallback client row takes its fields from the invoice variants.
                    // customerEmailInvoice fills both email and mailto. Latitude and longitude
                    // come from the customer fields, so both rows hold the same coordinates.
                    var customer =
                        "INSERT INTO WORKSHEET_KLANTEN (worksheet_id, naam, debtorno, staat , straatnr, postcode, plaats, telefoon, email, mailto, opmerking, contactpersoon, klanttype, latitude, longitude) " +
                                "values ('" + worksheetID + "', " + DatabaseUtils.sqlEscapeString(
                            worksheet.customerNameInvoice
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.customerDebtorNrInvoice
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.customerStreetInvoice
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.customerStreetNoInvoice
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.customerZIPInvoice
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.customerCityInvoice
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.customerPhoneInvoice
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.customerEmailInvoice
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.customerEmailInvoice
                        ) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.customerRemarkInvoice
                        ) + ", "
                    customer += DatabaseUtils.sqlEscapeString(
                        worksheet.customerContactPersonInvoice
                    ) + ", 'opdrachtgever', " + DatabaseUtils.sqlEscapeString(
                        worksheet.customerLatitude
                    ) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.customerLongitude
                    ) + ")"
                    db?.execSQL(customer)
                }

                //Materials
                for (material in worksheet.materials) {
                        var materialInsertStatement =
                            "INSERT INTO WORKSHEET_MATERIALEN (worksheet_id, code, rowId, omschrijving,aantal , prijsstuk,orignalPrice,unit" +
                                    ",type" +
                                    ",warehousecode" +
                                    ",note" +
                                    ",isInternal" +
                                    ",visibilityIndication" +
                                    ",isBillable" +
                                    ",isNote" +
                                    ",materialOrder" +
                                    ",freefield1" +
                                    ",freefield2" +
                                    ",freefield3" +
                                    ",freefield4" +
                                    ",freefield5" +
                                    ",object_code" +
                                    ",external_code)" +
                                    " values ('" + worksheetID + "', " + DatabaseUtils.sqlEscapeString(
                                material.code
                            ) + ", " + DatabaseUtils.sqlEscapeString(material.rowId ?: "") + ", " + DatabaseUtils.sqlEscapeString(
                                material.omschrijving
                            ) + ", " + DatabaseUtils.sqlEscapeString("${material.aantal}") + ", " + DatabaseUtils.sqlEscapeString("${material.prijsstuk}") + ", " + DatabaseUtils.sqlEscapeString("${material.materialOriginalPrice}") + ", " +
                                    DatabaseUtils.sqlEscapeString(
                                        material.unit
                                    )
                            materialInsertStatement += ", "
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.materialType ?: ""
                            )
                            materialInsertStatement += ", "
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.materialWarehouseCode ?: ""
                            )
                            materialInsertStatement += ", "
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.materialNote ?: ""
                            )
                            materialInsertStatement += ", "
                            // The flag columns default to the text "0" and the text columns to an
                            // empty string, so a missing value is never stored as NULL.
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.isInternal ?: "0"
                            )
                            materialInsertStatement += ", "
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.materialVisibilityIndication ?: "0"
                            )
                            materialInsertStatement += ", "
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.materialsBillableIndication ?: "0"
                            )
                            materialInsertStatement += ", "
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.materialsNoteIndication ?: "0"
                            )
                            materialInsertStatement += ", "
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.materialOrderIndication ?: "0"
                            )
                            materialInsertStatement += ", "
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.materialFreeField1 ?: ""
                            )
                            materialInsertStatement += ", "
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.materialFreeField2 ?: ""
                            )
                            materialInsertStatement += ", "
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.materialFreeField3 ?: ""
                            )
                            materialInsertStatement += ", "
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.materialFreeField4 ?: ""
                            )
                            materialInsertStatement += ", "
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.materialFreeField5 ?: ""
                            )
                            materialInsertStatement += ", "
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.materialObjCode ?: ""
                            )
                            materialInsertStatement += ", "
                            materialInsertStatement += DatabaseUtils.sqlEscapeString(
                                material.materialExternalId ?: ""
                            )
                            materialInsertStatement += " )"
                            db?.execSQL(materialInsertStatement)
                            var rowId = 0
                            // Reads the whole table and takes column 0 of its last row as the new
                            // material's id. This assumes column 0 holds the row id and the row
                            // just inserted comes back last. If the table returns no rows, rowId
                            // stays 0 and that 0 is what the material and its free fields receive.
                            val cursor = db?.rawQuery("SELECT  * FROM WORKSHEET_MATERIALEN", null)
                            cursor?.use { c ->
                                if (c.moveToLast()) {
                                    rowId = c.getInt(0)
                                }
                            }
                            // Writes the stored row id back onto the caller's material object, so
                            // this method changes its input.
                            material.tableId = "$rowId"
                            // Material free fields are keyed by the worksheet id and the row id
                            // read above. A wrong rowId attaches them to a different material row.
                            if (material.freeFields != null && db != null) {

                                addMaterialFreefields(
                                    db,
                                    worksheetID.toString(),
                                    rowId.toString(),
                                    material.freeFields!!
                                )
                            }
                        }

                //Time registrations
                val addedHoursList = ArrayList<UrenListItem>()
                // An empty hour list writes no WORKSHEET_UREN rows and skips the duplicate checks
                // entirely.
                if (worksheet.uren.isNotEmpty()) {
                    for (u in worksheet.uren) {

                        // Travel distance is stored only for checked hour lines. Unchecked lines
                        // store an empty string.
                        val reisTime =
                            if (u.isChecked) u.distanceInKm else ""
                        //remove possible duplicate record
                        if (!hourItemExist(u, addedHoursList)) {
                            // For a worksheet that already has a database id, each hour line is
                            // also checked against the stored hours, so re-saving does not
                            // duplicate them. For a new worksheet only the in-call list is
                            // checked.
                            if (worksheet.databaseId != null) {
                                if (!checkHourExisted(context, u, worksheet.databaseId!!)) {
                                    var hours =
                                        "INSERT INTO WORKSHEET_UREN (worksheet_id, rowId, BeginTime, TotalTime, WorkRemark, WorkDate, EndTime, ReisTijd, employeenr,hourtype,pauze,visible,billable,objectCode) values ('" + worksheetID + "', " + DatabaseUtils.sqlEscapeString("${u.rowId}") + ", " + DatabaseUtils.sqlEscapeString("${u.beginCalField}") + ", " + DatabaseUtils.sqlEscapeString("${u.totaal}") + ", " + DatabaseUtils.sqlEscapeString(
                                            u.opmerking
                                        ) + ", " + DatabaseUtils.sqlEscapeString("${u.datumCalField}") + ", " + DatabaseUtils.sqlEscapeString("${u.eindCalField}") + ", " + DatabaseUtils.sqlEscapeString("${reisTime}") + "," + DatabaseUtils.sqlEscapeString(
                                            u.employeeNr
                                        ) + "," + DatabaseUtils.sqlEscapeString(
                                            u.code
                                        ) + ", " + DatabaseUtils.sqlEscapeString(u.breakTime) + ", " + DatabaseUtils.sqlEscapeString(
                                            if (u.visible == null) "" else u.visible
                                        ) + ", " + DatabaseUtils.sqlEscapeString(
                                            if (u.billable == null) "" else u.billable
                                        ) + ", " + DatabaseUtils.sqlEscapeString(
                                            u.objCode
                                        ) + ")"
                                    db?.execSQL(hours)

                                    Log.d(
                                        "EditHourDB",
                                        "id: " + worksheetID + " RowId: " + u.rowId
                                                + " WorkDate: " + u.datumCalField
                                                + " StartDate: " + u.beginCalField
                                                + " EndDate: " + u.eindCalField
                                    )
                                    // Only inserted lines join the list. A line skipped as already
                                    // stored does not block a later identical line in this call
                                    // from the in-database check.
                                    addedHoursList.add(u)
                                }
                            } else {
                                var hours =
                                    "INSERT INTO WORKSHEET_UREN (worksheet_id, rowId, BeginTime, TotalTime, WorkRemark, WorkDate, EndTime, ReisTijd, employeenr,hourtype,pauze,visible,billable,objectCode) values ('" + worksheetID + "', " + DatabaseUtils.sqlEscapeString("${u.rowId}") + ", " + DatabaseUtils.sqlEscapeString("${u.beginCalField}") + ", " + DatabaseUtils.sqlEscapeString("${u.totaal}") + ", " + DatabaseUtils.sqlEscapeString(
                                        u.opmerking
                                    ) + ", " + DatabaseUtils.sqlEscapeString("${u.datumCalField}") + ", " + DatabaseUtils.sqlEscapeString("${u.eindCalField}") + ", " + DatabaseUtils.sqlEscapeString("${reisTime}") + "," + DatabaseUtils.sqlEscapeString(
                                        u.employeeNr
                                    ) + "," + DatabaseUtils.sqlEscapeString(
                                        u.code
                                    ) + ", " + DatabaseUtils.sqlEscapeString(u.breakTime) + ", " + DatabaseUtils.sqlEscapeString(
                                        if (u.visible == null) "" else u.visible
                                    ) + ", " + DatabaseUtils.sqlEscapeString(
                                        if (u.billable == null) "" else u.billable
                                    ) + ", " + DatabaseUtils.sqlEscapeString(
                                        u.objCode
                                    ) + ")"
                                db?.execSQL(hours)
                                // Same insert as above, without the stored-hours check.
                                addedHoursList.add(u)
                            }
                        }
                    }
                }

                //Free fields
                if (worksheet.freeFields != null) {
                    // One row holds all fifty free fields of the worksheet. val_value_n must stay
                    // in the same position as freefieldn.
                    var freefields =
                        "INSERT INTO WORKSHEET_FREEFIELDS (worksheet_id, freefield1, freefield2, freefield3, freefield4, freefield5, freefield6, freefield7, freefield8, freefield9, freefield10" +
                                ", freefield11, freefield12, freefield13, freefield14, freefield15, freefield16, freefield17, freefield18, freefield19, freefield20" +
                                ", freefield21, freefield22, freefield23, freefield24, freefield25, freefield26, freefield27, freefield28, freefield29, freefield30" +
                                ", freefield31, freefield32, freefield33, freefield34, freefield35, freefield36, freefield37, freefield38, freefield39, freefield40" +
                                ", freefield41, freefield42, freefield43, freefield44, freefield45, freefield46, freefield47, freefield48, freefield49, freefield50) " +
                                "values ('" + worksheetID + "', " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_1) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.freeFields?.val_value_2
                        ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_3) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.freeFields?.val_value_4
                        ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_5) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.freeFields?.val_value_6
                        ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_7) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.freeFields?.val_value_8
                        ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_9) + ", " + DatabaseUtils.sqlEscapeString(
                            worksheet.freeFields?.val_value_10
                        ) + ", "
                    // Continues with values 11 to 20, in the same order as their columns.
                    freefields += DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_11) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_12
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_13) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_14
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_15) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_16
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_17) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_18
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_19) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_20
                    ) + ", "
                    freefields += DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_21) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_22
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_23) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_24
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_25) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_26
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_27) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_28
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_29) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_30
                    ) + ", "
                    freefields += DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_31) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_32
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_33) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_34
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_35) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_36
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_37) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_38
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_39) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_40
                    ) + ", "
                    freefields += DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_41) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_42
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_43) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_44
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_45) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_46
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_47) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_48
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.freeFields?.val_value_49) + ", " + DatabaseUtils.sqlEscapeString(
                        worksheet.freeFields?.val_value_50
                    ) + ")"
                    db?.execSQL(freefields)
                }

                //Images
                for (image in worksheet.images) {
                        // This table is keyed by a column spelled woksheet_id, so queries on it
                        // must use that name.
                        val images =
                            "INSERT INTO WORKSHEET_IMAGES (woksheet_id, image, image_thumb, image_nummer, image_title, image_url, row_id) values ('" + worksheetID + "', " + DatabaseUtils.sqlEscapeString(
                                image.image
                            ) + ", " + DatabaseUtils.sqlEscapeString("${image.thumb}") + ", " + DatabaseUtils.sqlEscapeString("${image.positie}") + ", " + DatabaseUtils.sqlEscapeString(
                                image.title
                            ) + ", " + DatabaseUtils.sqlEscapeString(
                                image.url
                            ) + ", " + (image.rowId?.toString()?.let { DatabaseUtils.sqlEscapeString(it) } ?: "NULL") + ")"
                        db?.execSQL(images)
                    }

                //Documents
                for (document in worksheet.documents) {
                        // One WORKSHEET_DOCUMENTS row per document, holding its visibility, url,
                        // uri, base64 data and name.
                        val data = document.data
                        val visibility = document.visibility
                        val url = document.url
                        val uri = document.uri.toString()
                        val name = document.name
                        // Documents go through ContentValues and insert, which bind values instead
                        // of building SQL text, so the base64 data needs no escaping. insert
                        // returns -1 on failure without throwing, and that result is not checked.
                        val values = ContentValues()
                        // A null worksheetID is stored as NULL here, not as text.
                        values.put("worksheet_id", worksheetID)
                        values.put("visibility", visibility)
                        values.put("url", url)
                        values.put("uri", uri)
                        values.put("data64", data)
                        values.put("name", name)
                        db?.insert("WORKSHEET_DOCUMENTS", null, values)
                }
                Log.d("Hallo!", "WORKSHEET SAVED")
                // Can be null when no database handle was available. Callers must treat null
                // separately from -1.
                return worksheetID
            }
            Log.d("Hallo!", "WORKSHEET SAVED 2")
            // Reached only when workorderExists reports the sheet as present after the replace
            // step above.
            return -1
        }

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
            var exists = false
            Log.d("Uur bestaat", "Check")
            // The loop does not stop at the first match. The result is true if any entry matches.
            for (addedHour in addedHours) {
                if (addedHour.beginCalField == uur.beginCalField
                    && addedHour.totaal == uur.totaal
                    && addedHour.opmerking == uur.opmerking
                    && addedHour.datumCalField == uur.datumCalField
                    && addedHour.eindCalField == uur.eindCalField
                    && addedHour.distanceInKm == uur.distanceInKm
                    && addedHour.employeeNr == uur.employeeNr
                    && addedHour.code == uur.code
                    && addedHour.breakTime == uur.breakTime
                    && addedHour.objCode == uur.objCode
                    && addedHour.totaal == uur.totaal
                    ) {
                    Log.d("Uur bestaat", "wel!")
                    exists = true
                }
            }
            return exists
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

        /**
         * Returns null when no worksheet row has this _id. Otherwise it returns a worksheet filled
         * from WORKSHEETS plus its clients, materials, images, hours, free fields and documents.
         */
        fun DatabaseToWorksheet(context: Context?, id: Int): Worksheet ? {
                val worksheet = Worksheet()
                val instance = getInstance(context)
                val db = instance?.readableDatabase
                val worksheetsCode = "SELECT * FROM WORKSHEETS WHERE _id = $id"
                val worksheetCursor = db?.rawQuery(worksheetsCode, null)  //Zoekt cyrebex uit Android database
                var worksheetFilled = false
                // The return null inside use is a non-local return from the inline block, so the
                // cursor is still closed before the function exits.
                worksheetCursor?.use { cursor ->
                    while (cursor.moveToNext()) {
                        worksheetFilled = true
                        worksheet.databaseId = cursor.getString(cursor.getColumnIndex("_id"))
                        worksheet.worksheet_id = cursor.getString(cursor.getColumnIndex("worksheetid"))
                        worksheet.temporaryId = cursor.getString(cursor.getColumnIndex("temporaryId"))
                        worksheet.changedEmployee = cursor.getString(cursor.getColumnIndex("changeEmployeeNr"))
                        worksheet.orderNr =		cursor.getString(cursor.getColumnIndex("orderNr"))
                        worksheet.workorderNo =			cursor.getString(cursor.getColumnIndex("workorderno"))
                        worksheet.customerid =			cursor.getString(cursor.getColumnIndex("administration"))
                        worksheet.projectNr =		cursor.getString(cursor.getColumnIndex("projectNr"))
                        worksheet.externProjectNr =	cursor.getString(cursor.getColumnIndex("externProjectNr"))
                        worksheet.workDate =		cursor.getString(cursor.getColumnIndex("workDate"))
                        worksheet.workTime =		cursor.getString(cursor.getColumnIndex("workTime"))
                        worksheet.jobNr =			cursor.getString(cursor.getColumnIndex("jobNr"))
                        worksheet.typeOfWork =		cursor.getString(cursor.getColumnIndex("typeOfWork"))
                        worksheet.workDescription =	cursor.getString(cursor.getColumnIndex("workDescription"))
                        worksheet.paymentMethod =	cursor.getString(cursor.getColumnIndex("paymentMethod"))
                        worksheet.isWorkcompleted = (cursor.getString(cursor.getColumnIndex("workcompleted")) == "JA")
                        worksheet.creationDate =	cursor.getString(cursor.getColumnIndex("creationDate"))
                        worksheet.status =	cursor.getString(cursor.getColumnIndex("status"))
                        worksheet.signature =	cursor.getString(cursor.getColumnIndex("signature"))
                        worksheet.internalWorkdescription =	cursor.getString(cursor.getColumnIndex("InternalWorkDescription"))
                        worksheet.workStatus =	cursor.getString(cursor.getColumnIndex("WorkStatus"))
                        worksheet.shortWorkDescription = cursor.getString(cursor.getColumnIndex("shortWorkDescription"))
                        worksheet.comment = cursor.getString(cursor.getColumnIndex("comment"))
                        worksheet.errorCode = cursor.getString(cursor.getColumnIndex("errorCode"))
                        worksheet.errorMessage = cursor.getString(cursor.getColumnIndex("errorMessage"))
                        worksheet.solutionCode = cursor.getString(cursor.getColumnIndex("solutionCode"))
                        worksheet.solutionMessage = cursor.getString(cursor.getColumnIndex("solutionMessage"))
                        worksheet.roundingAmount = cursor.getDouble(cursor.getColumnIndex("roundingAmount"))
                        worksheet.minimumHours = cursor.getDouble(cursor.getColumnIndex("minimumHours"))
                        worksheet.priorityCode = cursor.getString(cursor.getColumnIndex("priorityCode"))
                        worksheet.priorityMessage = cursor.getString(cursor.getColumnIndex("priorityMessage"))
                        worksheet.adrCode =	cursor.getString(cursor.getColumnIndex("adr_code"))
                        worksheet.cpnCode =		cursor.getString(cursor.getColumnIndex("cpn_code"))
                        worksheet.signatureContactperson =		cursor.getString(cursor.getColumnIndex("signature_person"))
                        worksheet.shadowOrder =		cursor.getString(cursor.getColumnIndex("shadowplanned"))
                        worksheet.emailClientChecked = cursor.getString(cursor.getColumnIndex("checkEmailClient"))
                        worksheet.emailCompanyChecked = cursor.getString(cursor.getColumnIndex("checkEmailCompany"))
                        worksheet.emailCustomerChecked = cursor.getString(cursor.getColumnIndex("checkEmailCustomer"))
                        worksheet.emailSelfChecked = cursor.getString(cursor.getColumnIndex("checkEmailSelf"))
                        worksheet.worksheetOwner  = cursor.getString(cursor.getColumnIndex("worksheetOwner"))
                        worksheet.currentStep		= cursor.getInt(cursor.getColumnIndex("currentStep"))
                        worksheet.mutationDate		= cursor.getString(cursor.getColumnIndex("mutationDate"))
                        worksheet.pickupPlanning		= cursor.getString(cursor.getColumnIndex("pickupPlanning"))
                        worksheet.extraEmail = cursor.getString(cursor.getColumnIndex("extraEmail"))
                        // The same string list type is used for both WorkObject and WorkResources. A
                        // malformed or missing JSON value leaves the field at its default.
                        val type = DatabaseToWorksheetStringListTypeToken().type
                        try {
                            worksheet.workObjects = Gson().fromJson(cursor.getString(cursor.getColumnIndex("WorkObject")), type)
                        } catch (ignored: Exception) {
                        }

                        try{
                            val receivertype = DatabaseToWorksheetSendToTypeToken().type
                            worksheet.recievers = Gson().fromJson(cursor.getString(cursor.getColumnIndex("receivers")), receivertype)

                        }
                        catch (ignored : Exception)
                        {}

                        worksheet.changedEmployee = cursor.getString(cursor.getColumnIndex("changeEmployeeNr"))

                        try {
                            worksheet.workResources = Gson().fromJson(cursor.getString(cursor.getColumnIndex("WorkResources")), type)
                        } catch (ignored: java.lang.Exception) {
                        }
                        try {
                            worksheet.setWORKSHEET_EMAIL_ZELF(
                                cursor.getString(cursor.getColumnIndex("WORKSHEET_EMAIL_ZELF")))
                            worksheet.setWORKSHEET_EMAIL_BEDRIJF(
                                cursor.getString(cursor.getColumnIndex("WORKSHEET_EMAIL_BEDRIJF")))
                        } catch (ignored: java.lang.Exception) {
                        }

                            // WORKSHEET_FORM is parsed twice, first as a single CustomForm and
                            // then as a list. Whichever shape the stored JSON has, the matching
                            // parse adds its forms and the other one throws and is skipped. The
                            // value written by WorksheetToDatabase is the JSON of
                            // getWORKSHEET_FORM(), so array rows are read by the list parse and
                            // single-object rows by the first one.
                            val customFormType = DatabaseToWorksheetCustomFormTypeToken().type
                            try {
                                val customForm: CustomForm? = Gson().fromJson(
                                    cursor.getString(cursor.getColumnIndex("WORKSHEET_FORM")),
                                    customFormType
                                )
                                if (customForm != null) {
                                    worksheet.getWORKSHEET_FORM().add(customForm)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            try {
                                val customFormListType = DatabaseToWorksheetCustomFormListTypeToken().type
                                val customForms: List<CustomForm>? = Gson().fromJson(
                                    cursor.getString(cursor.getColumnIndex("WORKSHEET_FORM")),
                                    customFormListType
                                )
                                if (customForms != null && customForms.size > 0) {
                                    for (customForm in customForms) {
                                        worksheet.getWORKSHEET_FORM().add(customForm)
                                    }
                                }
                            } catch (ignored: java.lang.Exception) {
                            }

                        // Booleans put into ContentValues are stored as 1 or 0, so reading the
                        // column as text gives "1" for true; anything else, including null, reads
                        // as false.
                        try {
                            val changedInt = cursor.getString(cursor.getColumnIndex("changed"))
                            worksheet.changed = (changedInt == "1")
                        } catch (ignored: Exception) {
                        }
                        try {
                            val imagesChangedInt = cursor.getString(cursor.getColumnIndex("imagesChanged"))
                            worksheet.imagesChanged = (imagesChangedInt == "1")
                        } catch (ignored: Exception) {
                        }
                        try {
                            val formsChangedInt = cursor.getString(cursor.getColumnIndex("formChanged"))
                            worksheet.formsChanged = (formsChangedInt == "1")
                        } catch (ignored: Exception) {
                        }

                        try {
                            val documentsChangedInt = cursor.getString(cursor.getColumnIndex("fileChanged"))
                            worksheet.documentsChanged = (documentsChangedInt == "1")
                        } catch (ignored: Exception) {
                        }

                        worksheet.workEndDate = cursor.getString(cursor.getColumnIndex("workEndDate"))
                        worksheet.workEndTime = cursor.getString(cursor.getColumnIndex("workEndTime"))
                        worksheet.shadowWorkDate = cursor.getString(cursor.getColumnIndex("shadowWorkDate"))
                        worksheet.shadowWorkTime = cursor.getString(cursor.getColumnIndex("shadowWorkTime"))
                        worksheet.shadowWorkEndDate = cursor.getString(cursor.getColumnIndex("shadowWorkEndDate"))
                        worksheet.shadowWorkEndTime = cursor.getString(cursor.getColumnIndex("shadowWorkEndTime"))

                    }
                    // No WORKSHEETS row with this _id means no worksheet at all; child tables are
                    // not queried.
                    if (!worksheetFilled)
                        return null
                }

                // Clients are filtered on klanttype only, not on active. If several rows match,
                // the last one read is the one kept on the worksheet.
                val clientsCode = "SELECT * FROM WORKSHEET_KLANTEN WHERE worksheet_id = $id AND klanttype = 'klant'"
                val clientsCursor = db?.rawQuery(clientsCode, null)
                clientsCursor?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val klant = CustomerClient()
                        klant.name = cursor.getString(cursor.getColumnIndex("naam"))
                        klant.debtorno = cursor.getString(cursor.getColumnIndex("debtorno"))
                        klant.street = cursor.getString(cursor.getColumnIndex("staat"))
                        klant.streetno = cursor.getString(cursor.getColumnIndex("straatnr"))
                        klant.zip = cursor.getString(cursor.getColumnIndex("postcode"))
                        klant.city = cursor.getString(cursor.getColumnIndex("plaats"))
                        klant.phone = cursor.getString(cursor.getColumnIndex("telefoon"))
                        klant.email = cursor.getString(cursor.getColumnIndex("email"))
                        klant.werkbonmailto = cursor.getString(cursor.getColumnIndex("mailto"))
                        klant.extra = cursor.getString(cursor.getColumnIndex("opmerking"))
                        klant.contact = cursor.getString(cursor.getColumnIndex("contactpersoon"))
                        klant.latitude = cursor.getString(cursor.getColumnIndex("latitude"))
                        klant.longitude = cursor.getString(cursor.getColumnIndex("longitude"))
                        worksheet.klant = klant
                    }
                }

                val opdrachtgeverCode = "SELECT * FROM WORKSHEET_KLANTEN WHERE worksheet_id = $id AND klanttype = 'opdrachtgever'"
                val opdrachtgeverCursor = db?.rawQuery(opdrachtgeverCode, null)
                opdrachtgeverCursor?.use { cursor ->
                    try {
                        while (cursor.moveToNext()) {
                            val opdrachtgever = CustomerClient()
                            opdrachtgever.name = cursor.getString(cursor.getColumnIndex("naam"))
                            opdrachtgever.street = cursor.getString(cursor.getColumnIndex("staat"))
                            opdrachtgever.debtorno = cursor.getString(cursor.getColumnIndex("debtorno"))
                            opdrachtgever.streetno = cursor.getString(cursor.getColumnIndex("straatnr"))
                            opdrachtgever.zip = cursor.getString(cursor.getColumnIndex("postcode"))
                            opdrachtgever.city = cursor.getString(cursor.getColumnIndex("plaats"))
                            opdrachtgever.phone = cursor.getString(cursor.getColumnIndex("telefoon"))
                            opdrachtgever.email = cursor.getString(cursor.getColumnIndex("email"))
                            opdrachtgever.werkbonmailto = cursor.getString(cursor.getColumnIndex("mailto"))
                            opdrachtgever.extra = cursor.getString(cursor.getColumnIndex("opmerking"))
                            opdrachtgever.contact = cursor.getString(cursor.getColumnIndex("contactpersoon"))
                            opdrachtgever.latitude =
                                cursor.getString(cursor.getColumnIndex("latitude"))
                            opdrachtgever.longitude =
                                cursor.getString(cursor.getColumnIndex("longitude"))
                            worksheet.opdrachtgever = opdrachtgever
                        }
                    } catch (e: SQLiteBlobTooBigException) {
                        Toast.makeText(
                            context,
                            "De afbeelding die u gekozen heeft is te groot",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                val materialsCode = "SELECT * FROM WORKSHEET_MATERIALEN WHERE worksheet_id = $id"
                val materialsCursor = db?.rawQuery(materialsCode, null)
                materialsCursor?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val materialid = cursor.getString(cursor.getColumnIndex("_id"))
                        val materialcode = cursor.getString(cursor.getColumnIndex("code"))
                        val materialDescription = cursor.getString(cursor.getColumnIndex("omschrijving"))
                        val materialUnit = cursor.getString(cursor.getColumnIndex("unit"))
                        // Each material's free fields come from a separate lookup keyed on that
                        // material row's _id.
                        val materialFreeFields  = getMaterialFreefieldsByCode(context, cursor.getString(cursor.getColumnIndex("_id")))
                        val materialAmount = cursor.getDouble(cursor.getColumnIndex("aantal"))
                        val materialPrice = cursor.getDouble(cursor.getColumnIndex("prijsstuk"))
                        val originalPrice = cursor.getString(cursor.getColumnIndex("orignalPrice"))
                        val materialListItem = MaterialListItem(materialid, materialcode, materialDescription, materialAmount, materialPrice, materialUnit, materialFreeFields)
                        materialListItem.materialOriginalPrice = originalPrice
                        materialListItem.materialType = cursor.getString(cursor.getColumnIndex("type"))
                        materialListItem.materialWarehouseCode = cursor.getString(cursor.getColumnIndex("warehousecode"))
                        materialListItem.materialNote = cursor.getString(cursor.getColumnIndex("note"))
                        materialListItem.isInternal = cursor.getString(cursor.getColumnIndex("isInternal"))
                        materialListItem.materialVisibilityIndication = cursor.getString(cursor.getColumnIndex("visibilityIndication"))
                        materialListItem.materialsBillableIndication = cursor.getString(cursor.getColumnIndex("isBillable"))
                        materialListItem.materialsNoteIndication = cursor.getString(cursor.getColumnIndex("isNote"))
                        materialListItem.materialOrderIndication = cursor.getString(cursor.getColumnIndex("materialOrder"))
                        materialListItem.rowId = cursor.getString(cursor.getColumnIndex("rowId"))
                        materialListItem.materialFreeField1 = cursor.getString(cursor.getColumnIndex("freefield1"))
                        materialListItem.materialFreeField2 = cursor.getString(cursor.getColumnIndex("freefield2"))
                        materialListItem.materialFreeField3 = cursor.getString(cursor.getColumnIndex("freefield3"))
                        materialListItem.materialFreeField4 = cursor.getString(cursor.getColumnIndex("freefield4"))
                        materialListItem.materialFreeField5 = cursor.getString(cursor.getColumnIndex("freefield5"))
                        materialListItem.materialObjCode = cursor.getString(cursor.getColumnIndex("object_code"))
                        materialListItem.materialExternalId = cursor.getString(cursor.getColumnIndex("external_code"))

                        // Rows are appended in cursor order; no ORDER BY is given, so that order
                        // is whatever SQLite returns.
                        worksheet.materials.add(materialListItem)

                    }
                }

                val imagesCode = "SELECT * FROM WORKSHEET_IMAGES WHERE woksheet_id = " + id
                val imagesCursor = db?.rawQuery(imagesCode, null)
                imagesCursor?.use { cursor ->
                    try {
                        // moveToFirst before the do/while is what makes the first row get read;
                        // the count check skips the loop when there are no images.
                        cursor.moveToFirst()
                        if (cursor.count > 0) {
                            do {
                                val image = WorksheetImage()
                                image.image = cursor.getString(cursor.getColumnIndex("image"))
                                image.thumb = cursor.getString(cursor.getColumnIndex("image_thumb"))
                                image.title = cursor.getString(cursor.getColumnIndex("image_title"))
                                image.positie = cursor.getInt(cursor.getColumnIndex("image_nummer"))
                                image.url = cursor.getString(cursor.getColumnIndex("image_url"))
                                image.rowId = cursor.getInt(cursor.getColumnIndex("row_id"))

                                worksheet.images.add(image)

                            } while (cursor.moveToNext())
                        }
                    } catch (e: SQLiteBlobTooBigException) {
                        Log.d("ERROR", "De afbeelding die u gekozen heeft is te groot")
                    }
                }

                val urenItems = "SELECT * FROM WORKSHEET_UREN WHERE worksheet_id = $id"
                // Locale.ENGLISH keeps parsing of the digit patterns independent of the device
                // locale.
                val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
                val timeFormat: java.text.DateFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
                val urenItemsCursor = db?.rawQuery(urenItems, null)
                urenItemsCursor?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val date: Calendar = Calendar.getInstance()
                        val begintime: Calendar = Calendar.getInstance()
                        val endtime: Calendar = Calendar.getInstance()
                        // One try covers all three parses, so if WorkDate fails, BeginTime and
                        // EndTime are not parsed either and all three keep the current time from
                        // Calendar.getInstance(). A parsed "HH:mm" value carries the epoch date,
                        // not the work date.
                        try {
                            date.time = dateFormat.parse(cursor.getString(cursor.getColumnIndex("WorkDate")))
                            begintime.time = timeFormat.parse(cursor.getString(cursor.getColumnIndex("BeginTime")))
                            endtime.time = timeFormat.parse(cursor.getString(cursor.getColumnIndex("EndTime")))
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                        val value =  cursor.getString(cursor.getColumnIndex("ReisTijd"))
                        // Inverse of the mapping used on write: "ja" becomes "1", "nee" becomes
                        // "", and any other stored text passes through unchanged. So a travelTime
                        // of "0" is saved as "nee" and comes back as "", not "0".
                        val reistijd = if (value == "ja") "1" else if (value == "nee") "" else value
                        val remark = cursor.getString(cursor.getColumnIndex("WorkRemark"))
                        val objectCode = cursor.getString(cursor.getColumnIndex("objectCode"))
                        // This id shadows the function parameter for the rest of the loop body.
                        val id = cursor.getInt(cursor.getColumnIndex("_id"))

                        val urenListItem = UrenListItem(id, date, begintime, endtime, remark, reistijd, objectCode)
                        urenListItem.code = cursor.getString(cursor.getColumnIndex("hourtype"))
                        urenListItem.breakTime = cursor.getString(cursor.getColumnIndex("pauze"))
                        urenListItem.employeeNr = cursor.getString(cursor.getColumnIndex("employeenr"))
                        urenListItem.visible = cursor.getString(cursor.getColumnIndex("visible"))
                        urenListItem.billable = cursor.getString(cursor.getColumnIndex("billable"))
                        worksheet.uren.add(urenListItem)
                    }
                }

                val freefields = "SELECT * FROM WORKSHEET_FREEFIELDS WHERE worksheet_id = $id"
                val freefieldCursor = db?.rawQuery(freefields, null)
                freefieldCursor?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val worksheetFreeField = WorksheetFreeField()
                        worksheetFreeField.val_value_1 = cursor.getString(cursor.getColumnIndex("freefield1"))
                        worksheetFreeField.val_value_2 = cursor.getString(cursor.getColumnIndex("freefield2"))
                        worksheetFreeField.val_value_3 = cursor.getString(cursor.getColumnIndex("freefield3"))
                        worksheetFreeField.val_value_4 = cursor.getString(cursor.getColumnIndex("freefield4"))
                        worksheetFreeField.val_value_5 = cursor.getString(cursor.getColumnIndex("freefield5"))
                        worksheetFreeField.val_value_6 = cursor.getString(cursor.getColumnIndex("freefield6"))
                        worksheetFreeField.val_value_7 = cursor.getString(cursor.getColumnIndex("freefield7"))
                        worksheetFreeField.val_value_8 = cursor.getString(cursor.getColumnIndex("freefield8"))
                        worksheetFreeField.val_value_9 = cursor.getString(cursor.getColumnIndex("freefield9"))
                        worksheetFreeField.val_value_10 = cursor.getString(cursor.getColumnIndex("freefield10"))
                        worksheetFreeField.val_value_11 = cursor.getString(cursor.getColumnIndex("freefield11"))
                        worksheetFreeField.val_value_12 = cursor.getString(cursor.getColumnIndex("freefield12"))
                        worksheetFreeField.val_value_13 = cursor.getString(cursor.getColumnIndex("freefield13"))
                        worksheetFreeField.val_value_14 = cursor.getString(cursor.getColumnIndex("freefield14"))
                        worksheetFreeField.val_value_15 = cursor.getString(cursor.getColumnIndex("freefield15"))
                        worksheetFreeField.val_value_16 = cursor.getString(cursor.getColumnIndex("freefield16"))
                        worksheetFreeField.val_value_17 = cursor.getString(cursor.getColumnIndex("freefield17"))
                        worksheetFreeField.val_value_18 = cursor.getString(cursor.getColumnIndex("freefield18"))
                        worksheetFreeField.val_value_19 = cursor.getString(cursor.getColumnIndex("freefield19"))
                        worksheetFreeField.val_value_20 = cursor.getString(cursor.getColumnIndex("freefield20"))
                        worksheetFreeField.val_value_21 = cursor.getString(cursor.getColumnIndex("freefield21"))
                        worksheetFreeField.val_value_22 = cursor.getString(cursor.getColumnIndex("freefield22"))
                        worksheetFreeField.val_value_23 = cursor.getString(cursor.getColumnIndex("freefield23"))
                        worksheetFreeField.val_value_24 = cursor.getString(cursor.getColumnIndex("freefield24"))
                        worksheetFreeField.val_value_25 = cursor.getString(cursor.getColumnIndex("freefield25"))
                        worksheetFreeField.val_value_26 = cursor.getString(cursor.getColumnIndex("freefield26"))
                        worksheetFreeField.val_value_27 = cursor.getString(cursor.getColumnIndex("freefield27"))
                        worksheetFreeField.val_value_28 = cursor.getString(cursor.getColumnIndex("freefield28"))
                        worksheetFreeField.val_value_29 = cursor.getString(cursor.getColumnIndex("freefield29"))
                        worksheetFreeField.val_value_30 = cursor.getString(cursor.getColumnIndex("freefield30"))
                        worksheetFreeField.val_value_31 = cursor.getString(cursor.getColumnIndex("freefield31"))
                        worksheetFreeField.val_value_32 = cursor.getString(cursor.getColumnIndex("freefield32"))
                        worksheetFreeField.val_value_33 = cursor.getString(cursor.getColumnIndex("freefield33"))
                        worksheetFreeField.val_value_34 = cursor.getString(cursor.getColumnIndex("freefield34"))
                        worksheetFreeField.val_value_35 = cursor.getString(cursor.getColumnIndex("freefield35"))
                        worksheetFreeField.val_value_36 = cursor.getString(cursor.getColumnIndex("freefield36"))
                        worksheetFreeField.val_value_37 = cursor.getString(cursor.getColumnIndex("freefield37"))
                        worksheetFreeField.val_value_38 = cursor.getString(cursor.getColumnIndex("freefield38"))
                        worksheetFreeField.val_value_39 = cursor.getString(cursor.getColumnIndex("freefield39"))
                        worksheetFreeField.val_value_40 = cursor.getString(cursor.getColumnIndex("freefield40"))
                        worksheetFreeField.val_value_41 = cursor.getString(cursor.getColumnIndex("freefield41"))
                        worksheetFreeField.val_value_42 = cursor.getString(cursor.getColumnIndex("freefield42"))
                        worksheetFreeField.val_value_43 = cursor.getString(cursor.getColumnIndex("freefield43"))
                        worksheetFreeField.val_value_44 = cursor.getString(cursor.getColumnIndex("freefield44"))
                        worksheetFreeField.val_value_45 = cursor.getString(cursor.getColumnIndex("freefield45"))
                        worksheetFreeField.val_value_46 = cursor.getString(cursor.getColumnIndex("freefield46"))
                        worksheetFreeField.val_value_47 = cursor.getString(cursor.getColumnIndex("freefield47"))
                        worksheetFreeField.val_value_48 = cursor.getString(cursor.getColumnIndex("freefield48"))
                        worksheetFreeField.val_value_49 = cursor.getString(cursor.getColumnIndex("freefield49"))
                        worksheetFreeField.val_value_50 = cursor.getString(cursor.getColumnIndex("freefield50"))
                        // If several free-field rows match, the last one read replaces the earlier
                        // ones.
                        worksheet.freeFields = worksheetFreeField
                    }
                }
                val documentCode = "SELECT * FROM WORKSHEET_DOCUMENTS WHERE worksheet_id = $id"
                val documentCursor = db?.rawQuery(documentCode, null)
                documentCursor?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val document = Document()
                        document.url = cursor.getString(cursor.getColumnIndex("url"))
                        document.setUri(cursor.getString(cursor.getColumnIndex("uri")))
                        document.name = cursor.getString(cursor.getColumnIndex("name"))
                        document.visibility = cursor.getString(cursor.getColumnIndex("visibility"))
                        worksheet.documents.add(document)
                    }
                }
                return worksheet
        }

    /**
     * Every lookup here takes a nullable Context and gives null instead of a result when
     * getInstance yields no helper.
     */

        fun getMaterialFreefieldsByCode(context: Context?, code: String?): MaterialFreeField? {
            // Debug log with a fixed tag; it does not include the code being looked up.
            Log.d("TESTMSG", "DB GetMaterialFreefieldsByCode")
            // When getInstance yields no helper, db stays null, the query is skipped and the
            // method returns null.
            val db = getInstance(context)?.readableDatabase
            var materialFreeField: MaterialFreeField? = null
            // code is compared as a quoted string literal against material_id. With zero matching
            // rows the loop never runs and null is returned.
            db?.rawQuery(
                "SELECT * FROM MATERIAL_FREEFIELDS WHERE material_id = " + DatabaseUtils.sqlEscapeString(
                    code
                ), null
            )
                ?.use { cursor ->
                    // Every matching row is read; the last one is returned.
                    while (cursor.moveToNext()) {
                        materialFreeField = MaterialFreeField().apply {
                            // getColumnIndex returns -1 for a column the table lacks, and
                            // getString then throws. So freefield1 through freefield50 must all
                            // exist in MATERIAL_FREEFIELDS. A SQL NULL in any of them arrives as
                            // null.
                            val_value_1 = cursor.getString(cursor.getColumnIndex("freefield1"));
                            val_value_2 = cursor.getString(cursor.getColumnIndex("freefield2"));
                            val_value_3 = cursor.getString(cursor.getColumnIndex("freefield3"));
                            val_value_4 = cursor.getString(cursor.getColumnIndex("freefield4"));
                            val_value_5 = cursor.getString(cursor.getColumnIndex("freefield5"));
                            val_value_6 = cursor.getString(cursor.getColumnIndex("freefield6"));
                            val_value_7 = cursor.getString(cursor.getColumnIndex("freefield7"));
                            val_value_8 = cursor.getString(cursor.getColumnIndex("freefield8"));
                            val_value_9 = cursor.getString(cursor.getColumnIndex("freefield9"));
                            val_value_10 = cursor.getString(cursor.getColumnIndex("freefield10"));
                            val_value_11 = cursor.getString(cursor.getColumnIndex("freefield11"));
                            val_value_12 = cursor.getString(cursor.getColumnIndex("freefield12"));
                            val_value_13 = cursor.getString(cursor.getColumnIndex("freefield13"));
                            val_value_14 = cursor.getString(cursor.getColumnIndex("freefield14"));
                            val_value_15 = cursor.getString(cursor.getColumnIndex("freefield15"));
                            val_value_16 = cursor.getString(cursor.getColumnIndex("freefield16"));
                            val_value_17 = cursor.getString(cursor.getColumnIndex("freefield17"));
                            val_value_18 = cursor.getString(cursor.getColumnIndex("freefield18"));
                            val_value_19 = cursor.getString(cursor.getColumnIndex("freefield19"));
                            val_value_20 = cursor.getString(cursor.getColumnIndex("freefield20"));
                            val_value_21 = cursor.getString(cursor.getColumnIndex("freefield21"));
                            val_value_22 = cursor.getString(cursor.getColumnIndex("freefield22"));
                            val_value_23 = cursor.getString(cursor.getColumnIndex("freefield23"));
                            val_value_24 = cursor.getString(cursor.getColumnIndex("freefield24"));
                            val_value_25 = cursor.getString(cursor.getColumnIndex("freefield25"));
                            val_value_26 = cursor.getString(cursor.getColumnIndex("freefield26"));
                            val_value_27 = cursor.getString(cursor.getColumnIndex("freefield27"));
                            val_value_28 = cursor.getString(cursor.getColumnIndex("freefield28"));
                            val_value_29 = cursor.getString(cursor.getColumnIndex("freefield29"));
                            val_value_30 = cursor.getString(cursor.getColumnIndex("freefield30"));
                            val_value_31 = cursor.getString(cursor.getColumnIndex("freefield31"));
                            val_value_32 = cursor.getString(cursor.getColumnIndex("freefield32"));
                            val_value_33 = cursor.getString(cursor.getColumnIndex("freefield33"));
                            val_value_34 = cursor.getString(cursor.getColumnIndex("freefield34"));
                            val_value_35 = cursor.getString(cursor.getColumnIndex("freefield35"));
                            val_value_36 = cursor.getString(cursor.getColumnIndex("freefield36"));
                            val_value_37 = cursor.getString(cursor.getColumnIndex("freefield37"));
                            val_value_38 = cursor.getString(cursor.getColumnIndex("freefield38"));
                            val_value_39 = cursor.getString(cursor.getColumnIndex("freefield39"));
                            val_value_40 = cursor.getString(cursor.getColumnIndex("freefield40"));
                            val_value_41 = cursor.getString(cursor.getColumnIndex("freefield41"));
                            val_value_42 = cursor.getString(cursor.getColumnIndex("freefield42"));
                            val_value_43 = cursor.getString(cursor.getColumnIndex("freefield43"));
                            val_value_44 = cursor.getString(cursor.getColumnIndex("freefield44"));
                            val_value_45 = cursor.getString(cursor.getColumnIndex("freefield45"));
                            val_value_46 = cursor.getString(cursor.getColumnIndex("freefield46"));
                            val_value_47 = cursor.getString(cursor.getColumnIndex("freefield47"));
                            val_value_48 = cursor.getString(cursor.getColumnIndex("freefield48"));
                            val_value_49 = cursor.getString(cursor.getColumnIndex("freefield49"));
                            val_value_50 = cursor.getString(cursor.getColumnIndex("freefield50"));
                        }
                    }
                }
            // null when no row matched or no database was available; otherwise the last row read.
            return materialFreeField
        }

        fun getObjectFreefieldsByCode(context: Context?, code: String?): ObjectFreeField? {
            Log.d("TESTMSG", "DB GetObjectFreefieldsByCode")
            // When getInstance yields no helper, db stays null, the query is skipped and the
            // method returns null.
            val db = getInstance(context)?.readableDatabase
            var objectFreeField: ObjectFreeField? = null
            // code is compared as a quoted string literal against object_id. With zero matching
            // rows the loop never runs and null is returned.
            db?.rawQuery(
                "SELECT * FROM OBJECT_FREEFIELDS WHERE object_id = " + DatabaseUtils.sqlEscapeString(
                    code
                ), null
            )
                ?.use { cursor ->
                    // Every matching row is read; the last one is returned.
                    while (cursor.moveToNext()) {
                        objectFreeField = ObjectFreeField().apply {
                            // As with the material free fields, freefield1 through freefield50
                            // must all exist in OBJECT_FREEFIELDS, or getString fails on index -1.
                            val_value_1 = cursor.getString(cursor.getColumnIndex("freefield1"));
                            val_value_2 = cursor.getString(cursor.getColumnIndex("freefield2"));
                            val_value_3 = cursor.getString(cursor.getColumnIndex("freefield3"));
                            val_value_4 = cursor.getString(cursor.getColumnIndex("freefield4"));
                            val_value_5 = cursor.getString(cursor.getColumnIndex("freefield5"));
                            val_value_6 = cursor.getString(cursor.getColumnIndex("freefield6"));
                            val_value_7 = cursor.getString(cursor.getColumnIndex("freefield7"));
                            val_value_8 = cursor.getString(cursor.getColumnIndex("freefield8"));
                            val_value_9 = cursor.getString(cursor.getColumnIndex("freefield9"));
                            val_value_10 = cursor.getString(cursor.getColumnIndex("freefield10"));
                            val_value_11 = cursor.getString(cursor.getColumnIndex("freefield11"));
                            val_value_12 = cursor.getString(cursor.getColumnIndex("freefield12"));
                            val_value_13 = cursor.getString(cursor.getColumnIndex("freefield13"));
                            val_value_14 = cursor.getString(cursor.getColumnIndex("freefield14"));
                            val_value_15 = cursor.getString(cursor.getColumnIndex("freefield15"));
                            val_value_16 = cursor.getString(cursor.getColumnIndex("freefield16"));
                            val_value_17 = cursor.getString(cursor.getColumnIndex("freefield17"));
                            val_value_18 = cursor.getString(cursor.getColumnIndex("freefield18"));
                            val_value_19 = cursor.getString(cursor.getColumnIndex("freefield19"));
                            val_value_20 = cursor.getString(cursor.getColumnIndex("freefield20"));
                            val_value_21 = cursor.getString(cursor.getColumnIndex("freefield21"));
                            val_value_22 = cursor.getString(cursor.getColumnIndex("freefield22"));
                            val_value_23 = cursor.getString(cursor.getColumnIndex("freefield23"));
                            val_value_24 = cursor.getString(cursor.getColumnIndex("freefield24"));
                            val_value_25 = cursor.getString(cursor.getColumnIndex("freefield25"));
                            val_value_26 = cursor.getString(cursor.getColumnIndex("freefield26"));
                            val_value_27 = cursor.getString(cursor.getColumnIndex("freefield27"));
                            val_value_28 = cursor.getString(cursor.getColumnIndex("freefield28"));
                            val_value_29 = cursor.getString(cursor.getColumnIndex("freefield29"));
                            val_value_30 = cursor.getString(cursor.getColumnIndex("freefield30"));
                            val_value_31 = cursor.getString(cursor.getColumnIndex("freefield31"));
                            val_value_32 = cursor.getString(cursor.getColumnIndex("freefield32"));
                            val_value_33 = cursor.getString(cursor.getColumnIndex("freefield33"));
                            val_value_34 = cursor.getString(cursor.getColumnIndex("freefield34"));
                            val_value_35 = cursor.getString(cursor.getColumnIndex("freefield35"));
                            val_value_36 = cursor.getString(cursor.getColumnIndex("freefield36"));
                            val_value_37 = cursor.getString(cursor.getColumnIndex("freefield37"));
                            val_value_38 = cursor.getString(cursor.getColumnIndex("freefield38"));
                            val_value_39 = cursor.getString(cursor.getColumnIndex("freefield39"));
                            val_value_40 = cursor.getString(cursor.getColumnIndex("freefield40"));
                            val_value_41 = cursor.getString(cursor.getColumnIndex("freefield41"));
                            val_value_42 = cursor.getString(cursor.getColumnIndex("freefield42"));
                            val_value_43 = cursor.getString(cursor.getColumnIndex("freefield43"));
                            val_value_44 = cursor.getString(cursor.getColumnIndex("freefield44"));
                            val_value_45 = cursor.getString(cursor.getColumnIndex("freefield45"));
                            val_value_46 = cursor.getString(cursor.getColumnIndex("freefield46"));
                            val_value_47 = cursor.getString(cursor.getColumnIndex("freefield47"));
                            val_value_48 = cursor.getString(cursor.getColumnIndex("freefield48"));
                            val_value_49 = cursor.getString(cursor.getColumnIndex("freefield49"));
                            val_value_50 = cursor.getString(cursor.getColumnIndex("freefield50"));
                        }
                    }
                }
            // null when no row matched or no database was available; otherwise the last row read.
            return objectFreeField
        }

        /**
         * Matches artikelcode only. Use getMaterialByBarCode to also match barcode and eancode.
         */
        fun getMaterialByCode(context: Context?, code: String?): Material? {
            val helper = getInstance(context)
            val db = helper?.readableDatabase
            val cursor = db?.rawQuery(
                "SELECT * FROM MATERIAAL"
                        + " WHERE artikelcode"
                        + " = " + DatabaseUtils.sqlEscapeString(
                    code
                ), null
            )
            // use closes the cursor even when the return inside the block leaves early. It also
            // accepts a null cursor, which occurs when no database was obtained.
            cursor.use {
                // Only the first row is read, and later rows with the same artikelcode are
                // ignored. With no row, or no cursor, control falls through to the null return.
                if (it?.moveToNext() == true) {
                    return Material().apply {
                        // Every column is read as text, so numeric values such as stukprijs arrive
                        // in their string form, and a SQL NULL becomes null.
                        id = it.getString(it.getColumnIndex("_id"));
                        artikelcode = it.getString(it.getColumnIndex("artikelcode"));
                        unit = it.getString(it.getColumnIndex("unit"));
                        omschrijving = it.getString(it.getColumnIndex("omschrijving"));
                        stukprijs = it.getString(it.getColumnIndex("stukprijs"));
                        freeField1 = it.getString(it.getColumnIndex("freefield1"));
                        freeField2 = it.getString(it.getColumnIndex("freefield2"));
                        freeField3 = it.getString(it.getColumnIndex("freefield3"));
                        freeField4 = it.getString(it.getColumnIndex("freefield4"));
                        freeField5 = it.getString(it.getColumnIndex("freefield5"));
                        note = it.getString(it.getColumnIndex("note"));
                        materialVisibilityIndication =
                            it.getString(it.getColumnIndex("visibilityIndication"));
                        materialsNoteIndication =
                            it.getString(it.getColumnIndex("isNote"));
                        materialsBillableIndication =
                            it.getString(it.getColumnIndex("isBillable"));
                        materialOrderIndication =
                            it.getString(it.getColumnIndex("materialOrder"))
                        isInternal = it.getString(it.getColumnIndex("isInternal"));
                    }
                }
            }
            // Reached when the cursor is null or has no row.
            return null
        }

        /**
         * Overwrites contactpersoon, telefoon and email together. All three are always written, so
         * a caller that wants to change one must still pass the other two.
         */
        fun updateClientContact(db: SQLiteDatabase, contact: CustomerContact) {
            val query = StringBuilder()
            query.append("UPDATE KLANTEN SET ")
            query.append("contactpersoon = ").append(
                DatabaseUtils.sqlEscapeString(
                    contact.name
                )
            ).append(", ")
            query.append("telefoon = ").append(
                DatabaseUtils.sqlEscapeString(
                    contact.phone
                )
            ).append(", ")
            query.append("email = ").append(
                DatabaseUtils.sqlEscapeString(
                    contact.email
                )
            )
            // The leading space keeps WHERE apart from the closing quote of the escaped email
            // value.
            query.append(" WHERE debtorno = ")
                .append(DatabaseUtils.sqlEscapeString(contact.debtorNo))
            // This writes through the database passed in, not through getInstance, so the caller
            // decides which connection and transaction the update joins. Every KLANTEN row with
            // this debtorno is updated. If none matches, nothing changes and no error is raised.
            db.execSQL(query.toString())
        }

        // Matches the code against the article code, the barcode and the EAN code.
        fun getMaterialByBarCode(context: Context?, code: String): Material? {
            val helper = getInstance(context)
            val db = helper?.readableDatabase
            // The same escaped code is tested against artikelcode, barcode and eancode. The escape
            // wraps it in single quotes and doubles any quote inside, so a code such as 12'A stays
            // one literal.
            val cursor = db?.rawQuery(
                "SELECT * FROM MATERIAAL WHERE artikelcode"
                        + " = " + DatabaseUtils.sqlEscapeString(code) + " OR barcode"
                        + " = " + DatabaseUtils.sqlEscapeString(code) + " OR eancode"
                        + " = " + DatabaseUtils.sqlEscapeString(code) + " ", null
            )
            // use closes the cursor on the early return as well, and it tolerates the null cursor
            // left when no database was obtained.
            cursor.use {
                // There is no ORDER BY, so when the code matches several rows SQLite decides which
                // row comes first. For example, the code might be one material's artikelcode and
                // another material's barcode. Only that first row is returned.
                if (it?.moveToNext() == true) {
                    return Material().apply {
                        // All columns are read with getString, so each named column must exist in
                        // MATERIAAL or the lookup throws.
                        id = it.getString(it.getColumnIndex("_id"));
                        artikelcode = it.getString(it.getColumnIndex("artikelcode"));
                        unit = it.getString(it.getColumnIndex("unit"));
                        omschrijving = it.getString(it.getColumnIndex("omschrijving"));
                        stukprijs = it.getString(it.getColumnIndex("stukprijs"));
                        freeField1 = it.getString(it.getColumnIndex("freefield1"));
                        freeField2 = it.getString(it.getColumnIndex("freefield2"));
                        freeField3 = it.getString(it.getColumnIndex("freefield3"));
                        freeField4 = it.getString(it.getColumnIndex("freefield4"));
                        freeField5 = it.getString(it.getColumnIndex("freefield5"));
                        note = it.getString(it.getColumnIndex("note"));
                        materialVisibilityIndication =
                            it.getString(it.getColumnIndex("visibilityIndication"));
                        materialsBillableIndication =
                            it.getString(it.getColumnIndex("isBillable"));
                        materialsNoteIndication =
                            it.getString(it.getColumnIndex("isNote"));
                        materialOrderIndication =
                            it.getString(it.getColumnIndex("materialOrder"))
                        isInternal = it.getString(it.getColumnIndex("isInternal"));
                    }
                }
            }
            // Reached when the cursor is null or no column matched the code.
            return null
        }

        /**
         * Looks up a customer by debtorno, the same key updateClientContact uses to write contact
         * details.
         */
        fun getCustomerClient(context: Context?, debtorNr: String?): CustomerClient? {
            val helper = getInstance(context)
            val db = helper?.readableDatabase
            val cursor = db?.rawQuery(
                "SELECT * FROM "
                        + "KLANTEN"
                        + " WHERE "
                        + "debtorno"
                        + " = "
                        + DatabaseUtils.sqlEscapeString(debtorNr), null
            )
            // use closes the cursor on the early return and also accepts a null cursor.
            cursor.use {
                // Only the first customer with this debtorno is returned; with none, the result is
                // null.
                if (it?.moveToNext() == true) {
                    return CustomerClient().apply {
                        id = it.getString(it.getColumnIndex("_id"));
                        name = it.getString(it.getColumnIndex("naam"));
                        // street is read from column staat, while straatnr feeds streetno.
                        street = it.getString(it.getColumnIndex("staat"));
                        debtorno = it.getString(it.getColumnIndex("debtorno"));
                        streetno = it.getString(it.getColumnIndex("straatnr"));
                        zip = it.getString(it.getColumnIndex("postcode"));
                        city = it.getString(it.getColumnIndex("plaats"));
                        phone = it.getString(it.getColumnIndex("telefoon"));
                        email = it.getString(it.getColumnIndex("email"));
                        // werkbonmailto is filled from the mailto column, separate from the email
                        // column read above.
                        werkbonmailto = it.getString(it.getColumnIndex("mailto"));
                        // contact holds contactpersoon, the same column updateClientContact writes
                        // from CustomerContact.name.
                        contact = it.getString(it.getColumnIndex("contactpersoon"));
                        extra = it.getString(it.getColumnIndex("opmerking"));
                        latitude = it.getString(it.getColumnIndex("latitude"));
                        longitude = it.getString(it.getColumnIndex("longitude"));
                        // invoiceDebtorNr is filled from the opdrachtgever column.
                        invoiceDebtorNr = it.getString(it.getColumnIndex("opdrachtgever"));
                        kvkNumber = it.getString(it.getColumnIndex("kvk"));
                        vatNumber = it.getString(it.getColumnIndex("vatNumber"));
                        accountmanager = it.getString(it.getColumnIndex("accountmanager"));
                        mobile = it.getString(it.getColumnIndex("mobile"));
                        status = it.getString(it.getColumnIndex("status"));
                    }
                }
            }
            // Reached when the cursor is null or no customer has this debtorno.
            return null
        }

        /**
         * sqlEscapeString wraps each value in single quotes and doubles any quotes inside it.
         */
        fun getCustomerClient(context: Context?, clientName: String?, zipCode: String?): CustomerClient? {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase
            val selectQuery =
                "SELECT * FROM KLANTEN" + " WHERE naam = " + DatabaseUtils.sqlEscapeString(clientName) + "AND postcode = " + DatabaseUtils.sqlEscapeString(
                    zipCode
                )

            // If no database is available, null is returned without running a query.
            val c = db?.rawQuery(selectQuery, null) ?: return null
            try {
                // Only the first matching row is used; any further matches are ignored.
                if (c.moveToNext()) {
                    val client = CustomerClient()
                    client.id = c.getString(c.getColumnIndex("_id"))
                    client.name = c.getString(c.getColumnIndex("naam"))
                    client.street = c.getString(c.getColumnIndex("staat"))
                    client.debtorno = c.getString(c.getColumnIndex("debtorno"))
                    client.streetno = c.getString(c.getColumnIndex("straatnr"))
                    client.zip = c.getString(c.getColumnIndex("postcode"))
                    client.city = c.getString(c.getColumnIndex("plaats"))
                    client.phone = c.getString(c.getColumnIndex("telefoon"))
                    client.email = c.getString(c.getColumnIndex("email"))
                    client.werkbonmailto = c.getString(c.getColumnIndex("mailto"))
                    client.contact = c.getString(c.getColumnIndex("contactpersoon"))
                    client.extra = c.getString(c.getColumnIndex("opmerking"))
                    client.latitude = c.getString(c.getColumnIndex("latitude"))
                    client.longitude = c.getString(c.getColumnIndex("longitude"))
                    client.invoiceDebtorNr = c.getString(c.getColumnIndex("opdrachtgever"))
                    client.kvkNumber = c.getString(c.getColumnIndex("kvk"))
                    client.vatNumber = c.getString(c.getColumnIndex("vatNumber"))
                    client.accountmanager = c.getString(c.getColumnIndex("accountmanager"))
                    client.mobile = c.getString(c.getColumnIndex("mobile"))
                    client.status = c.getString(c.getColumnIndex("status"))
                    return client
                } else {
                    return null
                }

            } finally {
                // The cursor is closed on every path, including the early returns above.
                c.close()
            }
        }

        /**
         * Joins the items with glue between them. For example, implode(",", ["a","b","c"]) gives
         * "a,b,c", and an empty list gives "". A null glue is appended as the text "null".
         */
        fun implode(glue: String?, array: List<String>): String {
            val sb = StringBuilder()
            var first = true
            array.forEach {
                if (first.not()) {
                    sb.append(glue)
                }
                sb.append(it)
                first = false
            }
            return sb.toString()
        }

        fun getMaterialQuery(categories: List<String>?): String {
            // Each category has its single quotes doubled and is then wrapped in quotes. For
            // example, ["A", "B'C"] becomes IN ('A','B''C').
            return if (categories != null && categories.size > 0) {
                "SELECT * FROM MATERIAAL JOIN wba_mct_material_category ON mct_mat_code = artikelcode" +
                        " WHERE mct_cat_code IN ('" + implode("','", categories.map { it.replace("'", "''") }) + "') "
            } else {
                "SELECT * FROM MATERIAAL LEFT JOIN" +
                        " WAREHOUSE_STOCK ON artikelcode = articleCode"
            }
        }

        fun getMaterialByWarehouseCodeQuery(warehouseCode: String?): String {
            // With no warehouse code, every material is listed. Otherwise only articles with a
            // stock row in that warehouse whose currentAmount is not '0.00' are included.
            return if (warehouseCode == null || warehouseCode == "") {
                "SELECT * FROM MATERIAAL"
            } else {
                "SELECT * FROM MATERIAAL WHERE artikelcode IN " +
                        "(SELECT articleCode FROM WAREHOUSE_STOCK" +
                        " WHERE ( currentAmount != '0.00' AND warehouseCode = '${warehouseCode.replace("'", "''")}'))"
            }
        }

        /**
         * Unlike getMaterialByWarehouseCodeQuery, this returns an empty string, not a query, when
         * no warehouse is given. Callers must check for "" before running it.
         */
        fun getMaterialsByWarehouseCode(warehouseCode: String?): String {
            return if (warehouseCode == null || warehouseCode == "") {
                ""
            } else {
                "SELECT * FROM MATERIAAL WHERE artikelcode IN " +
                        "(SELECT articleCode FROM WAREHOUSE_STOCK" +
                        " WHERE ( currentAmount != '0.00' AND warehouseCode = '${warehouseCode.replace("'", "''")}'))"
            }
        }

        /**
         * Returns "" when no warehouse is given. Both codes are quoted by doubling single quotes.
         */
        fun getMaterialsByWarehouseCode(warehouseCode: String?, articleCode: String): String {
            return if (warehouseCode == null || warehouseCode == "") {
                ""
            } else {
                val quotedWarehouseCode = warehouseCode.replace("'", "''")
                val quotedArticleCode = articleCode.replace("'", "''")
                "SELECT * FROM WAREHOUSE_STOCK WHERE warehouseCode= '$quotedWarehouseCode' AND articleCode = '$quotedArticleCode'"
            }
        }

        fun DatabaseToWorksheetRow(context: Context?, id: Int): MutableMap<String, String> {
            val result = mutableMapOf<String, String>()
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase
            // id is an Int, so interpolating it cannot break the quoting. Both a 'klant' and an
            // 'opdrachtgever' row must exist for the worksheet; if either is missing the join
            // yields no rows and the map stays empty.
            val selectQuery =
                "SELECT" +
                        " work._id," +
                        " work.externProjectNr," +
                        " work.projectNr," +
                        " work.workDate," +
                        " work.workTime," +
                        " work.status ," +
                        " work.workcompleted," +
                        " klant.contactpersoon," +
                        " klant.debtorno," +
                        " klant.email," +
                        " klant.mailto," +
                        " klant.naam," +
                        " klant.opmerking," +
                        " klant.plaats," +
                        " klant.postcode," +
                        " klant.staat," +
                        " klant.straatnr," +
                        " klant.telefoon," +
                        " opdrachtgever.contactpersoon as invoice_contactpersoon," +
                        " opdrachtgever.debtorno as invoice_debtorno," +
                        " opdrachtgever.email as invoice_email," +
                        " opdrachtgever.mailto as invoice_mailto," +
                        " opdrachtgever.naam as invoice_naam," +
                        " opdrachtgever.opmerking as invoice_opmerking," +
                        " opdrachtgever.plaats as invoice_plaats," +
                        " opdrachtgever.postcode as invoice_postcode," +
                        " opdrachtgever.staat as invoice_staat," +
                        " opdrachtgever.straatnr as invoice_straatnr," +
                        " opdrachtgever.telefoon as invoice_telefoon" +
                        " FROM  WORKSHEETS work, WORKSHEET_KLANTEN klant, WORKSHEET_KLANTEN opdrachtgever" +
                        "  WHERE work._id = $id AND work._id = klant.worksheet_id AND klant.klanttype = 'klant'" +
                        " AND work._id = opdrachtgever.worksheet_id AND opdrachtgever.klanttype = 'opdrachtgever'"
            val c = db?.rawQuery(selectQuery, null)

            c?.use {
                // Keys are column names, so should several rows match, later rows overwrite
                // earlier values and the map holds the last row. The invoice_ aliases keep the two
                // customer rows from colliding on the same key.
                while (it.moveToNext()) {
                    for (i in 0 until it.columnCount) {
                        val columnName = it.getColumnName(i)
                        val value = it.getString(i)
                        result[columnName] = value
                    }
                }
            }

            return result
        }

        fun databaseToClosesWorksheetRow(context: Context?): WorksheetHistoryRow? {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase
            // The query keeps worksheets on today's date whose date plus time lies after now. It
            // orders them latest first, and only the first row is read.
            val selectQuery =
                "SELECT " +
                        "  work._id," +
                        " work.worksheetid," +
                        " work.temporaryId," +
                        " work.externProjectNr," +
                        " work.projectNr," +
                        " work.workDate," +
                        " work.workTime," +
                        " work.status ," +
                        " work.workcompleted," +
                        " klant.contactpersoon," +
                        " klant.debtorno," +
                        " klant.email," +
                        " klant.mailto," +
                        " klant.naam," +
                        " klant.opmerking," +
                        " klant.plaats," +
                        " klant.postcode," +
                        " klant.staat," +
                        " klant.straatnr," +
                        " klant.telefoon" +
                        " FROM  WORKSHEETS work," +
                        " WORKSHEET_KLANTEN klant" +
                        " WHERE  work._id = klant.worksheet_id AND klant.klanttype = 'klant'" +
                        " AND strftime('%d-%m-%Y',  workDate) = strftime('%d-%m-%Y',  'now')" +
                        " AND CAST" +
                        "(strftime('%s',strftime('%d-%m-%Y %H:%M',  workDate  || ' '  ||workTime)) as INT)" +

                        " > CAST(strftime('%s', 'now') as INT)" +

                        "  ORDER BY CAST(" +
                        "strftime('%s',strftime('%d-%m-%Y %H:%M',  workDate || ' ' || workTime)) as INT) desc " +
                        " "
            val c = db?.rawQuery(selectQuery, null)
            c?.use {
                if (it.moveToNext()) {
                    val worksheet = WorksheetHistoryRow()
                    worksheet.databaseId = it.getString(it.getColumnIndex("_id"))
                    worksheet.worksheet_id = it.getString(it.getColumnIndex("worksheetid"))
                    worksheet.worksheetTempId = it.getString(it.getColumnIndex("temporaryId"))
                    worksheet.name = it.getString(it.getColumnIndex("naam"))
                    worksheet.city = it.getString(it.getColumnIndex("plaats"))
                    worksheet.street = it.getString(it.getColumnIndex("staat"))
                    worksheet.zip = it.getString(it.getColumnIndex("postcode"))
                    worksheet.streetno = it.getString(it.getColumnIndex("straatnr"))
                    worksheet.workDate = it.getString(it.getColumnIndex("workDate"))
                    worksheet.workTime = it.getString(it.getColumnIndex("workTime"))
                    val workCompleted = it.getString(it.getColumnIndex("workcompleted"))
                    // Only the exact text "JA" counts as completed; null or any other value gives
                    // false.
                    worksheet.isWorkcompleted = workCompleted == "JA"
                    worksheet.status = it.getString(it.getColumnIndex("status"))
                    return worksheet
                }
            }
            return null
        }

        fun databaseToChangedWorkorders(context: Context?): MutableList<WorksheetHistoryRow> {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase
            val edit = MainActivity.edit
            // A worksheet is picked up when it is flagged changed, is still 'Nog te verzenden', or
            // has no worksheetid yet. Rows with status 'Verzonden' are always excluded, even if
            // flagged.
            val selectQuery =
                "SELECT" +
                        " _id," +
                        " worksheetid," +
                        " temporaryId" +
                        " FROM  WORKSHEETS" +
                        " WHERE  (changed = '1' " +
                        " OR status= 'Nog te verzenden'" +
                        " OR worksheetid= '')" +
                        " and status != 'Verzonden'"

            val c = db?.rawQuery(selectQuery, null)
            val worksheets = mutableListOf<WorksheetHistoryRow>()
            c?.use {
                while (it.moveToNext()) {
                    val worksheet = WorksheetHistoryRow()
                    worksheet.databaseId = it.getString(it.getColumnIndex("_id"))
                    worksheet.worksheet_id = it.getString(it.getColumnIndex("worksheetid"))
                    // worksheet_id is assigned twice, so the row keeps the temporaryId value.
                    worksheet.worksheet_id = it.getString(it.getColumnIndex("temporaryId"))
                    worksheets.add(worksheet)
                }
            }
            return worksheets
        }

        /**
         * Returns the _id of the first matching worksheet, or null when there is no match or no
         * database.
         */
        fun getDatabaseIdByWorksheetId(context: Context?, worksheetId: String): String? {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase

            val selectQuery =
                "SELECT _id " +
                        " FROM WORKSHEETS" +
                        " WHERE worksheetid = ${
                            DatabaseUtils.sqlEscapeString(
                                worksheetId
                            )
                        }"

            val c = db?.rawQuery(selectQuery, null)
            c?.use {
                if (it.moveToNext()) {
                    return it.getString(it.getColumnIndex("_id"))
                }
            }
            return null
        }

        /**
         *  Warehouse stock
         */
        fun insertWarehouseStock(context: Context?, warehouseStock: MutableList<WarehouseStock>) {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase
            // Each row is a separate execSQL call. A failing insert throws and leaves the rows
            // before it in the table.
            for (stock in warehouseStock) {
                // Every value, amounts included, is inserted as an escaped quoted string.
                val query = "INSERT INTO WAREHOUSE_STOCK" +
                        " (warehouseStockId, customerId, articleCode, " +
                        "articleDescription, warehouseCode, warehouseDescription, " +
                        "maximumAmount, orderAmount, currentAmount, optimalAmount) values ( ${DatabaseUtils.sqlEscapeString(
                            stock.stockId
                        )}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.stockCusId)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.articleCode)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.articleDescription)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.warehouseCode)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.warehouseDescription)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.maximumAmount)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.orderAmount)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.currentAmount)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.optimalAmount)} )"
                db?.execSQL(query)
            }
        }

        fun insertWarehouse(context: Context?, warehouses: MutableList<Warehouse>) {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase
            for (warehouse in warehouses) {
                val query = "INSERT INTO WAREHOUSES" +
                        " (warehouseCode, warehouseDescription, " +
                        "warehouseType, warehouseParentCode) values ( ${DatabaseUtils.sqlEscapeString(
                            warehouse.code
                        )}, " +
                        "${DatabaseUtils.sqlEscapeString(warehouse.description)}, " +
                        "${DatabaseUtils.sqlEscapeString(warehouse.type)}, " +
                        "${DatabaseUtils.sqlEscapeString(warehouse.parentWarehouseCode)} )"
                db?.execSQL(query)
            }
        }

        fun getAllWarehouses(context: Context?, uOrm: MicroOrm?): MutableList<Warehouse> {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase

            val c = db?.rawQuery("SELECT * FROM WAREHOUSES", null)
            var warehouses: MutableList<Warehouse> = mutableListOf()
            c?.use {
                // An empty result returns the empty list before any rows are read.
                if (it.count == 0) {
                    return warehouses
                }
                // The list is presized to the row count.
                warehouses = ArrayList(it.count)

                while (it.moveToNext()) {
                    val warehouse = Warehouse(
                        it.getString(it.getColumnIndex("warehouseCode")),
                        it.getString(it.getColumnIndex("warehouseDescription"))
                    )
                    warehouse.type = it.getString(it.getColumnIndex("warehouseType"))
                    warehouse.parentWarehouseCode = it.getString(it.getColumnIndex("warehouseParentCode"))
                    warehouses.add(warehouse)
                }
            }
            return warehouses
        }

        fun getParentWarehouses(context: Context?, uOrm: MicroOrm?): MutableList<Warehouse> {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase

            // A parent warehouse is one whose parent code is the empty string. Rows with a NULL
            // parent code do not match.
            val c = db?.rawQuery(
                "SELECT * FROM WAREHOUSES" +
                        " WHERE warehouseParentCode == ''", null
            )
            var warehouses: MutableList<Warehouse> = mutableListOf()
            c?.use {
                if (it.count == 0) {
                    return warehouses
                }
                warehouses = ArrayList(it.count)

                while (it.moveToNext()) {
                    val warehouse = Warehouse(
                        it.getString(it.getColumnIndex("warehouseCode")),
                        it.getString(it.getColumnIndex("warehouseDescription"))
                    )
                    warehouse.type = it.getString(it.getColumnIndex("warehouseType"))
                    warehouse.parentWarehouseCode = it.getString(it.getColumnIndex("warehouseParentCode"))
                    warehouses.add(warehouse)
                }
            }
            return warehouses
        }

        fun getParentWarehouses(context: Context?, uOrm: MicroOrm?, showParent: Boolean, warehouseCode: String?): List<Warehouse> {
            // A null context or helper leaves db null; the cursor is then null and an empty list
            // is returned.
            val db: SQLiteDatabase? = getInstance(context)?.readableDatabase
            
            var output: MutableList<Warehouse> = ArrayList()
            
            var defQuery = ""
            var queryArgs: Array<String>? = null
            
            if (warehouseCode != null) {
                if (showParent) {
                    // With a code, showParent returns the warehouse itself plus its direct
                    // children in one query; without ORDER BY, the row order is whatever SQLite
                    // yields.
                    defQuery = "SELECT * FROM WAREHOUSES WHERE warehouseParentCode = ? OR warehouseCode = ?"
                    queryArgs = arrayOf(warehouseCode, warehouseCode)
                } else {
                    defQuery = "SELECT * FROM WAREHOUSES WHERE warehouseCode = ?"
                    queryArgs = arrayOf(warehouseCode)
                }
            } else {
                if (showParent) {
                    // Without a code, only top-level rows are read. This matches an empty parent
                    // code, so rows whose parent code is NULL are not returned.
                    defQuery = "SELECT * FROM WAREHOUSES WHERE warehouseParentCode = ''"
                }
            }
            
            val warehouseCursor = db?.rawQuery(defQuery, queryArgs)
            
            warehouseCursor?.use {
                // Returning inside use still closes the cursor.
                if (it.count == 0) return output
                
                // The row count is known here, so the list is sized once.
                output = ArrayList(it.count)
                while (it.moveToNext()) {
                    val warehouse = Warehouse(it.getString(it.getColumnIndex("warehouseCode")), it.getString(it.getColumnIndex("warehouseDescription")))
                    warehouse.type = it.getString(it.getColumnIndex("warehouseType"))
                    warehouse.parentWarehouseCode = it.getString(it.getColumnIndex("warehouseParentCode"))
                    output.add(warehouse)
                }
            }
            
            return output
        }

        fun getSubWarehouses(context: Context?, uOrm: MicroOrm?, warehouseCode: String): List<Warehouse> {
            val db: SQLiteDatabase? = getInstance(context)?.readableDatabase
    
            var output: MutableList<Warehouse> = ArrayList()
            
            // Only direct children match; deeper levels need further calls.
            val defQuery = "SELECT * FROM WAREHOUSES WHERE warehouseParentCode = ?"
            
            val warehouseCursor = db?.rawQuery(defQuery, arrayOf(warehouseCode))
            
            warehouseCursor?.use {
                if (it.count == 0) return output
                
                output = ArrayList(it.count)
                while (it.moveToNext()) {
                    val warehouse = Warehouse(it.getString(it.getColumnIndex("warehouseCode")), it.getString(it.getColumnIndex("warehouseDescription")))
                    warehouse.type = it.getString(it.getColumnIndex("warehouseType"))
                    warehouse.parentWarehouseCode = it.getString(it.getColumnIndex("warehouseParentCode"))
                    output.add(warehouse)
                }
            }
            
            return output
        }

        fun getWorksheetsForPeriod(context: Context, callback: GeschiedenisView?, begin: Calendar, end: Calendar, isTablet: Boolean): List<CalendarEvent> {
            // The account administrations are loaded before the active one is read. The value read
            // here is put back just before returning.
            MainActivity.helper.getAccountAdministrations(context)
            val activeAdmin = MainActivity.helper.getActiveAdministration()
            val eventList = mutableListOf<CalendarEvent>()
            val helper_ = getInstance(context)
            val db = helper_?.readableDatabase
            // Selecteer alle columns uit de tabellijst.
            var agendaSelectColumns = ""
            val fieldRows = TableListRow.getTableList(context)
            // The fields are joined with commas and no trailing comma. For example, rows a, b, c
            // give "a,b,c".
            for ((index, fieldRow) in fieldRows.withIndex()) {
                agendaSelectColumns += if (index == (fieldRows.size - 1)){
                    fieldRow.getSelectName()
                } else {
                    "${fieldRow.getSelectName()},"
                }
            }

            // The format must match the yyyy-MM-dd form rebuilt in SQL. Only the day part of begin
            // and end is used.
            val fmt = SimpleDateFormat("yyyy-MM-dd")

            // workDate is stored as dd-MM-yyyy text. substr positions 7–10, 4–5 and 1–2 rebuild it
            // as yyyy-MM-dd, so it compares correctly against the date() bounds, and both bounds
            // are inclusive. The inner joins keep only worksheets that have both a 'klant' row and
            // an 'opdrachtgever' row. The left join keeps worksheets with no free fields. Rows
            // whose changeEmployeeNr is NULL or empty are the only ones kept. GROUP BY work._id
            // collapses duplicate join rows to one per worksheet, and work._id stays column 0 for
            // the cursor.
            val selectQuery = "SELECT work._id , *,  " +
                    agendaSelectColumns +
                    "  FROM  WORKSHEETS work  " +
                    "LEFT JOIN WORKSHEET_FREEFIELDS freefield ON work._id = freefield.worksheet_id  " +
                    " JOIN WORKSHEET_KLANTEN klant                  ON work._id = klant.worksheet_id   " +
                    "            AND klant.klanttype = 'klant'  JOIN WORKSHEET_KLANTEN opdrachtgever          ON work._id = opdrachtgever.worksheet_id     AND opdrachtgever.klanttype = 'opdrachtgever'  " +
                    "WHERE COALESCE(changeEmployeeNr,'') = ''" +
                    " AND strftime('%Y-%m-%d', substr(workDate, 7, 4)|| '-' || substr( work.workDate, 4, 2)|| '-' ||substr( work.workDate, 1, 2) ) " +
                    ">=  date( '" + fmt.format(begin.time) + "'" +
                    "  ) and " +
                    "strftime('%Y-%m-%d', substr(workDate, 7, 4)|| '-' || substr( work.workDate, 4, 2)|| '-' || substr( work.workDate, 1, 2) )" +
                    " <=  date( '" + fmt.format(end.time) + "')  " +
                    "group by   work._id " +
                    "ORDER BY  CAST(strftime('%s',strftime('%Y-%m-%d %H:%M',  substr(workDate, 7, 4)|| '-' || substr( work.workDate, 4, 2)|| '-' ||substr( work.workDate, 1, 2)   || ' ' || workTime)) as INT) ASC "

            val c = db?.rawQuery(
                selectQuery,
                null
            )
            val worksheetAgendaConfig = MainActivity.helper.getDefaultAgendaConfig(context)
            println(selectQuery)
            // Matches the stored dd-MM-yyyy date joined to the HH:mm time with a space.
            val dateformat: DateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm")

            if (c != null) c.use { cursor ->

                while (c.moveToNext()) {
                    // Any exception drops only this row. It is logged and the loop moves on.
                    try {
                        val startDate: Calendar = Calendar.getInstance()
                        var endDate: Calendar = Calendar.getInstance()
                        // If the date or time is NULL (!! throws) or fails to parse, startDate
                        // keeps the current moment. The row is still shown.
                        try{
                            val wrkdate = c?.getString(c.getColumnIndex("workDate"))
                            val wrktime = c?.getString(c.getColumnIndex("workTime"))
                            startDate.time = dateformat.parse("${wrkdate!!} ${wrktime!!}")
                        } catch(e: Exception) { /* the time is invalid, but we still want to show something */  }
                        // A null from getString renders as the text "null" in this template. So a
                        // row with NULL end fields is not empty here; its parse fails, and the
                        // catch below applies the same work-type fallback.
                        val endDateTime = "${c.getString(c.getColumnIndex("workEndDate"))} ${c.getString(c.getColumnIndex("workEndTime"))}".trim { it <= ' ' }
                        if (endDateTime.isEmpty()){
                            // if we don't have an enddatetime then look up the worktype
                            // and its minutes, then add that to the starttime
                            val newTypeOfWork = c?.getString(c.getColumnIndex("typeOfWork"))
                            val items = Helper.getWorkTypes(context)
                            var minutesFromWorkType: Int = 0
                            // The last matching work type with non-zero minutes wins. Zero-minute
                            // entries are ignored.
                            for (item in items) {
                                if (item.name == newTypeOfWork) {
                                    if (item.minutes != 0) {
                                        minutesFromWorkType = item.minutes
                                    }
                                }
                            }
                            // Without minutes, the end is derived from the start alone, so the
                            // event has no duration beyond what cloneStartCalendar gives.
                            endDate = if (minutesFromWorkType != 0){
                                GeschiedenisView.cloneStartWithWorktypeMinutesCalendar(startDate, minutesFromWorkType)
                            } else {
                                GeschiedenisView.cloneStartCalendar(startDate)
                            }

                        } else {
                            // Fallback for an end date or time that does not fit dd-MM-yyyy HH:mm.
                            // It uses the same work-type lookup as the empty case.
                            try{
                                endDate.time = dateformat.parse(endDateTime)
                            } catch (e: Exception) {
                                val newTypeOfWork = c?.getString(c.getColumnIndex("typeOfWork"))
                                val items = Helper.getWorkTypes(context)
                                var minutesFromWorkType: Int = 0
                                for (item in items) {
                                    if (item.name == newTypeOfWork) {
                                        if (item.minutes != 0) {
                                            minutesFromWorkType = item.minutes
                                        }
                                    }
                                }
                                endDate = if (minutesFromWorkType != 0){
                                    GeschiedenisView.cloneStartWithWorktypeMinutesCalendar(startDate, minutesFromWorkType)
                                } else {
                                    GeschiedenisView.cloneStartCalendar(startDate)
                                }
                            }
                        }

                            // A NULL shadowplanned counts as "0". Only the exact value "1" marks a
                            // sheet as shadow-planned.
                            val shadowPlanned = c?.getString(c.getColumnIndex("shadowplanned")) ?: "0"
                            val clientName: String = c?.getString(c.getColumnIndex("klant_naam")) ?: ""
                             val workDate = c?.getString(c.getColumnIndex("workDate")) ?: ""
                            val workTime = c?.getString(c.getColumnIndex("workTime")) ?: ""
                            val workEndDate = c?.getString(c.getColumnIndex("workEndDate")) ?: ""
                            val workEndTime = c?.getString(c.getColumnIndex("workEndTime")) ?: ""
                            val shadowWorkDate = c?.getString(c.getColumnIndex("shadowWorkDate")) ?: ""
                            val shadowWorkTime = c?.getString(c.getColumnIndex("shadowWorkTime")) ?: ""
                            val shadowWorkEndDate = c?.getString(c.getColumnIndex("shadowWorkEndDate")) ?: ""
                            val shadowWorkEndTime = c?.getString(c.getColumnIndex("shadowWorkEndTime")) ?: ""
                            // Only shadow-planned events get a title. For all others the title is
                            // empty.
                            val title = if (shadowPlanned == "1") { "${c?.getString(c.getColumnIndex("workTime"))} ${c?.getString(c.getColumnIndex("klant_naam"))}" } else { "" }
                            val adres: String = "${c?.getString(c.getColumnIndex("klant_staat"))} " +
                                    "${c?.getString(c.getColumnIndex("klant_straatnr"))} " +
                                    "${c?.getString(c.getColumnIndex("klant_postcode"))} " +
                                    "${c?.getString(c.getColumnIndex("klant_plaats"))}"

                        var administration: String? = c?.getString(c.getColumnIndex("administration"))
                                val status: String? = c?.getString(c.getColumnIndex("status"))
                                val changed: String? = c?.getString(c.getColumnIndex("changed"))


                                // create a local description
                                // that is built locally (prettynames, etc)
                                var localDescription = ""
                                worksheetAgendaConfig.forEach{
                                    // Phones put each field on its own line. Tablets keep the
                                    // fields inline, joined with " -".
                                    var separator = "\n"
                                    if(isTablet){
                                        separator = " -"
                                    }
                                    var databaseName = it.combinedName

                                    var useProjectName = ""
                                    // Project name and description are not columns of their own.
                                    // They are read from projectNr, and the flag records that the
                                    // value still has to be resolved.
                                    if (databaseName == "work_projectName") {
                                        databaseName = "projectNr"
                                        useProjectName = "work_projectName"
                                    }
                                    var useProjectDescription = ""
                                    if (databaseName == "work_projectDescription") {
                                        databaseName = "projectNr"
                                        useProjectDescription = "work_projectDescription"
                                    }
                                    var data = c?.getString(c.getColumnIndex(databaseName))

                                    // The name checked here is the possibly remapped combinedName.
                                    // Status and completion values are replaced by their display
                                    // form before the empty check.
                                    if (databaseName == "work_status" || databaseName == "work_workcompleted"){
                                        data = WerkbonnenAdapter.performTransform(context, c, databaseName)
                                    }

                                    // NULL or empty values are skipped for every field, including
                                    // the else branch.
                                    if ((data != null) && (data.isNotEmpty())){
                                        // check the preferred treatment of the field
                                        when(it.databaseName) {
                                            "work.WorkResources" -> {
                                                // The literal "[]" means there are no entries, so
                                                // the field is left out.
                                                if (data != "[]") {
                                                    localDescription += "${it.prettyName}: ${getMaterieelList(
                                                        data,
                                                        context
                                                    )}" + separator
                                                }
                                            }
                                            "work.WorkObject" -> { if (data != "[]") {
                                                localDescription += "${it.prettyName}: ${getObjectList(data, context)}" + separator
                                            }
                                            }

                                            "work.administration" -> {
                                                if(data != ""){
                                                    localDescription += "${it.prettyName}: ${getAdministrationName(data, context)}" + separator
                                            }}

                                            "work.projectName" -> {
                                                // The lookup runs only when the value came from
                                                // projectNr. Otherwise the raw column text is shown.
                                                if(useProjectName != ""){
                                                    localDescription += "${it.prettyName}: ${getProjectName(data, context)}"  + separator
                                                } else {
                                                    localDescription += "${it.prettyName}: $data" + separator
                                                }}

                                            "work.projectDescription" -> {
                                                if(useProjectDescription != ""){
                                                    localDescription += "${it.prettyName}: ${getProjectDescription(data, context)}" + separator
                                                } else {
                                                    localDescription += "${it.prettyName}: $data" + separator
                                                }}

                                            "work.priorityCode", "work.priorityMessage",
                                            "freefield.freefield1", "freefield.freefield2",
                                            "freefield.freefield3", "freefield.freefield4",
                                            "freefield.freefield5", "freefield.freefield6",
                                            "freefield.freefield7", "freefield.freefield8",
                                            "freefield.freefield9", "freefield.freefield10",
                                            "freefield.freefield11", "freefield.freefield12",
                                            "freefield.freefield13", "freefield.freefield14",
                                            "freefield.freefield15", "freefield.freefield16",
                                            "freefield.freefield17", "freefield.freefield18",
                                            "freefield.freefield19", "freefield.freefield20",
                                            "freefield.freefield21", "freefield.freefield22",
                                            "freefield.freefield23", "freefield.freefield24",
                                            "freefield.freefield25", "freefield.freefield26",
                                            "freefield.freefield27", "freefield.freefield28",
                                            "freefield.freefield29", "freefield.freefield30",
                                            "freefield.freefield31", "freefield.freefield32",
                                            "freefield.freefield33", "freefield.freefield34",
                                            "freefield.freefield35", "freefield.freefield36",
                                            "freefield.freefield37", "freefield.freefield38",
                                            "freefield.freefield39", "freefield.freefield40",
                                            "freefield.freefield41", "freefield.freefield42",
                                            "freefield.freefield43", "freefield.freefield44",
                                            "freefield.freefield45", "freefield.freefield46",
                                            "freefield.freefield47", "freefield.freefield48",
                                            "freefield.freefield49", "freefield.freefield50" -> {
                                                if (data != "") {
                                                    localDescription += "${it.prettyName}: $data" + separator
                                                }
                                            }
                                            else -> {
                                                localDescription += "${it.prettyName}: $data" + separator
                                            }
                                        }
                                    }


                                }

                                // Each replace pass is non-overlapping, so a run of n newlines
                                // becomes ceil(n/2). Four passes shrink a run of up to 16 newlines
                                // (16, 8, 4, 2, 1) to a single newline.
                                localDescription = localDescription.replace("\n\n", "\n")
                                localDescription = localDescription.replace("\n\n", "\n")
                                localDescription = localDescription.replace("\n\n", "\n")
                            localDescription = localDescription.replace("\n\n", "\n")

                            // Only a trailing "\n" is targeted. On tablets the " -" separator is a
                            // different string and is not matched by this call.
                            localDescription = removeEnd(localDescription, "\n")

                            val description = localDescription
                            val worksheetId = c?.getString(c.getColumnIndex("worksheetid"))

                            val calendarEvent = DrawableCalendarEvent(
                                title,
                                description,
                                adres,
                                ContextCompat.getColor(context, R.color.holo_orange_light),
                                startDate,
                                endDate,
                                false,
                                clientName,
                                workDate,
                                workTime,
                                workEndDate,
                                workEndTime,
                                shadowWorkDate,
                                shadowWorkEndDate,
                                shadowWorkTime,
                                shadowWorkEndTime,
                                shadowPlanned,
                                administration,
                                worksheetId
                            )
                            println(startDate)

                            calendarEvent.setCallback(callback)
                            // Column 0 is work._id from the SELECT. toLong throws on a non-numeric
                            // value, and the row-level catch then drops the whole event.
                            calendarEvent.id = c.getString(0).toLong()

                            // defaults before the status is applied
                            calendarEvent.statusBackground = R.drawable.bg_klaargezet
                            calendarEvent.isShadowPlanned = (shadowPlanned == "1")
                            calendarEvent.isCompleted = false

                            // color for special statuses shadow planned (light blue) or compleet/verzonden (grey)
                            if (shadowPlanned == "1") {
                                if ((status == "Compleet") || (status == "Verzonden")){
                                    calendarEvent.color = ContextCompat.getColor(context, R.color.holo_gray_light)
                                    calendarEvent.statusBackground = R.drawable.bg_compleet
                                } else {
                                    calendarEvent.color = ContextCompat.getColor(context, R.color.holo_blue_bright)
                                    calendarEvent.statusBackground = R.drawable.bg_shadowplanned
                                }
                            } else if (status == "Bewaard") {
                                calendarEvent.color = ContextCompat.getColor(context, R.color.holo_orange_light)
                                calendarEvent.statusBackground = R.drawable.bg_bewaard
                            } else if (status == "Klaargezet") {
                                calendarEvent.color = ContextCompat.getColor(context, R.color.holo_green_light)
                                calendarEvent.statusBackground = R.drawable.bg_klaargezet
                            } else {
                                if ((status == "Compleet") || (status == "Verzonden") || (status == "Afgehandeld")) {
                                    calendarEvent.color = ContextCompat.getColor(context, R.color.holo_gray_light)
                                    calendarEvent.statusBackground = R.drawable.bg_compleet
                                    calendarEvent.isCompleted = true
                                }
                            }

                            // finaly create an explanation of the status
                            if ((status == "Opgehaald") || (status == "Klaargezet")) {
                                calendarEvent.statusText = context.resources.getString(R.string.cyrebex_klaargezet)
                            } else if (((status == "Compleet") || (status == "Verzonden") || (status == "Afgehandeld"))
                                && (changed == "0")) {
                                calendarEvent.statusText = context.resources.getString(R.string.status_sent)
                            }
                            else if (status == "Nog te verzenden") {
                                calendarEvent.statusText = context.resources.getString(R.string.status_will_be_sent)
                                calendarEvent.color = ContextCompat.getColor(context, R.color.holo_gray_light)
                                // Any value other than "1", including NULL, selects the changed
                                // background.
                                if (changed != "1"){
                                    calendarEvent.statusBackground = R.drawable.bg_compleet_and_changed
                                } else {
                                    calendarEvent.statusBackground = R.drawable.bg_compleet
                                }
                                calendarEvent.isCompleted = true
                            } else if (status == "Nog te factureren") {
                                // This is literal text, not a string resource, so it is not
                                // translated.
                                calendarEvent.statusText = "Nog te factureren"
                                calendarEvent.color = ContextCompat.getColor(context, R.color.holo_gray_light)
                                calendarEvent.statusBackground = R.drawable.bg_compleet
                                calendarEvent.isCompleted = true
                            }
                            else {
                                calendarEvent.statusText = context.resources.getString(R.string.status_saved)
                            }
                        eventList.add(calendarEvent)
                    } catch(e:Exception){
                        Log.d("ERROR", e.message.toString())
                    }
                }
            }
            // Restores the administration that was active before getAccountAdministrations ran.
            MainActivity.helper.setActiveAdministration(activeAdmin)
            return eventList
        }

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
                                startCal.time = sdf.parse(c.getString(c.getColumnIndex("startDateTime")))
                                endCal.time =  sdf.parse(c.getString(c.getColumnIndex("endDateTime")))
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

            val itemType = GetObjectListStringListTypeToken().type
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
            val itemType = GetMaterieelListStringListTypeToken().type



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

                val objects = getAllObjects(db, uOrm)

                if (objects != null) {
                    for (i in objects.indices) {

                        if(objects[i].objSerialnumber == serialNr) {
                            return objects[i]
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
                    return projects[i].name ?: ""
                }
            }
            return ""
        }

        fun getProjectDescription(projectNr: String, context: Context?): String {
            val projects: List<Project> = Helper.getProjects(context)

            for (i in projects.indices) {
                if (projects[i].code == projectNr) {
                    return projects[i].description ?: ""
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
            val orderedQuery = sqlQuery + " ORDER BY CAST(strftime('%s',strftime('%Y-%m-%d %H:%M', substr(workDate, 7, 4)|| '-' || substr( work.workDate, 4, 2)|| '-' ||substr( work.workDate, 1, 2) || ' ' || workTime)) as INT) ASC  "

            val cursor: Cursor? = db?.rawQuery(orderedQuery, null)

                cursor?.use { c ->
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
                        row.isWorkcompleted = c.getString(c.getColumnIndex("workcompleted")) == "JA"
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
            return cursor?.use { it.getInt(it.getColumnIndex("COUNT()")) } ?: 0
        }

        //check if a customerContact exists
        fun contactExists(db: SQLiteDatabase, contact: CustomerContact): Boolean {
            val sql = ("SELECT * FROM KLANT_CONTACT WHERE " +
                    "debtorno = " + DatabaseUtils.sqlEscapeString(contact.getDebtorNo()) +
                    " AND code = " + DatabaseUtils.sqlEscapeString(contact.getCode()))
            val cursor = db.rawQuery(sql, null)
            cursor.moveToFirst()
            return cursor.count > 0
        }

        /**
         * The query selects one worksheet by _id. Its customer row must have klanttype 'klant'.
         * With limit 1, the loop sets fields at most once; with no match, an empty
         * WorksheetHistoryRow is returned.
         */
        fun DatabaseToWorksheetRowNeww(context: Context?, id: Int): WorksheetHistoryRow {
            val realValues = WorksheetHistoryRow()
            val db = getInstance(context)?.getReadableDatabase()

            val selectQuery = "SELECT work._id, " +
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
            db?.rawQuery(selectQuery, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    realValues.setDatabaseId(cursor.getString(cursor.getColumnIndex("_id")))
                    realValues.setWorksheet_id(cursor.getString(cursor.getColumnIndex("worksheetid")))
                    realValues.setWorksheetTempId(cursor.getString(cursor.getColumnIndex("temporaryId")))
                    realValues.setWorkDate(cursor.getString(cursor.getColumnIndex("workDate")))
                    realValues.setWorkTime(cursor.getString(cursor.getColumnIndex("workTime")))

                    // Only the exact text "JA" counts as completed. Any other value, including
                    // null, gives false.
                    realValues.setWorkcompleted(cursor.getString(cursor.getColumnIndex("workcompleted")) == "JA")

                    realValues.setStatus(cursor.getString(cursor.getColumnIndex("status")))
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
                    noteDbId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id")))
                }
            }
            return noteDbId
        }

        // get the number of customers
        @JvmStatic
        fun getKlantCount(context: Context?): Int {
            val db = getInstance(context)?.getReadableDatabase()
            val sql = "SELECT  COUNT() FROM KLANTEN"
            val cursor = db?.rawQuery(sql, null)
            return cursor?.use {
                it.moveToFirst()
                it.getInt(it.getColumnIndex("COUNT()"))
            } ?: 0
        }

        // get the number of materials
        @JvmStatic
        fun getMaterialCount(context: Context?): Int {
            val db = getInstance(context)?.getReadableDatabase()
            val sql = "SELECT COUNT() FROM MATERIAAL"
            val cursor = db?.rawQuery(sql, null)
            return cursor?.use {
                it.moveToFirst()
                it.getInt(it.getColumnIndex("COUNT()"))
            } ?: 0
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
            return cursor.count > 0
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

        // Returns true unless the stored flag is "1"; null when there is no database or cursor.
        fun isImagesChanged(context: Context?, worksheet: Worksheet) : Boolean? {
            val database = DatabaseHelper.getInstance(context)?.readableDatabase
            val query = "SELECT * FROM WORKSHEETS WHERE worksheetid = ? OR temporaryId = ?"


            // The template turns a null id into the text "null", so both arguments are always
            // non-null strings. A row matching either id is accepted.
            database?.rawQuery(query, arrayOf("${worksheet.worksheet_id}", "${worksheet.temporaryId}"))?.use {
                var value = ""

                // Only the first matching row is read. With no match, value stays "" and the
                // method returns true.
                if (it.moveToNext()) {
                    value = it.getString(it.getColumnIndex("imagesChanged"))
                }
                // A null column value also differs from "1" and so yields true.
                return value != "1"
            }
            return null
        }

        fun isFormChanged(context: Context?, worksheet: Worksheet) : Boolean? {
            val database = DatabaseHelper.getInstance(context)?.readableDatabase
            val query = "SELECT * FROM WORKSHEETS WHERE worksheetid = ? OR temporaryId = ?"


            database?.rawQuery(query, arrayOf("${worksheet.worksheet_id}", "${worksheet.temporaryId}"))?.use {
                var value = ""

                if (it.moveToNext()) {
                    value = it.getString(it.getColumnIndex("formChanged"))
                }
                return value != "1"
            }
            return null
        }

        fun isFileChanged(context: Context?, worksheet: Worksheet) : Boolean? {
            val database = DatabaseHelper.getInstance(context)?.readableDatabase
            val query = "SELECT * FROM WORKSHEETS WHERE worksheetid = ? OR temporaryId = ?"


            database?.rawQuery(query, arrayOf("${worksheet.worksheet_id}", "${worksheet.temporaryId}"))?.use {
                var value = ""

                if (it.moveToNext()) {
                    value = it.getString(it.getColumnIndex("fileChanged"))
                }
                return value != "1"
            }
            return null
        }

        fun countLocalClients(db: SQLiteDatabase) : Int {
            // The result column is named literally "COUNT()", which the getColumnIndex lookup
            // below depends on. Adding an alias would need the lookup changed to match.
            val query = "SELECT COUNT() FROM KLANTEN WHERE local_contact = '1'"
            val queryResult =  db.rawQuery(query, null)
            queryResult?.use {
                // A COUNT query always returns exactly one row, so moving to the first row cannot
                // fail here.
                it.moveToFirst()
                return it.getInt(queryResult.getColumnIndex("COUNT()"))
            }

            return 0
        }

        fun getLocalClients(db: SQLiteDatabase, uOrm : MicroOrm) : MutableList<CustomerClient>? {
            val query = "SELECT * FROM KLANTEN WHERE local_contact = '1'"
            val queryResult =  db.rawQuery(query, null)
            queryResult?.use {
                it.moveToFirst()
                // No matching rows gives null, not an empty list, so callers must check for null.
                if (it.count > 0) {
                    return uOrm.listFromCursor(it, CustomerClient::class.java)
                }
            }

            return null
        }

        fun countLocalObjects(db: SQLiteDatabase) : Int {
            val query = "SELECT COUNT() FROM OBJECTEN WHERE local_object = '1'"
            val queryResult =  db.rawQuery(query, null)
            queryResult?.use {
                it.moveToFirst()
                return it.getInt(queryResult.getColumnIndex("COUNT()"))
            }

            return 0
        }

        fun countLocalUpdate(db: SQLiteDatabase) : Int {
            val query = "SELECT COUNT() FROM OBJECTEN WHERE local_update = '1'"
            val queryResult =  db.rawQuery(query, null)
            queryResult?.use {
                it.moveToFirst()
                return it.getInt(queryResult.getColumnIndex("COUNT()"))
            }

            return 0
        }

        fun countLocalObjectParts(db: SQLiteDatabase) : Int {
            val query = "SELECT COUNT() FROM OBJECT_PARTS_NEW WHERE is_local = '1'"
            val queryResult = db.rawQuery(query, null)
            queryResult?.use {
                it.moveToFirst()
                return it.getInt(queryResult.getColumnIndex("COUNT()"))
            }
            return 0
        }

        fun getLocalObjects(db: SQLiteDatabase, uOrm: MicroOrm) : MutableList<WorkorderObject>? {
            val query = "SELECT * FROM OBJECTEN WHERE local_object = '1'"
            val queryResult =  db.rawQuery(query, null)
            queryResult?.use {
                it.moveToFirst()
                // As with the clients, no matching rows gives null rather than an empty list.
                if (it.count > 0) {
                    return uOrm.listFromCursor(it, WorkorderObject::class.java)
                }
            }

            return null
        }

        fun getWorksheetsByObjectCode(context: Context?, uOrm : MicroOrm?, objCode: String) : MutableList<Worksheet> {
            val database = DatabaseHelper.getInstance(context)?.readableDatabase
            // WorkObject holds the work objects as JSON text, so this is a substring match. For
            // example, code "12" also matches a sheet containing "123". A % or _ inside objCode
            // acts as a wildcard. Rows with status 'verzonden' are left out.
            val query = "SELECT * FROM WORKSHEETS WHERE WorkObject LIKE ? AND status != 'verzonden'"


            // The list stays empty both when nothing matches and when no database could be opened.
            val worksheets = mutableListOf<Worksheet>()
            database?.rawQuery(query, arrayOf("%$objCode%"))?.use {
                while (it.moveToNext()) {
                    val worksheet = Worksheet()
                    worksheet.databaseId = it.getString(it.getColumnIndex("_id"))
                    worksheet.worksheet_id = it.getString(it.getColumnIndex("worksheetid"))
                    worksheet.customerid = it.getString(it.getColumnIndex("administration"))
                    worksheet.temporaryId = it.getString(it.getColumnIndex("temporaryId"))
                    worksheet.changedEmployee = it.getString(it.getColumnIndex("changeEmployeeNr"))
                    worksheet.orderNr = it.getString(it.getColumnIndex("orderNr"))
                    worksheet.workorderNo = it.getString(it.getColumnIndex("workorderno"))
                    worksheet.projectNr = it.getString(it.getColumnIndex("projectNr"))
                    worksheet.externProjectNr = it.getString(it.getColumnIndex("externProjectNr"))
                    worksheet.workDate = it.getString(it.getColumnIndex("workDate"))
                    worksheet.workTime = it.getString(it.getColumnIndex("workTime"))
                    worksheet.jobNr = it.getString(it.getColumnIndex("jobNr"))
                    worksheet.typeOfWork = it.getString(it.getColumnIndex("typeOfWork"))
                    worksheet.workDescription = it.getString(it.getColumnIndex("workDescription"))
                    worksheet.paymentMethod = it.getString(it.getColumnIndex("paymentMethod"))
                    // Only the exact, case-sensitive text "JA" counts as completed. Null or any
                    // other value gives false.
                    worksheet.workcompleted = it.getString(it.getColumnIndex("workcompleted")) == "JA"
                    worksheet.creationDate = it.getString(it.getColumnIndex("creationDate"))
                    worksheet.status = it.getString(it.getColumnIndex("status"))
                    worksheet.signature = it.getString(it.getColumnIndex("signature"))
                    worksheet.internalWorkdescription = it.getString(it.getColumnIndex("InternalWorkDescription"))
                    worksheet.workStatus = it.getString(it.getColumnIndex("WorkStatus"))
                    worksheet.shortWorkDescription = it.getString(it.getColumnIndex("shortWorkDescription"))
                    worksheet.comment = it.getString(it.getColumnIndex("comment"))
                    worksheet.errorCode = it.getString((it.getColumnIndex("errorCode")))
                    worksheet.errorMessage = it.getString(it.getColumnIndex("errorMessage"))
                    worksheet.solutionCode = it.getString(it.getColumnIndex("solutionCode"))
                    worksheet.solutionMessage = it.getString(it.getColumnIndex("solutionMessage"))
                    worksheet.roundingAmount = it.getDouble(it.getColumnIndex("roundingAmount"))
                    worksheet.minimumHours = it.getDouble(it.getColumnIndex("minimumHours"))
                    worksheet.priorityCode = it.getString(it.getColumnIndex("priorityCode"))
                    worksheet.priorityMessage = it.getString(it.getColumnIndex("priorityMessage"))
                    worksheet.adrCode = it.getString(it.getColumnIndex("adr_code"))
                    worksheet.cpnCode = it.getString(it.getColumnIndex("cpn_code"))
                    worksheet.signatureContactperson = it.getString(it.getColumnIndex("signature_person"))
                    worksheet.shadowOrder = it.getString(it.getColumnIndex("shadowplanned"))
                    worksheet.emailClientChecked = it.getString(it.getColumnIndex("checkEmailClient"))
                    worksheet.emailCompanyChecked = it.getString(it.getColumnIndex("checkEmailCompany"))
                    worksheet.emailCustomerChecked = it.getString(it.getColumnIndex("checkEmailCustomer"))
                    worksheet.emailSelfChecked = it.getString(it.getColumnIndex("checkEmailSelf"))
                    worksheet.worksheetOwner = it.getString(it.getColumnIndex("worksheetOwner"))
                    worksheet.currentStep = it.getInt(it.getColumnIndex("currentStep"))
                    worksheet.mutationDate = it.getString(it.getColumnIndex("mutationDate"))
                    worksheet.pickupPlanning = it.getString(it.getColumnIndex("pickupPlanning"))
                    worksheet.extraEmail = it.getString(it.getColumnIndex("extraEmail"))

                    // Shared by the work objects and the work resources columns
                    val objectsToken = GetWorksheetsByObjectCodeStringListTypeToken().type
                    // Malformed or missing JSON is ignored, and the field keeps whatever value
                    // Worksheet() gave it. The same holds for the other guarded reads below.
                    try {
                        worksheet.workObjects = Gson().fromJson<List<String>?>(it.getString(it.getColumnIndex("WorkObject")), objectsToken)
                    }
                    catch (e: Exception) {
                    }
                    try {
                        worksheet.recievers = Gson().fromJson<List<WorksheetSendTo>?>(it.getString(it.getColumnIndex("receivers")), GetWorksheetsByObjectCodeSendToTypeToken().type)
                    }
                    catch (e: Exception) {
                    }
                    worksheet.changedEmployee = it.getString(it.getColumnIndex("changeEmployeeNr"))
                    try {
                        worksheet.workResources = Gson().fromJson<List<String>?>(it.getString(it.getColumnIndex("WorkResources")), objectsToken)
                    }
                    catch (e: Exception) {
                    }
                    try {
                        worksheet.WORKSHEET_EMAIL_ZELF = it.getString(it.getColumnIndex("WORKSHEET_EMAIL_ZELF"))
                        worksheet.WORKSHEET_EMAIL_BEDRIJF = it.getString((it.getColumnIndex("WORKSHEET_EMAIL_BEDRIJF")))
                    }
                    catch (e: Exception) {
                    }
                    // The form column may hold either a single form or a list of forms
                    val customFormTypeToken = GetWorksheetsByObjectCodeCustomFormTypeToken().type
                    try {
                        // A JSON object parses here and makes the list parse below throw. A JSON
                        // array throws here and parses below. So exactly one branch normally adds
                        // forms, and the stack trace printed here is expected for array-shaped
                        // data.
                        val tempForm = Gson().fromJson<CustomForm?>(it.getString(it.getColumnIndex("WORKSHEET_FORM")), customFormTypeToken)
                        if (tempForm != null) {
                            worksheet.WORKSHEET_FORM.add(tempForm)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    try {
                        // Forms are appended to the existing WORKSHEET_FORM list, after any single
                        // form added above.
                        val tempForms = Gson().fromJson<List<CustomForm>?>(it.getString(it.getColumnIndex("WORKSHEET_FORM")), GetWorksheetsByObjectCodeCustomFormListTypeToken().type)
                        if (tempForms != null && tempForms.size > 0) {
                            for(form in tempForms) {
                                worksheet.WORKSHEET_FORM.add(form)
                            }
                        }
                    }
                    catch (e: Exception) {

                    }
                    try {
                        // Each change flag is true only when the stored text is exactly "1".
                        worksheet.changed = it.getString(it.getColumnIndex("changed")) == "1"
                    } catch (e: Exception) {
                    }
                    try {
                        worksheet.imagesChanged = it.getString(it.getColumnIndex("imagesChanged")) == "1"
                    } catch (e: Exception) {
                    }
                    try {
                        worksheet.formsChanged = it.getString(it.getColumnIndex("formChanged")) == "1"
                    } catch (e: Exception) {
                    }
                    try {
                        worksheet.documentsChanged = it.getString(it.getColumnIndex("fileChanged")) == "1"
                    } catch (e: Exception) {
                    }
                    worksheet.workEndDate = it.getString(it.getColumnIndex("workEndDate"))
                    worksheet.workEndTime = it.getString(it.getColumnIndex("workEndTime"))
                    worksheet.shadowWorkDate = it.getString(it.getColumnIndex("shadowWorkDate"))
                    worksheet.shadowWorkTime = it.getString(it.getColumnIndex("shadowWorkTime"))
                    worksheet.shadowWorkEndDate = it.getString(it.getColumnIndex("shadowWorkEndDate"))
                    worksheet.shadowWorkEndTime = it.getString(it.getColumnIndex("shadowWorkEndTime"))


                    // One Worksheet is built per row, in cursor order. No deduplication is done,
                    // so each matching row appears once.
                    worksheets.add(worksheet)
                }
            }


            return worksheets
        }


        fun getCustomerNameByWorksheetId(context: Context?, uOrm : MicroOrm?, worksheetId: String) : String {
            val database = DatabaseHelper.getInstance(context)?.readableDatabase
            val clientQuery = "SELECT * FROM WORKSHEET_KLANTEN WHERE worksheet_id = ?"
            // Only the first matching row is used, even if a worksheet has several linked clients.
            database?.rawQuery(clientQuery, arrayOf(worksheetId))?.use {
                if (it.moveToNext()) {
                    return it.getString(it.getColumnIndex("naam"))
                }
            }
            // An empty string means either no linked client or no database.
            return ""
        }


        //Object Parts
        fun getLocalObjectParts(db: SQLiteDatabase, uOrm: MicroOrm): List<ObjectPart>? {
            // The flag is compared as the text '1', and setObjectPartSynced later sets it to '0'.
            db.rawQuery("SELECT * FROM OBJECT_PARTS_NEW WHERE is_local = '1'",
                null)?.use { cursor ->
                cursor.moveToFirst()
                // An empty result returns null instead of an empty list, so callers must check for
                // null.
                if (cursor.count > 0) {
                    return uOrm.listFromCursor(cursor, ObjectPart::class.java)
                }
            }
            return null
        }

        //Objects
        fun getLocalUpdateObjects(db: SQLiteDatabase, uOrm: MicroOrm): List<WorkorderObject>? {
            db.rawQuery("SELECT * FROM OBJECTEN WHERE local_update = '1'",
                null)?.use { cursor ->
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    return uOrm.listFromCursor(cursor, WorkorderObject::class.java)
                }
            }
            return null
        }
        //KLANTEN
        fun getClientList(db: SQLiteDatabase, uOrm: MicroOrm) : List<CustomerClient>? {
            db.rawQuery("SELECT * FROM KLANTEN", null)?.use { cursor ->
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    return uOrm.listFromCursor(cursor, CustomerClient::class.java)
                }
            }
            return null
        }

        fun setClientSynced(db: SQLiteDatabase, client: CustomerClient) {
            // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
            // a'b becomes 'a''b'.
            db.execSQL("UPDATE KLANTEN SET local_contact = '0' WHERE debtorno = " + DatabaseUtils.sqlEscapeString(client.debtorno))
        }

        fun setObjectSynced(db: SQLiteDatabase, obj: WorkorderObject) {
            db.execSQL("UPDATE OBJECTEN SET local_object = '0' WHERE obj_code = " + DatabaseUtils.sqlEscapeString(obj.objCode))
        }

        fun setObjectPartSynced(db: SQLiteDatabase, obj: ObjectPart) {
            db.execSQL("UPDATE OBJECT_PARTS_NEW SET is_local = '0' WHERE opr_id = " + DatabaseUtils.sqlEscapeString(obj.oprId))
        }

        fun setUpdatedObjectSynced(db: SQLiteDatabase, obj: WorkorderObject) {
            // This clears only local_update. The local_object flag that setObjectSynced resets is
            // left as it is.
            db.execSQL("UPDATE OBJECTEN SET local_update = '0' WHERE obj_code = " + DatabaseUtils.sqlEscapeString(obj.objCode))
        }

        fun countLocalAddresses(db: SQLiteDatabase) : Int {
            db.rawQuery("SELECT COUNT() FROM KLANT_ADDRESSES WHERE local_address = '1'",
                null)?.use { cursor ->
                cursor.moveToFirst()
                // COUNT() always returns exactly one row, and its column is named literally
                // "COUNT()". The 0 below is returned only when rawQuery gives null.
                return cursor.getInt(cursor.getColumnIndex("COUNT()"))
            }
            return 0
        }

        fun getLocalAdresses(db: SQLiteDatabase, uOrm: MicroOrm): List<CustomerAddress>? {
            db.rawQuery("SELECT * FROM KLANT_ADDRESSES WHERE local_address = '1'",
                null)?.use { cursor ->
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    return uOrm.listFromCursor(cursor, CustomerAddress::class.java)
                }
            }
            return null
        }

        fun setAddressSynced(db: SQLiteDatabase, address: CustomerAddress) {
            // An address is matched by debtorno together with code, so only the row where both
            // match is reset.
            db.execSQL("UPDATE KLANT_ADDRESSES SET local_address = '0' WHERE debtorno = " + DatabaseUtils.sqlEscapeString(address.debtorNo) + " AND code = " + DatabaseUtils.sqlEscapeString(address.code))
        }

        fun deleteLocalAdress(db: SQLiteDatabase, address: CustomerAddress) {
            db.execSQL("DELETE FROM KLANT_ADDRESSES WHERE _id = '" + address.tableId + "'")
        }

        fun countLocalContacts(db: SQLiteDatabase) : Int {
            db.rawQuery("SELECT COUNT() FROM KLANT_CONTACT WHERE local_contact = '1'",
                null)?.use { cursor ->
                cursor.moveToFirst()
                // The count is one row named "COUNT()", read the same way as in
                // countLocalAddresses.
                return cursor.getInt(cursor.getColumnIndex("COUNT()"))
            }
            return 0
        }

        fun getLocalContacts(db: SQLiteDatabase, uOrm: MicroOrm) : List<CustomerContact>? {
            db.rawQuery("SELECT * FROM KLANT_CONTACT WHERE local_contact = '1'",
                null)?.use { cursor ->
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    return uOrm.listFromCursor(cursor, CustomerContact::class.java)
                }
            }
            return null
        }

        fun deleteLocalContact(db: SQLiteDatabase, contact: CustomerContact) {
            db.execSQL("DELETE FROM KLANT_CONTACT WHERE _id = '" + contact.tableId + "'")
        }

        fun clearWarehouses(context: Context?) {
            val helper = getInstance(context)
            val database = helper?.readableDatabase
            database?.execSQL("DELETE FROM WAREHOUSES")
        }

        fun clearWarehouseStock(context: Context?) {
            val helper = getInstance(context)
            val database = helper?.readableDatabase
            database?.execSQL("DELETE FROM WAREHOUSE_STOCK")
        }


        fun switchDatabase(context: Context?) {
            // Passes null as the second argument to the two-argument overload.
            switchDatabase(context, null)
        }


    }
}
