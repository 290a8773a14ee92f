/*
 * Binds a list of Hour records to RecyclerView rows for a time sheet, showing start and end times,
 * customer, employee, description, duration, and a status label with a matching colour bar. Rows
 * are grouped by day: onBindViewHolder compares each row's date with the item before it and shows
 * a day header only when the date changes, so items are expected in date order. Customer names
 * come from a KLANTEN query run on every bind, and employee names come from Helper.getEmployees.
 * Each bound row with status 0, 1 or 2 adds its hours to a totalHours field that keeps its value
 * across binds.
 */
package com.cyrebex.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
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
import com.cyrebex.objects.Hour

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The context is nullable, but every status label and colour lookup unwraps it with !!, so binding
 * needs a non-null context.
 */
class TimeSheetHourAdapter(context: Context?) : RecyclerView.Adapter<TimeSheetHourAdapter.ViewHolder>() {

    private var context: Context?
    private var customerCursor: Cursor? = null
    private var items: List<Hour>? = null
    private var onItemClickListener: AdapterView.OnItemClickListener? = null
    /**
     * The header text of the row before the one being bound. A row shows a header only when its
     * formatted date differs from this.
     */
    private var lastDateHeader = ""
    /**
     * This is a running sum in decimal hours. It is only ever increased, in onBindViewHolder, and
     * only by rows with status 0, 1 or 2.
     */
    private var totalHours = 0.0

    init {
        this.context = context
    }

    /**
     * Looks up every view of time_sheet_hour_item once, so binding does not search the layout
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val startTime: TextView = view.findViewById(R.id.startTime)
        val endTime: TextView = view.findViewById(R.id.endTime)
        val clientName: TextView = view.findViewById(R.id.clientName)
        val employee: TextView = view.findViewById(R.id.employee)
        val description : TextView = view.findViewById(R.id.description)
        val totalHours : TextView = view.findViewById(R.id.totalHours)
        val status : TextView = view.findViewById(R.id.status)
        val statusBar : LinearLayout = view.findViewById(R.id.statusBar)
        val headerTextView : TextView = view.findViewById(R.id.tvHeader)
        val headerTotalDay : TextView = view.findViewById(R.id.tvTotalDay)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.time_sheet_hour_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * Replaces the list without notifying the adapter, so the caller must trigger a refresh for
     * the RecyclerView to show the change.
     */
    fun setItems(items: List<Hour>) {
        this.items = items
    }

    fun getItems(): List<Hour>? {
        return items
    }

