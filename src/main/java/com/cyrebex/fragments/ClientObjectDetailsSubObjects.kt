/*
 * Lists the sub-objects of one selected workorder object that belongs to a client, and lets the
 * user open or long-press an entry. onCreate takes the selected object and client from the
 * argument bundle. onViewCreated and onResume then load the client's objects through
 * DatabaseHelper and call addObjectsToList, which picks the matching objects, attaches their parts
 * and supplier, and binds a new ObjectAdapter to the ListView. A tap opens ObjectDetailsOverview
 * in a container chosen by the host activity type, and the back button swaps in
 * ClientDetailsObjectsOverviewFragment with the same arguments. The private filter helpers match
 * objects by debtor number, parent code, per-field text filters and a free-text query.
 */
package com.cyrebex.fragments

import android.content.Context
import android.database.DataSetObserver
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cyrebex.R
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.adapters.ObjectAdapter
import com.cyrebex.custom.EmptyRecyclerView
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import org.chalup.microorm.MicroOrm

/**
 * Fragment whose list depends on selectedClient and selectedItem, so both must be in its arguments
 * before onCreate for any rows to appear.
 */
class ClientObjectDetailsSubObjects : Fragment(), MultiPaneActivity.OnBackPressedListener {
    private var isFlowMultiPane = false
    var isFlow = false
    internal lateinit var mRecyclerView: EmptyRecyclerView
    var recyclerView: RecyclerView? = null
    var selectedClient: CustomerClient? = null
    var selectedItem: WorkorderObject? = null
    var rawObjects: List<WorkorderObject> = emptyList()
    var allObjects: List<WorkorderObject> = emptyList()
    /**
     * Evaluated when the fragment is constructed, when no activity is attached yet, so it starts
     * false; onViewCreated assigns it again once the host is known.
     */
    var isMultiPane = activity is MultiPaneActivity
    /**
     * Used only for the parts and supplier lookups in addObjectsToList; while it is null those
     * lookups are skipped and both fields are set to null.
     */
    var db: SQLiteDatabase? = null
    var uOrm = MicroOrm()
    /**
     * Loaded once in onViewCreated from the client's debtor number; only the allObjects branch of
     * addObjectsToList reads it.
     */
    var workObjectsByClient: MutableList<WorkorderObject> = ArrayList()

    /**
     * Runs at construction, before the fragment is attached, so context is still null when
     * getInstance is called here.
     */
    init {
        db = DatabaseHelper.getInstance(context)?.readableDatabase
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // requireArguments would throw without a bundle, so all three reads are guarded by this
        // check; a missing key yields null and leaves the field as it was.
        if ((arguments != null)) {
            var passedValue = requireArguments().getSerializable("selectedItem")
            passedValue?.let {
                selectedItem = passedValue as WorkorderObject
            }
            passedValue = requireArguments().getSerializable("selectedClient")
            passedValue?.let {
                selectedClient = passedValue as CustomerClient
            }

            // Read after "selectedItem", so when both keys are present the updated object wins;
            // each cast throws if the stored value has another type.
            passedValue = requireArguments().getSerializable("updatedSelectedItem")
            passedValue?.let {
                selectedItem = passedValue as WorkorderObject
            }

        }


    }

    companion object {
        const val EXISTING_WORKORDERS: String = "EXISTING_WORKORDERS"
    }

    private fun showError(item: MenuItem): Boolean {
        Toast.makeText(context, "Don't know " + item.itemId, Toast.LENGTH_LONG)
        return true
    }



    /**
     * Both flags are recomputed from the host activity type every time the view is created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        isFlowMultiPane = activity is MultiPaneWorkflowActivity
        // True under either workflow activity; the item click handler uses it to pick which
        // container ObjectDetailsOverview replaces.
        isFlow = (activity is MultiPaneWorkflowActivity || activity is WorkflowDetailActivity)

        return inflater.inflate(R.layout.fragment_client_subobjects_overview, container, false)


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // workorderObjects
        selectedClient?.let { client ->
            workObjectsByClient = (DatabaseHelper.getInstance(context)?.readableDatabase?.let { DatabaseHelper.getObjects(it, MicroOrm(), client.debtorno) } as MutableList<WorkorderObject>?) ?: ArrayList()
        }
        // addObjectsToList calls requireView, so it can only run from this callback on, once the
        // view exists.
        addObjectsToList()

        isMultiPane = activity is MultiPaneActivity

        // Navigates back by replacing this fragment, not by popping the back stack; see
        // goBackToOverview.
        val backButton = requireView().findViewById<Button>(R.id.clientSubObjectBack)
        backButton.setSafeOnClickListener {
            goBackToOverview()
        }


    }

    /**
     * Rebuilds the list from the database every time the fragment resumes, for example after Back
     * returns from ObjectDetailsOverview.
     */
    override fun onResume() {
        super.onResume()
        setRawObjects()
        addObjectsToList()

    }

