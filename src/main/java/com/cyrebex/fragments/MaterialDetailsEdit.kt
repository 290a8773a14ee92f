/*
 * Edits one material line of the work order held in the static MainActivity.edit. onCreate swaps
 * the item passed in the arguments for the matching entry of MainActivity.edit.materials.
 * onViewCreated fills the form from that entry and wires the pickers and text watchers, and
 * onSaveMaterial validates the form and writes the values back into the same entry. Configurable
 * free fields from Helper.getFieldsForType("MATERIAL") are built at runtime, tied to R.id names
 * val_value_<order> through reflection, and read and written through the
 * getVal_value_/setVal_value_ methods of MaterialFreeField before DatabaseHelper stores them.
 * Warehouse, material type, catalogue material and object are each picked in an activity started
 * for request codes 1 to 4 and applied in onActivityResult, while the back button and onStop both
 * try to save.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.fastaccess.datetimepicker.DatePickerFragmentDialog
import com.fastaccess.datetimepicker.DateTimeBuilder
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.fenvevo.merchant.reader.ui.views.ClearableEditText
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.WorkflowDetailActivity
import com.cyrebex.adapters.MaterialListItem
import com.cyrebex.adapters.MaterialsAdapter
import com.cyrebex.custom.CrashReporter
import com.cyrebex.custom.InstantAutoComplete
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.Material
import com.cyrebex.objects.MaterialFreeField
import com.cyrebex.objects.MaterialType
import com.cyrebex.objects.Warehouse
import com.cyrebex.objects.WorkorderObject
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.chalup.microorm.MicroOrm
import org.jetbrains.anko.alert
import org.jetbrains.anko.okButton

/**
 * Fragment that edits one material entry. It also serves as the date and time picker callback for
 * its free-field date widgets; the pickers are shown on childFragmentManager and report back
 * through onDateSet and onTimeSet.
 */
