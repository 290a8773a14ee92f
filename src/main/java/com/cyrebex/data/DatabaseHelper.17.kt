package com.cyrebex.data

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.CustomerContact
import com.cyrebex.objects.Material
import com.cyrebex.objects.MaterialFreeField
import com.cyrebex.objects.ObjectFreeField

/**
 * The constructor is private, so instances are made only inside this class. The lookups below
 * reach the database through getInstance.
 */
class DatabaseHelper private constructor(
    context: Context?, name: String?,
    factory: SQLiteDatabase.CursorFactory?, version: Int
) : SQLiteOpenHelper(context, name, factory, version) {

    /**
     * Every lookup here takes a nullable Context and gives null instead of a result when
     * getInstance yields no helper.
     */
    companion object {

        fun getMaterialFreefieldsByCode(context: Context?, code: String?): MaterialFreeField? {
            // Debug log with a fixed tag; it does not include the code being looked up.
            Log.d("TESTMSG", "DB GetMaterialFreefieldsByCode")
            // When getInstance yields no helper, db stays null, the query is skipped and the
            // method returns null.
            val db = getInstance(context)?.readableDatabase
            var materialFreeField: MaterialFreeField? = null
            // code is compared as a quoted string literal against material_id. With zero matching
            // rows the loop never runs and null is returned.
            db?.rawQuery(
                "SELECT * FROM MATERIAL_FREEFIELDS WHERE material_id = " + DatabaseUtils.sqlEscapeString(
                    code
                ), null
            )
                ?.use { cursor ->
                    // Every matching row is read; the last one is returned.
                    while (cursor.moveToNext()) {
                        materialFreeField = MaterialFreeField().apply {
                            // getColumnIndex returns -1 for a column the table lacks, and
                            // getString then throws. So freefield1 through freefield50 must all
                            // exist in MATERIAL_FREEFIELDS. A SQL NULL in any of them arrives as
                            // null.
                            val_value_1 = cursor.getString(cursor.getColumnIndex("freefield1"));
                            val_value_2 = cursor.getString(cursor.getColumnIndex("freefield2"));
                            val_value_3 = cursor.getString(cursor.getColumnIndex("freefield3"));
                            val_value_4 = cursor.getString(cursor.getColumnIndex("freefield4"));
                            val_value_5 = cursor.getString(cursor.getColumnIndex("freefield5"));
                            val_value_6 = cursor.getString(cursor.getColumnIndex("freefield6"));
                            val_value_7 = cursor.getString(cursor.getColumnIndex("freefield7"));
                            val_value_8 = cursor.getString(cursor.getColumnIndex("freefield8"));
                            val_value_9 = cursor.getString(cursor.getColumnIndex("freefield9"));
                            val_value_10 = cursor.getString(cursor.getColumnIndex("freefield10"));
                            val_value_11 = cursor.getString(cursor.getColumnIndex("freefield11"));
                            val_value_12 = cursor.getString(cursor.getColumnIndex("freefield12"));
                            val_value_13 = cursor.getString(cursor.getColumnIndex("freefield13"));
                            val_value_14 = cursor.getString(cursor.getColumnIndex("freefield14"));
                            val_value_15 = cursor.getString(cursor.getColumnIndex("freefield15"));
                            val_value_16 = cursor.getString(cursor.getColumnIndex("freefield16"));
                            val_value_17 = cursor.getString(cursor.getColumnIndex("freefield17"));
                            val_value_18 = cursor.getString(cursor.getColumnIndex("freefield18"));
                            val_value_19 = cursor.getString(cursor.getColumnIndex("freefield19"));
                            val_value_20 = cursor.getString(cursor.getColumnIndex("freefield20"));
                            val_value_21 = cursor.getString(cursor.getColumnIndex("freefield21"));
                            val_value_22 = cursor.getString(cursor.getColumnIndex("freefield22"));
                            val_value_23 = cursor.getString(cursor.getColumnIndex("freefield23"));
                            val_value_24 = cursor.getString(cursor.getColumnIndex("freefield24"));
                            val_value_25 = cursor.getString(cursor.getColumnIndex("freefield25"));
                            val_value_26 = cursor.getString(cursor.getColumnIndex("freefield26"));
                            val_value_27 = cursor.getString(cursor.getColumnIndex("freefield27"));
                            val_value_28 = cursor.getString(cursor.getColumnIndex("freefield28"));
                            val_value_29 = cursor.getString(cursor.getColumnIndex("freefield29"));
                            val_value_30 = cursor.getString(cursor.getColumnIndex("freefield30"));
                            val_value_31 = cursor.getString(cursor.getColumnIndex("freefield31"));
                            val_value_32 = cursor.getString(cursor.getColumnIndex("freefield32"));
                            val_value_33 = cursor.getString(cursor.getColumnIndex("freefield33"));
                            val_value_34 = cursor.getString(cursor.getColumnIndex("freefield34"));
                            val_value_35 = cursor.getString(cursor.getColumnIndex("freefield35"));
                            val_value_36 = cursor.getString(cursor.getColumnIndex("freefield36"));
                            val_value_37 = cursor.getString(cursor.getColumnIndex("freefield37"));
                            val_value_38 = cursor.getString(cursor.getColumnIndex("freefield38"));
                            val_value_39 = cursor.getString(cursor.getColumnIndex("freefield39"));
                            val_value_40 = cursor.getString(cursor.getColumnIndex("freefield40"));
                            val_value_41 = cursor.getString(cursor.getColumnIndex("freefield41"));
                            val_value_42 = cursor.getString(cursor.getColumnIndex("freefield42"));
                            val_value_43 = cursor.getString(cursor.getColumnIndex("freefield43"));
                            val_value_44 = cursor.getString(cursor.getColumnIndex("freefield44"));
                            val_value_45 = cursor.getString(cursor.getColumnIndex("freefield45"));
                            val_value_46 = cursor.getString(cursor.getColumnIndex("freefield46"));
                            val_value_47 = cursor.getString(cursor.getColumnIndex("freefield47"));
                            val_value_48 = cursor.getString(cursor.getColumnIndex("freefield48"));
                            val_value_49 = cursor.getString(cursor.getColumnIndex("freefield49"));
                            val_value_50 = cursor.getString(cursor.getColumnIndex("freefield50"));
                        }
                    }
                }
            // null when no row matched or no database was available; otherwise the last row read.
            return materialFreeField
        }

        fun getObjectFreefieldsByCode(context: Context?, code: String?): ObjectFreeField? {
            Log.d("TESTMSG", "DB GetObjectFreefieldsByCode")
            // When getInstance yields no helper, db stays null, the query is skipped and the
            // method returns null.
            val db = getInstance(context)?.readableDatabase
            var objectFreeField: ObjectFreeField? = null
            // code is compared as a quoted string literal against object_id. With zero matching
            // rows the loop never runs and null is returned.
            db?.rawQuery(
                "SELECT * FROM OBJECT_FREEFIELDS WHERE object_id = " + DatabaseUtils.sqlEscapeString(
                    code
                ), null
            )
                ?.use { cursor ->
                    // Every matching row is read; the last one is returned.
                    while (cursor.moveToNext()) {
                        objectFreeField = ObjectFreeField().apply {
                            // As with the material free fields, freefield1 through freefield50
                            // must all exist in OBJECT_FREEFIELDS, or getString fails on index -1.
                            val_value_1 = cursor.getString(cursor.getColumnIndex("freefield1"));
                            val_value_2 = cursor.getString(cursor.getColumnIndex("freefield2"));
                            val_value_3 = cursor.getString(cursor.getColumnIndex("freefield3"));
                            val_value_4 = cursor.getString(cursor.getColumnIndex("freefield4"));
                            val_value_5 = cursor.getString(cursor.getColumnIndex("freefield5"));
                            val_value_6 = cursor.getString(cursor.getColumnIndex("freefield6"));
                            val_value_7 = cursor.getString(cursor.getColumnIndex("freefield7"));
                            val_value_8 = cursor.getString(cursor.getColumnIndex("freefield8"));
                            val_value_9 = cursor.getString(cursor.getColumnIndex("freefield9"));
                            val_value_10 = cursor.getString(cursor.getColumnIndex("freefield10"));
                            val_value_11 = cursor.getString(cursor.getColumnIndex("freefield11"));
                            val_value_12 = cursor.getString(cursor.getColumnIndex("freefield12"));
                            val_value_13 = cursor.getString(cursor.getColumnIndex("freefield13"));
                            val_value_14 = cursor.getString(cursor.getColumnIndex("freefield14"));
                            val_value_15 = cursor.getString(cursor.getColumnIndex("freefield15"));
                            val_value_16 = cursor.getString(cursor.getColumnIndex("freefield16"));
                            val_value_17 = cursor.getString(cursor.getColumnIndex("freefield17"));
                            val_value_18 = cursor.getString(cursor.getColumnIndex("freefield18"));
                            val_value_19 = cursor.getString(cursor.getColumnIndex("freefield19"));
                            val_value_20 = cursor.getString(cursor.getColumnIndex("freefield20"));
                            val_value_21 = cursor.getString(cursor.getColumnIndex("freefield21"));
                            val_value_22 = cursor.getString(cursor.getColumnIndex("freefield22"));
                            val_value_23 = cursor.getString(cursor.getColumnIndex("freefield23"));
                            val_value_24 = cursor.getString(cursor.getColumnIndex("freefield24"));
                            val_value_25 = cursor.getString(cursor.getColumnIndex("freefield25"));
                            val_value_26 = cursor.getString(cursor.getColumnIndex("freefield26"));
                            val_value_27 = cursor.getString(cursor.getColumnIndex("freefield27"));
                            val_value_28 = cursor.getString(cursor.getColumnIndex("freefield28"));
                            val_value_29 = cursor.getString(cursor.getColumnIndex("freefield29"));
                            val_value_30 = cursor.getString(cursor.getColumnIndex("freefield30"));
                            val_value_31 = cursor.getString(cursor.getColumnIndex("freefield31"));
                            val_value_32 = cursor.getString(cursor.getColumnIndex("freefield32"));
                            val_value_33 = cursor.getString(cursor.getColumnIndex("freefield33"));
                            val_value_34 = cursor.getString(cursor.getColumnIndex("freefield34"));
                            val_value_35 = cursor.getString(cursor.getColumnIndex("freefield35"));
                            val_value_36 = cursor.getString(cursor.getColumnIndex("freefield36"));
                            val_value_37 = cursor.getString(cursor.getColumnIndex("freefield37"));
                            val_value_38 = cursor.getString(cursor.getColumnIndex("freefield38"));
                            val_value_39 = cursor.getString(cursor.getColumnIndex("freefield39"));
                            val_value_40 = cursor.getString(cursor.getColumnIndex("freefield40"));
                            val_value_41 = cursor.getString(cursor.getColumnIndex("freefield41"));
                            val_value_42 = cursor.getString(cursor.getColumnIndex("freefield42"));
                            val_value_43 = cursor.getString(cursor.getColumnIndex("freefield43"));
                            val_value_44 = cursor.getString(cursor.getColumnIndex("freefield44"));
                            val_value_45 = cursor.getString(cursor.getColumnIndex("freefield45"));
                            val_value_46 = cursor.getString(cursor.getColumnIndex("freefield46"));
                            val_value_47 = cursor.getString(cursor.getColumnIndex("freefield47"));
                            val_value_48 = cursor.getString(cursor.getColumnIndex("freefield48"));
                            val_value_49 = cursor.getString(cursor.getColumnIndex("freefield49"));
                            val_value_50 = cursor.getString(cursor.getColumnIndex("freefield50"));
                        }
                    }
                }
            // null when no row matched or no database was available; otherwise the last row read.
            return objectFreeField
        }

        /**
         * Matches artikelcode only. Use getMaterialByBarCode to also match barcode and eancode.
         */
        fun getMaterialByCode(context: Context?, code: String?): Material? {
            val helper = getInstance(context)
            val db = helper?.readableDatabase
            val cursor = db?.rawQuery(
                "SELECT * FROM MATERIAAL"
                        + " WHERE artikelcode"
                        + " = " + DatabaseUtils.sqlEscapeString(
                    code
                ), null
            )
            // use closes the cursor even when the return inside the block leaves early. It also
            // accepts a null cursor, which occurs when no database was obtained.
            cursor.use {
                // Only the first row is read, and later rows with the same artikelcode are
                // ignored. With no row, or no cursor, control falls through to the null return.
                if (it?.moveToNext() == true) {
                    val material = Material().apply {
                        // Every column is read as text, so numeric values such as stukprijs arrive
                        // in their string form, and a SQL NULL becomes null.
                        id = it.getString(it.getColumnIndex("_id"));
                        artikelcode = it.getString(it.getColumnIndex("artikelcode"));
                        unit = it.getString(it.getColumnIndex("unit"));
                        omschrijving = it.getString(it.getColumnIndex("omschrijving"));
                        stukprijs = it.getString(it.getColumnIndex("stukprijs"));
                        freeField1 = it.getString(it.getColumnIndex("freefield1"));
                        freeField2 = it.getString(it.getColumnIndex("freefield2"));
                        freeField3 = it.getString(it.getColumnIndex("freefield3"));
                        freeField4 = it.getString(it.getColumnIndex("freefield4"));
                        freeField5 = it.getString(it.getColumnIndex("freefield5"));
                        note = it.getString(it.getColumnIndex("note"));
                        materialVisibilityIndication =
                            it.getString(it.getColumnIndex("visibilityIndication"));
                        materialsNoteIndication =
                            it.getString(it.getColumnIndex("isNote"));
                        materialsBillableIndication =
                            it.getString(it.getColumnIndex("isBillable"));
                        materialOrderIndication =
                            it.getString(it.getColumnIndex("materialOrder"))
                        isInternal = it.getString(it.getColumnIndex("isInternal"));
                    }
                    return material
                }
            }
            // Reached when the cursor is null or has no row.
            return null
        }

        /**
         * Overwrites contactpersoon, telefoon and email together. All three are always written, so
         * a caller that wants to change one must still pass the other two.
         */
        fun updateClientContact(db: SQLiteDatabase, contact: CustomerContact) {
            val query = StringBuilder()
            query.append("UPDATE KLANTEN SET ")
            query.append("contactpersoon = ").append(
                DatabaseUtils.sqlEscapeString(
                    contact.name
                )
            ).append(", ")
            query.append("telefoon = ").append(
                DatabaseUtils.sqlEscapeString(
                    contact.phone
                )
            ).append(", ")
            query.append("email = ").append(
                DatabaseUtils.sqlEscapeString(
                    contact.email
                )
            )
            // The leading space keeps WHERE apart from the closing quote of the escaped email
            // value.
            query.append(" WHERE debtorno = ")
                .append(DatabaseUtils.sqlEscapeString(contact.debtorNo))
            // This writes through the database passed in, not through getInstance, so the caller
            // decides which connection and transaction the update joins. Every KLANTEN row with
            // this debtorno is updated. If none matches, nothing changes and no error is raised.
            db.execSQL(query.toString())
        }

        // Matches the code against the article code, the barcode and the EAN code.
        fun getMaterialByBarCode(context: Context?, code: String): Material? {
            val helper = getInstance(context)
            val db = helper?.readableDatabase
            // The same escaped code is tested against artikelcode, barcode and eancode. The escape
            // wraps it in single quotes and doubles any quote inside, so a code such as 12'A stays
            // one literal.
            val cursor = db?.rawQuery(
                "SELECT * FROM MATERIAAL WHERE artikelcode"
                        + " = " + DatabaseUtils.sqlEscapeString(code) + " OR barcode"
                        + " = " + DatabaseUtils.sqlEscapeString(code) + " OR eancode"
                        + " = " + DatabaseUtils.sqlEscapeString(code) + " ", null
            )
            // use closes the cursor on the early return as well, and it tolerates the null cursor
            // left when no database was obtained.
            cursor.use {
                // There is no ORDER BY, so when the code matches several rows SQLite decides which
                // row comes first. For example, the code might be one material's artikelcode and
                // another material's barcode. Only that first row is returned.
                if (it?.moveToNext() == true) {
                    val material = Material().apply {
                        // All columns are read with getString, so each named column must exist in
                        // MATERIAAL or the lookup throws.
                        id = it.getString(it.getColumnIndex("_id"));
                        artikelcode = it.getString(it.getColumnIndex("artikelcode"));
                        unit = it.getString(it.getColumnIndex("unit"));
                        omschrijving = it.getString(it.getColumnIndex("omschrijving"));
                        stukprijs = it.getString(it.getColumnIndex("stukprijs"));
                        freeField1 = it.getString(it.getColumnIndex("freefield1"));
                        freeField2 = it.getString(it.getColumnIndex("freefield2"));
                        freeField3 = it.getString(it.getColumnIndex("freefield3"));
                        freeField4 = it.getString(it.getColumnIndex("freefield4"));
                        freeField5 = it.getString(it.getColumnIndex("freefield5"));
                        note = it.getString(it.getColumnIndex("note"));
                        materialVisibilityIndication =
                            it.getString(it.getColumnIndex("visibilityIndication"));
                        materialsBillableIndication =
                            it.getString(it.getColumnIndex("isBillable"));
                        materialsNoteIndication =
                            it.getString(it.getColumnIndex("isNote"));
                        materialOrderIndication =
                            it.getString(it.getColumnIndex("materialOrder"))
                        isInternal = it.getString(it.getColumnIndex("isInternal"));
                    }
                    return material
                }
            }
            // Reached when the cursor is null or no column matched the code.
            return null
        }

        /**
         * Looks up a customer by debtorno, the same key updateClientContact uses to write contact
         * details.
         */
        fun getCustomerClient(context: Context?, debtorNr: String?): CustomerClient? {
            val helper = getInstance(context)
            val db = helper?.readableDatabase
            val cursor = db?.rawQuery(
                "SELECT * FROM "
                        + "KLANTEN"
                        + " WHERE "
                        + "debtorno"
                        + " = "
                        + DatabaseUtils.sqlEscapeString(debtorNr), null
            )
            // use closes the cursor on the early return and also accepts a null cursor.
            cursor.use {
                // Only the first customer with this debtorno is returned; with none, the result is
                // null.
                if (it?.moveToNext() == true) {
                    val customer = CustomerClient().apply {
                        id = it.getString(it.getColumnIndex("_id"));
                        name = it.getString(it.getColumnIndex("naam"));
                        // street is read from column staat, while straatnr feeds streetno.
                        street = it.getString(it.getColumnIndex("staat"));
                        debtorno = it.getString(it.getColumnIndex("debtorno"));
                        streetno = it.getString(it.getColumnIndex("straatnr"));
                        zip = it.getString(it.getColumnIndex("postcode"));
                        city = it.getString(it.getColumnIndex("plaats"));
                        phone = it.getString(it.getColumnIndex("telefoon"));
                        email = it.getString(it.getColumnIndex("email"));
                        // werkbonmailto is filled from the mailto column, separate from the email
                        // column read above.
                        werkbonmailto = it.getString(it.getColumnIndex("mailto"));
                        // contact holds contactpersoon, the same column updateClientContact writes
                        // from CustomerContact.name.
                        contact = it.getString(it.getColumnIndex("contactpersoon"));
                        extra = it.getString(it.getColumnIndex("opmerking"));
                        latitude = it.getString(it.getColumnIndex("latitude"));
                        longitude = it.getString(it.getColumnIndex("longitude"));
                        // invoiceDebtorNr is filled from the opdrachtgever column.
                        invoiceDebtorNr = it.getString(it.getColumnIndex("opdrachtgever"));
                        kvkNumber = it.getString(it.getColumnIndex("kvk"));
                        vatNumber = it.getString(it.getColumnIndex("vatNumber"));
                        accountmanager = it.getString(it.getColumnIndex("accountmanager"));
                        mobile = it.getString(it.getColumnIndex("mobile"));
                        status = it.getString(it.getColumnIndex("status"));
                    }
                    return customer
                }
            }
            // Reached when the cursor is null or no customer has this debtorno.
            return null
        }
    }
}
