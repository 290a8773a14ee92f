package com.cyrebex.data

import android.database.sqlite.SQLiteOpenHelper

/**
 * Holds the SQLite table and column names used with this helper. Each value is the identifier
 * exactly as it appears in SQL.
 */
class DatabaseHelper : SQLiteOpenHelper {

    /**
     * Kotlin inlines const val values into every caller at compile time. A changed value takes
     * effect only in code recompiled against it.
     */
    companion object {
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
    }
}
