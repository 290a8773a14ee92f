/*
 * Shows a sorted string map as rows of an Android list, with one title text per row holding an
 * entry's value. Entries are copied into a list when the adapter is built, so row positions follow
 * the map's key order at that moment.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.cyrebex.R

import java.util.ArrayList
import java.util.SortedMap

class HourTypeAdapter constructor(context: Context, map: SortedMap<String, String>) : BaseAdapter() {
    private val mData: ArrayList<Map.Entry<String, String>> =
        ArrayList()
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    init {
        // The entry set iterates in ascending key order, so position 0 holds the entry with the
        // smallest key.
        mData.addAll(map.entries)
    }

    // Caches the title view of a row so it is looked up only once.
    private class ViewHolder(view: View) {
        val text1: TextView = view.findViewById(R.id.hourTypeTitle)
    }
    override fun getCount(): Int {
        return mData.size
    }
    override fun getItem(position: Int): Map.Entry<String, String> {
        return mData[position]
    }
    override fun getItemId(position: Int): Long {
        return 0;
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val itemHolder: ViewHolder
        // With no recycled row, a new row is inflated and its holder stored in the tag. A recycled
        // row reuses the holder, so the view lookup runs only once per row.
        if (convertView == null) {
            view =  layoutInflater.inflate(R.layout.hourtype_adapter_item, parent, false)
            itemHolder = ViewHolder(view)
            view.tag = itemHolder
        } else {
            view = convertView
            // This cast holds only for rows this adapter inflated, because only those get a holder
            // in their tag.
            itemHolder = view.tag as ViewHolder
        }
        val item: Map.Entry<String, String> = getItem(position)
        val key: String = item.key
        val value: String = item.value
        itemHolder.text1.text = value
        return view
    }

}
