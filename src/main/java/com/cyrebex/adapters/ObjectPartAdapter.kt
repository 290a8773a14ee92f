/*
 * Binds ObjectPart items to rows of the object_part_row layout, reusing rows through a ViewHolder
 * stored in each row's tag. Each bind asks DatabaseHelper for the Material whose code matches the
 * part's oprPrtCode and writes its article code and description as the title. The isFlow flag is
 * fixed for the adapter and hides the arrow on every row.
 */
package com.cyrebex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.cyrebex.R
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.objects.Material
import com.cyrebex.objects.ObjectPart

class ObjectPartAdapter(
    private val context: Context,
    val items: List<ObjectPart>,
    private val isFlow: Boolean
) : BaseAdapter() {
    /**
     * Created once from the adapter's context and reused for every row inflation.
     */
    private val layoutInflater: LayoutInflater

    init {
        layoutInflater = LayoutInflater.from(context)
    }

    override fun getItem(position: Int): ObjectPart {
        return items[position]
    }

    /**
     * Every row reports id 0. getItem by position is the way back to the ObjectPart.
     */
    override fun getItemId(index: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup?): View {
        var convertView = convertView
        val viewHolder: ViewHolder?
        if (convertView == null) {
            // The parent is passed only for layout params. attachToRoot is false because the
            // AdapterView adds the returned row itself.
            convertView = layoutInflater.inflate(R.layout.object_part_row, viewGroup, false)
            viewHolder = ViewHolder(convertView)
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }

        // No branch sets the arrow back to visible on recycled rows, because isFlow is the same
        // for every row of this adapter.
        if(isFlow) viewHolder.arrow.visibility = View.GONE

        // Fetch Material object and display article code + description
        val currentMaterialObject: Material? = DatabaseHelper.getMaterialByCode(context, items[position].oprPrtCode)
        // This lookup runs on every bind. When no material matches oprPrtCode, the title is
        // cleared. When a material matches, the title reads like "A12 - Pump".
        if (currentMaterialObject == null) viewHolder.objectTitleBlock.text = ""
        currentMaterialObject?.let {currentMaterialObject ->
            viewHolder.objectTitleBlock.text = "${currentMaterialObject.artikelcode} - ${currentMaterialObject.omschrijving}"
        }

        // Not null here, because it was either passed in or inflated above.
        return convertView!!
    }

    /**
     * Holds only the title and arrow views. No per-row data is cached between binds.
     */
    private class ViewHolder(view: View) {
        val objectTitleBlock: TextView = view.findViewById(R.id.objectPartTitleBlock)
        val arrow: AppCompatImageView = view.findViewById(R.id.arrow)
    }
}
