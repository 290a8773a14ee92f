package com.cyrebex.data

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// Schema upgrade steps from version 19 through 57, which create tables and add columns to existing tables.
class DatabaseHelper : SQLiteOpenHelper {

    /**
     * These values are the stored SQLite table names and are spliced directly into SQL text.
     * Changing one makes every upgrade step address a different table. It does not rename the
     * table in an existing database.
     */
    companion object {
        private const val TABLE_DEBITEUREN = "KLANTEN"
        private const val TABLE_CONTACT = "KLANT_CONTACT"
        private const val TABLE_MATERIALEN = "MATERIAAL"
        private const val TABLE_CYREBEX = "WORKSHEETS"
        private const val TABLE_CYREBEX_UREN = "WORKSHEET_UREN"
        private const val TABLE_CYREBEX_MATERIALEN = "WORKSHEET_MATERIALEN"
        private const val TABLE_CYREBEX_IMAGES = "WORKSHEET_IMAGES"
        private const val TABLE_CYREBEX_DOCUMENTS = "WORKSHEET_DOCUMENTS"
        private const val TABLE_CYREBEX_CONTACT = "WORKSHEET_KLANTEN"

        private const val TABLE_OBJECTEN = "OBJECTEN"
        private const val TABLE_OBJECT_PARTS_NEW = "OBJECT_PARTS_NEW"
        private const val TABLE_OBJECT_FREEFIELDS = "OBJECT_FREEFIELDS"

        private const val TABLE_KLANT_ADDRESSES = "KLANT_ADDRESSES"

        /**
         * This is the only table name in the companion that is visible outside this class.
         */
        const val TABLE_CYREBEX_FREEFIELDS = "WORKSHEET_FREEFIELDS"

        private const val TABLE_WAREHOUSES = "WAREHOUSES"
        private const val TABLE_WAREHOUSE_STOCK = "WAREHOUSE_STOCK"
    }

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

}
