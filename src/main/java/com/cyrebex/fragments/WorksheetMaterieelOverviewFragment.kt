/*
 * Lists the equipment attached to the worksheet being edited (MainActivity.edit). It does this by
 * matching the worksheet's resource codes against equipment rows read from the database. The
 * worksheet's status and owner, and the kind of host activity, decide whether adding, opening and
 * deleting entries are allowed. Tapping an entry opens MaterieelDetailsOverview, which reports
 * back through onDataChange. A long press deletes the entry after confirmation, and adding starts
 * a GetObjects task and opens MaterieelSearchDialog for a result. setRawObjects must fill
 * rawObjects before initMaterieel builds the list, and onResume, onActivityResult and deletions
 * rebuild it the same way.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.adapters.MaterieelAdapter
import com.cyrebex.asynctasks.GetObjects
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.BaseWorkflowFragment
import com.cyrebex.interfaces.AdapterOnClick
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity

import org.chalup.microorm.MicroOrm

/**
 * Implements AdapterOnClick and the details screen's DataChangeListener so the adapter and the
 * details fragment can call back into this list.
 */
class WorksheetMaterieelOverviewFragment : BaseWorkflowFragment(), AdapterOnClick, MaterieelDetailsOverview.DataChangeListener {

    companion object {
        const val EXISTING_WORKORDERS = "EXISTING_WORKORDERS"
    }

    /**
     * Set false in onViewCreated for locked worksheets; later steps of onViewCreated read it to
     * keep the add button hidden and the empty view inert.
     */
    var showAddBtn: Boolean = true
    /**
     * All equipment rows from the database, not just this worksheet's; stays unchanged when no
     * worksheet or client is set, and is null when no database is available.
     */
    var rawObjects: List<WorkorderObject>? = null

    /**
     * Re-evaluated in onViewCreated, because this initializer runs at construction, before the
     * fragment has an activity.
     */
    var isMultiPane : Boolean = activity is MultiPaneActivity

    /**
     * True under MultiPaneWorkflowActivity; it sends the details to overviewFragmentContainer and
     * hides the back button.
     */
    private var isFlowMultiPane : Boolean = false

    /**
     * True under either workflow host; item taps and the WORFKLOW_EDIT_RESOURCES check depend on
     * it.
     */
    var isFlow : Boolean = false

    var recyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Host types are read here, once the fragment is attached, and kept for onViewCreated and
        // item taps.
        isFlowMultiPane = activity is MultiPaneWorkflowActivity
        isFlow = activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity

        return inflater.inflate(R.layout.fragment_worksheet_materieel_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a worksheet being edited there is nothing to show, so the host activity is
        // closed and setup stops.
        if(MainActivity.edit == null)
        {
            activity?.finish()
            return
        }

        val worksheet = MainActivity.edit

        // Finished worksheets and shadow orders of another worker can't get new resources
        if(worksheet.status == "Verzonden" || worksheet.status == "Compleet" || worksheet.status == "Nog te verzenden" || worksheet.status == "Afgehandeld" || (worksheet.shadowOrder == "1" && worksheet.worksheetOwner != MainActivity.helper.worker.employeeNr)) {
            showAddBtn = false
            requireView().findViewById<FloatingActionButton>(R.id.addMaterieelFloatingButton).hide()

            // A no-op listener replaces any earlier one, so tapping the empty view can't open the
            // add dialog.
            requireView().findViewById<LinearLayout>(R.id.materieelEmptyView).setSafeOnClickListener{}
            requireView().findViewById<TextView>(R.id.emptyViewTitle).visibility = View.GONE
        }
        else
            requireView().findViewById<LinearLayout>(R.id.materieelEmptyView).setSafeOnClickListener {
                showAddMaterieelDialog(null)
            }

        // Runs after the view exists, because initMaterieel looks up the list through requireView.
        initMaterieel()

        isMultiPane = activity is MultiPaneActivity

        // Multi-pane hosts show their own navigation, so the back button is hidden; onChangeTotals
        // lets the host update its totals.
        if (isMultiPane) {
            (activity as MultiPaneActivity).onChangeTotals()
            requireView().findViewById<TextView>(R.id.materieelBackBtn).visibility = View.GONE
        }
        else if (isFlowMultiPane)
        {
            requireView().findViewById<TextView>(R.id.materieelBackBtn).visibility = View.GONE
        }
        else {
            requireView().findViewById<TextView>(R.id.materieelBackBtn).visibility = View.VISIBLE
        }

        requireView().findViewById<TextView>(R.id.materieelBackBtn).setSafeOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<FloatingActionButton>(R.id.addMaterieelFloatingButton).setSafeOnClickListener{
            showAddMaterieelDialog(null)
        }
        // This second pass is needed because the add-button listener was just set unconditionally.
        // Locked worksheets are masked again here. In workflow hosts, adding also needs the tablet
        // setting WORFKLOW_EDIT_RESOURCES to be present and other than "0", e.g. a value of "0"
        // hides the button and makes the empty view inert.
        if(!showAddBtn) {
            requireView().findViewById<FloatingActionButton>(R.id.addMaterieelFloatingButton).hide()

            requireView().findViewById<LinearLayout>(R.id.materieelEmptyView).setSafeOnClickListener{}
        }
        else if(isFlow && (Helper.getTabletSetting(context, "WORFKLOW_EDIT_RESOURCES") == null || Helper.getTabletSetting(context, "WORFKLOW_EDIT_RESOURCES") == "0"))
        {
            requireView().findViewById<FloatingActionButton>(R.id.addMaterieelFloatingButton).hide()

            requireView().findViewById<LinearLayout>(R.id.materieelEmptyView).setSafeOnClickListener{}
        }

    }

