/*
 * Shows a searchable list of workorder objects from the local database and hands the tapped one
 * back to the caller or adds it to the current workorder. initObjectList reads the intent extras
 * and calls getExistingObjects, which loads rows through setRawObjects and keeps those matching
 * the debtor numbers and the stored object filters. It then narrows them by the two checkboxes
 * against MainActivity.edit into searchObjects. The text watcher and the end of initObjectList put
 * a copy of that list in an adapter and apply the typed query. A checkbox change reruns the whole
 * chain and queries the database again, and the sync action starts GetObjects only while a network
 * is connected.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar

import com.franmontiel.localechanger.LocaleChanger
import com.google.android.material.textfield.TextInputEditText
import com.cyrebex.R
import com.cyrebex.activities.AddHoursActivity
import com.cyrebex.activities.EditTimesheetHourActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.ObjectSearchListAdapter
import com.cyrebex.asynctasks.GetObjects
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeMenuOnClickListener
import com.cyrebex.interfaces.TotalChangedListener
import com.cyrebex.objects.WorkorderObject

import java.io.Serializable

import org.chalup.microorm.MicroOrm
import org.jetbrains.anko.sdk27.coroutines.onCheckedChange

/**
 * Holds the list state that the loading, filtering and click code share; each rebuild of that
 * state goes through initObjectList.
 */
class ObjectSearchDialog : AppCompatActivity() {
    /**
     * Objects for both the klant and opdrachtgever debtor numbers, set by setRawObjects only when
     * the two differ; when non-empty, getExistingObjects prefers it over rawObjects. Nothing
     * clears it, so a value from an earlier call stays.
     */
    var allObjects: List<WorkorderObject> = emptyList()
    /**
     * Objects for one debtor number, from the customer extra or from MainActivity.edit.klant; it
     * keeps its previous value when a query returns null or is skipped.
     */
    var rawObjects: List<WorkorderObject> = emptyList()
    /**
     * Objects that passed the debtor and filter checks of getExistingObjects, before the checkbox
     * narrowing; the search falls back to it when searchObjects is empty.
     */
    var existingWorkorders: List<WorkorderObject> = emptyList()
    /**
     * Called after an object is added to MainActivity.edit in the fromForm 0 click path, if a
     * listener is set.
     */
    var totalChangedListener: TotalChangedListener? = null
    /**
     * Read from the fromForm extra: 0 adds the tapped object to the current workorder, and any
     * other value returns it as a result; only 1 keeps the workorder checkbox visible.
     */
    var fromForm: Int = 0
    /**
     * For a non-zero fromForm, picks the result intent: timesheet, addHours and documents each get
     * a chosenObj result, and any other value gets the selectedObject result.
     */
    var showFrom: String = ""
    /**
     * Sent back as the objCode extra in the selectedObject result when non-empty.
     */
    var objCode: String = ""
    /**
     * When non-empty, replaces the edit's klant and opdrachtgever numbers in both the database
     * query and the debtor check.
     */
    var customerDebtorNr: String = ""
    /**
     * The list behind the shown adapter; initObjectList either clears and refills it or replaces
     * it with a copy of existingWorkorders.
     */
    var searchObjects : MutableList<WorkorderObject> = mutableListOf()
    /**
     * The two checkbox flags decide how initObjectList narrows existingWorkorders into
     * searchObjects.
     */
    var showOnWorkorderObjects : Boolean = false
    var showSameAddressObjects : Boolean = false
    private var workorderExtraRead = false

