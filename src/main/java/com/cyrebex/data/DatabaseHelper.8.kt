package com.cyrebex.data

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cyrebex.objects.Category
import com.cyrebex.objects.CustomerAddress
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.CustomerContact
import com.cyrebex.objects.Material
import com.cyrebex.objects.MaterialCategory

class DatabaseHelper : SQLiteOpenHelper {
    companion object {

        fun getAdresses(context: Context?, debtorNo: String?, addressCode: String?): ArrayList<CustomerAddress>? {
            val db = getInstance(context)
            val readableDB = db?.readableDatabase

            var addresses = ArrayList<CustomerAddress>()

            // sqlEscapeString wraps the value in single quotes and doubles any quote inside, so
            // O'Neil becomes 'O''Neil'.
            var query = "SELECT * FROM KLANT_ADDRESSES WHERE debtorno = " + DatabaseUtils.sqlEscapeString(debtorNo)
            // A null address code means no code filter, so every address of the debtor is
            // returned.
            if (addressCode != null) {
                query += " AND code = " + DatabaseUtils.sqlEscapeString(addressCode)
            }

            // The result is never null. With no database or no matching rows, an empty list comes
            // back.
            readableDB?.rawQuery(query, null)?.use { c ->
                if (c.count == 0) {
                    return addresses
                }
                addresses = ArrayList(c.count)
                while (c.moveToNext()) {
                    addresses.add(CustomerAddress(
                            c.getString(c.getColumnIndex("debtorno")),
                            c.getString(c.getColumnIndex("code")),
                            c.getString(c.getColumnIndex("name")),
                            c.getString(c.getColumnIndex("line")),
                            c.getString(c.getColumnIndex("postcode")),
                            c.getString(c.getColumnIndex("plaats")),
                            c.getString(c.getColumnIndex("land")),
                            c.getString(c.getColumnIndex("opmerking")),
                            c.getString(c.getColumnIndex("latitude")),
                            c.getString(c.getColumnIndex("longitude"))))
                }
                return addresses
            }
            return addresses
        }

        /**
         * Returns null when there is no database or no customer row with this debtor number.
         */
        fun getCustomerByDebtorNr(context: Context?, debtorNo: String?): CustomerAddress? {
            val db = getInstance(context)
            val readableDB = db?.readableDatabase
            var addresses: CustomerAddress? = null

            val query = "SELECT * FROM KLANTEN WHERE debtorno = " + DatabaseUtils.sqlEscapeString(debtorNo)
            readableDB?.rawQuery(query, null)?.use { c ->
                if (c.count == 0) {
                    return addresses
                }
                // If several rows match, the last one is kept.
                while (c.moveToNext()) {
                    // This reads a KLANTEN row into the address shape: "staat" fills the address
                    // line, and code, country and remark are left as empty strings.
                    addresses = CustomerAddress(
                            c.getString(c.getColumnIndex("debtorno")),
                            "",
                            c.getString(c.getColumnIndex("naam")),
                            c.getString(c.getColumnIndex("staat")),
                            c.getString(c.getColumnIndex("postcode")),
                            c.getString(c.getColumnIndex("plaats")),
                            "",
                            "",
                            c.getString(c.getColumnIndex("latitude")),
                            c.getString(c.getColumnIndex("longitude")))
                }
                return addresses
            }
            return addresses
        }

        // Recursively collects the codes of all descendants of the given category
        fun getAllChildCategories(db: SQLiteDatabase, parentCode: String?, result: MutableList<String>): List<String> {
            // Each recursion level keeps its own cursor open until all of its children are walked.
            // The category tree must have no cycles, because a category that is its own ancestor
            // would recurse without end.
            val query = "SELECT * FROM wba_cat_category WHERE cat_cat_code = " + DatabaseUtils.sqlEscapeString(parentCode)
            db.rawQuery(query, null)?.use { c ->
                if (c.count == 0) {
                    return result
                }
                while (c.moveToNext()) {
                    // Codes are added depth first, so each child comes right before its own
                    // descendants.
                    val childCode = c.getString(c.getColumnIndex("cat_code"))
                    result.add(childCode)
                    getAllChildCategories(db, childCode, result)
                }
                return result
            }
            return result
        }

        /**
         * Returns an empty list for a null code and null when no database is available. Otherwise
         * the list starts with the given code itself.
         */
        fun getAllCategories(context: Context?, catCode: String?): List<String>? {
            val db = getInstance(context)
            val readableDB = db?.readableDatabase
            val result = mutableListOf<String>()

            if (catCode == null) {
                return result
            }

            result.add(catCode)
            readableDB?.let {
                return getAllChildCategories(it, catCode, result)
            }
            return null
        }

        /**
         * Like the other add methods, this returns the new row id, or -1 when the insert fails.
         */
        fun addCategory(mCategory: Category, db: SQLiteDatabase): Long {
            val values = ContentValues().apply {
                put("cat_code", mCategory.cat_code)
                put("cat_name", mCategory.cat_name)
                put("cat_image", mCategory.cat_image)
                put("cat_cat_code", mCategory.cat_cat_code)
            }
            return db.insert("wba_cat_category", null, values)
        }

        fun addMaterialCategory(mMaterialCategory: MaterialCategory, db: SQLiteDatabase): Long {
            val values = ContentValues().apply {
                put("mct_cat_code", mMaterialCategory.mct_cat_code)
                put("mct_mat_code", mMaterialCategory.mct_mat_code)
            }
            return db.insert("wba_mct_material_category", null, values)
        }

        fun addMateriaal(todo: Material, db: SQLiteDatabase): Long {
            val values = ContentValues().apply {
                put("artikelcode", todo.artikelcode)
                put("omschrijving", todo.omschrijving)
                put("stukprijs", todo.stukprijs)
                put("unit", todo.unit)
                put("barcode", todo.barcode)
                put("eancode", todo.eanCode)
                put("vatcode", todo.vatCode)
                // The boolean is stored as the integer 1 or 0.
                put("local_material", if (todo.isLocalMaterial) 1 else 0)
                put("freefield1", todo.freeField1 ?: "")
                put("freefield2", todo.freeField2 ?: "")
                put("freefield3", todo.freeField3 ?: "")
                put("freefield4", todo.freeField4 ?: "")
                put("freefield5", todo.freeField5 ?: "")
                put("note", todo.note.orEmpty())
                // Only the exact string "1" counts as set. Null or any other value is stored as
                // "0".
                put("visibilityIndication", if (todo.materialVisibilityIndication == "1") "1" else "0")
                put("isBillable", if (todo.materialsBillableIndication == "1") "1" else "0")
                put("isNote", todo.materialsNoteIndication ?: "")
                put("materialOrder", todo.materialOrderIndication ?: "")
                put("isInternal", todo.isInternal ?: "")
            }
            return db.insert("MATERIAAL", null, values)
        }

        /**
         * This matches on artikelcode and rewrites every other column except the free fields and
         * local_material.
         */
        fun updateMateriaal(db: SQLiteDatabase, material: Material) {
            // Internal materials are stored as not visible and not billable
            val value = if (material.isInternal == "1") "0" else "1"
            val query = buildString {
                append("UPDATE MATERIAAL SET ")
                append("omschrijving = ").append(DatabaseUtils.sqlEscapeString(material.omschrijving)).append(", ")
                append("stukprijs = ").append(DatabaseUtils.sqlEscapeString(material.stukprijs)).append(", ")
                append("unit = ").append(DatabaseUtils.sqlEscapeString(material.unit)).append(", ")
                append("barcode = ").append(DatabaseUtils.sqlEscapeString(material.barcode)).append(", ")
                append("eancode = ").append(DatabaseUtils.sqlEscapeString(material.eanCode)).append(", ")
                append("vatcode = ").append(DatabaseUtils.sqlEscapeString(material.vatCode)).append(", ")
                append("note = ").append(DatabaseUtils.sqlEscapeString(material.note)).append(", ")
                // The value is appended unquoted and is always the literal 0 or 1.
                append("visibilityIndication = ").append(value).append(", ")
                append("isBillable = ").append(value).append(", ")
                append("isNote = ").append(DatabaseUtils.sqlEscapeString(material.materialsNoteIndication)).append(", ")
                append("materialOrder = ").append(DatabaseUtils.sqlEscapeString(material.materialOrderIndication)).append(", ")
                append("isInternal = ").append(DatabaseUtils.sqlEscapeString(material.isInternal))
                append(" WHERE artikelcode = ").append(DatabaseUtils.sqlEscapeString(material.artikelcode))
            }
            db.execSQL(query)
        }

        // Removes every character except letters, digits and a small set of punctuation
        fun filterString(input: String): String {
            return input.replace(Regex("[^\\p{L}\\p{N} ,.!?@+\\-_\\-;()\\r\\n'\" ]"), "")
        }

        fun addKlant(todo: CustomerClient, db: SQLiteDatabase): Long {
            val values = ContentValues().apply {
                put("debtorno", todo.debtorno)
                put("naam", todo.name)
                put("staat", todo.street)
                put("straatnr", todo.streetno)
                put("postcode", todo.zip)
                put("plaats", todo.city)
                put("telefoon", todo.phone)
                put("email", todo.email)
                put("mailto", todo.werkbonmailto)
                put("opmerking", todo.extra)
                put("contactpersoon", todo.contact)
                put("latitude", todo.latitude)
                put("longitude", todo.longitude)
                put("local_contact", if (todo.isLocalContact) 1 else 0)
                put("opdrachtgever", todo.invoiceDebtorNr)
                put("kvk", todo.kvkNumber)
                put("vatNumber", todo.vatNumber)
                put("accountmanager", todo.accountmanager)
                put("mobile", todo.mobile)
                put("status", todo.status)
            }
            return db.insert("KLANTEN", null, values)
        }

        /**
         * An empty debtor number gives false without querying. The result is null only when no
         * database is available.
         */
        fun checkClientExists(context: Context?, debtorNr: String): Boolean? {
            val db = getInstance(context)
            val readableDB = db?.readableDatabase
            var bool: Boolean? = null

            if (debtorNr != "") {
                val query = "SELECT * FROM KLANTEN WHERE debtorno = " + DatabaseUtils.sqlEscapeString(debtorNr)
                readableDB?.rawQuery(query, null)?.use { c ->
                    c.moveToFirst()
                    if (c.count <= 0) {
                        bool = false
                    } else {
                        bool = true
                    }
                }
                return bool
            } else {
                return false
            }
        }

        /**
         * An empty article code gives false without querying. The result is null only when no
         * database is available.
         */
        fun checkMaterialExists(context: Context?, articleCode: String): Boolean? {
            val db = getInstance(context)
            val readableDB = db?.readableDatabase
            var bool: Boolean? = null

            if (articleCode != "") {
                val query = "SELECT * FROM MATERIAAL WHERE artikelcode = " + DatabaseUtils.sqlEscapeString(articleCode)
                readableDB?.rawQuery(query, null)?.use { c ->
                    c.moveToFirst()
                    if (c.count <= 0) {
                        bool = false
                    } else {
                        bool = true
                    }
                }
                return bool
            } else {
                return false
            }
        }

        /**
         * This returns the local _id of every worksheet that has no server id yet or is flagged as
         * changed. The result is never null.
         */
        fun checkForNotSyncedWorksheets(context: Context?): List<String>? {
            val db = getInstance(context)
            val worksheets = mutableListOf<String>()
            val readableDB = db?.readableDatabase

            val query = "SELECT * FROM WORKSHEETS WHERE worksheetid = ''  OR changed = 1"
            readableDB?.rawQuery(query, null)?.use { c ->
                if (c.count > 0) {
                    while (c.moveToNext()) {
                        val id = c.getString(c.getColumnIndex("_id"))
                        worksheets.add(id)
                    }
                    return worksheets
                } else {
                    return ArrayList()
                }
            } ?: return ArrayList()
        }

        fun addContact(todo: CustomerContact, db: SQLiteDatabase): Long {
            val values = ContentValues().apply {
                put("debtorno", todo.debtorNo)
                put("code", todo.code)
                put("naame", todo.name)
                put("telefoon", todo.phone)
                put("email", todo.email)
                put("local_contact", if (todo.isLocalContact) 1 else 0)
            }
            return db.insert("KLANT_CONTACT", null, values)
        }

        /**
         * Returns null when no database instance is available, -1 when the insert fails, and
         * otherwise the new row id.
         */
        fun addContact(todo: CustomerContact, context: Context?): Long? {
            val db = getInstance(context)
            var id: Long? = null
            val readableDB = db?.readableDatabase
            val values = ContentValues().apply {
                put("debtorno", todo.debtorNo)
                put("code", todo.code)
                put("naame", todo.name)
                put("telefoon", todo.phone)
                put("email", todo.email)
                put("local_contact", if (todo.isLocalContact) 1 else 0)
            }
            readableDB?.let { id = it.insert("KLANT_CONTACT", null, values) }
            return id
        }

        fun addAddress(db: SQLiteDatabase, todo: CustomerAddress): Long {
            val values = ContentValues().apply {
                put("debtorno", todo.debtorNo)
                put("code", todo.code)
                put("line", todo.address)
                put("postcode", todo.zipcode)
                put("plaats", todo.city)
                put("land", todo.country)
                put("opmerking", todo.remark)
                put("name", todo.name)
                put("latitude", todo.latitude)
                put("longitude", todo.longitude)
                put("local_address", if (todo.isLocalAddress) 1 else 0)
            }
            return db.insert("KLANT_ADDRESSES", null, values)
        }
    }

}
