/*
 * ListView adapter for the object pickers. It shows workOrderObjects, while its filter always
 * searches the copy taken at construction. publishResults replaces workOrderObjects with a fresh
 * mutable copy of the result and refreshes the list, so getCount, getItem and getView follow the
 * latest filter.
 */
package com.cyrebex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.objects.WorkorderObject

/**
 * ListView adapter for the object pickers; its filter keeps the objects whose code, description or
 * serial number contains the search text.
 */
class ObjectSearchListAdapter(private val context: Context, var workOrderObjects: MutableList<WorkorderObject>) :
    BaseAdapter(), Filterable {

    /**
     * A copy taken once at construction. Later changes to the list passed in are not seen by the
     * filter, and filtering never shrinks this copy.
     */
    private val allObjects: List<WorkorderObject> = workOrderObjects.toList()

    override fun getCount(): Int = workOrderObjects.size

    /**
     * Returns Any, so callers must cast the result to WorkorderObject.
     */
    override fun getItem(position: Int): Any = workOrderObjects[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.new_object_row, parent, false)
        val obj = workOrderObjects[position]
        view.findViewById<TextView>(R.id.objectRowID).text = obj.objCode
        view.findViewById<TextView>(R.id.objectRowDescription).text = obj.objDescription
        val image = view.findViewById<ImageView>(R.id.objectRowImage)
        // The image string is loaded as given, with no file prefix. An empty or null value clears
        // the view.
        if (!obj.objImage.isNullOrEmpty()) Picasso.get().load(obj.objImage).into(image) else image.setImageDrawable(null)
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // Kotlin's lowercase() uses Locale.ROOT. A null or blank constraint returns every
            // object.
            val search = constraint?.toString()?.trim()?.lowercase() ?: ""
            val found = if (search.isEmpty()) allObjects else allObjects.filter { o ->
                listOf(o.objCode, o.objDescription, o.objSerialnumber).any { it?.lowercase()?.contains(search) == true }
            }
            return FilterResults().apply { values = found; count = found.size }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // The result is copied into a new mutable list, so later changes to workOrderObjects
            // never reach allObjects.
            workOrderObjects = (results.values as List<WorkorderObject>).toMutableList()
            notifyDataSetChanged()
        }
    }
}
