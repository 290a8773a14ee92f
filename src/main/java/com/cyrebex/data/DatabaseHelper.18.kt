package com.cyrebex.data

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.cyrebex.activities.MainActivity
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.Warehouse
import com.cyrebex.objects.WarehouseStock
import com.cyrebex.objects.WorksheetHistoryRow
import org.chalup.microorm.MicroOrm

class DatabaseHelper(
    context: Context, name: String?,
    factory: SQLiteDatabase.CursorFactory?, version: Int
) : SQLiteOpenHelper(context, name, factory, version) {

    companion object {

        /**
         * sqlEscapeString wraps each value in single quotes and doubles any quotes inside it.
         */
        fun getCustomerClient(context: Context?, clientName: String?, zipCode: String?): CustomerClient? {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase
            val selectQuery =
                "SELECT * FROM KLANTEN" + " WHERE naam = " + DatabaseUtils.sqlEscapeString(clientName) + "AND postcode = " + DatabaseUtils.sqlEscapeString(
                    zipCode
                )

            // If no database is available, null is returned without running a query.
            val c = db?.rawQuery(selectQuery, null) ?: return null
            try {
                // Only the first matching row is used; any further matches are ignored.
                if (c.moveToNext()) {
                    val workOrder = CustomerClient()
                    workOrder.id = c.getString(c.getColumnIndex("_id"))
                    workOrder.name = c.getString(c.getColumnIndex("naam"))
                    workOrder.street = c.getString(c.getColumnIndex("staat"))
                    workOrder.debtorno = c.getString(c.getColumnIndex("debtorno"))
                    workOrder.streetno = c.getString(c.getColumnIndex("straatnr"))
                    workOrder.zip = c.getString(c.getColumnIndex("postcode"))
                    workOrder.city = c.getString(c.getColumnIndex("plaats"))
                    workOrder.phone = c.getString(c.getColumnIndex("telefoon"))
                    workOrder.email = c.getString(c.getColumnIndex("email"))
                    workOrder.werkbonmailto = c.getString(c.getColumnIndex("mailto"))
                    workOrder.contact = c.getString(c.getColumnIndex("contactpersoon"))
                    workOrder.extra = c.getString(c.getColumnIndex("opmerking"))
                    workOrder.latitude = c.getString(c.getColumnIndex("latitude"))
                    workOrder.longitude = c.getString(c.getColumnIndex("longitude"))
                    workOrder.invoiceDebtorNr = c.getString(c.getColumnIndex("opdrachtgever"))
                    workOrder.kvkNumber = c.getString(c.getColumnIndex("kvk"))
                    workOrder.vatNumber = c.getString(c.getColumnIndex("vatNumber"))
                    workOrder.accountmanager = c.getString(c.getColumnIndex("accountmanager"))
                    workOrder.mobile = c.getString(c.getColumnIndex("mobile"))
                    workOrder.status = c.getString(c.getColumnIndex("status"))
                    return workOrder
                } else {
                    return null
                }

            } finally {
                // The cursor is closed on every path, including the early returns above.
                c.close()
            }
        }

        /**
         * Joins the items with glue between them. For example, implode(",", ["a","b","c"]) gives
         * "a,b,c", and an empty list gives "". A null glue is appended as the text "null".
         */
        fun implode(glue: String?, array: List<String>): String {
            val sb = StringBuilder()
            var first = true
            array.forEach {
                if (first.not()) {
                    sb.append(glue)
                }
                sb.append(it)
                first = false
            }
            return sb.toString()
        }

        fun getMaterialCursor(categories: List<String>?): String {
            // Each category has its single quotes doubled and is then wrapped in quotes. For
            // example, ["A", "B'C"] becomes IN ('A','B''C').
            return if (categories != null && categories.size > 0) {
                "SELECT * FROM MATERIAAL JOIN wba_mct_material_category ON mct_mat_code = artikelcode" +
                        " WHERE mct_cat_code IN ('" + implode("','", categories.map { it.replace("'", "''") }) + "') "
            } else {
                "SELECT * FROM MATERIAAL LEFT JOIN" +
                        " WAREHOUSE_STOCK ON artikelcode = articleCode"
            }
        }

        fun getMaterialByWarehouseCodeCursor(warehouseCode: String?): String {
            // With no warehouse code, every material is listed. Otherwise only articles with a
            // stock row in that warehouse whose currentAmount is not '0.00' are included.
            return if (warehouseCode == null || warehouseCode == "") {
                "SELECT * FROM MATERIAAL"
            } else {
                "SELECT * FROM MATERIAAL WHERE artikelcode IN " +
                        "(SELECT articleCode FROM WAREHOUSE_STOCK" +
                        " WHERE ( currentAmount != '0.00' AND warehouseCode = '${warehouseCode.replace("'", "''")}'))"
            }
        }

        /**
         * Unlike getMaterialByWarehouseCodeCursor, this returns an empty string, not a query, when
         * no warehouse is given. Callers must check for "" before running it.
         */
        fun getMaterialsByWarehouseCode(warehouseCode: String?): String {
            return if (warehouseCode == null || warehouseCode == "") {
                ""
            } else {
                "SELECT * FROM MATERIAAL WHERE artikelcode IN " +
                        "(SELECT articleCode FROM WAREHOUSE_STOCK" +
                        " WHERE ( currentAmount != '0.00' AND warehouseCode = '${warehouseCode.replace("'", "''")}'))"
            }
        }

        /**
         * Returns "" when no warehouse is given. Both codes are quoted by doubling single quotes.
         */
        fun getMaterialsByWarehouseCode(warehouseCode: String?, articleCode: String): String {
            return if (warehouseCode == null || warehouseCode == "") {
                ""
            } else {
                val quotedWarehouseCode = warehouseCode.replace("'", "''")
                val quotedArticleCode = articleCode.replace("'", "''")
                "SELECT * FROM WAREHOUSE_STOCK WHERE warehouseCode= '$quotedWarehouseCode' AND articleCode = '$quotedArticleCode'"
            }
        }

        fun DatabaseToWorksheetRow(context: Context?, id: Int): MutableMap<String, String> {
            val result = mutableMapOf<String, String>()
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase
            // id is an Int, so interpolating it cannot break the quoting. Both a 'klant' and an
            // 'opdrachtgever' row must exist for the worksheet; if either is missing the join
            // yields no rows and the map stays empty.
            val selectQuery =
                "SELECT" +
                        " work._id," +
                        " work.externProjectNr," +
                        " work.projectNr," +
                        " work.workDate," +
                        " work.workTime," +
                        " work.status ," +
                        " work.workcompleted," +
                        " klant.contactpersoon," +
                        " klant.debtorno," +
                        " klant.email," +
                        " klant.mailto," +
                        " klant.naam," +
                        " klant.opmerking," +
                        " klant.plaats," +
                        " klant.postcode," +
                        " klant.staat," +
                        " klant.straatnr," +
                        " klant.telefoon," +
                        " opdrachtgever.contactpersoon as invoice_contactpersoon," +
                        " opdrachtgever.debtorno as invoice_debtorno," +
                        " opdrachtgever.email as invoice_email," +
                        " opdrachtgever.mailto as invoice_mailto," +
                        " opdrachtgever.naam as invoice_naam," +
                        " opdrachtgever.opmerking as invoice_opmerking," +
                        " opdrachtgever.plaats as invoice_plaats," +
                        " opdrachtgever.postcode as invoice_postcode," +
                        " opdrachtgever.staat as invoice_staat," +
                        " opdrachtgever.straatnr as invoice_straatnr," +
                        " opdrachtgever.telefoon as invoice_telefoon" +
                        " FROM  WORKSHEETS work, WORKSHEET_KLANTEN klant, WORKSHEET_KLANTEN opdrachtgever" +
                        "  WHERE work._id = $id AND work._id = klant.worksheet_id AND klant.klanttype = 'klant'" +
                        " AND work._id = opdrachtgever.worksheet_id AND opdrachtgever.klanttype = 'opdrachtgever'"
            val c = db?.rawQuery(selectQuery, null)

            c?.use {
                // Keys are column names, so should several rows match, later rows overwrite
                // earlier values and the map holds the last row. The invoice_ aliases keep the two
                // customer rows from colliding on the same key.
                while (it.moveToNext()) {
                    for (i in 0 until it.columnCount) {
                        val columnName = it.getColumnName(i)
                        val value = it.getString(i)
                        result[columnName] = value
                    }
                }
            }

            return result
        }

        fun databaseToClosesWorksheetRow(context: Context?): WorksheetHistoryRow? {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase
            // The query keeps worksheets on today's date whose date plus time lies after now. It
            // orders them latest first, and only the first row is read.
            val selectQuery =
                "SELECT " +
                        "  work._id," +
                        " work.worksheetid," +
                        " work.temporaryId," +
                        " work.externProjectNr," +
                        " work.projectNr," +
                        " work.workDate," +
                        " work.workTime," +
                        " work.status ," +
                        " work.workcompleted," +
                        " klant.contactpersoon," +
                        " klant.debtorno," +
                        " klant.email," +
                        " klant.mailto," +
                        " klant.naam," +
                        " klant.opmerking," +
                        " klant.plaats," +
                        " klant.postcode," +
                        " klant.staat," +
                        " klant.straatnr," +
                        " klant.telefoon" +
                        " FROM  WORKSHEETS work," +
                        " WORKSHEET_KLANTEN klant" +
                        " WHERE  work._id = klant.worksheet_id AND klant.klanttype = 'klant'" +
                        " AND strftime('%d-%m-%Y',  workDate) = strftime('%d-%m-%Y',  'now')" +
                        " AND CAST" +
                        "(strftime('%s',strftime('%d-%m-%Y %H:%M',  workDate  || ' '  ||workTime)) as INT)" +

                        " > CAST(strftime('%s', 'now') as INT)" +

                        "  ORDER BY CAST(" +
                        "strftime('%s',strftime('%d-%m-%Y %H:%M',  workDate || ' ' || workTime)) as INT) desc " +
                        " "
            val c = db?.rawQuery(selectQuery, null)
            c?.use {
                if (it.moveToNext()) {
                    val worksheet = WorksheetHistoryRow()
                    worksheet.databaseId = it.getString(it.getColumnIndex("_id"))
                    worksheet.worksheet_id = it.getString(it.getColumnIndex("worksheetid"))
                    worksheet.worksheetTempId = it.getString(it.getColumnIndex("temporaryId"))
                    worksheet.name = it.getString(it.getColumnIndex("naam"))
                    worksheet.city = it.getString(it.getColumnIndex("plaats"))
                    worksheet.street = it.getString(it.getColumnIndex("staat"))
                    worksheet.zip = it.getString(it.getColumnIndex("postcode"))
                    worksheet.streetno = it.getString(it.getColumnIndex("straatnr"))
                    worksheet.workDate = it.getString(it.getColumnIndex("workDate"))
                    worksheet.workTime = it.getString(it.getColumnIndex("workTime"))
                    val workCompleted = it.getString(it.getColumnIndex("workcompleted"))
                    // Only the exact text "JA" counts as completed; null or any other value gives
                    // false.
                    worksheet.workcompleted = workCompleted == "JA"
                    worksheet.status = it.getString(it.getColumnIndex("status"))
                    return worksheet
                }
            }
            return null
        }

        fun databaseToChangedWorkorders(context: Context?): MutableList<WorksheetHistoryRow> {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase
            val edit = MainActivity.edit
            // A worksheet is picked up when it is flagged changed, is still 'Nog te verzenden', or
            // has no worksheetid yet. Rows with status 'Verzonden' are always excluded, even if
            // flagged.
            val selectQuery =
                "SELECT" +
                        " _id," +
                        " worksheetid," +
                        " temporaryId" +
                        " FROM  WORKSHEETS" +
                        " WHERE  (changed = '1' " +
                        " OR status= 'Nog te verzenden'" +
                        " OR worksheetid= '')" +
                        " and status != 'Verzonden'"

            val c = db?.rawQuery(selectQuery, null)
            val worksheets = mutableListOf<WorksheetHistoryRow>()
            c?.use {
                while (it.moveToNext()) {
                    val worksheet = WorksheetHistoryRow()
                    worksheet.databaseId = it.getString(it.getColumnIndex("_id"))
                    worksheet.worksheet_id = it.getString(it.getColumnIndex("worksheetid"))
                    // worksheet_id is assigned twice, so the row keeps the temporaryId value.
                    worksheet.worksheet_id = it.getString(it.getColumnIndex("temporaryId"))
                    worksheets.add(worksheet)
                }
            }
            return worksheets
        }

        /**
         * Returns the _id of the first matching worksheet, or null when there is no match or no
         * database.
         */
        fun getDatabaseIdByWorksheetId(context: Context?, worksheetId: String): String? {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase

            val selectQuery =
                "SELECT _id " +
                        " FROM WORKSHEETS" +
                        " WHERE worksheetid = ${
                            DatabaseUtils.sqlEscapeString(
                                worksheetId
                            )
                        }"

            val c = db?.rawQuery(selectQuery, null)
            c?.use {
                if (it.moveToNext()) {
                    return it.getString(it.getColumnIndex("_id"))
                }
            }
            return null
        }

        /**
         *  Warehouse stock
         */
        fun insertWarehouseStock(context: Context?, warehouseStock: MutableList<WarehouseStock>) {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase
            // Each row is a separate execSQL call. A failing insert throws and leaves the rows
            // before it in the table.
            for (stock in warehouseStock) {
                // Every value, amounts included, is inserted as an escaped quoted string.
                val query = "INSERT INTO WAREHOUSE_STOCK" +
                        " (warehouseStockId, customerId, articleCode, " +
                        "articleDescription, warehouseCode, warehouseDescription, " +
                        "maximumAmount, orderAmount, currentAmount, optimalAmount) values ( ${DatabaseUtils.sqlEscapeString(
                            stock.stockId
                        )}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.stockCusId)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.articleCode)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.articleDescription)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.warehouseCode)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.warehouseDescription)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.maximumAmount)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.orderAmount)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.currentAmount)}, " +
                        "${DatabaseUtils.sqlEscapeString(stock.optimalAmount)} )"
                db?.execSQL(query)
            }
        }

        fun insertWarehouse(context: Context?, warehouses: MutableList<Warehouse>) {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase
            for (warehouse in warehouses) {
                val query = "INSERT INTO WAREHOUSES" +
                        " (warehouseCode, warehouseDescription, " +
                        "warehouseType, warehouseParentCode) values ( ${DatabaseUtils.sqlEscapeString(
                            warehouse.code
                        )}, " +
                        "${DatabaseUtils.sqlEscapeString(warehouse.description)}, " +
                        "${DatabaseUtils.sqlEscapeString(warehouse.type)}, " +
                        "${DatabaseUtils.sqlEscapeString(warehouse.parentWarehouseCode)} )"
                db?.execSQL(query)
            }
        }

        fun getAllWarehouses(context: Context?, uOrm: MicroOrm?): MutableList<Warehouse> {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase

            val c = db?.rawQuery("SELECT * FROM WAREHOUSES", null)
            var warehouses: MutableList<Warehouse> = mutableListOf()
            c?.use {
                // An empty result returns the empty list before any rows are read.
                if (it.count == 0) {
                    return warehouses
                }
                // The list is presized to the row count.
                warehouses = ArrayList(it.count)

                while (it.moveToNext()) {
                    val warehouse = Warehouse(
                        it.getString(it.getColumnIndex("warehouseCode")),
                        it.getString(it.getColumnIndex("warehouseDescription"))
                    )
                    warehouse.type = it.getString(it.getColumnIndex("warehouseType"))
                    warehouse.parentWarehouseCode = it.getString(it.getColumnIndex("warehouseParentCode"))
                    warehouses.add(warehouse)
                }
            }
            return warehouses
        }

        fun getParentWarehouses(context: Context?, uOrm: MicroOrm?): MutableList<Warehouse> {
            val dataBaseHelper = getInstance(context)
            val db = dataBaseHelper?.readableDatabase

            // A parent warehouse is one whose parent code is the empty string. Rows with a NULL
            // parent code do not match.
            val c = db?.rawQuery(
                "SELECT * FROM WAREHOUSES" +
                        " WHERE warehouseParentCode == ''", null
            )
            var warehouses: MutableList<Warehouse> = mutableListOf()
            c?.use {
                if (it.count == 0) {
                    return warehouses
                }
                warehouses = ArrayList(it.count)

                while (it.moveToNext()) {
                    val warehouse = Warehouse(
                        it.getString(it.getColumnIndex("warehouseCode")),
                        it.getString(it.getColumnIndex("warehouseDescription"))
                    )
                    warehouse.type = it.getString(it.getColumnIndex("warehouseType"))
                    warehouse.parentWarehouseCode = it.getString(it.getColumnIndex("warehouseParentCode"))
                    warehouses.add(warehouse)
                }
            }
            return warehouses
        }
    }
}
