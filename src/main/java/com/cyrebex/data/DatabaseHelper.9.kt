package com.cyrebex.data

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.cyrebex.adapters.MaterialListItem
import com.cyrebex.objects.MaterialFreeField
import com.cyrebex.objects.ObjectFreeField
import com.cyrebex.objects.WorkorderObject

/**
 * The constructor is private. The companion holds the table helpers, and all of them take an open
 * SQLiteDatabase except the Context overload of checkObjectExists.
 */
class DatabaseHelper private constructor(context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version) {
    companion object {

        /**
         * Inserts without checking obj_code first, so two calls for one code give two rows unless
         * the schema forbids it. Returns the new row id, or -1 when SQLiteDatabase.insert fails.
         */
        fun addObject(db: SQLiteDatabase, `object`: WorkorderObject): Long {
            val values = ContentValues()
            values.put("obj_cus_id", `object`.objCusId)
            values.put("obj_code", `object`.objCode)
            values.put("obj_adr_code", `object`.objAdrCode)
            values.put("obj_sup_code", `object`.objSupCode)
            values.put("obj_debiteur_nummer", `object`.objDebiteurNummer)
            values.put("obj_obj_code", `object`.objObjCode)
            values.put("obj_image", `object`.objImage)
            values.put("obj_description", `object`.objDescription)
            values.put("obj_price", `object`.objPrice)
            values.put("obj_floor_level", `object`.objFloorLevel)
            values.put("obj_location", `object`.objLocation)
            values.put("obj_type", `object`.objType)
            values.put("obj_model", `object`.objModel)
            values.put("obj_brand", `object`.objBrand)
            values.put("obj_date_warranty_expires", `object`.objDateWarrantyExpires)
            values.put("obj_date_last_inspection", `object`.objDateLastInspection)
            values.put("obj_date_installation", `object`.objDateInstallation)
            values.put("obj_serialnumber", `object`.objSerialnumber)
            values.put("obj_freefield_1", `object`.objFreefield1)
            values.put("obj_freefield_2", `object`.objFreefield2)
            values.put("obj_freefield_3", `object`.objFreefield3)
            values.put("obj_freefield_4", `object`.objFreefield4)
            values.put("obj_freefield_5", `object`.objFreefield5)
            values.put("obj_freefield_6", `object`.objFreefield6)
            values.put("obj_freefield_7", `object`.objFreefield7)
            values.put("obj_freefield_8", `object`.objFreefield8)
            values.put("obj_freefield_9", `object`.objFreefield9)
            values.put("obj_freefield_10", `object`.objFreefield10)
            values.put("obj_freefield_11", `object`.objFreefield11)
            values.put("obj_freefield_12", `object`.objFreefield12)
            values.put("obj_freefield_13", `object`.objFreefield13)
            values.put("obj_freefield_14", `object`.objFreefield14)
            values.put("obj_freefield_15", `object`.objFreefield15)
            values.put("obj_freefield_16", `object`.objFreefield16)
            values.put("obj_freefield_17", `object`.objFreefield17)
            values.put("obj_freefield_18", `object`.objFreefield18)
            values.put("obj_freefield_19", `object`.objFreefield19)
            values.put("obj_freefield_20", `object`.objFreefield20)
            values.put("obj_modified", `object`.objModified)
            values.put("obj_created", `object`.objCreated)
            values.put("obj_image_string", `object`.objImageString)
            // Property and column names differ here. isMaterieel feeds obj_resource, and the
            // materieel fields feed the obj_resource_* columns.
            values.put("obj_resource", `object`.isMaterieel)
            values.put("obj_resource_category", `object`.materieelCategory)
            values.put("obj_resource_tariff_hour", `object`.materieelTariefHour)
            values.put("obj_resource_tariff_half_day", `object`.materieelTariffHalfDay)
            values.put("obj_resource_tariff_day", `object`.materieelTariffDay)
            values.put("obj_resource_tariff_week", `object`.materieelTariffWeek)
            values.put("obj_latitude", `object`.objectLatitude)
            values.put("obj_longitude", `object`.objectLongitude)
            values.put("obj_qr_url_1", `object`.getobjQrUrl())
            values.put("obj_template", `object`.isTemplate)
            values.put("obj_template_description", `object`.templateDescription)
            // The flag is stored as 1 or 0.
            values.put("local_object", if (`object`.isLocalObject()) 1 else 0)

            return db.insert("OBJECTEN", null, values)
        }

        /**
         * Copies val_value_1 to val_value_50 into freefield1 to freefield50, keyed by material_id
         * and worksheet_id. A null id is stored as NULL. Returns the row id, or -1 on failure.
         */
        fun addMaterialFreefields(db: SQLiteDatabase, worksheetId: String?, materialDbId: String?, materialFreeField: MaterialFreeField): Long {
            Log.d("TESTMSG", "DB AddMaterialFreefields")
            val values = ContentValues()
            values.put("material_id", materialDbId)
            values.put("worksheet_id", worksheetId)
            values.put("freefield1", materialFreeField.val_value_1)
            values.put("freefield2", materialFreeField.val_value_2)
            values.put("freefield3", materialFreeField.val_value_3)
            values.put("freefield4", materialFreeField.val_value_4)
            values.put("freefield5", materialFreeField.val_value_5)
            values.put("freefield6", materialFreeField.val_value_6)
            values.put("freefield7", materialFreeField.val_value_7)
            values.put("freefield8", materialFreeField.val_value_8)
            values.put("freefield9", materialFreeField.val_value_9)
            values.put("freefield10", materialFreeField.val_value_10)
            values.put("freefield11", materialFreeField.val_value_11)
            values.put("freefield12", materialFreeField.val_value_12)
            values.put("freefield13", materialFreeField.val_value_13)
            values.put("freefield14", materialFreeField.val_value_14)
            values.put("freefield15", materialFreeField.val_value_15)
            values.put("freefield16", materialFreeField.val_value_16)
            values.put("freefield17", materialFreeField.val_value_17)
            values.put("freefield18", materialFreeField.val_value_18)
            values.put("freefield19", materialFreeField.val_value_19)
            values.put("freefield20", materialFreeField.val_value_20)
            values.put("freefield21", materialFreeField.val_value_21)
            values.put("freefield22", materialFreeField.val_value_22)
            values.put("freefield23", materialFreeField.val_value_23)
            values.put("freefield24", materialFreeField.val_value_24)
            values.put("freefield25", materialFreeField.val_value_25)
            values.put("freefield26", materialFreeField.val_value_26)
            values.put("freefield27", materialFreeField.val_value_27)
            values.put("freefield28", materialFreeField.val_value_28)
            values.put("freefield29", materialFreeField.val_value_29)
            values.put("freefield30", materialFreeField.val_value_30)
            values.put("freefield31", materialFreeField.val_value_31)
            values.put("freefield32", materialFreeField.val_value_32)
            values.put("freefield33", materialFreeField.val_value_33)
            values.put("freefield34", materialFreeField.val_value_34)
            values.put("freefield35", materialFreeField.val_value_35)
            values.put("freefield36", materialFreeField.val_value_36)
            values.put("freefield37", materialFreeField.val_value_37)
            values.put("freefield38", materialFreeField.val_value_38)
            values.put("freefield39", materialFreeField.val_value_39)
            values.put("freefield40", materialFreeField.val_value_40)
            values.put("freefield41", materialFreeField.val_value_41)
            values.put("freefield42", materialFreeField.val_value_42)
            values.put("freefield43", materialFreeField.val_value_43)
            values.put("freefield44", materialFreeField.val_value_44)
            values.put("freefield45", materialFreeField.val_value_45)
            values.put("freefield46", materialFreeField.val_value_46)
            values.put("freefield47", materialFreeField.val_value_47)
            values.put("freefield48", materialFreeField.val_value_48)
            values.put("freefield49", materialFreeField.val_value_49)
            values.put("freefield50", materialFreeField.val_value_50)
            return db.insert("MATERIAL_FREEFIELDS", null, values)
        }

        /**
         * The same 50-field copy as for materials, keyed by object_id only.
         * checkObjectFreefieldsExists looks rows up by the object's code, so objId should be that
         * code.
         */
        fun addObjectFreefields(db: SQLiteDatabase, objId: String?, objectFreeField: ObjectFreeField): Long {
            Log.d("TESTMSG", "DB AddObjectFreefields")
            val values = ContentValues()
            values.put("object_id", objId)
            values.put("freefield1", objectFreeField.val_value_1)
            values.put("freefield2", objectFreeField.val_value_2)
            values.put("freefield3", objectFreeField.val_value_3)
            values.put("freefield4", objectFreeField.val_value_4)
            values.put("freefield5", objectFreeField.val_value_5)
            values.put("freefield6", objectFreeField.val_value_6)
            values.put("freefield7", objectFreeField.val_value_7)
            values.put("freefield8", objectFreeField.val_value_8)
            values.put("freefield9", objectFreeField.val_value_9)
            values.put("freefield10", objectFreeField.val_value_10)
            values.put("freefield11", objectFreeField.val_value_11)
            values.put("freefield12", objectFreeField.val_value_12)
            values.put("freefield13", objectFreeField.val_value_13)
            values.put("freefield14", objectFreeField.val_value_14)
            values.put("freefield15", objectFreeField.val_value_15)
            values.put("freefield16", objectFreeField.val_value_16)
            values.put("freefield17", objectFreeField.val_value_17)
            values.put("freefield18", objectFreeField.val_value_18)
            values.put("freefield19", objectFreeField.val_value_19)
            values.put("freefield20", objectFreeField.val_value_20)
            values.put("freefield21", objectFreeField.val_value_21)
            values.put("freefield22", objectFreeField.val_value_22)
            values.put("freefield23", objectFreeField.val_value_23)
            values.put("freefield24", objectFreeField.val_value_24)
            values.put("freefield25", objectFreeField.val_value_25)
            values.put("freefield26", objectFreeField.val_value_26)
            values.put("freefield27", objectFreeField.val_value_27)
            values.put("freefield28", objectFreeField.val_value_28)
            values.put("freefield29", objectFreeField.val_value_29)
            values.put("freefield30", objectFreeField.val_value_30)
            values.put("freefield31", objectFreeField.val_value_31)
            values.put("freefield32", objectFreeField.val_value_32)
            values.put("freefield33", objectFreeField.val_value_33)
            values.put("freefield34", objectFreeField.val_value_34)
            values.put("freefield35", objectFreeField.val_value_35)
            values.put("freefield36", objectFreeField.val_value_36)
            values.put("freefield37", objectFreeField.val_value_37)
            values.put("freefield38", objectFreeField.val_value_38)
            values.put("freefield39", objectFreeField.val_value_39)
            values.put("freefield40", objectFreeField.val_value_40)
            values.put("freefield41", objectFreeField.val_value_41)
            values.put("freefield42", objectFreeField.val_value_42)
            values.put("freefield43", objectFreeField.val_value_43)
            values.put("freefield44", objectFreeField.val_value_44)
            values.put("freefield45", objectFreeField.val_value_45)
            values.put("freefield46", objectFreeField.val_value_46)
            values.put("freefield47", objectFreeField.val_value_47)
            values.put("freefield48", objectFreeField.val_value_48)
            values.put("freefield49", objectFreeField.val_value_49)
            values.put("freefield50", objectFreeField.val_value_50)
            return db.insert("OBJECT_FREEFIELDS", null, values)
        }

        fun checkObjectExists(db: SQLiteDatabase, `object`: WorkorderObject): Boolean {
            // This overload uses an exact = match on obj_code, unlike the Context overload, which
            // uses LIKE.
            val selectQuery = "SELECT * FROM OBJECTEN WHERE obj_code = " + DatabaseUtils.sqlEscapeString(`object`.objCode)
            // use closes the cursor on every return path.
            db.rawQuery(selectQuery, null).use { cursor ->
                return if (null != cursor) {
                    cursor.moveToFirst()
                    cursor.count > 0
                } else {
                    // A null cursor is reported as "exists", so a caller that inserts only on
                    // false will skip the insert.
                    true
                }
            }
        }

        fun checkMaterialFreefieldsExists(db: SQLiteDatabase, material: MaterialListItem): Boolean {
            Log.d("TESTMSG", "DB CheckMaterialFreefieldExists")
            // Filters on material_id only, so a row saved for any worksheet counts as existing for
            // this material.
            val selectQuery = "SELECT * FROM MATERIAL_FREEFIELDS WHERE material_id = " + DatabaseUtils.sqlEscapeString(material.tableId)
            db.rawQuery(selectQuery, null).use { cursor ->
                return if (null != cursor) {
                    cursor.moveToFirst()
                    cursor.count > 0
                } else {
                    // As with the object check, a null cursor counts as "exists".
                    true
                }
            }
        }

        fun checkObjectFreefieldsExists(db: SQLiteDatabase, `object`: WorkorderObject): Boolean {
            Log.d("TESTMSG", "DB CheckObjFreefieldExists")
            // object_id is compared with objCode, so this check only finds rows that
            // addObjectFreefields stored with the object's code as objId.
            val selectQuery = "SELECT * FROM OBJECT_FREEFIELDS WHERE object_id = " + DatabaseUtils.sqlEscapeString(`object`.objCode)
            db.rawQuery(selectQuery, null).use { cursor ->
                return if (null != cursor) {
                    cursor.moveToFirst()
                    cursor.count > 0
                } else {
                    true
                }
            }
        }

        // Returns null when no database or cursor is available
        fun checkObjectExists(context: Context?, objCode: String): Boolean? {
            // A null helper or database leaves db null, and the elvis on the query line then makes
            // the result null.
            val db = getInstance(context)?.readableDatabase
            // An empty code returns false without running a query, although the helper instance
            // has already been fetched above.
            if (objCode == "") return false
            // LIKE makes this match case-insensitive for ASCII letters. A % or _ inside objCode
            // also acts as a wildcard, so "AB_1" matches "ABX1" as well. sqlEscapeString only
            // handles quotes, not these wildcards.
            val selectQuery = "SELECT * FROM OBJECTEN WHERE obj_code LIKE " + DatabaseUtils.sqlEscapeString(objCode)
            val cursor = db?.rawQuery(selectQuery, null) ?: return null
            cursor.use {
                cursor.moveToFirst()
                return if (cursor.count > 0) {
                    true
                } else {
                    false
                }
            }
        }

        /**
         * Rewrites the editable columns of every row whose obj_code equals the object's code.
         * obj_code, obj_cus_id, obj_sup_code, obj_obj_code and local_object keep their stored
         * values. When no row matches, nothing is written and no error is raised.
         */
        fun updateObject(db: SQLiteDatabase, `object`: WorkorderObject) {
            // Each value is inserted as a single-quoted literal built by sqlEscapeString, which
            // doubles embedded quotes, so O'Brien becomes 'O''Brien'. Some fields fall back to an
            // empty string when null: image, image string, latitude, longitude, QR URL and
            // template description. obj_template falls back to "0". Those columns therefore get
            // text rather than NULL.
            val updateQuery = "UPDATE OBJECTEN SET obj_adr_code = " + DatabaseUtils.sqlEscapeString(`object`.objAdrCode) + ", obj_debiteur_nummer = " + DatabaseUtils.sqlEscapeString(`object`.objDebiteurNummer) + ", obj_description = " + DatabaseUtils.sqlEscapeString(`object`.objDescription) + ", obj_image = " + DatabaseUtils.sqlEscapeString(if (`object`.objImage == null) "" else `object`.objImage) + ", obj_image_string = " + DatabaseUtils.sqlEscapeString(if (`object`.objImageString == null) "" else `object`.objImageString) + ", obj_latitude = " + DatabaseUtils.sqlEscapeString(if (`object`.objectLatitude == null) "" else `object`.objectLatitude) + ", obj_longitude = " + DatabaseUtils.sqlEscapeString(if (`object`.objectLongitude == null) "" else `object`.objectLongitude) + ", obj_brand = " + DatabaseUtils.sqlEscapeString(`object`.objBrand) + ", obj_model = " + DatabaseUtils.sqlEscapeString(`object`.objModel) + ", obj_serialnumber = " + DatabaseUtils.sqlEscapeString(`object`.objSerialnumber) + ", obj_modified = " + DatabaseUtils.sqlEscapeString(`object`.objModified) + ", obj_created = " + DatabaseUtils.sqlEscapeString(`object`.objCreated) + ", obj_date_installation = " + DatabaseUtils.sqlEscapeString(`object`.objDateInstallation) + ", obj_date_last_inspection = " + DatabaseUtils.sqlEscapeString(`object`.objDateLastInspection) + ", obj_date_warranty_expires = " + DatabaseUtils.sqlEscapeString(`object`.objDateWarrantyExpires) + ", obj_floor_level = " + DatabaseUtils.sqlEscapeString(`object`.objFloorLevel) + ", obj_location = " + DatabaseUtils.sqlEscapeString(`object`.objLocation) + ", obj_price = " + DatabaseUtils.sqlEscapeString(`object`.objPrice) + ", obj_type = " + DatabaseUtils.sqlEscapeString(`object`.objType) + ", obj_freefield_1 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield1) + ", obj_freefield_2 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield2) + ", obj_freefield_3 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield3) + ", obj_freefield_4 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield4) + ", obj_freefield_5 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield5) + ", obj_freefield_6 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield6) + ", obj_freefield_7 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield7) + ", obj_freefield_8 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield8) + ", obj_freefield_9 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield9) + ", obj_freefield_10 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield10) + ", obj_freefield_11 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield11) + ", obj_freefield_12 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield12) + ", obj_freefield_13 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield13) + ", obj_freefield_14 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield14) + ", obj_freefield_15 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield15) + ", obj_freefield_16 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield16) + ", obj_freefield_17 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield17) + ", obj_freefield_18 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield18) + ", obj_freefield_19 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield19) + ", obj_freefield_20 = " + DatabaseUtils.sqlEscapeString(`object`.objFreefield20) + ", obj_resource = " + DatabaseUtils.sqlEscapeString(`object`.isMaterieel) + ", obj_resource_category = " + DatabaseUtils.sqlEscapeString(`object`.materieelCategory) + ", obj_resource_tariff_hour = " + DatabaseUtils.sqlEscapeString(`object`.materieelTariefHour) + ", obj_resource_tariff_half_day = " + DatabaseUtils.sqlEscapeString(`object`.materieelTariffHalfDay) + ", obj_resource_tariff_day = " + DatabaseUtils.sqlEscapeString(`object`.materieelTariffDay) + ", obj_resource_tariff_week = " + DatabaseUtils.sqlEscapeString(`object`.materieelTariffWeek) + ", obj_qr_url_1 = " + DatabaseUtils.sqlEscapeString(if (`object`.getobjQrUrl() == null) "" else `object`.getobjQrUrl()) + ", obj_template = " + DatabaseUtils.sqlEscapeString(if (`object`.isTemplate == null) "0" else `object`.isTemplate) + ", obj_template_description = " + DatabaseUtils.sqlEscapeString(if (`object`.templateDescription == null) "" else `object`.templateDescription) +
                " WHERE obj_code = " + DatabaseUtils.sqlEscapeString(`object`.objCode)
            // execSQL returns nothing, so the caller cannot tell how many rows changed. Check with
            // checkObjectExists first when that matters.
            db.execSQL(updateQuery)
        }
    }
}
