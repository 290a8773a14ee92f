package com.cyrebex.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cyrebex.objects.Warehouse
import org.chalup.microorm.MicroOrm

// This file shows part of the class DatabaseHelper. This part holds the companion's
// warehouse queries, which read parent and sub warehouses from the database.
// Members used here and declared in other parts:
//   fun getInstance(context: Context?): DatabaseHelper?
class DatabaseHelper : SQLiteOpenHelper {

    companion object {

        fun getParentWarehouses(context: Context?, uOrm: MicroOrm?, showParent: Boolean, warehouseCode: String?): List<Warehouse> {
            // A null context or helper leaves db null; the cursor is then null and an empty list
            // is returned.
            val db: SQLiteDatabase? = getInstance(context)?.readableDatabase
            
            var output: MutableList<Warehouse> = ArrayList()
            
            var defQuery = ""
            var queryArgs: Array<String>? = null
            
            if (warehouseCode != null) {
                if (showParent) {
                    // With a code, showParent returns the warehouse itself plus its direct
                    // children in one query; without ORDER BY, the row order is whatever SQLite
                    // yields.
                    defQuery = "SELECT * FROM WAREHOUSES WHERE warehouseParentCode = ? OR warehouseCode = ?"
                    queryArgs = arrayOf(warehouseCode, warehouseCode)
                } else {
                    defQuery = "SELECT * FROM WAREHOUSES WHERE warehouseCode = ?"
                    queryArgs = arrayOf(warehouseCode)
                }
            } else {
                if (showParent) {
                    // Without a code, only top-level rows are read. This matches an empty parent
                    // code, so rows whose parent code is NULL are not returned.
                    defQuery = "SELECT * FROM WAREHOUSES WHERE warehouseParentCode = ''"
                }
            }
            
            val warehouseCursor = db?.rawQuery(defQuery, queryArgs)
            
            warehouseCursor?.use {
                // Returning inside use still closes the cursor.
                if (it.count == 0) return output
                
                // The row count is known here, so the list is sized once.
                output = ArrayList(it.count)
                while (it.moveToNext()) {
                    val warehouse = Warehouse(it.getString(it.getColumnIndex("warehouseCode")), it.getString(it.getColumnIndex("warehouseDescription")))
                    warehouse.type = it.getString(it.getColumnIndex("warehouseType"))
                    warehouse.parentWarehouseCode = it.getString(it.getColumnIndex("warehouseParentCode"))
                    output.add(warehouse)
                }
            }
            
            return output
        }

        fun getSubWarehouses(context: Context?, uOrm: MicroOrm?, warehouseCode: String): List<Warehouse> {
            val db: SQLiteDatabase? = getInstance(context)?.readableDatabase
    
            var output: MutableList<Warehouse> = ArrayList()
            
            // Only direct children match; deeper levels need further calls.
            val defQuery = "SELECT * FROM WAREHOUSES WHERE warehouseParentCode = ?"
            
            val warehouseCursor = db?.rawQuery(defQuery, arrayOf(warehouseCode))
            
            warehouseCursor?.use {
                if (it.count == 0) return output
                
                output = ArrayList(it.count)
                while (it.moveToNext()) {
                    val warehouse = Warehouse(it.getString(it.getColumnIndex("warehouseCode")), it.getString(it.getColumnIndex("warehouseDescription")))
                    warehouse.type = it.getString(it.getColumnIndex("warehouseType"))
                    warehouse.parentWarehouseCode = it.getString(it.getColumnIndex("warehouseParentCode"))
                    output.add(warehouse)
                }
            }
            
            return output
        }

    }
}
