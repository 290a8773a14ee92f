/*
 * Binds a list of Expense records to RecyclerView rows, one time_sheet_expense_item layout per
 * record. Each bind reads the record at that position and fills the row: a date header, a client
 * name looked up by debtor number in the KLANTEN table, an employee name from Helper.getEmployees,
 * the description, a price (amount times sale price), and a status text and color. setItems only
 * stores the list, so the caller must notify the adapter afterwards. The fields lastDateHeader,
 * totalHours and customerCursor are rewritten during binding and lookups, so their values reflect
 * the most recent bind.
 */
package com.cyrebex.adapters

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.Expense
import java.text.SimpleDateFormat
import java.util.Locale

class TimeSheetExpenseAdapter(private var context: Context?) : RecyclerView.Adapter<TimeSheetExpenseAdapter.ViewHolder>() {

    /**
     * Holds the cursor from the latest getCustomerByDebtorNumber query, which closes it on every
     * path where a query returned a cursor.
     */
    private var customerCursor: Cursor? = null
    /**
     * Set from the previous item's date in each bind, so the header decision does not depend on
     * the order in which rows are bound.
     */
    private var lastDateHeader: String = ""
    /**
     * Grows by pre_amount each time a status 1 or 2 row is bound, so rebinding the same row adds
     * it again; its value is only logged.
     */
    private var totalHours: Double = 0.00


    /**
     * Null until setItems is called, in which case getItemCount reports 0 rows.
     */
    private var items: List<Expense>? = null
    private var onItemClickListener: AdapterView.OnItemClickListener? = null

    /**
     * Looks up every row view once per inflated layout; each id must exist in
     * time_sheet_expense_item, because these properties are non-null.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val clientName: TextView = view.findViewById(R.id.clientName)
        val employee: TextView = view.findViewById(R.id.employee)
        val description: TextView = view.findViewById(R.id.description)
        val totalPrice: TextView = view.findViewById(R.id.totalPrice)
        val status: TextView = view.findViewById(R.id.status)
        val statusBar: LinearLayout = view.findViewById(R.id.statusBar)
        val headerTextView: TextView = view.findViewById(R.id.tvHeader)
        val headerTotalDay: TextView = view.findViewById(R.id.tvTotalDay)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
        // Passing the parent with attachToRoot false gives the row the parent's layout params and
        // leaves attaching to RecyclerView.
        val view = inflater.inflate(R.layout.time_sheet_expense_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // lastDateHeader holds the previous list item's date, so a header only shows when this
        // row's date differs from the item above it.
        lastDateHeader = if (position > 0) SimpleDateFormat("EEEE d MMMM yyyy").format(SimpleDateFormat("yyyy-MM-dd").parse(items?.get(position - 1)?.pre_date.toString())) else ""
        // An empty value only happens at position 0, so the first row always shows a header.
        if (lastDateHeader != "") {
            val inFormat = SimpleDateFormat("yyyy-MM-dd")
            val pre_date = inFormat.parse(items?.get(position)?.pre_date.toString())
            val outFormat = SimpleDateFormat("EEEE d MMMM yyyy")

            // Rows dated the same day as the row above hide both the header and the day-total
            // views; a new day shows the header.
            if (lastDateHeader != outFormat.format(pre_date)) {
                holder.headerTextView.text = outFormat.format(pre_date)
                holder.headerTextView.visibility = View.VISIBLE
                lastDateHeader = outFormat.format(pre_date)
            } else {
                holder.headerTextView.visibility = View.GONE
                holder.headerTotalDay.visibility = View.GONE
            }
        } else {
            val inFormat = SimpleDateFormat("yyyy-MM-dd")
            val pre_date = inFormat.parse(items?.get(position)?.pre_date.toString())
            val outFormat = SimpleDateFormat("EEEE d MMMM yyyy")

            holder.headerTextView.text = outFormat.format(pre_date)
            holder.headerTextView.visibility = View.VISIBLE
            lastDateHeader = outFormat.format(pre_date)

        }

        // An empty or null debtor number shows the internal-client label; otherwise the name comes
        // from the database, and a failed lookup leaves the text empty.
        if (!(items?.get(position)?.pre_debtor_nr == ""))   {
            if (items?.get(position)?.pre_debtor_nr != null) {
                holder.clientName.text = getCustomerByDebtorNumber(items?.get(position)?.pre_debtor_nr.toString())?.name
            } else {
                holder.clientName.text = context?.getString(R.string.internal_client)
            }
        } else {
            holder.clientName.text = context?.getString(R.string.internal_client)
        }

        // Stays null, giving empty text, when the employee number is null or matches no known
        // employee.
        holder.employee.text = items?.get(position)?.pre_employee_nr?.let { getEmployeeName(it) }

        // Description
        holder.description.text = items?.get(position)?.pre_description

        // Total price
        val amount = items?.get(position)?.pre_amount?.toDouble()
        // A null amount or sale price makes getTotalPrice fall back to its zero text.
        val salePrice = items?.get(position)?.pre_sale_price?.toDouble()
        holder.totalPrice.text = getTotalPrice(amount, salePrice)

        // Amount converted to hh:mm; the result is not used
        items?.get(position)?.pre_amount?.let { decimalToTime(it) }

        // Status
        holder.status.text = items?.get(position)?.pre_status?.let { getStatus(it) }

        // Get status color and add it to Statusbar LinearLayout
        val statusBarColor = items?.get(position)?.pre_status?.let { getStatusBarColor(it) }
        // The color value comes from pre_status.
        holder.statusBar.setBackgroundColor(statusBarColor!!)

        // Add submitted or approved amounts to the running total
        if (items?.get(position)?.pre_status == 1 || items?.get(position)?.pre_status == 2) {
            totalHours += items?.get(position)?.pre_amount?.toDouble() ?: 0.toDouble()
            Log.d("Total Hours:", totalHours.toString())
        } else {
            Log.d("Total Hours:", totalHours.toString())
        }
    }

    /* Functions */

