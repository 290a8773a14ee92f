/*
 * Binds a list of WorkorderObject items to rows of the materieel_row layout for an AdapterView,
 * reusing row views through a ViewHolder kept in each row's tag. Each bind loads the item's image
 * with Picasso and writes the bracketed code and description as the title. The subtitle is built
 * from the field configuration the holder fetched when its row was inflated. The isFlow flag is
 * fixed for the adapter and hides the arrow on every row.
 */
package com.cyrebex.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.objects.WorkorderObject

/**
 * The context supplies both the row inflater and the string resources used as labels for the fixed
 * fields. The items list is read by index on every bind.
 */
class MaterieelAdapter(
    private val context: Context,
    val items: List<WorkorderObject>,
    private val isFlow: Boolean
) : BaseAdapter() {
    /**
     * Created once from the adapter's context in init and reused for every row inflation.
     */
    private val layoutInflater: LayoutInflater

    init {
        layoutInflater = LayoutInflater.from(context)
    }

    override fun getItem(position: Int): WorkorderObject {
        return items[position]
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart. getItem by position is the only way
     * back to the WorkorderObject.
     */
    override fun getItemId(index: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * When the list passes in a recycled row, every value set below must be set again on each
     * bind, or the row keeps the previous item's value. The arrow needs no reset because isFlow is
     * the same for every row.
     */
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup?): View {
        var convertView = convertView
        val viewHolder: ViewHolder
        if (convertView == null) {
            // The parent is passed only for layout params. attachToRoot is false because the
            // AdapterView adds the returned row itself.
            convertView = layoutInflater.inflate(R.layout.materieel_row, viewGroup, false)
            viewHolder = ViewHolder(convertView)
            // Storing the holder in the tag lets later binds of this row skip the findViewById
            // calls and the configuration request made in ViewHolder.
            convertView.tag = viewHolder

        } else {
            viewHolder = convertView.tag as ViewHolder
        }

        if(isFlow) viewHolder.arrow.visibility = View.GONE

        // When objImage is null, the else branch cancels any Picasso request still bound to this
        // ImageView and then clears it. This stops a recycled row from showing, or later
        // receiving, the previous item's image.
        items[position].objImage?.let {
            Picasso.get().load(it).into(viewHolder.materieelThumbnail)
        } ?: run {
            Picasso.get().cancelRequest(viewHolder.materieelThumbnail)
            viewHolder.materieelThumbnail.setImageDrawable(null)
        }

        // For code A12 and description Pump this gives [A12]Pump, with no space after the closing
        // bracket.
        viewHolder.materialTitleBlock.text = "[" + items[position].objCode + "]" + items[position].objDescription
        // This is the default subtitle. It stays only when the holder's configuration list is
        // empty; otherwise the block below overwrites it.
        viewHolder.materialOverviewSubtitle.text = items[position].materieelCategory

        // Walks the configured fields in configuration order. For each field the item has a
        // non-empty value for, it appends label, colon, value and a comma. Names the when does not
        // match add nothing.
        if (viewHolder.materieelList.isNotEmpty()) {
            // Each part ends with ", ", so the final text keeps a trailing separator. Example: the
            // config lists obj_brand, then obj_freefield_1 with prettyName Colour, and the item
            // has brand X and free field 1 red. The text is the obj_brand string, then ": X,
            // Colour: red, ".
            var builtString = ""
            viewHolder.materieelList.forEach { rowItem ->
                Log.d("dbNaam", rowItem.rawDatabaseName)
                // Fixed columns take their label from a string resource, and the twenty free
                // fields take it from the entry's prettyName. obj_resource_category reads
                // materieelCategory, which is also the default subtitle value.
                when (rowItem.rawDatabaseName) {
                    "obj_brand" -> if (!items[position].objBrand.isNullOrEmpty()) builtString = builtString + context.getString(
                        R.string.obj_brand
                    ) + ": ${items[position].objBrand}, "
                    "obj_model" -> if (!items[position].objModel.isNullOrEmpty()) builtString = builtString + context.getString(
                        R.string.obj_model
                    ) + ": ${items[position].objModel}, "
                    "obj_type" -> if (!items[position].objType.isNullOrEmpty()) builtString = builtString + context.getString(
                        R.string.obj_type
                    ) + ": ${items[position].objType}, "
                    "obj_location" -> if (!items[position].objLocation.isNullOrEmpty()) builtString = builtString + context.getString(
                        R.string.obj_location
                    ) + ": ${items[position].objLocation}, "
                    "obj_floor_level" -> if (!items[position].objFloorLevel.isNullOrEmpty()) builtString = builtString + context.getString(
                        R.string.obj_floor_level
                    ) + ": ${items[position].objFloorLevel}, "
                    "obj_resource_category" -> if (!items[position].materieelCategory.isNullOrEmpty()) builtString = builtString + context.getString(
                        R.string.materieel_type
                    ) + ": ${items[position].materieelCategory}, "
                    "obj_serialnumber" -> if (!items[position].objSerialnumber.isNullOrEmpty()) builtString =
                        builtString + context.getString(R.string.obj_serialnumber) + ": ${items[position].objSerialnumber}, "
                    "obj_freefield_1" -> if (!items[position].objFreefield1.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield1}, "
                    "obj_freefield_2" -> if (!items[position].objFreefield2.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield2}, "
                    "obj_freefield_3" -> if (!items[position].objFreefield3.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield3}, "
                    "obj_freefield_4" -> if (!items[position].objFreefield4.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield4}, "
                    "obj_freefield_5" -> if (!items[position].objFreefield5.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield5}, "
                    "obj_freefield_6" -> if (!items[position].objFreefield6.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield6}, "
                    "obj_freefield_7" -> if (!items[position].objFreefield7.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield7}, "
                    "obj_freefield_8" -> if (!items[position].objFreefield8.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield8}, "
                    "obj_freefield_9" -> if (!items[position].objFreefield9.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield9}, "
                    "obj_freefield_10" -> if (!items[position].objFreefield10.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield10}, "
                    "obj_freefield_11" -> if (!items[position].objFreefield11.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield11}, "
                    "obj_freefield_12" -> if (!items[position].objFreefield12.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield12}, "
                    "obj_freefield_13" -> if (!items[position].objFreefield13.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield13}, "
                    "obj_freefield_14" -> if (!items[position].objFreefield14.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield14}, "
                    "obj_freefield_15" -> if (!items[position].objFreefield15.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield15}, "
                    "obj_freefield_16" -> if (!items[position].objFreefield16.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield16}, "
                    "obj_freefield_17" -> if (!items[position].objFreefield17.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield17}, "
                    "obj_freefield_18" -> if (!items[position].objFreefield18.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield18}, "
                    "obj_freefield_19" -> if (!items[position].objFreefield19.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield19}, "
                    "obj_freefield_20" -> if (!items[position].objFreefield20.isNullOrEmpty()) builtString =
                        builtString + rowItem.prettyName + ": ${items[position].objFreefield20}, "
                }
            }
            // Assigned even when builtString is empty. In that case the subtitle is blanked rather
            // than left showing the category.
            viewHolder.materialOverviewSubtitle.text = builtString
        }
        // Not null here, because it was either passed in or inflated above.
        return convertView!!
    }

    /**
     * Caches the row's views and the field configuration. The configuration is requested through
     * MainActivity.helper only when the holder is built for a newly inflated row, not on later
     * binds.
     */
    private class ViewHolder(view: View) {
        val materialTitleBlock: TextView = view.findViewById(R.id.materialTitleBlock)
        val materialOverviewSubtitle: TextView = view.findViewById(R.id.materialOverviewSubTitle)
        /**
         * The cast requires the arrow view in materieel_row to be an AppCompatImageView or a
         * subclass of it.
         */
        val arrow: AppCompatImageView = view.findViewById(R.id.arrow)

        val materieelThumbnail: ImageView = view.findViewById(R.id.materieelThumbnail)

        val materieelList = MainActivity.helper.getDefaultMaterieelConfig(view.context)
    }
}
