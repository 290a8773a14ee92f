package com.cyrebex.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * SQLiteOpenHelper calls onCreate only when the database file named by databaseNameAll does not
 * exist yet. VERSION decides whether an existing file is treated as needing an upgrade.
 */
class DatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, VariableStore().databaseNameAll, null, VERSION) {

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
}
