/*
 * Shows and edits the material lines of the worksheet held in the shared MainActivity.edit, either
 * inside a workflow step or in a single-pane or multi-pane screen. onCreate reads the step
 * arguments: the negatives flag, the toolbar title and a JSON list of default materials, which
 * onViewCreated adds once per worksheet before it binds the list. addMaterialsToList builds a
 * fresh sorted adapter whose observer switches between the empty view and the list and redraws the
 * price total bar. Unless the worksheet is read-only, it also makes taps open a details fragment
 * and long presses offer deletion. A floating button opens a submenu leading to the add screen,
 * the catalog search or a QR scanner, and onActivityResult routes each returned result by request
 * code, often back into AddMaterialsActivity.
 */
package com.cyrebex.fragments

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.DataSetObserver
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.cyrebex.R
import com.cyrebex.activities.AddMaterialsActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.adapters.MaterialListItem
import com.cyrebex.adapters.MaterialsAdapter
import com.cyrebex.custom.ToastHelper
import com.cyrebex.custom.permission.Nammu
import com.cyrebex.custom.permission.PermissionCallback
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.BaseWorkflowFragment
import com.cyrebex.objects.Material
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import org.chalup.microorm.MicroOrm

/**
 * Implements DataChangeListener so that a MaterialDetailsOverview opened from a list tap can have
 * the list rebuilt through onDataChange; onBackPressed comes from the MultiPaneActivity listener.
 */