    /**
     * initCheckboxes has to run before initObjectList, because building the list reads
     * showSameAddressObjects.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_object_search)
        val toolbar = findViewById<Toolbar>(R.id.materialSelectionToolbar)
        toolbar.inflateMenu(R.menu.menu_objects_overview)
        // The toolbar's own menu handles sync; any other item only shows a toast through
        // showError.
        toolbar.setSafeMenuOnClickListener {
            when (it.itemId) {
                R.id.sync_object -> {
                    syncObjects(true,true)
                }
                else -> showError(it)
            }
        }

        val closeBtn = findViewById<ImageView>(R.id.closeDialogBtn)
        // Finishes without calling setResult, so the caller receives RESULT_CANCELED.
        closeBtn.setOnClickListener {
            KeyboardUtils.hideKeyboard(this)
            finish()
        }

        val input = findViewById<TextInputEditText>(R.id.searchObjectInput)
        // Each keystroke builds a new adapter through objectSearchWatcher.
        input.addTextChangedListener(objectSearchWatcher)
        initCheckboxes()
        initObjectList()
        initCheckboxChangeListeners()
        // Runs after initObjectList, which is where fromForm is read from the intent. Outside
        // fromForm 1 the workorder checkbox is hidden and the filter keeps the caller's value.
        if (fromForm != 1) {
            findViewById<AppCompatCheckBox>(R.id.showObjectsFromWorkorderCheckbox).visibility = View.GONE
        }
    }

    /**
     * Builds a new adapter on every change over a copy of searchObjects, so filtering never alters
     * the list that initObjectList owns. When searchObjects is empty it searches
     * existingWorkorders instead. For example, with both checkboxes on and no object at the edit's
     * address, typing still finds every debtor-matched object.
     */
    var objectSearchWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(arg0: Editable) {
        }

