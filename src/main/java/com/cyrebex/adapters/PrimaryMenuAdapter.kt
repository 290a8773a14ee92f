/*
 * Shows a list of menu labels as rows and hands the label of a tapped row to onItemClick;
 * assigning menuItems redraws the whole list.
 */
package com.cyrebex.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.extensions.setSafeOnClickListener

class PrimaryMenuAdapter : RecyclerView.Adapter<PrimaryMenuAdapter.ViewHolder>() {

    // -------------------------------------------------------------------------------------------------------------//
    // Adapter View
    // -------------------------------------------------------------------------------------------------------------//

    var menuItems: List<String> = emptyList()
        set(value) {
            // The field is set before notifying, so the rebinds that follow read the new list.
            field = value
            notifyDataSetChanged()
        }

    /**
     * Receives the tapped row's label; while null, taps do nothing.
     */
    var onItemClick: ((String) -> Unit)? = null

    // -------------------------------------------------------------------------------------------------------------//
    // Normal methods
    // -------------------------------------------------------------------------------------------------------------//

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.txtName?.text = menuItems[position]
        // The !! requires the primary_menu_item layout to contain txtName, even though the field
        // is nullable.
        holder.txtName!!.setPadding(10, 5, 0, 5)

        // The lambda reads menuItems[position] when tapped. Replacing menuItems triggers a full
        // rebind, so the index stays in step with the current list.
        holder.primaryBtn.setSafeOnClickListener { onItemClick?.invoke(menuItems[position]) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.primary_menu_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Row count follows menuItems, so an empty list shows no rows.
        return menuItems.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtName: TextView?
        val primaryBtn: RelativeLayout

        init {
            txtName = itemView.findViewById(R.id.txtName)
            primaryBtn = itemView.findViewById(R.id.primaryBtn)
        }
    }
}
