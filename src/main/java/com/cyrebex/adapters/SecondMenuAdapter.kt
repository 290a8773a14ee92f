/*
 * Keeps a list that callers replace whole through setMenuItems and shows it in a RecyclerView.
 * onCreateViewHolder inflates secondary_menu_item, and the ViewHolder looks up its four views
 * once. onBindViewHolder fills the icon, name and extra text and sends taps on the row layout to
 * the stored callback.
 */
package com.cyrebex.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.data.SecondaryMenuItem
import com.cyrebex.extensions.setSafeOnClickListener

/**
 * Second menu of the work-order screen: one row per tab with its icon, name and count.
 */
class SecondMenuAdapter : RecyclerView.Adapter<SecondMenuAdapter.ViewHolder>() {

    private var menuItems: List<SecondaryMenuItem> = emptyList()
    /**
     * Null until setOnItemClick is called, so taps before then do nothing; it is read at tap time,
     * so a callback set later still reaches rows already bound.
     */
    private var onItemClick: ((SecondaryMenuItem) -> Unit)? = null

    fun setMenuItems(items: List<SecondaryMenuItem>) {
        menuItems = items
        // Rebinds every row, since no per-item change is worked out.
        notifyDataSetChanged()
    }

    fun setOnItemClick(block: (SecondaryMenuItem) -> Unit) {
        onItemClick = block
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = menuItems[position]
        holder.imgIcon.setImageResource(item.icon)
        holder.txtName.text = item.name
        holder.txtExtra.text = item.extra
        // The lambda captures the item bound now, so a tap reports that item and does not look it
        // up by position again.
        holder.secondaryBtn.setSafeOnClickListener { onItemClick?.invoke(item) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.secondary_menu_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val secondaryBtn: RelativeLayout = itemView.findViewById(R.id.secondaryBtn)
        val imgIcon: ImageView = itemView.findViewById(R.id.imgIcon)
        val txtName: TextView = itemView.findViewById(R.id.txtName)
        val txtExtra: TextView = itemView.findViewById(R.id.txtExtra)
    }
}
