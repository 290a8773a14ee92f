/*
 * Binds a list of Travel records into RecyclerView rows, each showing client, employee, route,
 * distance and a status label with a matching colour bar. Rows are grouped under day headers: each
 * row's formatted date is compared with that of the item before it, so a header appears once per
 * day only when items with the same date sit next to each other. Client names are looked up per
 * row in the KLANTEN table through DatabaseHelper, and employee names through Helper.getEmployees,
 * both keyed by numbers on the Travel item. A running distance total of submitted and approved
 * rows is kept in adapter state across binds and written to the log.
 */
package com.cyrebex.adapters

import android.annotation.SuppressLint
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
import com.cyrebex.objects.Travel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The context may be null at construction, but binding, string lookups and colour lookups all
 * dereference it with !!, so it must be set before any row is bound.
 */
class TimeSheetTravelAdapter(private var context: Context?) :
    RecyclerView.Adapter<TimeSheetTravelAdapter.ViewHolder>() {
    /**
     * Holds the cursor of the latest customer lookup; it is closed before that lookup returns.
     */
    private var customerCursor : Cursor? = null
    /**
     * Rows are read from this list directly; assigning a new list does not notify the adapter, and
     * getItemCount reports 0 while it is null.
     */
    var items: List<Travel>? = null
    private var onItemClickListener: AdapterView.OnItemClickListener? = null
    /**
     * Running sum of distances from rows with status 1 or 2, added to as those rows are bound.
     */
    private var totalDistance = 0.00
    /**
     * Formatted date of the item above the row being bound. Empty means the row is the first in
     * the list.
     */
    private var lastDateHeader = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.time_sheet_travel_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The first row always gets a header. Later rows show one only when their formatted
        // date differs from that of the previous item.
        lastDateHeader = if (position == 0) "" else SimpleDateFormat("EEEE d MMMM yyyy").format(
            SimpleDateFormat("yyyy-MM-dd").parse(items?.get(position - 1)?.tra_date.toString()))
        // An empty value marks position 0, so the first row always shows its own date as a header,
        // parsed from yyyy-MM-dd and shown as weekday, day, month name and year in the default
        // locale.
        if (lastDateHeader == "") {
            val inFormat = SimpleDateFormat("yyyy-MM-dd")
            val date: Date = inFormat.parse(items?.get(position)?.tra_date.toString())
            val outFormat = SimpleDateFormat("EEEE d MMMM yyyy")
            holder.headerTextView.text = outFormat.format(date)
            holder.headerTextView.visibility = View.VISIBLE
            lastDateHeader = outFormat.format(date)
        } else {
            val inFormat = SimpleDateFormat("yyyy-MM-dd")
            val date: Date = inFormat.parse(items?.get(position)?.tra_date.toString())
            val outFormat = SimpleDateFormat("EEEE d MMMM yyyy")
            if (lastDateHeader != outFormat.format(date)) {
                holder.headerTextView.text = outFormat.format(date)
                holder.headerTextView.visibility = View.VISIBLE
                lastDateHeader = outFormat.format(date)
            } else {
                // Holders are recycled, so GONE here undoes a VISIBLE header left over from an
                // earlier bind of the same view.
                holder.headerTextView.visibility = View.GONE
                holder.headerTotalDay.visibility = View.GONE
            }
        }

        // A non-empty debtor number resolves the client with a database query on every bind; a
        // missing or empty one shows the internal-client label instead. If no customer row
        // matches, the client name text is null.
        if (items?.get(position)?.tra_debtor_nr != ""
            && items?.get(position)?.tra_debtor_nr != null) {
            val customer = getCustomerByDebtorNumber(items?.get(position)?.tra_debtor_nr!!)
            holder.clientName.text =
                customer?.name
        } else {
            holder.clientName.text =
                context!!.getString(R.string.internal_client)
        }
        // Null when the item has no employee number or no employee matches it.
        holder.employee.text = items?.get(position)?.tra_emp_nr?.let { getEmployeeName(it) }
        holder.description.text = items?.get(position)?.tra_description
        holder.totalDistance.text =
            context!!.getString(R.string.total_km, items?.get(position)?.tra_distance)
        holder.status.text = items?.get(position)?.tra_status?.let { getStatus(it) }
        // Each item must have a non-null status here, because it is forced with !! before choosing
        // the bar colour.
        holder.statusBar.setBackgroundColor(
            getStatusBarColor(
                items?.get(position)?.tra_status!!
            )
        )
        holder.travel.text =
            context!!.getString(R.string.travel_locations,
                items?.get(position)?.tra_from,
                items?.get(position)?.tra_to)

        // Only status 1 and 2 rows add to the total; for example, binding two such rows of 12 and
        // 8 km gives 20.0. A null distance adds 0.0.
        if (items?.get(position)?.tra_status == 1
            || items?.get(position)?.tra_status == 2) {
            totalDistance += items?.get(position)?.tra_distance?.toDouble() ?: 0.0
            Log.d("Total Hours:", totalDistance.toString())
        } else {
            Log.d("Total Hours:", totalDistance.toString())
        }
    }

    /**
     * Walks the Helper employee list in order and returns the first whose number equals
     * employeeNr, as first name, a space and last name; null when the list is null or nothing
     * matches.
     */
    private fun getEmployeeName(employeeNr: String): String? {
        val employees = Helper.getEmployees(context)
        employees?.forEach {
            if (it.number == employeeNr) {
                return it.firstname + " " + it.lastname
            }
        }
        return null
    }

    private fun decimalToTime(timeInDecimal: String): String {
        val totalMinutes = Math.round(timeInDecimal.toDouble() * 60)
        val hour: Int = (totalMinutes / 60).toInt()
        val min = (totalMinutes % 60).toInt()
        return String.format(Locale.getDefault(), "%02d:%02d", hour, min)
    }

    /**
     * Multiplies amount by price, formats with two decimals and a dot in the US locale, then swaps
     * dots for commas before filling total_price: 2.0 and 12.5 give "25,00". Either value null
     * gives "0,0", and a null context returns null.
     */
    private fun getTotalPrice(amount: Double?, price: Double?): String? {

        val sPriceString = if ((amount != null) && (price != null)) {
            String.format(
                Locale.US, "%.2f",
                (amount * price)
            )
        } else {
            "0,0"
        }

        return context?.resources?.getString(R.string.total_price, sPriceString.replace(".", ","))
    }

    /**
     * Returns the first KLANTEN row whose debtorno equals the given number, or null when nothing
     * matches or no database is available. The number is quoted with sqlEscapeString before going
     * into the SQL; an empty number drops the WHERE clause, so the first row of the whole table is
     * taken. Cursor and database are closed before returning.
     */
    @SuppressLint("Range")
    private fun getCustomerByDebtorNumber(projectDebtorNumber: String): CustomerClient? {
        var customer: CustomerClient? = null
        val databaseHelper = DatabaseHelper.getInstance(context)
        val db = databaseHelper?.readableDatabase
        val q = "SELECT * FROM KLANTEN " +
                (if (projectDebtorNumber != "")
                    {"WHERE debtorno = " + DatabaseUtils.sqlEscapeString(projectDebtorNumber)}
                else ""
                )
        customerCursor = db?.rawQuery(q, null)
        if (customerCursor != null && customerCursor!!.moveToFirst()) {
            customerCursor!!.moveToFirst()
            customer = CustomerClient()
            // Every field is read by column name from the first matching row only.
            customer.id = customerCursor!!.getString(customerCursor!!.getColumnIndex("_id"))
            customer.name = customerCursor!!.getString(customerCursor!!.getColumnIndex("naam"))
            customer.debtorno = customerCursor!!.getString(customerCursor!!.getColumnIndex("debtorno"))
            customer.street = customerCursor!!.getString(customerCursor!!.getColumnIndex("staat"))
            customer.streetno = customerCursor!!.getString(customerCursor!!.getColumnIndex("straatnr"))
            customer.zip = customerCursor!!.getString(customerCursor!!.getColumnIndex("postcode"))
            customer.city = customerCursor!!.getString(customerCursor!!.getColumnIndex("plaats"))
            customer.contact = customerCursor!!.getString(customerCursor!!.getColumnIndex("contactpersoon"))
            customer.phone = customerCursor!!.getString(customerCursor!!.getColumnIndex("telefoon"))
            customer.email = customerCursor!!.getString(customerCursor!!.getColumnIndex("email"))
            customer.werkbonmailto = customerCursor!!.getString(customerCursor!!.getColumnIndex("mailto"))
            customer.extra = customerCursor!!.getString(customerCursor!!.getColumnIndex("opmerking"))
            customer.longitude = customerCursor!!.getString(customerCursor!!.getColumnIndex("longitude"))
            customer.latitude = customerCursor!!.getString(customerCursor!!.getColumnIndex("latitude"))
        }
        customerCursor?.close()
        db?.close()
        return customer
    }

        /**
         * Maps 1, 2 and 3 to the submitted, approved and rejected labels; any other number gives
         * the unknown label.
         */
        private fun getStatus(statusNr: Int): String {
        return when(statusNr) {
            1 -> {
                context!!.getString(R.string.timesheet_submitted)
            }
            2 -> {
                context!!.getString(R.string.timesheet_approved)
            }
            3 -> {
                context!!.getString(R.string.timesheet_rejected)
            }
            else -> { context!!.getString(R.string.timesheet_unknown) }
        }
    }

    /**
     * Uses the same numbering as getStatus: blue for 1, green for 2, red for 3 and the secondary
     * colour for anything else.
     */
    private fun getStatusBarColor(statusNr: Int): Int {
        return when(statusNr) {
            1 -> {
                ContextCompat.getColor(context!!, R.color.holo_blue_dark)
            }
            2 -> {
                ContextCompat.getColor(context!!, R.color.holo_green_dark)
            }
            3 -> {
                ContextCompat.getColor(context!!, R.color.holo_red_dark)
            }
            else -> { ContextCompat.getColor(context!!, R.color.outsmart_secondary) }
        }
    }

    /**
     * Finds each row view once when the holder is created, so binding only sets text, visibility
     * and colour.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val clientName = view.findViewById<TextView>(R.id.clientName)
        val employee = view.findViewById<TextView>(R.id.employee)
        val travel = view.findViewById<TextView>(R.id.travel)
        val travelDivider = view.findViewById<TextView>(R.id.travelDivider)
        val description = view.findViewById<TextView>(R.id.description)
        val totalDistance = view.findViewById<TextView>(R.id.totalDistance)
        val status = view.findViewById<TextView>(R.id.status)
        val statusBar = view.findViewById<LinearLayout>(R.id.statusBar)
        val headerTextView = view.findViewById<TextView>(R.id.tvHeader)
        val headerTotalDay = view.findViewById<TextView>(R.id.tvTotalDay)
    }
}
