/*
 * Formats WorkorderObject rows for a ListView. The title falls back to a resource string when
 * there is no description. The subtitle joins only the non-empty fields. Both inspection markers
 * are always hidden. The image is loaded through Picasso from a web address or a local file path.
 */
package com.cyrebex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.objects.WorkorderObject

/**
 * Objects in object_row: "code - description", a subtitle of brand, type, model and serial number,
 * and the object image (remote URL or local file). In a flow the row arrow is hidden.
 */
class ObjectAdapter(context: Context, val items: List<WorkorderObject>, private val isFlow: Boolean) : BaseAdapter() {

    private val context: Context = context
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): WorkorderObject = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: layoutInflater.inflate(R.layout.object_row, parent, false)
        val item = items[position]
        val description = if (item.objDescription.isNullOrEmpty()) context.getString(R.string.no_description_available) else item.objDescription
        view.findViewById<TextView>(R.id.objectTitleBlock).text = "${item.objCode} - $description"
        view.findViewById<TextView>(R.id.objectOverviewSubTitle).text =
            listOf(item.objBrand, item.objType, item.objModel, item.objSerialnumber).filter { !it.isNullOrEmpty() }.joinToString(", ")
        view.findViewById<View>(R.id.inspectionDone).visibility = View.GONE
        view.findViewById<View>(R.id.inspectionNeeded).visibility = View.GONE
        view.findViewById<View>(R.id.arrow).visibility = if (isFlow) View.GONE else View.VISIBLE

        val image = view.findViewById<ImageView>(R.id.objectImage)
        val path = item.objImage
        // The path "img/no-image.png" is handled the same as no image.
        if (!path.isNullOrEmpty() && path != "img/no-image.png") {
            Picasso.get().load(if (path.startsWith("http")) path else "file://$path").fit().centerInside().into(image)
        } else {
            // Cancelling any pending load first stops an earlier request from filling the recycled
            // view after it has been cleared.
            Picasso.get().cancelRequest(image)
            image.setImageDrawable(null)
        }
        return view
    }
}