    @SuppressLint("ClickableViewAccessibility", "DefaultLocale", "SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.apply {
            // The first row of the list always gets a header.
            if (position > 0){
                // Dates are parsed from yyyy-MM-dd strings and shown as the full weekday name, day
                // number, full month name and four-digit year, in the default locale.
                val inFormat = SimpleDateFormat("yyyy-MM-dd")
                val date: Date = inFormat.parse(items?.get(position)?.hrsDate.toString())
                val outFormat = SimpleDateFormat("EEEE d MMMM yyyy")
                // The comparison uses the previous item's date, not whatever row was bound last,
                // so rows bound out of order still get the right header.
                lastDateHeader = outFormat.format(inFormat.parse(items?.get(position - 1)?.hrsDate.toString()))
                if (lastDateHeader != outFormat.format(date)) {
                    headerTextView.text = outFormat.format(date)
                    headerTextView.visibility = View.VISIBLE
                    lastDateHeader = outFormat.format(date)
                } else {
                    // When the row is on the same day as the row above, its header is hidden so
                    // that all rows of one day sit under a single heading.
                    headerTextView.visibility = View.GONE
                    headerTotalDay.visibility = View.GONE
                }
            }else {
                val inFormat = SimpleDateFormat("yyyy-MM-dd")
                val date: Date = inFormat.parse(items?.get(position)?.hrsDate.toString())
                val outFormat = SimpleDateFormat("EEEE d MMMM yyyy")
                headerTextView.text = outFormat.format(date)
                headerTextView.visibility = View.VISIBLE
                lastDateHeader = outFormat.format(date)
            }

            // substring(0,5) keeps the HH:mm part of a time such as 08:30:00, so the time string
            // needs at least five characters.
            startTime.text = items?.get(position)?.hrsStartTime?.substring(0,5)
            endTime.text = items?.get(position)?.hrsEndTime?.substring(0,5)
            // Each bind runs a database query for the customer. If there is no match, the name is
            // null and the TextView shows empty text.
            clientName.text = items?.get(position)?.hrsDebtorNr?.let {
                getCustomerByDebtorNumber(
                    it
                )?.name
            }
            employee.text = items?.get(position)?.hrsEmployeeNr?.let {
                getEmployeeName(
                    it
                )
            }
            description.text = items?.get(position)?.hrsDescription
            // hrsAmount holds decimal hours shown as hh:mm, for example 7.75 becomes 07:45. When
            // it is null, the item's totalTime text is shown unchanged.
            totalHours.text = items?.get(position)?.hrsAmount?.let { decimalToTime(it) } ?: items?.get(
                position
            )?.totalTime
            status.text = items?.get(position)?.hrsStatus?.let { getStatus(it) }
            statusBar.setBackgroundColor(items?.get(position)?.hrsStatus?.let { getStatusBarColor(it) }!!)

            Log.d("Total Hours Starttijd:", items?.get(position)?.hrsStartTime?.substring(0,5).toString())
            Log.d("Total Hours Eindtijd:", items?.get(position)?.hrsEndTime?.substring(0,5).toString())
            Log.d("Total Hours Before:", this@TimeSheetHourAdapter.totalHours.toString())

            // Only pending (0), submitted (1) and approved (2) hours count toward the total;
            // rejected (3) and unknown codes are left out.
            if (items?.get(position)?.hrsStatus == 0 || items?.get(position)?.hrsStatus == 1 || items?.get(
                    position
                )?.hrsStatus == 2
            ) {
                if (items?.get(position)?.hrsAmount != null){
                    this@TimeSheetHourAdapter.totalHours += items?.get(position)?.hrsAmount?.toDouble() ?: 0.0
                }else {
                    // Without a final amount, the pending amount is taken as an H:mm string and
                    // converted, for example 1:30 becomes 1.5.
                    if (items?.get(position)?.hrsPendingAmount != null) {
                        this@TimeSheetHourAdapter.totalHours += items?.get(position)?.hrsPendingAmount?.let {
                            timeToDecimal(
                                it
                            )
                        } ?: 0.0
                    }
                }
            }

            // The running total is logged in hh:mm form, for example 9.5 becomes 09:30.
            Log.d("Total Hours After:", this@TimeSheetHourAdapter.totalHours.toString().let { decimalToTime(it) })

        }
    }

    /**
     * Searches Helper.getEmployees in order for a matching number and returns "firstname lastname"
     * for the first match. It returns null if the list is null or nothing matches.
     */
    private fun getEmployeeName(employeeNr: String): String? {
        Helper.getEmployees(context)?.let { list ->
            list.forEach { employee ->
                if (employee.number == employeeNr){
                    return "${employee.firstname} ${employee.lastname}"
                }
            }
        } ?: let {
            return null
        }
        return null
    }

    private fun decimalToTime(timeInDecimal : String): String {
        val totalMinutes = (timeInDecimal.toDouble() * 60).roundToInt()
        val hours: Int = totalMinutes / 60
        val minutes: Int = totalMinutes % 60

        return String.format(Locale.getDefault(), "%02d:%02d", hours, minutes)
    }

    /**
     * Converts H:mm into decimal hours, for example 2:45 gives (120 + 45) / 60 = 2.75. The string
     * needs at least two integer parts separated by colons; any seconds part after them is
     * ignored.
     */
    private fun timeToDecimal(timeInString : String): Double {
        val comp = timeInString.split(":")
        val hour = comp[0].toInt()
        val min = comp[1].toInt()
        return (hour * 60 + min) / 60.0
    }

    /**
     * Reads the first KLANTEN row whose debtorno matches, with the value quoted by
     * sqlEscapeString. An empty number drops the WHERE clause, so the first row of the whole table
     * is used. The result is null when there is no database or no row.
     */
    private fun getCustomerByDebtorNumber(projectDebtorNumber: String): CustomerClient? {
        val db: SQLiteDatabase? = DatabaseHelper.getInstance(context)?.readableDatabase
        var customer: CustomerClient? = null
        customerCursor = db?.rawQuery("SELECT * FROM KLANTEN ${if (projectDebtorNumber != "") "WHERE debtorno = ${DatabaseUtils.sqlEscapeString(projectDebtorNumber)}" else ""}", null)

        customerCursor.apply {
            try {
            if (this != null && moveToFirst()) {
            moveToFirst()

            customer = CustomerClient()
            // Columns are read by name, so the mapping does not depend on the column order that
            // SELECT * returns.
            customer?.id = this.getString(this.getColumnIndex("_id"))
            customer?.name = this.getString(this.getColumnIndex("naam"))
            customer?.debtorno = this.getString(this.getColumnIndex("debtorno"))
            customer?.street = this.getString(this.getColumnIndex("staat"))
            customer?.streetno = this.getString(this.getColumnIndex("straatnr"))
            customer?.zip = this.getString(this.getColumnIndex("postcode"))
            customer?.city = this.getString(this.getColumnIndex("plaats"))
            customer?.contact = this.getString(this.getColumnIndex("contactpersoon"))
            customer?.phone = this.getString(this.getColumnIndex("telefoon"))
            customer?.email = this.getString(this.getColumnIndex("email"))
            customer?.werkbonmailto = this.getString(this.getColumnIndex("mailto"))
            customer?.extra = this.getString(this.getColumnIndex("opmerking"))
            customer?.longitude = this.getString(this.getColumnIndex("longitude"))
            customer?.latitude = this.getString(this.getColumnIndex("latitude"))

            }
            } finally {
                // The cursor is closed whether or not a row was found.
                this?.close()
            }
        }
        // The database is closed after every lookup, so the next bind reopens it through
        // readableDatabase.
        db?.close()

        return customer
    }

    /**
     * Maps a status code to its label: 0 is pending, 1 submitted, 2 approved, 3 rejected, and any
     * other code unknown.
     */
    private fun getStatus(statusNr : Int): String {

        return when (statusNr) {
            0 -> {
                context!!.getString(R.string.timesheet_pending)
            }
            1 -> {
                context!!.getString(R.string.timesheet_submitted)
            }
            2 -> {
                context!!.getString(R.string.timesheet_approved)
            }
            3 -> {
                context!!.getString(R.string.timesheet_rejected)
            }
            else -> context!!.getString(R.string.timesheet_unknown)
        }
    }

    /**
     * Chooses the status bar colour: holo_blue_dark for 1, holo_green_dark for 2, holo_red_dark
     * for 3, and outsmart_secondary for 0 and any other code.
     */
    private fun getStatusBarColor(statusNr : Int): Int {

        when (statusNr) {
            1 -> {
                return ContextCompat.getColor(context!!, R.color.holo_blue_dark)
            }
            2 -> {
                return ContextCompat.getColor(context!!, R.color.holo_green_dark)
            }
            3 -> {
                return ContextCompat.getColor(context!!, R.color.holo_red_dark)
            }
            else -> {
                return ContextCompat.getColor(context!!, R.color.outsmart_secondary)
            }
        }
    }
}
