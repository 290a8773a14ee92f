/*
 * Binds a list of hours entries to hours_overview_row rows, reusing each inflated row through a
 * ViewHolder stored in the row's tag. getView builds a title from the begin, end and date fields.
 * It sets the subtitle to an employee name found by number and shows the total. The isFlow flag,
 * fixed at construction, hides the arrow in every row.
 */
package com.cyrebex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.cyrebex.R
import com.cyrebex.data.Helper

class HoursOverviewAdapter(private val context: Context, items: List<UrenListItem>, private val isFlow: Boolean) : BaseAdapter() {

    val items: List<UrenListItem>
    private val layoutInflater: LayoutInflater

    init {
        this.items = items
        layoutInflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): UrenListItem {
        return items[position]
    }

    /**
     * Every position reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, contentView: View?, viewGroup: ViewGroup?): View {
        var contentView = contentView
        val viewHolder: HoursOverviewAdapter.ViewHolder

        if (contentView == null) {
            // Passing the parent with attach=false lets the row take layout params from the parent
            // while the list itself attaches it.
            contentView = layoutInflater.inflate(R.layout.hours_overview_row, viewGroup, false)
            viewHolder = HoursOverviewAdapter.ViewHolder(contentView)
            contentView!!.tag = viewHolder
        } else {
            viewHolder = contentView.tag as HoursOverviewAdapter.ViewHolder
        }

        // The arrow is only ever hidden, never shown again, which is consistent because isFlow is
        // the same for every row of an adapter.
        if (isFlow) {
            viewHolder.arrow.visibility = View.GONE
        }

        // The title follows the pattern "begin - end, date", made by plain string joins of the
        // three fields.
        viewHolder.hoursTitle.text = items.get(position).beginCalField + " - " + items.get(position).eindCalField + ", " + items.get(position).datumCalField
        val nr = items.get(position).employeeNr
        // The name lookup runs again each time a row is bound, so scrolling repeats it.
        val name = getEmployeeName(nr)

        viewHolder.hoursSubtitle.text = name
        viewHolder.hoursTotal.setText(items.get(position).totaal)

        return contentView

    }

    /**
     * Scans the employees in order and returns the first whose number equals nr. An empty list or
     * no match yields "Unknown".
     */
    private fun getEmployeeName(nr: String): String {
        val employees = Helper.getEmployees(context)

        for (e in employees) {
            if (nr == e.number) {
                return e.firstname + " " + e.lastname
            }
        }

        return "Unknown"
    }

    private class ViewHolder(view: View?) {
        val hoursTitle: TextView
        val hoursTotal: TextView
        val hoursSubtitle: TextView
        val arrow: AppCompatImageView

        init {
            // A null view or a layout without these ids makes the cast throw, so the row layout
            // must contain all four views.
            hoursTitle = view?.findViewById<TextView>(R.id.hoursTitle) as TextView
            hoursTotal = view?.findViewById<TextView>(R.id.hoursTotal) as TextView
            hoursSubtitle = view?.findViewById<TextView>(R.id.hoursSubtitle) as TextView
            arrow = view?.findViewById<AppCompatImageView>(R.id.arrow) as AppCompatImageView
        }
    }

}
