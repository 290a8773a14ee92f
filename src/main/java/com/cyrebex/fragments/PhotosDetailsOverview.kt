/*
 * Shows one worksheet image with its title and position, loading the picture from its url with
 * Picasso or, when the url is empty, from its base64 data through Base64WorkerTask. The title can
 * be edited, and it is written back into the images of MainActivity.edit by saveDescription. That
 * save runs from the in-screen back button, from both back-press callbacks and from onStop. Inside
 * a workflow host it is followed by a dataChangeListener notification. The workflow navigation bar
 * is hidden while the screen is up. selectedItem comes from the "selectedItem" argument in
 * onCreate, and the view setup needs MainActivity.edit, finishing the activity when it is null.
 */
package com.cyrebex.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import com.cyrebex.R
import com.cyrebex.activities.DetailActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.custom.FullScreenImage
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.data.Base64WorkerTask
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.WorksheetImage
import com.cyrebex.workflow.MultiPaneWorkflowActivity

class PhotosDetailsOverview : Fragment(), MultiPaneActivity.OnBackPressedListener, DetailActivity.OnDetailsBackPressedListener {

    /**
     * Set from the fragment arguments; when null the view keeps its layout defaults and
     * saveDescription only updates entries whose image and url equal null.
     */
    var selectedItem: WorksheetImage? = null
    private var dataChangeListener: DataChangeListener? = null
    var v: View? = null
    var isMultiPane = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let{
            it.getSerializable("selectedItem")?.let {
                selectedItem = it as WorksheetImage?
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Kept in v as well as returned, although the rest of the fragment reads the view through
        // requireView().
        v = inflater.inflate(R.layout.fragment_photo_details, container, false)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The workflow navigation bar is hidden while this fragment is shown and is made visible
        // again when it is left (the back button below, or onStop).
        if (activity is MultiPaneWorkflowActivity) {
            (activity as MultiPaneWorkflowActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.GONE
        }
        if (activity is WorkflowDetailActivity) {
            (activity as WorkflowDetailActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.GONE
        }

        // The fields are filled before the MainActivity.edit check below, so they are populated
        // even when the activity is about to finish.
        selectedItem?.let {worksheetImage ->
            requireView().findViewById<EditText>(R.id.imageDescription).setText(worksheetImage.title)
            // Prefixing with "" turns positie into its string form before it is shown.
            requireView().findViewById<TextView>(R.id.imagePosition).text = "" + worksheetImage.positie
            // A non-empty url wins; the inline image data is decoded only when no url is present.
            if (worksheetImage.url.isNotEmpty()) {
                Picasso.get()
                    .load(worksheetImage.url)
                    .into(requireView().findViewById<View>(R.id.previewImage) as ImageView)
            } else {
                Base64WorkerTask(requireView().findViewById<View>(R.id.previewImage) as ImageView).execute(worksheetImage.image)
            }
        }

        // Without a worksheet there is nothing to save into, so the activity is closed and no
        // listeners or read-only rules are set up.
        if (MainActivity.edit == null) {
            activity?.finish()
            return
        }

        isMultiPane = activity is MultiPaneActivity

        requireView().findViewById<ImageView>(R.id.previewImage).setOnClickListener {
            FullScreenImage(context, requireView().findViewById(R.id.previewImage))
        }
        // Order matters here: the description is saved before listeners are told about the change,
        // and both happen before the activity handles the back press.
        requireView().findViewById<TextView>(R.id.photoDetailsBackButton).setSafeOnClickListener {
            if (requireView().findViewById<EditText>(R.id.imageDescription) != null) {
                saveDescription()
            }
            if (activity is MultiPaneWorkflowActivity) {
                dataChangeListener?.onDataChange()
                (activity as MultiPaneWorkflowActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
            }
            if (activity is WorkflowDetailActivity) {
                dataChangeListener?.onDataChange()
                (activity as WorkflowDetailActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
            }
            activity?.onBackPressed()
        }

        // The description is read-only for finished worksheets and for shadow orders owned by another worker
        if (MainActivity.edit!!.status == "Verzonden" ||
            MainActivity.edit!!.status == "Compleet" ||
            MainActivity.edit!!.status == "Nog te verzenden" ||
            MainActivity.edit!!.status == "Afgehandeld" ||
            MainActivity.edit!!.shadowOrder == "1" && MainActivity.edit!!.worksheetOwner != MainActivity.helper.worker.employeeNr) {
            requireView().findViewById<EditText>(R.id.imageDescription).isEnabled = false
        }
    }

    private fun initClickListeners() {
        if (activity is MultiPaneWorkflowActivity) {
            if(requireView().findViewById<EditText>(R.id.imageDescription) != null && activity != null) {
                (activity as MultiPaneWorkflowActivity).findViewById<TextView>(R.id.workflowNextButton)
                    .setSafeOnClickListener {
                        KeyboardUtils.hideKeyboard(activity)
                        saveDescription()
                        (activity as MultiPaneWorkflowActivity).initClickListeners()
                        activity?.onBackPressed()
                    }
            }
        }
        if (activity is WorkflowDetailActivity) {
            if(requireView().findViewById<EditText>(R.id.imageDescription) != null && activity != null) {
                (activity as WorkflowDetailActivity).findViewById<TextView>(R.id.workflowNextButton)
                    .setSafeOnClickListener {
                        KeyboardUtils.hideKeyboard(activity)
                        saveDescription()
                        (activity as WorkflowDetailActivity).initClickListeners()
                        activity?.onBackPressed()
                    }
            }
        }
    }

    /**
     * Returns at once when there is no worksheet or it has no image list.
     */
    private fun saveDescription() {
        // Images are matched by their image content and url rather than by reference, so every
        // entry with the same image and url gets the new title.
        for (mT in MainActivity.edit?.images ?: return) {
            val editText: EditText? = requireView().findViewById<EditText>(R.id.imageDescription)
            if (editText != null) {
                // With two entries that share image data and url, both get the same title.
                if (mT.image == selectedItem?.image && mT.url == selectedItem?.url) {
                    mT.title = "" + editText.text.toString()
                }
            }
        }
    }

    /**
     * Saves and notifies, then returns false; how that value is used is up to the host activity.
     */
    override fun onDetailBackPressed(): Boolean {
        updateInfoFlow()
        return false
    }

    override fun onBackPressed(): Boolean {
        updateInfoFlow()
        return false
    }

    /**
     * Saving here also covers leaving the screen without a back press; the workflow bar shows again on any way out.
     */
    override fun onStop() {
        updateInfoFlow()
        // One requireActivity() lookup covers both workflow hosts, since both expose the same
        // workflowNavContainer id.
        if (activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity) {
            requireActivity().findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.VISIBLE
        }

        super.onStop()
    }

    /**
     * In hosts other than the two workflow activities the title is still saved, but no listener is
     * notified.
     */
    private fun updateInfoFlow() {
        saveDescription()

        if (activity is MultiPaneWorkflowActivity) {
            dataChangeListener?.onDataChange()
        }
        if (activity is WorkflowDetailActivity) {
            dataChangeListener?.onDataChange()
        }
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    fun setDataChangeListener(dataChangeListener: DataChangeListener) {
        this.dataChangeListener = dataChangeListener
    }

    interface DataChangeListener {
        fun onDataChange()
    }
}
