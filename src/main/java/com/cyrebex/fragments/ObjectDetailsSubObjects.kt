/*
 * Lists the sub-objects of one work-order object and leads to their details. The parent comes from
 * the arguments in onCreate. The list is rebuilt in onResume by loading all objects and keeping
 * those whose objObjCode equals the parent's objCode. Whether the host is a workflow activity is
 * checked once; it picks the container the detail fragment replaces and is passed to
 * ObjectAdapter.
 */
package com.cyrebex.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.cyrebex.R
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.adapters.ObjectAdapter
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import org.chalup.microorm.MicroOrm

/**
 * Sub-objects of the work-order object in "selectedItem": the OBJECTEN rows whose parent code
 * (objObjCode) is its code. A tap opens that object's ObjectDetailsOverview in the same container
 * the overview uses; back returns to the previous screen.
 */
class ObjectDetailsSubObjects : Fragment(), MultiPaneActivity.OnBackPressedListener {
    /**
     * Stays null when the arguments hold no "selectedItem"; the list is then empty.
     */
    private var selectedItem: WorkorderObject? = null
    /**
     * True only under MultiPaneWorkflowActivity or WorkflowDetailActivity.
     */
    private var isFlow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A value of another type under "selectedItem" makes this cast throw.
        arguments?.getSerializable("selectedItem")?.let { selectedItem = it as WorkorderObject }
        isFlow = activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_client_subobjects_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.clientSubObjectBack).setSafeOnClickListener { activity?.onBackPressed() }

        val list = view.findViewById<ListView>(R.id.objectOverviewList)
        list.setOnItemClickListener { _, _, position, _ ->
            val bundle = Bundle()
            bundle.putSerializable("selectedItem", list.getItemAtPosition(position) as WorkorderObject)
            val nextFrag = ObjectDetailsOverview()
            nextFrag.arguments = bundle
            // Added to the back stack, so back pops the detail and this list resumes and reloads.
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(if (isFlow) R.id.object_root_frame else R.id.obj_details_root_frame, nextFrag, "findThisFragment")
                .addToBackStack(null).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on each resume, so changes made in a detail screen show on return.
        val parentCode = selectedItem?.objCode
        val db = DatabaseHelper.getInstance(context)?.readableDatabase
        // Empty when the parent has no code, there is no database, or getAllObjects returns null;
        // otherwise filtered in memory.
        val subObjects = if (parentCode.isNullOrEmpty() || db == null) emptyList()
        else DatabaseHelper.getAllObjects(db, MicroOrm())?.filter { it.objObjCode == parentCode } ?: emptyList()

        requireView().findViewById<ListView>(R.id.objectOverviewList).adapter = ObjectAdapter(requireContext(), subObjects, isFlow)
        // The empty view shows exactly when no sub-object matched.
        requireView().findViewById<View>(R.id.subObjectsEmptyView).visibility = if (subObjects.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onBackPressed(): Boolean {
        // Does nothing itself and returns false.
        return false
    }
}