    private fun getEmployeeName(employeeNr: String): String? {
        // Scans the list linearly and returns the first employee whose number matches, as
        // "firstname lastname".
        val loginEmployees = Helper.getEmployees(context)
        if (loginEmployees != null) {
            for (emp in loginEmployees) {
                if (emp.number == employeeNr) {
                    val firstname = emp.firstname
                    val lastname = emp.lastname
                    return "$firstname $lastname"
                }
            }
        }
        return null
    }

    private fun decimalToTime(timeInDecimal: String): String {
        val decimal = timeInDecimal.toDouble()
        // Minutes are rounded before splitting. For 1.75: 105 minutes, giving "01:45"; 1.999
        // gives "02:00".
        val totalMinutes = Math.round(decimal * 60)
        val hours = (totalMinutes / 60).toInt()
        val minutes = (totalMinutes % 60).toInt()
        // The default locale is applied to the zero-padded hour and minute digits.
        return String.format(Locale.getDefault(), "%02d:%02d", hours, minutes)
    }

    private fun getTotalPrice(amount: Double?, salePrice: Double?): String? {
        var totalPrice = "0,0"
        if (amount != null && salePrice != null) {
            // Locale.US fixes the decimal separator as a dot before it is swapped for a comma. For
            // amount 1.5 and price 40: "60.00" becomes "60,00".
            totalPrice = String.format(Locale.US, "%.2f", amount * salePrice)
        }
        // The formatted number is inserted into the total_price string resource; this returns null
        // when context is null.
        return context?.resources?.getString(R.string.total_price, totalPrice.replace(".", ","))
    }

    /**
     * Only replaces the reference; no change notification is sent from here.
     */
    fun setItems(items: List<Expense>) {
        this.items = items
    }

    fun getItems(): List<Expense>? {
        return items
    }

