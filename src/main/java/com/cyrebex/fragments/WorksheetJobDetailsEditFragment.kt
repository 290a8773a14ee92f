/*
 * Shows and edits the job details of the worksheet held in MainActivity.edit, and writes the
 * edited values back into that same object. onViewCreated runs the init methods in order:
 * listeners and the project text watcher come first, then initDetails fills the fields and stores
 * the worksheet's free fields, and initFreefields reads those stored values to build one row per
 * configured free field. The free-field values are read and written by reflection on
 * WorksheetFreeField, and each row's view is found through an R.id field with a matching name.
 * Picker activities are opened with numeric request codes, and onActivityResult applies what they
 * return. saveJobDetails copies everything back on back press or onStop, but only when the order
 * number is filled in.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.database.Cursor
import android.database.DatabaseUtils
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.fastaccess.datetimepicker.DatePickerFragmentDialog
import com.fastaccess.datetimepicker.DateTimeBuilder
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.fenvevo.merchant.reader.ui.views.ClearableEditText
import com.cyrebex.R
import com.cyrebex.activities.AssignedEmployeeDialog
import com.cyrebex.activities.DetailActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.activities.ProjectListDialog
import com.cyrebex.asynctasks.GetShadowPlannedEmployees
import com.cyrebex.asynctasks.ReturnPickupWorkorderFromList
import com.cyrebex.asynctasks.SyncWorksheet
import com.cyrebex.custom.CrashReporter
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.CustomerClient
import com.cyrebex.objects.Employee
import com.cyrebex.objects.Project
import com.cyrebex.objects.ShadowEmployee
import com.cyrebex.objects.WorksheetFreeField

import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import org.jetbrains.anko.okButton
import org.jetbrains.anko.support.v4.alert

/**
 * Implements both back-press listener interfaces so that either host activity can trigger
 * saveJobDetails. It also receives the date and time callbacks from the pickers opened by the DATE
 * and DATETIME free-field rows.
 */
class WorksheetJobDetailsEditFragment : Fragment(), MultiPaneActivity.OnBackPressedListener, DetailActivity.OnDetailsBackPressedListener, DatePickerCallback, TimePickerCallback {
    /**
     * Holds the last cursor opened by getCustomerByDebtorNumber.
     */
    private var customerCursor: Cursor? = null

    /**
     * Root view, set only as the last step of onViewCreated. saveJobDetails finds the free-field
     * inputs through it, so a save that runs before that step has no view to read.
     */
    private var viewHolder: View? = null

    private var isMultiPane = false

    /**
     * Starts empty and is replaced by the worksheet's own free fields in initDetails.
     * initFreefields reads it and saveJobDetails writes into it by reflection, and the object is
     * then assigned back to the worksheet.
     */
    private var worksheetFreeField = WorksheetFreeField()

    /**
     * The DATE or DATETIME input whose click opened the picker. onDateSet and onTimeSet write the
     * formatted result into it.
     */
    private var temporaryEt: EditText? = null

    /**
     * Set to "freefield" when a date row is clicked. The picker callbacks only act while it holds
     * that value.
     */
    var selectedPicker: String? = null

    /**
     * One Calendar shared by every date row. The DATETIME picker opens preselected on its time, so
     * the last picked value carries over to the next row that is opened.
     */
    var freeFieldTime = Calendar.getInstance()

    /**
     * Day-month-four-digit-year with a 24-hour time, used for DATETIME rows. The format on the
     * next line drops the time and is used for DATE rows.
     */
    var originalFormat = SimpleDateFormat("dd-MM-yyyy HH:mm")
    var originalDateFormat = SimpleDateFormat("dd-MM-yyyy")

    /**
     * Assigned only in initOnClickListener, from MainActivity.helper.worker, when shadow employees
     * can be changed. It is passed to GetShadowPlannedEmployees when the shadow label is tapped.
     */
    private lateinit var loggedInEmployee : Employee
    /**
     * Loaded once in onViewCreated. getEmployeeByNr searches it to turn employee numbers into
     * names.
     */
    var allEmployees: List<Employee>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_worksheet_jobdetails_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resizes the window when the soft keyboard opens, so fields lower in the form stay
        // reachable.
        this.activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        allEmployees = Helper.getEmployees(context)

