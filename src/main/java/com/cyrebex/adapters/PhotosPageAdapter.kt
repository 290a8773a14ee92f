/*
 * Adapter that shows one page of a worksheet's photos in a RecyclerView and lets the user open,
 * delete and reorder them. getItemCount rebuilds listToShow from imageList, keeping images whose
 * positie falls in the page window that starts at startPos. onBindViewHolder then reads listToShow
 * by row index, so it depends on getItemCount having run first. Deletion is passed to one of three
 * owners. The arrow buttons swap neighbours in both listToShow and imageList and exchange their
 * positie values. After any change, saveImage writes imageListWorkOrder back into
 * MainActivity.edit and marks it changed.
 */
package com.cyrebex.adapters

import android.content.Context
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.FullScreenImage
import com.cyrebex.custom.ItemMoveCallbackListener
import com.cyrebex.data.Base64WorkerTask
import com.cyrebex.fragments.CyrebexView
import com.cyrebex.fragments.WorksheetPhotosOverviewFragment
import com.cyrebex.fragments.flowsteps.PictureStepFragment
import com.cyrebex.objects.WorksheetImage
import java.util.Collections

/**
 * The page window comes from startPos and max: a max of 0 leaves endPos null, which means the page
 * runs to the last image.
 */
class PhotosPageAdapter(
    private val mContext: Context,
    /**
     * Lijst met alle fotos van de cyrebex
     */
    private val imageList: List<WorksheetImage>,
    /**
     * Waar de volgende 'pagina' met fotos moet starten
     */
    private val startPos: Int,
    max: Int,
    /**
     * Callback voor de overzicht fragment
     */
    worksheetPhotosOverviewFragment: WorksheetPhotosOverviewFragment,
    /**
     * OnClickListener voor de foto's
     */
    onPhotoCLickListener: OnPhotoClickListener

) : RecyclerView.Adapter<PhotosPageAdapter.PhotoListHolder>(),
    ItemMoveCallbackListener.Listener {

    /**
     * Lijst met de fotos die getoond worden
     */
    var listToShow = ArrayList<WorksheetImage>()

    /**
     * Waar de volgende 'pagina' met fotos moet eindigen
     */
    private val endPos: Int?

    /**
     * De callback gekregen van Cyrebex Fragment die gebruikt wordt voor het verwijderen van de fotos
     * Null om mee te geven als het niet relevant is
     */
    var callback: CyrebexView? = null

    /**
     * Hetzelfde als hierboven, alleen voor PictureStepFragment
     */
    var pictureStep: PictureStepFragment? = null

    /**
     * Callback voor de overzicht fragment
     */
    var overviewFragment: WorksheetPhotosOverviewFragment

    /**
     * Lijst met alle foto's van de cyrebex
     */
    var imageListWorkOrder: List<WorksheetImage> = MainActivity.edit.images

    /**
     * OnClickListener voor de foto's
     */
    private val listener: OnPhotoClickListener

    /**
     * The drag callbacks from ItemMoveCallbackListener do nothing here; rows are only reordered
     * with the arrow buttons in onBindViewHolder.
     */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {}

    override fun onRowSelected(itemViewHolder: PhotoListHolder) {}

    override fun onRowClear(itemViewHolder: PhotoListHolder) {}

    /**
     * Receives the WorksheetImage of a tapped row; bind attaches it to the whole row view.
     */
    interface OnPhotoClickListener {
        fun onItemClick(item: WorksheetImage)
    }

    /**
     * The card is inflated without being attached, because RecyclerView attaches the returned
     * holder itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PhotoListHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.image_card, viewGroup, false)
        return PhotoListHolder(view)
    }

    /**
     * Binds row position from listToShow, which only getItemCount fills. Every bind first
     * renumbers positions if needed and then cancels the holder's previous base64 decode without
     * interrupting it. Cancelling means a decode started for an earlier item is not delivered to
     * the recycled thumbnail through onPostExecute.
     */
    override fun onBindViewHolder(holder: PhotoListHolder, position: Int) {
        checkForEmptyPos()
        holder.base64Task?.cancel(false)
        // Bounded page. For example, startPos 4 with max 4 gives endPos 8, and rows whose positie
        // is 4 through 8 are filled in.
        if (endPos != null) {// Alleen fotos binnen het bereik startPos t/m endPos tonen
            if (listToShow[position].positie in startPos..endPos || startPos == endPos) {
                val item = listToShow[position]
                holder.bind(item, listener)
                // In these statuses, and for a shadow order the current worker does not own, the
                // photo may not be deleted, so the trash button and its word are hidden. INVISIBLE
                // keeps the button's space in the layout.
                if ((MainActivity.edit.status == "Verzonden") || (MainActivity.edit.status == "Compleet") || (MainActivity.edit.status == "Nog te verzenden") || (MainActivity.edit.status == "Afgehandeld") || ((MainActivity.edit.shadowOrder == "1") && (MainActivity.edit.worksheetOwner != MainActivity.helper.worker.employeeNr))) {
                    holder.thrashImage.visibility = View.INVISIBLE
                    holder.itemView.findViewById<View>(R.id.thrashImageLabel).visibility = View.INVISIBLE
                }
                // A photo with a url is loaded by Picasso; one without a url is decoded from its
                // base64 image string on the shared AsyncTask thread pool.
                if (item.url.isNotEmpty()) {
                    Picasso.get().load(item.url).into(holder.thumbnail)
                } else {
                    // Any Picasso load still pending for this recycled ImageView is dropped first,
                    // so it cannot overwrite the decoded bitmap.
                    Picasso.get().cancelRequest(holder.thumbnail)
                    holder.base64Task = Base64WorkerTask(holder.thumbnail).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        item.image
                    )
                }
                // Tapping the thumbnail uses a FullScreenImage built with only the context, while
                // the edit button's FullScreenImage also gets the thumbnail view and the url.
                holder.thumbnail.setOnClickListener(FullScreenImage(mContext))
                holder.thrashImage.setOnClickListener {
                    when {
                        // Only one owner handles the deletion, in this order: CyrebexView
                        // callback, then PictureStepFragment, then the overview fragment. That
                        // fragment is always set in init.
                        callback != null -> {
                            callback!!.removeImageAtPosition(listToShow[position])
                        }
                        pictureStep != null -> {
                            pictureStep!!.removeImageAtPosition(listToShow[position])
                        }
                        else -> {
                            overviewFragment.removeImageAtPosition(listToShow[position])
                        }
                    }
                    // Runs after whichever owner removed the image, so the work order's list is
                    // stored and flagged as changed.
                    saveImage()
                }

                holder.editImage.setOnClickListener(
                    FullScreenImage(
                        mContext,
                        holder.thumbnail,
                        item.url
                    )
                )

                // Moves the row up one place. For example, position 2 and index 1, with positie 6
                // and 5, become index 1 with positie 5 and index 2 with positie 6, so row order
                // and positie stay in step.
                holder.imageUpArrow.setOnClickListener {
                    // The top row of the page cannot move up; the user gets a toast instead.
                    if (listToShow[position] != listToShow.first()) {
                        val index = position - 1

                        /* Aangeklikte item */
                        val item1 = listToShow[position]
                        val item2 = listToShow[index]
                        val oldPos = item1.positie
                        val newPos = item2.positie

                        // Both rows are also marked changed so they rebind. The click lambdas
                        // capture the position from their bind, and without a rebind they would
                        // act on the old rows.
                        Collections.swap(listToShow, position, index)
                        notifyItemMoved(position, index)
                        notifyItemChanged(position)
                        notifyItemChanged(index)
                        item1.positie = newPos
                        item2.positie = oldPos

                        /* Originele lijst */
                        var i = 0
                        for (image in imageList) {
                            if (i < startPos) {
                                val help = image.positie
                                i++
                            }
                        }
                        // Row p of the page is taken to be imageList[startPos + p], which holds
                        // when the page's images are a run starting at that index. For example,
                        // startPos 4 and position 2 touch imageList[6] and imageList[5].
                        val item3 = imageList[startPos + position]
                        val item4 = imageList[startPos + index]
                        item3.positie = newPos
                        item4.positie = oldPos
                        // This swaps inside the list the adapter was given, so its owner sees the
                        // new order too.
                        Collections.swap(imageList, position + startPos, index + startPos)
                        // Stores the reordered work order and flags it as changed, as after a
                        // delete.
                        saveImage()
                    } else {
                        Toast.makeText(
                            mContext,
                            mContext.getString(R.string.photo_item_on_already_top),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                holder.description.text = item.title
                // Mirror of the up arrow: the last row cannot move down; any other row swaps with
                // position + 1 in listToShow and in imageList, and the two positie values are
                // exchanged.
                holder.imageDownArrow.setOnClickListener {
                    if (listToShow[position] != listToShow.last()) {
                        val index = position + 1

                        /* Aangeklikte item */
                        val item1 = listToShow[position]
                        val item2 = listToShow[index]
                        val oldPos = item1.positie
                        val newPos = item2.positie

                        Collections.swap(listToShow, position, index)
                        notifyItemMoved(position, index)
                        notifyItemChanged(position)
                        notifyItemChanged(index)
                        item1.positie = newPos
                        item2.positie = oldPos

                        /* Originele lijst */
                        var i = 0
                        for (image in imageList) {
                            if (i < startPos) {
                                val help = image.positie
                                i++
                            }
                        }
                        val item3 = imageList[startPos + position]
                        val item4 = imageList[startPos + index]
                        item3.positie = newPos
                        item4.positie = oldPos
                        Collections.swap(imageList, startPos + position, index + startPos)
                        saveImage()
                    } else {
                        Toast.makeText(
                            mContext,
                            mContext.getString(R.string.photo_item_on_already_bottom),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        } else {
            // Unbounded page (max 0). A row is bound when its positie lies from startPos up to the
            // positie of the last entry in imageList, inclusive. For example, startPos 8 with a
            // last positie of 11 binds positie 8 to 11.
            if (listToShow[position].positie in startPos..imageList.last().positie) {
                val item = listToShow[position]
                holder.bind(item, listener)
                // Same read-only rule as the bounded branch: the trash button is hidden for these
                // statuses and for a shadow order owned by another worker (its word with it).
                if ((MainActivity.edit.status == "Verzonden") || (MainActivity.edit.status == "Compleet") || (MainActivity.edit.status == "Nog te verzenden") || (MainActivity.edit.status == "Afgehandeld") || ((MainActivity.edit.shadowOrder == "1") && (MainActivity.edit.worksheetOwner != MainActivity.helper.worker.employeeNr))) {
                    holder.thrashImage.visibility = View.INVISIBLE
                    holder.itemView.findViewById<View>(R.id.thrashImageLabel).visibility = View.INVISIBLE
                }
                if (item.url.isNotEmpty()) {
                    Picasso.get().load(item.url).into(holder.thumbnail)
                } else {
                    Picasso.get().cancelRequest(holder.thumbnail)
                    holder.base64Task = Base64WorkerTask(holder.thumbnail).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        item.image
                    )
                }
                holder.thumbnail.setOnClickListener(FullScreenImage(mContext))
                // Deletion goes to the same single owner, in the same order, as in the bounded
                // branch.
                holder.thrashImage.setOnClickListener {
                    when {
                        callback != null -> {
                            callback!!.removeImageAtPosition(listToShow[position])
                        }
                        pictureStep != null -> {
                            pictureStep!!.removeImageAtPosition(listToShow[position])
                        }
                        else -> {
                            overviewFragment.removeImageAtPosition(listToShow[position])
                        }
                    }
                    saveImage()
                }

                holder.editImage.setOnClickListener(
                    FullScreenImage(
                        mContext,
                        holder.thumbnail, item.url
                    )
                )

                // Same up-move as the bounded branch: swap with the row above, exchange positie,
                // mirror the swap in imageList at the startPos offset, then save.
                holder.imageUpArrow.setOnClickListener {
                    if (listToShow[position] != listToShow.first()) {
                        val index = position - 1

                        /* Aangeklikte item */
                        val item1 = listToShow[position]
                        val item2 = listToShow[index]
                        val oldPos = item1.positie
                        val newPos = item2.positie

                        Collections.swap(listToShow, position, index)
                        notifyItemMoved(position, index)
                        notifyItemChanged(position)
                        notifyItemChanged(index)
                        item1.positie = newPos
                        item2.positie = oldPos

                        /* Originele lijst */
                        var i = 0
                        for (image in imageList) {
                            if (i < startPos) {
                                val help = image.positie
                                i++
                            }
                        }
                        val item3 = imageList[startPos + position]
                        val item4 = imageList[startPos + index]
                        item3.positie = newPos
                        item4.positie = oldPos
                        Collections.swap(imageList, position + startPos, index + startPos)
                        saveImage()
                    } else {
                        Toast.makeText(
                            mContext,
                            mContext.getString(R.string.photo_item_on_already_top),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                holder.description.text = item.title
                // Same down-move as the bounded branch, using the row below.
                holder.imageDownArrow.setOnClickListener {
                    if (listToShow[position] != listToShow.last()) {
                        val index = position + 1

                        /* Aangeklikte item */
                        val item1 = listToShow[position]
                        val item2 = listToShow[index]
                        val oldPos = item1.positie
                        val newPos = item2.positie

                        Collections.swap(listToShow, position, index)
                        notifyItemMoved(position, index)
                        notifyItemChanged(position)
                        notifyItemChanged(index)
                        item1.positie = newPos
                        item2.positie = oldPos

                        /* Originele lijst */
                        var i = 0
                        for (image in imageList) {
                            if (i < startPos) {
                                val help = image.positie
                                i++
                            }
                        }
                        val item3 = imageList[startPos + position]
                        val item4 = imageList[startPos + index]
                        item3.positie = newPos
                        item4.positie = oldPos
                        Collections.swap(imageList, startPos + position, index + startPos)
                        saveImage()
                    } else {
                        Toast.makeText(
                            mContext,
                            mContext.getString(R.string.photo_item_on_already_bottom),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * More than one positie of 0 in the work order's images is taken to mean positions were never
     * assigned. In that case every image is renumbered 0, 1, 2 and so on, in list order. For
     * example, three images all at 0 become 0, 1 and 2. A single 0 is left alone as a valid first
     * position, and an empty list changes nothing.
     */
    fun checkForEmptyPos() {
        var i = 0
        var check = 0

        for (image in imageListWorkOrder) {
            if (image.positie == 0) {
                check++
            }
        }
        if (check > 1) {
            for (image in imageListWorkOrder) {
                image.positie = i
                i++
            }
        }
    }

    /**
     * Besides counting, this clears and refills listToShow on every call, so binding always uses
     * the list as of the last count.
     */
    override fun getItemCount(): Int {
        listToShow.clear()
        var cntInLoop = 0
        if (endPos != null) {
            // Bounded page: positie must be at least startPos and below endPos. For example,
            // startPos 4 and endPos 8 keep positie 4 to 7.
            for (i in 0 until imageList.size) {
                // When startPos equals endPos, every image is kept.
                if (startPos != endPos) {
                    when {
                        imageList[i].positie in startPos until endPos -> {
                            cntInLoop++
                            listToShow.add(imageList[i])
                        }
                    }
                } else {
                    cntInLoop++
                    listToShow.add(imageList[i])
                }
            }
        } else {
            // Unbounded page. imageList.last() is only evaluated inside the loop, so an empty
            // imageList returns 0 without touching it.
            for (i in 0 until imageList.size) {
                when {
                    imageList[i].positie in startPos..imageList.last().positie -> {
                        cntInLoop++
                        listToShow.add(imageList[i])
                    }
                }
            }
        }
        return cntInLoop
    }

    /**
     * Assigns the list back, sets imagesChanged and calls setChanged. It then reads edit.images
     * again, so the adapter keeps whatever list the edit now holds.
     */
    private fun saveImage() {
        MainActivity.edit.images = imageListWorkOrder
        MainActivity.edit.imagesChanged = true
        MainActivity.edit.setChanged(true, true, false, mContext)
        imageListWorkOrder = MainActivity.edit.images
    }

    /**
     * Caches the card's views. base64Task holds the holder's running decode so the next bind can
     * cancel it.
     */
    inner class PhotoListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val description: TextView = itemView.findViewById(R.id.description)
        var thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
        val editImage: ImageButton = itemView.findViewById(R.id.editImage)
        val thrashImage: ImageButton = itemView.findViewById(R.id.thrashImage)
        val imageUpArrow: ImageButton = itemView.findViewById(R.id.imageUpArrow)
        val imageDownArrow: ImageButton = itemView.findViewById(R.id.imageDownArrow)
        var base64Task: AsyncTask<*, *, *>? = null

        /**
         * Sets the click on the whole row, handing the bound item to the listener.
         */
        fun bind(item: WorksheetImage, listener: OnPhotoClickListener) =
            with(itemView) { setOnClickListener { listener.onItemClick(item) } }
    }

    /**
     * endPos is startPos + max, so startPos 8 with max 4 gives 12. A max of 0 gives null, which
     * the other methods read as no upper bound.
     */
    init {
        this.overviewFragment = worksheetPhotosOverviewFragment
        this.endPos = if (max == 0) null else (startPos + max)
        this.listener = onPhotoCLickListener
    }


}