    /**
     * Builds the rows for the ListView. It reloads rawObjects, chooses a branch on whether
     * allObjects holds anything, copies matching objects into objectList with their parts and
     * supplier attached, then installs a new adapter and new click listeners. Each call replaces
     * the adapter and listeners installed by the call before.
     */
    private fun addObjectsToList() {

        setRawObjects()


        val objectList : MutableList<WorkorderObject> = mutableListOf()

        // if there are no workorder objects..

        if (allObjects.isEmpty()) {
            // so plain objects

            if (rawObjects != null) {
                // An empty result means the client has no objects at all, so the empty view is
                // shown at once; objects that exist but don't match are left to the adapter
                // observer below.
                if (rawObjects.isNotEmpty()) {
                    for (rawObject in rawObjects) {
                        val parentCode = rawObject.objObjCode

                        // Keeps the direct children of the selected object. Example:
                        // selectedItem.objCode is "A1"; raw objects whose objObjCode is "A1" are
                        // listed, and one with objObjCode "B7" is skipped. A null selectedItem
                        // matches only objects whose objObjCode is also null.
                        if (parentCode == selectedItem?.objCode) {

                            // Parts and supplier are fetched per listed object, one database query
                            // each, and stored on the object itself before it reaches the adapter.
                            rawObject.parts = db?.let { database ->
                                DatabaseHelper.getObjectParts(database, uOrm, rawObject.objCode)
                            }
                            rawObject.supplier = db?.let { database ->
                                DatabaseHelper.getSupplier(database, uOrm, rawObject.objSupCode)
                            }

                            objectList.add(rawObject)
                        }
                    }
                } else {
                    requireView().findViewById<LinearLayout>(R.id.subObjectsEmptyView).visibility = View.VISIBLE
                }
            } else {
                requireView().findViewById<LinearLayout>(R.id.subObjectsEmptyView).visibility = View.VISIBLE
            }
        } else {
            // so workorder objects
            if (allObjects != null) {

                // When the client has no workorder objects this branch lists nothing, and the
                // empty view depends on the observer alone.
                if (workObjectsByClient.isNotEmpty()) {

                    for (workItem in workObjectsByClient) {

                        // Every object in workObjectsByClient must have a non-null objCode; the !!
                        // throws otherwise.
                        val objectFromListByCode = getObjectFromList(allObjects, workItem.objCode!!)

                        objectFromListByCode?.let {

                            // This branch compares with the selected item's objObjCode, so it
                            // lists the object the selected item points to as its parent, the
                            // reverse of the raw branch above.
                            if (objectFromListByCode.objCode == selectedItem?.objObjCode) {
                                objectFromListByCode.parts = db?.let { DatabaseHelper.getObjectParts(it, uOrm, objectFromListByCode.objCode) }
                                objectFromListByCode.supplier = db?.let { DatabaseHelper.getSupplier(it, uOrm, objectFromListByCode.objSupCode) }
                                objectList.add(objectFromListByCode)
                            }
                        }
                    }
                }
            } else {
                requireView().findViewById<LinearLayout>(R.id.subObjectsEmptyView).visibility = View.VISIBLE

            }
        }
        // show in List and assign an Adapter
        val mAdapter = ObjectAdapter(requireContext(), objectList, false)
        // Shows or hides the empty view from objectList whenever the adapter reports a change; a
        // notifyDataSetChanged call, such as the one that ends this method, triggers it.
        mAdapter.registerDataSetObserver(object : DataSetObserver() {
                    override fun onChanged() {
                        super.onChanged()
                        if (objectList.isEmpty()) {
                            requireView().findViewById<LinearLayout>(R.id.subObjectsEmptyView).visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<LinearLayout>(R.id.subObjectsEmptyView).visibility = View.GONE
                        }
                    }
                }
        )
        // A new adapter bound on each call, so the list always shows the objectList built just
        // above.
        requireView().findViewById<ListView>(R.id.objectOverviewList).adapter = mAdapter


        // click
        requireView().findViewById<ListView>(R.id.objectOverviewList).setOnItemClickListener { _, _, i, _ ->

            val objectFromClick = requireView().findViewById<ListView>(R.id.objectOverviewList).getItemAtPosition(i) as WorkorderObject

            // The tapped object goes in under "selectedItem", the key this fragment also reads in
            // onCreate.
            val bundle = Bundle()
            bundle.putSerializable("selectedItem", objectFromClick)

            // Workflow hosts place the details in object_root_frame, others in
            // clientObjectsRootContainer. Both transactions are added to the back stack, so Back
            // brings this fragment back and onResume rebuilds its list.
            if (isFlow) {
                val ourFragment = ObjectDetailsOverview()
                ourFragment.arguments = bundle
                requireActivity()
                        .supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                        .replace(R.id.object_root_frame, ourFragment!!, "findThisFragment")
                        .addToBackStack(null)
                        .commit()
            } else {
                val ourFragment = ObjectDetailsOverview()
                ourFragment.arguments = bundle
                requireActivity()
                        .supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                        .replace(R.id.clientObjectsRootContainer, ourFragment!!, "findThisFragment")
                        .addToBackStack(null)
                        .commit()
            }

        }


        // Long click
        requireView().findViewById<ListView>(R.id.objectOverviewList).setOnItemLongClickListener { _, _, p2, _ ->

            val objectFromClickToDelete = requireView().findViewById<ListView>(R.id.objectOverviewList).getItemAtPosition(p2) as WorkorderObject

            // Use the Builder class for convenient dialog construction
            val builder: AlertDialog.Builder = activity.let {
                // The dialog needs a live activity; a long press that arrives after the fragment
                // has been detached ends in this exception.
                if (it == null) throw NullPointerException("null cannot be cast to non-null type android.app.Activity")
                AlertDialog.Builder(it)
            }
            builder.apply {
                setTitle(getString(R.string.cyrebex_delete_material))
                setMessage(getString(R.string.cyrebex_delete_material_are_you_sure))
                // With cancel disabled, only the two buttons can close the dialog.
                setCancelable(false)
                setPositiveButton(getString(R.string.cyrebex_delete)) { dialog, _ ->
                    Toast.makeText(this@ClientObjectDetailsSubObjects.context, "TODO DELETE OBJECT", Toast.LENGTH_LONG).show()
                    // The list is then rebuilt from the database, which installs a new adapter
                    // rather than refreshing this one.
                    mAdapter.notifyDataSetChanged()
                    addObjectsToList()
                    dialog.dismiss()
                }
                setNegativeButton(getString(R.string.cyrebex_cancel)) { dialog, _ ->
                    // User cancelled the dialog
                    dialog.dismiss()
                }
            }


// Create the AlertDialog
            val dialog: AlertDialog? = builder.create()
            dialog?.show()


            // Returning true consumes the long press, so the item click listener does not also
            // fire for it.
            return@setOnItemLongClickListener true
        }



        // Make sure to notify it!
        mAdapter.notifyDataSetChanged()

    }