        // In the multi-pane host the totals are refreshed and the back button is hidden. Otherwise
        // the back button is shown.
        isMultiPane = activity is MultiPaneActivity
        if(isMultiPane) {
            (activity as MultiPaneActivity).onChangeTotals()
            view.findViewById<TextView>(R.id.jobDetailsBackBtn).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.jobDetailsBackBtn).visibility = View.VISIBLE
        }
        // initTextWatcher must run before initDetails: filling the project field then fires the
        // watcher, which sets the clear and search icons to match the loaded value. initDetails
        // must also run before initFreefields, because it stores the free-field values that
        // initFreefields reads.
        initOnClickListener()
        initTextWatcher()
        initDetails()
        initTabSettings()
        initAssignedEmployee()
        initFreefields()
        // The back-to-adhoc button appears only when pickupPlanning is "1" and the worksheet
        // status is none of the four listed status strings.
        if(MainActivity.edit.pickupPlanning == "1" && MainActivity.edit.status != "Verzonden" && MainActivity.edit.status != "Compleet" && MainActivity.edit.status != "Nog te verzenden" && MainActivity.edit.status != "Afgehandeld") {
            view.findViewById<LinearLayout>(R.id.backToAdhocBtnContainer).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.backToAdhocBtn).visibility = View.VISIBLE
        }
        // Stored last. Before this point saveJobDetails cannot look up free-field views.
        viewHolder = view
    }

    /**
     * Saves before the host activity's back handling continues. The fragment always returns false
     * to the host listener.
     */
    override fun onBackPressed(): Boolean {
        saveJobDetails()
        return false
    }

    /**
     * Same as onBackPressed, for the single-pane DetailActivity host.
     */
    override fun onDetailBackPressed(): Boolean {
        saveJobDetails()
        return false
    }

    /**
     * Saves whenever the fragment stops while a worksheet is loaded. saveJobDetails still writes
     * nothing if validation fails.
     */
    override fun onStop() {
        super.onStop()
        if(MainActivity.edit != null) {
            saveJobDetails()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Copies each worksheet property into its field. Nothing is filled when MainActivity.edit is
     * null.
     */
    private fun initDetails() {
        MainActivity.edit?.let { worksheet ->
            requireView().findViewById<EditText>(R.id.jobDetailsJobNrEdit).setText(worksheet.jobNr)
            requireView().findViewById<EditText>(R.id.jobDetailsWorkDescriptionEdit).setText(worksheet.workDescription)
            requireView().findViewById<EditText>(R.id.jobDetailsInternalMemoEdit).setText(worksheet.internalWorkdescription)
            requireView().findViewById<EditText>(R.id.jobDetailsCommentEdit).setText(worksheet.comment)
            requireView().findViewById<EditText>(R.id.jobDetailsShortDescriptionEdit).setText(worksheet.shortWorkDescription)
            requireView().findViewById<TextInputEditText>(R.id.clientProjectEdit).setText(worksheet.projectNr)
            requireView().findViewById<ClearableEditText>(R.id.clientExternalProjectEdit).setText(worksheet.externProjectNr)
            requireView().findViewById<ClearableEditText>(R.id.clientOrderNumberEdit).setText(worksheet.orderNr)
            requireView().findViewById<ClearableEditText>(R.id.clientExternalOrderNumberEdit).setText(worksheet.workorderNo)
            requireView().findViewById<ClearableEditText>(R.id.jobDetailsWorktypeEdit).setText(worksheet.typeOfWork)
            // An empty status code shows the default status text. Any other code is translated to
            // its display name through the status list.
            if(worksheet.workStatus == "") {
                requireView().findViewById<ClearableEditText>(R.id.jobDetailsWorkStatusEdit).setText(getString(R.string.workstatus_default))
            } else {
                requireView().findViewById<ClearableEditText>(R.id.jobDetailsWorkStatusEdit).setText(getWorkStatusName(worksheet.workStatus))
            }
            requireView().findViewById<ClearableEditText>(R.id.jobDetailsPaymentMethodEdit).setText(worksheet.paymentMethod)
            requireView().findViewById<ClearableEditText>(R.id.priorityCodeEdit).setText(worksheet.priorityCode)
            requireView().findViewById<ClearableEditText>(R.id.priorityDescription).setText(worksheet.priorityMessage)
            requireView().findViewById<ClearableEditText>(R.id.errorCodeEdit).setText(worksheet.errorCode)
            requireView().findViewById<ClearableEditText>(R.id.errorDescription).setText(worksheet.errorMessage)
            requireView().findViewById<ClearableEditText>(R.id.solutionCodeEdit).setText(worksheet.solutionCode)
            requireView().findViewById<ClearableEditText>(R.id.solutionDescription).setText(worksheet.solutionMessage)
            requireView().findViewById<EditText>(R.id.jobDetailsShortDescriptionEdit).setText(worksheet.shortWorkDescription)
            // Keeps the worksheet's free-field object so initFreefields can show its values. Later
            // edits are written into it.
            worksheet.freeFields?.let {
                setFreefFieldPart(it)
            }
        }
    }

    /**
     * Every flag is read through Helper.getTabletSetting and is on only when it equals "1", so a
     * null setting or any other value hides the field.
     */
    private fun initTabSettings() {
        requireView().findViewById<TextInputLayout>(R.id.jobDetailsShortDescriptionEditLabel).visibility = if(Helper.getTabletSetting(this.context, "SHOW_SHORTWORKDESCRIPTION") != null && Helper.getTabletSetting(this.context, "SHOW_SHORTWORKDESCRIPTION") == "1") View.VISIBLE else View.GONE
        requireView().findViewById<TextInputLayout>(R.id.jobDetailsCommentEditLabel).visibility = if(Helper.getTabletSetting(this.context, "SHOW_COMMENT") != null && Helper.getTabletSetting(this.context, "SHOW_COMMENT") == "1") View.VISIBLE else View.GONE

        // The code and description fields share one setting: priority here, errors and solutions
        // below.
        requireView().findViewById<TextInputLayout>(R.id.priorityCodeLabel).visibility = if(Helper.getTabletSetting(this.context, "SHOW_PRIORITYCODE") != null && Helper.getTabletSetting(this.context, "SHOW_PRIORITYCODE") == "1") View.VISIBLE else View.GONE
        requireView().findViewById<TextInputLayout>(R.id.priorityDescriptionLabel).visibility = if(Helper.getTabletSetting(this.context, "SHOW_PRIORITYCODE") != null && Helper.getTabletSetting(this.context, "SHOW_PRIORITYCODE") == "1") View.VISIBLE else View.GONE

        requireView().findViewById<TextInputLayout>(R.id.errorCodeLabel).visibility = if(Helper.getTabletSetting(this.context, "SHOW_ERRORCODES") != null && Helper.getTabletSetting(this.context, "SHOW_ERRORCODES") == "1") View.VISIBLE else View.GONE
        requireView().findViewById<TextInputLayout>(R.id.errorDescriptionLabel).visibility = if(Helper.getTabletSetting(this.context, "SHOW_ERRORCODES") != null && Helper.getTabletSetting(this.context, "SHOW_ERRORCODES") == "1") View.VISIBLE else View.GONE

        requireView().findViewById<TextInputLayout>(R.id.solutionCodeLabel).visibility = if(Helper.getTabletSetting(this.context, "SHOW_SOLUTIONCODES") != null && Helper.getTabletSetting(this.context, "SHOW_SOLUTIONCODES") == "1") View.VISIBLE else View.GONE
        requireView().findViewById<TextInputLayout>(R.id.solutionDescriptionLabel).visibility = if(Helper.getTabletSetting(this.context, "SHOW_SOLUTIONCODES") != null && Helper.getTabletSetting(this.context, "SHOW_SOLUTIONCODES") == "1") View.VISIBLE else View.GONE

        // Payment method is editable only when CHANGE_PAYMENT is "1".
        requireView().findViewById<ClearableEditText>(R.id.jobDetailsPaymentMethodEdit).isEnabled = Helper.getTabletSetting(this.context, "CHANGE_PAYMENT") != null && Helper.getTabletSetting(this.context, "CHANGE_PAYMENT") == "1"
        // CHANGE_TYPE "0" locks the work type, except when the worksheet has no type yet. Traced:
        // "0" with an empty type gives enabled; "0" with a type set gives disabled; null or "1"
        // gives enabled through the else branch.
        if(Helper.getTabletSetting(this.context, "CHANGE_TYPE") != null &&  Helper.getTabletSetting(this.context, "CHANGE_TYPE") == "0") {
            if(MainActivity.edit.typeOfWork.isEmpty()) {
                requireView().findViewById<ClearableEditText>(R.id.jobDetailsWorktypeEdit).isEnabled = true
            } else {
                 requireView().findViewById<ClearableEditText>(R.id.jobDetailsWorktypeEdit).isEnabled = Helper.getTabletSetting(this.context, "CHANGE_TYPE") == null || Helper.getTabletSetting(this.context, "CHANGE_TYPE") != "0"
            }
        } else {
            requireView().findViewById<ClearableEditText>(R.id.jobDetailsWorktypeEdit).isEnabled =  Helper.getTabletSetting(this.context, "CHANGE_TYPE") == null || Helper.getTabletSetting(this.context, "CHANGE_TYPE") != "0"
        }

        // DISABLE_WORKDESCRIPTION_EDIT "1" locks the description. When WORKDESCRIPTION_REQUIRED is
        // "1" and the description is still empty, the field stays enabled so the required text can
        // be entered.
        if(Helper.getTabletSetting(this.context, "WORKDESCRIPTION_REQUIRED") != null &&  Helper.getTabletSetting(this.context, "WORKDESCRIPTION_REQUIRED") == "1") {
            if(MainActivity.edit.workDescription.isEmpty()) {
                requireView().findViewById<EditText>(R.id.jobDetailsWorkDescriptionEdit).isEnabled = true
            } else {
                requireView().findViewById<EditText>(R.id.jobDetailsWorkDescriptionEdit).isEnabled = Helper.getTabletSetting(this.context, "DISABLE_WORKDESCRIPTION_EDIT") == null || Helper.getTabletSetting(this.context, "DISABLE_WORKDESCRIPTION_EDIT") != "1"
            }
        } else {
            requireView().findViewById<EditText>(R.id.jobDetailsWorkDescriptionEdit).isEnabled =  Helper.getTabletSetting(this.context, "DISABLE_WORKDESCRIPTION_EDIT") == null || Helper.getTabletSetting(this.context, "DISABLE_WORKDESCRIPTION_EDIT") != "1"
        }
    }

    /**
     * Builds one row per WORKORDER free field. field.order picks both the getter and the view id:
     * order 3 reads getVal_value_3 and names the input R.id.val_value_3. A
     * WO_FREEFIELD<order>_EDIT setting of "0" makes the row read-only. Any exception, including a
     * null value failing the String cast, ends the loop, so later fields get no row.
     */
    private fun initFreefields() {
        val fields = Helper.getFieldsForType(context, "WORKORDER")

        try {
            for(field in fields) {
                // Reflection call: the getter name is built from the field order, and the result
                // must be a non-null String.
                val fieldValue = WorksheetFreeField::class.java.getMethod("getVal_value_${field.order}").invoke(worksheetFreeField) as String
                if (Helper.getTabletSetting(this.context, "WO_FREEFIELD${field.order}_EDIT") != null && Helper.getTabletSetting(this.context, "WO_FREEFIELD${field.order}_EDIT") == "0") {
                    // Rows are appended in the order returned by Helper.getFieldsForType. The id
                    // given here is the one saveJobDetails later uses to find the input.
                    requireView().findViewById<LinearLayout>(R.id.workdetailsEditFreefields).addView(addFreefieldDetail(requireView(), field.name, getResId("val_value_${field.order}", R.id::class.java), fieldValue, field.type, field.values, false))

                } else {
                    requireView().findViewById<LinearLayout>(R.id.workdetailsEditFreefields).addView(addFreefieldDetail(requireView(), field.name, getResId("val_value_${field.order}", R.id::class.java), fieldValue, field.type, field.values, true))
                }
            }
        } catch (e: Exception) {
            // Reports the failure with the class name, company id, worksheet id and an "number -
            // first last" employee label. Any missing value is sent as an empty string.
            CrashReporter.reportCustomCrash(
                this::class.java.getSimpleName() ?: "",
                MainActivity.helper.bedrijfsID ?: "",
                MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let {  "${it.number} - ${it.firstname} ${it.lastname}" } ?: ""
            )
            Log.d("ObjPartError",e.message.toString())
        }
    }

    /**
     * Replaces the reference rather than copying values. Reflection writes in saveJobDetails land
     * in this same object.
     */
    fun setFreefFieldPart(freeField: WorksheetFreeField) {
        worksheetFreeField = freeField
    }

    /**
     * When isEditable is true the row stays editable; when it is false the input is disabled.
     */
    private fun addFreefieldDetail(rootView: View, title: String, id: Int, details: String, type: String?, values: String?, isEditable: Boolean) : View {
        // The row layout holds an input for every supported type, and the type picks which one is
        // shown and filled. The shown input receives the id passed in, so saveJobDetails can find
        // it again. An unknown type returns the row with nothing made visible.
        val vi = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = vi.inflate(R.layout.jobdetails_detail_edit_row, null)

        when (type) {
            "TEXT" -> {
                val freeFieldEdit = rowView.findViewById<EditText>(R.id.jobDetailsFreeFieldEdit)
                rowView.findViewById<TextInputLayout>(R.id.jobDetailsFreeFieldEditLabel).visibility = View.VISIBLE
                freeFieldEdit.setText(details)
                rowView.findViewById<TextInputLayout>(R.id.jobDetailsFreeFieldEditLabel).hint = title
                // This id links the input to its free-field slot for saveJobDetails.
                freeFieldEdit.id = id
                // Inputs are only disabled here, never enabled, so editable rows keep their layout
                // default.
                if(!isEditable) {
                    freeFieldEdit.isEnabled = isEditable
                }
            }
            "NUMBER" -> {
                val freeFieldEditNumeric = rowView.findViewById<EditText>(R.id.jobDetailsFreeFieldEditNumeric)
                rowView.findViewById<TextInputLayout>(R.id.jobDetailsFreeFieldEditNumericLabel).visibility = View.VISIBLE
                freeFieldEditNumeric.setText(details)
                rowView.findViewById<TextInputLayout>(R.id.jobDetailsFreeFieldEditNumericLabel).hint = title
                freeFieldEditNumeric.id = id
                if(!isEditable) {
                    freeFieldEditNumeric.isEnabled = isEditable
                }
            }
            "DATE" -> {
                val freeFieldEdit = rowView.findViewById<EditText>(R.id.jobDetailsFreeFieldEdit)
                rowView.findViewById<TextView>(R.id.jobDetailsFreeFieldTitle).visibility = View.VISIBLE
                rowView.findViewById<TextInputLayout>(R.id.jobDetailsFreeFieldEditLabel).visibility = View.VISIBLE
                freeFieldEdit.setText(details)
                rowView.findViewById<TextView>(R.id.jobDetailsFreeFieldTitle).text = title
                // With no input type and no focus, the keyboard never opens. Typing is replaced by
                // the click-to-pick flow below.
                freeFieldEdit.inputType = InputType.TYPE_NULL
                freeFieldEdit.isFocusable = false
                // Remembers which input to fill, then opens the date-only picker. The picked value
                // arrives in onDateSet.
                freeFieldEdit.setOnClickListener {
                    temporaryEt = freeFieldEdit
                    DatePickerFragmentDialog
                        .newInstance()
                        .show(childFragmentManager, "DatePickerFragmentDialog")

                    selectedPicker = "freefield"
                }
                freeFieldEdit.id = id

                // A read-only DATE row is disabled and its picker listener is replaced with an
                // empty one.
                if(!isEditable) {
                    freeFieldEdit.isEnabled = isEditable
                    freeFieldEdit.setOnClickListener {

                    }
                }
            }
            "DATETIME" -> {
                val freeFieldEdit = rowView.findViewById<EditText>(R.id.jobDetailsFreeFieldEdit)
                rowView.findViewById<TextView>(R.id.jobDetailsFreeFieldTitle).visibility = View.VISIBLE
                rowView.findViewById<TextInputLayout>(R.id.jobDetailsFreeFieldEditLabel).visibility = View.VISIBLE
                freeFieldEdit.setText(details)
                rowView.findViewById<TextView>(R.id.jobDetailsFreeFieldTitle).text = title
                freeFieldEdit.inputType = InputType.TYPE_NULL
                freeFieldEdit.isFocusable = false
                freeFieldEdit.setOnClickListener {
                    temporaryEt = freeFieldEdit
                    // Opens the picker with a 24-hour time step, preselected on freeFieldTime. The
                    // combined value arrives in onTimeSet.
                    DatePickerFragmentDialog
                        .newInstance(
                            DateTimeBuilder.newInstance()
                                .withTime(true)
                                .with24Hours(true)
                                .withTheme(R.style.PickersTheme)
                                .withSelectedDate(freeFieldTime.timeInMillis)
                        )
                        .show(childFragmentManager, "DatePickerFragmentDialog")

                    selectedPicker = "freefield"
                }
                freeFieldEdit.id = id

                if(!isEditable) {
                    freeFieldEdit.isEnabled = isEditable
                    freeFieldEdit.setOnClickListener {

                    }
                }
            }
            "DROPDOWN" -> {
                rowView.findViewById<TextView>(R.id.jobDetailsFreeFieldSpinnerTitle).visibility = View.VISIBLE

                // The "select option" text is prepended as entry 0. For values "A;B" the options
                // become that text, "A" and "B". Saving entry 0 stores an empty string.
                var optionsInArray : Array<String>? = null

                if(values != null) {
                    optionsInArray = (getString(R.string.select_option) +";"+values).split(";").toTypedArray()
                }

                val freeFieldSpinner = rowView.findViewById<Spinner>(R.id.jobDetailsFreeFieldSpinner)
                freeFieldSpinner.visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.jobDetailsFreeFieldSpinnerTitle).text = title

                val adapter = optionsInArray?.let { ArrayAdapter(context!!, android.R.layout.simple_list_item_1, it) }
                adapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                freeFieldSpinner.adapter = adapter
                // Preselects the option equal to the stored value.
                freeFieldSpinner.setSelection(optionsInArray!!.toList().indexOf(details))
                freeFieldSpinner.id = id
                if(!isEditable) {
                    freeFieldSpinner.isEnabled = isEditable
                }
            }
            "DROPDOWN_MULTIPLE" -> {
                rowView.findViewById<TextView>(R.id.jobDetailsFreeFieldTitle).visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.jobDetailsFreeFieldTitle).text = title
                val freeFieldTitleDropdown = rowView.findViewById<EditText>(R.id.jobDetailsFreeFieldTitleDropdown)

                val listItems: Array<String>
                // A "; " separator wins over ";". "A; B; C" gives A, B, C; "A;B" gives A, B; "A"
                // gives a single option; null or empty gives none.
                if(values?.contains("; ") == true) {
                    listItems = values.split("; ").toTypedArray()
                } else if(values?.contains(";") == true) {
                    listItems = values.split(";").toTypedArray()
                } else {
                    // A non-empty values string with no ";" is a single option.
                    listItems = if (values.isNullOrEmpty()) arrayOf() else arrayOf(values)
                }

                // Removes any ";" left on the last option. For "A; B;" the split by "; " gives A
                // and "B;", and the last one becomes "B".
                for(i in listItems.indices ) {
                    if(listItems[listItems.size-1].isNotEmpty()) {
                        listItems[listItems.size-1] = listItems[listItems.size-1].replace(";", "")
                    }
                }

                // The stored value is split by the same rules, giving the entries saved earlier.
                var checkedItems: Array<String> = arrayOf()
                if (details.isNotEmpty()) {
                    checkedItems = if (details.contains("; ")) {
                        details.split("; ").toTypedArray()
                    } else if (details.contains(";")) {
                        details.split(";").toTypedArray()
                    } else {
                        arrayOf(details)
                    }
                }

                // Strips a trailing ";" from the last stored entry, as was done for the options.
                if(checkedItems.isNotEmpty()) {
                    checkedItems[checkedItems.size-1] = checkedItems[checkedItems.size-1].replace(";", "")
                }

                // Keeps only stored entries that still match an option, in stored order. With
                // options A, B and stored "B; Z", only B is kept.
                var allSelectedThings: ArrayList<String> = arrayListOf()
                for(i in checkedItems.indices) {
                    for(j in listItems.indices) {
                        if (checkedItems[i] == listItems[j]) {
                            allSelectedThings.add(checkedItems[i])
                        }
                    }
                }

                // Rejoins the kept entries with ";" and no space, for example "A;C".
                // saveJobDetails saves that text as is.
                var allSelectedThingsText = StringBuilder()
                for (i in 0 until allSelectedThings.size) {
                    allSelectedThingsText.append(allSelectedThings[i])
                    if (i != allSelectedThings.size - 1) {
                        allSelectedThingsText.append(";")
                    }
                }

                freeFieldTitleDropdown.visibility = View.VISIBLE
                // Fills the display only while it is empty.
                if(freeFieldTitleDropdown.text.isNullOrEmpty()) {
                    freeFieldTitleDropdown.setText(allSelectedThingsText)
                }
                freeFieldTitleDropdown.id = id
                // One flag per option, true when the option is among the stored entries. The
                // multi-choice dialog writes each toggle into this same array, which is what the
                // OK handler reads.
                val selectedOption = BooleanArray(listItems.size)  // this will identify which module is selected true/false
                // Collected by the click listener but rebuilt from selectedOption when OK is
                // pressed.
                val selectedPositions = ArrayList<Int>()
                if (checkedItems.isNotEmpty()) {
                    for (i in listItems.indices) {
                        for (j in checkedItems.indices) {
                            if (listItems[i] == checkedItems[j]) {
                                selectedOption[i] = true
                                break
                            } else {
                                selectedOption[i] = false
                            }
                        }
                    }
                }

                // Snapshots the flags so that Cancel can restore them. The dialog changes
                // selectedOption in place as items are toggled.
                freeFieldTitleDropdown.setSafeOnClickListener {
                    val checkedBefore = selectedOption.copyOf()
                    val mBuilder = context?.let { AlertDialog.Builder(it) }
                    mBuilder?.setTitle(getString(R.string.select_option))
                    mBuilder?.setCancelable(false)
                    mBuilder?.setMultiChoiceItems(listItems, selectedOption, object : DialogInterface.OnMultiChoiceClickListener{
                        override fun onClick(p0: DialogInterface?, position: Int, isChecked: Boolean) {
                            if (isChecked) {
                                selectedPositions.add(position)
                                selectedPositions.sort()
                            } else {
                                selectedPositions.remove(position)
                            }
                        }
                    })

                    // Rebuilds the chosen positions from the flags. Flags true, false, true over
                    // A, B, C give positions 0 and 2 and the text "A;C". Confirming always marks
                    // the worksheet changed through Helper.setChanged, even when nothing was
                    // toggled.
                    mBuilder?.setPositiveButton("OK") { dialogInterface, which ->
                        List(selectedOption.size) { selectedOption[it] }
                            .mapIndexed { index, isSelected -> index to isSelected }
                            .filter { it.second }
                            .map { it.first }
                            .run {
                                selectedPositions.clear()
                                selectedPositions.addAll(this)
                            }
                        selectedPositions.sort()
                        val selectedItemsText = StringBuilder()
                        for (i in 0 until selectedPositions.size) {

                            selectedItemsText.append(listItems[selectedPositions[i]])
                            if (i != selectedPositions.size - 1) {
                                selectedItemsText.append(";")
                            }
                        }

                        if(selectedItemsText.toString() == "") {
                            freeFieldTitleDropdown.setText("")
                        } else {
                            freeFieldTitleDropdown.setText(selectedItemsText.toString())
                        }

                        Helper.setChanged(context, "1")
                        dialogInterface.dismiss()
                    }
                    // this is the Negative button which will dismiss the dialog
                    mBuilder?.setNegativeButton("Cancel") { dialogInterface, which ->
                        checkedBefore.copyInto(selectedOption)
                        dialogInterface.dismiss()
                    }
                    // this will create and show the alert dialog
                    val mDialog = mBuilder?.create()
                    mDialog?.show()
                }
            }
            "CHECKBOX" -> {
                // Checked only when the stored value is exactly "1". saveJobDetails writes "1" or
                // "0" back.
                val freeFieldCheckbox = rowView.findViewById<CheckBox>(R.id.workflowFreeFieldCheckbox)
                rowView.findViewById<TextView>(R.id.jobDetailsFreeFieldTitle).visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.jobDetailsFreeFieldTitle).text = title
                freeFieldCheckbox.visibility = View.VISIBLE
                freeFieldCheckbox.id = id
                freeFieldCheckbox.buttonTintList = ColorStateList.valueOf(resources.getColor(R.color.outsmart_secondary))
                freeFieldCheckbox.isChecked = details == "1"
            } else -> {

            }
        }

        return rowView
    }

    /**
     * Shows the assigned owner's name, looked up among allEmployees. A null or empty owner shows
     * the logged-in worker's full name instead.
     */
    private fun initAssignedEmployee() {
        MainActivity.edit.worksheetOwner?.let { worksheetOwner ->
            if(worksheetOwner != "") {
                requireView().findViewById<TextView>(R.id.assignedEmployee).text = getString(R.string.assigned_to, "${getEmployeeByNr(worksheetOwner)?.firstname} ${getEmployeeByNr(worksheetOwner)?.lastname}")
            } else {
                requireView().findViewById<TextView>(R.id.assignedEmployee).text = getString(R.string.assigned_to, MainActivity.helper.worker.getEmployeeFullName())
            }
        } ?: run {
            requireView().findViewById<TextView>(R.id.assignedEmployee).text = getString(R.string.assigned_to, MainActivity.helper.worker.getEmployeeFullName())
        }

        // Only when CHANGE_EMPLOYEE is "1" does tapping the name open AssignedEmployeeDialog with
        // request code 8.
        if(Helper.getTabletSetting(this.context, "CHANGE_EMPLOYEE") != null && Helper.getTabletSetting(this.context, "CHANGE_EMPLOYEE") == "1") {
            requireView().findViewById<TextView>(R.id.assignedEmployee).setSafeOnClickListener {
                val intent = Intent(context, AssignedEmployeeDialog::class.java)
                startActivityForResult(intent, 8)
            }
        }
    }

    /**
     * Switches the project field between a clear icon with its label (when it has text) and a
     * search icon with its label (when it is empty).
     */
    private fun initTextWatcher() {
        requireView().findViewById<TextInputEditText>(R.id.clientProjectEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (requireView().findViewById<TextInputEditText>(R.id.clientProjectEdit).text.toString() != "") {
                    requireView().findViewById<AppCompatImageView>(R.id.clientProjectClearBtn).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatImageView>(R.id.clientProjectSearch).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.clientProjectClearLabel).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.clientProjectSearchLabel).visibility = View.GONE
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.clientProjectClearBtn).visibility = View.GONE
                    requireView().findViewById<AppCompatImageView>(R.id.clientProjectSearch).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.clientProjectClearLabel).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.clientProjectSearchLabel).visibility = View.VISIBLE
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Wires buttons and icons. Each picker opens with its own request code, which onActivityResult
     * uses to route the result.
     */
    private fun initOnClickListener() {
        requireView().findViewById<TextView>(R.id.jobDetailsBackBtn).setSafeOnClickListener {
            // Marks the worksheet changed before delegating to the activity's back handling.
            MainActivity.edit.setChanged(true, true, false, context)
            activity?.onBackPressed()
        }
        requireView().findViewById<ClearableEditText>(R.id.jobDetailsWorktypeEdit).setSafeOnClickListener { showWorkTypeDialog() }
        requireView().findViewById<ClearableEditText>(R.id.jobDetailsWorkStatusEdit).setSafeOnClickListener { showWorkStatusDialog() }
        requireView().findViewById<ClearableEditText>(R.id.jobDetailsPaymentMethodEdit).setSafeOnClickListener { showPaymentMethodDialog() }

        requireView().findViewById<ImageView>(R.id.priorityCodeSearch).setSafeOnClickListener { showPriorityDialog() }
        requireView().findViewById<ImageView>(R.id.errorCodeSearch).setSafeOnClickListener { showErrorDialog() }
        requireView().findViewById<ImageView>(R.id.solutionCodeSearch).setSafeOnClickListener { showSolutionDialog() }

        requireView().findViewById<AppCompatImageView>(R.id.clientProjectSearch).setSafeOnClickListener { showProjectListDialog() }
        // Clearing the project also clears the external project number.
        requireView().findViewById<AppCompatImageView>(R.id.clientProjectClearBtn).setSafeOnClickListener {
            requireView().findViewById<TextInputEditText>(R.id.clientProjectEdit).text?.clear()
            requireView().findViewById<ClearableEditText>(R.id.clientExternalProjectEdit).text.clear()
        }
        // Clears the status on the worksheet at once, without waiting for a save, and shows the
        // "select option" text.
        requireView().findViewById<AppCompatImageView>(R.id.clientWorkStatusClearBtn).setSafeOnClickListener {
            MainActivity.edit.setWorkStatus(null)
            requireView().findViewById<ClearableEditText>(R.id.jobDetailsWorkStatusEdit).setText(R.string.select_option)
        }
        requireView().findViewById<Button>(R.id.backToAdhocBtn).setSafeOnClickListener {
            setBackToAdhoc()
        }

        // Raises the search icons above their siblings so they are drawn over the fields they
        // overlap.
        requireView().findViewById<ImageView>(R.id.priorityCodeSearch).bringToFront()
        requireView().findViewById<ImageView>(R.id.errorCodeSearch).bringToFront()
        requireView().findViewById<ImageView>(R.id.solutionCodeSearch).bringToFront()

        // Shadow employees appear only when CHANGE_SHADOW_EMPLOYEES is "1" and the worksheet has a
        // non-empty id.
        if(Helper.getTabletSetting(activity, "CHANGE_SHADOW_EMPLOYEES") != null && Helper.getTabletSetting(activity, "CHANGE_SHADOW_EMPLOYEES") == "1" && MainActivity.edit.worksheet_id != null && MainActivity.edit.worksheet_id.count() > 0) {
            if (MainActivity.helper != null) {
                val currentEmployee = MainActivity.helper.worker
                loggedInEmployee = Employee(currentEmployee.employeeName, currentEmployee.employeeLastname, currentEmployee.employeeNr, 1, currentEmployee.skills)
            }

            requireView().findViewById<LinearLayout>(R.id.shadowPlannendEmployeeContainer).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.shadowEmployeeLabel).setSafeOnClickListener {
                // The label and the names text both open the same shadow-employee flow for this
                // worksheet.
                GetShadowPlannedEmployees(context, MainActivity.edit.worksheet_id  , fragmentManager, loggedInEmployee, this@WorksheetJobDetailsEditFragment).execute()
            }

            requireView().findViewById<TextView>(R.id.shadowEmployeeNames).setSafeOnClickListener {
                GetShadowPlannedEmployees(context, MainActivity.edit.worksheet_id  , fragmentManager, loggedInEmployee, this@WorksheetJobDetailsEditFragment).execute()
            }

            // Loads the current shadow employees as the section is first shown.
            initShadowEmployees()
        }
    }

    /**
     * Each picker activity's request code matches a branch in onActivityResult: 1 work type, 2
     * work status, 3 payment method, 5 priority, 6 error, 7 solution.
     */
    private fun showWorkTypeDialog() {
        val intent = Intent(context, SelectTypeOfWorkDialog::class.java)
        startActivityForResult(intent, 1)
    }

    private fun showWorkStatusDialog() {
        val intent = Intent(context, SelectWorkStatusDialog::class.java)
        startActivityForResult(intent, 2)
    }

    private fun showPaymentMethodDialog() {
        val intent = Intent(context, SelectPaymentMethodDialog::class.java)
        startActivityForResult(intent, 3)
    }

    private fun showPriorityDialog() {
        val intent = Intent(context, SelectPriorityDialog::class.java)
        startActivityForResult(intent, 5)
    }

    private fun showErrorDialog() {
        val intent = Intent(context, SelectErrorDialog::class.java)
        startActivityForResult(intent, 6)
    }

    private fun showSolutionDialog() {
        val intent = Intent(context, SelectSolutionDialog::class.java)
        startActivityForResult(intent, 7)
    }

    /**
     * Exact match on the status code returns its display value. An unknown code falls back to the
     * default status text.
     */
    private fun getWorkStatusName(workStatusCode: String) : String {
        val workStatusses = Helper.getWorkStatusses(context)
        for (i in workStatusses.indices) {
            if(workStatusses[i].data == workStatusCode) {
                return workStatusses[i].value
            }
        }

        return getString(R.string.workstatus_default)
    }

    /**
     * Starts SyncWorksheet at once, before the confirmation dialog appears, whatever the user then
     * chooses. On confirm the details are saved and marked changed, and 1000 ms later
     * ReturnPickupWorkorderFromList runs if a worksheet is still loaded.
     */
    private fun setBackToAdhoc() {
        val ctx = this.requireContext()
        SyncWorksheet(ctx, MainActivity.edit).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        val builder = AlertDialog.Builder(activity as Activity)
        builder.setTitle(getString(R.string.back_to_adhoc))
        builder.setMessage(getString(R.string.back_to_adhoc_are_you_sure))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.reset)) { dialog, id ->
                context?.let { ctx ->
                    saveJobDetails()
                    MainActivity.edit.setChanged(true, true, true, context)
                    // A Handler made here posts to the main thread, where this code runs, so the
                    // delayed action runs there as well.
                    val handler = Handler()
                    handler.postDelayed({
                        // Actions to do after 1 second
                        if (MainActivity.edit != null) {
                            ReturnPickupWorkorderFromList(ctx, MainActivity.edit)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        }
                    }, 1000)

                }
                dialog.dismiss()
            }
            .setNegativeButton(getString(R.string.cyrebex_cancel)) { dialog, id ->
                // What happens when the negative button is clicked
                dialog.dismiss()
            }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Matches by substring, so the first status whose value contains the name wins: "Wait" would
     * match "Waiting for parts". With no match, the name itself is returned.
     */
    private fun getWorkStatusCode(workStatusName: String) : String {
        val workStatusses = Helper.getWorkStatusses(context)
        for (i in workStatusses.indices) {
            if(workStatusses[i].value.contains(workStatusName)) {
                return workStatusses[i].data
            }
        }

        return workStatusName
    }

    /**
     * Reloads the shadow-planned employees for the current worksheet.
     */
    fun initShadowEmployees() {
        GetShadowPlannedEmployees(context, MainActivity.edit.worksheet_id, this).execute()
    }

    /**
     * Linear search by employee number. Returns null when the list is not loaded or has no match.
     */
    private fun getEmployeeByNr(employeeNr : String) : Employee? {
        allEmployees?.let { employees ->
            for (employee in employees) {
                if(employee.number == employeeNr) {
                    return employee
                }
            }
        }

        return null
    }

    /**
     * Looks up a static int field of the given class by name, for example val_value_3 on R.id. For
     * a static field the argument to getInt is ignored. Any failure is reported and gives -1.
     */
    fun getResId(resName: String?, c: Class<*>): Int {

        return try {
            val idField = c.getDeclaredField(resName!!)
            idField.getInt(idField)
        } catch (e: Exception) {
            CrashReporter.reportCustomCrash(
                this::class.java.getSimpleName() ?: "",
                MainActivity.helper.bedrijfsID ?: "",
                MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let {  "${it.number} - ${it.firstname} ${it.lastname}" } ?: ""
            )
            e.printStackTrace()
            -1
        }

    }

    /**
     * Nothing is saved unless validation passes. Free fields are read by type, and an exception
     * stops the free-field loop but still lets the standard fields below be saved.
     */
    private fun saveJobDetails() {
        if(validateEditDetails()) {
            val fields = Helper.getFieldsForType(context, "WORKORDER")
            try {
                for(field in fields) {
                    val freeFieldClass: Class<*> =  WorksheetFreeField::class.java
                    // Setter and getter are resolved by name from the field order, mirroring
                    // initFreefields.
                    val methodSet: Method = freeFieldClass.getDeclaredMethod("setVal_value_${field.order}", String::class.java)
                    val methodGet: Method = WorksheetFreeField::class.java.getDeclaredMethod("getVal_value_${field.order}")

                    // DROPDOWN saves the selected text, or an empty string while the placeholder
                    // is selected.
                    if(field.type == "DROPDOWN") {
                        val vSpinner: Spinner = viewHolder!!.findViewById(getResId("val_value_${field.order}", R.id::class.java))

                        if(vSpinner.selectedItem.toString() != getString(R.string.select_option)) {
                            methodSet.invoke(worksheetFreeField, vSpinner.selectedItem.toString())
                        } else {
                            methodSet.invoke(worksheetFreeField, "")
                        }

                        continue
                    }

                    // DROPDOWN_MULTIPLE saves the ";"-joined text shown in the field.
                    if(field.type == "DROPDOWN_MULTIPLE") {
                        val textView: TextView = viewHolder!!.findViewById(getResId("val_value_${field.order}", R.id::class.java))

                        methodSet.invoke(worksheetFreeField, textView.text.toString())

                        continue
                    }

                    // Saves "1" or "0" and marks the worksheet changed only when this differs from
                    // the previous value. Previous "0" and unchecked gives no flag; a previous
                    // null always flags.
                    if(field.type == "CHECKBOX") {
                        val checkBox: CheckBox = viewHolder!!.findViewById(getResId("val_value_${field.order}", R.id::class.java))
                        val newValue = if(checkBox.isChecked) "1" else "0"
                        val prevValue = methodGet.invoke(worksheetFreeField)

                        methodSet.invoke(worksheetFreeField, newValue)

                        if(prevValue != newValue) {
                            Helper.setChanged(context, "1")
                        }

                        continue
                    }

                    // Any other type is read as plain text from an EditText.
                    val editText: EditText = viewHolder!!.findViewById(getResId("val_value_${field.order}", R.id::class.java))

                    methodSet.invoke(worksheetFreeField, editText.text.toString())
                }
            } catch (e: Exception) {
                CrashReporter.reportCustomCrash(
                    this::class.java.getSimpleName() ?: "",
                    MainActivity.helper.bedrijfsID ?: "",
                    MainActivity.edit?.worksheet_id ?: "",
                    MainActivity.helper.authEmployee?.let {  "${it.number} - ${it.firstname} ${it.lastname}" } ?: ""
                )
                Log.e("ERROR",e.message.toString())
            }

            // Writes the standard fields straight into the shared worksheet object. The work type
            // reaches it earlier, in onActivityResult.
            val currentWorksheet = MainActivity.edit
            currentWorksheet.jobNr = requireView().findViewById<EditText>(R.id.jobDetailsJobNrEdit).text.toString()
            currentWorksheet.workDescription = requireView().findViewById<EditText>(R.id.jobDetailsWorkDescriptionEdit).text.toString()
            currentWorksheet.internalWorkdescription = requireView().findViewById<EditText>(R.id.jobDetailsInternalMemoEdit).text.toString()
            currentWorksheet.comment = requireView().findViewById<EditText>(R.id.jobDetailsCommentEdit).text.toString()
            currentWorksheet.shortWorkDescription = requireView().findViewById<EditText>(R.id.jobDetailsShortDescriptionEdit).text.toString()
            currentWorksheet.projectNr = requireView().findViewById<TextInputEditText>(R.id.clientProjectEdit).text.toString()
            currentWorksheet.externProjectNr = requireView().findViewById<ClearableEditText>(R.id.clientExternalProjectEdit).text.toString()
            currentWorksheet.orderNr = requireView().findViewById<ClearableEditText>(R.id.clientOrderNumberEdit).text.toString()
            currentWorksheet.priorityCode = requireView().findViewById<ClearableEditText>(R.id.priorityCodeEdit).text.toString()
            currentWorksheet.priorityMessage = requireView().findViewById<ClearableEditText>(R.id.priorityDescription).text.toString()
            currentWorksheet.errorCode = requireView().findViewById<ClearableEditText>(R.id.errorCodeEdit).text.toString()
            currentWorksheet.errorMessage = requireView().findViewById<ClearableEditText>(R.id.errorDescription).text.toString()
            currentWorksheet.solutionCode = requireView().findViewById<ClearableEditText>(R.id.solutionCodeEdit).text.toString()
            currentWorksheet.solutionMessage = requireView().findViewById<ClearableEditText>(R.id.solutionDescription).text.toString()
            currentWorksheet.workorderNo = requireView().findViewById<ClearableEditText>(R.id.clientExternalOrderNumberEdit).text.toString()

            // Attaches the free-field object, which now holds the values read above, and marks the
            // worksheet changed.
            currentWorksheet.freeFields = worksheetFreeField
            MainActivity.edit.setChanged(true, true, false, context)
        }
    }

    /**
     * Passes the customer's debtor number, or an empty string when there is no customer, to the
     * project list opened with code 9.
     */
    private fun showProjectListDialog(): Boolean {
    val debtorno = MainActivity.edit.klant?.debtorno ?: ""

        //Intent naar projecten dialog
        val intent = Intent(context, ProjectListDialog::class.java)
        intent.putExtra("customerDebtor", debtorno)
        startActivityForResult(intent, 9)
        return true
    }

    /**
     * The only rule is a non-empty order number. A failed check puts an error on that field and
     * stops the save.
     */
    private fun validateEditDetails(): Boolean {
        var valid = true

        if(view!!.findViewById<ClearableEditText>(R.id.clientOrderNumberEdit).text.toString() == "") {
            view!!.findViewById<ClearableEditText>(R.id.clientOrderNumberEdit).error = getString(R.string.error_contact_code1)
            valid = false
        }

        return valid
    }

    /**
     * Builds a customer from the first matching KLANTEN row. Returns null when the query finds no
     * rows.
     */
    private fun getCustomerByDebtorNumber(projectDebtorNumber: String): CustomerClient? {
        var customer: CustomerClient? = null

        // Get the database and run the query
        val db = DatabaseHelper.getInstance(context)?.readableDatabase
        var debtorNr = projectDebtorNumber
        // The debtor number is quoted with SQL escaping, so O'Neil becomes 'O''Neil'. An empty
        // number drops the WHERE clause and the first row of the whole table is used.
        val selectQuery = "SELECT * FROM KLANTEN ${if(debtorNr != "") "WHERE debtorno = ${DatabaseUtils.sqlEscapeString(debtorNr)}" else ""}"
        customerCursor = db?.rawQuery(selectQuery, null)

        customerCursor?.let {
            if (it.moveToFirst()) {
                it.moveToFirst()


                customer = CustomerClient()
                customer!!.setId(it.getString(it.getColumnIndex("_id")))
                customer!!.setName(it.getString(it.getColumnIndex("naam")))
                customer!!.setDebtorno(it.getString(it.getColumnIndex("debtorno")))
                customer!!.setStreet(it.getString(it.getColumnIndex("staat")))
                customer!!.setStreetno(it.getString(it.getColumnIndex("straatnr")))
                customer!!.setZip(it.getString(it.getColumnIndex("postcode")))
                customer!!.setCity(it.getString(it.getColumnIndex("plaats")))
                customer!!.setContact(it.getString(it.getColumnIndex("contactpersoon")))
                customer!!.setPhone(it.getString(it.getColumnIndex("telefoon")))
                customer!!.setEmail(it.getString(it.getColumnIndex("email")))
                customer!!.setWerkbonmailto(it.getString(it.getColumnIndex("mailto")))
                customer!!.setExtra(it.getString(it.getColumnIndex("opmerking")))
                customer!!.setLongitude(it.getString(it.getColumnIndex("longitude")))
                customer!!.setLatitude(it.getString(it.getColumnIndex("latitude")))

                it.close()
            }
        }

        return customer
    }

    /**
     * Routes picker results by request code. Codes 1 to 7 and 9 act only on RESULT_OK; 8 acts
     * whenever an employee extra is present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Work type is both shown and written to the worksheet at once.
            1 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val typeOfWork = view!!.findViewById<EditText>(R.id.jobDetailsWorktypeEdit)
                    typeOfWork.setText(
                        data!!.getSerializableExtra("selectedTypeOfWork") as String
                    )
                    MainActivity.edit.setTypeOfWork(data!!.getSerializableExtra("selectedTypeOfWork") as String)
                }
            }
            2 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val workStatus = view!!.findViewById<EditText>(R.id.jobDetailsWorkStatusEdit)
                    workStatus.setText(
                        data!!.getSerializableExtra("selectedWorkStatus") as String
                    )
                }
            }
            3 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val paymentMethod = view!!.findViewById<EditText>(R.id.jobDetailsPaymentMethodEdit)
                    paymentMethod.setText(
                        data!!.getSerializableExtra("selectedPaymentMethod") as String
                    )
                }
            }
            // Finds the priority whose value equals the returned description and shows its code
            // and value. If several match, the last one wins.
            5 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val selectedPriority = data?.getSerializableExtra("selectedPriority")
                    val selectablePriorities = Helper.getPriorityList(context)
                    val elementsIterator = selectablePriorities.iterator()

                    while (elementsIterator.hasNext()) {
                        val _priority = elementsIterator.next()

                        if (_priority.value == selectedPriority) {
                            view!!.findViewById<EditText>(R.id.priorityCodeEdit).setText(_priority.data)
                            view!!.findViewById<EditText>(R.id.priorityDescription).setText(_priority.value)
                        }
                    }
                }
            }
            // Same lookup as priority, against the error list.
            6 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val selectedError = data?.getSerializableExtra("selectedError")
                    val selectableErrors = Helper.getErrorList(context)
                    val elementsIterator = selectableErrors.iterator()

                    while (elementsIterator.hasNext()) {
                        val _error = elementsIterator.next()

                        if (_error.value == selectedError) {
                            view!!.findViewById<EditText>(R.id.errorCodeEdit).setText(_error.data)
                            view!!.findViewById<EditText>(R.id.errorDescription).setText(_error.value)
                        }
                    }
                }
            }
            // Same lookup as priority, against the solution list.
            7 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val selectedSolution = data?.getSerializableExtra("selectedSolution")
                    val selectableSolutions = Helper.getSolutionList(context)
                    val elementsIterator = selectableSolutions.iterator()

                    while (elementsIterator.hasNext()) {
                        val _solution = elementsIterator.next()

                        if (_solution.value == selectedSolution) {
                            view!!.findViewById<EditText>(R.id.solutionCodeEdit).setText(_solution.data)
                            view!!.findViewById<EditText>(R.id.solutionDescription).setText(_solution.value)
                        }
                    }
                }
            }
            // Reassigns the worksheet to the selected employee through setChanged, then closes the
            // host activity.
            8 -> {
                data?.extras?.getString("selectedEmployee")
                    ?.let {
                        MainActivity.edit.setChanged(true, true, true, it, context)
                        activity?.finish()
                    }
            }
            // Shows the project codes, then warns when the project's invoice debtor is non-empty,
            // exists locally and differs from the opdrachtgever's debtor number.
            9 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Get the selected project
                    val selectedProject = data!!.getSerializableExtra("selectedProject") as Project
                    // Show the project code and the external project code
                    view!!.findViewById<TextInputEditText>(R.id.clientProjectEdit).setText(
                        selectedProject.code
                    )
                    view!!.findViewById<ClearableEditText>(R.id.clientExternalProjectEdit).setText(
                        selectedProject.codeExt
                    )

                    if (selectedProject.debtor_nr_invoice != null && getCustomerByDebtorNumber(
                            selectedProject.debtor_nr_invoice!!
                        ) != null && selectedProject.debtor_nr_invoice != "" && MainActivity.edit.opdrachtgever.debtorno != selectedProject.debtor_nr_invoice
                    ) {
                        alert(
                            getString(R.string.alert_project_invoice_debtor),
                            getString(R.string.pay_attention)
                        ) {
                            okButton { }
                        }.show().apply {
                            // Tints every dialog button the app's secondary colour.
                            getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(
                                ContextCompat.getColor(context, R.color.outsmart_secondary)
                            )
                            getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                                ContextCompat.getColor(context, R.color.outsmart_secondary)
                            )
                            getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
                                ContextCompat.getColor(context, R.color.outsmart_secondary)
                            )
                        }
                    }
                }
            }
            // Lists the shadow-planned employees as "First Last, " per entry, so two entries end
            // with a trailing ", ". An empty list shows the no-shadow text.
            223331 -> {
                context?.let {
                    var shadowEmployees:String = ""
                    Helper.getShadowPlannedEmployees(context).run {
                        val shadowEmployeeList: MutableList<ShadowEmployee> = this ?: arrayListOf()

                        if (shadowEmployeeList.isNotEmpty()) {
                            for (shadowEmployee in shadowEmployeeList) {
                                shadowEmployees += "${getEmployeeByNr(shadowEmployee.employee_nr)?.firstname} ${getEmployeeByNr(shadowEmployee.employee_nr)?.lastname}, "
                            }
                        } else {
                            shadowEmployees = getString(R.string.no_shadow_planned_employees)
                        }

                        requireView().findViewById<TextView>(R.id.shadowEmployeeNames)?.text = shadowEmployees
                    }
                }
            }
            // Reloads the shadow-planned employees.
            226633 -> {
                initShadowEmployees()
            }
        }
    }

    /**
     * DATE rows only: stores the picked date and shows it without a time.
     */
    override fun onDateSet(date: Long) {
        if(selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = date
            temporaryEt?.setText(originalDateFormat.format(freeFieldTime.time))
        }
    }

    /**
     * DATETIME rows only: stores the combined date and time and shows it in the 24-hour format.
     */
    override fun onTimeSet(timeOnly: Long, dateWithTime: Long) {
        System.out.println("$timeOnly $dateWithTime")
        if(selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = dateWithTime
            temporaryEt?.setText(originalFormat.format(freeFieldTime.time))
        }
    }
}
