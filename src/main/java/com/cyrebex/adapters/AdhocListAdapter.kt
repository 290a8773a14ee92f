/*
 * Shows worksheets in a filterable ListView and lets the user claim one. getView always reads from
 * `shown`, which starts as the full `worksheets` list. The filter builds a subset from
 * `worksheets` in performFiltering, and publishResults swaps it into `shown` and refreshes the
 * list. A claim tap first updates the worksheet and the button, then starts
 * GetPickupWorkorderFromList on the thread pool.
 */
package com.cyrebex.adapters

import android.content.Context
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.asynctasks.GetPickupWorkorderFromList
import com.cyrebex.objects.Worksheet
import java.util.Locale

/**
 * Ad hoc work orders in scan_object_workorder_adhoc_overview_item: customer, address and
 * description, date and times, and a claim button that picks the order up (MAPS) unless readOnly.
 * The filter matches customer name, city, street or description. maxRadius is the radius (km) the
 * list was built with.
 */
class AdhocListAdapter(
    private val context: Context,
    private val worksheets: List<Worksheet>,
    private val readOnly: Boolean,
    val maxRadius: Double?
) : BaseAdapter(), Filterable {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * The subset now on screen. getCount, getItem and getView all index into it, so a position
     * always refers to `shown`, never to `worksheets`.
     */
    private var shown: List<Worksheet> = worksheets

    override fun getCount(): Int = shown.size

    override fun getItem(position: Int): Worksheet = shown[position]

    /**
     * The id is the position within `shown`, so the same worksheet can get a different id after
     * filtering.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView
            ?: layoutInflater.inflate(R.layout.scan_object_workorder_adhoc_overview_item, parent, false)
        val worksheet = shown[position]
        view.findViewById<TextView>(R.id.worksheetTitle).text = worksheet.customerName ?: ""
        // Empty parts are dropped before joining, so no stray separators appear. For example,
        // street "Main", number "12", city null and description "Repair" give "Main 12, Repair".
        view.findViewById<TextView>(R.id.worksheetDescription).text =
            listOf(
                listOf(worksheet.customerStreet, worksheet.customerStreetNo).filter { !it.isNullOrEmpty() }.joinToString(" "),
                worksheet.customerCity, worksheet.workDescription
            ).filter { !it.isNullOrEmpty() }.joinToString(", ")
        view.findViewById<TextView>(R.id.tvHeader).text = worksheet.workDate ?: ""
        view.findViewById<View>(R.id.tvTotalDay).visibility = View.GONE
        view.findViewById<TextView>(R.id.startTime).text = worksheet.workTime ?: ""
        view.findViewById<TextView>(R.id.endTime).text = worksheet.workEndTime ?: ""

        val claimBtn = view.findViewById<Button>(R.id.claimAdhocBtn)
        // On the first bind the tag stores the button's layout text. A recycled row that showed
        // the claimed text can then get its original label back.
        if (claimBtn.tag == null) claimBtn.tag = claimBtn.text
        // Only the exact string "1" counts as claimed. Null or any other value leaves the button
        // enabled.
        val claimed = worksheet.claimed == "1"
        claimBtn.visibility = if (readOnly) View.GONE else View.VISIBLE
        claimBtn.isEnabled = !claimed
        claimBtn.text = if (claimed) context.getString(R.string.claimed) else claimBtn.tag as CharSequence
        claimBtn.setOnClickListener {
            // Marked claimed first so a second tap cannot pick the order up twice.
            worksheet.claimed = "1"
            claimBtn.isEnabled = false
            claimBtn.text = context.getString(R.string.claimed)
            GetPickupWorkorderFromList(context, worksheet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val query = constraint?.toString()?.trim()?.lowercase(Locale.ROOT) ?: ""
            // Filtering always starts from the full list, not from `shown`, so a shorter query
            // widens the result again. For example, "ams" matches the city "Amsterdam". The street
            // number is not searched.
            val result = if (query.isEmpty()) worksheets else worksheets.filter { ws ->
                listOf(ws.customerName, ws.customerCity, ws.customerStreet, ws.workDescription)
                    .any { it != null && it.lowercase(Locale.ROOT).contains(query) }
            }
            return FilterResults().apply { values = result; count = result.size }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // A missing or non-list result falls back to the full list.
            shown = (results?.values as? List<Worksheet>) ?: worksheets
            notifyDataSetChanged()
        }
    }
}
