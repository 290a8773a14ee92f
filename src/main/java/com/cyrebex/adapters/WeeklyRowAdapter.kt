/*
 * Shows week-planning rows in a RecyclerView, one WeeklyRow per item, each with its work date and
 * time, address and city.
 */
package com.cyrebex.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.objects.WeeklyRow

class WeeklyRowAdapter : RecyclerView.Adapter<WeeklyRowAdapter.ItemViewHolder>() {

    /**
     * Assigning a new list redraws every row through notifyDataSetChanged; changing the contents
     * of the same list object without reassigning this property does not trigger a redraw.
     */
    var weeklyRowItems: List<WeeklyRow> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged() // Notify the adapter of changes when the list is updated
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.dashboard_weekplanning_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return weeklyRowItems.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val weeklyRowItem = weeklyRowItems[position]
        holder.bind(weeklyRowItem)
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Looks up the three TextViews on each bind and fills them: date and time joined by a
         * space, then the address as street, number, a comma and the zip, then the city alone.
         */
        fun bind(item: WeeklyRow) {
            val workDate = itemView.findViewById<TextView>(R.id.weekplanningItemWorkDate)
            val workAddress = itemView.findViewById<TextView>(R.id.weekplanningItemWorkAddress)
            val workPlace = itemView.findViewById<TextView>(R.id.weekplanningItemWorkPlace)
            workDate.text = item.workDate + " " + item.worktime
            workAddress.text = item.street + " " +
                    item.streetno + ", " + item.zip
            workPlace.text = item.city
        }
    }

}
