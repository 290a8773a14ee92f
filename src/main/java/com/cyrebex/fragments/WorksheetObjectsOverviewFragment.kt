/*
 * Lists the objects whose codes are in MainActivity.edit.workObjects, looking up each code in the
 * local database, and opens an object's details in object_root_frame when tapped. When online and
 * the customer has a debtor number, onViewCreated starts GetObjects with this fragment.
 * saveObjToDb and syncObjectsToRemove put downloaded objects in the local table and drop codes
 * that no longer resolve. A back-stack listener, added in onViewCreated and removed in
 * onDestroyView, keeps the detail frame visible only while it holds another fragment and refreshes
 * the list when it closes. New links go through two dialog activities, and their OK results
 * refresh the list.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.adapters.ObjectSearchListAdapter
import com.cyrebex.asynctasks.GetObjects
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.BaseWorkflowFragment
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import org.chalup.microorm.MicroOrm

/**
 * Objects tab: lists the objects linked to the worksheet in MainActivity.edit, links existing or
 * new objects and opens an object's details in object_root_frame.
 */
class WorksheetObjectsOverviewFragment : BaseWorkflowFragment() {

    /**
     * Kept in a field so that onDestroyView removes the same instance that was added.
     */
    private val backStackListener = FragmentManager.OnBackStackChangedListener { updateDetailFrame() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_worksheet_objects_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (MainActivity.edit == null) {
            activity?.finish()
            return
        }
        val worksheet = MainActivity.edit
        // Closed worksheets and shadow orders of another worker can't get new objects.
        val readOnly = worksheet.status == "Verzonden" || worksheet.status == "Compleet" || worksheet.status == "Nog te verzenden" || worksheet.status == "Afgehandeld" ||
                (worksheet.shadowOrder == "1" && worksheet.worksheetOwner != MainActivity.helper.worker.employeeNr)
        // Editable sheets get a chooser between linking an existing object and creating a new one.
        val fab = view.findViewById<FloatingActionButton>(R.id.addObjectsFloatingButton)
        if (readOnly) fab.hide() else fab.setSafeOnClickListener { showAddObjectChoice() }
        if (readOnly) view.findViewById<View>(R.id.addObjectsLabel).visibility = View.GONE

        val backBtn = view.findViewById<TextView>(R.id.objectsBackBtn)
        // Hidden in multi-pane hosts or when the "dualPane" argument is true, where the host
        // supplies navigation.
        backBtn.visibility = if (activity is MultiPaneActivity || activity is MultiPaneWorkflowActivity || arguments?.getBoolean("dualPane") == true) View.GONE else View.VISIBLE
        backBtn.setSafeOnClickListener { activity?.onBackPressed() }

        // Not limited by readOnly, so closed sheets can still open object details.
        view.findViewById<ListView>(R.id.objectsOverviewList).setOnItemClickListener { parent, _, position, _ ->
            showObjectDetails(parent.getItemAtPosition(position) as WorkorderObject)
        }
        // Added once per view. The matching removal is in onDestroyView, so events stop reaching a
        // destroyed view.
        requireActivity().supportFragmentManager.addOnBackStackChangedListener(backStackListener)

        // Fetches the customer's objects; the list is refreshed when the download ends.
        if (worksheet.klant != null && worksheet.klant.debtorno != null && isOnline())
            GetObjects(context, true, false, this).execute("debtor", worksheet.klant.debtorno)
        // Shows what is already stored locally straight away, without waiting for the download.
        refreshObjects()
    }

    override fun onDestroyView() {
        // Removed before super so the listener cannot run during teardown.
        requireActivity().supportFragmentManager.removeOnBackStackChangedListener(backStackListener)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        if (MainActivity.edit == null) { activity?.finish(); return }
        refreshObjects()
    }

    /** Rebuilds the list when the workflow pager shows this page again. */
    fun reInit() {
        // Skips the refresh when the pager calls before the view exists or after the worksheet is
        // cleared.
        if (view != null && MainActivity.edit != null) refreshObjects()
    }

    /** Shows the worksheet's objects, matched by code against the local OBJECTEN table. */
    fun refreshObjects() {
        val v = view ?: return
        val edit = MainActivity.edit ?: return
        // When no database is available, the list stays empty and the empty view is shown.
        val db = DatabaseHelper.getInstance(context)?.readableDatabase
        val items = ArrayList<WorkorderObject>()
        if (db != null) {
            val orm = MicroOrm()
            // Codes with no local row are left out of the list, though they remain in workObjects.
            for (code in edit.workObjects) DatabaseHelper.getObject(db, orm, code)?.let { items.add(it) }
        }
        // A new adapter is built on each refresh.
        v.findViewById<ListView>(R.id.objectsOverviewList).adapter = ObjectSearchListAdapter(requireContext(), items)
        v.findViewById<LinearLayout>(R.id.objectsEmptyView).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        (activity as? MultiPaneActivity)?.onChangeTotals()
    }

