/*
 * RecyclerView adapter that shows each customer client's name and a one-line address built from
 * street, house number, zip and city. A null list gives zero rows and binds nothing. Entries
 * themselves must be non-null, because each access uses !!, which throws on a null entry.
 */
package com.cyrebex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.objects.CustomerClient

class ClientAdapter(
    mContext: Context,
    clientList: List<CustomerClient?>?
) : RecyclerView.Adapter<ClientAdapter.MyViewHolder>() {
    private var clientList: List<CustomerClient?>?
    private var context: Context

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var clientName: TextView
        val clientAddress: TextView
        val arrow: AppCompatImageView

        init {
            clientName = view.findViewById(R.id.clientName)
            clientAddress = view.findViewById(R.id.clientAddress)
            arrow = view.findViewById(R.id.arrow)
        }
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.client_row, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(@NonNull holder: MyViewHolder, position: Int) {
        if (clientList != null) {
            // An empty name leaves the row's name blank.
            if (clientList!!.get(position)!!.getName() != "") {
                holder.clientName.setText(clientList!!.get(position)!!.getName())
            } else {
                // Setting "" explicitly clears any text a recycled holder still shows.
                holder.clientName.setText("")
            }
            // Each non-empty part is appended with its own separator, and empty parts are skipped
            // along with their separator. For example, "Main", "5", "1234" and "Town" give "Main
            // 5, 1234 Town " with a trailing space.
            var formattedAddress = ""
            if (clientList!!.get(position)!!.getStreet() != "") {
                formattedAddress += clientList!!.get(position)!!.getStreet().toString() + " "
            }
            if (clientList!!.get(position)!!.getStreetno() != "") {
                formattedAddress += clientList!!.get(position)!!.getStreetno().toString() + ", "
            }
            if (clientList!!.get(position)!!.getZip() != "") {
                formattedAddress += clientList!!.get(position)!!.getZip().toString() + " "
            }
            if (clientList!!.get(position)!!.getCity() != "") {
                formattedAddress += clientList!!.get(position)!!.getCity().toString() + " "
            }
            // The address is always set, so a client whose parts are all empty shows a blank
            // address rather than an earlier row's address.
            holder.clientAddress.setText(formattedAddress)
        }
    }

    override fun getItemCount(): Int {
        return clientList?.size ?: 0
    }

    // Constructor
    init {
        // Copies the constructor arguments into the fields that binding and getItemCount read.
        context = mContext
        this.clientList = clientList
    }
}
