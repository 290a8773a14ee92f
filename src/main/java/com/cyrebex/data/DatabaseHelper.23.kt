package com.cyrebex.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyrebex.custom.CustomForm
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.ReceiverObject
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.objects.Worksheet
import com.cyrebex.objects.WorksheetObject
import org.chalup.microorm.MicroOrm

/**
 * Exposes only static query helpers; each reads through the shared instance from getInstance or
 * through a database passed in, and never writes.
 */
class DatabaseHelper private constructor(context: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version) {

    companion object {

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
                    val objectsToken = object : TypeToken<MutableList<WorksheetObject>>() {}.type
                    // Malformed or missing JSON is ignored, and the field keeps whatever value
                    // Worksheet() gave it. The same holds for the other guarded reads below.
                    try {
                        worksheet.workObjects = Gson().fromJson<MutableList<WorksheetObject>?>(it.getString(it.getColumnIndex("WorkObject")), objectsToken)
                    }
                    catch (e: Exception) {
                    }
                    try {
                        worksheet.recievers = Gson().fromJson<List<ReceiverObject>?>(it.getString(it.getColumnIndex("receivers")), object : TypeToken<List<ReceiverObject>>() {}.type)
                    }
                    catch (e: Exception) {
                    }
                    worksheet.changedEmployee = it.getString(it.getColumnIndex("changeEmployeeNr"))
                    try {
                        worksheet.workResources = Gson().fromJson<List<WorksheetObject>?>(it.getString(it.getColumnIndex("WorkResources")), objectsToken)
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
                    val customFormTypeToken = object : TypeToken<CustomForm>() {}.type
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
                        val tempForms = Gson().fromJson<List<CustomForm>?>(it.getString(it.getColumnIndex("WORKSHEET_FORM")), object : TypeToken<List<CustomForm>>() {}.type)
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
    }
}
