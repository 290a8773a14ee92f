package com.cyrebex.data

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.cyrebex.objects.MaterialFreeField
import com.cyrebex.objects.ObjectFreeField
import com.cyrebex.objects.Warehouse
import com.cyrebex.objects.WorkorderObject
import org.chalup.microorm.MicroOrm

/**
 * The helpers below build SQL text by concatenation and quote each value with sqlEscapeString
 * instead of passing bind arguments.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * These functions need no DatabaseHelper instance. The ones taking a db run on whatever
     * database the caller opened, and the ones taking a Context use the shared instance's readable
     * database.
     */
    companion object {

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
    }
}
