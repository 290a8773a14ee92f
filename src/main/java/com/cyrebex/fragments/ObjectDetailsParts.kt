/*
 * Lists the parts of one work order object that have no delete timestamp, and opens screens to
 * view or add parts. The parts come from selectedItem.parts, which starts as the argument's data.
 * Each onResume reloads them from DatabaseHelper when objCode is not empty, so parts added in
 * AddNewObjectPartDialog appear after returning. Tapping a row pushes ObjectPartDetailsInfo into
 * one of two containers chosen by isFlow. The add controls are hidden for four specific status
 * values of MainActivity.edit.
 */
package com.cyrebex.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.adapters.ObjectPartAdapter
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.ObjectPart
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity

class ObjectDetailsParts : Fragment(), MultiPaneActivity.OnBackPressedListener {
    /**
     * Taken from the "selectedItem" argument; its parts field is overwritten on every resume that
     * reloads from the database.
     */
    var selectedItem: WorkorderObject? = null
    var isMultiPane = false
    /**
     * Chooses which container the part details replace; set once in onCreate from the host
     * activity type.
     */
    var isFlow = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var arguments = arguments
        if (arguments != null) {
            val serializable = arguments.getSerializable("selectedItem")
            if (serializable != null) {
                selectedItem = serializable as WorkorderObject
            }
        }
        isFlow = activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_object_parts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list and listeners are set up before the edit check below, so they exist even when
        // the host is then finished.
        initParts()
        initClickListeners()

        if (MainActivity.edit == null) {
            activity?.finish()
            return
        }
        isMultiPane = activity is MultiPaneActivity
        val status = MainActivity.edit?.status
        // For these statuses both add controls disappear, but tapping a part still opens its
        // details.
        if (status == "Verzonden" || status == "Compleet" || status == "Nog te verzenden" || status == "Afgehandeld") {
            requireView().findViewById<TextView>(R.id.objectDetailsAddBtn).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.addObjectPartFloatingButton)
                .hide()
        }
    }

    private fun initClickListeners() {
        val addObjectPartFloatingButton =
            requireView().findViewById<FloatingActionButton>(R.id.addObjectPartFloatingButton)
        addObjectPartFloatingButton.setSafeOnClickListener {
            // Does nothing when no object is selected, so the dialog always gets a real objCode.
            if (selectedItem != null) {
                showCreateNewObjectPart(selectedItem!!.objCode)
            }
        }
        val button = requireView().findViewById<TextView>(R.id.objectDetailsAddBtn)

        button.setSafeOnClickListener {


            if (selectedItem != null) {
                showCreateNewObjectPart(selectedItem!!.objCode)
            }
        }
        val partList =
            requireView().findViewById<ListView>(R.id.objectPartList)
        partList.onItemClickListener =
            OnItemClickListener { parent, view, position, id ->
                val partListView = requireView().findViewById<ListView>(R.id.objectPartList)
                // The tapped part is passed under the same "selectedItem" key that this fragment
                // reads, so the details screen receives an ObjectPart.
                val item = partListView.getItemAtPosition(position) as ObjectPart
                val bundle = Bundle()
                bundle.putSerializable("selectedItem", item)
                // Workflow hosts use object_root_frame and the others use object_details_frame;
                // both go on the back stack, so back returns to this list.
                if (isFlow) {
                    val fragment = ObjectPartDetailsInfo()
                    fragment.arguments = bundle
                    requireActivity().supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                        .replace(
                            R.id.object_root_frame,
                            fragment,
                            "findThisFragment"
                        )
                        .addToBackStack(null).commit()
                } else {
                    val fragment = ObjectPartDetailsInfo()
                    fragment.arguments = bundle
                    requireActivity().supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                        .replace(
                            R.id.object_details_frame,
                            fragment,
                            "findThisFragment"
                        )
                        .addToBackStack(null).commit()
                }
            }
        val back_button = requireView().findViewById<TextView>(R.id.objectPartsBackButton)
        back_button.setSafeOnClickListener { activity?.onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        if (selectedItem != null) {
            // An empty objCode skips the reload and keeps the parts already on the object.
            if (selectedItem!!.objCode != "") {
                selectedItem!!.parts = DatabaseHelper.getObjectPartsByCode(
                    selectedItem!!.objCode, context
                )
                initParts()
            }
        }
    }

    fun initParts() {
        // Keeps only parts whose oprTimestampDelete is null; for example, 5 parts with 2
        // timestamped show 3 rows.
        val tempList = ArrayList<ObjectPart>()
        if (selectedItem != null) {
            if (selectedItem!!.parts != null) {
                for (item in selectedItem!!.parts) {
                    if (item.oprTimestampDelete == null) {
                        tempList.add(item)
                    }
                }
            }
        }
        // Throws if the fragment is detached, because context is forced non-null.
        val adapter = ObjectPartAdapter(context!!, tempList, false)
        requireView().findViewById<ListView>(R.id.objectPartList).adapter = adapter
        // The ListView shows this layout on its own whenever the adapter has no rows.
        requireView().findViewById<ListView>(R.id.objectPartList)
            .emptyView = requireView().findViewById<LinearLayout>(R.id.objectPartEmptyView)
        adapter.notifyDataSetChanged()
    }

    private fun showCreateNewObjectPart(objCode: String) {
        val intent = Intent(context, AddNewObjectPartDialog::class.java)
        intent.putExtra("objCode", objCode)
        // No result callback is used here; the new part shows up through the onResume reload.
        startActivityForResult(intent, 2)
    }

    override fun onBackPressed(): Boolean {
        return false
    }
}
