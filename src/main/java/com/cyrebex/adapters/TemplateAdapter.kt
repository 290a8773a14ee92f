package com.cyrebex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.objects.WorkorderObject

/**
 * Object templates by description in map_item_row; setItems swaps the shown list (search filter).
 * In a flow the row arrow is hidden.
 */
class TemplateAdapter(context: Context, private var items: List<WorkorderObject>, private val isFlow: Boolean) : BaseAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    fun setItems(items: List<WorkorderObject>) {
        this.items = items
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): WorkorderObject = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: layoutInflater.inflate(R.layout.map_item_row, parent, false)
        val item = items[position]
        // Falls back to the object code when a template has no description.
        view.findViewById<TextView>(R.id.itemTitleBlock).text =
            if (!item.templateDescription.isNullOrEmpty()) item.templateDescription else item.objCode
        view.findViewById<View>(R.id.arrow).visibility = if (isFlow) View.GONE else View.VISIBLE
        return view
    }
}
