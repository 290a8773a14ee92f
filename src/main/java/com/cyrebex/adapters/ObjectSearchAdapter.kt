package com.cyrebex.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.interfaces.AdapterOnClick
import com.cyrebex.objects.WorkorderObject

/**
 * Adapter used to populate the new objects screen
 * */
class ObjectSearchAdapter(private val workOrderObjects: List<WorkorderObject>, private val adapterOnClick: AdapterOnClick) :
    RecyclerView.Adapter<ObjectSearchAdapter.ObjectSearchViewHolder>() {

    /**
     * This property is never read by the adapter; the list shown and clicked is always
     * workOrderObjects from the constructor.
     */
    var workOrderObjectList: List<WorkorderObject>? = null

    /**
     * This function inflates a layout and hands it over to the ViewHolder
     * */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ObjectSearchViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return ObjectSearchViewHolder(layoutInflater, parent)
    }

    /**
     * Returns the amount of items in the list
     * */
    override fun getItemCount(): Int {
        return workOrderObjects.size
    }

    /**
     * Binds the data in the workorder object to the view
     * */
    override fun onBindViewHolder(holder: ObjectSearchViewHolder, position: Int) {
        // Indexes the constructor list directly, so it must not shrink without the adapter being
        // notified.
        val workorderObject: WorkorderObject = workOrderObjects[position]
        holder.bind(workorderObject)
    }

    inner class ObjectSearchViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(
        R.layout.new_object_row, parent, false)) {
        private var id: TextView? = null
        private val thumbnailImage: ImageView = itemView.findViewById(R.id.objectRowImage)
        private var description: TextView? = null

        /**
         * In this init all the views are defined and a listener is attached to the whole view
         * */
        init {
            id = itemView.findViewById(R.id.objectRowID)
            description = itemView.findViewById(R.id.objectRowDescription)
            itemView.setOnClickListener {
                // adapterPosition is read at click time, not bind time, so the click reports the
                // row's current item even after the holder is reused for another position.
                adapterOnClick.onClick(workOrderObjects[adapterPosition])
            }
        }

        /**
         * Sets the information of the object to the layout
         * */
        fun bind(workOrderObject: WorkorderObject) {

            // Picasso loads asynchronously into the recycled ImageView; a new load request for the
            // same target replaces the previous one, so a reused row does not end up showing the
            // old image.
            Picasso.get().load(workOrderObject.objImage).into(thumbnailImage)

            id?.text = workOrderObject.objCode
            description?.text = workOrderObject.objDescription
        }
    }
}
