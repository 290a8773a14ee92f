/*
 * Binds MapItem entries to map_item_row rows, reusing each row through a ViewHolder kept in its
 * tag. Only the title is filled in. Items whose markerType is "project" show their name in
 * brackets followed by the project code and name, and all other items show just their name.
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
import com.cyrebex.activities.MapItem

class MapItemAdapter(private val context: Context,items: MutableList<MapItem>) : BaseAdapter() {

    val items : MutableList<MapItem>
    private val layoutInflater : LayoutInflater
    private val nameList: MutableList<String> = ArrayList()

    init {

        this.items = items
        layoutInflater = LayoutInflater.from(context)

    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): MapItem {
        return items[position]
    }

    /**
     * Every position reports id 0.
     */
    override fun getItemId(position: Int): Long {
       return 0
    }

    override fun getView(position: Int, contentView: View?, viewGroup: ViewGroup?): View {


        var contentView = contentView
        val viewHolder: ViewHolder


        if(contentView == null){
            contentView = layoutInflater.inflate(R.layout.map_item_row,viewGroup,false)
            viewHolder = ViewHolder(contentView)
            contentView!!.tag = viewHolder
        }else{
            viewHolder = contentView.tag as ViewHolder
        }


        // The match is exact and case-sensitive, so any other markerType takes the plain-name
        // branch.
        if(items[position].markerType == "project"){
            // For example, name "A", code "P1" and project name "Site" give "[A] P1 - Site". If
            // project is null, the safe calls put "null" into the text.
            viewHolder.name.text = "[${items[position].name}] ${items[position].project?.code} - ${items[position].project?.name}"
        }else{
            viewHolder.name.text = items[position].name
        }


        return contentView


    }


    private class ViewHolder(view : View?){
        val name: TextView
        val arrow: AppCompatImageView

        init{
            // The casts throw if the view is null or lacks itemTitleBlock or arrow.
            name = view?.findViewById<TextView>(R.id.itemTitleBlock) as TextView
            arrow = view?.findViewById<AppCompatImageView>(R.id.arrow) as AppCompatImageView
        }

    }

}
