/*
 * Shows a list of strings as CheckedTextView rows of the filter_item layout for
 * ObjectHistoryFilterActivity. Rows are inflated through the activity's inflater service. A
 * ViewHolder kept in each row's tag lets recycled rows just have their text replaced.
 */
package com.cyrebex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView

import com.cyrebex.R
import com.cyrebex.activities.ObjectHistoryFilterActivity

class ObjectFilterAdapter(private val activity: ObjectHistoryFilterActivity, private val items: List<String>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val holder: ViewHolder?
        if (convertView == null) {
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(R.layout.filter_item, null)
            holder = ViewHolder(convertView)
            convertView!!.tag = holder
        } else
            holder = convertView.tag as ViewHolder

        val strText = items[position]
        val checkBox = holder.checkBox
        // The null check skips setting text when the holder had no row to search.
        checkBox?.text = strText

        return convertView
    }

    override fun getItem(i: Int): String {
        return items[i]
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * Uses the position as the id, so an item's id changes if the list is reordered.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    /**
     * Looks up filterCheckBox once per inflated row. A null row leaves checkBox null.
     */
    private class ViewHolder(row: View?) {
        var checkBox: CheckedTextView? = null
        init {
            if (row != null) {
                this.checkBox = row.findViewById(R.id.filterCheckBox)
            }
        }
    }
}