    /**
     * After an object download, drops the worksheet's object codes that have no local object.
     * Offline nothing was downloaded, and temporary (RAND_) codes are still to be sent, so both
     * are kept.
     */
    fun syncObjectsToRemove() {
        val edit = MainActivity.edit ?: return
        // Offline, nothing was downloaded, so a missing local row says nothing about the server.
        if (!isOnline()) return
        val db = DatabaseHelper.getInstance(context)?.readableDatabase ?: return
        val orm = MicroOrm()
        // For workObjects [A, RAND_1, B] with only A stored locally, gone is [B]. RAND_1 is kept
        // because of its prefix.
        val gone = edit.workObjects.filter { !it.startsWith("RAND_") && DatabaseHelper.getObject(db, orm, it) == null }
        if (gone.isNotEmpty()) {
            edit.workObjects.removeAll(gone)
            // The worksheet is only marked changed when at least one code was removed.
            edit.setChanged(true, true, false, context)
        }
    }

    /**
     * Uses the deprecated activeNetworkInfo. A null context, service or network counts as offline.
     */
    @Suppress("DEPRECATION")
    private fun isOnline(): Boolean =
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true

    /** Stores an object returned by the server, with its free fields, in the local table. */
    fun saveObjToDb(workorderObj: WorkorderObject) {
        // Objects are stored and their free fields are keyed by objCode, so an object without one
        // is skipped.
        if (workorderObj.objCode == null) return
        val db = DatabaseHelper.getInstance(context)?.writableDatabase ?: return
        DatabaseHelper.addObject(db, workorderObj)
        // Free fields are written only when the object carries them.
        if (workorderObj.freeFields != null) DatabaseHelper.addObjectFreefields(db, workorderObj.objCode, workorderObj.freeFields)
    }

    /**
     * Choice 0 searches existing objects for the worksheet's debtor number, which may be null
     * without a customer, using request code 1. Choice 1 creates a new object with request code 2.
     */
    private fun showAddObjectChoice() {
        AlertDialog.Builder(requireContext())
            .setItems(arrayOf(getString(R.string.objects_add_existing), getString(R.string.objects_add_new))) { _, which ->
                if (which == 0) {
                    val intent = Intent(context, ObjectSearchDialog::class.java)
                    intent.putExtra("fromForm", 0)
                    intent.putExtra("customer", MainActivity.edit.klant?.debtorno)
                    startActivityForResult(intent, 1)
                } else {
                    startActivityForResult(Intent(context, AddNewObjectDialog::class.java), 2)
                }
            }
            .show()
    }

    private fun showObjectDetails(item: WorkorderObject) {
        // The chosen object is passed as a serializable under "selectedItem".
        val fragment = ObjectDetailsOverview()
        fragment.arguments = Bundle().apply { putSerializable("selectedItem", item) }
        // Made visible before the transaction, so the frame covers the list at once.
        requireView().findViewById<FrameLayout>(R.id.object_root_frame).visibility = View.VISIBLE
        // Added to the back stack, so back pops the details and the back-stack listener hides the
        // frame again.
        requireActivity().supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
            .replace(R.id.object_root_frame, fragment, "findThisFragment")
            .addToBackStack(null).commit()
    }

    /** The detail frame covers the list only while it holds a fragment. */
    private fun updateDetailFrame() {
        val frame = view?.findViewById<FrameLayout>(R.id.object_root_frame) ?: return
        // Inside a workflow, ObjectRootStepFragment puts this overview itself in
        // object_root_frame. It must therefore not count as a detail screen.
        val shown = requireActivity().supportFragmentManager.findFragmentById(R.id.object_root_frame)
        frame.visibility = if (shown != null && shown !== this) View.VISIBLE else View.GONE
        // Refreshes once details close, so changes made there show up in the list.
        if (frame.visibility == View.GONE) refreshObjects()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code refreshes, but only on RESULT_OK. A cancelled search or creation leaves
        // the list as it is.
        if (resultCode == Activity.RESULT_OK) refreshObjects()
    }
}
