package com.cyrebex.data

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.ObjectPart
import com.cyrebex.objects.Supplier
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.objects.WorksheetCheckChanged
import org.chalup.microorm.MicroOrm

/**
 * Database Helper
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, null, null, VERSION) {


    companion object {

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
                        val workorderObject = uOrm.fromCursor<WorkorderObject>(cursor, WorkorderObject::class.java)
                        returnObject = workorderObject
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
                        )?.use { cursor1 ->
                            while (cursor1.moveToNext()) {
                                worksheetCheckChanged.customerStreet = cursor1.getString(cursor1.getColumnIndex("staat"))
                                worksheetCheckChanged.customerStreetNo = cursor1.getString(cursor1.getColumnIndex("straatnr"))
                                worksheetCheckChanged.customerCity = cursor1.getString(cursor1.getColumnIndex("plaats"))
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

    }

}
