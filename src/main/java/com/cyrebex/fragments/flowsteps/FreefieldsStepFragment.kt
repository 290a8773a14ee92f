/*
 * Turns the JSON list in the first step parameter into an editable form for workflow free fields,
 * and writes the edited values back to the shared worksheet record. onViewCreated parses that list
 * into freeFields and takes worksheetFreeField from MainActivity.edit. initFreefields then matches
 * each entry against the "WORKORDER" field definitions by reference name or display name. It reads
 * each current value through reflection on getVal_value_<order>. Each row's input view takes the
 * id of the R.id field val_value_<order>, so validateFreefields and saveFreeFields find it again
 * by that id and write through setVal_value_<order>. The date pickers report back through
 * onDateSet and onTimeSet, which write into the field stored in temporaryEt.
 */
package com.cyrebex.fragments.flowsteps

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.fastaccess.datetimepicker.DatePickerFragmentDialog
import com.fastaccess.datetimepicker.DateTimeBuilder
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.google.android.material.snackbar.Snackbar
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.CrashReporter
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.WorkflowFreeField
import com.cyrebex.objects.WorksheetFreeField
import com.cyrebex.workflow.MultiPaneWorkflowActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONArray

/**
 * Both picker callbacks land here, and they act only when selectedPicker is "freefield". So a
 * click on a DATE or DATETIME row must set temporaryEt and selectedPicker before a result arrives.
 */
