package com.cyrebex.data

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.cyrebex.activities.MainActivity

/**
 * Version 71 is stored in the database file. When SQLiteOpenHelper opens a file with a lower
 * version it calls onUpgrade, so any schema change to these columns needs a higher number here.
 * The name defaults to "cyrebex" unless a caller passes another one.
 */
class DatabaseHelper(private val context: Context, name: String = "cyrebex") : SQLiteOpenHelper(context, name, null, 71) {

    companion object {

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
        private val WORKSHEET_CHANGED = "worksheetChanged"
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
        private val WORKSHEET_FREEFIELD13 = "freefield13"
        private val WORKSHEET_FREEFIELD17 = "freefield17"
        private val WORKSHEET_FREEFIELD21 = "freefield21"
        const val WORKSHEET_JOBNR = "jobNr"
        private val WORKSHEET_FREEFIELD1 = "freefield1"
        private val WORKSHEET_FREEFIELD2 = "freefield2"
        const val WORKSHEET_FREEFIELD3 = "freefield3"
        const val WORKSHEET_FREEFIELD4 = "freefield4"
        const val WORKSHEET_FREEFIELD5 = "freefield5"
        const val WORKSHEET_FREEFIELD6 = "freefield6"
        const val WORKSHEET_FREEFIELD7 = "freefield7"
        const val WORKSHEET_FREEFIELD8 = "freefield8"
        const val WORKSHEET_FREEFIELD9 = "freefield9"
        private val WORKSHEET_FREEFIELD10 = "freefield10"
        private val WORKSHEET_FREEFIELD11 = "freefield11"
        private val WORKSHEET_FREEFIELD12 = "freefield12"
        private val WORKSHEET_FREEFIELD14 = "freefield14"
        private val WORKSHEET_FREEFIELD15 = "freefield15"
        private val WORKSHEET_FREEFIELD16 = "freefield16"
        private val WORKSHEET_FREEFIELD18 = "freefield18"
        private val WORKSHEET_FREEFIELD19 = "freefield19"
        private val WORKSHEET_FREEFIELD20 = "freefield20"
        private val WORKSHEET_FREEFIELD22 = "freefield22"
        private val WORKSHEET_FREEFIELD23 = "freefield23"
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
         * The single helper shared by every getInstance caller.
         */
        private var instance: DatabaseHelper? = null

        /**
         * This is evaluated once, when the companion object is first loaded. A later change of the
         * active administration does not change it. An empty or null administration gives
         * "cyrebex", and any other value gives the prefixed name.
         */
        private var DATABASE_NAME =
            if ( MainActivity.helper  != null &&
                MainActivity.helper .activeAdministration != null &&
                MainActivity.helper .activeAdministration !="") "outsmart-" + MainActivity.helper .activeAdministration
            else "cyrebex"

        /**
         * Use DatabaseHelper.getInstance(someContext) to connect to the database class.
         * The database is at this moment called 'cyrebex'
         */
        fun getInstance(context: Context): DatabaseHelper {
            // The first caller's context is kept for the life of the process, and later contexts
            // are ignored. The instance is built with the default name, not DATABASE_NAME.
            if (instance == null) {
                instance = DatabaseHelper(context)
            }
            return instance!!
        }
    }


    init {
        // This runs when the helper object is built. SQLiteOpenHelper opens or creates the file
        // only on the first getReadableDatabase or getWritableDatabase call.
        Log.i("db_cyrebex", "$DATABASE_NAME INSTALLED")
    }

}
