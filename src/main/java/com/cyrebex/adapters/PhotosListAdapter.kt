package com.cyrebex.adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.FullScreenImage
import com.cyrebex.data.Base64WorkerTask
import com.cyrebex.fragments.CyrebexView
import com.cyrebex.fragments.WorksheetPhotosOverviewFragment
import com.cyrebex.fragments.flowsteps.PictureStepFragment
import com.cyrebex.objects.WorksheetImage

class PhotosListAdapter(context: Context, items: List<WorksheetImage>) : BaseAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private var imageList: List<WorksheetImage>? = items
    private var mContext: Context = context
    val items: List<WorksheetImage> = items
    private var pictureStep: PictureStepFragment? = null
    internal var callback: CyrebexView? = null
    private lateinit var overviewFragment: WorksheetPhotosOverviewFragment

    constructor(context: Context, imageList: List<WorksheetImage>, callback: PictureStepFragment) : this(context, imageList)
    {
        this.pictureStep = callback
    }

    constructor(context: Context, imageList: List<WorksheetImage>, callback: CyrebexView) : this(context, imageList)
    {
        this.callback = callback
    }

    constructor(context: Context, imageList: List<WorksheetImage>, callback: WorksheetPhotosOverviewFragment) : this(context, imageList)
    {
        this.overviewFragment = callback
    }

    /**
     * Returns the number of images in the list
     * */
    override fun getCount(): Int {
        return items.size
    }

    /**
     * Gives the layout to each item in the list. If there is a holder (already filled) it uses that instead.
     *  Then it gets completes the layout and handles the button clicks.
     * */
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup?): View {


        // The parameter is shadowed so a freshly inflated view can be assigned when none is
        // offered for recycling.
        var convertView: View? = convertView
        val holder: ViewHolder
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.image_card, viewGroup, false)
            holder = ViewHolder(convertView)
            convertView.tag = holder
        } else {
            // Recycled views always carry a ViewHolder tag set on first inflation; the cast relies
            // on that.
            holder = convertView.tag as ViewHolder
        }
        val image = items[position]
        // for these workorder statuses the delete button is hidden
        if(MainActivity.edit.status == "Verzonden" || MainActivity.edit.status == "Compleet"
            || MainActivity.edit.status == "Nog te verzenden"
            || MainActivity.edit.status == "Afgehandeld"){
            // The delete button is only ever hidden, never shown again, so a recycled view keeps
            // it hidden even if the status later changes.
            holder.thrashImage.visibility = View.GONE
        }
        holder.watcher?.let { holder.description.removeTextChangedListener(it) }
        holder.description.setText(image.title)
        // The watcher of the previous bind is removed first, so a recycled EditText only writes
        // its text into the image currently bound.
        val watcher = ImageDescriptionListener(image)
        holder.watcher = watcher
        holder.description.addTextChangedListener(watcher)
        // If the image has no url, it is decoded from its base64 data
        holder.base64Task?.cancel(false)
        if (image.url.isNotEmpty()) {
            Picasso.get().load(image.url).into(holder.thumbnail)
        } else {
            // Images without a URL are decoded from base64 off the UI thread by the worker task.
            Picasso.get().cancelRequest(holder.thumbnail)
            holder.base64Task = Base64WorkerTask(holder.thumbnail).apply { execute(image.image) }
        }



        holder.thumbnail.setOnClickListener(FullScreenImage(mContext))

        /**
         * Remove item from list
         */
        holder.thrashImage.setOnClickListener{
            when {
                // The first non-null callback wins: CyrebexView, then PictureStepFragment, then
                // the overview fragment, which must be initialised if neither of the others is
                // set.
                callback != null -> callback?.removeImageAtPosition(imageList?.get(position))

                pictureStep != null -> pictureStep?.removeImageAtPosition(imageList?.get(position))

                else -> overviewFragment.removeImageAtPosition(imageList?.get(position)!!)
            }
        }

        holder.editImage.setOnClickListener(FullScreenImage(mContext, holder.thumbnail))
        return convertView!!
    }

    override fun getItem(position: Int): WorksheetImage? {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0, so ids cannot be used to tell items apart.
        return 0
    }

    private class ViewHolder// initiates the holder
    (view: View?) {
        val thrashImage: ImageButton = view?.findViewById<ImageButton>(R.id.thrashImage) as ImageButton
        val description: EditText = view?.findViewById<EditText>(R.id.description) as EditText
        val thumbnail: ImageView = view?.findViewById<ImageView>(R.id.thumbnail) as ImageView
        val editImage: ImageButton = view?.findViewById<ImageButton>(R.id.editImage) as ImageButton
        var watcher: TextWatcher? = null
        var base64Task: Base64WorkerTask? = null
    }

    /**
     * This class is logcally connected to the description text box in the list.
     * IT catches the text and puts it in the description var of the item
     * */
    inner class ImageDescriptionListener internal constructor(private val image: WorksheetImage) : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun afterTextChanged(editable: Editable) {
            try {
                image.title = editable.toString()


            } catch (ex: Exception) {

            }

        }
    }
}