class FreefieldsStepFragment : BaseWorkflowFragment(),
    DatePickerCallback,
    TimePickerCallback{
    /**
     * Set in onCreateView. When true, the back button is hidden because the activity shows steps
     * side by side.
     */
    private var isFlowMultiPane = false
    /**
     * After onViewCreated this holds the JSON array text that is parsed into freeFields. Each
     * element gives FreeFieldNameReference and RequiresValue.
     */
    private var param1 = ""
    private var param2 = ""
    private var param3 = ""
    private var param4 = ""
    private var param5 = ""
    private var stepTitle = ""
    /**
     * When MainActivity.edit has free fields, this holds that same object rather than a copy.
     * Setter calls in saveFreeFields therefore change the edit's values directly, even before the
     * explicit write back.
     */
    private var worksheetFreeField = WorksheetFreeField()
    /**
     * Configured fields for this step, cleared and refilled on each successful parse. An entry
     * with an empty name is skipped by every loop that matches definitions.
     */
    val freeFields: MutableList<WorkflowFreeField> = mutableListOf()
    /**
     * Set as the last step of onViewCreated. saveFreeFields and validateFreefields dereference it
     * with !!, so they need the view to have been created first.
     */
    private var viewHolder: View? = null
    /**
     * The EditText whose click opened the most recent picker. The picker callbacks write their
     * formatted result into it.
     */
    private var temporaryEt: EditText? = null
    /**
     * Set to "freefield" on every date or datetime click and never reset in this class, so after
     * the first click both callbacks keep acting.
     */
    var selectedPicker: String? = null
    /**
     * Starts at the current time. It is shared by all date rows, so the DATETIME picker opens at
     * whatever value was picked last on any row.
     */
    var freeFieldTime = Calendar.getInstance()
    /**
     * Date-only pattern used by onDateSet: two-digit day, two-digit month, four-digit year,
     * separated by dashes.
     */
    var originalDateFormat = SimpleDateFormat(
        "dd-MM-yyyy"
    )
    /**
     * Same pattern plus 24-hour hours and minutes, used by onTimeSet.
     */
    var originalFormat = SimpleDateFormat(
        "dd-MM-yyyy HH:mm"
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Checked here because activity is available at this point. onViewCreated reads the flag
        // to decide whether the back button is shown.
        isFlowMultiPane = activity is MultiPaneWorkflowActivity
        return inflater.inflate(R.layout.fragment_step_freefields, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An empty argument leaves the default "". A missing key gives null, and toString turns
        // that into the text "null", which makes the JSONArray parse below throw and land in its
        // catch.
        if (arguments?.getString("flowStepParameter1") != "") {
            param1 = arguments?.getString("flowStepParameter1").toString()
        }
        if (arguments?.getString("flowStepParameter2") != "") {
            param2 = arguments?.getString("flowStepParameter2").toString()
        }
        if (arguments?.getString("flowStepParameter3") != "") {
            param3 = arguments?.getString("flowStepParameter3").toString()
        }
        if (arguments?.getString("flowStepParameter4") != "") {
            param4 = arguments?.getString("flowStepParameter4").toString()
        }
        if (arguments?.getString("flowStepParameter5") != "") {
            param5 = arguments?.getString("flowStepParameter5").toString()
        }
        // The title uses a null check instead, so an empty title stays "" and the toolbar text is
        // left as it is.
        if (arguments?.getString("flowStepTitle") != null) {
            stepTitle = arguments?.getString("flowStepTitle").toString()
        }
        if (stepTitle != "") {
            requireView().findViewById<TextView>(R.id.toolbar_title).text = stepTitle
        }

        // A malformed or missing array is reported and logged, not rethrown. If the constructor
        // throws, freeFields keeps what it held before, since clear has not yet run.
        try {
            val jsonArray = JSONArray(param1)
            freeFields.clear()
            // For an empty array the range is 0..-1, so no entries are added and the form ends up
            // with no rows.
            for (i in 0..jsonArray.length() - 1) {
                val freeFieldDetails = jsonArray.getJSONObject(i)
                // optString gives "" for a missing key. A missing name therefore produces an entry
                // that every later loop skips, and a missing RequiresValue never equals "true", so
                // that field is not required.
                val freeFieldName = freeFieldDetails.optString("FreeFieldNameReference")
                val requiresValue = freeFieldDetails.optString("RequiresValue")

                freeFields.add(
                    WorkflowFreeField(
                        freeFieldName, requiresValue
                    )
                )
            }

        }catch (e: Exception){
            // Tags the report with the class name, the company id, the worksheet id and the
            // signed-in employee, using "" for any of them that is absent.
            CrashReporter.reportCustomCrash(
                this.javaClass.simpleName ?: "",
                MainActivity.helper.bedrijfsID ?: "",
                MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let {
                    "${it.number} - ${it.firstname} " + it.lastname
                } ?: ""
            )
            Log.d("WorkflowWarning", "Empty freefields in step settings")
        }

        if (isFlowMultiPane){
            requireView().findViewById<TextView>(R.id.freefieldBackButton).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.freefieldBackButton).visibility = View.VISIBLE
        }

        // This path saves without validating first, unlike onPause and verifyStep, so incomplete
        // required fields are still written before going back.
        requireView().findViewById<TextView>(R.id.freefieldBackButton).setSafeOnClickListener {
            saveFreeFields()
            activity?.onBackPressed()
        }

        // Adopted before initFreefields so each row is filled from the worksheet's current values.
        // Without an edit, the empty default object is used.
        MainActivity.edit?.freeFields?.let {
            worksheetFreeField = it
        }

        initFreefields()

        // Stored only after the rows exist. Save and validate look the rows up inside this view.
        viewHolder = view
    }

    /**
     * Rebuilds the form after MainActivity.edit has changed. removeAllViews runs first, so
     * repeated calls do not stack duplicate rows. It uses requireView, so it throws if the view
     * does not exist.
     */
    fun reInit(){
        MainActivity.edit?.freeFields?.let {
            worksheetFreeField = it
        }
        requireView().findViewById<LinearLayout>(R.id.workflowFreefields).removeAllViews()
        initFreefields()
    }

    /**
     * For each WORKORDER definition, every configured entry that matches adds one row. An entry
     * matching a definition twice gives two rows with the same view id. An exception stops the
     * loop, and rows already added stay in place.
     */
    private fun initFreefields(){
        val fields = Helper.getFieldsForType(
            context,
            "WORKORDER"
        )
        try {
            for (item in fields) {
                // The getter name is built from the definition's order, so order 3 calls
                // getVal_value_3. A missing accessor throws NoSuchMethodException. A null result
                // fails the non-null String cast. Either case ends the loop through the catch.
                val freefieldValue = WorksheetFreeField::class.java.getMethod(
                    "getVal_value_" + item.order
                ).invoke(worksheetFreeField) as String

                for (j in freeFields) {
                    if (j.freeFieldName != ""){
                        // A definition matches when either its reference name or its display name
                        // equals the configured name.
                        if (item.fld_reference_name == j.freeFieldName || item.name == j.freeFieldName){
                            // getResId maps "val_value_<order>" to the generated R.id value. That
                            // value becomes the id of the row's input, which is the only link that
                            // save and validate use to find it.
                            requireView().findViewById<LinearLayout>(R.id.workflowFreefields).addView(
                                addFreefieldDetail(
                                    requireView(),
                                    item.name,
                                    getResId(
                                        "val_value_" + item.order,
                                        R.id::class.java
                                    ),
                                    freefieldValue,
                                    item.type,
                                    item.values
                                )
                            )
                        }
                    }
                }
            }
        }catch (e:Exception){
            CrashReporter.reportCustomCrash(
                this.javaClass.simpleName ?: "",
                MainActivity.helper.bedrijfsID ?: "",
                MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let {
                    "${it.number} - ${it.firstname} " + it.lastname
                } ?: ""
            )
            Log.d("FreeFieldError", e.message.toString())
        }
    }

    /**
     * Inflates one row layout that holds every kind of input. Only the title and the widget for
     * the given type are set up and made visible. The widget's id is replaced with fieldid. A type
     * matching no branch returns the row without any changes made here.
     */
    private fun addFreefieldDetail(
        parentView: View,
        title: String,
        fieldid: Int,
        value: String?,
        type: String?,
        values: String?
    ): View {
        val vi = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent; initFreefields adds the row to the container itself.
        val view = vi.inflate(
            R.layout.workflow_freefield_edit_row, null
        )

        when (type) {
            "NUMBER" -> {
                val textViewTitle = view.findViewById<TextView>(
                    R.id.workflowFreeFieldTitle
                )

                val editText = view.findViewById<EditText>(
                    R.id.workflowFreeFieldEditNumeric
                )
                textViewTitle.text = title
                textViewTitle.visibility = View.VISIBLE
                editText.visibility = View.VISIBLE
                editText.setText(value)
                textViewTitle.hint = title
                // This reassigned id is how saveFreeFields and validateFreefields find this
                // EditText later.
                editText.id = fieldid
                // The listener fires on gaining and on losing focus. Either event marks the
                // worksheet as changed, even if the text was not edited.
                editText.setOnFocusChangeListener { _, _ ->
                    Helper.setChanged(
                        context,
                        "1"
                    )
                }
            }
            "CHECKBOX" -> {
                val textViewTitle = view.findViewById<TextView>(
                    R.id.workflowFreeFieldTitle
                )
                val checkboxValue = view.findViewById<CheckBox>(
                    R.id.workflowFreeFieldCheckbox
                )
                textViewTitle.visibility = View.VISIBLE
                textViewTitle.text = title
                checkboxValue.visibility = View.VISIBLE
                checkboxValue.id = fieldid
                checkboxValue.buttonTintList = ColorStateList.valueOf(
                    resources.getColor(R.color.outsmart_secondary)
                )
                // Only the exact text "1" checks the box. saveFreeFields writes back "1" or "0",
                // so values round-trip.
                checkboxValue.isChecked = value == "1"
            }
            "DATETIME" -> {
                val textViewTitle = view.findViewById<TextView>(
                    R.id.workflowFreeFieldTitle
                )
                val editText = view.findViewById<EditText>(
                    R.id.workflowFreeFieldEdit
                )
                textViewTitle.visibility = View.VISIBLE
                textViewTitle.text = title
                editText.visibility = View.VISIBLE
                editText.hint = title
                // Keyboard input and focus are turned off, so the text can only change through the
                // picker callbacks.
                editText.inputType = InputType.TYPE_NULL
                editText.isFocusable = false

                editText.setText(value)
                // temporaryEt and selectedPicker tell the callbacks where to write the result. The
                // picker includes time in 24-hour form and opens at freeFieldTime, so its result
                // arrives in onTimeSet.
                editText.setSafeOnClickListener {
                    temporaryEt = editText
                    DatePickerFragmentDialog.newInstance(
                        DateTimeBuilder
                            .newInstance()
                            .withTime(true)
                            .with24Hours(true)
                            .withTheme(R.style.PickersTheme)
                            .withSelectedDate(freeFieldTime.timeInMillis)
                    ).show(childFragmentManager, "DatePickerFragmentDialog")
                    selectedPicker = "freefield"
                }
                editText.id = fieldid
            }
            "DATE" -> {
                val textViewTitle = view.findViewById(
                    R.id.workflowFreeFieldTitle
                ) as TextView
                val editText = view.findViewById(
                    R.id.workflowFreeFieldEdit
                ) as EditText
                textViewTitle.visibility = View.VISIBLE
                textViewTitle.text = title
                editText?.let {
                    it.visibility = View.VISIBLE
                    it.hint = title
                    it.id = fieldid
                    it.inputType = InputType.TYPE_NULL
                    it.isFocusable = false
                }

                editText.setText(value)
                editText.setSafeOnClickListener {
                    temporaryEt = editText
                    // Shown without a builder, so no time part is added and the result goes
                    // through onDateSet as a date-only text.
                    DatePickerFragmentDialog.newInstance()
                        .show(childFragmentManager, "DatePickerFragmentDialog")
                    selectedPicker = "freefield"
                }

                editText.id = fieldid
            }
            "TEXT" -> {
                val textViewTitle = view.findViewById<TextView>(
                    R.id.workflowFreeFieldTitle
                )
                val editText = view.findViewById<EditText>(
                    R.id.workflowFreeFieldEdit
                )
                textViewTitle.text = title
                textViewTitle.visibility = View.VISIBLE
                editText.visibility = View.VISIBLE
                editText.setText(value)
                textViewTitle.hint = title
                editText.id = fieldid
                editText.setOnFocusChangeListener { _, _ ->
                    Helper.setChanged(
                        context,
                        "1"
                    )
                }
            }
            "DROPDOWN" -> {
                val textViewTitle = view.findViewById<TextView>(
                    R.id.workflowFreeFieldTitle
                )
                val spinner = view.findViewById<Spinner>(
                    R.id.workflowFreeFieldSpinner
                )
                textViewTitle.visibility = View.VISIBLE
                textViewTitle.text = title
                spinner?.visibility = View.VISIBLE
                spinner?.id = fieldid
                // Set adapter
                val arrayValues = if (values != null) (getString(R.string.select_option)+";"+values).split(";").toTypedArray() else null
                var adapter:ArrayAdapter<String>? = null

                if (arrayValues != null) {
                    adapter = ArrayAdapter(
                        requireContext(),
                        android.R.layout.simple_list_item_1,
                        arrayValues
                    )
                }
                // The closed spinner uses the simple list item layout, while the open list uses
                // the standard spinner dropdown item.
                adapter!!.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item
                )
                spinner.setAdapter(adapter)
                // A stored value that is not among the options gives indexOf -1.
                spinner.setSelection(arrayValues!!.toList().indexOf(value))
            }
            "DROPDOWN_MULTIPLE" -> {
                val textViewTitle = view.findViewById<TextView>(
                    R.id.workflowFreeFieldTitle
                )
                textViewTitle.visibility = View.VISIBLE
                textViewTitle.text = title
                // This local shadows the title parameter and refers to the dropdown text view.
                // That view gets fieldid and shows the chosen options, and saveFreeFields reads
                // its text as the stored value.
                val title = view.findViewById(
                    R.id.workflowFreeFieldTitleDropdown
                ) as TextView

                var arrayValues = arrayOf<String>()
                if (values != null) {
                    // "; " is tried before ";", so both "A; B" and "A;B" split into A and B. A
                    // list without any ';' gives that one option, and an empty list gives none.
                    arrayValues = if (values.contains("; ")) {
                        values.split("; ").toTypedArray()
                    } else if (values.contains(";")) {
                        values.split(";").toTypedArray()
                    } else {
                        if (values.isEmpty()) emptyArray() else arrayOf(values)
                    }
                }
                // Removes leftover semicolons from the last element only. For example, "A; B;"
                // splits on "; " into [A, "B;"], and this turns it into [A, B].
                if (arrayValues.isNotEmpty()) {
                    arrayValues[arrayValues.lastIndex] =
                        arrayValues[arrayValues.lastIndex].replace(";", "")
                }

                // The stored value is split by the same rules as the option list, so the two
                // arrays can be compared element by element.
                var selectedValues = arrayOf<String>()
                if (!value.isNullOrEmpty()) {
                    selectedValues = when {
                        value.contains("; ") -> {
                            value.split("; ").toTypedArray()
                        }
                        value.contains(";") -> {
                            value.split(";").toTypedArray()
                        }
                        else -> {
                            arrayOf(value)
                        }
                    }
                }
                if (selectedValues.isNotEmpty()) {
                    selectedValues[selectedValues.lastIndex] =
                        selectedValues[selectedValues.lastIndex].replace(";", "")
                }

                // Keeps only stored entries that are still options, in stored order. With options
                // [A, B] and stored "B;X;A", the result is B, A and the shown text becomes "B;A".
                val modifiedValues = mutableListOf<String>()
                for (_value in selectedValues.indices) {
                    for (arrayValue in arrayValues.indices) {
                        if (selectedValues[_value] == arrayValues[arrayValue]) {
                            modifiedValues.add(selectedValues[_value])
                        }
                    }
                }

                // Joined with a bare ";" with no space. This is the form the OK button writes and
                // saveFreeFields stores.
                val strBuilder = StringBuilder()
                for (i in modifiedValues.indices) {
                    strBuilder.append(modifiedValues[i])
                    if (i != modifiedValues.size - 1) {
                        strBuilder.append(";")
                    }
                }
                // The text is filled only when it is empty, so a text already present on the view
                // is kept.
                title.let {
                    it.visibility = View.VISIBLE
                    if (it.text.isNullOrEmpty()) {
                        it.text = strBuilder
                    }
                    it.id = fieldid
                }

                // Set values
                val selectedItems = BooleanArray(arrayValues.size)
                val selectedOptions = ArrayList<Int>()

                if (selectedValues.isNotEmpty()) {
                    for (i in arrayValues.indices) {
                        loop@ for (j in selectedValues.indices) {
                            if (arrayValues[i] == selectedValues[j]) {
                                selectedItems[i] = true
                                break@loop
                            }
                            selectedItems[i] = false
                        }
                    }
                }


                // The snapshot taken on each open lets Cancel undo the ticks. The dialog toggles
                // entries of selectedItems in place while it is showing.
                title.setSafeOnClickListener {
                    val checkedBefore = selectedItems.copyOf()
                    val adb = context?.let { it1 -> AlertDialog.Builder(it1) }
                    adb?.setTitle(getString(R.string.select_option))
                    // Not cancelable, so the dialog closes only through OK, which commits, or
                    // Cancel, which restores the snapshot.
                    adb?.setCancelable(false)
                    adb?.setMultiChoiceItems(
                        arrayValues,
                        selectedItems) { _, which, isChecked ->
                            if (isChecked) {
                                selectedOptions.add(which)
                                selectedOptions.sort()
                            } else if (selectedOptions.contains(which)) {
                                selectedOptions.remove(which)
                            }

                    }

                    // Gathers the ticked indices, sorts them and joins their options with ";" in
                    // option order. For example, with options [A, B, C], ticking C and then A
                    // gives "A;C". No ticks gives "".
                    adb?.setPositiveButton("OK") { dialog, _ ->
                        selectedItems.mapIndexed { index, b -> if (b) index else null }
                            .filterNotNull().let {
                                selectedOptions.clear()
                                selectedOptions.addAll(it)
                            }

                        selectedOptions.sort()
                        val str = StringBuilder()
                        for (i in selectedOptions.indices) {
                            str.append(arrayValues[selectedOptions[i]])
                            if (i != selectedOptions.size - 1) {
                                str.append(";")
                            }
                        }
                        if (str.toString() == "") {
                            title.text = ""
                        } else {
                            title.text = str.toString()
                        }
                        Helper.setChanged(
                            context,
                            "1"
                        )
                        dialog.dismiss()
                    }
                    // Copies the snapshot back so the next opening shows the same ticks as before
                    // this dialog.
                    adb?.setNegativeButton("Cancel") { dialog, _ ->
                        checkedBefore.copyInto(selectedItems)
                        dialog.dismiss()
                    }
                    adb?.create()?.show()
                }
            }
        }
        return view
    }



    /**
     * For each matched definition, the row's current input is read and written through
     * setVal_value_<order>. The change flag is raised only when the new text differs from the
     * value read just before. After the loop, and even after an exception, worksheetFreeField is
     * assigned to MainActivity.edit and marked as changed whenever an edit exists.
     */
    fun saveFreeFields() {
        val fields = Helper.getFieldsForType(
            context,
            "WORKORDER"
        )
        try {
            for (item in fields) {
                // Both accessors are looked up before matching. A definition whose order has no
                // declared accessor throws, which skips every definition that follows it.
                val setter = WorksheetFreeField::class.java.getDeclaredMethod(
                    "setVal_value_" + item.order,
                    String::class.java
                )
                val getter = WorksheetFreeField::class.java.getDeclaredMethod(
                    "getVal_value_" + item.order
                )
                for (j in freeFields) {
                    if (j.freeFieldName != ""){
                        if (item.fld_reference_name == j.freeFieldName || item.name == j.freeFieldName){
                            // Selecting the placeholder stores "". The change check compares the
                            // previous stored value with the spinner's displayed text.
                            if (item.type == "DROPDOWN") {
                                val spinnerF =
                                    viewHolder!!.findViewById<View>(
                                        getResId(
                                            "val_value_" + item.order,
                                            R.id::class.java
                                        )
                                    ) as Spinner
                                // Read before the setter runs, so the comparison uses the previous
                                // value.
                                val oldVal = getter.invoke(worksheetFreeField)
                                if (spinnerF.selectedItem.toString() != getString(R.string.select_option)) {
                                    setter.invoke(
                                        worksheetFreeField,
                                        spinnerF.selectedItem.toString()
                                    )
                                } else {
                                    setter.invoke(
                                        worksheetFreeField,
                                        ""
                                    )
                                }

                                if (oldVal != spinnerF.selectedItem.toString()) {
                                    Helper.setChanged(
                                        context,
                                        "1"
                                    )
                                }
                            } else if (item.type == "DROPDOWN_MULTIPLE") {
                                // Stores the joined text of the dropdown text view exactly as
                                // displayed, for example "A;C".
                                val textV =
                                    viewHolder!!.findViewById<View>(
                                        getResId(
                                            "val_value_" + item.order,
                                            R.id::class.java
                                        )
                                    ) as TextView
                                val oldVal = getter.invoke(worksheetFreeField)
                                setter.invoke(
                                    worksheetFreeField,
                                    textV.text.toString()
                                )

                                if (oldVal != textV.text.toString()) {
                                    Helper.setChanged(
                                        context,
                                        "1"
                                    )
                                }
                            } else if (item.type == "CHECKBOX") {
                                val checkv =
                                    viewHolder!!.findViewById<View>(
                                        getResId(
                                            "val_value_" + item.order,
                                            R.id::class.java
                                        )
                                    ) as CheckBox
                                // Uses "1" and "0", which are the values initFreefields checks
                                // against.
                                val newVal = if (checkv.isChecked) "1" else "0"
                                val oldVal = getter.invoke(worksheetFreeField)
                                setter.invoke(
                                    worksheetFreeField, newVal
                                )

                                if (oldVal != newVal) {
                                    Helper.setChanged(
                                        context,
                                        "1"
                                    )
                                }
                            } else {
                                // Every other type, including text, number, date and datetime, is
                                // read from the EditText whose id initFreefields assigned.
                                val editv =
                                    viewHolder!!.findViewById<View>(
                                        getResId(
                                            "val_value_" + item.order,
                                            R.id::class.java
                                        )
                                    ) as EditText
                                val oldVal = getter.invoke(worksheetFreeField)
                                setter.invoke(
                                    worksheetFreeField, editv.text.toString()
                                )

                                if (oldVal != editv.text.toString()) {
                                    Helper.setChanged(
                                        context,
                                        "1"
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            CrashReporter.reportCustomCrash(
                this.javaClass.simpleName ?: "",
                MainActivity.helper.bedrijfsID ?: "",
                MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let {
                    "${it.number} - ${it.firstname} " + it.lastname
                } ?: ""
            )
            Log.e("ERROR", ex.message.toString())
        }
        // Done outside the try, so values set before an exception are still written back and the
        // edit is flagged.
        if (MainActivity.edit != null) {
            MainActivity.edit?.freeFields = worksheetFreeField
            MainActivity.edit?.setChanged(true, true, false, context)
        }
    }

    /**
     * Saves on pause only when validation passes, so invalid input does not reach the worksheet
     * this way. Validation also draws its error markers as a side effect.
     */
    override fun onPause() {
        super.onPause()
        if (validateFreefields()){
            saveFreeFields()
        }
    }

    // Looks up a generated resource id by its field name via reflection
    fun getResId(resName: String?, c: Class<*>): Int {
        // A null name leaves idField null, and the !! throws. A name with no matching field throws
        // NoSuchFieldException. Both cases are reported and return -1. getInt reads a static
        // field, so the argument passed to it is ignored.
        return try {
            val idField =
                if (resName != null) {
                    c.getDeclaredField(resName)
                } else {
                    null
                }
            idField!!.getInt(idField)
        } catch (e: Exception) {
            CrashReporter.reportCustomCrash(
                this.javaClass.simpleName ?: "",
                MainActivity.helper.bedrijfsID ?: "",
                MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let {
                    "${it.number} - ${it.firstname} " + it.lastname
                } ?: ""
            )
            e.printStackTrace()
            -1
        }
    }

    /**
     * Validation runs first so that only valid input is saved. The second run decides the returned
     * result, refreshes the markers and re-registers the spinner listeners.
     */
    override fun verifyStep(): Boolean {
        if (validateFreefields()){
            saveFreeFields()
        }
        val valid = validateFreefields()
        // Snackbar.make needs a view to attach to, so the message is skipped when none exists.
        if (view != null){
            if (!valid) {
                val snackbar = Snackbar.make(requireView(), getString(R.string.fill_required_fields), Snackbar.LENGTH_LONG)
                snackbar.show()
                snackbar.show()
            }
        }
        return valid
    }

    /**
     * Checks every matched field marked RequiresValue "true" and flags the empty ones. It also
     * clears earlier spinner borders. An exception stops the checks and counts as invalid.
     */
    private fun validateFreefields(): Boolean{
        val fields = Helper.getFieldsForType(
            context,
            "WORKORDER"
        )
        var valid = true
        try {
            for (item in fields) {
                for (j in freeFields) {
                    if (j.freeFieldName != ""){
                        if (item.fld_reference_name == j.freeFieldName || item.name == j.freeFieldName){
                            if (item.type == "DROPDOWN") {
                                val spinnerF =
                                    viewHolder!!.findViewById<View>(
                                        getResId(
                                            "val_value_" + item.order,
                                            R.id::class.java
                                        )
                                    )
                                // The background is cleared before the required check, so a
                                // spinner that now has a real value loses the border drawn by an
                                // earlier check.
                                spinnerF.setBackgroundResource(0)
                                if (j.isRequired == "true"){
                                    val spinner = spinnerF as Spinner
                                    // Both an empty item and the placeholder count as no
                                    // selection.
                                    if (spinner.selectedItem == "" || spinner.selectedItem == getString(R.string.select_option)){
                                        // The inner catch keeps valid false and rethrows, so the
                                        // outer catch reports the exception and the whole check
                                        // returns false.
                                        try {
                                            spinner.background = ContextCompat.getDrawable(requireContext(), R.drawable.empty_signature_border)
                                            valid = false
                                        } catch (ex:Exception) {
                                            valid = false
                                            throw ex
                                        }
                                    }
                                    // Replaces any earlier listener on each run. Picking a real
                                    // option clears the border right away, without waiting for
                                    // another validation.
                                    spinner.onItemSelectedListener = (object : AdapterView.OnItemSelectedListener {
                                        override fun onItemSelected(p0:AdapterView<*>?, p1:View?, p2:Int, p3:Long) {
                                            if (spinner.selectedItem != "" && spinner.selectedItem != getString(R.string.select_option)){
                                                spinner.setBackgroundResource(0)
                                            }
                                        }
                                        override fun onNothingSelected(p0: AdapterView<*>?) {

                                        }
                                    })
                                }
                            } else if (item.type == "DROPDOWN_MULTIPLE") {
                                val textV =
                                    viewHolder!!.findViewById<View>(
                                        getResId(
                                            "val_value_" + item.order,
                                            R.id::class.java
                                        )
                                    ) as TextView
                                // The error is shown on the dropdown text view. An empty text
                                // means no option was chosen, either when the row was built or at
                                // the last OK.
                                if (j.isRequired == "true" && textV.text.toString() == ""){
                                    textV.error = getString(R.string.error_required)
                                    valid = false
                                }
                            } else {
                                // Remaining types are looked up as EditText and flagged when they
                                // are required and blank.
                                val editv =
                                    viewHolder!!.findViewById<View>(
                                        getResId(
                                            "val_value_" + item.order,
                                            R.id::class.java
                                        )
                                    ) as EditText
                                if (j.isRequired == "true" && editv.text.toString() == ""){
                                    editv.error = getString(R.string.error_required)
                                    valid = false
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            CrashReporter.reportCustomCrash(
                this.javaClass.simpleName ?: "",
                MainActivity.helper.bedrijfsID ?: "",
                MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let {
                    "${it.number} - ${it.firstname} " + it.lastname
                } ?: ""
            )
            Log.e("ERROR", ex.message.toString())
            // Any exception, such as a missing view, a failed cast or an unknown id, makes the
            // whole step invalid.
            valid = false
        }
        return valid
    }

    /**
     * Called for date-only picks. It stores the pick in freeFieldTime, writes the date-only text
     * into the field that opened the picker, and marks the worksheet as changed.
     */
    override fun onDateSet(date: Long) {
        if (selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = date
            temporaryEt?.setText(originalDateFormat.format(freeFieldTime.time))
            Helper.setChanged(context, "1")
        }
    }

    /**
     * Called for picks that include a time. dateWithTime carries the date and the time together,
     * so it alone sets freeFieldTime before the text is formatted with hours and minutes.
     */
    override fun onTimeSet(timeOnly: Long, dateWithTime: Long) {
        println(timeOnly.toString()+ " "+ dateWithTime)
        if (selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = dateWithTime
            temporaryEt?.setText(originalFormat.format(freeFieldTime.time))
            Helper.setChanged(context, "1")
        }
    }
}