class MaterialDetailsEdit : Fragment(), MultiPaneActivity.OnBackPressedListener,
    DatePickerCallback, TimePickerCallback {
    /**
     * Filled by setRawObjects, only when the opdrachtgever debtor number differs from the klant
     * debtor number and the combined query returns a list; otherwise it keeps its previous value.
     */
    var allObjects: List<WorkorderObject> = emptyList()
    /**
     * One calendar shared by every DATE and DATETIME free field. Each pick overwrites it, so a
     * DATETIME picker opens at whatever date was picked last in any field.
     */
    var freeFieldTime = Calendar.getInstance()
    /**
     * Pattern for DATETIME free-field text, written by onTimeSet; it has no explicit Locale, so
     * the device's default locale applies.
     */
    var originalFormat = SimpleDateFormat("dd-MM-yyyy HH:mm")
    /**
     * Pattern for DATE free-field text, written by onDateSet.
     */
    var originalDateFormat = SimpleDateFormat("dd-MM-yyyy")
    /**
     * The free-field EditText whose tap opened the current picker; the picker callbacks write
     * their formatted result into it.
     */
    private var temporaryEt: EditText? = null
    private var materials_adapter: MaterialsAdapter? = null
    /**
     * Starts as a fresh instance and is replaced by selectedItem.freeFields in initEditFields when
     * that is set. From then on both names refer to one object, so onSaveMaterial's reflective
     * setters change the item's free fields directly.
     */
    private var materialFreeField = MaterialFreeField()
    /**
     * Source of the warehouse code saved into the item. The warehouse text field is only display,
     * which is why its clear button must also null this field.
     */
    private var chosenWarehouse: Warehouse? = null
    var selectedItem: MaterialListItem? = null
    /**
     * Read from the "negative" argument; when false, onSaveMaterial refuses a negative number or
     * price. It is passed on to MaterialDetailsOverview unchanged.
     */
    private var negativeAllowed = false
    private var selectedMaterial: Material? = null
    private var chosenMaterialType: MaterialType? = null
    var rawObjects: List<WorkorderObject>? = null
    private var viewHolder: View? = null
    /**
     * Set to "freefield" when a free-field date widget opens a picker; onDateSet and onTimeSet act
     * only on that value, and nothing here resets it.
     */
    var selectedPicker: String? = null
    /**
     * Set in onViewCreated to whether the host activity is a MultiPaneActivity.
     */
    var isMultiPane = false
    private var chosenObject: WorkorderObject? = null
    /**
     * Public switch that, when true, makes onStop skip the automatic save.
     */
    var isCancelled = false
    /**
     * Result cache of checkWarehousesPermission. It starts true and keeps its last value between
     * calls, so cases that never run the comparison loop return whatever an earlier call left
     * here.
     */
    private var warehouseExists = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // The argument stays in place, so a recreated fragment reads the item again; it is
            // swapped below for the instance in the shared list.
            selectedItem = arguments!!.getSerializable("selectedItem") as MaterialListItem
            negativeAllowed = arguments!!.getBoolean("negative")
        }
        // The deserialized item is a detached copy, so it is swapped for the matching instance (by
        // rowId, or by code, tableId and empty rowId) in the shared MainActivity.edit.materials
        // list. Edits then land on the object the rest of the screen uses. If no entry matches, or
        // no edit is in progress, selectedItem becomes null and the form stays empty.
        if (selectedItem != null) {
            var foundItem: MaterialListItem? = null
            for (currentMaterial in MainActivity.edit?.materials ?: emptyList()) {
                // Only the first matching entry is taken, so of two unsaved entries (empty rowId)
                // that share code and tableId, the later one can never be edited through this
                // screen.
                if (if (selectedItem!!.rowId != "") currentMaterial.rowId == selectedItem!!.rowId else currentMaterial.code == selectedItem!!.code && currentMaterial.tableId == selectedItem!!.tableId && currentMaterial.rowId == selectedItem!!.rowId) {
                    foundItem = currentMaterial
                    break
                }
            }
            selectedItem = foundItem
        }
        // Uses the same two matching rules again to find the index of selectedItem and stores it
        // back at that position; onSaveMaterial later repeats this lookup to write the edited
        // item.
        if (selectedItem != null) {
            if (selectedItem!!.rowId != "") {
                var index = -1
                for (i in MainActivity.edit.materials.indices) {
                    if (MainActivity.edit.materials[i].rowId == selectedItem!!.rowId) {
                        index = i
                        break
                    }
                }
                if (index != -1) {
                    MainActivity.edit.materials[index] = selectedItem
                }
            } else {
                var index = -1
                for (i in MainActivity.edit.materials.indices) {
                    if (MainActivity.edit.materials[i].code == selectedItem!!.code &&
                        MainActivity.edit.materials[i].tableId == selectedItem!!.tableId &&
                        MainActivity.edit.materials[i].rowId == selectedItem!!.rowId
                    ) {
                        index = i
                        break
                    }
                }
                if (index != -1) {
                    MainActivity.edit.materials[index] = selectedItem
                }
            }
        }
        // The adapter wraps the same shared list that edits are written into, so
        // resetMaterialenAdapter only needs to notify it after a save. Without an edit in progress
        // it stays null and the later notify does nothing.
        if (MainActivity.edit != null) {
            materials_adapter =
                requireContext().let {
                    MaterialsAdapter(
                        it,
                        MainActivity.edit.materials,
                        false
                    )
                }
        }

    }

    /**
     * Inflates without attaching to the container; the fragment manager adds the view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_material_edit_details, container, false)
    }

    /**
     * Runs the init steps in a fixed order. initEditFields sets every text before
     * initOnTextChangedListeners registers the watchers, so the initial fill fires no watcher: the
     * total keeps its unformatted initial value and the clear icons keep their layout visibility
     * until the first edit.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no edit loaded there is no list to edit, so the host activity is closed and none of
        // the views are wired.
        if (MainActivity.edit == null) {
            if (activity != null)
                activity!!.finish()
            return
        }
        isMultiPane = activity is MultiPaneActivity
        initEditFields()
        initExtraFreefields()
        initClickListeners()
        initOnTextChangedListeners()

        // Registered after initEditFields has already set a listener on the same button; here a
        // successful save is followed by the activity's back navigation.
        view.findViewById<TextView>(R.id.materialDetailsBackButton).setSafeOnClickListener {
            if (onSaveMaterial()) {
                if (activity != null) {
                    activity!!.onBackPressed()
                }
            }
        }
        // The object row is made visible only when OBJECT_MATERIALS is exactly "1"; for any other
        // value or when unset it keeps the visibility set in the layout.
        if (Helper.getTabletSetting(context, "OBJECT_MATERIALS") != null) {
            if (Helper.getTabletSetting(context, "OBJECT_MATERIALS") == "1") {
                requireView().findViewById<LinearLayout>(R.id.materialDetailObjectContainer).visibility = View.VISIBLE
            }
        }

        // viewHolder is null until this point. onSaveMaterial looks up the free-field widgets
        // through it, so a save attempted before onViewCreated has finished would fail on
        // viewHolder!!.
        viewHolder = view

    }

    /**
     * Copies selectedItem into the form and applies the tablet settings that enable, disable, show
     * or hide fields. When selectedItem is null only the SHOW_PRICES rule runs and the form stays
     * empty.
     */
    private fun initEditFields() {
        // After a successful save this handler replaces the right pane with
        // MaterialDetailsOverview, passing the edited item as "updatedSelectedItem" and the
        // negative flag under the same key it arrived with.
        requireView().findViewById<TextView>(R.id.materialDetailsBackButton).setSafeOnClickListener {
            if (onSaveMaterial()) {
                val selectedItemBundle = Bundle()
                val materialOverviewFragment = MaterialDetailsOverview()
                selectedItemBundle.putSerializable("updatedSelectedItem", selectedItem)
                selectedItemBundle.putBoolean("negative", negativeAllowed)
                materialOverviewFragment.arguments = selectedItemBundle
                requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(
                    R.anim.enter_from_left,
                    R.anim.exit_to_right
                ).replace(R.id.rightWorkflowDetailContent, materialOverviewFragment, "findThisFragment")
                    .addToBackStack(null).commit()

            }
        }

        if (selectedItem != null) {
            view!!.findViewById<EditText>(R.id.materialDetailTitle).setText(selectedItem!!.omschrijving)
            view!!.findViewById<ClearableEditText>(R.id.materialDetailCode).setText(selectedItem!!.code)
            view!!.findViewById<InstantAutoComplete>(R.id.materialDetailType).setText(selectedItem!!.materialType)
            view!!.findViewById<ClearableEditText>(R.id.materialDetailUnit).setText(selectedItem!!.unit)
            // The warehouse is shown as "code - description" when the stored code is found among
            // all warehouses; an empty or unknown code shows an empty field.
            view!!.findViewById<InstantAutoComplete>(R.id.materialDetailWarehouse)
                .setText(selectedItem!!.materialWarehouseCode?.let { getWarehouseNameByCode(it) })


            // Each of the three branches disables the code field, whatever
            // MATERIAL_CATALOG_REQUIRED holds; the MATERIAL_DESCRIPTION_EDIT block just below may
            // enable it again.
            if (Helper.getTabletSetting(context, "MATERIAL_CATALOG_REQUIRED") != null) {
                if (Helper.getTabletSetting(context, "MATERIAL_CATALOG_REQUIRED") == "1") {
                    requireView().findViewById<ClearableEditText>(R.id.materialDetailCode).isEnabled = false
                } else {
                    requireView().findViewById<ClearableEditText>(R.id.materialDetailCode).isEnabled = false
                }
            } else {
                requireView().findViewById<ClearableEditText>(R.id.materialDetailCode).isEnabled = false
            }
            // Title, code, unit price and unit are editable when MATERIAL_DESCRIPTION_EDIT is
            // unset or "1", and read-only for any other value, for example "0".
            if (Helper.getTabletSetting(
                    context,
                    "MATERIAL_DESCRIPTION_EDIT"
                ) != null
            ) {
                if (Helper.getTabletSetting(
                        context,
                        "MATERIAL_DESCRIPTION_EDIT"
                    ) == null ||
                    Helper.getTabletSetting(
                        context,
                        "MATERIAL_DESCRIPTION_EDIT"
                    ) != "1"
                ) {
                    requireView().findViewById<EditText>(R.id.materialDetailTitle).isEnabled = false
                    requireView().findViewById<ClearableEditText>(R.id.materialDetailCode).isEnabled = false
                    requireView().findViewById<ClearableEditText>(R.id.materialDetailUnitPrice).isEnabled = false
                    requireView().findViewById<ClearableEditText>(R.id.materialDetailUnit).isEnabled = false
                } else {
                    requireView().findViewById<EditText>(R.id.materialDetailTitle).isEnabled = true
                    requireView().findViewById<ClearableEditText>(R.id.materialDetailCode).isEnabled = true
                    requireView().findViewById<ClearableEditText>(R.id.materialDetailUnitPrice).isEnabled = true
                    requireView().findViewById<ClearableEditText>(R.id.materialDetailUnit).isEnabled = true
                }
            } else {
                requireView().findViewById<EditText>(R.id.materialDetailTitle).isEnabled = true
                requireView().findViewById<ClearableEditText>(R.id.materialDetailCode).isEnabled = true
                requireView().findViewById<ClearableEditText>(R.id.materialDetailUnitPrice).isEnabled = true
                requireView().findViewById<ClearableEditText>(R.id.materialDetailUnit).isEnabled = true
            }
            // Resolves the stored code to a Warehouse, or null if the code is empty or unknown.
            // That object, not the displayed text, decides what onSaveMaterial writes back.
            chosenWarehouse =
                selectedItem!!.materialWarehouseCode?.let { getWarehouseByCode(it) }

            // The warehouse section is shown only when WAREHOUSE_ENABLED is "1" and hidden when it
            // is unset or any other value.
            if (Helper.getTabletSetting(context, "WAREHOUSE_ENABLED") != null) {
                if (Helper.getTabletSetting(context, "WAREHOUSE_ENABLED") == "1") {
                    requireView().findViewById<LinearLayout>(R.id.layoutMaterialDetailWarehouseContainer).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.layoutMaterialDetailWarehouseContainer).visibility =
                        View.GONE
                }
            } else {
                requireView().findViewById<LinearLayout>(R.id.layoutMaterialDetailWarehouseContainer).visibility = View.GONE
            }
            // Double.toString writes for example 2.0 as "2.0". The total line below uses the raw
            // product, so 2.0 and 3.5 show "7.0" until the first edit makes updateTotal format it.
            view!!.findViewById<ClearableEditText>(R.id.materialDetailNumber)
                .setText(java.lang.Double.toString(selectedItem!!.aantal))
            view!!.findViewById<ClearableEditText>(R.id.materialDetailUnitPrice)
                .setText(java.lang.Double.toString(selectedItem!!.prijsstuk))
            view!!.findViewById<TextView>(R.id.materialDetailTotal)
                .setText(java.lang.Double.toString(selectedItem!!.aantal * selectedItem!!.prijsstuk))
            view!!.findViewById<EditText>(R.id.materialDetailNotes).setText(selectedItem!!.note)

            view!!.findViewById<InstantAutoComplete>(R.id.materialDetailObject).setText(selectedItem!!.materialObjCode)


            // A null indication turns the switch on. Otherwise only "1" turns it on, so "0", "" or
            // any other value leaves it off.
            if (selectedItem!!.materialVisibilityIndication != null) {
                requireView().findViewById<SwitchCompat>(R.id.materialVisibilitySwitch)
                    .setChecked(selectedItem!!.materialVisibilityIndication == "1")
            } else {
                requireView().findViewById<SwitchCompat>(R.id.materialVisibilitySwitch).isChecked = true
            }
            if (selectedItem!!.materialsBillableIndication != null) {
                requireView().findViewById<SwitchCompat>(R.id.materialsBillableIndicationSwitch)
                    .setChecked(selectedItem!!.materialsBillableIndication == "1")
            } else {
                requireView().findViewById<SwitchCompat>(R.id.materialsBillableIndicationSwitch).isChecked =
                    true
            }

            // Each of the five fixed free fields is filled and shown only when a label is
            // configured, and that label becomes its title. Unshown fields stay empty, and
            // onSaveMaterial stores them as null.
            if (Helper.getCustomField(context, "MaterialFreeField1") != null) {
                requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField1)
                    .setText(selectedItem!!.materialFreeField1)
                requireView().findViewById<LinearLayout>(R.id.materialDetailFreeField1Container).visibility =
                    View.VISIBLE
                if (Helper.getCustomField(activity, "MaterialFreeField1") != null)
                    requireView().findViewById<TextView>(R.id.materialDetailFreeField1Title)
                        .setText(Helper.getCustomField(activity, "MaterialFreeField1"))
            }
            if (Helper.getCustomField(context, "MaterialFreeField2") != null) {
                requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField2)
                    .setText(selectedItem!!.materialFreeField2)
                requireView().findViewById<LinearLayout>(R.id.materialDetailFreeField2Container).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFF2).visibility = View.VISIBLE
                if (Helper.getCustomField(activity, "MaterialFreeField2") != null)
                    requireView().findViewById<TextView>(R.id.materialDetailFreeField2Title)
                        .setText(Helper.getCustomField(activity, "MaterialFreeField2"))
            }
            if (Helper.getCustomField(context, "MaterialFreeField3") != null) {
                requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField3)
                    .setText(selectedItem!!.materialFreeField3)
                requireView().findViewById<LinearLayout>(R.id.materialDetailFreeField3Container).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFF3).visibility = View.VISIBLE
                if (Helper.getCustomField(activity, "MaterialFreeField3") != null)
                    requireView().findViewById<TextView>(R.id.materialDetailFreeField3Title)
                        .setText(Helper.getCustomField(activity, "MaterialFreeField3"))
            }
            if (Helper.getCustomField(context, "MaterialFreeField4") != null) {
                requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField4)
                    .setText(selectedItem!!.materialFreeField4)
                requireView().findViewById<LinearLayout>(R.id.materialDetailFreeField4Container).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFF4).visibility = View.VISIBLE
                if (Helper.getCustomField(activity, "MaterialFreeField4") != null)
                    requireView().findViewById<TextView>(R.id.materialDetailFreeField4Title)
                        .setText(Helper.getCustomField(activity, "MaterialFreeField4"))
            }
            if (Helper.getCustomField(context, "MaterialFreeField5") != null) {
                requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField5)
                    .setText(selectedItem!!.materialFreeField5)
                requireView().findViewById<LinearLayout>(R.id.materialDetailFreeField5Container).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFF5).visibility = View.VISIBLE
                if (Helper.getCustomField(activity, "MaterialFreeField5") != null)
                    requireView().findViewById<TextView>(R.id.materialDetailFreeField5Title)
                        .setText(Helper.getCustomField(activity, "MaterialFreeField5"))
            }
            // When the item has no freeFields, materialFreeField keeps its fresh instance, and
            // onSaveMaterial assigns that instance to the item.
            if (selectedItem!!.freeFields != null) {
                materialFreeField = selectedItem!!.freeFields!!
            }
        }
        // Only "0" hides unit price and total. Unset or any other value leaves them visible.
        if (Helper.getTabletSetting(context, "SHOW_PRICES") != null) {
            if (Helper.getTabletSetting(context, "SHOW_PRICES") == "0") {
                view!!.findViewById<ClearableEditText>(R.id.materialDetailUnitPrice).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.materialDetailTotal).visibility = View.GONE
            }
        }
    }

    /**
     * Adds one row per configured MATERIAL field, in the order Helper returns them. Each row's
     * value comes from the getter getVal_value_<order>; for order 3 that is getVal_value_3, and
     * the widget gets the id of R.id.val_value_3. Any exception, including a null getter result
     * cast to String, ends the loop, so later fields get no row; it is then reported and logged.
     */
    private fun initExtraFreefields() {
        val customFields = Helper.getFieldsForType(context, "MATERIAL")
        try {
            for (field in customFields) {
                val currentFreeField = MaterialFreeField::class.java;
                val getMethod = currentFreeField.getMethod("getVal_value_" + field.order);
                val value = getMethod.invoke(materialFreeField);
                // Rows are appended to the materialFreefields container, so calling this twice
                // would add a second set of rows.
                this.requireView().findViewById<LinearLayout>(R.id.materialFreefields).addView(
                    addFreefieldDetail(
                        field.name,
                        getResId("val_value_" + field.order, R.id::class.java),
                        value as String,
                        field.type,
                        field.values
                    )
                )
            }
        } catch (e: Exception) {
            // The crash report identifies the company ID, the worksheet and the logged-in employee
            // as "number - first last", using empty strings when any of these is missing.
            val subject = this.javaClass.simpleName
            CrashReporter.reportCustomCrash(
                subject,
                MainActivity.helper.bedrijfsID ?: "",
                MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let { "${it.number} - ${it.firstname} ${it.lastname}" } ?: ""
            )
            Log.d("ObjPartError", e.message.toString())
        }
    }

    /**
     * Inflates one object_freefield_row and shows only the widget that fits the field type. It
     * gives that widget the reflected id so onSaveMaterial can find it later. A type not handled
     * below returns the row with no widget made visible and no id assigned.
     */
    private fun addFreefieldDetail(
        title: String,
        id: Int,
        value: String?,
        type: String?,
        values: String?
    ): View {
        val inflater =
            activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val freefield = inflater.inflate(R.layout.object_freefield_row, null)
        when (type) {
            "TEXT" -> {
                val fieldTitle: TextView = freefield.findViewById(R.id.objectFreefieldTitle)
                val fieldValue: EditText = freefield.findViewById(R.id.objectFreefieldEdit)
                fieldValue.visibility = View.VISIBLE
                fieldValue.hint = title
                fieldValue.setText(value)
                fieldTitle.text = title
                // onSaveMaterial finds this widget by the same id. If getResId returned -1
                // (View.NO_ID), the later lookup finds nothing.
                fieldValue.id = id
            }
            "DATE" -> {
                val fieldTitle: TextView = freefield.findViewById(R.id.objectFreefieldTitle)
                val fieldValue: EditText = freefield.findViewById(R.id.objectFreefieldEdit)
                fieldValue.visibility = View.VISIBLE
                // An empty stored value shows the field title as a hint instead.
                if (value != "") fieldValue.setText(value) else fieldValue.hint = title
                fieldTitle.text = title
                // Without input type and focus no keyboard opens; the tap listener opens a date
                // picker instead.
                fieldValue.inputType = InputType.TYPE_NULL
                fieldValue.isFocusable = false
                // Remembers which field opened the picker before showing it, so onDateSet writes
                // the day-month-year result into this field.
                fieldValue.setOnClickListener {
                    temporaryEt = fieldValue
                    DatePickerFragmentDialog.newInstance()
                        .show(childFragmentManager, "DatePickerFragmentDialog")
                    selectedPicker = "freefield"
                }
                fieldValue.id = id
            }
            "DATETIME" -> {
                val fieldTitle: TextView = freefield.findViewById(R.id.objectFreefieldTitle)
                val fieldValue: EditText = freefield.findViewById(R.id.objectFreefieldEdit)
                fieldValue.visibility = View.VISIBLE
                if (value != "") fieldValue.setText(value) else fieldValue.hint =
                    title
                fieldTitle.text = title
                fieldValue.inputType = InputType.TYPE_NULL
                fieldValue.isFocusable = false
                fieldValue.setOnClickListener {
                    temporaryEt = fieldValue
                    // The DATETIME picker includes time in 24-hour mode and starts at
                    // freeFieldTime. Its result arrives in onTimeSet as day-month-year
                    // hours:minutes.
                    DatePickerFragmentDialog.newInstance(
                        DateTimeBuilder.newInstance()
                            .withTime(true)
                            .with24Hours(true)
                            .withTheme(R.style.PickersTheme)
                            .withSelectedDate(freeFieldTime.timeInMillis)
                    ).show(childFragmentManager, "DatePickerFragmentDialog")
                    selectedPicker = "freefield"
                }
                fieldValue.id = id
            }

            "NUMBER" -> {
                val fieldTitle: TextView = freefield.findViewById(R.id.objectFreefieldTitle)
                // NUMBER fields use the row's separate numeric EditText rather than
                // objectFreefieldEdit; onSaveMaterial reads both kinds as EditText.
                val fieldValueNumber: EditText = freefield.findViewById(R.id.objectFreefieldEditNumeric)
                fieldValueNumber.visibility = View.VISIBLE
                fieldValueNumber.setText(value)
                fieldValueNumber.hint = title
                fieldTitle.text = title
                fieldValueNumber.id = id
            }
            "CHECKBOX" -> {
                val fieldTitle: TextView = freefield.findViewById(R.id.objectFreefieldTitle)
                val fieldValueCheckbox: CheckBox = freefield.findViewById(R.id.objectFreeFieldCheckbox)
                fieldTitle.visibility = View.VISIBLE
                fieldTitle.text = title
                fieldValueCheckbox.visibility = View.VISIBLE
                fieldValueCheckbox.id = id
                fieldValueCheckbox.buttonTintList = ColorStateList.valueOf(resources.getColor(R.color.outsmart_secondary))
                // Only "1" checks the box; onSaveMaterial writes it back as "1" or "0".
                fieldValueCheckbox.isChecked = value == "1"
            }
            "DROPDOWN" -> {
                // The localized "select option" text is put in front as entry 0, so values "A;B"
                // give the spinner ["<select option>", "A", "B"]. A null values string leaves
                // valueArray null, the !! below throws, and initExtraFreefields' catch stops
                // adding further fields.
                val valueArray = values?.let { (getString(R.string.select_option) + ";" + it).split(";").toTypedArray() }
                val fieldTitle: TextView = freefield.findViewById(R.id.objectFreefieldTitle)
                val fieldValueSpinner: Spinner = freefield.findViewById(R.id.objectFreefieldSpinner)
                fieldValueSpinner.visibility = View.VISIBLE
                fieldTitle.text = title
                val orderingAdapter = ArrayAdapter(
                    context!!,
                    R.layout.spinner_item_right,
                    valueArray!!
                )
                orderingAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item
                )
                fieldValueSpinner.adapter = orderingAdapter
                // An empty stored value selects the placeholder at index 0; a stored "B" in the
                // example above selects index 2.
                fieldValueSpinner.setSelection(if (value != "") valueArray.toList().indexOf(value) else 0)
                fieldValueSpinner.id = id
            }
            "DROPDOWN_MULTIPLE" -> {
                val fieldTitle: TextView = freefield.findViewById(R.id.objectFreefieldTitle)
                fieldTitle.visibility = View.VISIBLE
                fieldTitle.text = title
                val fieldValueDropdown: TextView =
                    freefield.findViewById(R.id.objectFreeFieldTitleDropdown)
                // Options are split on "; " when that appears, otherwise on ";". A string with no
                // semicolon is one option. For "a; b;" the split gives ["a", "b;"], and the
                // trailing ";" is then stripped from the last element.
                var valueArray = arrayOf<String>()
                if (values != null) {
                    if (values.contains("; ")) {
                        valueArray = values.split("; ").toTypedArray()
                    } else if (values.contains(";")) {
                        valueArray = values.split(";").toTypedArray()
                    } else if (values.isNotEmpty()) {
                        valueArray = arrayOf(values)
                    }
                }
                if (valueArray.isNotEmpty()) {
                    valueArray[valueArray.lastIndex] = valueArray[valueArray.lastIndex].replace(";", "")
                }
                // The stored selection is split with the same rules as the options, so "a; c" and
                // "a;c" both give ["a", "c"].
                var valueValues = arrayOf<String>()
                if (!value.isNullOrEmpty()) {
                    if (value.contains("; ")) {
                        valueValues = value.split("; ").toTypedArray()
                    } else if (value.contains(";")) {
                        valueValues = value.split(";").toTypedArray()
                    } else {
                        valueValues = arrayOf(value)
                    }
                }
                if (valueValues.isNotEmpty()) {
                    valueValues[valueValues.lastIndex] =
                        valueValues[valueValues.lastIndex].replace(";", "")
                }
                // Keeps only stored values that are still options, in stored order. With options
                // ["a","b","c"] and stored "c;x;a", the text becomes "c;a".
                val matchedValues = ArrayList<String>()
                for (n in valueValues.indices) {
                    for (m in valueArray.indices) {
                        if (valueValues[n] == valueArray[m]) {
                            matchedValues.add(valueValues[n])
                        }
                    }
                }
                val strBuilder = StringBuilder()
                for (i in matchedValues.indices) {
                    strBuilder.append(matchedValues[i])
                    if (i != matchedValues.size - 1) {
                        strBuilder.append(";")
                    }
                }
                fieldValueDropdown.visibility = View.VISIBLE

                // The row was just inflated, so this is empty and the matched text is always the
                // starting display.
                if (fieldValueDropdown.text.isNullOrEmpty()) {
                    fieldValueDropdown.text = strBuilder
                }
                fieldValueDropdown.id = id
                //opens dialog and saves values
                val checkedItems = BooleanArray(valueArray.size)
                val selectedItemsList = ArrayList<Int>()
                if (valueValues.isNotEmpty()) {
                    for (j in valueArray.indices) {
                        for (k in valueValues.indices) {
                            if (valueArray[j] == valueValues[k]) {
                                checkedItems[j] = true
                                break
                            } else
                                checkedItems[j] = false
                        }
                    }
                }
                val items = valueArray.toList().toTypedArray<CharSequence>()
                fieldValueDropdown.setSafeOnClickListener {
                    // Snapshot of the checks as they were when the dialog opened. The dialog
                    // updates checkedItems as boxes are toggled, so Cancel copies this snapshot
                    // back and the next open shows the earlier state.
                    val checkedBefore = checkedItems.copyOf()
                    val builder = this@MaterialDetailsEdit.context?.let {
                        AlertDialog.Builder(
                            it
                        )
                    }
                    builder?.setTitle(getString(R.string.select_option))
                    builder?.setCancelable(false)
                    builder
                        ?.setMultiChoiceItems(items, checkedItems) { _, which, isChecked ->
                            if (isChecked) {
                                selectedItemsList.add(which)
                                selectedItemsList.sort()
                            } else {
                                selectedItemsList.remove(which)
                            }
                        }
                        ?.setPositiveButton("OK") { dialog, _ ->
                            val indieces = checkedItems.indices.filter { checkedItems[it] }
                            selectedItemsList.clear()
                            selectedItemsList.addAll(indieces)
                            selectedItemsList.sort()
                            val strBuilder = StringBuilder()
                            for (i in 0 until selectedItemsList.size) {
                                strBuilder.append(valueArray[selectedItemsList[i]])
                                if (i != selectedItemsList.size - 1)
                                    strBuilder.append(";")
                            }
                            if (strBuilder.toString() == "") {
                                fieldValueDropdown.text = ""
                            } else {
                                fieldValueDropdown.text = strBuilder.toString()
                            }
                            Helper.setChanged(context, "1")
                            dialog.dismiss()
                        }
                        ?.setNegativeButton("Cancel") { dialog, _ ->
                            checkedBefore.copyInto(checkedItems)
                            dialog.dismiss()
                        }
                    val dialog = builder?.create()
                    dialog?.show()
                }
            }
        }

        return freefield
    }

    /**
     * Reads the static int constant named resName from the given R class by reflection; since the
     * field is static, the object passed to getInt is ignored. A missing name or a null resName is
     * reported and yields -1, which equals View.NO_ID.
     */
    fun getResId(resName: String?, c: Class<*>): Int {
        return try {
            val idField = c.getDeclaredField(resName!!)
            idField.getInt(idField)
        } catch (e: Exception) {
            val subject = this.javaClass.simpleName
            CrashReporter.reportCustomCrash(subject,
                MainActivity.helper.bedrijfsID ?: "",
                MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let { "${it.number} - ${it.firstname} ${it.lastname}" } ?: "")
            e.printStackTrace()
            -1
        }
    }



    /**
     * Each picker opens an activity with its own request code (1 warehouse, 2 material type, 3
     * catalogue search, 4 object), and onActivityResult applies the result. The clear icons only
     * empty text, except for the warehouse clear, which also drops chosenWarehouse because save
     * reads that field, not the text.
     */
    private fun initClickListeners() {
        requireView().findViewById<InstantAutoComplete>(R.id.materialDetailWarehouse).setSafeOnClickListener {
            showWarehousesDialog()
        }
        requireView().findViewById<InstantAutoComplete>(R.id.materialDetailType).setSafeOnClickListener {
            showMaterialTypesDialog()
        }
        view!!.findViewById<ImageView>(R.id.materialSearch).setSafeOnClickListener {
            val intent = Intent(context, MaterialSearchDialog::class.java)
            startActivityForResult(intent, 3)
        }
        view!!.findViewById<ImageView>(R.id.materialDetailWarehouseClear).setSafeOnClickListener {
            requireView().findViewById<InstantAutoComplete>(R.id.materialDetailWarehouse).text.clear()
            chosenWarehouse = null
        }
        view!!.findViewById<ImageView>(R.id.materialObjectClear).setSafeOnClickListener {
            requireView().findViewById<InstantAutoComplete>(R.id.materialDetailObject).text.clear()
        }
        view!!.findViewById<ImageView>(R.id.materialTypeClear).setSafeOnClickListener {
            requireView().findViewById<InstantAutoComplete>(R.id.materialDetailType).text.clear()
        }
        //hide workflow nav container

        if (activity is MultiPaneWorkflowActivity) {
            // Both workflow hosts have a bottom navigation container; it is hidden while this
            // editor is open, and the keyboard is closed first.
            KeyboardUtils.hideKeyboard(activity)
            (activity as MultiPaneWorkflowActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.GONE
        }
        if (activity is WorkflowDetailActivity) {
            KeyboardUtils.hideKeyboard(activity)
            (activity as WorkflowDetailActivity).findViewById<LinearLayout>(R.id.workflowNavContainer).visibility = View.GONE
        }

        // The object picker opens whenever getExistingObjects returns a list, even an empty one.
        // The error path is taken only when no raw objects could be loaded.
        view!!.findViewById<InstantAutoComplete>(R.id.materialDetailObject).setSafeOnClickListener {
            if (getExistingObjects() != null) {
                showObjectSearchDialog()
            } else {
                showObjectError()
            }
        }

    }

    /**
     * The chosen Warehouse returns in onActivityResult under request code 1.
     */
    private fun showWarehousesDialog(): Boolean {
        val intent = Intent(context, SelectWarehousesDialog::class.java)
        startActivityForResult(intent, 1)
        return true
    }

    /**
     * The chosen MaterialType returns in onActivityResult under request code 2.
     */
    private fun showMaterialTypesDialog(): Boolean {
        val intent = Intent(context, SelectMaterialTypeDialog::class.java)
        startActivityForResult(intent, 2)
        return true

    }

    /**
     * Leaving the screen saves automatically. A failed validation during stop still raises the
     * required-fields alert and toasts, and the shared list is then left unchanged apart from free
     * fields.
     */
    override fun onStop() {
        super.onStop()
        if (!isCancelled) {
            onSaveMaterial()
        }
    }

    private var valid = true
    /**
     * Reset to true at the start of each onSaveMaterial validation pass and set false for each
     * missing required field.
     */
    private var materialValid = true

    /**
     * Runs in four stages: a negative check on number and price, copying every configured free
     * field from its widget into materialFreeField, a required-field check that shows an alert
     * listing what is missing, and finally parsing and writing the form into selectedItem and the
     * shared list. Returns true whenever the negative check and the required check both pass, even
     * if a number then fails to parse and only a toast is shown.
     */
    private fun onSaveMaterial(): Boolean {
        var canSave = true
        // Negative number and price block saving only when negatives are disallowed. The raw text
        // is parsed here after commas are replaced.
        if (!negativeAllowed) {
            val number = requireView().findViewById<ClearableEditText>(R.id.materialDetailNumber).text.toString()
            val price = requireView().findViewById<ClearableEditText>(R.id.materialDetailUnitPrice).text.toString()
            // Commas count as decimal points, so "-1,5" becomes -1.5 and blocks the save. Text
            // that does not parse, like "abc", counts as 0.0 here and is caught by the later parse
            // instead.
            if (number != "" && (number.replace(',', '.').toDoubleOrNull() ?: 0.0) < 0) {
                canSave = false
            }
            if (price != "" && (price.replace(',', '.').toDoubleOrNull() ?: 0.0) < 0) {
                canSave = false
            }
        }
        // Runs before validation, so free-field edits reach materialFreeField, and through it the
        // item's freeFields, even when the save is refused below. Any exception stops copying the
        // remaining fields.
        val customFields = Helper.getFieldsForType(context, "MATERIAL")
        try {
            for (field in customFields) {
                val currentSetMethod = MaterialFreeField::class.java;
                val currentGetMethod = MaterialFreeField::class.java;

                // getDeclaredMethod finds only methods declared on MaterialFreeField itself, with
                // names built from the order, such as setVal_value_3(String) for order 3.
                val valueSetMethod =
                    currentSetMethod.getDeclaredMethod("setVal_value_" + field.order, String::class.java);
                val valueGetMethod =
                    currentGetMethod.getDeclaredMethod("getVal_value_" + field.order)

                // A spinner left on the placeholder entry is stored as "".
                if (field.type == "DROPDOWN") {
                    val value: Spinner =
                        viewHolder!!.findViewById(getResId("val_value_" + field.order, R.id::class.java))
                    if (value.selectedItem.toString() != getString(R.string.select_option)) {
                        valueSetMethod.invoke(materialFreeField, value.selectedItem.toString())
                    } else {
                        valueSetMethod.invoke(materialFreeField, "");
                    }
                } else if (field.type == "DROPDOWN_MULTIPLE") {
                    // Stores the joined text shown in the view, for example "a;c".
                    val value: TextView =
                        viewHolder!!.findViewById(getResId("val_value_" + field.order, R.id::class.java))
                    valueSetMethod.invoke(materialFreeField, value.text.toString());
                } else if (field.type == "CHECKBOX") {
                    val value: CheckBox =
                        viewHolder!!.findViewById(getResId("val_value_" + field.order, R.id::class.java))
                    val valueString: String
                    if (value.isChecked) {
                        valueString = "1";
                    } else {
                        valueString = "0";
                    }
                    valueSetMethod.invoke(materialFreeField, valueString);
                } else {
                    // TEXT, NUMBER, DATE, DATETIME and any other type are read as EditText. A type
                    // that got no widget id has no view to find, and the resulting exception ends
                    // the loop.
                    val value: EditText =
                        viewHolder!!.findViewById(getResId("val_value_" + field.order, R.id::class.java))
                    valueSetMethod.invoke(materialFreeField, value.text.toString());
                }
            }
        } catch (e: Exception) {
            val subject = this.javaClass.simpleName
            CrashReporter.reportCustomCrash(
                subject,
                MainActivity.helper.bedrijfsID ?: "",
                MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let { "${it.number} - ${it.firstname} ${it.lastname}" } ?: ""
            )
            Log.e("ERROR", e.message.toString())
        }
        materialValid = true
        val stringBuff = ArrayList<String>()
        if (requireView().findViewById<EditText>(R.id.materialDetailTitle).text.toString() == "") {
            materialValid = false
            stringBuff.add(getString(R.string.materiaal))
        }
        if (requireView().findViewById<ClearableEditText>(R.id.materialDetailNumber).text.toString() == "") {
            materialValid = false
            stringBuff.add(getString(R.string.aantal))
        }
        // Unit price is required when SHOW_PRICES is unset or "1". With "0" the field is hidden;
        // any other value leaves it shown but optional.
        if (Helper.getTabletSetting(context, "SHOW_PRICES") == null ||
            Helper.getTabletSetting(context, "SHOW_PRICES") == "1") {
            if (requireView().findViewById<ClearableEditText>(R.id.materialDetailUnitPrice).text.toString() == "") {
                materialValid = false
                stringBuff.add(getString(R.string.prijsstuk))
            }
        }

        if (Helper.getTabletSetting(
                context,
                "MATERIAL_TYPE_REQUIRED"
            ) == null || Helper.getTabletSetting(
                context,
                "MATERIAL_TYPE_REQUIRED"
            ) == "1"
        ) {
            if (requireView().findViewById<InstantAutoComplete>(R.id.materialDetailType).text.toString() == "") {
                // An empty type is rejected only when material types are configured, so with no
                // types at all the requirement never blocks.
                val types = Helper.getMaterialTypes(context)
                if (types.isNotEmpty()) {
                    materialValid = false
                    stringBuff.add(getString(R.string.material_type_hint))
                }
            }
        }

        // Missing labels are joined with a trailing comma. A missing title and number give the
        // required-fields text, a line break and then "<materiaal>, <aantal>, ".
        if (stringBuff.size > 0) {
            var concatString = ""
            for (s in stringBuff) {
                concatString = "$concatString$s, "
            }
            val toastText = getString(R.string.this_fields_are_required) + " \n " +
                    concatString
            val requiredString = getString(R.string.fill_required_fields)
            val alert =
                requireActivity().alert(
                    toastText,
                    requiredString
                ) {
                    // Both buttons only dismiss the alert. The negative one first calls this
                    // fragment's onBackPressed, which just returns false.
                    positiveButton(android.R.string.yes) { it.dismiss() }
                    negativeButton(android.R.string.cancel) {
                        onBackPressed()
                        it.dismiss()
                    }
                }.show()
            // The buttons are tinted after show(), because the dialog creates them only then.
            alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(
                ContextCompat.getColor(alert.context, R.color.outsmart_secondary)
            )
            alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(
                ContextCompat.getColor(alert.context, R.color.outsmart_secondary)
            )
        }
        // The negative-value toast can appear together with the required-fields alert, since both
        // checks run on every attempt.
        if (!canSave) {
            Toast.makeText(context, getString(R.string.numbers_not_valid), Toast.LENGTH_LONG).show()
        }
        if (canSave) {
            if (materialValid) {
                if (!requireView().findViewById<EditText>(R.id.materialDetailTitle).text.toString().equals(""))
                    if (!requireView().findViewById<ClearableEditText>(R.id.materialDetailNumber).text.toString()
                            .equals("")
                    ) {
                        // Comma decimals are accepted, so "2,5" becomes 2.5. An empty price,
                        // possible when prices are hidden, is stored as 0.
                        val strNumber = requireView().findViewById<ClearableEditText>(R.id.materialDetailNumber).text.toString()
                            .replace(',', '.')
                        var strPrice =
                            requireView().findViewById<ClearableEditText>(R.id.materialDetailUnitPrice).text.toString()
                        if (!strPrice.equals("")) {
                            strPrice = strPrice.replace(',', '.')
                        } else {
                            strPrice = "0"
                        }
                        var validNumber = false
                        var number = 0.0
                        try {
                            number = strNumber.toDouble()
                            validNumber = true
                        } catch (e1: NumberFormatException) {
                            number = 0.0
                        }
                        var validPrice = false
                        var price = 0.0
                        try {
                            price = strPrice.toDouble()
                            validPrice = true
                        } catch (e1: NumberFormatException) {
                            price = 0.0
                        }
                        // Copies the form into the shared item only when both numbers parsed. With
                        // a null selectedItem nothing is written, yet the method still returns
                        // true.
                        if (validNumber && validPrice) {
                            if (selectedItem != null) {
                                selectedItem!!.code =
                                    requireView().findViewById<ClearableEditText>(R.id.materialDetailCode).text.toString()
                                selectedItem!!.omschrijving =
                                    requireView().findViewById<EditText>(R.id.materialDetailTitle).text.toString()
                                selectedItem!!.unit =
                                    requireView().findViewById<ClearableEditText>(R.id.materialDetailUnit).text.toString()
                                selectedItem!!.aantal = number
                                selectedItem!!.prijsstuk = price
                                selectedItem!!.note =
                                    requireView().findViewById<EditText>(R.id.materialDetailNotes).text.toString()
                                selectedItem!!.freeFields = materialFreeField
                                selectedItem!!.materialObjCode =
                                    requireView().findViewById<InstantAutoComplete>(R.id.materialDetailObject).text.toString()
                                // Empty fixed free fields are stored as null, not "", and the same
                                // holds for material type below.
                                selectedItem!!.materialFreeField1 =
                                    if (requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField1).text.toString()
                                            .isEmpty()
                                    ) null else requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField1).text.toString()
                                selectedItem!!.materialFreeField2 =
                                    if (requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField2).text.toString()
                                            .isEmpty()
                                    ) null else requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField2).text.toString()
                                selectedItem!!.materialFreeField3 =
                                    if (requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField3).text.toString()
                                            .isEmpty()
                                    ) null else requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField3).text.toString()
                                selectedItem!!.materialFreeField4 =
                                    if (requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField4).text.toString()
                                            .isEmpty()
                                    ) null else requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField4).text.toString()
                                selectedItem!!.materialFreeField5 =
                                    if (requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField5).text.toString()
                                            .isEmpty()
                                    ) null else requireView().findViewById<ClearableEditText>(R.id.materialDetailFreeField5).text.toString()
                                selectedItem!!.materialType =
                                    if (requireView().findViewById<InstantAutoComplete>(R.id.materialDetailType).text.toString()
                                            .isEmpty()
                                    ) null else requireView().findViewById<InstantAutoComplete>(R.id.materialDetailType).text.toString()
                                // An empty string is stored when no warehouse is chosen. A chosen
                                // one also becomes the default that updateMaterialFields fills in
                                // for the next catalogue selection.
                                selectedItem!!.materialWarehouseCode = chosenWarehouse?.code ?: ""
                                selectedItem!!.materialVisibilityIndication =
                                    if (requireView().findViewById<SwitchCompat>(R.id.materialVisibilitySwitch).isChecked) "1" else "0"
                                selectedItem!!.materialsBillableIndication =
                                    if (requireView().findViewById<SwitchCompat>(R.id.materialsBillableIndicationSwitch).isChecked) "1" else "0"
                                if (selectedItem!!.materialWarehouseCode != "") {
                                    Helper.setWarehouseDefault(
                                        context,
                                        selectedItem!!.materialWarehouseCode
                                    )
                                }
                                // Called after aantal and prijsstuk have been assigned, so it
                                // works with the new values.
                                selectedItem!!.updateTotaal()
                            }
                            // Uses the same lookup as onCreate. Only a found entry is replaced and
                            // the edit marked changed; an item no longer in the list is left out
                            // of the list.
                            if (selectedItem != null) {
                                var index = -1
                                if (selectedItem!!.rowId != "") {
                                    for (i in MainActivity.edit.materials.indices) {
                                        if (MainActivity.edit.materials[i].rowId == selectedItem!!.rowId) {
                                            index = i
                                            break
                                        }
                                    }
                                    if (index != -1) {
                                        MainActivity.edit.materials[index] = selectedItem
                                        MainActivity.edit.setChanged(
                                            true,
                                            true,
                                            false,
                                            context
                                        )
                                    }
                                } else {
                                    for (i in MainActivity.edit.materials.indices) {
                                        if (MainActivity.edit.materials[i].code == selectedItem!!.code &&
                                            MainActivity.edit.materials[i].tableId == selectedItem!!.tableId &&
                                            MainActivity.edit.materials[i].rowId == selectedItem!!.rowId
                                        ) {
                                            index = i
                                            break
                                        }
                                    }
                                    if (index != -1) {
                                        MainActivity.edit.materials[index] = selectedItem
                                        MainActivity.edit.setChanged(
                                            true,
                                            true,
                                            false,
                                            context
                                        )
                                    }

                                }
                            }
                            // Notifies the adapter over the shared list, then resets the price
                            // views through togglePrice(false).
                            resetMaterialenAdapter()
                            togglePrice(false)
                        } else {
                            if (!validNumber) {
                                Toast.makeText(
                                    context,
                                    "Wrong input for number of material",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            if (!validPrice) {
                                Toast.makeText(
                                    context,
                                    "Wrong input for the price of material",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                // Runs for every save that passed validation, after the write-back above, so the
                // database gets the freeFields just assigned to the item.
                updateFreeField();
                return true
            }
        }
        return false
    }

    /**
     * Stores the item's free fields: an existing row for the item is updated by tableId, otherwise
     * a row is inserted with the worksheet ID and tableId. Nothing happens when there is no item
     * or no database.
     */
    private fun updateFreeField() {
        val dbHelper = DatabaseHelper.getInstance(context)
        val db = dbHelper?.readableDatabase

        if (selectedItem != null) {
            if (db != null && DatabaseHelper.checkMaterialFreefieldsExists(db, selectedItem!!)) {
                Log.d("TESTMSG ", "Call update")
                if (db != null) {
                    DatabaseHelper.updateMaterialFreefields(
                        db,
                        selectedItem!!.tableId,
                        selectedItem!!.freeFields
                    )
                }
            } else {
                if (db != null) {
                    DatabaseHelper.addMaterialFreefields(
                        db,
                        MainActivity.edit.worksheet_id,
                        selectedItem!!.tableId,
                        selectedItem!!.freeFields
                    )
                }
            }
        }
    }

    private fun resetMaterialenAdapter() {
        materials_adapter?.notifyDataSetChanged()
    }

    /**
     * Acts only when SHOW_PRICES is "0". The number field gets a Done key and no next-focus
     * target, so the keyboard does not try to move to the hidden price. Price and total become
     * INVISIBLE for false, which keeps their layout space, unlike the GONE set in initEditFields.
     */
    private fun togglePrice(next: Boolean) {
        if (Helper.getTabletSetting(context, "SHOW_PRICES") != null) {
            if (Helper.getTabletSetting(context, "SHOW_PRICES") == "0") {
                val number: ClearableEditText? = view!!.findViewById(R.id.materialDetailNumber)
                if (number != null) {
                    number.imeOptions = EditorInfo.IME_ACTION_DONE
                    number.nextFocusDownId = View.NO_ID
                    number.nextFocusForwardId = View.NO_ID
                    number.nextFocusRightId = View.NO_ID
                }
                view!!.findViewById<ClearableEditText>(R.id.materialDetailUnitPrice).visibility =
                    if (next) View.VISIBLE else View.INVISIBLE
                view!!.findViewById<TextView>(R.id.materialDetailTotal).visibility =
                    if (next) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    /**
     * Replaces the form with a material picked from the catalogue: code, title, unit price, unit,
     * the five fixed free fields and both switches, with the number reset to "1" so the total
     * equals the unit price. The type default is applied whenever set, and the warehouse default
     * only if the warehouse field is empty and MainActivity.helper.showAutomaticWarehouse() allows
     * it.
     */
    private fun updateMaterialFields(selectedMaterial: Material) {
        view!!.findViewById<ClearableEditText>(R.id.materialDetailCode)
            .setText(selectedMaterial.artikelcode)
        view!!.findViewById<EditText>(R.id.materialDetailTitle)
            .setText(selectedMaterial.omschrijving)
        togglePrice(false)
        var price = "0"
        // A price of "12,50" is stored as "12.50"; an empty price becomes "0".
        if (selectedMaterial.stukprijs != "") {
            price = selectedMaterial.stukprijs.toString().replace(',', '.')
        }
        view!!.findViewById<ClearableEditText>(R.id.materialDetailUnitPrice).setText(price)
        view!!.findViewById<ClearableEditText>(R.id.materialDetailUnit)
            .setText(selectedMaterial.unit)
        view!!.findViewById<ClearableEditText>(R.id.materialDetailNumber).setText("1")
        view!!.findViewById<ClearableEditText>(R.id.materialDetailFreeField1)
            .setText(selectedMaterial.freeField1)
        view!!.findViewById<ClearableEditText>(R.id.materialDetailFreeField2)
            .setText(selectedMaterial.freeField2)
        view!!.findViewById<ClearableEditText>(R.id.materialDetailFreeField3)
            .setText(selectedMaterial.freeField3)
        view!!.findViewById<ClearableEditText>(R.id.materialDetailFreeField4)
            .setText(selectedMaterial.freeField4)
        view!!.findViewById<ClearableEditText>(R.id.materialDetailFreeField5)
            .setText(selectedMaterial.freeField5)
        view!!.findViewById<SwitchCompat>(R.id.materialVisibilitySwitch)
            .setChecked(selectedMaterial.materialVisibilityIndication == "1")
        view!!.findViewById<SwitchCompat>(R.id.materialsBillableIndicationSwitch)
            .setChecked(selectedMaterial.materialsBillableIndication == "1")
        val typeDefault = Helper.getMaterialTypeDefault(context)
        if (typeDefault != null && typeDefault != "") {
            view!!.findViewById<InstantAutoComplete>(R.id.materialDetailType).setText(typeDefault)
        }
        val warehouseDefault = Helper.getWarehouseDefault(context)
        // The default is shown as the bare code, not "code - description", and chosenWarehouse
        // becomes null when the code is unknown.
        if (warehouseDefault != null && warehouseDefault != "" && requireView().findViewById<InstantAutoComplete>(R.id.materialDetailWarehouse).text.toString() == "" && MainActivity.helper.showAutomaticWarehouse()) {
            view!!.findViewById<InstantAutoComplete>(R.id.materialDetailWarehouse)
                .setText(warehouseDefault)
            chosenWarehouse = getWarehouseByCode(warehouseDefault)
        }
        updateTotal()
        // Each call registers another set of watchers on the same fields, in addition to those
        // added in onViewCreated.
        initOnTextChangedListeners()
    }

    /**
     * Recomputes the total only when both number and unit price have text. A part that fails to
     * parse counts as 0.0. The product goes through BigDecimal.valueOf, which uses the decimal
     * string of each double, so 0.1 × 3 gives exactly 0.3.
     */
    private fun updateTotal() {
        if (view!!.findViewById<ClearableEditText>(R.id.materialDetailNumber).text!!.length > 0 &&
            view!!.findViewById<ClearableEditText>(R.id.materialDetailUnitPrice).text!!.length > 0
        ) {
            var count = 0.0
            var unit = 0.0
            try {
                count = requireView().findViewById<ClearableEditText>(R.id.materialDetailNumber).text.toString()
                    .replace(',', '.').toDouble()
                valid = true
            } catch (nfe: NumberFormatException) {
                valid = false
            }
            try {
                unit = requireView().findViewById<ClearableEditText>(R.id.materialDetailUnitPrice).text.toString()
                    .replace(',', '.').toDouble()
                valid = true
            } catch (nfe: NumberFormatException) {
                valid = false
            }
            val result = BigDecimal.valueOf(count).multiply(BigDecimal.valueOf(unit))
            // "#.##" keeps up to two decimals and drops trailing zeros, and CEILING rounds up. For
            // example 3 × 2.345 = 7.035 shows "7.04", and 2 × 1.5 shows "3". The default locale
            // decides the decimal separator.
            val decimalFormat = DecimalFormat("#.##")
            decimalFormat.roundingMode = RoundingMode.CEILING
            val rounded: String = decimalFormat.format(result)
            view!!.findViewById<TextView>(R.id.materialDetailTotal).text =
                rounded
        } else {
            // When either field is empty the total text is left as it was.
            valid = true
        }
    }

    /**
     * Number and unit price recompute the total after every change. The warehouse, object and type
     * fields show their clear icon only while they hold text. Registering adds watchers and never
     * replaces any.
     */
    private fun initOnTextChangedListeners() {
        view!!.findViewById<ClearableEditText>(R.id.materialDetailNumber)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    this@MaterialDetailsEdit.updateTotal()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }
            })

        view!!.findViewById<ClearableEditText>(R.id.materialDetailUnitPrice)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    this@MaterialDetailsEdit.updateTotal()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }
            })

        view!!.findViewById<InstantAutoComplete>(R.id.materialDetailWarehouse)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        if (s.isNotEmpty()) {
                            view!!.findViewById<ImageView>(R.id.materialDetailWarehouseClear).visibility = View.VISIBLE
                        } else {
                            view!!.findViewById<ImageView>(R.id.materialDetailWarehouseClear).visibility = View.GONE
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })

        view!!.findViewById<InstantAutoComplete>(R.id.materialDetailObject)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        if (s.isNotEmpty()) {
                            view!!.findViewById<ImageView>(R.id.materialObjectClear).visibility = View.VISIBLE
                        } else {
                            view!!.findViewById<ImageView>(R.id.materialObjectClear).visibility = View.GONE
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })

        view!!.findViewById<InstantAutoComplete>(R.id.materialDetailType)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        if (s.isNotEmpty()) {
                            view!!.findViewById<ImageView>(R.id.materialTypeClear).visibility = View.VISIBLE
                        } else {
                            view!!.findViewById<ImageView>(R.id.materialTypeClear).visibility = View.GONE
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
    }

    /**
     * Reloads the raw objects and filters them to the klant debtor number, which is passed both as
     * customer and as invoice number. Returns null only when rawObjects is null, for example when
     * the database is unavailable.
     */
    private fun getExistingObjects(): List<WorkorderObject>? {
        setRawObjects()
        if (rawObjects != null) {
            return filterObjects(
                requireContext(),
                rawObjects,
                MainActivity.edit.klant.debtorno,
                MainActivity.edit.klant.debtorno,
                null
            )
        }
        return null
    }

    /**
     * Keeps objects whose objDebiteurNummer equals either debtor number; objects with a null one
     * are dropped. With parentObjCode set, only objects whose objObjCode equals it are kept and
     * the configured filters are skipped. Otherwise an object must pass every configured filter
     * and, when filter is given, contain it in its toString() regardless of case.
     */
    @JvmOverloads
    private fun filterObjects(
        context: Context?,
        rawObjectsFilter: List<WorkorderObject>?,
        customerDebtorNr: String?,
        customerDebtorNrInvoice: String?,
        filter: String?,
        parentObjCode: String? = null
    ): List<WorkorderObject> {
        val objects: MutableList<WorkorderObject> = ArrayList()
        val objectFilters = Helper.getObjectFilterValues(context)

        if (rawObjectsFilter != null) {
            for (object_ in rawObjectsFilter) {
                if (object_.objDebiteurNummer != null) {
                    if (object_.objDebiteurNummer == customerDebtorNr || object_.objDebiteurNummer == customerDebtorNrInvoice) {
                        if (parentObjCode != null) {
                            if (object_.objObjCode != null) {
                                if (object_.objObjCode == parentObjCode) {
                                    objects.add(object_)
                                }
                            }
                        } else if (matchObjectFilters(object_, objectFilters)) {
                            if (filter != null) {
                                if (object_.toString().lowercase(Locale.getDefault())
                                        .contains(filter.lowercase(Locale.getDefault()))
                                ) {
                                    objects.add(object_)
                                }
                            } else {
                                objects.add(object_)
                            }
                        }
                    }
                }
            }
        }

        return objects
    }

    /**
     * Counts the filters that include the object and accepts it only if all of them do: with three
     * filters and two matches it is rejected, and an empty filter map accepts every object. An
     * exception in compareObject, such as a null property, counts as no match and is reported.
     */
    private fun matchObjectFilters(
        object_: WorkorderObject,
        objectFilters: HashMap<String?, String?>
    ): Boolean {
        val objectFiltersSize = objectFilters.size
        var usedFiltersNr = 0

        for (entry in objectFilters.entries) {
            try {
                usedFiltersNr += compareObject(entry, object_)
            } catch (e: Exception) {
                val subject = javaClass.simpleName
                CrashReporter.reportCustomCrash(subject,
                    MainActivity.helper.bedrijfsID ?: "",
                    MainActivity.edit?.worksheet_id ?: "",
                    MainActivity.helper.authEmployee?.let { "${it.number} - ${it.firstname} ${it.lastname}" } ?: ""
                )            }
        }

        return objectFiltersSize == usedFiltersNr
    }

    /**
     * Returns 1 when the object satisfies the filter and 0 otherwise. Most keys do a
     * case-insensitive substring test of the entry value against one property, so filter "abc"
     * matches objBrand "XABCY". A key not listed below always gives 0, and a null property or
     * value throws.
     */
    private fun compareObject(
        entry: MutableMap.MutableEntry<String?, String?>,
        object_: WorkorderObject?
    ): Int {
        val included = 1
        val notIncluded = 0

        // The address codes are compared ignoring case. A null or empty adrCode includes every
        // object.
        if (entry.key == "obj_adr_code") {
            if (MainActivity.edit != null) {
                if (MainActivity.edit.adrCode != null) {
                    if (MainActivity.edit.adrCode.length != 0) {
                        // The entry value plays no part here. The object's objAdrCode must equal
                        // the edit's adrCode regardless of case; a null objAdrCode never matches a
                        // non-empty adrCode.
                        if (object_?.objAdrCode?.lowercase(Locale.getDefault()).equals(MainActivity.edit.adrCode, ignoreCase = true)) {
                            return included
                        }
                    }
                }
            }

            // With no edit, or an adrCode that is null or empty, every object passes. A non-empty
            // adrCode that did not match falls through to the 0 result.
            if (MainActivity.edit == null || MainActivity.edit.adrCode == null) {
                return included
            }
            if (MainActivity.edit.adrCode.length == 0) {
                return included
            }
        } else {
            if (entry.key == "obj_code") {
                if (object_!!.objCode!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }

            if (entry.key == "obj_description") {
                if (object_!!.objDescription!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }

            if (entry.key == "obj_type") {
                if (object_!!.objType!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }

            if (entry.key == "obj_model") {
                if (object_!!.objModel!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }

            if (entry.key == "obj_brand") {
                if (object_!!.objBrand!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }

            if (entry.key == "obj_serialnumber") {
                if (object_!!.objSerialnumber!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }

            if (entry.key == "obj_created") {
                if (object_!!.objCreated!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }

            if (entry.key == "obj_modified") {
                if (object_!!.objModified!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }

            if (entry.key == "obj_date_installation") {
                if (object_!!.objDateInstallation!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_date_last_inspection") {
                if (object_!!.objDateLastInspection!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_date_warranty_expires") {
                if (object_!!.objDateWarrantyExpires!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_floor_level") {
                if (object_!!.objFloorLevel!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_location") {
                if (object_!!.objLocation!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_price") {
                if (object_!!.objPrice!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }

            if (entry.key == "obj_type") {
                if (object_!!.objType!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }

            if (entry.key == "obj_freefield_1") {
                if (object_!!.objFreefield1!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_2") {
                if (object_!!.objFreefield2!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_3") {
                if (object_!!.objFreefield3!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_4") {
                if (object_!!.objFreefield4!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_5") {
                if (object_!!.objFreefield5!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_6") {
                if (object_!!.objFreefield6!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_7") {
                if (object_!!.objFreefield7!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_8") {
                if (object_!!.objFreefield8!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_9") {
                if (object_!!.objFreefield9!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_10") {
                if (object_!!.objFreefield10!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_11") {
                if (object_!!.objFreefield11!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_12") {
                if (object_!!.objFreefield12!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_13") {
                if (object_!!.objFreefield13!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_14") {
                if (object_!!.objFreefield14!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_15") {
                if (object_!!.objFreefield15!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_16") {
                if (object_!!.objFreefield16!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_17") {
                if (object_!!.objFreefield17!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_18") {
                if (object_!!.objFreefield18!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_19") {
                if (object_!!.objFreefield19!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
            if (entry.key == "obj_freefield_20") {
                if (object_!!.objFreefield20!!.lowercase(Locale.getDefault())
                        .contains(entry.value!!.lowercase(Locale.getDefault()))
                ) return included
            }
        }

        return notIncluded
    }

    /**
     * Sets rawObjects to the objects of the klant debtor number, or null without a database. It
     * only assigns when an edit and klant exist, so otherwise the earlier list stays. allObjects
     * is updated only when the opdrachtgever has a debtor number that differs from the klant's.
     */
    fun setRawObjects() {
        val dbHelper = DatabaseHelper.getInstance(context)
        val db = dbHelper?.readableDatabase

        if (MainActivity.edit != null) {
            if (MainActivity.edit.klant != null) {
                rawObjects =
                    if (db != null) DatabaseHelper.getObjects(db, MicroOrm(), MainActivity.edit.klant.debtorno) else null
            }
        }
        var tempObjects: List<WorkorderObject>? = null
        if (MainActivity.edit != null) {
            if (MainActivity.edit.klant != null) {
                if (MainActivity.edit.opdrachtgever != null) {
                    val financialReference: String? =
                        MainActivity.edit.opdrachtgever.debtorno
                    if (financialReference != null) {
                        if (MainActivity.edit.klant.debtorno != financialReference) {
                            if (db != null) {
                                tempObjects = DatabaseHelper.getObjectsWithCustomer(
                                    db, MicroOrm(),
                                    MainActivity.edit.klant.debtorno, financialReference
                                )
                            }
                            if (tempObjects != null) {
                                allObjects = tempObjects
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The search activity is told where it was opened from through its extras, and the chosen
     * object returns in onActivityResult under request code 4.
     */
    private fun showObjectSearchDialog(): Boolean {
        val intent = Intent(context, ObjectSearchDialog::class.java)
        intent.putExtra("showFrom", "addHours")
        intent.putExtra("fromForm", 1)
        startActivityForResult(intent, 4)
        return true
    }

    /**
     * The alert is skipped only when the customer's debtor number is empty; then the tap does
     * nothing.
     */
    private fun showObjectError() {
        // A null klant also passes this check, since null differs from "", so the alert shows then
        // as well.
        if (MainActivity.edit.klant?.debtorno != "") {
            requireActivity().alert("Er zijn geen objecten gevonden voor deze klant", null) {
                okButton {
                }
            }.show()
        }
    }

    /**
     * Results that are not RESULT_OK are ignored. For RESULT_OK each branch expects its extra to
     * be present and of the right type; otherwise the !! or the cast throws.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 ->
                if (resultCode == Activity.RESULT_OK) {
                    chosenWarehouse =
                        data!!.getSerializableExtra("selectedWarehouse") as Warehouse
                    // Uses the same "code - description" text that getWarehouseNameByCode builds
                    // in initEditFields.
                    requireView().findViewById<InstantAutoComplete>(R.id.materialDetailWarehouse)
                        .setText(chosenWarehouse!!.code + " - " + chosenWarehouse!!.description)
                }
            2 ->
                if (resultCode == Activity.RESULT_OK) {
                    chosenMaterialType =
                        data!!.getSerializableExtra("selectedMaterialType") as MaterialType
                    requireView().findViewById<InstantAutoComplete>(R.id.materialDetailType)
                        .setText(chosenMaterialType!!.value)
                }
            3 ->
                if (resultCode == Activity.RESULT_OK) {
                    // A catalogue choice rewrites most of the form through updateMaterialFields,
                    // discarding earlier edits to those fields.
                    selectedMaterial = data!!.extras!!.getSerializable("SelectedMaterial") as Material
                    updateMaterialFields(selectedMaterial!!)
                }
            4 ->
                if (resultCode == Activity.RESULT_OK) {
                    chosenObject =
                        data!!.getSerializableExtra("chosenObj") as WorkorderObject
                    // Only the object code is shown, and onSaveMaterial saves that text as
                    // materialObjCode.
                    view!!.findViewById<InstantAutoComplete>(R.id.materialDetailObject)
                        .setText(chosenObject!!.objCode)
                }
        }
    }

    /**
     * Always returns false.
     */
    override fun onBackPressed(): Boolean {
        return false
    }

    /**
     * Loads all warehouses on every call and returns the first one whose code matches, formatted
     * as "code - description"; an empty or unknown code gives "".
     */
    private fun getWarehouseNameByCode(code: String): String {
        if (code != "") {
            val warehouses = context?.let { DatabaseHelper.getAllWarehouses(it, MicroOrm()) }
            if (warehouses != null) {
                for (warehouse in warehouses) {
                    if (warehouse != null) {
                        if (warehouse.code == code) {
                            return warehouse.code + " - " + warehouse.description
                        }
                    }
                }
            }
        }
        return ""
    }

    /**
     * Same scan as getWarehouseNameByCode, returning the Warehouse itself or null.
     */
    private fun getWarehouseByCode(code: String): Warehouse? {
        if (code != "") {
            val warehouses = context?.let { DatabaseHelper.getAllWarehouses(it, MicroOrm()) }
            if (warehouses != null) {
                for (warehouse in warehouses) {
                    if (warehouse != null) {
                        if (warehouse.code == code) {
                            return warehouse
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Matches by description rather than code and returns the first match's code, or null for an
     * empty or unknown name.
     */
    private fun getWarehouseCodeByName(name: String): String? {
        if (name != "") {
            val warehouses = context?.let { DatabaseHelper.getAllWarehouses(it, MicroOrm()) }
            if (warehouses != null) {
                for (warehouse in warehouses) {
                    if (warehouse != null) {
                        if (warehouse.description == name) {
                            return warehouse.code
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Writes the picked day as day-month-year into the field that opened the picker and keeps it
     * in freeFieldTime for the next DATETIME picker.
     */
    override fun onDateSet(date: Long) {
        if (selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = date
            temporaryEt?.setText(originalDateFormat.format(freeFieldTime.time))
        }
    }

    /**
     * Uses dateWithTime so the text carries both the date and the chosen time.
     */
    override fun onTimeSet(timeOnly: Long, dateWithTime: Long) {
        if (selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = dateWithTime
            temporaryEt?.setText(originalFormat.format(freeFieldTime.time))
        }
    }

    /**
     * Walks up the parentWarehouseCode chain from the given warehouse, running at most once per
     * stored warehouse, which ends the walk even if the chain loops. For C with parent B and B
     * with parent A the walk collects [B, A] and returns [A, B], root first; the start warehouse
     * is in the result only when it has no parent. An unknown code throws at getWarehouse(...)!!.
     */
    private fun getAllWarehousesParent(warehouseCode: String): List<Warehouse> {
        var warehouse = getWarehouse(warehouseCode)!!
        val parents = ArrayList<Warehouse>()
        if (warehouse.parentWarehouseCode != "") {
            context?.let {
                val warehouses = DatabaseHelper.getAllWarehouses(it, MicroOrm())
                for (storedWarehouse in warehouses) {
                    if (warehouse.parentWarehouseCode != "") {
                        warehouse = getWarehouse(warehouse.parentWarehouseCode)!!

                        parents.add(warehouse)
                    } else {
                        break
                    }
                }
            }
        } else {
            parents.add(warehouse)
        }
        return parents.asReversed()
    }

    /**
     * Scans all warehouses without stopping, so with duplicate codes the last match wins; returns
     * null when none matches or there is no context.
     */
    private fun getWarehouse(warehouseCode: String): Warehouse? {
        var newWarehouse: Warehouse? = null
        context?.let {
            val warehouses = DatabaseHelper.getAllWarehouses(it, MicroOrm())
            for (warehouse in warehouses) {
                if (warehouse!!.code == warehouseCode) {
                    newWarehouse = warehouse
                }
            }
        }
        return newWarehouse
    }

    /**
     * Same walk as getAllWarehousesParent but collects descriptions and skips null ones. A
     * warehouse without a parent yields a list holding only its own description.
     */
    private fun getAllWarehousesParentDescription(warehouseCode: String): List<String> {
        var warehouse = getWarehouse(warehouseCode)!!
        val parents = ArrayList<String>()
        if (warehouse.parentWarehouseCode != "") {
            context?.let {
                val warehouses = DatabaseHelper.getAllWarehouses(it, MicroOrm())
                for (storedWarehouse in warehouses) {
                    if (warehouse.parentWarehouseCode != "") {
                        warehouse = getWarehouse(warehouse.parentWarehouseCode)!!
                        warehouse.description?.let { description -> parents.add(description) }
                    } else {
                        break
                    }
                }
            }
        } else {
            warehouse.description?.let { description -> parents.add(description) }
        }
        return parents.asReversed()
    }

    /**
     * One ancestor-description list per warehouse, in the order getAllWarehouses returns them.
     * getAllSubWarehouses relies on that order matching its own separate getAllWarehouses call
     * index for index.
     */
    private fun getAllParents(): List<List<String>> {
        val parents = ArrayList<List<String>>()
        context?.let {
            val warehouses = DatabaseHelper.getAllWarehouses(it, MicroOrm())
            for (warehouse in warehouses) {
                parents.add(getAllWarehousesParentDescription(warehouse!!.code).toMutableList())
            }
        }
        return parents
    }

    /**
     * Returns every warehouse whose ancestor list contains the given warehouse's description. With
     * A as root, B under A and C under B, the lists are A:[A], B:[A], C:[A,B]: asking for A gives
     * A, B and C, asking for B gives only C, and a warehouse with no descendants gives a list
     * holding just itself.
     */
    private fun getAllSubWarehouses(warehouseCode: String): List<Warehouse> {
        val currentWarehouse = getWarehouse(warehouseCode)

        val parents = getAllParents() //returns a list of warehouses and their assigned parents
        val warehouses = context?.let {
            DatabaseHelper.getAllWarehouses(it, MicroOrm())
        }
        if (warehouses != null) {

            val assignedChildren = ArrayList<Warehouse>()
            for (i in 0..parents.lastIndex) { //looping through parents
                if (parents[i].contains(currentWarehouse!!.description)) {
                    warehouses[i]?.let { assignedChildren.add(it) } //create a list of childrens if there are any
                }
            }
            if (assignedChildren.isEmpty() && currentWarehouse != null) { //if no childrens assign, create a list with only one assigned (the current one)
                assignedChildren.add(currentWarehouse)
            }
            return assignedChildren.toList()
        }
        return emptyList()
    }

    /**
     * Checks the given warehouse description against the worker's warehouse tree. With
     * FORCE_EMPLOYEE_WAREHOUSE "0" and FORCE_EMPLOYEE_PARENT_WAREHOUSE "1" it searches the
     * ancestors of the worker's warehouse; with "1" and "0" it searches its descendants. Each loop
     * sets warehouseExists false on every miss and true on the first hit. Any other setting, or a
     * worker without a warehouse, leaves warehouseExists as it was and returns it.
     */
    private fun checkWarehousesPermission(warehouseName: String): Boolean {
        if (Helper.getTabletSetting(context, "FORCE_EMPLOYEE_WAREHOUSE") != null) {
            if (Helper.getTabletSetting(context, "FORCE_EMPLOYEE_WAREHOUSE") == "0") {
                if (Helper.getTabletSetting(context, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") != null) {
                    if (Helper.getTabletSetting(
                            context,
                            "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                        ) == "1"
                    ) {
                        if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                            val parentWarehouses = emptyList<Warehouse>()
                            for (warehouse in parentWarehouses) {
                                if (warehouse.description == warehouseName) {
                                    warehouseExists = true
                                    break
                                } else {
                                    warehouseExists = false
                                }
                            }
                        } else {
                            val parentWarehouses = getAllWarehousesParent(MainActivity.helper.worker.warehouse)
                            for (warehouse in parentWarehouses) {
                                if (warehouse.description == warehouseName) {
                                    warehouseExists = true
                                    break
                                } else {
                                    warehouseExists = false
                                }
                            }
                        }
                    }
                }
            } else if (Helper.getTabletSetting(context, "FORCE_EMPLOYEE_WAREHOUSE") == "1") {
                if (Helper.getTabletSetting(context, "FORCE_EMPLOYEE_PARENT_WAREHOUSE") != null) {
                    if (Helper.getTabletSetting(
                            context,
                            "FORCE_EMPLOYEE_PARENT_WAREHOUSE"
                        ) == "0"
                    ) {
                        if (MainActivity.helper.worker.warehouse.isNullOrEmpty()) {
                            val subWarehouses = emptyList<Warehouse>()
                            for (warehouse in subWarehouses) {
                                if (warehouse.description == warehouseName) {
                                    warehouseExists = true
                                    break
                                } else {
                                    warehouseExists = false
                                }
                            }
                        } else {
                            val subWarehouses = getAllSubWarehouses(MainActivity.helper.worker.warehouse)
                            for (warehouse in subWarehouses) {
                                if (warehouse.description == warehouseName) {
                                    warehouseExists = true
                                    break
                                } else {
                                    warehouseExists = false
                                }
                            }
                        }
                    }
                }
            }
        }
        return warehouseExists
    }
}
