package com.cyrebex.data

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.CustomerContact
import com.cyrebex.objects.ObjectPart
import com.cyrebex.objects.WorkorderObject
import org.chalup.microorm.MicroOrm

/**
 * The database file name comes from mCurrentDatabase, so each DatabaseObject opens its own file,
 * while all of them share DATABASE_VERSION.
 */
class DatabaseHelper private constructor(
    context: Context,
    private val mCurrentDatabase: DatabaseObject
) : SQLiteOpenHelper(context, mCurrentDatabase.databaseName, null, Constants.DATABASE_VERSION) {

    companion object {
        /**
         * Held in the companion object, so there is one per process.
         */
        private var instance: DatabaseHelper? = null
        private var currentDatabase = Constants.DATABASE_DEFAULT


        //Object Parts
        fun getLocalObjectParts(db: SQLiteDatabase, uOrm: MicroOrm): List<ObjectPart>? {
            // The flag is compared as the text '1', and setObjectPartSynced later sets it to '0'.
            db.rawQuery("SELECT * FROM OBJECT_PARTS_NEW WHERE is_local = '1'",
                null)?.use { cursor ->
                cursor.moveToFirst()
                // An empty result returns null instead of an empty list, so callers must check for
                // null.
                if (cursor.count > 0) {
                    return uOrm.listFromCursor(cursor, ObjectPart::class.java)
                }
            }
            return null
        }

        //Objects
        fun getLocalUpdateObjects(db: SQLiteDatabase, uOrm: MicroOrm): List<WorkorderObject>? {
            db.rawQuery("SELECT * FROM OBJECTEN WHERE local_update = '1'",
                null)?.use { cursor ->
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    return uOrm.listFromCursor(cursor, WorkorderObject::class.java)
                }
            }
            return null
        }
        //KLANTEN
        fun getClientList(db: SQLiteDatabase, uOrm: MicroOrm) : List<CustomerClient>? {
            db.rawQuery("SELECT * FROM KLANTEN", null)?.use { cursor ->
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    return uOrm.listFromCursor(cursor, CustomerClient::class.java)
                }
            }
            return null
        }

        fun setClientSynced(db: SQLiteDatabase, client: CustomerClient) {
            // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
            // a'b becomes 'a''b'.
            db.execSQL("UPDATE KLANTEN SET local_contact = '0' WHERE debtorno = " + DatabaseUtils.sqlEscapeString(client.debtorno))
        }

        fun setObjectSynced(db: SQLiteDatabase, obj: WorkorderObject) {
            db.execSQL("UPDATE OBJECTEN SET local_object = '0' WHERE obj_code = " + DatabaseUtils.sqlEscapeString(obj.objCode))
        }

        fun setObjectPartSynced(db: SQLiteDatabase, obj: ObjectPart) {
            db.execSQL("UPDATE OBJECT_PARTS_NEW SET is_local = '0' WHERE opr_id = " + DatabaseUtils.sqlEscapeString(obj.oprId))
        }

        fun setUpdatedObjectSynced(db: SQLiteDatabase, obj: WorkorderObject) {
            // This clears only local_update. The local_object flag that setObjectSynced resets is
            // left as it is.
            db.execSQL("UPDATE OBJECTEN SET local_update = '0' WHERE obj_code = " + DatabaseUtils.sqlEscapeString(obj.objCode))
        }

        fun countLocalAddresses(db: SQLiteDatabase) : Int {
            db.rawQuery("SELECT COUNT() FROM KLANT_ADDRESSES WHERE local_address = '1'",
                null)?.use { cursor ->
                cursor.moveToFirst()
                // COUNT() always returns exactly one row, and its column is named literally
                // "COUNT()". The 0 below is returned only when rawQuery gives null.
                return cursor.getInt(cursor.getColumnIndex("COUNT()"))
            }
            return 0
        }

        fun getLocalAdresses(db: SQLiteDatabase, uOrm: MicroOrm): List<CustomerAddress>? {
            db.rawQuery("SELECT * FROM KLANT_ADDRESSES WHERE local_address = '1'",
                null)?.use { cursor ->
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    return uOrm.listFromCursor(cursor, CustomerAddress::class.java)
                }
            }
            return null
        }

        fun setAddressSynced(db: SQLiteDatabase, address: CustomerAddress) {
            // An address is matched by debtorno together with code, so only the row where both
            // match is reset.
            db.execSQL("UPDATE KLANT_ADDRESSES SET local_address = '0' WHERE debtorno = " + DatabaseUtils.sqlEscapeString(address.debtorNo) + " AND code = " + DatabaseUtils.sqlEscapeString(address.code))
        }

        fun deleteLocalAdress(db: SQLiteDatabase, address: CustomerAddress) {
            db.execSQL("DELETE FROM KLANT_ADDRESSES WHERE _id = '" + address.tableId + "'")
        }

        fun countLocalContacts(db: SQLiteDatabase) : Int {
            db.rawQuery("SELECT COUNT() FROM KLANT_CONTACT WHERE local_contact = '1'",
                null)?.use { cursor ->
                cursor.moveToFirst()
                // The count is one row named "COUNT()", read the same way as in
                // countLocalAddresses.
                return cursor.getInt(cursor.getColumnIndex("COUNT()"))
            }
            return 0
        }

        fun getLocalContacts(db: SQLiteDatabase, uOrm: MicroOrm) : List<CustomerContact>? {
            db.rawQuery("SELECT * FROM KLANT_CONTACT WHERE local_contact = '1'",
                null)?.use { cursor ->
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    return uOrm.listFromCursor(cursor, CustomerContact::class.java)
                }
            }
            return null
        }

        fun deleteLocalContact(db: SQLiteDatabase, contact: CustomerContact) {
            db.execSQL("DELETE FROM KLANT_CONTACT WHERE _id = '" + contact.tableId + "'")
        }

        fun clearWarehouses(context: Context?) {
            val helper = getInstance(context)
            val database = helper?.readableDatabase
            database?.execSQL("DELETE FROM WAREHOUSES")
        }

        fun clearWarehouseStock(context: Context?) {
            val helper = getInstance(context)
            val database = helper?.readableDatabase
            database?.execSQL("DELETE FROM WAREHOUSE_STOCK")
        }


        fun switchDatabase(context: Context?) {
            // Passes null as the second argument to the two-argument overload.
            switchDatabase(context, null)
        }


    }
}
