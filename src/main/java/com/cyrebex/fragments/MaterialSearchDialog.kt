/*
 * A dialog-styled activity that lets the user pick one material from the local database and
 * returns it to the caller as an activity result. The list is a cursor adapter fed by raw SQL.
 * Category selection, warehouse selection and the debounced search box each build a new query and
 * swap the new cursor into the same adapter, closing the previous one. The category and warehouse
 * filters are stored through Helper, so they outlive this screen and are read again in onCreate
 * and onResume. Scan results and the add-material screen return through onActivityResult, and any
 * return from AddMaterialsActivity (request code 4) also closes this activity.
 */
package com.cyrebex.fragments

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import com.franmontiel.localechanger.LocaleChanger
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.cyrebex.R
import com.cyrebex.activities.AddMaterialsActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.MaterialenSelecterenAdapter
import com.cyrebex.asynctasks.GetMaterial
import com.cyrebex.asynctasks.GetWarehouseArticle
import com.cyrebex.custom.CustomViewBuilder
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.interfaces.OnCategoriesSelectedListener
import com.cyrebex.layers.SlidingObjects
import com.cyrebex.objects.Material
import com.cyrebex.objects.WorkorderObject

import java.util.Timer
import java.util.TimerTask

import org.chalup.microorm.MicroOrm

/**
 * Implements both listener interfaces so that the category dialog and SelectWarehouseDialog can
 * call back into this activity to requery the list.
 */
