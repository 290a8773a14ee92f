/*
 * Feeds a nullable list of customer addresses into a BaseAdapter-backed list, one
 * client_address_row per entry. On first use a row is inflated, its two text views are cached in a
 * ViewHolder and stored as the view tag. Recycled rows reuse that holder before their text is set.
 */
package com.cyrebex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.cyrebex.R
import com.cyrebex.objects.CustomerAddress

class ClientWorkAddressesAdapter(mContext: Context, private var addressList: List<CustomerAddress?>?) : BaseAdapter() {
	
	private var context: Context = mContext
	private val layoutInflater: LayoutInflater = LayoutInflater.from(mContext)
	
	override fun getCount(): Int {
		// A null list counts as empty, so no rows are requested.
		return addressList?.size ?: 0
	}
	
	/**
	 * A null list yields null. A position outside a non-null list throws.
	 */
	override fun getItem(position: Int): CustomerAddress? {
		return if (addressList != null) addressList!![position] else null
	}
	
	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	override fun getItemId(position: Int): Long {
		return 0
	}
	
	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		val holder: ViewHolder
		var convertView = convertView
		// Rows are inflated only when the list cannot hand back a recycled view; otherwise the
		// holder is read back from the tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.client_address_row, parent, false)
			holder = ViewHolder(convertView)
			convertView.tag = holder
		} else {
			holder = convertView.tag as ViewHolder
		}
		if (addressList != null) {
			val customerAddress = addressList!![position]
			if (customerAddress != null) {
				holder.addressName.text = customerAddress.name
				// Address, zipcode and city are joined with single spaces, e.g. "High St 5",
				// "1000", "Town" gives "High St 5 1000 Town".
				holder.address.text = customerAddress.address + " " + customerAddress.zipcode + " " + customerAddress.city
			}
		}
		return convertView!!
	}
	
	private class ViewHolder(view: View?) {
		/**
		 * Both casts throw if the view is null or the layout lacks the id.
		 */
		val addressName: TextView = view?.findViewById<View>(R.id.addressName) as TextView
		val address: TextView = view?.findViewById<View>(R.id.address) as TextView
	}
}
