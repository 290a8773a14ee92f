/*
 * ListView adapter that shows a contact person's name and phone in each row, recycling row views
 * through a ViewHolder kept in the view tag. A null list reports a count of zero.
 */
package com.cyrebex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.objects.CustomerContact

class ClientContactpersonsAdapter(
    mContext: Context,
    contactList: List<CustomerContact?>?
) : BaseAdapter() {
    private var context: Context
    private var contactList: List<CustomerContact?>?
    private val layoutInflater: LayoutInflater
    override fun getCount(): Int {
        return contactList?.size ?: 0
    }

    /**
     * Returns null when there is no list. getCount reports zero in that case.
     */
    override fun getItem(position: Int): CustomerContact? {
        return if (contactList != null) {
            contactList!![position]
        } else null
    }

    /**
     * Every row reports id 0.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    private class ViewHolder(view: View) {
        val contactPersonName: TextView = view.findViewById(R.id.contactpersonName)
        val contactPersonPhone: TextView = view.findViewById(R.id.contactpersonPhone)
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        // Inflates a new row only when there is no view to recycle; otherwise the holder is read
        // back from the tag set here.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.client_contactpersons_row, viewGroup, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        if (contactList != null) {
            val customerContact: CustomerContact? = contactList!![position]
            // A null entry skips binding, so a recycled row keeps the name and phone it showed
            // before.
            if (customerContact != null) {
                // Empty name or phone values clear the existing text of the view.
                if (customerContact.getName() != "") {
                    holder.contactPersonName.setText(customerContact.getName())
                } else {
                    holder.contactPersonName.setText("")
                }
                if (customerContact.getPhone() != "") {
                    holder.contactPersonPhone.setText(customerContact.getPhone())
                } else {
                    holder.contactPersonPhone.setText("")
                }
            }
        }

        return view
    }

    // Constructor
    init {
        // Fills the fields from the constructor arguments. layoutInflater is built once here from
        // the passed context and reused by every getView call.
        this.contactList = contactList
        context = mContext
        layoutInflater = LayoutInflater.from(mContext)
    }
}