    /**
     * Loads every object stored for the selected client's debtor number into rawObjects. It uses
     * its own readable database handle, not the db field.
     */
    fun setRawObjects() {
        val db = DatabaseHelper.getInstance(context)?.readableDatabase
        if (selectedClient != null) {
            val debtorNo = selectedClient?.debtorno

            debtorNo?.let { number ->
                db?.let {
                    val objectsList = DatabaseHelper.getObjects(it, MicroOrm(), number)
                    // A null result, a missing client or a missing database leaves rawObjects as
                    // it was, so the earlier list stays in place.
                    if (objectsList != null) {
                        rawObjects = objectsList
                    }
                }
            }
        }
    }

    fun refreshObjects() {
        addObjectsToList()
    }

    /**
     * Linear scan that returns the first object with an equal objCode, or null when none matches.
     * Example: for objects with codes "A1", "B2", "A1" and code "A1", the first entry is returned.
     */
    fun getObjectFromList(list: List<WorkorderObject>, code: String): WorkorderObject? {
        for (workorderObject in list) {
            if (workorderObject.objCode == code) {
                return workorderObject
            }
        }
        return null
    }


    /**
     * Overload without a parent code, so the saved field filters and the query are what decide.
     */
    private fun filterObjects(context: Context, objectsToFilter: List<WorkorderObject>?, debtorNumber1: String?, debtorNumber2: String?, query: String?): List<WorkorderObject> {
        return filterObjects(context, objectsToFilter, debtorNumber1, debtorNumber2, query, null)

    }

