package com.cyrebex.data

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.google.gson.Gson
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.UrenListItem
import com.cyrebex.objects.Worksheet

/**
 * SQLiteOpenHelper for the work order tables. Every worksheet save goes through the companion's
 * WorksheetToDatabase, which writes the main row first and then its child rows keyed by that row's
 * id.
 */
class DatabaseHelper(context: Context, name: String?,
                     factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    companion object {

        private var instance: DatabaseHelper? = null

        // Stores a worksheet together with its customer, client, materials, hours, free fields,
        // images and documents. Returns the database id, or -1 when the work order already exists.
        fun WorksheetToDatabase(context: Context, worksheet: Worksheet?): Int? {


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
                    ) + ", " + DatabaseUtils.sqlEscapeString(worksheet.changedEmployee) + ", " + DatabaseUtils.sqlEscapeString(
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
                            ) + ", " + DatabaseUtils.sqlEscapeString(material.rowId) + ", " + DatabaseUtils.sqlEscapeString(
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
    }

}
