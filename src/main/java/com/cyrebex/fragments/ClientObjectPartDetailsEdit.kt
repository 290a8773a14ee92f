/*
 * Shows an edit form for one ObjectPart and writes the form back into that same object. The part
 * arrives as a serialized argument in onCreate. onViewCreated fills the fixed fields, wires two
 * picker dialogs for the installation and warranty dates, and builds one extra row per free field
 * defined for OBJECT_PART, reading each value by reflection through getValValueN. Each row's
 * widget gets the view id named val_value_N, and onSaveObjectPart later finds the widgets by that
 * same id and writes them back through setValValueN. Saving runs from the floating button and on
 * every back press, and picked fixed dates wait in fields until then.
 */
package com.cyrebex.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.fastaccess.datetimepicker.DatePickerFragmentDialog
import com.fastaccess.datetimepicker.DateTimeBuilder
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.custom.CrashReporter
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.ObjectPart

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

/**
 * Serves as the back-press listener for MultiPaneActivity and as the callback for the free-field
 * date and time pickers, which are shown on childFragmentManager.
 */
class ClientObjectPartDetailsEdit : Fragment(), MultiPaneActivity.OnBackPressedListener,
    DatePickerCallback, TimePickerCallback {
    /**
     * The root view, stored at the end of onViewCreated. The save pass looks up free-field widgets
     * through it.
     */
    private var viewHolder: View? = null

    /**
     * The part being edited. It is read when the form is filled and mutated in place by
     * onSaveObjectPart.
     */
    var selectedItem: ObjectPart? = null
    var isMultiPane = false
    /**
     * Carried across recreation under the key negative, next to selectedItem.
     */
    private var negativeAllowed = false
    private var valid = true
    /**
     * Set to freefield when a DATE or DATETIME row opens its picker. onDateSet and onTimeSet
     * ignore results unless it holds that value.
     */
    var selectedPicker: String? = null
    /**
     * Both start at the current date when the fragment is created, not at the part's stored dates.
     * The pickers first open on today and later on the date last picked here.
     */
    private var installationCal = Calendar.getInstance()
    private var warrentyCal = Calendar.getInstance()
    /**
     * Assigned in initDateFields after the click listeners are set. The click lambdas read these
     * properties at click time, so they pass the assigned listener to the dialog.
     */
    var installationDate: DatePickerDialog.OnDateSetListener? = null
    var warrantyDate: DatePickerDialog.OnDateSetListener? = null
    // init free field
    private var temporaryEt: EditText? = null
    /**
     * Storage format for the part's timestamps, also used for the mutate time.
     */
    var originalDateFormatWithTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Shared by every DATETIME row, so the next picker opens at the last date picked in any
     * free-field row.
     */
    var freeFieldTime = Calendar.getInstance()
    /**
     * Display format written by the fixed date pickers and by DATE rows.
     */
    var originalDateFormat = SimpleDateFormat("dd-MM-yyyy")
    /**
     * Display format for DATETIME rows, with minutes but no seconds.
     */
    var originalFormat = SimpleDateFormat("dd-MM-yyyy HH:mm")
    /**
     * Both stay empty until a date is picked. An empty value tells onSaveObjectPart to keep the
     * stored timestamp.
     */
    var installationDateChange = ""
    var warrantyDateChange = ""

    /**
     * Arguments take priority over saved state. They are cleared after reading so that, when the
     * fragment is recreated, the savedInstanceState branch restores the part with its edits
     * instead of the first copy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            selectedItem = requireArguments().getSerializable("selectedItem") as ObjectPart
            negativeAllowed = requireArguments().getBoolean("negative")
            arguments = null
        } else if (savedInstanceState != null) {
            selectedItem = savedInstanceState.getSerializable("selectedItem") as? ObjectPart
            negativeAllowed = savedInstanceState.getBoolean("negative")
        }
    }

    /**
     * Stores the part with the edits applied so far, under the same keys that onCreate reads.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("selectedItem", selectedItem)
        outState.putBoolean("negative", negativeAllowed)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_client_object_part_edit_details, container, false)
    }

    /**
     * Without MainActivity.edit the host activity is closed and no field is set up. All rows are
     * built before viewHolder is stored, and the save pass depends on both.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (MainActivity.edit == null) {
            activity?.finish()
            return
        }
        isMultiPane = activity is MultiPaneActivity
        initEditFields()
        initDateFields()
        initFreeFields()
        initClickListeners()

        val backBtn = requireView().findViewById<TextView>(R.id.objectPartDetailsEditBackButton).apply {
            setSafeOnClickListener { activity?.onBackPressed() }
        }

        viewHolder = view
    }

    /**
     * The pickers come from the wdullaer library and are shown on the activity's framework
     * fragmentManager. Picking a date updates the calendar, shows it as dd-MM-yyyy, and records
     * the full timestamp as yyyy-MM-dd HH:mm:ss. The time of day is whatever the calendar held,
     * which starts as the fragment's creation time.
     */
    private fun initDateFields() {
        // init date field
        requireView().findViewById<EditText>(R.id.objectPartInstallationDate)
            .setOnClickListener {
                val dpd = DatePickerDialog.newInstance(
                    installationDate,
                    installationCal[Calendar.YEAR],
                    installationCal[Calendar.MONTH],
                    installationCal[Calendar.DAY_OF_MONTH]
                )
                dpd.accentColor = ContextCompat.getColor(requireContext(), R.color.outsmart_secondary)

                dpd.show(
                    activity?.fragmentManager,
                    ""
                )
            }
        installationDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            installationCal[Calendar.YEAR] = year
            installationCal[Calendar.MONTH] = monthOfYear
            installationCal[Calendar.DAY_OF_MONTH] = dayOfMonth
            requireView().findViewById<EditText>(
                R.id.objectPartInstallationDate
            ).setText(originalDateFormat.format(installationCal.time))
            // Only this string reaches the saved part. The displayed text is never parsed back.
            installationDateChange = originalDateFormatWithTime.format(installationCal.time)
        }
        requireView().findViewById<EditText>(R.id.objectPartWarrantyDate)
            .setOnClickListener {
                val dpd = DatePickerDialog.newInstance(
                    warrantyDate,
                    warrentyCal[Calendar.YEAR],
                    warrentyCal[Calendar.MONTH],
                    warrentyCal[Calendar.DAY_OF_MONTH]
                )
                dpd.accentColor = ContextCompat.getColor(requireContext(), R.color.outsmart_secondary)
                dpd.show(
                    activity?.fragmentManager,
                    ""
                )
            }
        warrantyDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            warrentyCal[Calendar.YEAR] = year
            warrentyCal[Calendar.MONTH] = monthOfYear
            warrentyCal[Calendar.DAY_OF_MONTH] = dayOfMonth
            requireView().findViewById<EditText>(
                R.id.objectPartWarrantyDate
            ).setText(originalDateFormat.format(warrentyCal.time))
            // Same as for installation: the warranty expiry saved is this string, not the field
            // text.
            warrantyDateChange = originalDateFormatWithTime.format(warrentyCal.time)
        }
    }

    /**
     * Leaves the screen through the activity's back press handling.
     */
    fun partUpdated() {
        activity?.onBackPressed()
    }

    /**
     * Fills the fixed fields from selectedItem. The two dates go through getFormattedDate, so they
     * show seconds, while a date picked later shows only dd-MM-yyyy. With no selected item the
     * fields keep their layout defaults.
     */
    private fun initEditFields() {
        if (selectedItem != null) {
            requireView().findViewById<EditText>(R.id.objectCode).setText(selectedItem!!.oprObjCode)
            requireView().findViewById<EditText>(R.id.objectPartCode)
                .setText(selectedItem!!.oprPrtCode)
            requireView().findViewById<EditText>(R.id.objectPartSerial)
                .setText(selectedItem!!.oprSerialNumber)
            requireView().findViewById<EditText>(R.id.objectPartAmount)
                .setText(selectedItem!!.oprAmount)
            requireView().findViewById<EditText>(R.id.objectPartInstallationDate).setText(
                getFormattedDate(
                    selectedItem!!.oprTimestampInstallation
                )
            )
            requireView().findViewById<EditText>(R.id.objectPartWarrantyMonths)
                .setText(selectedItem!!.oprWarrantyMonths)
            requireView().findViewById<EditText>(R.id.objectPartWarrantyDate).setText(
                getFormattedDate(
                    selectedItem!!.oprTimestampWarrantyExpires
                )
            )
        }
    }

    /**
     * The button saves first. It then puts ObjectDetailsParts, with fromEdit set to true, into
     * fragment_holder on the back stack, and then triggers a back press.
     */
    private fun initClickListeners() {
        requireView().findViewById<FloatingActionButton>(R.id.editObjectFloatingBtn)
            .setOnClickListener(View.OnClickListener {
                onSaveObjectPart()
                val bundle = Bundle()
                bundle.putBoolean("fromEdit", true)

                // set Fragmentclass Arguments
                val fragobj = ObjectDetailsParts()
                fragobj.arguments = bundle
                requireActivity().supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fragment_holder, fragobj, "findThisFragment")
                    .addToBackStack(null)
                    .commit()
                activity?.onBackPressed()
            })
    }

    /**
     * Asks Helper for the OBJECT_PART field definitions and adds one row per definition to
     * objectFreefields. The getter name is built from the order: order 3 calls getValValue3, and
     * the row's widget gets the id val_value_3. Any exception, such as a missing getter, stops the
     * loop. Rows added before it stay, and the failure is reported and logged.
     */
    private fun initFreeFields() {
        val freeFields = Helper.getFieldsForType(activity, "OBJECT_PART")
        try {
            val clazz = Class.forName("com.cyrebex.objects.ObjectPart")

            // initialize the fields
            for (free in freeFields) {
                val getMethod = clazz.getMethod("getValValue" + free.order)
                // A non-string result becomes null through the safe cast, and the row then shows
                // no value.
                val freeFieldValue = getMethod.invoke(selectedItem) as? String
                requireView().findViewById<LinearLayout?>(R.id.objectFreefields).addView(
                    addObjectDetail(
                        null,
                        free.name,
                        getResId("val_value_" + free.order, R.id::class.java),
                        freeFieldValue,
                        free.type,
                        free.values
                    )
                )
            }
        } catch (e: Exception) {
            CrashReporter.reportCustomCrash(
                this.javaClass.simpleName ?: "",
                MainActivity.helper.bedrijfsID ?: "",
                MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let { "${it.number} - ${it.firstname} ${it.lastname}" } ?: ""
            )
            Log.d("ObjPartError", e.message.toString())
        }
    }

    /**
     * Inflates one free-field row and shows only the widget for the given type. That widget gets
     * the id, so onSaveObjectPart can find it. A type not handled by the when returns the row as
     * inflated, with no id assigned.
     */
    private fun addObjectDetail(
        parentView: View?,
        title: String?,
        id: Int,
        value: String?,
        type: String?,
        values: String?
    ): View {
        // inflate the layout
        val li = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent. The caller attaches the row.
        val v = li.inflate(R.layout.object_freefield_edit_row, null)
        when (type) {
            "TEXT" -> {
                val tvTitle = v.findViewById<TextView>(R.id.objectFreeFieldTitle)
                val tvValue = v.findViewById<EditText>(R.id.objectFreeFieldEdit)
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = title
                if (tvValue != null) {
                    tvValue.visibility = View.VISIBLE
                    tvValue.hint = title
                    tvValue.id = id
                }
                tvValue.setText(value)
            }
            "NUMBER" -> {
                val tvTitle = v.findViewById<TextView>(R.id.objectFreeFieldTitle)
                val tvValue = v.findViewById<EditText>(R.id.objectFreeFieldEditNumeric)
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = title
                if (tvValue != null) {
                    tvValue.visibility = View.VISIBLE
                    tvValue.hint = title
                    tvValue.id = id
                }
                tvValue.setText(value)
            }
            "CHECKBOX" -> {
                val tvTitle = v.findViewById<TextView>(R.id.objectFreeFieldTitle)
                val tvValue = v.findViewById<CheckBox>(R.id.objectFreeFieldCheckbox)
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = title
                tvValue.visibility = View.VISIBLE
                tvValue.id = id
                tvValue.buttonTintList = ColorStateList.valueOf(
                    resources.getColor(R.color.outsmart_secondary)
                )
                // Only the string 1 counts as checked. Null or any other value leaves the box
                // unchecked, and saving writes 1 or 0.
                tvValue.isChecked = value == "1"
            }
            "DROPDOWN" -> {
                val tvTitle = v.findViewById<TextView>(R.id.objectFreeFieldTitle)
                val tvValue = v.findViewById<Spinner>(R.id.objectFreeFieldSpinner)
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = title
                if (tvValue != null) {
                    tvValue.visibility = View.VISIBLE
                    tvValue.id = id
                }
                // The localized "select option" label is prepended as entry 0, so a stored value
                // that matches no option gives indexOf -1, and an unselected spinner saves an
                // empty value.
                val options = if (values != null) (getString(R.string.select_option) + ";" + values).split(";").toTypedArray() else null
                val adapter = options?.let {
                    ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, it)
                }
                adapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                tvValue.adapter = adapter
                // Example: with values A;B the options are the label, A and B, so a stored B
                // selects position 2.
                tvValue.setSelection(options!!.toList().indexOf(value))
            }
            "DATE" -> {
                val tvTitle = v.findViewById<TextView>(R.id.objectFreeFieldTitle)
                val tvValue = v.findViewById<EditText>(R.id.objectFreeFieldEdit)
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = title
                if (tvValue != null) {
                    tvValue.visibility = View.VISIBLE
                    tvValue.hint = title
                    tvValue.id = id
                    // With no input type and no focus, the field can't be typed into. A click
                    // opens the picker instead.
                    tvValue.inputType = InputType.TYPE_NULL
                    tvValue.isFocusable = false
                }
                tvValue.setText(value)
                // The plain picker opens without a builder. The chosen date comes back through
                // onDateSet and is written as dd-MM-yyyy.
                tvValue.setSafeOnClickListener {
                    temporaryEt = tvValue
                    DatePickerFragmentDialog.newInstance()
                        .show(childFragmentManager, "DatePickerFragmentDialog")
                    selectedPicker = "freefield"
                }
                tvValue.id = id
            }
            "DATETIME" -> {
                val tvTitle = v.findViewById<TextView>(R.id.objectFreeFieldTitle)
                val tvValue = v.findViewById<EditText>(R.id.objectFreeFieldEdit)
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = title
                if (tvValue != null) {
                    tvValue.visibility = View.VISIBLE
                    tvValue.hint = title
                    tvValue.id = id
                    tvValue.inputType = InputType.TYPE_NULL
                    tvValue.isFocusable = false
                }
                tvValue.setText(value)
                tvValue.setSafeOnClickListener {
                    temporaryEt = tvValue
                    // Opens a 24-hour date and time picker that starts at freeFieldTime. The
                    // result comes back through onTimeSet as dd-MM-yyyy HH:mm.
                    DatePickerFragmentDialog.newInstance(
                        DateTimeBuilder.newInstance().withTime(true).with24Hours(true).withTheme(
                            R.style.PickersTheme
                        ).withSelectedDate(freeFieldTime.timeInMillis)
                    )
                        .show(childFragmentManager, "DatePickerFragmentDialog")
                    selectedPicker = "freefield"
                }
                tvValue.id = id
            }
            "DROPDOWN_MULTIPLE" -> {
                val textTitle = v.findViewById<TextView>(R.id.objectFreeFieldTitle)
                val selectedOptionTitle = v.findViewById<TextView>(R.id.objectFreeFieldTitleDropdown)
                textTitle.visibility = View.VISIBLE
                textTitle.text = title
                var multipleOptions = arrayOf<String>()
                if (values != null) {
                    // Options may be separated by "; " or ";". A non-empty list with no separator
                    // is a single option.
                    multipleOptions = if (values.contains("; ")) {
                        values.split("; ").toTypedArray()
                    } else if (values.contains(";")) {
                        values.split(";").toTypedArray()
                    } else if (values.isNotEmpty()) arrayOf(values) else arrayOf()
                }
                // Strips any ; left on the last option. Example: A; B; C; splits on "; " into A, B
                // and C;, and the last becomes C.
                if (multipleOptions.isNotEmpty()) {
                    val remMulti = multipleOptions[multipleOptions.size - 1].replace(";", "")
                    multipleOptions[multipleOptions.size - 1] = remMulti
                }
                // The stored value is split by the same rules. Example: C;A gives C and A.
                val selectedOptions = when {
                    value == null || value.isEmpty() -> {
                        arrayOf<String>()
                    }
                    value.contains("; ") -> {
                        value.split("; ").toTypedArray()
                    }
                    value.contains(";") -> {
                        value.split(";").toTypedArray()
                    }
                    else -> arrayOf(value)
                }
                if (selectedOptions.isNotEmpty()) {
                    val changedOptions = selectedOptions[selectedOptions.size - 1].replace(";", "")
                    selectedOptions[selectedOptions.size - 1] = changedOptions
                }
                // Keeps only stored entries that are also options, in stored order, once per
                // matching option. Example: stored C;X;A with options A, B, C gives C;A.
                val optionsList = mutableListOf<String>()
                for (ind in selectedOptions.indices) {
                    for (Options in multipleOptions.indices) {
                        if (selectedOptions[ind] == multipleOptions[Options]) {
                            optionsList.add(selectedOptions[ind])
                        }
                    }
                }
                val optionsString = StringBuilder()
                for (option in optionsList.indices) {
                    optionsString.append(optionsList[option])
                    if (option != optionsList.size - 1) {
                        optionsString.append(";")
                    }
                }
                selectedOptionTitle.visibility = View.VISIBLE
                // The text is set only if the layout gives the title none. It is what the save
                // pass stores, so stored entries that are no longer options are dropped on save.
                if (selectedOptionTitle.text == null || selectedOptionTitle.text.isEmpty()) {
                    selectedOptionTitle.text = optionsString
                }
                selectedOptionTitle.id = id
                // This array carries the checked state between openings. The dialog toggles a copy
                // that OK writes back here. mSelection is rebuilt from it on OK.
                val Select_position = BooleanArray(multipleOptions.size)
                val mSelection = ArrayList<Int>()
                // Marks each option that equals any stored entry. With nothing stored, every flag
                // stays false.
                if (selectedOptions.isNotEmpty()) {
                    for (allOption in multipleOptions.indices) {
                        for (option in selectedOptions.indices) {
                            if (multipleOptions[allOption] == selectedOptions[option]) {
                                Select_position[allOption] = true
                                break
                            } else {
                                Select_position[allOption] = false
                            }
                        }
                    }
                }
                selectedOptionTitle.setSafeOnClickListener {
                    // The dialog can only be closed by OK or Cancel. Cancel discards the toggles,
                    // because only OK copies dialogChecked back.
                    val dialogBuilder = context?.let { context -> AlertDialog.Builder(context) }
                    dialogBuilder?.setTitle(getString(R.string.select_option))
                    val dialogChecked = Select_position.copyOf()
                    dialogBuilder?.setCancelable(false)
                        ?.setMultiChoiceItems(
                            multipleOptions, dialogChecked
                        ) { _: DialogInterface, which: Int, isChecked: Boolean ->
                            if (isChecked) {
                                mSelection.add(which)
                                mSelection.sort()
                            } else {
                                mSelection.remove(which)
                            }
                        }
                        ?.setPositiveButton(
                            "OK"
                        ) { dialogInterface: DialogInterface, i: Int ->
                            val selectedItems = arrayListOf<Int>()
                            selectedItems.clear()
                            // From here the result depends only on the checked flags, so options
                            // join in list order. Example: checking C and then A shows A;C.
                            dialogChecked.copyInto(Select_position)
                            Select_position.withIndex().filter(IndexedValue<Boolean>::value)
                                .map(IndexedValue<Boolean>::index).onEach(selectedItems::add)
                            mSelection.clear()
                            mSelection.addAll(selectedItems)
                            mSelection.sort()
                            val itemsString = StringBuilder()
                            for (item in mSelection.indices) {
                                itemsString.append(multipleOptions[mSelection[item]])
                                if (item != mSelection.size - 1) {
                                    itemsString.append(";")
                                }
                            }
                            // An empty selection clears the title, so the save pass stores an
                            // empty string.
                            if (itemsString.toString() == "") {
                                selectedOptionTitle.text = ""
                            } else {
                                selectedOptionTitle.text = itemsString.toString()
                            }
                            // Called with 1 after every OK, even when the selection is unchanged.
                            Helper.setChanged(context, "1")
                            dialogInterface.dismiss()
                        }
                        ?.setNegativeButton(
                            "Cancel"
                        ) { dialogInterface: DialogInterface, i: Int -> dialogInterface.dismiss() }
                    val alertDialog = dialogBuilder?.create()
                    alertDialog?.show()
                }

            }
        }
        return v
    }

    /**
     * Looks up a static field by name on the given class, such as R.id, and returns its int value.
     * The object passed to getInt is ignored for a static field. A null or unknown name throws
     * inside the try, is reported, and yields -1.
     */
    fun getResId(resName: String?, c: Class<*>): Int {
        return try {
            val idField = if (resName != null) c.getDeclaredField(resName) else null
            idField!!.getInt(idField)
        } catch (e: Exception) {
            CrashReporter.reportCustomCrash(
                this.javaClass.simpleName ?: "",
                MainActivity.helper.bedrijfsID ?: "",
                MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let { "${it.number} - ${it.firstname} ${it.lastname}" } ?: ""
            )
            e.printStackTrace()
            -1
        }
    }

    /**
     * Returns true only when ConnectivityManager reports an active network that is connected.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Copies the fixed fields into selectedItem only when a part is selected, and the dates only
     * when they were picked in this fragment. The mutate time is always set to now. isLocal is set
     * to true when there is no connection but is never cleared here. The free-field widgets are
     * then written by reflection. Always returns true.
     */
    private fun onSaveObjectPart(): Boolean {
        if (valid) {
            if (selectedItem != null) {
                selectedItem!!.oprObjCode = requireView().findViewById<EditText>(R.id.objectCode)
                    .text.toString()
                selectedItem!!.oprPrtCode = requireView().findViewById<EditText>(R.id.objectPartCode)
                    .text.toString()
                selectedItem!!.oprSerialNumber = requireView().findViewById<EditText>(R.id.objectPartSerial)
                    .text.toString()
                selectedItem!!.oprAmount = requireView().findViewById<EditText>(R.id.objectPartAmount)
                    .text.toString()
                if (installationDateChange != "") {
                    selectedItem!!.oprTimestampInstallation = installationDateChange
                }
                selectedItem!!.oprWarrantyMonths = requireView().findViewById<EditText>(R.id.objectPartWarrantyMonths)
                    .text.toString()
                if (warrantyDateChange != "") {
                    selectedItem!!.oprTimestampWarrantyExpires = warrantyDateChange
                }
                selectedItem!!.oprTimestampMutate = originalDateFormatWithTime.format(Calendar.getInstance().time)
                if (!isNetworkAvailable()) {
                    selectedItem!!.isLocal = true
                }
            }

            DatabaseHelper.getMaterialByCode(
                context,
                selectedItem?.oprPrtCode
            )
            // Fetches the same field definitions as initFreeFields, so the ids match the rows
            // built there. Setter names follow the order, such as setValValue3 for order 3, each
            // taking one String. An exception stops the loop, leaving the earlier fields written,
            // and is reported and logged.
            val freeFields = Helper.getFieldsForType(activity, "OBJECT_PART")
            try {
                val clazz = Class.forName("com.cyrebex.objects.ObjectPart")

                // store the free field values on the object part
                for (free in freeFields) {
                    val setMethod = clazz.getDeclaredMethod(
                        "setValValue" + free.order,
                        String::class.java
                    )
                    if (free.type == "DROPDOWN") {
                        val tvValue = viewHolder!!.findViewById<Spinner>(
                            getResId("val_value_" + free.order, R.id::class.java)
                        )
                        // A spinner left on entry 0, or on no entry, saves an empty value.
                        setMethod.invoke(selectedItem, if (tvValue.selectedItemPosition <= 0) "" else tvValue.selectedItem.toString())
                    } else if (free.type == "DROPDOWN_MULTIPLE") {
                        // The title text was built as a ;-joined list of options, which is stored
                        // as is.
                        val tvValue = viewHolder!!.findViewById<TextView>(
                            getResId("val_value_" + free.order, R.id::class.java)
                        )
                        setMethod.invoke(
                            selectedItem, tvValue.text
                                .toString()
                        )
                    } else if (free.type == "CHECKBOX") {
                        val tvValue = viewHolder!!.findViewById<CheckBox>(
                            getResId("val_value_" + free.order, R.id::class.java)
                        )
                        setMethod.invoke(selectedItem, if (tvValue.isChecked) "1" else "0")
                    } else {
                        // TEXT, NUMBER, DATE, DATETIME and any other type are read as EditText
                        // text, so dates are saved in their display format.
                        val tvValue = viewHolder!!.findViewById<EditText>(
                            getResId("val_value_" + free.order, R.id::class.java)
                        )
                        setMethod.invoke(selectedItem, tvValue.text.toString())
                    }
                }
            } catch (e: Exception) {
                CrashReporter.reportCustomCrash(
                    this.javaClass.simpleName ?: "",
                    MainActivity.helper.bedrijfsID ?: "",
                    MainActivity.edit?.worksheet_id ?: "",
                    MainActivity.helper.authEmployee?.let { "${it.number} - ${it.firstname} ${it.lastname}" } ?: ""
                )
                Log.e("ERROR", e.message.toString())
            }
        }
        return true
    }

    /**
     * Chooses the input pattern by length. A value longer than 10 characters is read as yyyy-MM-dd
     * HH:mm:ss, otherwise as yyyy-MM-dd. The result is shown as dd-MM-yyyy HH:mm:ss, so a
     * date-only value gets 00:00:00. Null gives an empty string. Text that fails to parse is
     * reported and returned unchanged.
     */
    private fun getFormattedDate(oprTimestampInstallation: String?): String {
        if (oprTimestampInstallation == null) return ""
        var originalFormat: SimpleDateFormat? = null
        originalFormat =
            if (oprTimestampInstallation.length > 10) SimpleDateFormat("yyyy-MM-dd HH:mm:ss") else SimpleDateFormat(
                "yyyy-MM-dd"
            )
        val targetFormat = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
        var formattedDate: String = oprTimestampInstallation
        try {
            formattedDate = targetFormat.format(originalFormat.parse(oprTimestampInstallation))
            Log.d("FormattedDate", formattedDate)
        } catch (e: ParseException) {
            CrashReporter.reportCustomCrash(
                this.javaClass.simpleName ?: "",
                MainActivity.helper.bedrijfsID ?: "",
                MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let { "${it.number} - ${it.firstname} ${it.lastname}" } ?: ""
            )
            e.printStackTrace()
        }
        return formattedDate
    }

    /**
     * Saves the form into selectedItem on every back press and returns false.
     */
    override fun onBackPressed(): Boolean {
        onSaveObjectPart()
        return false
    }

    /**
     * Used by DATE rows. It sets the shared freeFieldTime, so a later DATETIME picker opens on
     * this date.
     */
    override fun onDateSet(dateMillis: Long) {
        // free field set
        if (selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = dateMillis
            temporaryEt?.setText(originalDateFormat.format(freeFieldTime.time))
        }
    }

    /**
     * Used by DATETIME rows. dateWithTimeInMillis carries both the picked date and the picked
     * time.
     */
    override fun onTimeSet(timeMillis: Long, dateWithTimeInMillis: Long) {
        // free field set
        if (selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = dateWithTimeInMillis
            temporaryEt?.setText(originalFormat.format(freeFieldTime.time))
        }
    }
}
