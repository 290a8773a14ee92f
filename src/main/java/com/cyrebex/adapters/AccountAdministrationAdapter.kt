/*
 * RecyclerView adapter that lists account administrations sorted by company name. Each row shows
 * "name (id)" and a selection icon for the administration that matches
 * MainActivity.helper.activeAdministration, which is read again each time a row is bound. Tapping
 * a row passes its administration to elementsView. That listener starts as the settings fragment
 * given to the constructor, but it can be replaced because the field is a var.
 */
package com.cyrebex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.interfaces.OnAccountAdministrationSelectedListener
import com.cyrebex.fragments.settings.SettingsSelectAccountAdministrationsFragment
import com.cyrebex.objects.AccountAdministration

class AccountAdministrationAdapter(
    private var mContext: Context,
    administrationList: List<AccountAdministration>,
    elementsView: SettingsSelectAccountAdministrationsFragment
) : RecyclerView.Adapter<AccountAdministrationAdapter.MyViewHolder>() {
    /**
     * sortedBy builds a new list once, so positions index this sorted copy and later changes to
     * the passed list do not appear here.
     */
    private var administrationList = administrationList.sortedBy { it.administrationCompanyName }
    var fragment: Fragment? = null
    var elementsView: OnAccountAdministrationSelectedListener = elementsView

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var companyName: TextView = view.findViewById(R.id.administrationCompanyName)
        val selectedIcon: ImageView = view.findViewById(R.id.administrationSelected)
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.administration_list_item,
                parent,
                false
            )
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(@NonNull holder: MyViewHolder, position: Int) {
        val administration = administrationList[position]
        holder.itemView.setSafeOnClickListener {
            elementsView.onAdministrationSelected(administration)
        }
        // For example, name "Acme" and id 12 show "Acme (12)".
        holder.companyName.text =
            administration.administrationCompanyName + " (" + administration.administrationId + ")"

        // Both branches set the visibility because a recycled holder keeps the icon state of the
        // row it showed before.
        if (MainActivity.helper.activeAdministration == administration.administrationId) {
            holder.selectedIcon.visibility = View.VISIBLE
        } else {
            holder.selectedIcon.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return administrationList.size
    }
}
