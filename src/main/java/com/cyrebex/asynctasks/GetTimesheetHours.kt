/*
 * Loads a week's worked hours and pending hours, adds them into one running total, and shows both
 * lists in a single sorted RecyclerView. doInBackground runs a GetHours task and then a
 * GetPendingHours task, blocking on each result, and accumulates the totalHours field.
 * onPostExecute merges and sorts the two lists, binds a fresh adapter, passes the total to the
 * fragment as "HH:MM" text, and toggles the empty view.
 */
package com.cyrebex.asynctasks

import android.content.Context
import android.os.AsyncTask
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.adapters.TimeSheetHourAdapter
import com.cyrebex.fragments.TimesheetHoursFragment
import com.cyrebex.objects.Hour
import devs.mulham.horizontalcalendar.HorizontalCalendar
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsLast
import kotlin.comparisons.thenBy

class GetTimesheetHours(
    private val context: Context,
    private val listView: ListView?,
    private val calendar: HorizontalCalendar?,
    private val emptyView: LinearLayout,
    private val recyclerView: RecyclerView,
    private val fragment: TimesheetHoursFragment
) : AsyncTask<Pair<Int, Int>, Void, Pair<ArrayList<Hour>, ArrayList<Hour>>>() {
    /**
     * Filled in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
     * the total is complete before it is shown.
     */
    private var totalHours = 0.0

    private lateinit var getHoursTask: GetHours
    private lateinit var getPendingHoursTask: GetPendingHours

    /**
     * params[0] carries the two values passed on to both inner tasks; any further pairs are
     * ignored.
     */
    override fun doInBackground(vararg params: Pair<Int, Int>): Pair<ArrayList<Hour>, ArrayList<Hour>> {
        val selectedDate = params[0]

        getHoursTask = GetHours(
            context,
            listView,
            calendar,
            emptyView,
            recyclerView,
            fragment
        )

        getPendingHoursTask = GetPendingHours(
            context,
            getHoursTask.hourList
        )

        // Each inner task is started and waited on with get(), so the worked list exists before
        // the pending task's result is requested.
        val hoursList = getHoursTask
            .execute(selectedDate.first, selectedDate.second)
            .get()

        val hoursPendingList = getPendingHoursTask
            .execute(selectedDate.first, selectedDate.second)
            .get()

        val listPair = Pair(hoursList, hoursPendingList)

        for (hours in listPair.first) {
            // Hours with status 3 don't count towards the total
            if (hours.hrsStatus != 3) {
                totalHours += hours.hrsAmount?.toDouble() ?: 0.0
            }

        }

        for (hours in listPair.second) {
            // Pending entries count only with status 0, 1 or 2, and hrsAmount wins over
            // hrsPendingAmount, so an entry with both is counted once, as decimal hours.
            if (hours.hrsStatus == 0 || hours.hrsStatus == 1 || hours.hrsStatus == 2) {
                if (hours.hrsAmount != null) {
                    totalHours += hours.hrsAmount?.toDouble() ?: 0.0
                } else if (hours.hrsPendingAmount != null) {
                    totalHours += hours.hrsPendingAmount?.let { timeToDecimal(it) } ?: 0.0
                }
            }
        }

        return listPair
    }

    override fun onPostExecute(result: Pair<ArrayList<Hour>, ArrayList<Hour>>) {
        val hoursList = result.first
        val hoursPendingList = result.second

        // Merge both lists into one for sorting and adapter
        val hourItems = ArrayList<Hour>()
        // Worked hours go in before pending ones; the sort is stable, so entries with equal date
        // and start time keep that order.
        hourItems.addAll(hoursList)
        hourItems.addAll(hoursPendingList)

        val hourAdapter = TimeSheetHourAdapter(context)

        // Items without a date go last, then by date and start time with nulls last
        hourItems.sortWith(
            compareBy<Hour> { it.hrsDate.isNullOrBlank() }
                .thenBy(nullsLast<String>()) { it.hrsDate }
                .thenBy(nullsLast<String>()) { it.hrsStartTime }
        )

        hourAdapter.setItems(hourItems)
        recyclerView.adapter = hourAdapter
        recyclerView.adapter?.notifyDataSetChanged()

        // A total of 25.5 becomes 1530 minutes and shows as "25:30"; hours are not wrapped at 24.
        val totalHoursDecimal = decimalToTime(totalHours)

        fragment.setTotalHours(context.getString(R.string.timesheet_total_submitted_approved, totalHoursDecimal))

        if (hourItems.isEmpty()) {
            emptyView.visibility = View.VISIBLE
        } else {
            emptyView.visibility = View.GONE
        }
    }

    private fun decimalToTime(timeInDecimal: Double): String {
        // Rounds to the nearest whole minute, so 1.999 hours gives 120 minutes, or "02:00".
        val totalMinutes = Math.round(timeInDecimal * 60).toInt()
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60

        return String.format(Locale.getDefault(), "%02d:%02d", hours, minutes)
    }

    /**
     * Expects "H:MM", so "1:30" gives 90 / 60 = 1.5; a string with no colon or with non-digit
     * parts throws, which fails doInBackground.
     */
    private fun timeToDecimal(timeInString: String): Double {
        val split = timeInString.split(":")
        val hours = split[0].toInt()
        val minutes = split[1].toInt()

        return ((hours * 60) + minutes) / 60.0
    }
}