        override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
        }

        override fun onTextChanged(search: CharSequence, arg1: Int, arg2: Int,
                                   arg3: Int) {
            val adapter : ObjectSearchListAdapter
            if (searchObjects.size > 0)
                adapter = ObjectSearchListAdapter(this@ObjectSearchDialog, searchObjects.toMutableList())
            else
                adapter = ObjectSearchListAdapter(this@ObjectSearchDialog, existingWorkorders.toMutableList())
            // Filter.filter works asynchronously and publishes its results to this adapter, which
            // is attached to the list right after.
            adapter.filter.filter(search)

            findViewById<ListView>(R.id.objectList).adapter = adapter
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_objects_overview, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Handles sync from the options menu the same way as the toolbar listener; other items go to
     * the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.sync_object -> {
                syncObjects(true,true)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Wraps the base context with LocaleChanger, so resources and getString use the locale it
     * configures.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /**
     * Takes the address filter's starting state from the checkbox as laid out; the workorder flag
     * comes from the intent in initObjectList instead.
     */
    private fun initCheckboxes() {
        val showSameAdres = findViewById<AppCompatCheckBox>(R.id.showSameAdresCheckbox)
        showSameAddressObjects = showSameAdres.isChecked
    }

    /**
     * Rebuilds everything the list shows: it re-reads the extras, reloads and filters objects from
     * the database, narrows them by the checkboxes, installs the adapter and click handler, and
     * reapplies any typed query. onCreate calls it once and each checkbox change calls it again.
     */
    fun initObjectList() {
        val intent = intent
        if (intent != null) {
            if (intent.extras != null) {
                // fromForm, showFrom, objCode and customer are read again on every call; a missing
                // string extra keeps the current value.
                fromForm = intent.getIntExtra("fromForm", 0)
                val showFromExtra = intent.getStringExtra("showFrom")
                if (showFromExtra != null)
                    showFrom = showFromExtra
                val objCodeExtra = intent.getStringExtra("objCode")
                if (objCodeExtra != null)
                    objCode = objCodeExtra
                val debtorNrExtra = intent.getStringExtra("customer")
                if (debtorNrExtra != null)
                    customerDebtorNr = debtorNrExtra
                // The intent extra is read only on the first call, so unchecking the box keeps
                // the flag off.
                if (!workorderExtraRead) {
                    showOnWorkorderObjects = intent.getBooleanExtra("searchOnWorkorder",false)
                    workorderExtraRead = true
                }
            }
        }
        // getExistingObjects queries the database on each call.
        existingWorkorders = getExistingObjects()
        // Clearing first matters for the branches below that add into searchObjects.
        searchObjects.clear()
        val w = MainActivity.edit
        // There are four cases. Address only keeps objects whose objAdrCode equals edit.adrCode;
        // workorder only keeps objects whose objCode is in edit.workObjects; both keep the
        // intersection; neither keeps everything. Without an edit, every existing object is shown.
        if (w != null) {
            if (showSameAddressObjects && !showOnWorkorderObjects) {
                existingWorkorders.forEach { workorderObject ->
                    Log.d("Object en AdrCode:", workorderObject.objDescription + " --- " + workorderObject.objAdrCode)
                    if (workorderObject.objAdrCode == w.adrCode)
                        searchObjects.add(workorderObject)
                }
            } else {
                if (showOnWorkorderObjects && !showSameAddressObjects) {
                    existingWorkorders.forEach { workorderObject ->
                        if (w.workObjects.contains(workorderObject.objCode))
                            searchObjects.add(workorderObject)
                    }
                } else if (showOnWorkorderObjects && showSameAddressObjects) {
                    // Narrows by workorder first and then by address; for example, workObjects
                    // holding A and B, with only B at edit.adrCode, leaves just B.
                    val objectList = mutableListOf<WorkorderObject>()
                    existingWorkorders.forEach { workorderObject ->
                        if (w.workObjects.contains(workorderObject.objCode))
                            objectList.add(workorderObject)
                    }
                    objectList.forEach { object_ ->
                        if (object_.objAdrCode == w.adrCode)
                            searchObjects.add(object_)
                    }
                } else {
                    searchObjects = existingWorkorders.toMutableList()
                }
            }
        } else {
            searchObjects = existingWorkorders.toMutableList()
        }

        // This adapter wraps searchObjects itself, not a copy.
        val adapter = ObjectSearchListAdapter(this, searchObjects)
        findViewById<ListView>(R.id.objectList)?.adapter = adapter
        // The empty view follows searchObjects only; the typed-query adapter below can still show
        // rows from existingWorkorders while it is visible.
        if (searchObjects.size == 0)
            findViewById<LinearLayout>(R.id.objectsEmptyView).visibility = View.VISIBLE
        else
            findViewById<LinearLayout>(R.id.objectsEmptyView).visibility = View.GONE

        // Reads the tapped item from whichever adapter is installed when the tap happens, so the
        // position matches the filtered rows.
        findViewById<ListView>(R.id.objectList).setOnItemClickListener { _, _, i, _ ->
            val adapterObj = findViewById<ListView>(R.id.objectList).adapter.getItem(i) as WorkorderObject
            if (fromForm == 0) { // Add existing object
                // Only add objects that are not yet in the list
                if (!MainActivity.edit.workObjects.contains(adapterObj.objCode.toString())) {
                    // The objCode string is what identifies the object in edit.workObjects, the
                    // same value initObjectList checks for the workorder filter.
                    MainActivity.edit.workObjects.add(adapterObj.objCode.toString())
                    Toast.makeText(this, getString(R.string.obj_add_success), Toast.LENGTH_SHORT).show()
                    MainActivity.edit.setChanged(true, true, false, applicationContext)
                    totalChangedListener?.onChange()

                    val returnIntent = Intent(this,WorksheetObjectsOverviewFragment::class.java)
                    // This result intent carries no extras; the caller only learns that the result
                    // is RESULT_OK.
                    setResult(Activity.RESULT_OK,returnIntent)
                } else
                    Toast.makeText(this, getString(R.string.object_already_added), Toast.LENGTH_SHORT).show()
            } else if (showFrom != "" && showFrom == "timesheet") {
                // The target class only sets the intent's component; the object travels as the
                // Serializable chosenObj extra.
                val intent = Intent(this, EditTimesheetHourActivity::class.java)
                intent.putExtra("chosenObj", adapterObj as Serializable)
                setResult(Activity.RESULT_OK,intent)
            } else if (showFrom != "" && showFrom == "addHours") {
                val intent = Intent(this, AddHoursActivity::class.java)
                intent.putExtra("chosenObj", adapterObj as Serializable)
                setResult(Activity.RESULT_OK,intent)
            } else if (showFrom != "" && showFrom == "documents") {
                val intent = Intent(this, DocumentsOverviewDialog::class.java)
                intent.putExtra("chosenObj", adapterObj as Serializable)
                setResult(Activity.RESULT_OK,intent)
            } else {
                // The result for any other showFrom value, keyed selectedObject instead of
                // chosenObj.
                val intent = Intent()
                intent.putExtra("selectedObject", adapterObj as Serializable)
                if (objCode != "")
                    intent.putExtra("objCode", objCode)
                setResult(Activity.RESULT_OK, intent)
                KeyboardUtils.hideKeyboard(this)
            }
            // finish runs in every branch; after a duplicate tap no result was set, so the caller
            // receives RESULT_CANCELED.
            KeyboardUtils.hideKeyboard(this)
            finish()
        }

        // Reapplies the typed query after a rebuild, so toggling a checkbox keeps the search; it
        // falls back to existingWorkorders the same way objectSearchWatcher does.
        if (findViewById<TextInputEditText>(R.id.searchObjectInput).text.toString() != "") {
            val adapterFiltered : ObjectSearchListAdapter
            if (searchObjects.size > 0)
                adapterFiltered = ObjectSearchListAdapter(this@ObjectSearchDialog, searchObjects.toMutableList())
            else
                adapterFiltered = ObjectSearchListAdapter(this@ObjectSearchDialog, existingWorkorders.toMutableList())
            adapterFiltered.filter.filter(findViewById<TextInputEditText>(R.id.searchObjectInput).text.toString())


            findViewById<ListView>(R.id.objectList).adapter = adapterFiltered

        }
    }

    /**
     * showDialog is passed as the third argument of GetObjects, and fromClick decides whether
     * checkInternet shows its alert. Without a connection no task starts.
     */
    private fun syncObjects(showDialog: Boolean, fromClick: Boolean) {
        if(checkInternet(fromClick)) {
            if(showDialog) {
                // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing
                // it on the serial default executor.
                GetObjects(this, false, true, this, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                GetObjects(this, false, false, this, true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * Checks the active network's connected state. When there is none and dialog is true, it shows
     * a non-cancelable alert that only its close button dismisses, then returns false.
     */
    private fun checkInternet(dialog : Boolean): Boolean {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo

        if (networkInfo != null && networkInfo.isConnected) {
            return true
        }

        if (dialog) {
            val alert = AlertDialog.Builder(this)
            alert.setMessage(getString(R.string.no_internet_message)).setCancelable(false).setPositiveButton(getString(R.string.main_close)) { dialog, _ ->
                dialog.dismiss()
            }
            val alertDialog: AlertDialog = alert.create()
            alertDialog.show()
        }

        return false
    }

    /**
     * Each toggle stores the new state and rebuilds the list from the database through
     * initObjectList; anko's onCheckedChange runs the handler as a coroutine.
     */
    private fun initCheckboxChangeListeners() {
        val sameAdres = findViewById<AppCompatCheckBox>(R.id.showSameAdresCheckbox)
        sameAdres.onCheckedChange { _, isChecked ->
            showSameAddressObjects = isChecked
            initObjectList()
        }

        val showObjectsFromWorkorder = findViewById<AppCompatCheckBox>(R.id.showObjectsFromWorkorderCheckbox)
        showObjectsFromWorkorder.onCheckedChange { _, isChecked ->
            showOnWorkorderObjects = isChecked
            initObjectList()
        }
    }

    /**
     * With a customer extra, it loads rawObjects for that debtor alone. Otherwise it loads
     * rawObjects for edit.klant's debtor and, when the opdrachtgever's debtor differs, allObjects
     * for both. A null database or a null result leaves the field unchanged.
     */
    fun setRawObjects() {
            val dbhelper = DatabaseHelper.getInstance(this)
            val db = dbhelper?.readableDatabase

            var objects: List<WorkorderObject>?
            if (customerDebtorNr != "") {
                if (db != null) {
                    objects = DatabaseHelper.getObjects(db, MicroOrm(), customerDebtorNr)
                    if (objects != null)
                        rawObjects = objects
                }
            } else {
                if (MainActivity.edit != null && MainActivity.edit.klant != null) {
                    if (MainActivity.edit.klant.debtorno != null) {
                        if (db != null) {
                            objects = DatabaseHelper.getObjects(db, MicroOrm(), MainActivity.edit.klant.debtorno)
                            if (objects != null)
                                rawObjects = objects
                        }
                    }
                }
                if (MainActivity.edit != null && MainActivity.edit.klant != null && MainActivity.edit.opdrachtgever != null) {
                    if (MainActivity.edit.opdrachtgever.debtorno != null) {
                        // Equal numbers, for example klant and opdrachtgever both 100, skip the
                        // combined query and leave allObjects as it was.
                        if (MainActivity.edit.klant.debtorno != MainActivity.edit.opdrachtgever.debtorno) {
                            if (db != null)
                                objects = DatabaseHelper.getObjectsWithCustomer(db, MicroOrm(), MainActivity.edit.klant.debtorno, MainActivity.edit.opdrachtgever.debtorno)
                            else objects = null
                            if (objects != null)
                                allObjects = objects
                        }
                    }
                }
            }
        }

    /**
     * Uses allObjects when it is non-empty and rawObjects otherwise. It checks debtor numbers
     * against the customer extra twice, or against the klant and opdrachtgever numbers, with a
     * null number passed as an empty string.
     */
    private fun getExistingObjects(): List<WorkorderObject> {
        setRawObjects()
        return if (customerDebtorNr != "") {
            if (allObjects.isNotEmpty()) {
                filterObjects(this, allObjects, customerDebtorNr, customerDebtorNr, null)
            } else {
                filterObjects(this, rawObjects, customerDebtorNr, customerDebtorNr, null)
            }
        } else {
            if (allObjects.isNotEmpty()) {
                filterObjects(this, allObjects, MainActivity.edit.klant?.debtorno ?: "", MainActivity.edit.opdrachtgever?.debtorno ?: "", null)
            } else {
                filterObjects(this, rawObjects, MainActivity.edit.klant?.debtorno ?: "", MainActivity.edit.opdrachtgever?.debtorno ?: "", null)
            }
        }
    }

    /**
     * Delegates with no parent object, which selects the stored-filter path of the six-argument
     * version.
     */
    private fun filterObjects(context: Context, rawObjects: List<WorkorderObject>?, customerDebtorNr: String, customerDebtorNrInvoice: String, filter: String?): List<WorkorderObject> {
        return filterObjects(context, rawObjects, customerDebtorNr, customerDebtorNrInvoice, filter, null)
    }

    /**
     * Keeps objects whose objDebiteurNummer equals either debtor number; with 100 and 200, an
     * object of 200 stays and one of 300 or null is dropped. With parentObject set, only objects
     * whose objObjCode equals it are kept and the stored filters are skipped. Otherwise each
     * object must pass matchObjectFilters and, when filter is given, contain it case-insensitively
     * in toString. Objects whose isMaterieel is "1" are excluded in both paths, and a null list
     * gives an empty result.
     */
    private fun filterObjects(context: Context, rawObjects: List<WorkorderObject>?, customerDebtorNr: String, customerDebtorNrInvoice: String, filter: String?, parentObject: String?): List<WorkorderObject> {
        val listObjects = ArrayList<WorkorderObject>()
        // Loaded once per call, not once per object.
        val objectFilters = Helper.getObjectFilterValues(context)

        if (rawObjects != null) {
            for (workorderObject in rawObjects) {
                if (workorderObject.objDebiteurNummer != null &&
                        (workorderObject.objDebiteurNummer == customerDebtorNr ||
                                workorderObject.objDebiteurNummer!! == customerDebtorNrInvoice)) {
                    // Debiteurnummer exists and checks out
                    if (parentObject != null) {
                        if (workorderObject.objObjCode != null &&
                                workorderObject.objObjCode!! == parentObject
                                && workorderObject.isMaterieel != "1")
                            listObjects.add(workorderObject)
                    } else {
                        if (matchObjectFilters(workorderObject, objectFilters)) {
                            if (filter != null) {
                                if (workorderObject.toString().toLowerCase().contains(filter.toLowerCase()) && workorderObject.isMaterieel != "1") {
                                    listObjects.add(workorderObject)
                                }
                            } else {
                                if (workorderObject.isMaterieel != "1")
                                    listObjects.add(workorderObject)
                            }
                        }
                    }
                }
            }
        }
        return listObjects
    }

    /**
     * Each filter entry is tested alone and scores 0 or 1; the object passes only when every entry
     * scores 1, and an empty filter map lets everything pass. An exception, such as a null field
     * reaching !!, counts as 0. For example, obj_brand ab and obj_type x against brand ABC and a
     * null type score 1 of 2, and the object fails.
     */
    private fun matchObjectFilters(workorder: WorkorderObject, filters: HashMap<String,String>): Boolean {
        val filterSize = filters.size
        var totalParameters = 0
        for ((key, value) in filters) {
            try {
                totalParameters += compareObject(mapOf(key to value),workorder)
            } catch (e: Exception) { }
        }
        return filterSize == totalParameters
    }

    /**
     * Returns 1 or 0 for a single-entry map. For obj_adr_code the entry's value is not read: the
     * object passes when it matches edit.adrCode, or when there is no edit, no adrCode or an empty
     * one. Every other key is a case-insensitive substring test of the entry's value in that
     * field, and a key not listed here returns 0.
     */
    private fun compareObject(filterObject: Map<String,String>, obj: WorkorderObject): Int {
        if (filterObject.containsKey("obj_adr_code")) {
            if (MainActivity.edit != null && MainActivity.edit.adrCode != null) {
                // The object's code and edit.adrCode are compared ignoring case.
                if (MainActivity.edit.adrCode.isNotEmpty() &&
                        obj.objAdrCode?.toLowerCase().equals(MainActivity.edit.adrCode, ignoreCase = true)) {
                    return 1
                }
            }
            // Reached after no address match; it passes only when there is no address to compare
            // against.
            return if (MainActivity.edit != null && MainActivity.edit.adrCode != null) {
                if (MainActivity.edit.adrCode.isEmpty()) {
                    1
                } else 0
            } else 1
        } else {
            // A null field throws at !!, which matchObjectFilters counts as no match.
            if (filterObject.containsKey("obj_code") && obj.objCode?.toLowerCase()!!.contains(filterObject.getValue("obj_code").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_description") && obj.objDescription?.toLowerCase()!!.contains(filterObject.getValue("obj_description").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_type") && obj.objType?.toLowerCase()!!.contains(filterObject.getValue("obj_type").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_model") && obj.objModel?.toLowerCase()!!.contains(filterObject.getValue("obj_model").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_brand") && obj.objBrand?.toLowerCase()!!.contains(filterObject.getValue("obj_brand").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_serialnumber") && obj.objSerialnumber?.toLowerCase()!!.contains(filterObject.getValue("obj_serialnumber").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_created") && obj.objCreated?.toLowerCase()!!.contains(filterObject.getValue("obj_created").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_modified") && obj.objModified?.toLowerCase()!!.contains(filterObject.getValue("obj_modified").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_date_installation") && obj.objDateInstallation?.toLowerCase()!!.contains(filterObject.getValue("obj_date_installation").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_date_last_inspection") && obj.objDateLastInspection?.toLowerCase()!!.contains(filterObject.getValue("obj_date_last_inspection").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_date_warranty_expires") && obj.objDateWarrantyExpires?.toLowerCase()!!.contains(filterObject.getValue("obj_date_warranty_expires").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_floor_level") && obj.objFloorLevel?.toLowerCase()!!.contains(filterObject.getValue("obj_floor_level").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_location") && obj.objLocation?.toLowerCase()!!.contains(filterObject.getValue("obj_location").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_price") && obj.objPrice?.toLowerCase()!!.contains(filterObject.getValue("obj_price").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_type") && obj.objType?.toLowerCase()!!.contains(filterObject.getValue("obj_type").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_1") && obj.objFreefield1?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_1").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_2") && obj.objFreefield2?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_2").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_3") && obj.objFreefield3?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_3").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_4") && obj.objFreefield4?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_4").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_5") && obj.objFreefield5?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_5").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_6") && obj.objFreefield6?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_6").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_7") && obj.objFreefield7?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_7").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_8") && obj.objFreefield8?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_8").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_9") && obj.objFreefield9?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_9").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_10") && obj.objFreefield10?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_10").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_11") && obj.objFreefield11?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_11").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_12") && obj.objFreefield12?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_12").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_13") && obj.objFreefield13?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_13").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_14") && obj.objFreefield14?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_14").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_15") && obj.objFreefield15?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_15").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_16") && obj.objFreefield16?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_16").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_17") && obj.objFreefield17?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_17").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_18") && obj.objFreefield18?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_18").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_19") && obj.objFreefield19?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_19").toLowerCase())) {
                return 1
            }
            if (filterObject.containsKey("obj_freefield_20") && obj.objFreefield20?.toLowerCase()!!.contains(filterObject.getValue("obj_freefield_20").toLowerCase())) {
                return 1
            }
            return 0
        }
    }

    /**
     * Reports an unhandled toolbar item in a long toast and returns true, marking it handled.
     */
    private fun showError(item: MenuItem): Boolean {
        Toast.makeText(this, "Don't know $item", Toast.LENGTH_LONG).show()
        return true
    }
}
