package com.cyrebex.adapters

import android.content.Context
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.FullScreenImage
import com.cyrebex.data.Base64WorkerTask
import com.cyrebex.fragments.CyrebexView
import com.cyrebex.fragments.flowsteps.PictureStepFragment
import com.cyrebex.objects.WorksheetImage

/**
 * Custom recyclerView adapter, needs to be lined to a recycler view and a list of Worksheet items.
 */
class PhotosOverviewAdapter(
    private var mContext: Context,
    private var imageList: List<WorksheetImage>,
    private var startPos: Int
) : RecyclerView.Adapter<PhotosOverviewAdapter.PhotoListHolder>() {

    var callback: CyrebexView? = null
    var pictureStep: PictureStepFragment? = null
    var listToShow = ArrayList<WorksheetImage>() // a list for saving all images that match a work_order step
    var imageListWorkOrder: List<WorksheetImage> = MainActivity.edit.images

    /**
     * Makes the holder on which the data goes
     * */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PhotoListHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.image_overview_card, viewGroup, false)
        return PhotoListHolder(view)
    }

    /**
     * Binds data to the created items
     * */
    override fun onBindViewHolder(photoListHolder: PhotoListHolder, position: Int) {
        // Runs the renumbering on every bind, before reading positions.
        checkForEmptyPos()

        photoListHolder.base64Task?.cancel(false)
        // Images are filled in over the same position range that getItemCount lists.
        if (startPos <= listToShow[position].positie && listToShow[position].positie <= imageList.last().positie) {

            val image = listToShow[position]

            // loads the image in the view
            if (image.url.isNotEmpty()) {
                Picasso.get().load(image.url).into(photoListHolder.thumbnail)
            } else {
                Picasso.get().cancelRequest(photoListHolder.thumbnail)
                photoListHolder.base64Task = Base64WorkerTask(photoListHolder.thumbnail).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image.image)
            }

            photoListHolder.thumbnail.setOnClickListener(FullScreenImage(mContext))

            // Shows the title of the image
            photoListHolder.description.text = image.title
        }


    }

    /**
     * Renumbers the positions of the workorder images when more than one of them has position 0
     * */
    fun checkForEmptyPos(){
        var zeroCount = 0
        for(image in imageListWorkOrder){
            if (image.positie == 0){
                zeroCount++
            }
        }
        // A single image at position 0 is valid; two or more means positions were never assigned,
        // so all are renumbered 0, 1, 2 in list order. For example, positions [0, 0, 5] become [0,
        // 1, 2].
        if(zeroCount > 1){
            var pos = 0
            for(image in imageListWorkOrder){
                image.positie = pos
                pos++
            }
        }
    }

    /**
     * the dataset size, has to be equal to the set list
     * */
    override fun getItemCount(): Int {
        // listToShow is rebuilt here, so onBindViewHolder depends on getItemCount having been
        // called first with the same imageList.
        listToShow.clear()
        var shownCount = 0
        for (i in imageList.indices) {
            // This makes it so only images with certain positions can be viewed in each workorder step
            if (imageList[i].positie >= startPos && (imageList[i].positie <= imageList.last().positie))  {
                listToShow.add(imageList[i])
                shownCount++
            }
        }
        return shownCount
    }

    inner class PhotoListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
        val description: TextView = itemView.findViewById(R.id.description)
        var base64Task: AsyncTask<*, *, *>? = null


       /**
        * This listener is only attached when bind is called; onBindViewHolder does not call it.
        */
       fun bind(item: WorksheetImage?, listener: OnPhotoClickListener) {
           itemView.setOnClickListener{
               listener.onItemClick(item)
           }
       }
    }

    interface OnPhotoClickListener {
        fun onItemClick(item: WorksheetImage?)
    }

    private fun saveImage(){
        MainActivity.edit.images = imageListWorkOrder
        MainActivity.edit.imagesChanged = true
        // Marks the workorder as changed so the modified image list gets saved.
        MainActivity.edit.setChanged(true, true, false, mContext)
        imageListWorkOrder = MainActivity.edit.images
    }
}
