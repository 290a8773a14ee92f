/*
 * Shows the objects of the customer passed under "selectedClient", opens a detail fragment when
 * one is tapped, and starts a sync from a button. When the view is created, initObjectList reads
 * the customer. getExistingObjects then calls setRawObjects to load that debtor's rows from the
 * database and runs filterObjects over them, which applies the stored filter settings through
 * matchObjectFilters and compareObject. The result becomes searchObjects, the list behind the
 * adapter. The sync runs the GetObjects task with this fragment, and refreshObjects repeats the
 * whole load, so every step that touches the view needs the view to exist.
 */
package com.cyrebex.fragments

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.ObjectSearchListAdapter
import com.cyrebex.asynctasks.GetObjects
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.WorkorderObject
import org.chalup.microorm.MicroOrm

class ClientDetailsObjectsListFragment : Fragment() {
    /**
     * Set only in initObjectList; while it is null, setRawObjects loads nothing and
     * getExistingObjects returns null.
     */
    private var customer: CustomerClient? = null

    /**
     * The filtered result of the most recent initObjectList call.
     */
    var existingWorkorders = listOf<WorkorderObject>()
    /**
     * Unfiltered database rows for the customer's debtor number; it keeps its previous value when
     * the query or the database comes back null.
     */
    var rawObjects = listOf<WorkorderObject>()
    /**
     * Never assigned in this class; when it is not empty, getExistingObjects filters it instead of
     * rawObjects.
     */
    var allObjects = listOf<WorkorderObject>()

    /**
     * The list handed to the adapter; each initObjectList call points it at a new copy.
     */
    var searchObjects = mutableListOf<WorkorderObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_details_objects, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called here rather than in onCreate because initObjectList uses requireView, which
        // throws before the view exists.
        initObjectList()

