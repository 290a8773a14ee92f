package com.cyrebex.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteBlobTooBigException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.format.DateFormat
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.cyrebex.adapters.MaterialListItem
import com.cyrebex.adapters.UrenListItem
import com.cyrebex.custom.CustomForm
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.Document
import com.cyrebex.objects.MaterialFreeField
import com.cyrebex.objects.Worksheet
import com.cyrebex.objects.WorksheetFreeField
import com.cyrebex.objects.WorksheetImage
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DatabaseHelper(context: Context?, private val DATABASE_NAME: String, factory: SQLiteDatabase.CursorFactory?, private val DATABASE_VERSION: Int) : SQLiteOpenHelper(context, DATABASE_NAME, factory, DATABASE_VERSION) {


    companion object {
        private var instance : DatabaseHelper? = null

        /**
         * The first call fixes the file name and schema version for the life of the process; later
         * calls ignore their context and return the same helper.
         */
        @Synchronized
        fun getInstance(context: Context?) : DatabaseHelper?
        {
            if (instance == null)
                // Raising this version number makes SQLiteOpenHelper run its upgrade path the next
                // time the database is opened.
                instance = DatabaseHelper(context, "cyrebex.db", null, 71)
            return instance
        }

        /**
         * Saves the worksheet and its child rows, matching an existing row by temporaryId. It sets
         * worksheet.databaseId to the row's _id and returns false if any step throws.
         */
        fun worksheetToDatabase(context: Context, worksheet: Worksheet, isAttached: Boolean) : Boolean {
            // None of the writes below run inside a transaction. An exception part-way returns
            // false but leaves every row written before it in place.
            try {
                instance = getInstance(context)
                val db = instance?.writableDatabase
                val worksheetCursor = db?.rawQuery("SELECT * FROM WORKSHEETS WHERE temporaryId = ?", arrayOf(worksheet.temporaryId.toString()))
                // Update or insert the worksheet
                val worksheetValues = ContentValues()
                worksheetValues.put("worksheetid", worksheet.worksheet_id)
                worksheetValues.put("changed", worksheet.isChanged)
                worksheetValues.put("mutationDate", worksheet.mutationDate)
                worksheetValues.put("imagesChanged", worksheet.imagesChanged)
                worksheetValues.put("formChanged",worksheet.formsChanged)
                worksheetValues.put("fileChanged", worksheet.documentsChanged)
                worksheetValues.put("temporaryId",worksheet.temporaryId)
                worksheetValues.put("changeEmployeeNr", worksheet.changedEmployee)
                worksheetValues.put("orderNr", worksheet.orderNr)
                worksheetValues.put("administration",worksheet.customerid)
                worksheetValues.put("workorderno", worksheet.workorderNo)
                worksheetValues.put("projectNr", worksheet.projectNr)
                worksheetValues.put("externProjectNr", worksheet.externProjectNr)
                worksheetValues.put("workDate", worksheet.workDate)
                worksheetValues.put("workTime", worksheet.workTime)
                worksheetValues.put("shortWorkDescription", worksheet.shortWorkDescription)
                worksheetValues.put("comment", worksheet.comment)
                worksheetValues.put("workDescription", worksheet.workDescription)
                worksheetValues.put("InternalWorkDescription",worksheet.internalWorkdescription)
                worksheetValues.put("jobNr", worksheet.jobNr)
                worksheetValues.put("typeOfWork", worksheet.typeOfWork)
                worksheetValues.put("paymentMethod", worksheet.paymentMethod)
                // Stored as the text "JA" or "NEE"; DatabaseToWorksheet treats only "JA" as
                // completed.
                worksheetValues.put("workcompleted", if (worksheet.isWorkcompleted) "JA" else "NEE")
                worksheetValues.put("signature", worksheet.signature)
                worksheetValues.put("status", worksheet.status)
                worksheetValues.put("creationDate", worksheet.creationDate)
                worksheetValues.put("errorCode",worksheet.errorCode)
                worksheetValues.put("errorMessage",worksheet.errorMessage)
                worksheetValues.put("solutionCode",worksheet.solutionCode)
                worksheetValues.put("solutionMessage",worksheet.solutionMessage)
                worksheetValues.put("minimumHours",worksheet.minimumHours)
                worksheetValues.put("roundingAmount",worksheet.roundingAmount)
                worksheetValues.put("priorityCode",worksheet.priorityCode)
                worksheetValues.put("priorityMessage",worksheet.priorityMessage)
                worksheetValues.put("adr_code", worksheet.adrCode)
                worksheetValues.put("cpn_code", worksheet.cpnCode)
                worksheetValues.put("signature_person", worksheet.signatureContactperson)
                worksheetValues.put("shadowplanned", worksheet.shadowOrder)
                worksheetValues.put("currentStep", worksheet.currentStep)
                worksheetValues.put("worksheetOwner", worksheet.worksheetOwner)
                worksheetValues.put("checkEmailClient", worksheet.emailClientChecked)
                worksheetValues.put("checkEmailCompany", worksheet.emailCompanyChecked)
                worksheetValues.put("checkEmailCustomer", worksheet.emailCustomerChecked)
                worksheetValues.put("checkEmailSelf", worksheet.emailSelfChecked)
                // Lists are stored as Gson JSON text and read back with the matching TypeToken
                // types in DatabaseToWorksheet.
                worksheetValues.put("receivers", Gson().toJson(worksheet.recievers))
                worksheetValues.put("pickupPlanning",worksheet.pickupPlanning)
                worksheetValues.put("extraEmail", worksheet.extraEmail)
                worksheetValues.put("workEndDate", worksheet.workEndDate)
                worksheetValues.put("workEndTime", worksheet.workEndTime)
                worksheetValues.put("shadowWorkDate", worksheet.shadowWorkDate)
                worksheetValues.put("shadowWorkTime", worksheet.shadowWorkTime)
                worksheetValues.put("shadowWorkEndDate", worksheet.shadowWorkEndDate)
                worksheetValues.put("shadowWorkEndTime", worksheet.shadowWorkEndTime)
                worksheetValues.put("WorkResources", Gson().toJson(worksheet.workResources))
                worksheetValues.put("WorkObject", Gson().toJson(worksheet.workObjects))
                worksheetValues.put("WORKSHEET_EMAIL_ZELF", worksheet.getWORKSHEET_EMAIL_ZELF())
                worksheetValues.put("WORKSHEET_EMAIL_BEDRIJF", worksheet.getWORKSHEET_EMAIL_BEDRIJF())
                worksheetValues.put("WORKSHEET_FORM", Gson().toJson(worksheet.getWORKSHEET_FORM()))
                worksheetValues.put("worksheetSignature",worksheet.worksheetSignature)
                worksheetValues.put("blobSignature",worksheet.blobSignature)
                worksheetValues.put("ascSignature",worksheet.ascSignature)

                // A row already holding this temporaryId is updated in place, otherwise a new row
                // is inserted. In both cases databaseId ends up as the row's _id, which every
                // child table below is keyed on.
                if (worksheetCursor!!.count > 0) {

                    worksheetCursor.moveToFirst();
                    worksheet.databaseId = worksheetCursor.getString(worksheetCursor.getColumnIndex("_id"))
                    db?.update("WORKSHEETS", worksheetValues, "_id = ?",  arrayOf(worksheetCursor.getString(worksheetCursor.getColumnIndex("_id")).toString()))

                } else {
                    db?.insert("WORKSHEETS", null, worksheetValues)

                    val instance: DatabaseHelper? = getInstance(context)
                    val readableDatabase = instance?.readableDatabase
                    // last_insert_rowid() is tracked per connection, so this only gives the new
                    // WORKSHEETS row because the same singleton's database connection did the
                    // insert just above.
                    val insertQuery = "SELECT last_insert_rowid()"
                    val insertCursor: Cursor? = readableDatabase?.rawQuery(insertQuery, null)
                    insertCursor?.use { cursor ->
                        while (cursor.moveToNext()) {
                            worksheet.databaseId = cursor.getString(0)
                        }
                    }

                }

                // Deactivate old clients
                val values = ContentValues()
                values.put("active", 0)
                // Every client row of this worksheet is set inactive; nothing in this method
                // writes a new active row. The !! throws when databaseId is still null, which the
                // outer catch turns into a false result.
                db!!.update("WORKSHEET_KLANTEN", values, "worksheet_id = ?", arrayOf(worksheet.databaseId!!.toString()))
                // Insert Uren
                if (worksheet.uren != null) {
                    for (uren in worksheet.uren!!) {
                        val urenValues = ContentValues()
                        try{
                                // An implodeId that does not parse as an Int, including null,
                                // throws here and the list item's own id is used as _id instead.
                                urenValues.put("_id", uren.implodeId.toInt())

                        }catch (e : Exception)
                        {
                            urenValues.put("_id", uren.id)
                        }
                        // Dates and times are stored as text in "dd-MM-yyyy" and "HH:mm", the same
                        // patterns DatabaseToWorksheet parses them with, so both sides must change
                        // together.
                        urenValues.put("WorkDate", DateFormat.format("dd-MM-yyyy", uren.date).toString())
                        urenValues.put("BeginTime", DateFormat.format("HH:mm", uren.begintime).toString())
                        urenValues.put("EndTime", DateFormat.format("HH:mm", uren.endtime).toString())
                        urenValues.put("WorkRemark", uren.reamrk)
                        urenValues.put("hourtype", uren.code)
                        urenValues.put("pauze", uren.breakTime)
                        urenValues.put("employeenr", uren.employeeNr)
                        urenValues.put("objectCode", uren.objectCode)
                        urenValues.put("visible", uren.visible)
                        urenValues.put("billable", uren.billable)
                        // Only the exact string "1" is saved as "ja"; every other travelTime,
                        // including null and "0", is saved as "nee". DatabaseToWorksheet maps
                        // these back to "1" and "".
                        urenValues.put("ReisTijd", if ("1" == uren.travelTime) "ja" else "nee")
                        urenValues.put("worksheet_id", worksheet.databaseId)
                        // A databaseId of "0" means no existing row to match, so child rows are
                        // always inserted. Otherwise an update is tried first and an insert
                        // follows only when it touched no row.
                        if (worksheet.databaseId != "0") {
                            // Only hours already belonging to this worksheet are matched by _id;
                            // hours carried over from another worksheet are inserted as new rows
                            // under this one.
                            if (worksheet.databaseId == uren.worksheetId) {
                                val count = db.update("WORKSHEET_UREN", urenValues, "worksheet_id = ? AND _id = ?", arrayOf(worksheet.databaseId.toString(), uren.id.toString()))
                                if (count <= 0) db.insert("WORKSHEET_UREN", null, urenValues)
                            } else db.insert("WORKSHEET_UREN", null, urenValues)
                        } else {
                            db.insert("WORKSHEET_UREN", null, urenValues)
                        }
                    }
                }


                val materialsCode = "SELECT * FROM WORKSHEET_MATERIALEN WHERE worksheet_id = ?"
                val materialsCursor: Cursor? = db?.rawQuery(materialsCode, arrayOf(worksheet.databaseId.toString()))
                // Material free fields are written only when this worksheet has fewer stored
                // material rows than the list now holds. For example, with 3 stored rows and 4
                // items in the list they are written, but with 4 and 4 they are not, even for a
                // row inserted below.
                var freefieldInsert = true
                materialsCursor?.use { cursor ->
                    if(cursor.count >= worksheet.materials.size) {
                        freefieldInsert = false
                    }
                }

                if(worksheet.materials != null) {
                    for (materialListItem in worksheet.materials) {
                        val worksheetMaterialValues = ContentValues()
                        // A materialid of "0" leaves _id out so SQLite assigns one. Any other
                        // value must parse as an Int, or the NumberFormatException aborts the
                        // whole save through the outer catch.
                        if (materialListItem.materialid != "0") worksheetMaterialValues.put("_id", materialListItem.materialid!!.toInt())
                        worksheetMaterialValues.put("code", materialListItem.materialcode)
                        worksheetMaterialValues.put("omschrijving", materialListItem.materialDescription)
                        worksheetMaterialValues.put("unit", materialListItem.materialUnit)
                        worksheetMaterialValues.put("type", materialListItem.materialType)
                        worksheetMaterialValues.put("aantal", materialListItem.materialAmount)
                        worksheetMaterialValues.put("prijsstuk", materialListItem.getMaterialPrice())
                        worksheetMaterialValues.put("warehousecode", materialListItem.materialWarehouseCode)
                        worksheetMaterialValues.put("note", materialListItem.getMaterialNote())
                        worksheetMaterialValues.put("orignalPrice", materialListItem.materialOriginalPrice)
                        worksheetMaterialValues.put("isInternal", materialListItem.isInternal)
                        worksheetMaterialValues.put("visibilityIndication", materialListItem.materialVisibilityIndication)
                        worksheetMaterialValues.put("isBillable", materialListItem.materialsBillableIndication)
                        worksheetMaterialValues.put("isNote", materialListItem.materialsNoteIndication)
                        worksheetMaterialValues.put("materialOrder", materialListItem.materialOrderIndication)
                        worksheetMaterialValues.put("rowId", materialListItem.rowId)
                        worksheetMaterialValues.put("freefield1",materialListItem.materialFreeField1)
                        worksheetMaterialValues.put("freefield2",materialListItem.materialFreeField2)
                        worksheetMaterialValues.put("freefield3",materialListItem.materialFreeField3)
                        worksheetMaterialValues.put("freefield4",materialListItem.materialFreeField4)
                        worksheetMaterialValues.put("freefield5",materialListItem.materialFreeField5)
                        worksheetMaterialValues.put("object_code",materialListItem.materialObjCode)
                        worksheetMaterialValues.put("external_code",materialListItem.materialExternalId)
                        worksheetMaterialValues.put("worksheet_id", worksheet.databaseId)
                        if (worksheet.databaseId != "0") {
                            if (worksheet.databaseId == materialListItem.worksheetID) {
                                // The update matches on _id together with the worksheet, and a
                                // result of zero rows falls through to an insert with the same
                                // values.
                                val count = db.update("WORKSHEET_MATERIALEN", worksheetMaterialValues, "woksheet_id = ? AND _id = ?", arrayOf(worksheet.databaseId.toString(), materialListItem.materialid.toString()))
                                if (count <= 0) {
                                    val id = db.insert("WORKSHEET_MATERIALEN", null, worksheetMaterialValues)
                                    if(freefieldInsert) {
                                        val instance: DatabaseHelper? = getInstance(context)
                                        val readableDatabase = instance?.readableDatabase
                                        // Reads the new row back by the id that insert returned,
                                        // so materialID holds the SQLite-assigned _id before the
                                        // free fields are stored. If insert failed it returns -1,
                                        // no row matches, and the free fields are skipped.
                                        val worksheetQuery = "SELECT * FROM WORKSHEET_MATERIALEN WHERE _id = " + id
                                        val worksheetCursor: Cursor? = readableDatabase?.rawQuery(worksheetQuery, null)
                                        worksheetCursor?.use { cursor ->
                                            while (cursor.moveToNext()) {
                                                materialListItem.materialID = cursor.getInt(cursor.getColumnIndex("_id"))
                                                insertMaterialFreefields(context, materialListItem)
                                            }
                                        }
                                    }
                                }
                            } else
                            {
                                val id = db.insert("WORKSHEET_MATERIALEN", null, worksheetMaterialValues)
                                if(freefieldInsert)
                                {
                                    val instance: DatabaseHelper? = getInstance(context)
                                    val readableDatabase = instance?.readableDatabase
                                    val worksheetQuery = "SELECT * FROM WORKSHEET_MATERIALEN WHERE _id = " + id
                                    val worksheetCursor: Cursor? = readableDatabase?.rawQuery(worksheetQuery, null)
                                    worksheetCursor?.use { cursor ->
                                        while (cursor.moveToNext()) {
                                            materialListItem.materialID = cursor.getInt(cursor.getColumnIndex("_id"))
                                            insertMaterialFreefields(context, materialListItem)
                                        }
                                    }
                                }

                            }
                        } else {
                            val id = db.insert("WORKSHEET_MATERIALEN", null, worksheetMaterialValues)
                            if(freefieldInsert)
                            {
                                val instance: DatabaseHelper? = getInstance(context)
                                val readableDatabase = instance?.readableDatabase
                                val worksheetQuery = "SELECT * FROM WORKSHEET_MATERIALEN WHERE _id = " + id
                                val worksheetCursor: Cursor? = readableDatabase?.rawQuery(worksheetQuery, null)
                                worksheetCursor?.use { cursor ->
                                    while (cursor.moveToNext()) {
                                        materialListItem.materialID = cursor.getInt(cursor.getColumnIndex("_id"))
                                        insertMaterialFreefields(context, materialListItem)
                                    }
                                }
                            }

                        }
                    }
                }
                if(worksheet.freeFields != null) {
                    val freeFieldsValues = ContentValues()
                    // The free-field row reuses the worksheet's databaseId as its own _id, so each
                    // worksheet has at most one such row and the update below is keyed on it.
                    freeFieldsValues.put("_id", worksheet.databaseId)
                    freeFieldsValues.put("freefield1", worksheet.freeFields!!.val_value_1)
                    freeFieldsValues.put("freefield2", worksheet.freeFields!!.val_value_2)
                    freeFieldsValues.put("freefield3", worksheet.freeFields!!.val_value_3)
                    freeFieldsValues.put("freefield4", worksheet.freeFields!!.val_value_4)
                    freeFieldsValues.put("freefield5", worksheet.freeFields!!.val_value_5)
                    freeFieldsValues.put("freefield6", worksheet.freeFields!!.val_value_6)
                    freeFieldsValues.put("freefield7", worksheet.freeFields!!.val_value_7)
                    freeFieldsValues.put("freefield8", worksheet.freeFields!!.val_value_8)
                    freeFieldsValues.put("freefield9", worksheet.freeFields!!.val_value_9)
                    freeFieldsValues.put("freefield10", worksheet.freeFields!!.val_value_10)
                    freeFieldsValues.put("freefield11", worksheet.freeFields!!.val_value_11)
                    freeFieldsValues.put("freefield12", worksheet.freeFields!!.val_value_12)
                    freeFieldsValues.put("freefield13", worksheet.freeFields!!.val_value_13)
                    freeFieldsValues.put("freefield14", worksheet.freeFields!!.val_value_14)
                    freeFieldsValues.put("freefield15", worksheet.freeFields!!.val_value_15)
                    freeFieldsValues.put("freefield16", worksheet.freeFields!!.val_value_16)
                    freeFieldsValues.put("freefield17", worksheet.freeFields!!.val_value_17)
                    freeFieldsValues.put("freefield18", worksheet.freeFields!!.val_value_18)
                    freeFieldsValues.put("freefield19", worksheet.freeFields!!.val_value_19)
                    freeFieldsValues.put("freefield20", worksheet.freeFields!!.val_value_20)
                    freeFieldsValues.put("freefield21", worksheet.freeFields!!.val_value_21)
                    freeFieldsValues.put("freefield22", worksheet.freeFields!!.val_value_22)
                    freeFieldsValues.put("freefield23", worksheet.freeFields!!.val_value_23)
                    freeFieldsValues.put("freefield24", worksheet.freeFields!!.val_value_24)
                    freeFieldsValues.put("freefield25", worksheet.freeFields!!.val_value_25)
                    freeFieldsValues.put("freefield26", worksheet.freeFields!!.val_value_26)
                    freeFieldsValues.put("freefield27", worksheet.freeFields!!.val_value_27)
                    freeFieldsValues.put("freefield28", worksheet.freeFields!!.val_value_28)
                    freeFieldsValues.put("freefield29", worksheet.freeFields!!.val_value_29)
                    freeFieldsValues.put("freefield30", worksheet.freeFields!!.val_value_30)
                    freeFieldsValues.put("freefield31", worksheet.freeFields!!.val_value_31)
                    freeFieldsValues.put("freefield32", worksheet.freeFields!!.val_value_32)
                    freeFieldsValues.put("freefield33", worksheet.freeFields!!.val_value_33)
                    freeFieldsValues.put("freefield34", worksheet.freeFields!!.val_value_34)
                    freeFieldsValues.put("freefield35", worksheet.freeFields!!.val_value_35)
                    freeFieldsValues.put("freefield36", worksheet.freeFields!!.val_value_36)
                    freeFieldsValues.put("freefield37", worksheet.freeFields!!.val_value_37)
                    freeFieldsValues.put("freefield38", worksheet.freeFields!!.val_value_38)
                    freeFieldsValues.put("freefield39", worksheet.freeFields!!.val_value_39)
                    freeFieldsValues.put("freefield40", worksheet.freeFields!!.val_value_40)
                    freeFieldsValues.put("freefield41", worksheet.freeFields!!.val_value_41)
                    freeFieldsValues.put("freefield42", worksheet.freeFields!!.val_value_42)
                    freeFieldsValues.put("freefield43", worksheet.freeFields!!.val_value_43)
                    freeFieldsValues.put("freefield44", worksheet.freeFields!!.val_value_44)
                    freeFieldsValues.put("freefield45", worksheet.freeFields!!.val_value_45)
                    freeFieldsValues.put("freefield46", worksheet.freeFields!!.val_value_46)
                    freeFieldsValues.put("freefield47", worksheet.freeFields!!.val_value_47)
                    freeFieldsValues.put("freefield48", worksheet.freeFields!!.val_value_48)
                    freeFieldsValues.put("freefield49", worksheet.freeFields!!.val_value_49)
                    freeFieldsValues.put("freefield50", worksheet.freeFields!!.val_value_50)
                    freeFieldsValues.put("worksheet_id", worksheet.databaseId)
                    if (worksheet.databaseId != "0") {
                        if (worksheet.databaseId == worksheet.freeFields!!.worksheetId) {
                            // An update that touches no row, as when the row was never saved,
                            // falls back to inserting the same values.
                            val count = db.update("WORKSHEET_FREEFIELDS", freeFieldsValues, "_id = ?", arrayOf(worksheet.databaseId.toString()))
                            if (count <= 0) {
                                db.insert("WORKSHEET_FREEFIELDS", null, freeFieldsValues)
                            }
                        } else {
                            db.insert("WORKSHEET_FREEFIELDS", null, freeFieldsValues)
                        }
                    } else {
                            db.insert("WORKSHEET_FREEFIELDS", null, freeFieldsValues)
                    }
                }

                    // Insert Images
                    if (worksheet.images != null) {
                        for (worksheetImage in worksheet.images!!) {
                            val imageValues = ContentValues()
                            imageValues.put("image", worksheetImage.image)
                            imageValues.put("image_thumb", worksheetImage.thumb)
                            imageValues.put("image_title", worksheetImage.title)
                            imageValues.put("image_nummer", worksheetImage.positie)
                            imageValues.put("image_url", worksheetImage.url)
                            imageValues.put("row_id", worksheetImage.rowId)
                            // Images link to their worksheet through the column named woksheet_id,
                            // which is also the column the read query filters on.
                            imageValues.put("woksheet_id", worksheet.databaseId)
                            if (worksheet.databaseId != "0") {
                                if (worksheet.databaseId == worksheet.id) {
                                    // The update is keyed on imageId, but imageId is not put into
                                    // imageValues, so an insert after a failed update gets a fresh
                                    // _id.
                                    val count = db.update("WORKSHEET_IMAGES", imageValues, "_id = ?", arrayOf(worksheetImage.imageId.toString()))
                                    if (count <= 0) db.insert("WORKSHEET_IMAGES", null, imageValues)
                                } else {
                                    db.insert("WORKSHEET_IMAGES", null, imageValues)
                                }
                            } else db.insert("WORKSHEET_IMAGES", null, imageValues)
                        }
                    }

                if (worksheet.documents != null) {
                    for (document in worksheet.documents!!) {
                        val documentValues = ContentValues()
                        // Same rule as materials: a documentId of "0" lets SQLite assign _id, and
                        // any other value must be numeric or the save aborts.
                        if (document.documentId != "0") {
                            documentValues.put("_id", document.documentId!!.toInt())
                        }
                        documentValues.put("url", document.url)
                        documentValues.put("uri", document.uri)
                        documentValues.put("name", document.name)
                        documentValues.put("visibility", document.visibility)
                        documentValues.put("worksheet_id", worksheet.databaseId)
                        if (worksheet.databaseId != "0") {
                            if (worksheet.databaseId == worksheet.id) {
                                val count = db.update("WORKSHEET_DOCUMENTS", documentValues, "_id = ?", arrayOf(document.documentId.toString()))
                                if (count <= 0) {
                                    db.insert("WORKSHEET_DOCUMENTS", null, documentValues)
                                }
                            } else {
                                db.insert("WORKSHEET_DOCUMENTS", null, documentValues)
                            }
                        } else {
                            db.insert("WORKSHEET_DOCUMENTS", null, documentValues)
                        }
                    }
                }


                return true
            } catch (e: Exception) {
                e.printStackTrace()
                return false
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
                        // The same WorkListType is used for both WorkObject and WorkResources. A
                        // malformed or missing JSON value leaves the field at its default.
                        val type = WorkListType().type
                        try {
                            worksheet.workObjects = Gson().fromJson(cursor.getString(cursor.getColumnIndex("WorkObject")), type)
                        } catch (ignored: Exception) {
                        }

                        try{
                            val receivertype = ReceiversListType().type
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
                            // value written by worksheetToDatabase is the JSON of
                            // getWORKSHEET_FORM(), so array rows are read by the list parse and
                            // single-object rows by the first one.
                            val customFormType = CustomFormType().type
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
                                val customFormListType = CustomFormListType().type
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
                            worksheet.isChanged = (changedInt == "1")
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
                        val hasNote = cursor.getString(cursor.getColumnIndex("orignalPrice"))
                        val materialListItem = MaterialListItem(materialid, materialcode, materialDescription, materialAmount, materialPrice, materialUnit, materialFreeFields)
                        materialListItem.materialOriginalPrice = hasNote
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
                        val reiatijd = if (value == "ja") "1" else if (value == "nee") "" else value
                        val reamrk = cursor.getString(cursor.getColumnIndex("WorkRemark"))
                        val objectCode = cursor.getString(cursor.getColumnIndex("objectCode"))
                        // This id shadows the function parameter for the rest of the loop body.
                        val id = cursor.getInt(cursor.getColumnIndex("_id"))

                        val urenListItem = UrenListItem(id, date, begintime, endtime, reamrk, reiatijd, objectCode)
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
                        document.uri = cursor.getString(cursor.getColumnIndex("uri"))
                        document.name = cursor.getString(cursor.getColumnIndex("name"))
                        document.visibility = cursor.getString(cursor.getColumnIndex("visibility"))
                        worksheet.documents.add(document)
                    }
                }
                return worksheet
        }
    }
}
