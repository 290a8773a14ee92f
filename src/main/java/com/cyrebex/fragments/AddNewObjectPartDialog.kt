/*
 * Collects a new object part for the worksheet held in MainActivity.edit and hands it to
 * SendObjectPart. onCreate leaves at once when there is no edit. Otherwise it builds the
 * installation and warranty date pickers, one row per OBJECT_PART free field, the add-as-material
 * checkbox and the click handlers, and it fills the object code from the objCode extra. Each
 * free-field row gets a view id looked up by the name val_value_<order>; on save the same name
 * finds the view again, and reflection calls setValValue<order> on objectPart. Free-field date
 * pickers share temporaryEt, selectedPicker and freeFieldTime, which onDateSet and onTimeSet read
 * to write the result back, while the part code comes from a material search started with request
 * code 3 and answered in onActivityResult.
 */
package com.cyrebex.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.fastaccess.datetimepicker.DatePickerFragmentDialog
import com.fastaccess.datetimepicker.DateTimeBuilder
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.franmontiel.localechanger.LocaleChanger
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.asynctasks.SendObjectPart
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.Material
import com.cyrebex.objects.ObjectPart
import com.cyrebex.objects.WorksheetFreeField
import com.cyrebex.objects.WorksheetImage
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * An activity shown as a dialog. It implements the fastaccess picker callbacks, so the free-field
 * date and datetime pickers opened with supportFragmentManager report back to onDateSet and
 * onTimeSet on this activity.
 */
class AddNewObjectPartDialog : AppCompatActivity(), DatePickerCallback, TimePickerCallback {
    var materialDialog: Dialog? = null
    /**
     * Set in onActivityResult when the material search returns a Material, and passed to
     * SendObjectPart on save. It stays null when no material was picked.
     */
    var selectedMaterial: Material? = null

    /**
     * A single instance per activity. initFreeFields reads its getters to prefill the rows, and
     * addNewObjectClicked fills its fields and then sends it.
     */
    var objectPart : ObjectPart = ObjectPart()

    var image: WorksheetImage = WorksheetImage()
    /**
     * Read by reflection in initExtraFreefields through its getVal_value_<order> getters.
     */
    private val worksheetFreeField =
        WorksheetFreeField()

    var createdDate: DatePickerDialog.OnDateSetListener? = null
    /**
     * Assigned in initDateFields after the click listeners are registered. The click listener
     * reads it only when the field is tapped, so by then it holds the listener.
     */
    var installationDate: DatePickerDialog.OnDateSetListener? = null
    var modifiedDate: DatePickerDialog.OnDateSetListener? = null
    var lastInspectionDate: DatePickerDialog.OnDateSetListener? = null
    var warrantyDate: DatePickerDialog.OnDateSetListener? = null
    /**
     * Set to "freefield" whenever a free-field picker opens. onDateSet and onTimeSet do nothing
     * unless it has that value.
     */
    var selectedPicker: String? = null
    /**
     * One calendar shared by every free-field picker. The last picked value is written to the
     * tapped field and becomes the preselected date of the next DATETIME picker, whichever field
     * opens it.
     */
    var freeFieldTime: Calendar = Calendar.getInstance()

    /**
     * A two-digit day, a two-digit month and a four-digit year joined by hyphens. It is used for
     * the text of the installation, warranty and DATE fields.
     */
    var originalDateFormat: SimpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
    /**
     * The same pattern followed by 24-hour hours and minutes. It is used only for the text of
     * DATETIME free fields.
     */
    var originalFormat: SimpleDateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm")

    /**
     * Each date field keeps its own calendar, so its picker reopens on the date last picked.
     * Before any pick it holds the moment the activity was created.
     */
    private var createdCal: Calendar = Calendar.getInstance()
    private var installationCal: Calendar = Calendar.getInstance()
    private var modifiedCal: Calendar = Calendar.getInstance()
    private var inspectionCal: Calendar = Calendar.getInstance()
    private var warrentyCal: Calendar = Calendar.getInstance()

