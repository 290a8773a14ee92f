/*
 * Supplies a list of time sheet weeks, one row per TimeSheetDate, showing the week number and the
 * week's date range followed by its year. getYear and getWeek let a caller read back a row's year
 * and week by position, for example after a click. Rows are recycled through a ViewHolder kept in
 * each view's tag.
 */
package com.cyrebex.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.cyrebex.R
import com.cyrebex.objects.TimeSheetDate

import java.text.SimpleDateFormat

class TimeSheetHourListAdapter(private var activity: FragmentActivity?, private var items: List<TimeSheetDate>) : BaseAdapter() {

    /**
     * Keeps the two TextViews of a row so that recycled rows skip findViewById.
     */
    private class ViewHolder(row: View?) {
        var timeSheetWeek: TextView? = row?.findViewById(R.id.timeSheetWeek)
        var timeSheetDate: TextView? = row?.findViewById(R.id.timeSheetDate)
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): TimeSheetDate {
        return items[position]
    }

    fun getYear(position: Int): Int {
        return items[position].year
    }

    fun getWeek(position: Int): Int {
        return items[position].weekNr
    }

    /**
     * The position doubles as the id, so an id refers to the same row only while the list stays
     * unchanged.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            // A new row is inflated without a parent and its holder is stored in the tag; a
            // recycled row reuses the holder stored there.
            val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
            view = inflater!!.inflate(R.layout.timesheet_calendar_row, null)

            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val timeSheetDate = getItem(position)
        if (holder.timeSheetWeek != null) holder.timeSheetWeek?.text = activity!!.getString(R.string.timesheet_week, timeSheetDate.weekNr)
        @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat("dd MMM")
        // Shows the start and end as day and abbreviated month, followed by the year field of the
        // item rather than a year taken from either date.
        if (holder.timeSheetDate != null) holder.timeSheetDate?.text = "${format.format(timeSheetDate.startDate.time)} - ${format.format(timeSheetDate.endDate.time)} ${timeSheetDate.year}"

        return view
    }
}
