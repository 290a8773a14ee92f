/*
 * Shows a read-only summary of the worksheet in MainActivity.edit: materials, hours and photos go
 * into list adapters, and the work description goes into a text box. Four string arguments choose
 * which section containers appear, and a title argument replaces the toolbar text. onCreateView
 * must run first, because it records whether the host is multi-pane, and onViewCreated reads that
 * to hide the back button. reInit rebinds the same data later. The preview button saves the
 * worksheet and starts a sync for it.
 */
package com.cyrebex.fragments.flowsteps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.HoursOverviewAdapter
import com.cyrebex.adapters.MaterialListItem
import com.cyrebex.adapters.MaterialsAdapter
import com.cyrebex.adapters.PhotosOverviewAdapter
import com.cyrebex.adapters.UrenListItem
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.data.SyncManager
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.WorksheetImage
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import java.util.Collections

class OverviewStepFragment : BaseWorkflowFragment() {
    private var param1 = ""
    private var param2 = ""
    private var param3 = ""
    private var param4 = ""
    private var stepTitle = ""
    private var isFlowMultiPane = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        isFlowMultiPane = activity is MultiPaneWorkflowActivity

        return inflater.inflate(R.layout.fragment_step_overviews, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no worksheet being edited, the lists get no adapter and the description box keeps
        // the visibility set in the layout.
        MainActivity.edit?.let { edit ->

            val materialList = edit.materials
            addMaterialsToList(materialList)

            val urenList = edit.uren
            addHoursToList(urenList)

            val photoList = edit.images
            addPhotosToList(photoList)

            // A non-empty description shows the box. An empty one leaves the layout default here,
            // whereas reInit also hides it.
            if (edit.workDescription != "") {
                requireView().findViewById<TextView>(R.id.overviewWorkdescription).text = edit.workDescription
                requireView().findViewById<LinearLayout>(R.id.overviewWorkDescriptionBox).visibility = View.VISIBLE
            }

        }

        // getString returns null for a missing key, and null is not "", so the parameter becomes
        // the string "null". That never equals "1", so the section stays as the layout sets it,
        // the same as for "".
        if (arguments?.getString("flowStepParameter1") != "") { param1 = arguments?.getString("flowStepParameter1").toString() }
        if (arguments?.getString("flowStepParameter2") != "") { param2 = arguments?.getString("flowStepParameter2").toString() }
        if (arguments?.getString("flowStepParameter3") != "") { param3 = arguments?.getString("flowStepParameter3").toString() }
        if (arguments?.getString("flowStepParameter4") != "") { param4 = arguments?.getString("flowStepParameter4").toString() }
        if (arguments?.getString("flowStepTitle") != null) {
            stepTitle = arguments?.getString("flowStepTitle").toString()
        }
        if (stepTitle != "") { requireView().findViewById<TextView>(R.id.toolbar_title).text = stepTitle }

        //visibility settings
        if (param1 == "1") { requireView().findViewById<LinearLayout>(R.id.overviewWorkdescriptionContainer).visibility = View.VISIBLE }
        // The four parameters map in order to the description, hours, materials and photo
        // containers. Only the exact value "1" shows a container, and nothing here hides one.
        if (param2 == "1") { requireView().findViewById<LinearLayout>(R.id.overviewHoursContainer).visibility = View.VISIBLE }
        if (param3 == "1") { requireView().findViewById<LinearLayout>(R.id.overviewMaterialContainer).visibility = View.VISIBLE }
        if (param4 == "1") { requireView().findViewById<LinearLayout>(R.id.overviewPhotosContainer).visibility = View.VISIBLE }

        if (isFlowMultiPane) {
            requireView().findViewById<TextView>(R.id.overviewBackButton).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.overviewBackButton).visibility = View.VISIBLE
        }

        requireView().findViewById<TextView>(R.id.overviewBackButton).setSafeOnClickListener {
            activity?.onBackPressed()
        }

        // Only the exact value "1" for DISABLE_PDF_PREVIEWS removes the preview button and its
        // container, and no listener is attached in that case.
        if (Helper.getTabletSetting(context, "DISABLE_PDF_PREVIEWS") != null && Helper.getTabletSetting(context, "DISABLE_PDF_PREVIEWS") == "1") {
            requireView().findViewById<LinearLayout>(R.id.summaryPreviewWorkorderContainer).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.summaryPreviewWorkorder).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.summaryPreviewWorkorder).setSafeOnClickListener {
                previewWorkOrder()
            }
        }

    }

    /**
     * Rebinds the three lists from the current edit with fresh adapters, and also clears and hides
     * the description box when the description is now empty. Visibility parameters, title and
     * buttons are not touched. requireView means this must only be called while the fragment has a
     * view.
     */
    fun reInit() {
        MainActivity.edit?.let { edit ->

            val materialList = edit.materials
            addMaterialsToList(materialList)

            val urenList = edit.uren
            addHoursToList(urenList)

            val photoList = edit.images
            addPhotosToList(photoList)

            if (edit.workDescription != "") {
                requireView().findViewById<TextView>(R.id.overviewWorkdescription).text = edit.workDescription
                requireView().findViewById<LinearLayout>(R.id.overviewWorkDescriptionBox).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.overviewWorkdescription).text = ""
                requireView().findViewById<LinearLayout>(R.id.overviewWorkDescriptionBox).visibility = View.GONE
            }
        }
    }

    /**
     * Each call sets a new adapter rather than adding rows, so rebinding does not duplicate items.
     * context!! requires the fragment to be attached.
     */
    private fun addMaterialsToList(materialList: List<MaterialListItem>) {
        val adapter = MaterialsAdapter(context!!, materialList, true)
        requireView().findViewById<ListView>(R.id.materialOverviewList).adapter = adapter
    }

    private fun addHoursToList(urenList: List<UrenListItem>) {
        val adapter = HoursOverviewAdapter(context!!, urenList, true)
        requireView().findViewById<ListView>(R.id.hourOverviewList).adapter = adapter
    }

    /**
     * Sorts the given list object in place by ascending getPositie, so the caller's list is
     * reordered too. If the context is null, the sort still happens but nothing is bound.
     */
    private fun addPhotosToList(photoList: List<WorksheetImage>) {
        Collections.sort(photoList) { o1: WorksheetImage, o2: WorksheetImage ->
            o1.getPositie().compareTo(o2.getPositie())
        }
        val context = context
        context?.let { content ->
            val adapter = PhotosOverviewAdapter(content, photoList, 0)
            val rv = requireView().findViewById<RecyclerView>(R.id.photoOverviewList)
            if (rv != null) {
                rv.layoutManager = LinearLayoutManager(activity)
                rv.setAdapter(adapter)
            }
        }
    }

    /**
     * Saves the worksheet with its current status and starts a single sync by its databaseId. This
     * happens only when worksheet_id is non-null and non-empty. The method always returns true.
     */
    private fun previewWorkOrder(): Boolean {
        if (MainActivity.edit != null) {
            if(MainActivity.edit.worksheet_id != null && MainActivity.edit.worksheet_id?.length != 0){
                DatabaseHelper.saveWorksheet(activity, MainActivity.edit.status, MainActivity.edit, false)
                SyncManager.startSingleSync(activity, false, MainActivity.edit.databaseId.toInt())
            }
        }
        return true
    }

}