    /**
     * Taken from the objCode intent extra when one is present, and otherwise left empty.
     */
    var objCode: String = ""
    /**
     * The timestamp format written to objectPart, with year first and seconds included. It differs
     * from the display formats above.
     */
    var originalDateFormatWithTime: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * Stays empty until a date is picked. addNewObjectClicked copies it only when it is not empty,
     * so objectPart keeps its own installation timestamp otherwise.
     */
    var installationDateChange: String =""
    var warrantyDateChange: String =""
    /**
     * The EditText whose picker was opened last. Only one reference is held, so a picker result
     * always goes to the most recently tapped field.
     */
    private var temporaryEt: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_add_object_part)

        // initCheckboxes reads MainActivity.edit.worksheetId, so this check must run before the
        // init calls below.
        if (MainActivity.edit == null) {
            finish()
            return
        }

        // Free-field rows are added here, before any later code looks them up by their
        // val_value_<order> ids.
        initDateFields()
        initFreeFields()
        initCheckboxes()
        initOnClickListeners()

        val extras = intent.extras
        if (extras != null) {
            // The value is cast to String, so an objCode extra of any other type throws here.
            val value = extras.get("objCode")

            if (value != null) {
                objCode = value as String
                findViewById<EditText>(R.id.objectCode)!!.setText(objCode)
            }
        }

    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped by LocaleChanger, so resources and strings of this activity
        // follow the locale that library holds.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    private fun initOnClickListeners() {
        findViewById<Button>(R.id.addNewObjectBtn)!!.setSafeOnClickListener {
            addNewObjectClicked()
        }

        findViewById<ImageView>(R.id.closeDialogBtn)!!.setSafeOnClickListener {
            finish()
        }

        // Tapping the part code field opens the material search instead of typing. The chosen
        // material arrives in onActivityResult.
        findViewById<EditText>(R.id.objectPartCode)!!.setSafeOnClickListener {
            showMaterialSearch()
        }

    }

    private fun initDateFields() {
        // The picker opens on the date held in installationCal. The listener passed in is the one
        // assigned further down, which is read at tap time.
        findViewById<EditText>(R.id.objectPartInstallationDate)!!.setOnClickListener {
            val datePicker = DatePickerDialog.newInstance(
                installationDate,
                installationCal.get(Calendar.YEAR),
                installationCal.get(Calendar.MONTH), installationCal.get(
                    Calendar.DAY_OF_MONTH
                )
            )
            datePicker.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            // This picker is shown with the activity's platform fragmentManager, while the
            // free-field pickers use supportFragmentManager.
            datePicker.show(fragmentManager, "")
        }

        // Only year, month and day are set, so the hour, minute and second in
        // installationDateChange are those of the moment installationCal was created. The field
        // shows the date without a time.
        installationDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            installationCal.set(Calendar.YEAR, year)
            // Both the picker's month and Calendar.MONTH count from zero, so the value is passed
            // through unchanged.
            installationCal.set(Calendar.MONTH, monthOfYear)
            installationCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            findViewById<EditText>(R.id.objectPartInstallationDate)!!.setText(originalDateFormat.format(installationCal.time).toString())

            installationDateChange = originalDateFormatWithTime.format(installationCal.time)
        }


        // Works like the installation date, using warrentyCal and warrantyDate.
        findViewById<EditText>(R.id.objectPartWarrantyDate)!!.setOnClickListener {
            val datePicker = DatePickerDialog.newInstance(
                warrantyDate,
                warrentyCal.get(Calendar.YEAR),
                warrentyCal.get(Calendar.MONTH), warrentyCal.get(
                    Calendar.DAY_OF_MONTH
                )
            )
            datePicker.accentColor = ContextCompat.getColor(this, R.color.outsmart_secondary)
            datePicker.show(fragmentManager, "")
        }

        // Fills warrantyDateChange in the same way installationDateChange is filled, with the time
        // of day taken from when warrentyCal was created.
        warrantyDate = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            warrentyCal.set(Calendar.YEAR, year)
            warrentyCal.set(Calendar.MONTH, monthOfYear)
            warrentyCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            findViewById<EditText>(R.id.objectPartWarrantyDate)!!.setText(originalDateFormat.format(warrentyCal.time).toString())

            warrantyDateChange = originalDateFormatWithTime.format(warrentyCal.time)
        }
    }

    /**
     * Builds one edit row per OBJECT_PART free field and appends it to the objectFreefields layout
     * in the order Helper returns the fields.
     */
    private fun initFreeFields() {
        val objectFreefields =
            Helper.getFieldsForType(this@AddNewObjectPartDialog, "OBJECT_PART")

        try {
            val c = Class.forName("com.cyrebex.objects.ObjectPart")
            var m: Method
            for (field in objectFreefields) {
                // The getter name is built from the field order. For example, order 3 gives
                // getValValue3, and getMethod throws when ObjectPart has no such public method.
                m = c.getMethod("getValValue" + field.order.toString())
                // The cast uses as?, so a value that is not a String arrives as null instead of
                // throwing.
                val fieldValue = m.invoke(objectPart) as? String

                findViewById<LinearLayout>(R.id.objectFreefields)!!.addView(
                    addObjectDetail(
                        null,
                        field.name,
                        getResId("val_value_" + field.order, R.id::class.java),
                        fieldValue,
                        field.type,
                        field.values
                    )
                )
            }
        } catch (e: Exception) {
            // Any exception ends the loop. Rows added before it stay, and later fields get no row.
            Log.d("ObjPartError", e.message.toString())
        }
    }

    private fun initCheckboxes() {
        findViewById<AppCompatCheckBox>(R.id.checkboxAddAsMaterial)!!.isChecked = Helper.partAddAsMaterial(this)

        // The setting is kept per worksheet. When a part code is already entered, a setting keyed
        // by both worksheet and part code is read instead. This value replaces the one set just
        // above.
        findViewById<AppCompatCheckBox>(R.id.checkboxAddAsMaterial)!!.isChecked =
            if(findViewById<EditText>(R.id.objectPartCode)!!.text.toString() != "") {
                Helper.partAddAsMaterial(this, MainActivity.edit.worksheetId, findViewById<EditText>(R.id.objectPartCode)!!.text.toString())
            } else {
                Helper.partAddAsMaterial(this, MainActivity.edit.worksheetId)
            }

        // Each toggle is stored under the worksheet, and also under the part code when one is
        // entered at the moment of toggling.
        findViewById<AppCompatCheckBox>(R.id.checkboxAddAsMaterial)!!.setOnCheckedChangeListener { _, isChecked ->
            if(findViewById<EditText>(R.id.objectPartCode)!!.text.toString() != "") {
                Helper.setPartAddAsMaterial(this, isChecked, MainActivity.edit.worksheetId, findViewById<EditText>(R.id.objectPartCode)!!.text.toString())
            } else {
                Helper.setPartAddAsMaterial(this, isChecked, MainActivity.edit.worksheetId)
            }

        }
    }

    /**
     * Inflates one edit row, reveals only the widget that matches type and gives it the id that
     * addNewObjectClicked later uses to read it. A type with no branch returns the row without
     * revealing any of these widgets.
     */
    private fun addObjectDetail(
        parentView: View?,
        title: String,
        id: Int,
        details: String?,
        type: String?,
        fieldValues: String?
    ): View {
        // Inflated with no parent, so the row is attached only when the caller passes it to
        // addView.
        val v = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.object_freefield_edit_row, null
        )

        when (type) {
            "TEXT" -> {
                val textViewDetail: TextView =
                    v.findViewById(R.id.objectFreeFieldTitle)
                val editText: EditText =
                    v.findViewById(R.id.objectFreeFieldEdit)
                textViewDetail.visibility = View.VISIBLE
                textViewDetail.text = title

                editText?.visibility = View.VISIBLE
                editText?.hint = title
                // This id takes the place of the layout's own id, which is how addNewObjectClicked
                // finds the input later.
                editText?.id = id
            }
            "NUMBER" -> {
                val textViewDetail: TextView =
                    v.findViewById(R.id.objectFreeFieldTitle)
                val editText: EditText =
                    v.findViewById(R.id.objectFreeFieldEditNumeric)
                textViewDetail.visibility = View.VISIBLE
                textViewDetail.text = title

                editText?.visibility = View.VISIBLE
                editText?.hint = title
                editText?.id = id
            }
            "DATE" -> {
                val textViewDetail: TextView =
                    v.findViewById(R.id.objectFreeFieldTitle)
                val editText: EditText =
                    v.findViewById(R.id.objectFreeFieldEdit)
                textViewDetail.visibility = View.VISIBLE
                textViewDetail.text = title

                editText?.visibility = View.VISIBLE
                editText?.hint = title
                editText?.id = id
                // With no input type and no focus the keyboard does not open, and a tap opens the
                // picker instead.
                editText?.inputType = InputType.TYPE_NULL
                editText?.isFocusable = false
                editText.setText(details)

                //for calling datepicker
                editText.setSafeOnClickListener {
                    // Recording the target field and selectedPicker tells onDateSet where to
                    // write. The result arrives only after the user picks, so setting
                    // selectedPicker after show still comes first.
                    temporaryEt = editText
                    DatePickerFragmentDialog.newInstance()
                        .show(supportFragmentManager, "DatePickerFragmentDialog")
                    selectedPicker = "freefield"

                }

                editText?.id = id
            }
            "DATETIME" -> {
                val textViewDetail: TextView =
                    v.findViewById(R.id.objectFreeFieldTitle)
                val editText: EditText =
                    v.findViewById(R.id.objectFreeFieldEdit)
                textViewDetail.visibility = View.VISIBLE
                textViewDetail.text = title

                editText?.visibility = View.VISIBLE
                editText?.hint = title
                editText?.id = id
                editText?.inputType = InputType.TYPE_NULL
                editText?.isFocusable = false
                editText.setText(details)

                //for calling datepicker
                editText.setSafeOnClickListener {
                    temporaryEt = editText
                    val fm: FragmentManager = supportFragmentManager
                    // The preselected moment is freeFieldTime, the last pick of any free field,
                    // not the text already in this field.
                    val builder: DateTimeBuilder = DateTimeBuilder.newInstance()
                        .withTime(true)
                        .with24Hours(true)
                        .withTheme(R.style.PickersTheme) //optional
                        .withSelectedDate(freeFieldTime.timeInMillis)
                    DatePickerFragmentDialog.newInstance(builder)
                        .show(fm, "DatePickerFragmentDialog")
                    selectedPicker = "freefield"

                }

                editText?.id = id
            }
            "DROPDOWN" -> {
                val textViewDetail: TextView =
                    v.findViewById(R.id.objectFreeFieldTitle)
                val spinnerOptions: Spinner? =
                    v.findViewById(R.id.objectFreeFieldSpinner)

                // processing fieldValues
                val fieldValuesList: Array<String>? = if (fieldValues != null) {
                    (getString(R.string.select_option) + ";" + fieldValues).split(";").toTypedArray()
                } else {
                    null
                }

                textViewDetail.visibility = View.VISIBLE
                textViewDetail.text = title
                if (spinnerOptions != null) {
                    spinnerOptions.visibility = View.VISIBLE
                    // The spinner takes the row id, so on save the field is read as a Spinner.
                    spinnerOptions.id = id
                }
                val spinnerAdapter = if (fieldValuesList != null) {
                    ArrayAdapter(
                        this,
                        android.R.layout.simple_list_item_1, fieldValuesList
                    )
                } else {
                    null
                }

                spinnerAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinnerOptions!!.adapter = spinnerAdapter
                // indexOf returns -1 when details is null or not in the list, and then the
                // placeholder at 0 is selected.
                spinnerOptions.setSelection(
                    fieldValuesList!!.toList().indexOf(details).coerceAtLeast(0)
                )
            }
            "DROPDOWN_MULTIPLE" -> {
                val textViewDetail: TextView =
                    v.findViewById(R.id.objectFreeFieldTitle)
                textViewDetail.visibility = View.VISIBLE
                textViewDetail.text = title

                val textViewMultiple: TextView =
                    v.findViewById(R.id.objectFreeFieldTitleDropdown)
                // processing fieldValues
                var fieldValuesList: Array<String> = arrayOf()
                // Options may be separated by "; " or ";", and "; " is checked first. A single
                // value with no separator becomes a one-element list. For
                // example "A; B; C" becomes [A, B, C].
                fieldValuesList = if (fieldValues != null) {
                    if (fieldValues.contains("; ")) {
                        fieldValues.split("; ").toTypedArray()
                    } else if (fieldValues.contains(";")) {
                        fieldValues.split(";").toTypedArray()
                    } else if (fieldValues.isNotEmpty()) {
                        arrayOf(fieldValues)
                    } else {
                        arrayOf()
                    }
                } else {
                    arrayOf()
                }
                // Removes a leftover separator from the last option. For example "A; B;" splits on
                // "; " into [A, B;], and the last item becomes B.
                if (fieldValuesList.isNotEmpty()){
                    fieldValuesList[fieldValuesList.size - 1] = fieldValuesList[fieldValuesList.size - 1].replace(";", "")
                }

                var selectedOptions : Array<String> = arrayOf()
                // Saved values are split the same way, and a single value without a separator
                // becomes a one-element array.
                if(details != null) {
                    if (details.isNotEmpty()) {
                        selectedOptions = if (details.contains("; ")) {
                            details.split("; ").toTypedArray()
                        } else if (details.contains(";")) {
                            details.split(";").toTypedArray()
                        } else {
                            arrayListOf(details).toTypedArray()
                        }
                    }
                }

                if (selectedOptions.isNotEmpty()){
                    selectedOptions[selectedOptions.size - 1] = selectedOptions[selectedOptions.size - 1].replace(";", "")
                }

                // Keeps the saved values that match an option, in saved order. For example details
                // "B;X" with options [A, B, C] leaves [B].
                val selectedOptionsList = ArrayList<String>()
                for (i in selectedOptions.indices) {
                    for (j in fieldValuesList.indices) {
                        if (selectedOptions[i] == fieldValuesList[j]) {
                            selectedOptionsList.add(selectedOptions[i])
                        }
                    }
                }

                val sb = StringBuilder()
                for (i in selectedOptionsList.indices) {
                    sb.append(selectedOptionsList[i])
                    if (i != selectedOptionsList.lastIndex) {
                        sb.append(";")
                    }
                }

                textViewMultiple.visibility = View.VISIBLE
                // The joined text is written only when the view is still empty, so text already
                // shown is kept.
                if(textViewMultiple.text.isNullOrEmpty()) textViewMultiple.text = sb
                // The TextView carries the row id, and on save its text is stored as the value.
                textViewMultiple.id = id

                // Updated by the item listener, but rebuilt from checked when OK is pressed, so
                // only checked decides the result.
                var selectedOptionList = ArrayList<Int>()              // where we track the selected positions

                //the "OK" button
                var okLabel = "OK"
                //the "Cancel" label configuration
                var cancelLabel = "Cancel"
                //if checked[3] is true, element with position 3 is preselected

                var checked =  BooleanArray(fieldValuesList.size)


                // Marks option i as checked when it equals any saved value. The inner loop clears
                // the flag on each mismatch and stops at the first match.
                if (selectedOptions.isNotEmpty()){
                    for (i in fieldValuesList.indices) {
                        for (j in selectedOptions.indices) {
                            if (fieldValuesList[i] == selectedOptions[j]) {
                                checked[i] = true;
                                break
                            }
                            checked[i] = false;
                        }
                    }
                }

                textViewMultiple.setSafeOnClickListener {
                    // setMultiChoiceItems is given the checked array itself, and AlertDialog
                    // writes each toggle into that array, which is why OK reads checked and Cancel
                    // copies it back.
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getString(R.string.select_option))
                    // Not cancelable, so the dialog can only be closed with OK or Cancel. Cancel
                    // restores the checked array to its state from when the dialog opened.
                    val checkedBefore = checked.copyOf()
                    builder.setCancelable(false)
                        .setMultiChoiceItems(fieldValuesList, checked) { _, which, isChecked ->
                            if (isChecked) {
                                selectedOptionList.add(which)
                                selectedOptionList.sort()                          // sort the selected options
                            } else
                                selectedOptionList.remove(Integer.valueOf(which))    // remove the selected option
                        }
                        .setPositiveButton(okLabel) { dialog, _ ->

                            val checkedArr  = checked.withIndex().filter { it.value }.map { it.index }
                            // The positions are rebuilt from the checked flags. Because withIndex
                            // yields ascending indexes, the sort keeps the list in option order.
                            selectedOptionList.clear()
                            selectedOptionList.addAll(checkedArr)
                            selectedOptionList.sort()                          // sort the selected options

                            // Joins the checked options in option order with ";". For example,
                            // checked [true, false, true] over [A, B, C] gives "A;C".
                            val sb = StringBuilder()
                            for (i in selectedOptionList.indices) {
                                sb.append(fieldValuesList[selectedOptionList[i]])
                                if (i != selectedOptionList.lastIndex) {
                                    sb.append(";")
                                }

                            }
                            // With nothing checked the field is cleared, and an empty value is
                            // saved.
                            if(sb.toString() == "") {
                                textViewMultiple.text = ""
                            } else {
                                textViewMultiple.text = sb.toString()
                            }

                            // Passes "1" to Helper.setChanged on every OK, even when the selection
                            // did not change.
                            Helper.setChanged(this, "1")
                            dialog.dismiss()
                        }

                        .setNegativeButton(cancelLabel) { dialog, _ ->
                            checkedBefore.copyInto(checked)
                            // Leaving the dialog through either button dismisses it, because back
                            // presses and outside taps do not close it.
                            dialog.dismiss()

                        }
                    val alertDialog = builder.create()
                    alertDialog.show()
                }


            }


            "CHECKBOX" -> {
                val textViewDetail: TextView =
                    v.findViewById(R.id.objectFreeFieldTitle)
                // The value "1" shows as checked. Any other value, null included, shows as
                // unchecked, and on save the box is stored as "1" or "0".
                val checkBox: CheckBox =
                    v.findViewById(R.id.objectFreeFieldCheckbox)
                textViewDetail.visibility = View.VISIBLE
                textViewDetail.text = title

                checkBox?.visibility = View.VISIBLE
                checkBox?.id = id
                // The tint uses the same secondary color as the date picker accents.
                checkBox.buttonTintList = ColorStateList.valueOf(
                    this.resources!!.getColor(R.color.outsmart_secondary)
                )
                checkBox.isChecked = details == "1"

            }
        }
        // The row is returned without a parent and is added by the caller.
        return v
    }

    /**
     * Adds a row for each OBJECT freefield, filled by reflection with the
     * matching value of WorksheetFreeField.
     */
    private fun initExtraFreefields() {
        val objectFreefields =
            Helper.getFieldsForType(this, "OBJECT")
        try {
            for (field in objectFreefields) {
                // The getter name uses the val_value_ form. For example, order 2 gives
                // getVal_value_2, and the result is cast to String.
                val fieldValue =
                    WorksheetFreeField::class.java.getMethod("getVal_value_" + field.order.toString())
                        .invoke(worksheetFreeField) as String

                // Rows come from addFreefieldDetail, which uses the object_freefield_row layout
                // and its own view ids.
                findViewById<LinearLayout>(R.id.objectFreefields)!!.addView(
                    addFreefieldDetail(
                        field.name,
                        getResId("val_value_" + field.order.toString(), R.id::class.java),
                        fieldValue, field.type, field.values
                    )
                )
            }
        } catch (e: Exception) {
            Log.d("ObjPartError", e.message.toString())
        }
    }


    /**
     * Builds a read-and-edit row from object_freefield_row. Unlike addObjectDetail, it writes
     * details into TEXT and NUMBER fields and tags each widget with the given id.
     */
    private fun addFreefieldDetail(
        title: String,
        id: Int,
        details: String?,
        type: String?,
        fieldValues: String?
    ): View {

        val v = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.object_freefield_row,
            null
        )

        when (type) {
            "TEXT" -> {
                val textViewDetail: TextView = v.findViewById(R.id.objectFreefieldTitle)
                val editText: EditText = v.findViewById(R.id.objectFreefieldEdit)
                editText.visibility = View.VISIBLE
                editText.hint = title
                editText.setText(details)
                textViewDetail?.text = title
                editText.id = id

            }
            "NUMBER" -> {
                val textViewDetail: TextView = v.findViewById(R.id.objectFreefieldTitle)
                val editText: EditText =
                    v.findViewById(R.id.objectFreefieldEditNumeric)
                editText.visibility = View.VISIBLE
                editText.setText(details)
                editText.hint = title
                textViewDetail?.text = title
                editText.id = id

            }

            "DATE" -> {
                val textViewDetail: TextView = v.findViewById(R.id.objectFreefieldTitle)
                val editText: EditText = v.findViewById(R.id.objectFreefieldEdit)
                editText.visibility = View.VISIBLE
                // An empty value shows the title as a hint. A null value is not equal to "", so
                // setText receives null.
                if (details != "") {
                    editText.setText(details)
                } else {
                    editText.hint = title
                }
                textViewDetail?.text = title

                editText?.inputType = InputType.TYPE_NULL
                editText?.isFocusable = false

                //for calling datepicker
                editText.setOnClickListener {
                    // Shares temporaryEt and selectedPicker with the other free-field pickers, so
                    // the result lands in this field.
                    temporaryEt = editText
                    DatePickerFragmentDialog.newInstance()
                        .show(supportFragmentManager, "DatePickerFragmentDialog")
                    selectedPicker = "freefield"

                }
                editText.id = id

            }
            "DATETIME" -> {
                val textViewDetail: TextView = v.findViewById(R.id.objectFreefieldTitle)
                val editText: EditText = v.findViewById(R.id.objectFreefieldEdit)
                editText.visibility = View.VISIBLE
                if (details != "") {
                    editText.setText(details)
                } else {
                    editText.hint = title
                }

                textViewDetail?.text = title

                editText?.inputType = InputType.TYPE_NULL
                editText?.isFocusable = false

                //for calling datepicker
                editText.setOnClickListener {
                    temporaryEt = editText
                    val fm: FragmentManager = supportFragmentManager
                    // Like the DATETIME row in addObjectDetail, it preselects freeFieldTime, the
                    // last pick made in any free field.
                    val builder: DateTimeBuilder = DateTimeBuilder.newInstance()
                        .withTime(true)
                        .with24Hours(true)
                        .withTheme(R.style.PickersTheme) //optional
                        .withSelectedDate(freeFieldTime.timeInMillis)
                    DatePickerFragmentDialog.newInstance(builder)
                        .show(fm, "DatePickerFragmentDialog")
                    selectedPicker = "freefield"

                }
                editText.id = id

            }
            "DROPDOWN" -> {
                val textViewDetail: TextView = v.findViewById(R.id.objectFreefieldTitle)

                // Puts the placeholder in front of the options, so the saved value's index counts
                // from 1 for real options.
                val fieldValuesList: Array<String>? = if (fieldValues != null) {
                    (getString(R.string.select_option) + ";" + fieldValues).split(";").toTypedArray()
                } else {
                    null
                }

                val spinnerOptions: Spinner =
                    v.findViewById(R.id.objectFreefieldSpinner)
                spinnerOptions.visibility = View.VISIBLE
                textViewDetail.text = title

                val spinnerAdapter = if (fieldValuesList != null) {
                    // The closed spinner uses spinner_item_right, while the open list uses the
                    // platform dropdown item.
                    ArrayAdapter(
                        this,
                        R.layout.spinner_item_right, fieldValuesList
                    )
                } else {
                    null
                }

                spinnerAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinnerOptions.adapter = spinnerAdapter
                val optionList = fieldValuesList!!.toList()
                // The index of details in the list is passed to setSelection unchanged, and an
                // empty value selects the placeholder.
                if (details != "") {
                    spinnerOptions.setSelection(
                        optionList.indexOf(details)
                    )
                } else {
                    spinnerOptions.setSelection(0)
                }
                spinnerOptions.id = id

            }
            "DROPDOWN_MULTIPLE" -> {
                val textViewDetail: TextView = v.findViewById(R.id.objectFreeFieldTitle)
                textViewDetail.visibility = View.VISIBLE
                textViewDetail.text = title

                val textViewMultiple: TextView =
                    v.findViewById(R.id.objectFreeFieldTitleDropdown)
                // processing fieldValues
                var fieldValuesList: Array<String> = arrayOf()
                // Here a list with no separator yields no options, so a single option without ";"
                // gives an empty list.
                fieldValuesList = if (fieldValues != null) {
                    if (fieldValues.contains("; ")) {
                        fieldValues.split("; ").toTypedArray()
                    } else if (fieldValues.contains(";")) {
                        fieldValues.split(";").toTypedArray()
                    } else {
                        arrayOf()
                    }
                } else {
                    arrayOf()
                }
                if (fieldValuesList.isNotEmpty()){
                    fieldValuesList[fieldValuesList.size - 1] = fieldValuesList[fieldValuesList.size - 1].replace(";", "")
                }

                var selectedOptions : Array<String> = arrayOf()
                if(details != null) {
                    if (details.isNotEmpty()) {
                        selectedOptions = if (details.contains("; ")) {
                            details.split("; ").toTypedArray()
                        } else if (details.contains(";")) {
                            details.split(";").toTypedArray()
                        } else {
                            arrayListOf(details).toTypedArray()
                        }
                    }
                }

                if (selectedOptions.isNotEmpty()){
                    selectedOptions[selectedOptions.size - 1] = selectedOptions[selectedOptions.size - 1].replace(";", "")
                }

                // Keeps the saved values that match an option, in saved order, just as in
                // addObjectDetail.
                val selectedOptionsList : ArrayList<String> = ArrayList()
                for (i in selectedOptions.indices){
                    for (j in fieldValuesList.indices){
                        if (selectedOptions[i] == fieldValuesList[j]){
                            selectedOptionsList.add(selectedOptions[i])
                        }
                    }
                }

                val sb = StringBuilder()
                for (i in selectedOptionsList.indices) {
                    sb.append(selectedOptionsList[i])
                    if (i != selectedOptionsList.lastIndex) {
                        sb.append(";")
                    }
                }

                textViewMultiple.visibility = View.VISIBLE
                if (textViewMultiple.text.isNullOrEmpty()) textViewMultiple.text = sb

                // On save this TextView is read by the id passed in.
                textViewMultiple.id = id

                var selectedOptionList = ArrayList<Int>()              // where we track the selected positions

                //the "OK" button
                var okLabel = "OK"
                //the "Cancel" label configuration
                var cancelLabel = "Cancel"
                //if checked[3] is true, element with position 3 is preselected

                var checked =  BooleanArray(fieldValuesList.size)


                if (selectedOptions.isNotEmpty()){
                    for (i in fieldValuesList.indices) {
                        for (j in selectedOptions.indices) {
                            if (fieldValuesList[i] == selectedOptions[j]) {
                                checked[i] = true;
                                break
                            }
                            checked[i] = false;
                        }
                    }
                }

                textViewMultiple.setSafeOnClickListener {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getString(R.string.select_option))
                    // This dialog uses the checked array for both the initial state and the
                    // result, as in addObjectDetail.
                    builder.setCancelable(false)
                        .setMultiChoiceItems(fieldValuesList, checked) { _, which, isChecked ->
                            if (isChecked) {
                                selectedOptionList.add(which)
                                selectedOptionList.sort()                          // sort the selected options
                            } else
                                selectedOptionList.remove(Integer.valueOf(which))    // remove the selected option
                        }
                        .setPositiveButton(okLabel) { dialog, _ ->

                            val checkedArr  = checked.withIndex().filter { it.value }.map { it.index }
                            selectedOptionList.clear()
                            selectedOptionList.addAll(checkedArr)
                            selectedOptionList.sort()                          // sort the selected options

                            val sb = StringBuilder()
                            for (i in selectedOptionList.indices) {
                                sb.append(fieldValuesList[selectedOptionList[i]])
                                if (i != selectedOptionList.lastIndex) {
                                    sb.append(";")
                                }

                            }
                            if(sb.toString() == "") {
                                textViewMultiple.text = ""
                            } else {
                                textViewMultiple.text = sb.toString()
                            }

                            // Passes "1" to Helper.setChanged on every OK.
                            Helper.setChanged(this, "1")
                            dialog.dismiss()
                        }

                        .setNegativeButton(cancelLabel) { dialog, _ ->
                            dialog.dismiss()

                        }
                    val alertDialog = builder.create()
                    alertDialog.show()
                }


            }

        }
        return v
    }

    /**
     *  Called when the add button is clicked
     *
     *  Transfer user input to corresponding field in ObjectPart object
     */
    private fun addNewObjectClicked() {
        // Nothing is saved unless the part code is filled in. Otherwise checkRequiredFields marks
        // the field with an error.
        if (checkRequiredFields()) {
            // The fixed fields are copied as text from their EditTexts, so the amount and warranty
            // months stay strings.
            objectPart.oprObjCode = findViewById<EditText>(R.id.objectCode)!!.text.toString()
            objectPart.oprPrtCode = findViewById<EditText>(R.id.objectPartCode)!!.text.toString()
            objectPart.oprSerialNumber =
                findViewById<EditText>(R.id.objectPartSerial)!!.text.toString()
            objectPart.oprAmount = findViewById<EditText>(R.id.objectPartAmount)!!.text.toString()
            // The installation and warranty timestamps are set only when a date was picked in this
            // dialog.
            if (installationDateChange != ""){
                objectPart.oprTimestampInstallation = installationDateChange
            }

            objectPart.oprWarrantyMonths =
                findViewById<EditText>(R.id.objectPartWarrantyMonths)!!.text.toString()
            if (warrantyDateChange != ""){
                objectPart.oprTimestampWarrantyExpires = warrantyDateChange
            }

            // Both timestamps use originalDateFormatWithTime and the current time, read once for
            // each line.
            objectPart.oprTimestampCreate = originalDateFormatWithTime.format(Calendar.getInstance().time)
            objectPart.oprTimestampMutate = originalDateFormatWithTime.format(Calendar.getInstance().time)

            // Each of the twenty editFreeField views must exist in dialog_add_object_part, or the
            // !! throws before anything is sent.
            objectPart.valValue1 = findViewById<EditText>(R.id.editFreeField1)!!.text.toString()
            objectPart.valValue2 = findViewById<EditText>(R.id.editFreeField2)!!.text.toString()
            objectPart.valValue3 = findViewById<EditText>(R.id.editFreeField3)!!.text.toString()
            objectPart.valValue4 = findViewById<EditText>(R.id.editFreeField4)!!.text.toString()
            objectPart.valValue5 = findViewById<EditText>(R.id.editFreeField5)!!.text.toString()
            objectPart.valValue6 = findViewById<EditText>(R.id.editFreeField6)!!.text.toString()
            objectPart.valValue7 = findViewById<EditText>(R.id.editFreeField7)!!.text.toString()
            objectPart.valValue8 = findViewById<EditText>(R.id.editFreeField8)!!.text.toString()
            objectPart.valValue9 = findViewById<EditText>(R.id.editFreeField9)!!.text.toString()
            objectPart.valValue10 = findViewById<EditText>(R.id.editFreeField10)!!.text.toString()

            objectPart.valValue11 = findViewById<EditText>(R.id.editFreeField11)!!.text.toString()
            objectPart.valValue12 = findViewById<EditText>(R.id.editFreeField12)!!.text.toString()
            objectPart.valValue13 = findViewById<EditText>(R.id.editFreeField13)!!.text.toString()
            objectPart.valValue14 = findViewById<EditText>(R.id.editFreeField14)!!.text.toString()
            objectPart.valValue15 = findViewById<EditText>(R.id.editFreeField15)!!.text.toString()
            objectPart.valValue16 = findViewById<EditText>(R.id.editFreeField16)!!.text.toString()
            objectPart.valValue17 = findViewById<EditText>(R.id.editFreeField17)!!.text.toString()
            objectPart.valValue18 = findViewById<EditText>(R.id.editFreeField18)!!.text.toString()
            objectPart.valValue19 = findViewById<EditText>(R.id.editFreeField19)!!.text.toString()
            objectPart.valValue20 = findViewById<EditText>(R.id.editFreeField20)!!.text.toString()


            // Afterwards the dynamic rows write valValue<order> by reflection, so for any order
            // that has a row, its value replaces the one read from editFreeField<order> above.
            val objectFreefields =
                Helper.getFieldsForType(this, "OBJECT_PART")
            try {
                val c = Class.forName("com.cyrebex.objects.ObjectPart")
                for (field in objectFreefields) {
                    // getDeclaredMethod finds only setters declared on ObjectPart itself that take
                    // a single String.
                    val m: Method = c.getDeclaredMethod("setValValue" + field.order.toString(), String::class.java)

                    // How the value is read depends on the field type. A dropdown stores the
                    // selected item text, and with no choice made (the select_option
                    // placeholder) an empty value. A multiple dropdown stores its TextView text joined with ";". A
                    // checkbox stores "1" or "0". Every other type is read as EditText text.
                    if (field.type == "DROPDOWN") {
                        // The view is found by the same val_value_<order> id that addObjectDetail
                        // gave it.
                        val obj = findViewById<Spinner>(
                            getResId("val_value_" + field.order, R.id::class.java)
                        )
                        m.invoke(objectPart, if (obj!!.selectedItemPosition <= 0) "" else obj.selectedItem.toString())
                    } else if (field.type == "DROPDOWN_MULTIPLE") {
                        val obj = findViewById<TextView>(
                            getResId("val_value_" + field.order, R.id::class.java)
                        )
                        m.invoke(objectPart, obj!!.text.toString())
                    } else if (field.type == "CHECKBOX") {
                        val obj = findViewById<CheckBox>(
                            getResId("val_value_" + field.order, R.id::class.java)
                        )
                        val value = if (obj!!.isChecked) "1" else "0"
                        m.invoke(objectPart, value)
                    } else {
                        // could be text number datetime
                        val obj = findViewById<EditText>(
                            getResId("val_value_" + field.order, R.id::class.java)
                        )
                        m.invoke(objectPart, obj!!.text.toString())
                    }
                }
            } catch (e: Exception) {
                // An exception stops the loop, and the fields not yet reached keep the
                // editFreeField values. The part is still sent below.
                Log.e("ERROR", e.message.toString())
            }

            // The add-as-material choice is the state of the checkbox as shown.
            val addAsMaterial = findViewById<AppCompatCheckBox>(R.id.checkboxAddAsMaterial)!!.isChecked

            // The two settings are read from Helper and the material flag from the checkbox.
            // selectedMaterial is null unless a material was picked in the search.
            SendObjectPart(
                this@AddNewObjectPartDialog,
                this@AddNewObjectPartDialog,
                Helper.savePartAsCopy(this),
                Helper.partCloseAfterSave(this),
                addAsMaterial,
                selectedMaterial
            ).execute(objectPart)
        }
    }

    /**
     * Marks the current edit as changed through MainActivity.edit and closes this activity.
     */
    fun objectPartSaved() {
        MainActivity.edit.setChanged(true, true, false, applicationContext)

        finish()
    }

    /**
     * Reads a static int field by name from the class passed in. For example, "val_value_3" with
     * R.id gives the value of R.id.val_value_3.
     */
    fun getResId(resName: String?, c: Class<*>): Int {
        return try {
            val idField = c.getDeclaredField(resName!!)
            // For a static field, getInt ignores its argument, so passing the Field itself works.
            idField.getInt(idField)
        } catch (e: Exception) {
            // A missing name or a null name prints the stack trace and yields -1, and later
            // findViewById lookups with that id return no view.
            e.printStackTrace()
            -1
        }
    }

    /**
     * The only required input is a non-empty part code. When it is empty, the field shows a fixed
     * error message.
     */
    fun checkRequiredFields(): Boolean {
        var result = true
        if (findViewById<EditText>(R.id.objectPartCode)!!.text.toString().isEmpty()) {
            result = false
            findViewById<EditText>(R.id.objectPartCode)!!.error = "Onderdeel verplicht"
        }
        return result
    }

    /**
     * Check if there is working internet available
     */
    private fun checkInternet(showDialog: Boolean): Boolean {
        val connectivityManager = getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        // Returns true when the active network reports connected. That reflects the network state
        // and does not show whether a server can be reached.
        val activeNetwork = connectivityManager.activeNetworkInfo
        if (activeNetwork != null && activeNetwork.isConnected) {
            return true
        }
        if (showDialog) {
            // The dialog cannot be cancelled and closes only through its one button. The method
            // still returns false at once, without waiting for the dialog.
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.no_internet_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.main_close)) { dialog, _ ->
                    dialog.dismiss()

                }
                .create()
                .show()
        }
        return false
    }

    /**
     * Gets called from Freefield Date and Datetime fields
     *
     * Receives the selected date as a Long,
     * this value is set as the text of the EditText that opened the picker
     *
     * @param date The date that has been selected from the date picker as a Long
     */
    override fun onDateSet(date: Long) {
        // Results are ignored unless a free-field picker opened them.
        if (selectedPicker == "freefield") {
            // Stored in the shared calendar, so the next DATETIME picker starts from this date.
            freeFieldTime.timeInMillis = date
            // Only the date part is shown, using the day-month-year pattern.
            if (temporaryEt != null) temporaryEt!!.setText(
                originalDateFormat.format(freeFieldTime.time).toString()
            )

        }
    }

    override fun onTimeSet(time: Long, date: Long) {
        if (selectedPicker == "freefield") {
            // Only the date argument is read, and time is not used. The text shows hours and
            // minutes taken from that value.
            freeFieldTime.timeInMillis = date
           if(temporaryEt != null) temporaryEt!!.setText(
                originalFormat.format(freeFieldTime.time).toString()
            )
        }
    }


    /**
     * Call the material search dialog to select a material
     */
    private fun showMaterialSearch() : Boolean {
        // Request code 3 is the one onActivityResult checks for.
        val intent: Intent = Intent(this, MaterialSearchDialog::class.java)
        startActivityForResult(intent, 3)
        return true
    }

    /**
     * Listener for the selected material
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result code is not checked, so any return carrying a SelectedMaterial extra is used.
        if (requestCode == 3) {

            if(data != null) {
                val extra = data.extras
                if (extra != null) {
                    if (extra.getSerializable("SelectedMaterial") != null) {
                        // Kept so that SendObjectPart receives the chosen material on save.
                        selectedMaterial = (extra.getSerializable("SelectedMaterial") as Material)

                        // The part code becomes the material's artikelcode. This satisfies
                        // checkRequiredFields and becomes the key that the add-as-material
                        // checkbox listener uses.
                        findViewById<EditText>(R.id.objectPartCode)!!.setText(selectedMaterial?.artikelcode)
                        findViewById<EditText>(R.id.objectPartCode)!!.setTextColor(ContextCompat.getColor(this, R.color.outsmart_secondary))
                    }
                }
            }

        }
    }

}
