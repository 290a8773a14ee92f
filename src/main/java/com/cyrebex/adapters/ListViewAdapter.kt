/*
 * Shows employees as CheckedTextView rows from filter_item in FilterHoursActivity, reusing rows
 * through a ViewHolder kept in the view's tag. getItem returns the employee number as a string
 * rather than the Employee itself, and ids equal positions.
 */
package com.cyrebex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView

import com.cyrebex.R
import com.cyrebex.activities.FilterHoursActivity
import com.cyrebex.objects.Employee

class ListViewAdapter(filterHoursActivity: FilterHoursActivity, items: MutableList<Employee>) : BaseAdapter() {

    private var activity: FilterHoursActivity = filterHoursActivity
    private var items: MutableList<Employee> = items

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): String {
        // Callers receive the employee's number as text, not the Employee object.
        return items.get(i).number.toString()
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView
        var viewHolder: ListViewAdapter.ViewHolder


        if (convertView == null) {
            val layoutInflator = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflating with a null parent means no layout params from the list are applied to the
            // row.
            val view: View = layoutInflator.inflate(R.layout.filter_item, null)
            convertView = view
            viewHolder = ListViewAdapter.ViewHolder(view)
            view.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ListViewAdapter.ViewHolder
        }

        val employee = items[position]
        val checkedTextView = viewHolder.checkBox

        // Only the label is set here, for example "Jan Smit" from first name and last name. This
        // method leaves the checked state alone, and a row without filterCheckBox is skipped
        // silently.
        checkedTextView?.text = employee.firstname + " " + employee.lastname


        return convertView

    }

    private class ViewHolder {

        var checkBox: CheckedTextView? = null

        constructor(row: View?) {
            checkBox = row?.findViewById<CheckedTextView>(R.id.filterCheckBox)
        }
    }
}