    /**
     * Keeps objects owned by either debtor number. With a parent code it keeps only that parent's
     * children and ignores the filters and the query. Without one, an object must pass every saved
     * filter from Helper.getObjectFilterValues and, when query is given, contain it in its text.
     */
    private fun filterObjects(context: Context, objectsToFilter: List<WorkorderObject>?, debtorNumber1: String?, debtorNumber2: String?, query: String?, parentObjectCode: String?): List<WorkorderObject> {
        val itemsToReturnAfterSearch = ArrayList<WorkorderObject>()
        val objectFilterValues = Helper.getObjectFilterValues(context)
        if (objectsToFilter != null) {
            for (item in objectsToFilter) {
                // Objects without a debtor number are never returned, even when both debtor
                // arguments are null.
                if (item.objDebiteurNummer != null) {
                    if (item.objDebiteurNummer == debtorNumber1 || item.objDebiteurNummer == debtorNumber2) {
                        // testing for parentCODE selected
                        if (parentObjectCode != null) {
                            // Example: parentObjectCode "A1" keeps an object with objObjCode "A1"
                            // and drops one whose objObjCode is null.
                            if (item.objObjCode != null && item.objObjCode == parentObjectCode) {
                                itemsToReturnAfterSearch.add(item)
                            }
                        } else {
                            // test on chips etc when parentcode is not used
                            if (matchObjectFilters(item, objectFilterValues)) {
                                if (query != null) {
                                    // Case-insensitive substring test on the object's toString
                                    // text; a null query accepts every object that passed the
                                    // filters.
                                    if (item.toString().toLowerCase().contains(query.toLowerCase())) {
                                        itemsToReturnAfterSearch.add(item)
                                    }
                                } else {
                                    itemsToReturnAfterSearch.add(item)
                                }
                            }
                        }
                    }
                }
            }
        }

        return itemsToReturnAfterSearch
    }

    /**
     * Passes only when every filter entry matches. Example: filters {obj_brand: "ab",
     * obj_location: "hall"} on an object with brand "ABC" and location "Basement" give a count of
     * 1 against 2, so the object fails.
     */
    private fun matchObjectFilters(objectItem: WorkorderObject, objectFilterList: HashMap<String, String>): Boolean {
        val objectConstraintsCount = objectFilterList.size

        var constraintCounter = 0
        for (entry in objectFilterList.entries) {
            run {
                try {
                    // compareObject returns 0 or 1 per entry, so the sum counts the entries that
                    // matched.
                    constraintCounter += compareObject(entry, objectItem)
                } catch (e: Exception) {
                    // a filter that cannot be compared does not count as a match
                }
            }
        }
        // An empty filter map gives 0 == 0, so every object passes.
        return objectConstraintsCount == constraintCounter
    }

    /**
     * Returns 1 when the object field named by entry.key contains entry.value, ignoring case, and
     * 0 otherwise. Keys are the column-style names in the checks below.
     */
    private fun compareObject(entry: Map.Entry<String, String>, item: WorkorderObject): Int {
        // Each !! throws when the field is null; matchObjectFilters catches that, so a null field
        // counts as no match.
        if (entry.key == "obj_code")
            if (item.objCode!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_description")
            if (item.objDescription!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1

        if (entry.key == "obj_type")
            if (item.objType!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_model")
            if (item.objModel!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_brand")
            if (item.objBrand!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1

        if (entry.key == "obj_serialnumber")
            if (item.objSerialnumber!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1

        if (entry.key == "obj_created")
            if (item.objCreated!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1

        if (entry.key == "obj_modified")
            if (item.objModified!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_date_installation")
            if (item.objDateInstallation!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_date_last_inspection")
            if (item.objDateLastInspection!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_date_warranty_expires")
            if (item.objDateWarrantyExpires!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_floor_level")
            if (item.objFloorLevel!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_location")
            if (item.objLocation!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_price")
            if (item.objPrice!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1

        if (entry.key == "obj_type")
            if (item.objType!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_1")
            if (item.objFreefield1!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_2")
            if (item.objFreefield2!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_3")
            if (item.objFreefield3!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_4")
            if (item.objFreefield4!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_5")
            if (item.objFreefield5!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_6")
            if (item.objFreefield6!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_7")
            if (item.objFreefield7!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_8")
            if (item.objFreefield8!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_9")
            if (item.objFreefield9!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_10")
            if (item.objFreefield10!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_11")
            if (item.objFreefield11!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_12")
            if (item.objFreefield12!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_13")
            if (item.objFreefield13!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_14")
            if (item.objFreefield14!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_15")
            if (item.objFreefield15!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_16")
            if (item.objFreefield16!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_17")
            if (item.objFreefield17!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_18")
            if (item.objFreefield18!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_19")
            if (item.objFreefield19!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1
        if (entry.key == "obj_freefield_20")
            if (item.objFreefield20!!.toLowerCase().contains(entry.value.toLowerCase()))
                return 1

        // Reached for an unrecognised key or a field that doesn't contain the value, and a single
        // 0 makes matchObjectFilters reject the object.
        return 0
    }







    /**
     * Passes this fragment's own arguments on, so the overview gets the same selected client and
     * item.
     */
    private fun goBackToOverview() {
        var backToOverviewFragment = ClientDetailsObjectsOverviewFragment()
        backToOverviewFragment.arguments = arguments
        // Not added to the back stack, so Back afterwards does not return to this list.
        requireActivity()
                .supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.clientObjectsRootContainer, backToOverviewFragment!!, "findThisFragment")
                .commit()
    }

    /**
     * Returns false in every case.
     */
    override fun onBackPressed(): Boolean {
        return false
    }


}