    /**
     * Rebuilds the list on every call. It reloads rawObjects, keeps the rows whose objCode matches
     * a worksheet resource, attaches a new adapter, and wires tap and long-press handlers for
     * editable worksheets.
     */
    private fun initMaterieel() {
        setRawObjects()

        // The delete handler captures this adapter; it stays null when rawObjects is null, and
        // then no list is attached.
        var materieelAdapter : MaterieelAdapter? = null

        val items = ArrayList<WorkorderObject>()

        if(this.rawObjects != null)
        {
            // The outer loop runs over workResources, so the list follows the worksheet's order;
            // e.g. resources [B, A] with rows A and B give [B, A]. A code listed twice adds its
            // row twice.
            for (resource in MainActivity.edit.workResources) {
                for (rawObject in this.rawObjects!!) {
                    if (resource == rawObject.objCode) {
                        items.add(rawObject)
                    }
                }
            }

            val itemList = requireView().findViewById<ListView>(R.id.materieelOverviewList)

            materieelAdapter = MaterieelAdapter(requireContext(), items, false)
            itemList.adapter = materieelAdapter

            // Visibility is decided from workResources rather than from the matched items.
            checkMaterieelIsEmpty()
        }

        val worksheet = MainActivity.edit


        // Only worksheets that are not finished, and no shadow order of another worker, can open
        // or delete resources; the same checks hide the add button.
        if(worksheet.status != "Verzonden" && worksheet.status != "Compleet" && worksheet.status != "Nog te verzenden"&& worksheet.status != "Afgehandeld" && !(worksheet.shadowOrder == "1" && worksheet.worksheetOwner != MainActivity.helper.worker.employeeNr)) {
            // Handlers are attached only for editable worksheets, so locked ones show a read-only
            // list.
            requireView().findViewById<ListView>(R.id.materieelOverviewList).setOnItemClickListener { _, _, index, _ ->

                val selectedItem = requireView().findViewById<ListView>(R.id.materieelOverviewList).getItemAtPosition(index) as WorkorderObject

                val bundle = Bundle()
                // The tapped object goes to the details fragment under "selectedItem", and the
                // listener lets it trigger onDataChange here.
                bundle.putSerializable("selectedItem", selectedItem)
                val detailsFragment = MaterieelDetailsOverview()
                detailsFragment.arguments = bundle
                detailsFragment.setDataChangeListener(this)

                // Workflow multi-pane hosts use overviewFragmentContainer and single-pane workflow
                // hosts use fragment_container. Other hosts use overviewFragmentContainer with a
                // slide-in animation. Every path adds to the back stack, so back returns to this
                // list.
                if(isFlow)
                {
                    if(isFlowMultiPane) {
                        val tran: FragmentTransaction =
                            requireActivity().supportFragmentManager.beginTransaction()

                        tran.replace(R.id.overviewFragmentContainer, detailsFragment, "findThisFragment")
                            .addToBackStack(null)

                        tran.commit()
                    }
                    else {
                        val tran: FragmentTransaction =
                            requireActivity().supportFragmentManager.beginTransaction()

                        tran.replace(R.id.fragment_container, detailsFragment, "findThisFragment")
                            .addToBackStack(null)

                        tran.commit()
                    }
                }
                else {
                    val tran: FragmentTransaction =
                        requireActivity().supportFragmentManager.beginTransaction()

                    tran.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                        .replace(R.id.overviewFragmentContainer, detailsFragment, "findThisFragment")
                        .addToBackStack(null)

                    tran.commit()
                }
            }

            requireView().findViewById<ListView>(R.id.materieelOverviewList)
                .setOnItemLongClickListener { _, _, index, _ ->
                    val selectedItem =
                        requireView().findViewById<ListView>(R.id.materieelOverviewList)
                            .getItemAtPosition(index) as WorkorderObject

                    val builder = AlertDialog.Builder(activity as Activity)
                    builder.setTitle(getString(R.string.cyrebex_delete_materieel))
                    // Not cancelable, so the dialog closes only through Delete or Cancel.
                    builder.setMessage(getString(R.string.cyrebex_delete_materieel_are_you_sure))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.cyrebex_delete))
                        { d, _ ->

                            MainActivity.edit.workResources.remove(selectedItem.objCode)
                            // After the code is removed from workResources, refreshMaterieelList
                            // rebuilds the list with a fresh adapter. setChanged then marks the
                            // worksheet as modified.
                            materieelAdapter?.notifyDataSetChanged()
                            refreshMaterieelList()
                            MainActivity.edit.setChanged(true, true, false, this.context)
                            d.dismiss()
                        }
                        .setNegativeButton(getString(R.string.cyrebex_cancel)) { d, _ ->
                            d.dismiss()
                        }

                    val alert = builder.create()
                    alert.show()

                    // Returning true consumes the long press, so no item tap follows it.
                    true
                }
        }
    }

    /**
     * Shows the empty view, with its add shortcut when allowed, only when the worksheet has no
     * resources.
     */
    private fun checkMaterieelIsEmpty()
    {
        if(MainActivity.edit.workResources.isEmpty())
            requireView().findViewById<LinearLayout>(R.id.materieelEmptyView).visibility = View.VISIBLE
        else
            requireView().findViewById<LinearLayout>(R.id.materieelEmptyView).visibility = View.GONE
    }

    private fun showError(item: MenuItem): Boolean {
        Toast.makeText(context, "Don't know $item", Toast.LENGTH_LONG)
        return true
    }

    override fun onResume() {
        super.onResume()

        // The same guard as onViewCreated applies, because the edited worksheet may have been
        // cleared while the fragment was paused.
        if(MainActivity.edit == null)
        {
            activity?.finish()
            return
        }

        refreshMaterieelList()

        initMaterieel()
        setRawObjects()
    }

    /**
     * Starts GetObjects with the client's debtor number and opens the search dialog at once,
     * without waiting for the task to finish.
     */
    private fun showAddMaterieelDialog(workOrderObject: WorkorderObject?): Boolean {

        val asyncTask =
            GetObjects(context, true, false)
        val debtorNumber = MainActivity.edit.klant.debtorno
        asyncTask.execute("debtor", debtorNumber)

        showMaterieelSearchDialog()

        return true
    }


    private fun showMaterieelSearchDialog() {
        val searchIntent = Intent(context, MaterieelSearchDialog::class.java)
        // Request code 1 is what onActivityResult checks before refreshing the totals.
        startActivityForResult(searchIntent, 1)
    }

    /**
     * Reads all equipment through DatabaseHelper.getMaterieel, but only while a worksheet with a
     * client is being edited.
     */
    fun setRawObjects() {

        val helper = DatabaseHelper.getInstance(context)
        val database: SQLiteDatabase? = helper?.readableDatabase

        if(MainActivity.edit != null && MainActivity.edit.klant != null)
        {
            rawObjects = if (database != null) DatabaseHelper.getMaterieel(database, MicroOrm()) else null
        }
    }

    /** Called when a line's details close, e.g. after "Delete equipment". */
    override fun onDataChange() = refreshMaterieelList()

    private fun refreshMaterieelList() {
        // The adapter is detached first so stale rows disappear; when workResources is null, the
        // list stays empty.
        requireView().findViewById<ListView>(R.id.materieelOverviewList)
            .setAdapter(null)
        if (MainActivity.edit.workResources !=
            null
        ) {


            initMaterieel()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Host totals are refreshed only after a confirmed selection in the search dialog.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (isMultiPane) {
                (activity as MultiPaneActivity).onChangeTotals()
            }
        }
        // The list is rebuilt for any result, including a cancelled search.
        initMaterieel()
    }

    /**
     * Called by the adapter; in a multi-pane host, it refreshes the host's totals.
     */
    override fun onClick(item: WorkorderObject) {
        if (item != null && isMultiPane) {
            (activity as MultiPaneActivity).onChangeTotals()
        }
    }
}