class MaterialSearchDialog : AppCompatActivity(), OnCategoriesSelectedListener,
    SelectWarehouseDialog.OnWarehouseSelectedListener {

    /**
     * The cursor most recently handed to the adapter. Every query method replaces it, and the
     * cursor it replaces is closed through the value that swapCursor returns.
     */
    private var materialen_cursor: Cursor? = null
    /**
     * Filled by setRawObjects with the workorder customer's objects. The object-QR branch of
     * onActivityResult falls back to it when its own lookup finds nothing.
     */
    var rawObjects: List<WorkorderObject>? = null
    /**
     * Holds the built Material only between creating it and putting it into the result intent, and
     * is reset to null before finish().
     */
    private var selected_from_materials: Material? = null
    /**
     * Set to true by selectWarehouse and to false by clearWarehouseFilter. It is passed to
     * SelectWarehouseDialog as the "activeFilter" argument.
     */
    var filterActive: Boolean = false
    /**
     * Assigned only in initMaterialList, and only when the query returned a cursor. searchInList,
     * onCategoriesSelected and selectWarehouse all use it, so initMaterialList has to run first;
     * it runs at the end of onCreate, before onResume.
     */
    private lateinit var materialen_list_adapter: MaterialenSelecterenAdapter

    /**
     * Request codes for the scanner intents. They share onActivityResult with the literal codes 1
     * (category dialog) and 4 (add-material screen), so all four values must stay distinct.
     */
    private val SCAN_BARCODE = 400
    private val SCAN_OBJECT_QR = 401
    /**
     * Forwarded to AddMaterialsActivity as the "negative" extra. It keeps its default of true only
     * when the launching intent carries no extras at all.
     */
    private var negativeAllowed: Boolean = true
    /**
     * Holds the last code passed to onWareHouseSelectedListener.
     */
    var selectedWarehouse = ""

    /**
     * Filled by setRawObjects only when the client's debtor number differs from the customer's.
     * getExistingObjects prefers it over rawObjects whenever it is non-empty.
     */
    var allObjects: List<WorkorderObject> = emptyList()


    /**
     * Debounces the search box: each edit cancels the pending search and schedules a new one, so
     * only the last edit in a 500 ms burst runs a query. For example, typing "abc" with 100 ms
     * between keys runs a single search, 500 ms after the "c".
     */
    var material_zoek_watcher: TextWatcher = object : TextWatcher {


        // A java.util.Timer cannot schedule tasks again once it has been cancelled, which is why a
        // fresh Timer is created on every edit.
        private var timer = Timer()
        private val DELAY = 500L

        // do the filter
        override fun afterTextChanged(arg0: Editable) {
            // Drops the search still pending from the previous keystroke.
            timer.cancel()
            timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the Timer's own background thread, while searchInList
                    // touches the adapter and views, so the call is posted to the UI thread. The
                    // Editable passed along is the live text, so the search sees whatever the box
                    // holds when it runs.
                    this@MaterialSearchDialog.runOnUiThread { searchInList(arg0) }
                }
            }, DELAY)
        }

        override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {

        }

        override fun onTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
        }
    }

    /**
     * Sets the layout, starts two background tasks, wires the buttons, rebuilds the category and
     * warehouse banners from the stored filters, then builds the list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_material_search)

        val context: Context = this

        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task and the next one run in
        // parallel instead of queueing on AsyncTask's serial default executor.
        GetWarehouseArticle(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        GetMaterial(this, null, null, null, true, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

        // Closing clears only the stored warehouse filter. The stored category survives and is
        // applied again the next time the dialog opens.
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener {
            Helper.clearSelectedWarehouseCodeFilter(this)
            finish()
        }


        findViewById<TextInputEditText>(R.id.searchMaterialInput).addTextChangedListener(material_zoek_watcher)

        findViewById<AppCompatTextView>(R.id.warehousesBtn).setOnClickListener {
            showWarehouseDialog()
        }

        findViewById<AppCompatTextView>(R.id.materialCategoriesBtn).setOnClickListener {
            showMaterialsCategoriesDialog()
        }


        findViewById<AppCompatImageView>(R.id.materialAddBtn).setSafeOnClickListener {
            showAddNewMaterialsDialog()
        }
        findViewById<FloatingActionButton>(R.id.addNewMaterialFloatingButton).setSafeOnClickListener {
            showAddNewMaterialsDialog()
        }

        findViewById<AppCompatTextView>(R.id.materialScanBarcodeBtn).setSafeOnClickListener {
            openBarcodeScanner(SCAN_BARCODE)
        }
        // Clearing stores a null category, then onCategoriesSelected requeries with that empty
        // selection and the filter bar is hidden.
        findViewById<AppCompatImageView>(R.id.clearFilterBtn).setOnClickListener {
            Helper.setSelectedCategory(this, null)
            onCategoriesSelected()
            findViewById<LinearLayout>(R.id.clearFilterBar).visibility = View.GONE
        }
        // Shows the filter bar for a stored category. If the id no longer resolves to a category
        // in the database, the "unknown" string is used in place of the name.
        if (Helper.getSelectedCategory(context) != null) {
            findViewById<LinearLayout>(R.id.clearFilterBar).visibility = View.VISIBLE
            val catId = Helper.getSelectedCategory(context)
            val category = DatabaseHelper.getCategory(context, catId)
            if (category != null) {
                findViewById<TextView>(R.id.selectedFilterText).text = getString(
                    R.string.selected_material_filter,
                    category.cat_name
                )
            } else {
                findViewById<TextView>(R.id.selectedFilterText).text = getString(
                    R.string.selected_material_filter,
                    getString(R.string.unknown)
                )
            }
        }

        val warehouseCodeFilter = Helper.getSelectedWarehouseCodeFilter(context)
        if (warehouseCodeFilter != null && warehouseCodeFilter == "") {
            val warehouse = DatabaseHelper.getWarehouseById(context, warehouseCodeFilter)
            if (warehouse != null) {
                findViewById<TextView>(R.id.selectedWarehouseTitle).text = warehouse.description
                findViewById<LinearLayoutCompat>(R.id.materialSelectedWarehouse).visibility = View.VISIBLE
            }

        }

        // The warehouse button is shown only when the tablet setting WAREHOUSE_ENABLED is exactly
        // "1". A null value or any other value hides it.
        if (Helper.getTabletSetting(context, "WAREHOUSE_ENABLED") == null || Helper.getTabletSetting(context, "WAREHOUSE_ENABLED") != "1") {
            findViewById<AppCompatTextView>(R.id.warehousesBtn).visibility = View.GONE
        } else {
            findViewById<AppCompatTextView>(R.id.warehousesBtn).visibility = View.VISIBLE
        }

        // Bundle.getBoolean returns false when the "negative" key is missing from a non-null
        // bundle. So an intent with other extras but no "negative" turns negative quantities off.
        val bundle = intent.extras
        if (bundle != null) {
            negativeAllowed = bundle.getBoolean("negative")
        }
        // Runs last so that the adapter and the click handler exist before onResume can call
        // selectWarehouse.
        initMaterialList()
    }

    /**
     * Reapplies a stored warehouse filter every time the activity comes to the front. This runs
     * after onCreate, so the adapter has already been initialised.
     */
    override fun onResume() {
        super.onResume()
        val warehouseCodeFilter = Helper.getSelectedWarehouseCodeFilter(this)
        if (warehouseCodeFilter != "") {
            selectWarehouse(warehouseCodeFilter)
        }
    }

    /**
     * Builds the unfiltered list: the base material query, restricted to the stored category and
     * its subcategories when one is set, grouped by article code. It then creates the adapter and
     * installs the full-column click handler.
     */
    private fun initMaterialList() {
        val context: Context = this
        val database = DatabaseHelper.getInstance(context)?.readableDatabase

        // Any stored value other than the empty string takes the category branch. getAllCategories
        // expands the stored category id into the list that getMaterialQuery filters on.
        var materialen_sql = if (Helper.getSelectedCategory(context) != "") {
            //we're in a category
            val selectedCategories: List<String>? = DatabaseHelper.getAllCategories(
                context,
                Helper.getSelectedCategory(context)
            )
            DatabaseHelper.getMaterialQuery(selectedCategories)
        } else {
            DatabaseHelper.getMaterialQuery(null)
        }

        // Grouping by artikelcode collapses rows that share an article code, so each article
        // appears once in the list.
        materialen_sql += " GROUP BY artikelcode"

        materialen_cursor = database?.rawQuery(materialen_sql, null)

        if (materialen_cursor != null) {
            materialen_list_adapter = MaterialenSelecterenAdapter(
                this,
                materialen_cursor, true, Helper.getSelectedWarehouseCodeFilter(context)
            )
        }


        findViewById<ListView>(R.id.materialList).adapter = materialen_list_adapter

        // Fast scroll is switched on only for lists longer than 30 rows. A 31-row result gets the
        // always-visible scroller; a 30-row result does not.
        if (findViewById<ListView>(R.id.materialList).count > 30) {
            findViewById<ListView>(R.id.materialList).isFastScrollEnabled = true
            findViewById<ListView>(R.id.materialList).isFastScrollAlwaysVisible = true
        }


        // Turns the tapped row into a Material and returns it. The adapter's item is the cursor
        // positioned on that row, so every column read here must be present in the query's result.
        findViewById<ListView>(R.id.materialList).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, i, _ ->
                KeyboardUtils.hideKeyboard(this)

                val c = materialen_list_adapter.getItem(i) as Cursor

                val m = Material()
                m.id = c.getString(c.getColumnIndex("_id"))
                m.artikelcode = c.getString(c.getColumnIndex("artikelcode"))
                m.unit = c.getString(c.getColumnIndex("unit"))
                m.omschrijving = c.getString(c.getColumnIndex("omschrijving"))
                m.stukprijs = c.getString(c.getColumnIndex("stukprijs"))
                m.freeField1 = c.getString(c.getColumnIndex("freefield1"))
                m.freeField2 = c.getString(c.getColumnIndex("freefield2"))
                m.freeField3 = c.getString(c.getColumnIndex("freefield3"))
                m.freeField4 = c.getString(c.getColumnIndex("freefield4"))
                m.freeField5 = c.getString(c.getColumnIndex("freefield5"))
                m.note = c.getString(c.getColumnIndex("note"))
                m.setMaterialVisibilityIndication(c.getString(c.getColumnIndex("visibilityIndication")))
                m.setMaterialsBillableIndication(c.getString(c.getColumnIndex("isBillable")))
                m.setMaterialsNoteIndication(c.getString(c.getColumnIndex("isNote")))
                m.setMaterialOrderIndication(c.getString(c.getColumnIndex("materialOrder")))
                m.isInternal = c.getString(c.getColumnIndex("isInternal"))

                selected_from_materials = m
                Log.d("Geselec materialen:", m.omschrijving)

                // The caller receives the Material under "SelectedMaterial" with RESULT_OK. This
                // handler adds no warehouse extra, unlike the one installed by selectWarehouse.
                val result = Intent()
                result.putExtra("SelectedMaterial", selected_from_materials)
                setResult(Activity.RESULT_OK, result)
                selected_from_materials = null
                finish()
            }
    }

    /**
     * Opens the add-material screen with request code 4. Whatever it returns, onActivityResult
     * then finishes this activity as well.
     */
    private fun showAddNewMaterialsDialog(): Boolean {
        val intent = Intent(this, AddMaterialsActivity::class.java)
        intent.putExtra("negative", negativeAllowed)
        startActivityForResult(intent, 4)
        return true
    }

    /**
     * Wraps the base context with LocaleChanger before super.attachBaseContext, so this activity's
     * resources resolve in the locale the app has configured.
     */
    override fun attachBaseContext(newBase: Context) {
        val context = LocaleChanger.configureBaseContext(newBase)
        super.attachBaseContext(context)
    }

    /**
     * Request code 1. Only a RESULT_OK return triggers the requery and the banner update in
     * onActivityResult.
     */
    private fun showMaterialsCategoriesDialog(): Boolean {
        val i = Intent(this, SelectMaterialCategoriesDialog::class.java)
        i.putExtra("fromNormalWorkorder", true)
        startActivityForResult(i, 1)
        return true
    }

    /**
     * Shows the warehouse picker as a fragment dialog and passes it the current filterActive
     * state. Its choice comes back through onWareHouseSelectedListener or clearWarehouseFilter.
     */
    private fun showWarehouseDialog(): Boolean {
        val fragment =
            SelectWarehouseDialog()
        val args = Bundle()
        args.putBoolean("activeFilter", filterActive)
        fragment.arguments = args
        fragment.show(supportFragmentManager, "SelectWarehouseDialog")
        return true
    }

    /**
     * Rebuilds the list for the current search text. It starts from the base query for the stored
     * category subtree, then adds LIKE conditions for the text and a bound warehouseCode parameter
     * when a warehouse filter is stored. Finally it swaps in the new cursor.
     */
    fun searchInList(searchText: Editable) {
        val context: Context = this
        val database = DatabaseHelper.getInstance(context)?.readableDatabase
        var materialen_sql = ""
        val sqlArgs = ArrayList<String>()

        var groupBy = false

        val catSelected =
            if (Helper.getSelectedCategory(context) != null) Helper.getSelectedCategory(context) else null
        // With no stored category an empty list goes to getMaterialQuery here, whereas
        // initMaterialList passes null in that case.
        val selectedCategories =
            if (catSelected != null) DatabaseHelper.getAllCategories(context, catSelected) else emptyList()

        val warehouseCode = Helper.getSelectedWarehouseCodeFilter(context)

        materialen_sql = DatabaseHelper.getMaterialQuery(selectedCategories)



        // With empty text no LIKE condition is added. If a warehouse is set, the whole query is
        // replaced by the stock join further down.
        if (searchText.isNotEmpty()) {
            val input = searchText.toString()
            var arg = searchText.toString()
            // Input containing a space is split into terms. Each term must match at least one
            // column, and the terms are joined with AND, so every term has to match.
            if (input.contains(" ")) {
                //MULTISEARCH
                val items = arg.split(" ".toRegex())
                var inputsCorrected = emptyList<String>().toTypedArray()

                if (items.isNotEmpty()) {
                    // Walks backwards to drop trailing empty terms. For ["pipe", "", "22", ""],
                    // the first previous() returns "" and the second returns "22", leaving
                    // nextIndex() at 2, so take(3) keeps ["pipe", "", "22"]. Empty terms at the
                    // start or in the middle are kept.
                    val i = items.listIterator(items.size)

                    // Iterate in reverse.
                    var breakOff = false
                    while (i.hasPrevious()) {
                        if (i.previous().isNotEmpty()) {
                            inputsCorrected = items.take(i.nextIndex() + 1).toTypedArray()
                            break
                        }
                        // Reached only when every term is empty, as with the input "  ". The term
                        // array is then cleared and no condition is added.
                        if (!i.hasPrevious()) {
                            breakOff = true
                        }
                    }
                    if (breakOff) {
                        inputsCorrected = emptyList<String>().toTypedArray()
                    }
                }



                for (ii in inputsCorrected.indices) {
                    inputsCorrected[ii] = if (inputsCorrected[ii] == "") {
                        ""
                    } else {
                        inputsCorrected[ii]
                    }
                }

                // A base query ending in "articleCode" has no WHERE clause yet, so one is opened
                // and GROUP BY is forced. Otherwise the base query already has a WHERE clause and
                // the terms are joined with AND.
                if (inputsCorrected.isNotEmpty()) {
                    if (materialen_sql.endsWith("articleCode")) {
                        materialen_sql += " WHERE "
                        groupBy = true
                    } else {
                        materialen_sql += " AND "
                    }
                }
                // An empty middle term produces LIKE '%%', which matches any non-null value in
                // that column.
                for (i in inputsCorrected.indices) {
                    if (inputsCorrected[i] != null) {
                        // Doubling single quotes lets a term such as O'Neil sit inside the quoted
                        // LIKE literal without ending it early.
                        inputsCorrected[i] = inputsCorrected[i].replace("'", "''")
                        // One warehouse parameter is added per term, matching the single ? in each
                        // term's clause. This multi-term clause also matches the unit column,
                        // which the single-term clause below does not.
                        if (warehouseCode != "") {
                            sqlArgs.add(warehouseCode.toString())
                            materialen_sql += "  (warehouseCode = ? AND (omschrijving LIKE '%" +
                                    inputsCorrected[i] +
                                    "%' OR artikelcode LIKE '%" +
                                    inputsCorrected[i] +
                                    "%'  OR freefield1 LIKE '%" +
                                    inputsCorrected[i] +
                                    "%'  OR freefield2 LIKE '%" +
                                    inputsCorrected[i] +
                                    "%'  OR freefield3 LIKE '%" +
                                    inputsCorrected[i] +
                                    "%'  OR freefield4 LIKE '%" +
                                    inputsCorrected[i] +
                                    "%'  OR freefield5 LIKE '%" +
                                    inputsCorrected[i] +
                                    "%'  OR unit LIKE '%" +
                                    inputsCorrected[i] +
                                    "%' )) " +
                                    "AND "
                        } else {
                            materialen_sql += "  (omschrijving LIKE '%" +
                                    inputsCorrected[i] +
                                    "%' OR artikelcode LIKE '%" +
                                    inputsCorrected[i] +
                                    "%'  OR freefield1 LIKE '%" +
                                    inputsCorrected[i] +
                                    "%'  OR freefield2 LIKE '%" +
                                    inputsCorrected[i] +
                                    "%'  OR freefield3 LIKE '%" +
                                    inputsCorrected[i] +
                                    "%'  OR freefield4 LIKE '%" +
                                    inputsCorrected[i] +
                                    "%'  OR freefield5 LIKE '%" +
                                    inputsCorrected[i] +
                                    "%'  OR unit LIKE '%" +
                                    inputsCorrected[i] +
                                    "%' ) " +
                                    "AND "
                        }
                    }
                }
                // Removes the last "AND " left by the loop. "... ) AND " becomes "... ) ", and
                // only a harmless space remains.
                if (materialen_sql.endsWith(" AND ")) materialen_sql =
                    materialen_sql.substring(0, materialen_sql.length - 4)
            } else {
                //NORMAL SEARCH
                arg = arg.replace("'", "''")
                // Single-term search: the whole input is one term, with quotes doubled, and it is
                // joined by WHERE or AND on the same rule as the multi-term case.
                if (materialen_sql.endsWith("articleCode")) {
                    materialen_sql += " WHERE "
                    groupBy = true
                } else {
                    materialen_sql += " AND "
                }
                if (warehouseCode != "") {
                    sqlArgs.add(warehouseCode.toString())
                    materialen_sql += "warehouseCode = ? AND (omschrijving LIKE '%" +
                            arg +
                            "%' OR artikelcode LIKE '%" +
                            arg +
                            "%'  OR freefield1 LIKE '%" +
                            arg +
                            "%'  OR freefield2 LIKE '%" +
                            arg +
                            "%'  OR freefield3 LIKE '%" +
                            arg +
                            "%'  OR freefield4 LIKE '%" +
                            arg +
                            "%'  OR freefield5 LIKE '%" +
                            arg +
                            "%' )"
                } else {
                    materialen_sql += " (omschrijving LIKE '%" +
                            arg +
                            "%' OR artikelcode LIKE '%" +
                            arg +
                            "%'  OR freefield1 LIKE '%" +
                            arg +
                            "%'  OR freefield2 LIKE '%" +
                            arg +
                            "%'  OR freefield3 LIKE '%" +
                            arg +
                            "%'  OR freefield4 LIKE '%" +
                            arg +
                            "%'  OR freefield5 LIKE '%" +
                            arg +
                            "%')"
                }
            }
        } else {
            // Empty text with a warehouse filter replaces the built query entirely. Only stocked
            // rows (currentAmount other than '0.00') in that warehouse are listed, and the
            // category filter does not apply.
            if (warehouseCode != "") {
                sqlArgs.add(warehouseCode.toString())
                materialen_sql =
                    "SELECT * FROM MATERIAAL LEFT JOIN WAREHOUSE_STOCK ON artikelcode = articleCode WHERE ( currentAmount != '0.00' AND warehouseCode = ?)"
            }
        }
        // GROUP BY is added when this method opened the WHERE clause or when no warehouse filter
        // is set. For example, empty text with a warehouse set skips grouping.
        if (groupBy || warehouseCode == "") {
            materialen_sql += " GROUP BY artikelcode"
        }
        // rawQuery takes null for selectionArgs when the SQL has no ? placeholders.
        materialen_cursor = database?.rawQuery(
            materialen_sql,
            if (sqlArgs.isEmpty()) null else sqlArgs.toTypedArray()
        )
        // swapCursor returns the cursor it replaces, which is closed here. The new cursor stays
        // open and belongs to the adapter.
        materialen_list_adapter.swapCursor(materialen_cursor)?.close()
        materialen_list_adapter.notifyDataSetChanged()
    }

    /**
     * Launches the external scanner for requestCode. On API 28 (P) and lower it needs both camera
     * and external-storage write permission; on newer versions it needs only the camera. If a
     * permission is missing it asks for it and launches the scanner from the grant callback. It
     * always returns true.
     */
    private fun openBarcodeScanner(requestCode: Int): Boolean {
        var permission = false
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                permission = true
            }
        } else {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                permission = true
            }
        }

        if (permission) {
            //Start the zxing scanner intent
            val intent = Intent("com.google.zxing.client.android.SCAN")
            try {
                startActivityForResult(intent, requestCode)
            } catch (e: ActivityNotFoundException) {
                ToastHelper.makeText(this, getString(R.string.msg_error)).show()
            }
        } else {
            // Requests the same permission set that was checked above for this API level, so
            // granting it leads straight to the scanner.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                val permissions =
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                Nammu.askForPermission(
                    this,
                    permissions,
                    object : PermissionCallback {
                        override fun permissionGranted() {
                            //Start the zxing scanner intent
                            val intent = Intent("com.google.zxing.client.android.SCAN")
                            try {
                                startActivityForResult(intent, requestCode)
                            } catch (e: ActivityNotFoundException) {
                                ToastHelper.makeText(this@MaterialSearchDialog, getString(R.string.msg_error)).show()
                            }
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(
                                this@MaterialSearchDialog,
                                (getString(R.string.camera_permission_refused))
                            ).show()
                        }
                    }
                )
            } else {
                val permissions = arrayOf(Manifest.permission.CAMERA)
                Nammu.askForPermission(
                    this,
                    permissions,
                    object : PermissionCallback {
                        override fun permissionGranted() {
                            //Start the zxing scanner intent
                            val intent = Intent("com.google.zxing.client.android.SCAN")
                            try {
                                startActivityForResult(intent, requestCode)
                            } catch (e: ActivityNotFoundException) {
                                ToastHelper.makeText(this@MaterialSearchDialog, getString(R.string.msg_error)).show()
                            }
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(
                                this@MaterialSearchDialog,
                                (getString(R.string.camera_permission_refused))
                            ).show()
                        }
                    }
                )
            }
        }
        return true
    }

    /**
     * Asks for camera and storage permission on every API level, without checking first, and
     * launches the scanner only from the grant callback. It always returns true.
     */
    private fun openQrScanner(requestCode: Int): Boolean {
        val permissions =
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Nammu.askForPermission(
            this,
            permissions,
            object : PermissionCallback {
                override fun permissionGranted() {
                    //Start the zxing scanner intent
                    val intent = Intent("com.google.zxing.client.android.SCAN")
                    try {
                        startActivityForResult(intent, requestCode)
                    } catch (e: ActivityNotFoundException) {
                        ToastHelper.makeText(this@MaterialSearchDialog, getString(R.string.msg_error)).show()
                    }
                }

                // On refusal the toast uses CustomViewBuilder.activity as its context, not this
                // activity.
                override fun permissionRefused() {
                    ToastHelper.makeText(
                        CustomViewBuilder.activity as Context,
                        (getString(R.string.camera_permission_refused))
                    ).show()
                }
            }
        )
        return true
    }

    /**
     * Reads the static workorder in MainActivity.edit. rawObjects gets the objects for the
     * customer's debtor number. allObjects gets the objects for the customer and client together,
     * but only when their debtor numbers differ. A null query result leaves the previous value in
     * place.
     */
    private fun setRawObjects() {
        val helper = DatabaseHelper.getInstance(this)
        val database = helper?.readableDatabase
        if (MainActivity.edit != null && MainActivity.edit.klant != null) {
            val debtorno: String? = MainActivity.edit.klant.debtorno
            var objectsWithCustomer: List<WorkorderObject>? = null
            if (debtorno != null && database != null) {
                objectsWithCustomer = DatabaseHelper.getObjects(database, MicroOrm(), debtorno)
                if (objectsWithCustomer != null) {
                    rawObjects = objectsWithCustomer
                }
            }
        }
        if (MainActivity.edit != null && MainActivity.edit.klant != null && MainActivity.edit.opdrachtgever != null) {
            val opdrachtgeverDebtorno: String? = MainActivity.edit.opdrachtgever.debtorno
            if (opdrachtgeverDebtorno != null) {
                if (MainActivity.edit.klant.debtorno != opdrachtgeverDebtorno) {
                    var objectsWithCustomer: List<WorkorderObject>? = null

                    if (database != null) {
                        objectsWithCustomer = DatabaseHelper.getObjectsWithCustomer(
                            database,
                            MicroOrm(),
                            MainActivity.edit.klant.debtorno,
                            opdrachtgeverDebtorno
                        )
                    }

                    if (objectsWithCustomer != null) {
                        allObjects = objectsWithCustomer
                    }
                }
            }
        }
    }

      /**
       * Refreshes both object lists, then filters allObjects when it is non-empty and rawObjects
       * otherwise. MainActivity.edit, with both its customer (klant) and client (opdrachtgever),
       * must be non-null, because their debtor numbers are read directly.
       */
      private fun getExistingObjects(): List<WorkorderObject> {

        //per filter all objects against customers/suppliers in workorder
        setRawObjects()

        if (allObjects.isEmpty()) {
            return SlidingObjects.filterObjects(
                this,
                rawObjects,
                MainActivity.edit.klant.debtorno,
                MainActivity.edit.opdrachtgever.debtorno,
                null
            )
        } else {
            return SlidingObjects.filterObjects(
                this,
                allObjects,
                MainActivity.edit.klant.debtorno,
                MainActivity.edit.opdrachtgever.debtorno,
                null
            )
        }

    }


    /**
     * Dispatches on the request code: 4 closes this screen, 1 applies a category choice,
     * SCAN_BARCODE hands the barcode to the add-material screen, and SCAN_OBJECT_QR looks up the
     * scanned object.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


        val context: Context = this
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {

            // Any return from AddMaterialsActivity closes this screen too, whatever its result
            // code. The barcode and QR branches also launch it with code 4, so they end here as
            // well.
            4 -> //4 is from add materials activity
                finish()
            1 -> //this comes from selecting a category
                if (resultCode == Activity.RESULT_OK) {
                    // Requeries for the new category, then shows the same filter banner that
                    // onCreate builds, including the "unknown" fallback.
                    onCategoriesSelected()
                    if (Helper.getSelectedCategory(context) != null) {
                        findViewById<LinearLayout>(R.id.clearFilterBar).visibility = View.VISIBLE
                        val catId = Helper.getSelectedCategory(context)
                        val category = DatabaseHelper.getCategory(context, catId)
                        if (category != null) {
                            findViewById<TextView>(R.id.selectedFilterText).text = getString(
                                R.string.selected_material_filter,
                                category.cat_name
                            )
                        } else {
                            findViewById<TextView>(R.id.selectedFilterText).text = getString(
                                R.string.selected_material_filter,
                                getString(R.string.unknown)
                            )
                        }
                    }
                }
            // When the scanner returns no data intent nothing happens. Otherwise the raw scanned
            // text goes to AddMaterialsActivity as "scanBarcode".
            SCAN_BARCODE -> if (data != null) {
                val contents = data.getStringExtra("SCAN_RESULT")

                val intent = Intent(this, AddMaterialsActivity::class.java)
                intent.putExtra("scanBarcode", contents)
                startActivityForResult(intent, 4)
            }
            // Collects candidate objects for the current workorder. A client with a non-empty
            // debtor number gives the objects shared by customer and client; in every other case
            // only the customer's own objects are used.
            SCAN_OBJECT_QR -> {
                //found object qr
                val helper = DatabaseHelper.getInstance(context)
                val database: SQLiteDatabase? = helper?.readableDatabase

                val objects: MutableList<WorkorderObject> = ArrayList()


                if (MainActivity.edit != null && MainActivity.edit.klant != null) {
                    if (MainActivity.edit.opdrachtgever != null) {
                        if (MainActivity.edit.opdrachtgever.debtorno != "" && MainActivity.edit.opdrachtgever.debtorno != null) {
                            var objectsWithCustomer: List<WorkorderObject>? = null
                            if (database != null) {
                                objectsWithCustomer = DatabaseHelper.getObjectsWithCustomer(
                                    database, MicroOrm(),
                                    MainActivity.edit.klant.debtorno,
                                    MainActivity.edit.opdrachtgever.debtorno
                                )
                            }
                            if (objectsWithCustomer != null) {
                                for (o: WorkorderObject in objectsWithCustomer) {
                                    objects.add(o)
                                    Log.d("OBJECTITEM", o.objCode)
                                }
                            }
                        } else {
                            // This local list shadows the allObjects field, which this branch
                            // leaves untouched.
                            var allObjects: List<WorkorderObject>? = null
                            if (database != null) {
                                allObjects = DatabaseHelper.getObjects(
                                    database, MicroOrm(),
                                    MainActivity.edit.klant.debtorno
                                )
                            }
                            if (allObjects != null) {
                                for (o: WorkorderObject in allObjects) {
                                    objects.add(o)
                                }
                            }
                        }
                    } else {
                        if (database != null) {
                            val allObjects: List<WorkorderObject>? =
                                DatabaseHelper.getObjects(
                                    database, MicroOrm(),
                                    MainActivity.edit.klant.debtorno
                                )
                            if (allObjects != null) {
                                objects.addAll(allObjects)
                            }
                        }
                    }
                }
                if (data != null) {
                    // fall back to the cached objects when none were found for this workorder
                    val searchObjects: List<WorkorderObject>? =
                        if (objects.isEmpty()) rawObjects else objects
                    val contents = data.getStringExtra("SCAN_RESULT")

                    // Stays empty unless the scanned text has one of the recognised shapes. For
                    // the two known URL prefixes, the prefix and parameter name are removed, so
                    // "...qr.php?obj_code=ABC" yields "ABC".
                    var scannedCode = ""

                    if (contents != null) {
                        if (contents.startsWith("https://office.vendor-a.example/qr.php")) {
                            if (contents.contains("obj_serialnumber")) {
                                scannedCode = contents.replace(
                                    "https://office.vendor-a.example/qr.php?obj_serialnumber=",
                                    ""
                                )
                            } else if (contents.contains("obj_code")) {
                                scannedCode = contents.replace(
                                    "https://office.vendor-a.example/qr.php?obj_code=",
                                    ""
                                )
                            }
                        } else if (contents.startsWith("https://office.vendor-b.example/qr.php")) {
                            if (contents.contains("obj_serialnumber")) {
                                scannedCode = contents.replace(
                                    "https://office.vendor-b.example/qr.php?obj_serialnumber=",
                                    ""
                                )
                            } else if (contents.contains("obj_code")) {
                                scannedCode = contents.replace(
                                    "https://office.vendor-b.example/qr.php?obj_code=",
                                    ""
                                )
                            }
                        } else {
                            // For other text containing the code path, the serial number parameter
                            // takes precedence over the code, and everything after the first "="
                            // of that parameter is kept.
                            if (contents.contains("vendor-b.example/qr.php?obj_code=")) {
                                scannedCode = if (contents.contains("obj_serialnumber")) {
                                    contents.substringAfter("obj_serialnumber=", "")
                                } else if (contents.contains("obj_code")) {
                                    contents.substringAfter("obj_code=", "")
                                } else ""
                            }

                        }
                    }

                    // The scanned code may match an object's id, serial number or code. Each match
                    // adds the object's code to the workorder and starts a separate add-material
                    // screen, so two matching objects start two screens.
                    if (searchObjects != null) {
                        var isOk = false
                        for (o: WorkorderObject in searchObjects) {
                            if (o.objId == scannedCode || o.objSerialnumber == scannedCode || o.objCode == scannedCode) {
                                MainActivity.edit.workObjects.add(o.objCode)
                                val intent = Intent(this, AddMaterialsActivity::class.java)
                                intent.putExtra("scanObjectQr", o.objCode)
                                startActivityForResult(intent, 4)
                                isOk = true
                            }
                        }

                        // Shown only when a candidate list exists and none of its objects matched.
                        // A null list produces no message.
                        if (!isOk) {
                            Toast.makeText(context, "Object niet gevonden!", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

        }
    }

    /**
     * Requeries using the stored category subtree, grouped by article code. The current search
     * text and warehouse filter are not reapplied here.
     */
    override fun onCategoriesSelected() {
        val context: Context = this
        val materialen_sql = DatabaseHelper.getMaterialQuery(
            DatabaseHelper.getAllCategories(
                context,
                Helper.getSelectedCategory(context)
            )
        ) + " GROUP BY artikelcode"


        val database = DatabaseHelper.getInstance(context)?.readableDatabase

        materialen_cursor = database?.rawQuery(materialen_sql, null)
        materialen_list_adapter.swapCursor(materialen_cursor)?.close()
    }

    /**
     * initMaterialList rebuilds the adapter and restores the full-column click handler, replacing
     * the one set by selectWarehouse. The stored filter is cleared before searchInList runs, so
     * the current text is searched with no warehouse condition.
     */
    override fun clearWarehouseFilter() {
        initMaterialList()
        Helper.clearSelectedWarehouseCodeFilter(this)
        filterActive = false
        searchInList(findViewById<TextInputEditText>(R.id.searchMaterialInput).editableText)
        findViewById<TextView>(R.id.selectedWarehouseTitle).text = ""
        findViewById<LinearLayoutCompat>(R.id.materialSelectedWarehouse).visibility = View.GONE

    }

    /**
     * The code must be stored through Helper before searchInList, because searchInList reads the
     * warehouse filter from there. Its query then replaces the cursor that selectWarehouse has
     * just installed.
     */
    override fun onWareHouseSelectedListener(warehouseCode: String) {
        selectedWarehouse = warehouseCode

        selectWarehouse(warehouseCode)
        Helper.setSelectedWarehouseCodeFilter(this, warehouseCode)


        searchInList(findViewById<TextInputEditText>(R.id.searchMaterialInput).editableText)

    }

    /**
     * Lists the materials of one warehouse, shows the warehouse banner when the code resolves, and
     * marks the filter active. It also replaces the row click handler with one that returns the
     * warehouse code alongside the material. Both onResume and onWareHouseSelectedListener call
     * it.
     */
    fun selectWarehouse(warehouseCode: String) {

        val context: Context = this
        val materialen_sql = DatabaseHelper.getMaterialByWarehouseCodeQuery(warehouseCode)
        val database = DatabaseHelper.getInstance(context)?.readableDatabase

        materialen_cursor = database?.rawQuery(materialen_sql, null)
        materialen_list_adapter.swapCursor(materialen_cursor)?.close()
        findViewById<ListView>(R.id.materialList).adapter = materialen_list_adapter
        if (findViewById<ListView>(R.id.materialList).count > 30) {
            findViewById<ListView>(R.id.materialList).isFastScrollEnabled = true
            findViewById<ListView>(R.id.materialList).isFastScrollAlwaysVisible = true
        }

        val warehouse = DatabaseHelper.getWarehouseById(context, warehouseCode)
        if (warehouse != null) {
            findViewById<TextView>(R.id.selectedWarehouseTitle).text = warehouse.description
            findViewById<LinearLayoutCompat>(R.id.materialSelectedWarehouse).visibility = View.VISIBLE

        }
        filterActive = true

        // Reads only the basic columns. Notes, indications and isInternal are not copied here,
        // unlike the handler in initMaterialList, and the extra "selectedWarehouse" carries the
        // code this listener was created with.
        findViewById<ListView>(R.id.materialList).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, i, _ ->
                KeyboardUtils.hideKeyboard(this)

                val c = materialen_list_adapter.getItem(i) as Cursor

                val m = Material()
                m.id = c.getString(c.getColumnIndex("_id"))
                m.artikelcode = c.getString(c.getColumnIndex("artikelcode"))
                m.unit = c.getString(c.getColumnIndex("unit"))
                m.omschrijving = c.getString(c.getColumnIndex("omschrijving"))
                m.stukprijs = c.getString(c.getColumnIndex("stukprijs"))
                m.freeField1 = c.getString(c.getColumnIndex("freefield1"))
                m.freeField2 = c.getString(c.getColumnIndex("freefield2"))
                m.freeField3 = c.getString(c.getColumnIndex("freefield3"))
                m.freeField4 = c.getString(c.getColumnIndex("freefield4"))
                m.freeField5 = c.getString(c.getColumnIndex("freefield5"))

                selected_from_materials = m
                Log.d("Geselec materialen:", m.omschrijving)

                val result = Intent()
                result.putExtra("SelectedMaterial", selected_from_materials)
                result.putExtra("selectedWarehouse", warehouseCode)
                setResult(Activity.RESULT_OK, result)
                selected_from_materials = null
                finish()
            }
    }
}
