/*
 * Shows a searchable list of work order objects loaded from the database and lets the user pick
 * one. onCreate wires the close button and the search field, then initObjectList loads the list
 * through getExistingObjects, setRawObjects and filterObjects. Each object must pass every
 * configured filter entry in matchObjectFilters and compareObject. The resulting
 * existingWorkorders list is the fixed base that each search keystroke filters again from scratch.
 * A tap either appends the object code to the shared edit's work resources or hands the object
 * back to the caller in a result intent, depending on the fromForm extra, and then closes the
 * screen.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.franmontiel.localechanger.LocaleChanger
import com.google.android.material.textfield.TextInputEditText
import com.cyrebex.R
import com.cyrebex.activities.MainActivity.edit
import com.cyrebex.adapters.ObjectSearchListAdapter
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.interfaces.TotalChangedListener
import com.cyrebex.objects.WorkorderObject

import java.util.Locale

import org.chalup.microorm.MicroOrm

/**
 * Activity shown as a dialog. It reads from and writes to the shared edit imported from
 * MainActivity, so that object must be set up before this screen opens for the customer lookup and
 * resource adding to work.
 */
class MaterieelSearchDialog : AppCompatActivity() {

    /**
     * Objects that passed the configured filters at startup. Every search builds a fresh adapter
     * from this list, so typing never narrows an already narrowed result. It stays empty when
     * loading returned null.
     */
    var existingWorkorders = listOf<WorkorderObject>()
    /**
     * All objects read from the database before any filtering. It stays null when there is no
     * edit, no customer or no database.
     */
    var rawObjects: List<WorkorderObject>? = null
    /**
     * Copied from the "fromForm" intent extra. 0 means the picked object's code is added to
     * edit.workResources; any other value means the object is returned to the caller instead.
     */
    var fromForm = 0
    /**
     * Notified after a resource is added in the fromForm == 0 branch, if a listener has been
     * assigned.
     */
    var totalChangedListener: TotalChangedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_materieel_search)
        // Hiding the keyboard before finishing keeps the soft keyboard from staying open after the
        // dialog closes.
        this.findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener {
            KeyboardUtils.hideKeyboard(this)
            this.finish()
        }
        // objectSearchWatcher is a property initializer, so it already holds its value when
        // onCreate runs, even though it is declared further down.
        this.findViewById<TextInputEditText>(R.id.searchMaterieelInput).addTextChangedListener(
            objectSearchWatcher
        )
        initObjectList()
    }

    /**
     * Wraps the base context so the screen uses the locale chosen through LocaleChanger rather
     * than the device locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /**
     * Loads the list, shows the empty view when nothing passed the filters, and installs the tap
     * handler.
     */
    private fun initObjectList() {
        if (this.intent != null) {
            fromForm = this.intent.getIntExtra("fromForm", 0)
        }

        // getExistingObjects returns null when no objects could be read. In that case
        // existingWorkorders keeps its initial empty list, and the empty view is shown below.
        val objects = getExistingObjects()
        if (objects != null) {
            existingWorkorders = objects

        }


        // The adapter receives a mutable copy, so the adapter's own filtering cannot change
        // existingWorkorders.
        val materieelAdapter = ObjectSearchListAdapter(this, existingWorkorders.toMutableList())
        this.findViewById<ListView>(R.id.materieelList)?.adapter = materieelAdapter

        // The empty view is only evaluated here, once, against the unfiltered list.
        if (materieelAdapter.workOrderObjects.size == 0) {
            showEmptyView()
        }

        // The item is read from whatever adapter is installed at tap time, not from
        // materieelAdapter. The search watcher swaps adapters, so position i refers to the
        // filtered list the user actually sees.
        this.findViewById<ListView>(R.id.materieelList).setOnItemClickListener { _, _, i, _ ->
            val workorder =
                this.findViewById<ListView>(R.id.materieelList).adapter.getItem(i) as WorkorderObject

            // 0 -> selected resource is not from a certain worksheet form
            if (fromForm == 0) {
                // Only the object code string is stored in the shared edit, not the object itself.
                @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS") edit.workResources.add(
                    workorder.objCode.toString()
                )
                Toast.makeText(this, getString(R.string.resource_is_added), Toast.LENGTH_SHORT)
                    .show()
                // Marks the shared edit as changed, so the addition is picked up by the code that
                // handles edit changes.
                edit.setChanged(true, true, false, this.applicationContext)
                totalChangedListener?.onChange()

                // The result carries no extras; the caller only learns that a resource was added.
                setResult(Activity.RESULT_OK, Intent(this, WorksheetMaterieelOverviewFragment::class.java))
            }else {
                // selected resource is from a form, we have to add a returnintent
                val returnIntent = Intent()
                // The whole selected object travels back to the caller under the "selectedObject"
                // key.
                returnIntent.putExtra("selectedObject", workorder)
                setResult(Activity.RESULT_OK, returnIntent)

                KeyboardUtils.hideKeyboard(this)
                this.finish()

            }

            // Runs after both branches, so every tap closes the dialog.
            KeyboardUtils.hideKeyboard(this)
            this.finish()
        }

    }

    /**
     * On each keystroke, replaces the list adapter with a new one built from the full
     * existingWorkorders list and filtered by the current text.
     */
    var objectSearchWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
            val adapterFiltered =
                ObjectSearchListAdapter(
                    this@MaterieelSearchDialog,
                    existingWorkorders.toMutableList()
                )
            // Filtering is done by ObjectSearchListAdapter's own filter, not by filterObjects in
            // this class.
            adapterFiltered.filter.filter(s)
            this@MaterieelSearchDialog.findViewById<ListView>(R.id.materieelList).adapter =
                adapterFiltered
        }

        override fun afterTextChanged(editable: Editable) {}
    }

    /**
     * setRawObjects must run first, because the null check below reads the rawObjects it fills.
     * When rawObjects is null the && short-circuits, so edit.klant is never read in that case.
     */
    private fun getExistingObjects(): List<WorkorderObject>? {
        setRawObjects()
        // Passing null as the text filter means that only the configured object filters decide
        // which objects are kept.
        return if (applicationContext != null && rawObjects != null) filterObjects(
            applicationContext,
            rawObjects!!,
            edit.klant.debtorno,
            edit.klant.debtorno,
            null
        ) else null
    }

    /**
     * Loads every object through DatabaseHelper.getMaterieel with a new MicroOrm instance and
     * stores the result in rawObjects.
     */
    fun setRawObjects() {
        val dbh = DatabaseHelper.getInstance(this.applicationContext)
        val db: SQLiteDatabase? = dbh?.readableDatabase

        // Without an edit or a customer, rawObjects is left untouched; on the first call that
        // means null, which makes getExistingObjects return null.
        if (edit != null && edit.klant != null) {
            rawObjects = if (db != null) DatabaseHelper.getMaterieel(
                db,
                MicroOrm()
            ) else null
        }
    }

    fun showEmptyView() {
        this.findViewById<LinearLayout>(R.id.materieelEmptyView).visibility =
            View.VISIBLE
    }

    /**
     * Keeps the objects that pass all configured filters and, when filter is not null, whose
     * toString contains the filter text, ignoring case. Example: filter "ABC" keeps an object
     * whose toString is "Pump abc-1". An empty filter keeps all of them, and a null rawObjects
     * list gives an empty result.
     */
    private fun filterObjects(
        context: Context,
        rawObjects: List<WorkorderObject>?,
        customerDebtorNr: String,
        customerDebtorNrInvoice: String,
        filter: String?,
        parentObject: String? = null
    ): List<WorkorderObject> {
        val filteredObjects: MutableList<WorkorderObject> = ArrayList()
        // The filter map is read once per call and shared by every object in the loop.
        val objectFilterValues = Helper.getObjectFilterValues(context)
        if (rawObjects != null) {
            for (obj in rawObjects) {
                val isValid = matchObjectFilters(obj, objectFilterValues)

                if (isValid) {
                    if (filter != null) {
                        // Both sides are lowercased with the default locale, so the match ignores
                        // case in that locale.
                        if (obj.toString().lowercase(Locale.getDefault()).contains(
                                filter.lowercase(
                                    Locale.getDefault()
                                )
                            )
                        ) {
                            filteredObjects.add(obj)
                        }
                    } else {
                        filteredObjects.add(obj)
                    }
                }
            }
        }
        return filteredObjects
    }

    /**
     * Returns true only when the number of passing entries equals the map size. Example: with 3
     * entries of which 2 pass, 2 != 3 and the object is rejected. An empty map gives 0 == 0, so
     * every object passes.
     */
    private fun matchObjectFilters(
        obj: WorkorderObject,
        objectFilterValues: HashMap<String, String>
    ): Boolean {
        var isValid = false
        var isValidCnt = 0

        // if the user is filtering, every filter has to be passed to add the object.
        for (entry in objectFilterValues.entries) {
            // An exception while comparing adds nothing to the count, so that entry counts as
            // failed and the object is rejected.
            try {
                isValidCnt += compareObject(entry, obj)
            } catch (e: Exception) {
            }
        }
        if (isValidCnt == objectFilterValues.size) {
            isValid = true
        }
        return isValid
    }


    /**
     * Scores one filter entry against one object: 1 for a pass, 0 for a fail. The entry key
     * chooses the field, and the match is a case-insensitive substring test of that field against
     * the entry value. Example: key "obj_brand" with value "bos" passes for brand "Bosch".
     */
    private fun compareObject(
        entry: MutableMap.MutableEntry<String, String>,
        obj: WorkorderObject
    ): Int {
        return when {
            // Scores 1 when the object address code equals the edit's address code, ignoring case,
            // or when the edit has no address code at all, so a missing or empty code never
            // excludes an object.
            entry.key == "obj_adr_code" -> {
                // filter on adr of the customer if necessary
                if ((edit != null && edit.adrCode != null && edit.adrCode.isNotEmpty() && obj.objAdrCode.lowercase(
                        Locale.getDefault()
                    ).equals(edit.adrCode, ignoreCase = true)) || (edit == null || edit.adrCode == null || edit.adrCode.isEmpty())
                ) {
                    1
                } else {
                    0
                }
            }
            // The substring test means a partial value passes. For example, value "12" passes for
            // code "A123".
            entry.key == "obj_code" -> {
                if (obj.objCode.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_description" -> {
                if (obj.objDescription.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_type" -> {
                if (obj.objType.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_model" -> {
                if (obj.objModel.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_brand" -> {
                if (obj.objBrand.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_serialnumber" -> {
                if (obj.objSerialnumber.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_created" -> {
                if (obj.objCreated.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_modified" -> {
                if (obj.objModified.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_date_installation" -> {
                if (obj.objDateInstallation.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_date_last_inspection" -> {
                if (obj.objDateLastInspection.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_date_warranty_expires" -> {
                if (obj.objDateWarrantyExpires.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_floor_level" -> {
                if (obj.objFloorLevel.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_location" -> {
                if (obj.objLocation.lowercase(Locale.getDefault())
                        .contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_price" -> {
                if (obj.objPrice.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_type" -> {
                if (obj.objType.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_1" -> {
                if (obj.objFreefield1.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_2" -> {
                if (obj.objFreefield2.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_3" -> {
                if (obj.objFreefield3.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_4" -> {
                if (obj.objFreefield4.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_5" -> {
                if (obj.objFreefield5.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_6" -> {
                if (obj.objFreefield6.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_7" -> {
                if (obj.objFreefield7.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_8" -> {
                if (obj.objFreefield8.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_9" -> {
                if (obj.objFreefield9.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_10" -> {
                if (obj.objFreefield10.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_11" -> {
                if (obj.objFreefield11.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_12" -> {
                if (obj.objFreefield12.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_13" -> {
                if (obj.objFreefield13.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_14" -> {
                if (obj.objFreefield14.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_15" -> {
                if (obj.objFreefield15.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_16" -> {
                if (obj.objFreefield16.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_17" -> {
                if (obj.objFreefield17.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_18" -> {
                if (obj.objFreefield18.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_19" -> {
                if (obj.objFreefield19.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            entry.key == "obj_freefield_20" -> {
                if (obj.objFreefield20.lowercase(
                        Locale.getDefault()
                    ).contains(entry.value.lowercase(Locale.getDefault()))
                ) 1 else 0
            }
            else -> {
                // Any key not listed above scores 0. Since matchObjectFilters needs every entry to
                // pass, one such key in the filter map rejects every object.
                0
            }
        }
    }


}