    /**
     * The debtor number is quoted with sqlEscapeString. An empty number drops the WHERE clause, so
     * the first customer in the whole table is returned.
     */
    private fun getCustomerByDebtorNumber(projectDebtorNumber: String): CustomerClient? {
        val dbHelper = DatabaseHelper.getInstance(context)
        val sqLiteDatabase = dbHelper?.readableDatabase
        var query = "SELECT * FROM KLANTEN"
        if (projectDebtorNumber != "") {
            query += " WHERE debtorno = " + DatabaseUtils.sqlEscapeString(projectDebtorNumber)
        }
        customerCursor = sqLiteDatabase?.rawQuery(query, null)
        if (customerCursor != null) {
            // Only the first matching row is read, so a duplicate debtor number resolves to
            // whichever row the query returns first.
            if (customerCursor!!.moveToFirst()) {
                customerCursor!!.moveToFirst()
                val cbCustomer = CustomerClient()
                // Column names must match the KLANTEN schema, since each value is read by name.
                cbCustomer.id = customerCursor!!.getString(customerCursor!!.getColumnIndex("_id"))
                cbCustomer.name = customerCursor!!.getString(customerCursor!!.getColumnIndex("naam"))
                cbCustomer.debtorno =
                    customerCursor!!.getString(customerCursor!!.getColumnIndex("debtorno"))
                cbCustomer.street = customerCursor!!.getString(customerCursor!!.getColumnIndex("staat"))
                cbCustomer.streetno =
                    customerCursor!!.getString(customerCursor!!.getColumnIndex("straatnr"))
                cbCustomer.zip = customerCursor!!.getString(customerCursor!!.getColumnIndex("postcode"))
                cbCustomer.city = customerCursor!!.getString(customerCursor!!.getColumnIndex("plaats"))
                cbCustomer.contact =
                    customerCursor!!.getString(customerCursor!!.getColumnIndex("contactpersoon"))
                cbCustomer.phone =
                    customerCursor!!.getString(customerCursor!!.getColumnIndex("telefoon"))
                cbCustomer.email = customerCursor!!.getString(customerCursor!!.getColumnIndex("email"))
                cbCustomer.werkbonmailto =
                    customerCursor!!.getString(customerCursor!!.getColumnIndex("mailto"))
                cbCustomer.extra =
                    customerCursor!!.getString(customerCursor!!.getColumnIndex("opmerking"))
                cbCustomer.longitude =
                    customerCursor!!.getString(customerCursor!!.getColumnIndex("longitude"))
                cbCustomer.latitude =
                    customerCursor!!.getString(customerCursor!!.getColumnIndex("latitude"))
                // Both the cursor and the database are closed before returning, so each lookup
                // opens the readable database again.
                customerCursor!!.close()
                sqLiteDatabase?.close()
                return cbCustomer
            } else {
                // No customer found for this debtor number
                customerCursor!!.close()
                sqLiteDatabase?.close()
                return null
            }
        }
        sqLiteDatabase?.close()
        return null
    }

    /**
     * Codes 1, 2 and 3 map to submitted, approved and rejected, and any other value maps to
     * unknown. The context must be non-null here.
     */
    private fun getStatus(statusNr: Int) : String {
        return when (statusNr) {
            1 -> context!!.getString(R.string.timesheet_submitted)
            2 -> context!!.getString(R.string.timesheet_approved)
            3 -> context!!.getString(R.string.timesheet_rejected)
            else -> context!!.getString(R.string.timesheet_unknown)
        }
    }

    /**
     * Uses the same codes as getStatus, and any other value gets the secondary color.
     */
    private fun getStatusBarColor(statusNr: Int) : Int {
        return when (statusNr) {
            1 -> ContextCompat.getColor(context!!, R.color.holo_blue_dark)
            2 -> ContextCompat.getColor(context!!, R.color.holo_green_dark)
            3 -> ContextCompat.getColor(context!!, R.color.holo_red_dark)
            else -> ContextCompat.getColor(context!!, R.color.outsmart_secondary)
        }
    }

}
