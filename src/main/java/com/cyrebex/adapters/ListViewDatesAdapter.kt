/*
 * Lists plain strings as CheckedTextView rows from filter_item in FilterHoursActivity, using the
 * same row reuse through the tag. getItem returns the string at that position and ids equal
 * positions.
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

class ListViewDatesAdapter(filterHoursActivity: FilterHoursActivity, items: MutableList<String>) : BaseAdapter() {

    private var activity: FilterHoursActivity = filterHoursActivity
    private var items: MutableList<String> = items

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): String {
        // The items are already strings, so toString returns the same text.
        return items.get(i).toString()
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView
        var viewHolder: ListViewDatesAdapter.ViewHolder


        if (convertView == null) {
            val layoutInflator = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // With a null parent, the row gets no layout params from the list it appears in.
            val view: View = layoutInflator.inflate(R.layout.filter_item, null)
            convertView = view
            viewHolder = ListViewDatesAdapter.ViewHolder(view)
            view.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ListViewDatesAdapter.ViewHolder
        }

        val date = items.get(position)
        val checkedTextView = viewHolder.checkBox

        // The string becomes the row label unchanged. A missing filterCheckBox makes the safe call
        // skip it, and the checked state is not touched.
        checkedTextView?.text = date


        return convertView

    }

    private class ViewHolder {

        var checkBox: CheckedTextView? = null

        constructor(row: View?) {
            checkBox = row?.findViewById<CheckedTextView>(R.id.filterCheckBox)
        }
    }
}