class WorksheetMaterialsOverviewFragment : BaseWorkflowFragment(),
    MultiPaneActivity.OnBackPressedListener, MaterialDetailsOverview.DataChangeListener {

    /**
     * True when hosted by MultiPaneWorkflowActivity or WorkflowDetailActivity; set in
     * onCreateView, and it decides which container the details fragment replaces.
     */
    var isFlow = false
    /**
     * True only inside MultiPaneWorkflowActivity; used with isMultiPane to hide the in-layout back
     * button.
     */
    private var isFlowMultiPane = false
    /**
     * Fallback list for object QR matching, searched only when the object list built in
     * onActivityResult is empty; filled by setRawObjects from the customer's objects.
     */
    var rawObjects: List<WorkorderObject>? = null
    /**
     * Opened in onCreate on the MyPrefsFile file; it stores the per-worksheet default-material
     * flag.
     */
    private lateinit var settings: SharedPreferences //app shared preferences
    private lateinit var editor: SharedPreferences.Editor //app preferences editor
    /**
     * Material returned by the catalog search; showAddMaterialsFromDialog forwards it to
     * AddMaterialsActivity.
     */
    private var selectedMaterial: Material? = null
    /**
     * Warehouse code from the last catalog result, kept across results even when no material was
     * picked.
     */
    private var selectedWarehouseCode: String? = null
    var isMultiPane = false
    /**
     * Read from preferences under PREFS_KEY_DEFAULT_MATERIAL_SETUP, so once it is true for a
     * worksheet the defaults are not added again, even after the fragment is recreated.
     */
    private var isMaterialSetupDone = false //Boolean that indicates if default materials are already applied
    /**
     * Stays true unless a flowStepParameter2 argument is present and is not "1"; it is passed to
     * the AddMaterialsActivity starts except the unknown-barcode and object-scan ones.
     */
    private var negativeAllowed = true //Boolean that indicates if negatives are allowed
    private var stepTitle = "" //Toolbar title of fragment
    /**
     * Request code for the material QR scan; onActivityResult looks up the scanned text as a
     * material barcode.
     */
    private val SCAN_MATERIAL_QR = 400
    /**
     * Request code whose result is matched against the worksheet's work order objects in
     * onActivityResult.
     */
    private val SCAN_OBJECT_QR = 401

    /**
     * Objects of the customer together with the client's objects, filled by setRawObjects when the
     * two debtor numbers differ.
     */
    var allObjects: List<WorkorderObject> = emptyList()
    /**
     * Holds whether DatabaseHelper.getMaterialCount returned zero or less, and gates the catalog
     * and QR submenu buttons and the empty-view tap. It starts false, so until the first count
     * those buttons count as available.
     */
    var listIsEmpty: Boolean? = false
    /**
     * Submenu state flipped by onFloatingMenuBtnClicked: false means closed, so the next toggle
     * opens the submenu.
     */
    private var clicked = false
    /**
     * Parsed from the flowStepParameter JSON in onCreate; empty when that argument is absent.
     */
    private var defaultMaterialList:  List<DefaultMaterial> = emptyList() //List of default materials

    /**
     * Stays empty when no worksheet is being edited during onCreate; in that case onViewCreated
     * finishes the activity before the key is used.
     */
    var PREFS_KEY_DEFAULT_MATERIAL_SETUP =  ""

    /**
     * Loaded lazily on first use in setAnimation, so a context must be attached by then; each
     * Animation object is reused for every toggle.
     */
    private val rotateOpen : Animation by lazy { AnimationUtils.loadAnimation(context, R.anim.rotate_open_anim) }
    private val rotateClose : Animation by lazy { AnimationUtils.loadAnimation(context, R.anim.rotate_close_anim) }
    private val fromBottom : Animation by lazy { AnimationUtils.loadAnimation(context, R.anim.from_bottom_anim) }
    private val toBottom : Animation by lazy { AnimationUtils.loadAnimation(context, R.anim.to_bottom_anim) }
    private val SCAN_OBJECT_BARCODE = 400


    /**
     * Reads only preferences and step arguments; no views are touched here because the layout is
     * inflated later, in onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (MainActivity.edit != null)
            PREFS_KEY_DEFAULT_MATERIAL_SETUP = "material_setup_done_" + MainActivity.edit.worksheet_id //Key is unique per worksheet
        settings = requireActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        isMaterialSetupDone = settings.getBoolean(PREFS_KEY_DEFAULT_MATERIAL_SETUP, false)
        // The editor is kept in a field, but onViewCreated writes the default-material flag
        // through a fresh editor.
        editor = settings!!.edit()

        if (arguments?.get("flowStepParameter2") != null) {
            // Any present value other than "1", for example "0", turns negatives off; when the key
            // is absent the default true stays.
            negativeAllowed = arguments?.get("flowStepParameter2") == "1"
        }

        if (arguments?.get("flowStepParameter") != null) {
            // The TypeToken keeps the generic List type at runtime so Gson can build
            // DefaultMaterial items; for example [{"MaterialCode":"X","MaterialAmount":"2"}] gives
            // one item with amount text "2".
            val listType = object : TypeToken<List<DefaultMaterial?>?>() {}.type

            // The argument's toString is parsed, so the argument has to be JSON text; malformed
            // JSON makes Gson throw here.
            defaultMaterialList = Gson().fromJson(arguments?.get("flowStepParameter").toString(), listType)
        }

        if (arguments?.getString("flowStepTitle") != null) {
            stepTitle = arguments?.getString("flowStepTitle").toString()
        }
    }

    /**
     * The host type is checked here, before onViewCreated, because the list click handler and the
     * back button visibility read these flags.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        isFlowMultiPane = requireActivity() is MultiPaneWorkflowActivity
        isFlow = requireActivity() is MultiPaneWorkflowActivity || requireActivity() is WorkflowDetailActivity

        return inflater.inflate(R.layout.fragment_worksheet_materials_overview, container, false)
    }

    /**
     * Order matters: default materials are added to edit.materials before the adapter is built, so
     * they appear on the first display.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val inflater = LayoutInflater.from(requireActivity())
        if (stepTitle != "")
            (requireView().findViewById<View>(R.id.toolbar_title) as TextView).text = stepTitle

        if (MainActivity.edit == null) { //Invalid worksheet, go back
            activity?.finish()
            return
        }

        //Check if default material setup is done and there are default materials
        if (!isMaterialSetupDone && defaultMaterialList.isNotEmpty()) {
            // Each default is looked up by code; a code with no matching material is skipped
            // silently, and the setup flag below is still stored.
            for (defaultMaterialItem in defaultMaterialList) {
                val material = DatabaseHelper.getMaterialByCode(
                    requireContext(),
                    defaultMaterialItem.materialCode
                )
                if (material != null) {
                    val materialListItem =
                        materialToMaterialListItem(material, defaultMaterialItem.materialAmount)
                    MainActivity.edit.materials.add(materialListItem)
                }
            }

            // The flag is stored even when no default code matched, so a later visit to this
            // worksheet never retries the lookup.
            val editor = settings.edit()
            editor.putBoolean(PREFS_KEY_DEFAULT_MATERIAL_SETUP, true)
            editor.apply()

            // Re-read from preferences; apply writes to disk asynchronously but updates the
            // in-memory SharedPreferences at once, so this reads true.
            isMaterialSetupDone = settings.getBoolean(PREFS_KEY_DEFAULT_MATERIAL_SETUP, false)
        }

        //Add added material to the list
        MainActivity.edit?.let {
            addMaterialsToList(it.materials)
            // Computed after the list is bound; the empty-view tap and the submenu buttons read
            // this value.
            listIsEmpty = DatabaseHelper.getMaterialCount(context) <= 0

            // These four statuses, or a shadow order owned by another employee, make the worksheet
            // read-only; addMaterialsToList repeats the same test.
            if (it.status == "Verzonden" || it.status == "Compleet" || it.status == "Nog te verzenden" || it.status == "Afgehandeld" || ((it.shadowOrder == "1") && (it.worksheetOwner != MainActivity.helper.worker.employeeNr))) {
                val emptyView = requireView().findViewById<LinearLayout>(R.id.materialEmptyView)
                // An empty handler replaces any tap action, so the empty view does nothing on a
                // read-only worksheet.
                emptyView.setSafeOnClickListener { }

                (requireView().findViewById<View>(R.id.emptyViewSubtitle) as TextView).setVisibility(
                    View.GONE
                )

                (requireView().findViewById<View>(R.id.addMaterialFloatingButton) as FloatingActionButton).setVisibility(
                    View.GONE
                )
                // Hides every way into the add submenu, since no adding or editing is allowed.
                requireView().findViewById<View>(R.id.addMaterialLabel).visibility = View.GONE
            } else {
                val emptyView = requireView().findViewById<LinearLayout>(R.id.materialEmptyView)
                // Tapping the empty view opens the submenu only when the material count is above
                // zero; listIsEmpty was set just above, so the !! never meets null here.
                emptyView.setSafeOnClickListener {
                    if (!listIsEmpty!!)
                        onFloatingMenuBtnClicked()
                }
            }
        }

        // In MultiPaneActivity the activity recomputes its totals and the back button is hidden;
        // the workflow multi-pane host hides the button as well.
        isMultiPane = activity is MultiPaneActivity
        if (isMultiPane) {
            (activity as MultiPaneActivity).onChangeTotals()
            (requireView().findViewById<View>(R.id.materialBackBtn) as TextView).setVisibility(View.GONE)
        } else if (isFlowMultiPane) {
            (requireView().findViewById<View>(R.id.materialBackBtn) as TextView).setVisibility(View.GONE)
        } else {
            (requireView().findViewById<View>(R.id.materialBackBtn) as TextView).setVisibility(View.VISIBLE)
        }

        // Attaches the floating button handlers; this runs again after each AddMaterialsActivity
        // result with request code 1.
        initOnClickListener()

        val materialBackBtn = requireView().findViewById<TextView>(R.id.materialBackBtn)
        materialBackBtn.setSafeOnClickListener {
            activity?.onBackPressed()
        }

        // The total bar is built here only when prices are shown, while the adapter observer calls
        // initMaterialTotalBar on every data change regardless.
        if (MainActivity.helper != null) {
            if (MainActivity.helper.showPrices()) {
                initMaterialTotalBar()
            }
        }
    }

    /**
     * Runs on first display and again whenever a started screen returns, so results with codes
     * other than 1 still see a rebuilt list.
     */
    override fun onResume() {
        super.onResume()

        // Checked again because onResume also runs when other screens return, and the code below
        // dereferences edit.
        if (MainActivity.edit == null) {
            activity?.finish()
            return
        }
        //Refresh the material list
        refreshMaterialList()

        //Show the empty view when there are no materials
        if (MainActivity.edit.materials.isEmpty()) (requireView().findViewById<View>(R.id.materialEmptyView) as LinearLayout).setVisibility(
            View.VISIBLE
        )
        else (requireView().findViewById<View>(R.id.materialEmptyView) as LinearLayout).setVisibility(
            View.GONE
        )
    }

    /**
     * Builds a list row from a catalog material with the given amount text; an amount of "1.5"
     * becomes a count of 1.5.
     */
    private fun materialToMaterialListItem(
        material: Material,
        count: String
    ): MaterialListItem {
        return MaterialListItem(
            material.artikelcode,
            material.omschrijving,
            count.toDouble(),
            material.stukprijs.toDouble(),
            material.unit
        )
    }


    /**
     * Each submenu action also calls onFloatingMenuBtnClicked, so the submenu closes once the
     * chosen screen has been started.
     */
    private fun initOnClickListener(){
        val addFloatingButton = requireView().findViewById<FloatingActionButton>(R.id.addMaterialFloatingButton)
        addFloatingButton.setSafeOnClickListener {
            onFloatingMenuBtnClicked()
        }

        val floatingSubMenuAdd = requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuAdd)
        floatingSubMenuAdd.setSafeOnClickListener {
            showAddMaterialsDialog()
            onFloatingMenuBtnClicked()
        }

        val floatingSubMenuCatalog = requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCatalog)
        floatingSubMenuCatalog.setSafeOnClickListener {
            showMaterialSearch()
            onFloatingMenuBtnClicked()
        }

        val floatingSubMenuQr = requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuQr)
        floatingSubMenuQr.setSafeOnClickListener {
            // Starts a material QR scan; the result arrives in onActivityResult under
            // SCAN_MATERIAL_QR.
            openQrScanner(SCAN_MATERIAL_QR)
            onFloatingMenuBtnClicked()
        }

    }


    /**
     * Passes the current state to the three helpers before flipping it. With clicked false the
     * submenu opens and clicked becomes true; the next tap passes true, closes the submenu and
     * resets clicked to false.
     */
    private fun onFloatingMenuBtnClicked(){

        setVisibility(clicked)
        setAnimation(clicked)
        setClickable(clicked)
        clicked = !clicked
    }

    /**
     * Opening shows the add button and, when the material count is above zero, the catalog and QR
     * buttons; when the count is zero or less those two stay GONE in both states. Closing uses
     * INVISIBLE, so the buttons keep their layout space.
     */
    private fun setVisibility(clicked: Boolean){

        if(!clicked){
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuAdd).visibility = View.VISIBLE
            if (listIsEmpty == true) {
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCatalog).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuQr).visibility = View.GONE
            } else {
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCatalog).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuQr).visibility = View.VISIBLE
            }
        }else{
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuAdd).visibility = View.INVISIBLE
            if (listIsEmpty == true) {
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCatalog).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuQr).visibility = View.GONE
            } else {
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCatalog).visibility = View.INVISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuQr).visibility = View.INVISIBLE
            }
        }

        // A MATERIAL_CATALOG_REQUIRED setting of "1" hides the add button in both states, which
        // leaves only the catalog and QR ways in; any other value, or no setting, shows the add
        // button again when the submenu opens.
        if (Helper.getTabletSetting(context, "MATERIAL_CATALOG_REQUIRED") != null && Helper.getTabletSetting(context, "MATERIAL_CATALOG_REQUIRED") == "1") {
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuAdd).setVisibility(View.GONE)
        } else if (!clicked) {
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuAdd).setVisibility(View.VISIBLE)
        }
    }

    /**
     * Mirrors setVisibility: slide-in and open rotation when opening, slide-out and close rotation
     * when closing. The catalog and QR buttons animate only when listIsEmpty is exactly false, so
     * a null value also skips them.
     */
    private fun setAnimation(clicked: Boolean){

        if (!clicked){
            if (Helper.getTabletSetting(context, "MATERIAL_CATALOG_REQUIRED") != null && Helper.getTabletSetting(context, "MATERIAL_CATALOG_REQUIRED") == "1") {
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuAdd).setVisibility(View.GONE)
            } else {
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuAdd).startAnimation(fromBottom)
            }

            if (listIsEmpty == false) {
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCatalog).startAnimation(fromBottom)
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuQr).startAnimation(fromBottom)
            }
            requireView().findViewById<FloatingActionButton>(R.id.addMaterialFloatingButton).startAnimation(rotateOpen)
        }else{
            if (Helper.getTabletSetting(context, "MATERIAL_CATALOG_REQUIRED") != null && Helper.getTabletSetting(context, "MATERIAL_CATALOG_REQUIRED") == "1") {
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuAdd).setVisibility(View.GONE)
            } else {
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuAdd).startAnimation(toBottom)
            }
            if (listIsEmpty == false){
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCatalog).startAnimation(toBottom)
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuQr).startAnimation(toBottom)
            }

            requireView().findViewById<FloatingActionButton>(R.id.addMaterialFloatingButton).startAnimation(rotateClose)
        }
    }

    /**
     * Clickability follows the open state so that hidden buttons cannot fire; the catalog and QR
     * buttons are left unchanged unless listIsEmpty is exactly false.
     */
    private fun setClickable(clicked: Boolean){
        if (!clicked){
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuAdd).setClickable(true)
            if (listIsEmpty == false) {
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCatalog).setClickable(true)
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuQr).setClickable(true)
            }
        }else{
            requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuAdd).setClickable(false)
            if (listIsEmpty == false){
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuCatalog).setClickable(false)
                requireView().findViewById<FloatingActionButton>(R.id.floatingSubMenuQr).setClickable(false)
            }
        }
    }

    /**
     * Builds a new adapter on every call from a copy sorted by materialOrderIndication, so the
     * order shown can differ from edit.materials, while deletions still act on the shared list.
     */
    private fun addMaterialsToList(materialList: List<MaterialListItem>) {
        val list = materialList.sortedBy { it.materialOrderIndication }
        val context = requireContext()
        val materialsAdapter = MaterialsAdapter(context, list, false)
        // The observer keeps the empty view, the list visibility and the total bar in step with
        // the data; it fires on each notifyDataSetChanged of this adapter.
        materialsAdapter.registerDataSetObserver(object: DataSetObserver(){
            override fun onChanged() {
                super.onChanged()
                // Both lists must be empty; every caller shown passes edit.materials itself, so in
                // practice this tests that one list.
                if (MainActivity.edit.materials.isEmpty() && materialList.isEmpty()) {
                    // The material count is refreshed only when the list turns empty, so the
                    // submenu can hide its catalog and QR buttons.
                    listIsEmpty = DatabaseHelper.getMaterialCount(context) <= 0
                    requireView().findViewById<LinearLayout>(R.id.materialEmptyView).visibility = View.VISIBLE
                    requireView().findViewById<ListView>(R.id.materialOverviewList).visibility = View.INVISIBLE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.materialEmptyView).visibility = View.GONE
                    requireView().findViewById<ListView>(R.id.materialOverviewList).visibility = View.VISIBLE
                }
                // Redraws the total after every change, deletions included; initMaterialTotalBar
                // checks the SHOW_PRICES setting on its own.
                initMaterialTotalBar()
            }
        })
        requireView().findViewById<ListView>(R.id.materialOverviewList).adapter = materialsAdapter

        // On read-only statuses or another employee's shadow order, items cannot be opened or deleted.
        if (MainActivity.edit.status != "Verzonden" && MainActivity.edit.status != "Compleet" && MainActivity.edit.status != "Nog te verzenden" && MainActivity.edit.status != "Afgehandeld" && !((MainActivity.edit.shadowOrder == "1") && (MainActivity.edit.worksheetOwner != MainActivity.helper.worker.employeeNr))) {
            // Item taps open the details screen; on a read-only worksheet this block is skipped
            // and no tap or long-press listeners are attached.
            requireView().findViewById<ListView>(R.id.materialOverviewList).setOnItemClickListener { _, _, position, _ ->
                val selectedItem = requireView().findViewById<ListView>(R.id.materialOverviewList)
                    .getItemAtPosition(position) as MaterialListItem


                //Load the free fields when they are missing
                if ((selectedItem.freeFields == null) && (selectedItem.tableId != null)) {
                    // Free fields are loaded lazily by tableId and stored on the item, so later
                    // taps reuse them; a null result leaves the field null, and the lookup runs
                    // again on the next tap.
                    val freeFields = DatabaseHelper.getMaterialFreefieldsByCode(
                        context,
                        selectedItem.tableId!!
                    )

                    if (freeFields != null) selectedItem.freeFields = freeFields
                }

                val bundle = Bundle()
                bundle.putSerializable("selectedItem", selectedItem)
                bundle.putSerializable("negative", negativeAllowed) //Pass if negatives are allowed

                // Rows with materialsNoteIndication "1" are notes, and tapping them opens nothing.
                if (selectedItem.materialsNoteIndication != "1") {
                    val fragment = MaterialDetailsOverview()
                    // Registering this fragment lets the details screen call onDataChange, which
                    // rebinds the list from edit.materials.
                    fragment.setDataChangeListener(this)
                    // Workflow hosts replace material_root_frame and other hosts replace
                    // right_container; both transactions go onto the back stack, so back returns
                    // to this list.
                    if (isFlow) {
                        fragment.arguments = bundle

                        requireActivity().supportFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                R.anim.enter_from_right,  // enter
                                R.anim.exit_to_left  // exit
                            )
                            .replace(
                                R.id.material_root_frame, fragment,
                                "findThisFragment"
                            ).addToBackStack(null).commit()
                    } else {
                        fragment.arguments = bundle

                        requireActivity().supportFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                R.anim.enter_from_right,  // enter
                                R.anim.exit_to_left  // exit
                            )
                            .replace(
                                R.id.right_container, fragment,
                                "findThisFragment"
                            ).addToBackStack(null).commit()
                    }
                }
            }

            // A long press offers deletion for rows that are not notes. It returns true so the
            // press is consumed and no tap follows, even for notes, where no dialog appears.
            requireView().findViewById<ListView>(R.id.materialOverviewList).setOnItemLongClickListener { _, _, position, _ ->
                val selectedItem = requireView().findViewById<ListView>(R.id.materialOverviewList)
                    .getItemAtPosition(position) as MaterialListItem

                val builder = AlertDialog.Builder(requireActivity())

                if (selectedItem.materialsNoteIndication != "1") {
                    builder.setTitle(getString(R.string.cyrebex_delete_material))

                    builder.setMessage(getString(R.string.cyrebex_delete_material_are_you_sure))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.cyrebex_delete)) { dialog, _ ->
                            MainActivity.edit.materials.remove(selectedItem)
                            MainActivity.edit.setChanged(true, true, false, context)
                            // The removal acts on the shared edit.materials; notifying the adapter
                            // runs the observer, which may show the empty view and updates the
                            // total.
                            materialsAdapter.notifyDataSetChanged()

                            // A fresh adapter is then built from the updated list and replaces the
                            // one just notified.
                            refreshMaterialList()

                            dialog.dismiss()
                        }
                        .setNegativeButton(getString(R.string.cyrebex_cancel)) { dialog, _ ->
                            dialog.dismiss()
                        }

                    val alert = builder.create()
                    alert.show()
                }
                true
            }

            // Fires the observer once at bind time so the empty view and the total bar match the
            // data; on a read-only worksheet this call is skipped and those views keep their
            // earlier state.
            materialsAdapter.notifyDataSetChanged()
        }
    }


    private fun setRawObjects() {

        val dbHelper = DatabaseHelper.getInstance(context)
        val db: SQLiteDatabase? = dbHelper?.readableDatabase
        var objects: List<WorkorderObject>? = null
        if (MainActivity.edit != null && MainActivity.edit.klant != null) if (MainActivity.edit.klant.debtorno != null && db != null) {
            objects = DatabaseHelper.getObjects(db, MicroOrm(), MainActivity.edit.klant.debtorno)
            if (objects != null)
                rawObjects = objects
        }

        if (MainActivity.edit != null && MainActivity.edit.klant != null && MainActivity.edit.opdrachtgever != null) {
            val opdrachtgeverKlantId = MainActivity.edit.opdrachtgever.debtorno

            if (opdrachtgeverKlantId != null && MainActivity.edit.klant.debtorno != opdrachtgeverKlantId) {
                if (db != null) {
                    objects = DatabaseHelper.getObjectsWithCustomer(
                        db,
                        MicroOrm(),
                        MainActivity.edit.klant.debtorno,
                        opdrachtgeverKlantId
                    )
                }
                if (objects != null) {
                    allObjects = objects
                }
            }
        }
    }

    /**
     * Opens AddMaterialsActivity with no preselection under request code 1, after which
     * onActivityResult refreshes the totals, the list and the listeners. Always returns true.
     */
    private fun showAddMaterialsDialog(): Boolean {
        val intent = Intent(
            context,
            AddMaterialsActivity::class.java
        )

        intent.putExtra("negative", negativeAllowed)
        startActivityForResult(
            intent,
            1
        )
        return true
    }

    /**
     * Uses the same request code 1 as showAddMaterialsDialog, but preloads the catalog pick and
     * its warehouse.
     */
    private fun showAddMaterialsFromDialog(): Boolean {
        val intent = Intent(
            context,
            AddMaterialsActivity::class.java
        )

        intent.putExtra(
            "selectedAddMaterial",
            selectedMaterial
        )
        intent.putExtra("selectedWarehouse", selectedWarehouseCode)
        intent.putExtra(
            "negative",
            negativeAllowed
        )

        startActivityForResult(
            intent,
            1
        )
        return true
    }

    //Function to open the material catalog search
    private fun showMaterialSearch(): Boolean {
        val intent = Intent(activity, MaterialSearchDialog::class.java)
        intent.putExtra("negative", negativeAllowed)

        startActivityForResult(intent, 3)

        return true
    }

    /**
     * Rebinds the adapter from edit.materials, then refreshes listIsEmpty from the material count.
     */
    private fun refreshMaterialList() {
        val materialList = MainActivity.edit.materials
        if (materialList != null) {
            addMaterialsToList(materialList)
            listIsEmpty = DatabaseHelper.getMaterialCount(context) <= 0
        }
    }

    /**
     * Each branch is chosen by requestCode alone; resultCode is not read, and a branch acts on
     * data whenever data is present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1) // Returned from AddMaterialsActivity, refresh list
        {
            // The multi-pane activity recomputes its totals before this pane's own bar is redrawn.
            if (isMultiPane) {
                (activity as MultiPaneActivity).onChangeTotals()
            }
            initMaterialTotalBar()
            refreshMaterialList()
            initOnClickListener()
        }


        // Code 3 comes back from the catalog search and also from AddMaterialsActivity when it was
        // started after a material scan, so both results land here; in the second case nothing
        // opens unless SelectedMaterial is returned.
        if (requestCode == 3) { //Returned from catalog search
            if (data != null) {
                val extras = data.extras
                if (extras != null) {
                    // The value holds the selected Material. When present, the add screen opens
                    // straight away.
                    val pickedMaterial =
                        extras.getSerializable("SelectedMaterial")
                    if (pickedMaterial != null) {
                        selectedMaterial = pickedMaterial as Material
                        // A warehouse in this result replaces the stored one; without one, the
                        // previous code stays.
                        extras.getString("selectedWarehouse")?.let { selectedWarehouseCode = it }
                        showAddMaterialsFromDialog()
                    }
                }
            }
            // Runs even when no material was picked, so a warehouse chosen in the search is
            // remembered for the next add.
            if (data != null) {
                val extras = data.extras
                if (extras != null) {
                    val selectedWarehouseCode = extras.getString("selectedWarehouse")
                    if (selectedWarehouseCode != null) {
                        this.selectedWarehouseCode = selectedWarehouseCode
                    }
                }
            }
        }

        if (requestCode == SCAN_MATERIAL_QR) { //Scan material QR

            if (data != null) {
                // SCAN_RESULT holds the text the scanner returns; when data is null the scan
                // returned nothing and no screen opens.
                val barcode = data.getStringExtra("SCAN_RESULT")

                // The barcode is looked up only when the scanner returned text.
                val scannedMaterial = if (barcode != null) DatabaseHelper.getMaterialByBarCode(requireContext(), barcode) else null

                // A known barcode opens the add screen preloaded with its material, under request
                // code 3.
                if (scannedMaterial != null) {
                    val intent = Intent(context, AddMaterialsActivity::class.java)
                    intent.putExtra("negative", negativeAllowed)
                    intent.putExtra("SelectedMaterial", scannedMaterial)
                    startActivityForResult(intent, 3)
                }

                // An unknown or null barcode opens the add screen with the raw text under
                // scanBarcode, without the negatives flag.
                if (scannedMaterial == null) {
                    val intent = Intent(context, AddMaterialsActivity::class.java)
                    intent.putExtra("scanBarcode", barcode)
                    startActivityForResult(intent, 3)
                }
            }
        }

        // Builds the candidate objects first. With no client, or a client whose debtor number is
        // null or empty, only the customer's objects are used; otherwise the combined customer and
        // client objects are used.
        if (requestCode == SCAN_OBJECT_QR) { //Scan object QR
            val dbHelper = DatabaseHelper.getInstance(context)
            val db: SQLiteDatabase? = dbHelper?.readableDatabase
            // This local list shadows the allObjects field, so the field is not changed here.
            val clientObjects: MutableList<WorkorderObject> = ArrayList()
            val allObjects: MutableList<WorkorderObject> = ArrayList()

            if (MainActivity.edit != null && MainActivity.edit.klant != null) {
                if (MainActivity.edit.opdrachtgever == null) {
                    val objects = db?.let {
                        DatabaseHelper.getObjects(
                            it,
                            MicroOrm(),
                            MainActivity.edit.klant.debtorno
                        )
                    }
                    if (objects != null) {
                        for (woObject in objects) {
                            woObject.let {
                                clientObjects.add(it)
                            }
                        }
                    }

                    allObjects.addAll(clientObjects)
                } else {
                    if (MainActivity.edit.opdrachtgever.debtorno == "" || MainActivity.edit.opdrachtgever.debtorno == null) {
                        val objects = db?.let {
                            DatabaseHelper.getObjects(
                                it,
                                MicroOrm(),
                                MainActivity.edit.klant.debtorno
                            )
                        }
                        if (objects != null) {
                            for (woObject in objects) {
                                woObject.let {
                                    clientObjects.add(it)
                                }
                            }
                        }

                        allObjects.addAll(clientObjects)
                    } else {
                        val objects = db?.let {
                            DatabaseHelper.getObjectsWithCustomer(
                                it,
                                MicroOrm(),
                                MainActivity.edit.klant.debtorno,
                                MainActivity.edit.opdrachtgever.debtorno
                            )
                        }
                        if (objects != null) {
                            for (woObject in objects) {
                                woObject.let {
                                    allObjects.add(it)
                                    Log.d("OBJECTITEM", woObject.objCode)
                                }
                            }
                        }
                    }
                }
            }

            var objectFound = false

            if (data != null) {
                // Only set when the scan result matches one of the known QR url formats
                var objectId = ""
                // When the combined query returned nothing, the rawObjects field is searched
                // instead, and it may be null.
                var objectsToSearch: List<WorkorderObject>? = allObjects
                val scanResult = data.getStringExtra("SCAN_RESULT")

                if (allObjects.isEmpty()) objectsToSearch = rawObjects

                // Extracts the object ID by stripping a known URL prefix; for a link of the first
                // form ending in ?obj_code=K12, the ID is K12. Serial-number links are tested
                // before code links.
                if (scanResult != null) {
                    if (scanResult.startsWith("https://office.app-one.example/qr.php")) {
                        if (scanResult.contains("obj_serialnumber")) {
                            objectId = scanResult.replace(
                                "https://office.app-one.example/qr.php?obj_serialnumber=",
                                ""
                            )
                        } else if (scanResult.contains("obj_code")) {
                            objectId =
                                scanResult.replace("https://office.app-one.example/qr.php?obj_code=", "")
                        }
                    } else if (scanResult.startsWith("https://office.app-two.example/qr.php")) {
                        if (scanResult.contains("obj_serialnumber")) {
                            objectId = scanResult.replace(
                                "https://office.app-two.example/qr.php?obj_serialnumber=",
                                ""
                            )
                        } else if (scanResult.contains("obj_code")) {
                            objectId =
                                scanResult.replace("https://office.app-two.example/qr.php?obj_code=", "")
                        }
                    } else if (scanResult.contains("app-two.example/qr.php?obj_code=")) {
                        if (scanResult.contains("obj_serialnumber")) {
                            objectId = scanResult.substringAfter("obj_serialnumber=", "")
                        } else if (scanResult.contains("obj_code")) {
                            objectId = scanResult.substringAfter("obj_code=", "")
                        }
                    }
                }

                if (objectsToSearch != null) {
                    for (workorderObject in objectsToSearch) {
                        // An object matches when its ID, serial number or code equals the scanned
                        // value; each match is added to workObjects and opens its own add screen
                        // under request code 4.
                        if (workorderObject.objId == objectId || workorderObject.objSerialnumber == objectId || workorderObject.objCode == objectId) {
                            objectFound = true

                            MainActivity.edit.workObjects.add(workorderObject.objCode)
                            val intent = Intent(context, AddMaterialsActivity::class.java)
                            intent.putExtra("scanObjectQr", workorderObject.objCode)
                            startActivityForResult(intent, 4)
                        }
                    }

                    // The not-found toast appears only when a candidate list existed; with a null
                    // list nothing is shown.
                    if (!objectFound) {
                        val toast = Toast.makeText(
                            context,
                            "Object niet gevonden!",
                            Toast.LENGTH_LONG
                        )
                        toast.show()
                    }
                }
            }
        }
    }

    private fun openBarcodeScanner(scanMaterialBarcode: Int): Boolean {
        Nammu.askForPermission(
            activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            object : PermissionCallback {
                override fun permissionGranted() {
                    val intent = Intent("com.google.zxing.client.android.SCAN")
                    try {
                        startActivityForResult(intent, scanMaterialBarcode)
                    } catch (e: ActivityNotFoundException) {
                        ToastHelper.makeText(activity, getString(R.string.msg_error)).show()
                    }
                }

                override fun permissionRefused() {
                    ToastHelper.makeText(
                        activity!!,
                        getString(R.string.camera_permission_refused)
                    ).show()
                }
            })

        return true
    }

    /**
     * Up to Android 9 both the camera and the external storage write permission are required;
     * later versions ask only for the camera. Every path starts the ZXing SCAN intent with the
     * given request code and shows msg_error when no app handles it.
     */
    private fun openQrScanner(scanMaterialQr: Int): Boolean {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val intent = Intent("com.google.zxing.client.android.SCAN")
                try {
                    startActivityForResult(intent, scanMaterialQr)
                } catch (e: ActivityNotFoundException) {
                    ToastHelper.makeText(activity, getString(R.string.msg_error)).show()
                }
            }

            else {
                // Missing permissions are requested through Nammu; the scan starts from the
                // granted callback, and a refusal shows camera_permission_refused.
                Nammu.askForPermission(
                    activity,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    object : PermissionCallback {
                        override fun permissionGranted() {
                            val intent = Intent("com.google.zxing.client.android.SCAN")
                            try {
                                startActivityForResult(intent, scanMaterialQr)
                            } catch (e: ActivityNotFoundException) {
                                ToastHelper.makeText(activity, getString(R.string.msg_error)).show()
                            }
                        }

                        override fun permissionRefused() {
                            ToastHelper.makeText(
                                activity!!,
                                getString(R.string.camera_permission_refused)
                            ).show()
                        }
                    })
            }
        }

        else if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Camera permission is missing, request it
            Nammu.askForPermission(
                activity, arrayOf(Manifest.permission.CAMERA),
                object : PermissionCallback {
                    override fun permissionGranted() {
                        val intent = Intent("com.google.zxing.client.android.SCAN")
                        try {
                            startActivityForResult(intent, scanMaterialQr)
                        } catch (e: ActivityNotFoundException) {
                            ToastHelper.makeText(activity, getString(R.string.msg_error)).show()
                        }
                    }

                    override fun permissionRefused() {
                        ToastHelper.makeText(
                            activity!!,
                            getString(R.string.camera_permission_refused)
                        ).show()
                    }
                })
        } else {
            val intent = Intent("com.google.zxing.client.android.SCAN")
            try {
                startActivityForResult(intent, scanMaterialQr)
            } catch (e: ActivityNotFoundException) {
                ToastHelper.makeText(activity, getString(R.string.msg_error)).show()
            }
        }

        // Returns true on every path, whether or not a scanner was started.
        return true
    }

    /**
     * Gson fills this from the flowStepParameter JSON; the SerializedName keys map the capitalised
     * JSON fields, and the amount stays text until materialToMaterialListItem converts it.
     */
    data class DefaultMaterial(
        @field:SerializedName(value = "MaterialCode")
        val materialCode: String,
        @field:SerializedName(value = "MaterialAmount")
        val materialAmount: String
    )

    /**
     * Shows the worksheet's rounded material total, or hides the bar when prices are turned off or
     * the total is zero.
     */
    internal fun initMaterialTotalBar() {
        /**
         * Ends as materialTotalPrice when there is at least one material, and 0.0 otherwise.
         */
        var total = 0.0
        if (MainActivity.edit != null && MainActivity.edit.materials.size > 0) {
            for (i in 0 until MainActivity.edit.materials.size) {
                total = MainActivity.edit.materialTotalPrice
            }
        }

        /**
         * A SHOW_PRICES setting that is present and not "1" hides the bar; when the setting is
         * absent, the total can still show.
         */
        if (Helper.getTabletSetting(context, "SHOW_PRICES") != null && Helper.getTabletSetting(
                context,
                "SHOW_PRICES"
            ) != "1"
        ) {
            requireView().findViewById<LinearLayout>(R.id.totalContainer).visibility = View.GONE
        } else {
            if (total == 0.0) {
                requireView().findViewById<LinearLayout>(R.id.totalContainer).visibility =
                    View.GONE
            } else {
                // Rounds to two decimals: 12.3456 gives Math.round(1234.56) = 1235, which becomes
                // 12.35.
                total = Math.round(total * 100) / 100.0

                (requireView().findViewById<View>(R.id.materialTotal) as TextView).text =
                    total.toString()
                requireView().findViewById<LinearLayout>(R.id.totalContainer).visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * Returns false unconditionally, so this fragment never claims the back press.
     */
    override fun onBackPressed(): Boolean {
        return false
    }

    /**
     * Called from MaterialDetailsOverview; rebinding from edit.materials rebuilds the adapter and,
     * on an editable worksheet, refreshes the empty view and the total bar.
     */
    override fun onDataChange() {
        val materialList = MainActivity.edit.materials
        addMaterialsToList(materialList)
    }
}
