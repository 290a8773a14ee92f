/*
 * Fills client_info_row views for a list of History items in a ListView. Each call reuses
 * convertView when offered and sets every column again, so no value from a recycled row carries
 * over.
 */
package com.cyrebex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.objects.History

/**
 * History reports in client_info_row: column 1 the work date, column 3 the description and, when
 * showType is set, column 4 the row type (worksheet or form).
 */
class HistoryAdapter(context: Context, val items: List<History>, private val showType: Boolean) : BaseAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): History = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: layoutInflater.inflate(R.layout.client_info_row, parent, false)
        val item = items[position]
        view.findViewById<TextView>(R.id.column1).text = item.workDate ?: ""
        view.findViewById<TextView>(R.id.column3).text = item.rowDescription ?: ""
        val type = view.findViewById<TextView>(R.id.column4)
        type.text = item.rowType ?: ""
        // The type column is shown only when showType is set and the row has a non-empty type. For
        // example, with showType true and rowType "", it stays gone.
        type.visibility = if (showType && !item.rowType.isNullOrEmpty()) View.VISIBLE else View.GONE
        // Column 5 is always hidden.
        view.findViewById<View>(R.id.column5).visibility = View.GONE
        return view
    }
}