        // Both flags are true, so a tap with no connection shows the no-internet dialog.
        requireView().findViewById<FloatingActionButton>(R.id.objectClientSync).setSafeOnClickListener {
            syncObjects(true, true)
        }
    }

    private fun initObjectList() {
        // Throws if the fragment was created without a "selectedClient" argument or with a value
        // of another type.
        customer = arguments!!.getSerializable("selectedClient") as CustomerClient
        // customer was just set to a non-null value, so getExistingObjects takes its let branch
        // and returns a list, and the !! does not fail here.
        existingWorkorders = getExistingObjects()!!

        // clear empties the old list object; the field is then pointed at a separate copy, so
        // later changes to searchObjects do not reach existingWorkorders.
        searchObjects.clear()
        searchObjects = existingWorkorders.toMutableList()

        // A new adapter is built on every call, so refreshObjects replaces the displayed list
        // instead of updating it in place.
        val adapter = ObjectSearchListAdapter(requireContext(), searchObjects)
        requireView().findViewById<ListView>(R.id.clientObjectsList)?.adapter = adapter

        // Both the tapped object and the customer are passed on, so the overview fragment has the
        // same customer context; the list is replaced inside clientObjectsRootContainer and the
        // transaction goes on the back stack, so Back returns to this list.
        requireView().findViewById<ListView>(R.id.clientObjectsList).setOnItemClickListener { _, _, position, _ ->
            val item = requireView().findViewById<ListView>(R.id.clientObjectsList).adapter.getItem(position) as WorkorderObject

            val args = Bundle()
            args.putSerializable("selectedItem", item)
            args.putSerializable("selectedClient", customer)

            val fragment = ClientDetailsObjectsOverviewFragment()
            fragment.arguments = args
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.clientObjectsRootContainer, fragment, "findThisFragment").addToBackStack(null).commit()
        }
    }

    /**
     * Queries the database singleton for this customer's objects; both branches run the same
     * getObjects call with the debtor number, and the second only adds a null check first.
     */
    fun setRawObjects() {
        val dbHelper = DatabaseHelper.getInstance(context)
        var objectsDB: SQLiteDatabase? = dbHelper?.readableDatabase

        customer?.let { customer ->
            if (customer.debtorno != "") {
                objectsDB?.let { objectsDB ->
                    DatabaseHelper.getObjects(objectsDB, MicroOrm(), customer.debtorno)?.let { objects ->
                        rawObjects = objects
                    }
                }
            }
            else {
                customer.debtorno?.let { debtorno ->
                    objectsDB?.let { objectsDB ->
                        DatabaseHelper.getObjects(objectsDB, MicroOrm(), debtorno)?.let { objects ->
                            rawObjects = objects
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes rawObjects and then filters them. With a customer debtor number, that number is
     * both match value and invoice value; otherwise the client and principal numbers of
     * MainActivity.edit are used, so an object of either one is kept. The text filter and
     * parentObject stay null, so only the stored filter settings apply. Returns null only when
     * customer is null.
     */
    private fun getExistingObjects(): MutableList<WorkorderObject>? {
        setRawObjects()

        customer?.let { customer ->
            return if (customer.debtorno != "") {
                if (allObjects.isNotEmpty())
                    filterObjects(requireContext(), allObjects, customer.debtorno, customer.debtorno, null)
                else
                    filterObjects(requireContext(), rawObjects, customer.debtorno, customer.debtorno, null)
            } else {
                if (allObjects.isNotEmpty())
                    filterObjects(requireContext(), allObjects, MainActivity.edit.klant.debtorno, MainActivity.edit.opdrachtgever.debtorno, null)
                else
                    filterObjects(requireContext(), rawObjects, MainActivity.edit.klant.debtorno, MainActivity.edit.opdrachtgever.debtorno, null)
            }
        }
        return null
    }

    /**
     * Keeps an object only when objDebiteurNummer is non-null and equals one of the two numbers,
     * and isMaterieel is not "1". With numbers "100" and "200", an object with "200" goes on to
     * the next checks and one with "300" is dropped. With parentObject, only objects whose
     * objObjCode equals it are kept and the stored settings are skipped; without it, the object
     * must pass matchObjectFilters and, if filter is given, its toString must contain filter,
     * ignoring case.
     */
    private fun filterObjects(context: Context, rawObjects: List<WorkorderObject>?, customerDebtorNr: String, customerDebtorNrInvoice: String, filter: String?, parentObject: String? = null): MutableList<WorkorderObject> {
        val existingObjects: MutableList<WorkorderObject> = mutableListOf()

        // Read once per call and reused for every object.
        val objectFilterSettings = Helper.getObjectFilterValues(context)

        rawObjects?.forEach {
            if (it.objDebiteurNummer != null && (it.objDebiteurNummer == customerDebtorNr || it.objDebiteurNummer == customerDebtorNrInvoice)) {
                parentObject?.let { parentObject ->
                    if (it.objObjCode != null && it.objObjCode == parentObject) {
                        if (it.isMaterieel != "1") {
                            existingObjects.add(it)
                        }
                    }
                }
                ?:  run {
                    // Runs only when parentObject is null, because the let block above yields Unit
                    // rather than null.
                    if (matchObjectFilters(it, objectFilterSettings)) {
                        filter?.let { filter ->
                            if (it.toString().lowercase().contains(filter.lowercase())) {
                                if (it.isMaterieel != "1") {
                                    existingObjects.add(it)
                                }
                            }
                        } ?: run {
                            if (it.isMaterieel != "1") {
                                existingObjects.add(it)
                            }
                        }
                    }
                }
            }
        }
        return existingObjects
    }

    // An object only passes when every configured filter matches it
    private fun matchObjectFilters(workorderObject: WorkorderObject, objectFilterSettings: HashMap<String, String?>): Boolean {
        // Counts the settings that compareObject reports as matched; the object passes only if the
        // count equals the number of settings. For example, 3 settings with 2 matches gives false,
        // and an empty settings map gives 0 == 0, so every object passes.
        var foundItems = 0

        val objfilterSize = objectFilterSettings.size

        for (objectFilterSetting in objectFilterSettings) {
            // An exception from compareObject, such as the !! on a setting whose value is null, is
            // swallowed; that setting adds 0, so the object fails.
            try {
                foundItems += compareObject(objectFilterSetting, workorderObject)
            } catch (_: Exception) {
            }
        }

        if (objfilterSize == foundItems) {
            return true
        }
        return false
    }

    /**
     * Returns 1 when the object satisfies this one setting and 0 otherwise. For "obj_adr_code",
     * the setting's value is not used: the object's objAdrCode is compared with
     * MainActivity.edit.adrCode, and the setting counts as met when edit has no address code.
     * Every other known key is a case-insensitive substring test on the matching field, so
     * obj_brand "ab" matches the brand "XABY". A null field, a failed test or an unknown key
     * returns 0.
     */
    private fun compareObject(objectFilterSetting: MutableMap.MutableEntry<String, String?>, workorderObject: WorkorderObject): Int {
        if (objectFilterSetting.key == "obj_adr_code") {
            // The object's field and the edit's address code are compared ignoring case.
            if (MainActivity.edit != null && MainActivity.edit.adrCode != null && MainActivity.edit.adrCode.isNotEmpty()) {
                if (workorderObject.objAdrCode?.lowercase().equals(MainActivity.edit.adrCode, ignoreCase = true)) {
                    return 1
                }
            } else if (MainActivity.edit == null || MainActivity.edit.adrCode == null || MainActivity.edit.adrCode.isEmpty()) {
                return 1
            }
        } else {
            if (objectFilterSetting.key == "obj_code") {
                // The !! throws when the setting's value is null; matchObjectFilters catches the
                // exception and counts the setting as unmatched.
                if (workorderObject.objCode?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_description") {
                if (workorderObject.objDescription?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_type") {
                if (workorderObject.objType?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_model") {
                if (workorderObject.objModel?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_brand") {
                if (workorderObject.objBrand?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_serialnumber") {
                if (workorderObject.objSerialnumber?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_created") {
                if (workorderObject.objCreated?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_modified") {
                if (workorderObject.objModified?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_date_installation") {
                if (workorderObject.objDateInstallation?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_date_last_inspection") {
                if (workorderObject.objDateLastInspection?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_date_warranty_expires") {
                if (workorderObject.objDateWarrantyExpires?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_floor_level") {
                if (workorderObject.objFloorLevel?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_location") {
                if (workorderObject.objLocation?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_price") {
                if (workorderObject.objPrice?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_type") {
                if (workorderObject.objType?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_1") {
                if (workorderObject.objFreefield1?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_2") {
                if (workorderObject.objFreefield2?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_3") {
                if (workorderObject.objFreefield3?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_4") {
                if (workorderObject.objFreefield4?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_5") {
                if (workorderObject.objFreefield5?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_6") {
                if (workorderObject.objFreefield6?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_7") {
                if (workorderObject.objFreefield7?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_8") {
                if (workorderObject.objFreefield8?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_9") {
                if (workorderObject.objFreefield9?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_10") {
                if (workorderObject.objFreefield10?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_11") {
                if (workorderObject.objFreefield11?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_12") {
                if (workorderObject.objFreefield12?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_13") {
                if (workorderObject.objFreefield13?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_14") {
                if (workorderObject.objFreefield14?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_15") {
                if (workorderObject.objFreefield15?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_16") {
                if (workorderObject.objFreefield16?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_17") {
                if (workorderObject.objFreefield17?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_18") {
                if (workorderObject.objFreefield18?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_19") {
                if (workorderObject.objFreefield19?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }

            if (objectFilterSetting.key == "obj_freefield_20") {
                if (workorderObject.objFreefield20?.lowercase()?.contains(objectFilterSetting.value!!.lowercase()) == true) {
                    return 1
                }
            }
        }
        // Reached when no key matched, or when a known key's field did not contain the value.
        return 0
    }

    /**
     * Repeats the full load, including the database read, the filtering, a new adapter and a new
     * click listener; it needs the view to exist.
     */
    fun refreshObjects() {
        initObjectList()
    }

    /**
     * Returns true when the active network reports itself connected. Otherwise it returns false,
     * and when dialog is set and a context exists it first shows a non-cancelable message with a
     * close button. With no context it returns false and shows no dialog.
     */
    private fun checkInternet(dialog: Boolean): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        connectivityManager?.activeNetworkInfo?.let {
            if (it.isConnected) {
                return true
            }
        }

        if (dialog) {
            context?.let {
                AlertDialog.Builder(it)
                    .setMessage(getString(R.string.no_internet_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.main_close)) { dialog, which -> dialog.dismiss() }
                    .create()
                    .show()
            }
        }
        return false
    }

    /**
     * `fromClick` decides whether a no-internet dialog is shown. `showDialog` is passed on as the
     * task's `showDialog`. Both variants pass this fragment, with `syncOnDebtor` set and
     * the customer's debtor number. The task runs on the thread pool executor, so it does not
     * queue behind other serial `AsyncTask`s.
     */
    private fun syncObjects(showDialog: Boolean, fromClick: Boolean) {
        // Nothing is started while offline; fromClick only decides whether the user is told.
        if (checkInternet(fromClick)) {
            if (showDialog) {
                // The two calls differ only in the third constructor argument, which takes the
                // value of showDialog.
                GetObjects(activity, false, true, this, false, true, customer?.debtorno).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            else {
                GetObjects(activity, false, false, this, false, true, customer?.debtorno).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }
}
