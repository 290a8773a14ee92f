package com.cyrebex.data

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper

// SQL table definitions and the column and key name constants used by the database.
class DatabaseHelper(context: Context?) : SQLiteOpenHelper(context, DATABASE_LOG_NAME, null, DATABASE_VERSION) {

    /**
     * DATABASE_VERSION must only go up. Raising it makes SQLiteOpenHelper call onUpgrade on
     * installed databases. A number below the installed one calls onDowngrade, which throws by
     * default. DATABASE_LOG_NAME is the database file name, so changing it opens a new, empty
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
    }
}
