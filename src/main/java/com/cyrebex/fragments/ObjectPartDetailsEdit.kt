/*
 * Edits one ObjectPart passed in through the fragment arguments. The screen holds fixed text
 * fields, two date pickers, an add-as-material checkbox and rows built at runtime for configured
 * free fields. The setup steps run in a fixed order in onViewCreated and fill the views from
 * selectedItem. onSaveObjectPart, reached from the save button or a back press, copies the views
 * back into the same object and hands it to SendObjectPart through objectPartUpdated. Pending date
 * strings, the calendars, and the pair temporaryEt and selectedPicker carry picker results between
 * the click handlers and the callbacks.
 */
package com.cyrebex.fragments

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.fastaccess.datetimepicker.DatePickerFragmentDialog
import com.fastaccess.datetimepicker.DateTimeBuilder
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.asynctasks.SendObjectPart
import com.cyrebex.custom.CrashReporter
import com.cyrebex.data.DatabaseHelper
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.Material
import com.cyrebex.objects.ObjectPart
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Registering as MultiPaneActivity.OnBackPressedListener makes back navigation run a save. The two
 * picker callback interfaces receive results from the free-field date and datetime dialogs.
 */
class ObjectPartDetailsEdit : Fragment(), MultiPaneActivity.OnBackPressedListener, DatePickerCallback, TimePickerCallback {
    /**
     * Root view, stored only at the end of onViewCreated. onSaveObjectPart finds the free-field
     * inputs through it by their reassigned ids.
     */
    private var viewHolder: View? = null
    /**
     * The free-field EditText whose picker is open. A click sets it just before the dialog shows,
     * and onDateSet or onTimeSet writes the result into it.
     */
    private var temporaryEt: EditText ?= null

    /**
     * Gates onSaveObjectPart. When it is false that method skips all work and still returns true.
     */
    private var valid = true
    var selectedItem: ObjectPart? = null
    private var negativeAllowed = false
    var isMultiPane = false
    /**
     * Both calendars start at the current time. Each picker opens on its calendar, and its
     * listener writes the pick back, so reopening shows the last chosen day.
     */
    private val installationCal: Calendar = Calendar.getInstance()
    private val warrentyCal: Calendar = Calendar.getInstance()
    /**
     * Storage format for timestamps written into the part. The installation and warranty
     * listeners, and the mutate stamp in onSaveObjectPart, all use it.
     */
    var originalDateFormatWithTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * One calendar shared by every DATE and DATETIME free field. A DATETIME picker therefore opens
     * on whatever was last picked in any free field.
     */
    var freeFieldTime = Calendar.getInstance()

    /**
     * Set to "freefield" when a free-field picker opens. The callbacks act only on that value, and
     * nothing in this class clears it again.
     */
    var selectedPicker : String ?= null
    /**
     * Display format for date-only picks, for example day 5, month 3 shows as 05-03 followed by
     * the four-digit year.
     */
    var originalDateFormat = SimpleDateFormat("dd-MM-yyyy")
    /**
     * Display format for DATETIME free fields after onTimeSet.
     */
    var originalFormat = SimpleDateFormat("dd-MM-yyyy HH:mm")

    /**
     * Pending storage strings from the pickers. An empty string means the user never picked a
     * date, and onSaveObjectPart then keeps the part's existing timestamp.
     */
    var installationDateChange = ""
    var warrantyDateChange = ""

    /**
     * Assigned in initDateFields. The click handlers read these fields when tapped, after they
     * have been assigned.
     */
    var installationDate: DatePickerDialog.OnDateSetListener? = null

    var warrantyDate: DatePickerDialog.OnDateSetListener? = null

    /**
     * The arguments must hold a Serializable "selectedItem" that casts to ObjectPart. The non-null
     * cast throws if it is missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            selectedItem = requireArguments().getSerializable("selectedItem") as ObjectPart
            negativeAllowed = requireArguments().getBoolean("negative")
            // Clearing the arguments means a later onCreate on this instance finds none and keeps
            // the current selectedItem.
            arguments = null
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_object_part_edit_details, container, false)
    }

    /**
     * Later steps dereference MainActivity.edit.worksheetId, so a missing edit closes the activity
     * before any view is set up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (MainActivity.edit == null) {
            activity?.finish()
            return
        }

        isMultiPane = activity is MultiPaneActivity

        // initEditFields must run before the date and free-field steps, because those only add
        // listeners and rows on top of the filled view.
        initEditFields()
        initDateFields()
        initCheckboxes()
        initFreeFields()
        initClickListeners()

        requireView().findViewById<TextView>(R.id.objectPartDetailsEditBackButton).setSafeOnClickListener {
            activity?.onBackPressed()
        }

        // Assigned last, so viewHolder is null until every row and listener exists.
        viewHolder = view
    }

    /**
     * The wdullaer DatePickerDialog opens on the current calendar day. It is shown through the
     * activity's platform fragmentManager, not through childFragmentManager.
     */
    private fun initDateFields() {
        requireView().findViewById<EditText>(R.id.objectPartInstallationDate).setOnClickListener {
            val dpd = DatePickerDialog.newInstance(
                installationDate,
                installationCal[Calendar.YEAR],
                installationCal[Calendar.MONTH],
                installationCal[Calendar.DAY_OF_MONTH]
            )
            dpd.setAccentColor(ContextCompat.getColor(requireContext(), R.color.outsmart_secondary))

            dpd.show(activity?.fragmentManager, "")
        }
        installationDate =
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    installationCal[Calendar.YEAR] = year
                    installationCal[Calendar.MONTH] = monthOfYear
                    installationCal[Calendar.DAY_OF_MONTH] = dayOfMonth
                    requireView().findViewById<EditText>(R.id.objectPartInstallationDate).setText(originalDateFormat.format(installationCal.time))
                    // The field shows dd-MM-yyyy, while installationDateChange keeps yyyy-MM-dd
                    // HH:mm:ss for the part. Saving never reparses the text field.
                    installationDateChange = originalDateFormatWithTime.format(installationCal.time)
                }
        requireView().findViewById<EditText>(R.id.objectPartWarrantyDate).setOnClickListener {
            val dpd = DatePickerDialog.newInstance(
                warrantyDate,
                warrentyCal[Calendar.YEAR],
                warrentyCal[Calendar.MONTH],
                warrentyCal[Calendar.DAY_OF_MONTH]
            )
            dpd.setAccentColor(ContextCompat.getColor(requireContext(), R.color.outsmart_secondary))

            dpd.show(activity?.fragmentManager, "")
        }
        warrantyDate =
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    warrentyCal[Calendar.YEAR] = year
                    warrentyCal[Calendar.MONTH] = monthOfYear
                    warrentyCal[Calendar.DAY_OF_MONTH] = dayOfMonth
                    requireView().findViewById<EditText>(R.id.objectPartWarrantyDate).setText(originalDateFormat.format(warrentyCal.time))
                    // Same split for the warranty date: the display goes to the EditText and the
                    // storage string waits for onSaveObjectPart.
                    warrantyDateChange = originalDateFormatWithTime.format(warrentyCal.time)

                }
    }

    /**
     * The add-as-material setting is read per part code when the part has a non-empty code,
     * otherwise per worksheet only. This matches the keys initCheckboxes writes. It then passes
     * the copy and close-after-save preferences, the flag and the looked-up material to
     * SendObjectPart, which runs on selectedItem.
     */
    fun objectPartUpdated(material: Material?) {
        val addAsMaterial: Boolean
        addAsMaterial = if (selectedItem != null) {
            if (selectedItem?.oprPrtCode != null && selectedItem?.oprPrtCode != "") {
                Helper.partAddAsMaterial(context, MainActivity.edit.worksheetId, selectedItem?.oprPrtCode)
            } else {
                Helper.partAddAsMaterial(context, MainActivity.edit.worksheetId)
            }
        } else {
            Helper.partAddAsMaterial(context, MainActivity.edit.worksheetId)
        }

        SendObjectPart(
                activity,
                this,
                this.targetFragment as ObjectPartDetailsEdit?,
                Helper.savePartAsCopy(context),
                Helper.partCloseAfterSave(context),
                addAsMaterial,
                material
        ).execute(selectedItem)

    }

    /**
     * Leaves the screen through the activity's back handling.
     */
    fun partUpdated(){
        activity?.onBackPressed()
    }

    /**
     * Both dates go through getFormattedDate, so they show as dd-MM-yyyy HH:mm:ss until a new pick
     * replaces them with the date-only format. Nothing is filled when selectedItem is null.
     */
    private fun initEditFields() {
        if (selectedItem != null) {
            requireView().findViewById<EditText>(R.id.objectCode).setText(selectedItem?.oprObjCode)
            requireView().findViewById<EditText>(R.id.objectPartCode).setText(selectedItem?.oprPrtCode)
            requireView().findViewById<EditText>(R.id.objectPartSerial).setText(selectedItem?.oprSerialNumber)
            requireView().findViewById<EditText>(R.id.objectPartAmount).setText(selectedItem?.oprAmount)
            requireView().findViewById<EditText>(R.id.objectPartInstallationDate).setText(getFormattedDate(selectedItem?.oprTimestampInstallation))
            requireView().findViewById<EditText>(R.id.objectPartWarrantyMonths).setText(selectedItem?.oprWarrantyMonths)
            requireView().findViewById<EditText>(R.id.objectPartWarrantyDate).setText(getFormattedDate(selectedItem?.oprTimestampWarrantyExpires))
        }
    }

    private fun initClickListeners() {
        // The save runs first, so SendObjectPart is already running on the edited part when
        // ObjectDetailsParts replaces this screen with "fromEdit" set and the back press follows.
        requireView().findViewById<Button>(R.id.editObjectPartBtn).setOnClickListener {
            onSaveObjectPart()
            val b = Bundle()
            b.putBoolean("fromEdit", true)

            val fragment: Fragment = ObjectDetailsParts()
            fragment.arguments = b

            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .replace(R.id.frame_container, fragment, "findThisFragment").addToBackStack(null)
                .commit()
            activity?.onBackPressed()
        }
    }

    private fun initCheckboxes() {
        // Each toggle is stored at once through Helper, using the same per-code or per-worksheet
        // key choice as objectPartUpdated. That way the save reads back what the user last set.
        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxAddAsMaterial).setOnCheckedChangeListener { _, isChecked ->
            if (selectedItem != null) {
                if (selectedItem?.oprPrtCode != null && selectedItem?.oprPrtCode != "") {
                    Helper.setPartAddAsMaterial(context, isChecked, MainActivity.edit.worksheetId, selectedItem?.oprPrtCode)
                } else {
                    Helper.setPartAddAsMaterial(context, isChecked, MainActivity.edit.worksheetId)
                }
            } else {
                Helper.setPartAddAsMaterial(context, isChecked, MainActivity.edit.worksheetId)
            }
        }
    }

    /**
     * For each configured OBJECT_PART field, the stored value comes from the reflected getter
     * named by its order. For example, order 3 calls getValValue3, and the row's input takes the
     * id of R.id.val_value_3. Any exception stops the remaining rows and is reported. A value that
     * is not a String arrives as null.
     */
    private fun initFreeFields() {
        val freeFields = Helper.getFieldsForType(activity, "OBJECT_PART")
        try {
            val c = Class.forName("com.cyrebex.objects.ObjectPart")
            for (field in freeFields) {

                val m = c.getMethod("getValValue" + field.order)
                val value = m.invoke(selectedItem) as? String
                requireView().findViewById<LinearLayout>(R.id.objectFreefields).addView(addObjectDetail(null, field.name, getResId("val_value_" + field.order, R.id::class.java), value, field.type, field.values))
            }
        } catch (e: Exception) {
            CrashReporter.reportCustomCrash(this.javaClass.simpleName ?: "", MainActivity.helper.bedrijfsID ?: "", MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let{"${it.number} - ${it.firstname} ${it.lastname}"} ?: ""
            )
            Log.d("ObjPartError", e.message.toString())
        }
    }

    /**
     * Builds one row and swaps the id of its visible input for fieldId. onSaveObjectPart relies on
     * that id to find the input again. A null or unrecognised type matches no branch and returns
     * the row as inflated.
     */
    private fun addObjectDetail(inflater: View?, title: String?, fieldId: Int, value: String?, type: String?, values: String?): View {
        val infalInflater = (activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val newRow: View = infalInflater.inflate(R.layout.object_freefield_edit_row, null)
        val tv: TextView
        if (type != null) {
            when (type) {
                "TEXT" -> {
                    tv = newRow.findViewById(R.id.objectFreeFieldTitle)
                    val tv1 = newRow.findViewById<EditText>(R.id.objectFreeFieldEdit)
                    tv.visibility =  View.VISIBLE
                    tv.text = title
                    tv1?.visibility = View.VISIBLE
                    tv1?.hint = title
                    tv1?.id = fieldId
                    tv1.setText(value)
                }
                "DROPDOWN" -> {
                    tv = newRow.findViewById(R.id.objectFreeFieldTitle)
                    val sp = newRow.findViewById<Spinner>(R.id.objectFreeFieldSpinner)
                    tv.visibility =  View.VISIBLE
                    tv.text = title
                    sp?.visibility = View.VISIBLE
                    sp?.id = fieldId

                    // A placeholder is prepended as index 0. For example, values "A;B" give
                    // [placeholder, A, B]. Saving turns position 0 or below into an empty string.
                    val list = values?.let { getString(R.string.select_option).plus(";").plus(it) }?.split(";")?.toTypedArray()

                    var dataAdapter: ArrayAdapter<String>? = null
                    if (list != null) {
                        dataAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, list)
                    }
                    dataAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                    sp?.adapter = dataAdapter
                    // The stored text is matched by exact string. A value "B" selects position 2
                    // in the example above.
                    sp.setSelection(list!!.toList().indexOf(value))
                }
                "DROPDOWN_MULTIPLE" -> {
                    tv = newRow.findViewById(R.id.objectFreeFieldTitle)
                    tv.visibility =  View.VISIBLE
                    tv.text = title
                    // "; " is preferred as the separator over ";". For example, "A; B; C;" splits
                    // into A, B and "C;", and the trailing semicolon is then stripped from the
                    // last item.
                    val optionsClean = values?.run {
                        if (contains("; ")) split("; ").toTypedArray()
                        else if (contains(";")) split(";").toTypedArray()
                        else if (isNotEmpty()) arrayOf(this) else emptyArray()
                    } ?: emptyArray()
                    optionsClean.indices.lastOrNull()?.let { index ->
                        optionsClean[index] = optionsClean[index].replace(";", "")
                    }
                    // Stored selections are split the same way, so the options and the values
                    // compare as equal strings.
                    val valuesClean = if (value.isNullOrEmpty()) emptyArray()
                        else value.run {
                            if (contains("; ")) split("; ").toTypedArray()
                            else if (contains(";")) split(";").toTypedArray()
                            else arrayOf(this)
                        }
                    valuesClean.indices.lastOrNull()?.let { index ->
                        valuesClean[index] = valuesClean[index].replace(";", "")
                    }
                    // Keeps only stored values that are still current options, in stored order.
                    // For example, "B;X" against options A, B, C leaves just "B", so options that
                    // were removed from the setup drop out of the shown text.
                    val fieldFiller = ArrayList<String>()
                    for (i in valuesClean.indices) {
                        for (j in optionsClean.indices) {
                            if (valuesClean[i] ==  optionsClean[j]) {
                                fieldFiller.add(valuesClean[i])
                            }
                        }
                    }
                    val valueResult = StringBuilder()
                    for (i in 0..fieldFiller.size-1) {
                        valueResult.append(fieldFiller[i])
                        if (i != fieldFiller.size-1) {
                            valueResult.append(";")
                        }
                    }

                    val tv1 = newRow.findViewById<TextView>(R.id.objectFreeFieldTitleDropdown)
                    tv1.isVisible = true
                    // The joined text is written only if the inflated layout left this view empty.
                    // After that the view takes fieldId so the save can read its text.
                    if (tv1.text.isNullOrEmpty()) {
                        tv1.text = valueResult
                    }
                    tv1.id = fieldId

                    // Tick state runs parallel to optionsClean. The AlertDialog multi-choice list
                    // updates this array in place as items are toggled.
                    val selectedOption = BooleanArray(optionsClean.size)

                    val selectedOptionList: ArrayList<Int> = ArrayList()

                    // This will Initialize selected item status
                    if (valuesClean.isNotEmpty()) {
                        for (i in optionsClean.indices) {
                            for (j in valuesClean.indices) {
                                if (optionsClean[i] == valuesClean[j]) {
                                    selectedOption[i] = true
                                    break
                                } else {
                                    selectedOption[i] = false
                                }
                            }
                        }
                    }

                    // The snapshot taken before each opening lets Cancel undo the toggles made in
                    // that dialog. It works because the array is shared across openings.
                    tv1.setSafeOnClickListener {
                        context?.let {
                            val snapshot = selectedOption.copyOf()
                            val build = AlertDialog.Builder(it)
                            build.setTitle(getString(R.string.select_option))
                            build.setCancelable(false)

                            // selectedOptionList follows each toggle, but OK rebuilds it from
                            // selectedOption anyway. The array is what decides the result.
                            build.setMultiChoiceItems(optionsClean, selectedOption
                            ) { dialog: DialogInterface?, which: Int, isChecked: Boolean ->
                                if (isChecked) {
                                    selectedOptionList.add(which)
                                    selectedOptionList.sort()
                                } else {
                                    selectedOptionList.remove(which)
                                }
                            }
                            // The result is joined in option order, not click order. With options
                            // A, B, C, ticking C then A gives "A;C". Helper.setChanged then
                            // records the edit.
                            build.setPositiveButton("OK") { dialog: DialogInterface, _: Int ->
                                val checkedItems: List<Int> = selectedOption.indices.filter {
                                    selectedOption[it]
                                }
                                selectedOptionList.clear()
                                selectedOptionList.addAll(checkedItems)
                                selectedOptionList.sort()

                                val stringBuilder = StringBuilder()
                                val size = selectedOptionList.size
                                for (i in 0 until size) {
                                    stringBuilder.append(optionsClean[selectedOptionList[i]])
                                    if (i != selectedOptionList.size - 1) {
                                        stringBuilder.append(";")
                                    }
                                }
                                tv1.text = stringBuilder.toString()
                                Helper.setChanged(context, "1")
                                dialog.dismiss()
                            }

                            // Copying the snapshot back restores the ticks from before this
                            // opening.
                            build.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int ->
                                snapshot.copyInto(selectedOption)
                                dialog.dismiss()
                            }
                            build.create().show()
                        }
                    }
                }
                "DATE" -> {
                    tv = newRow.findViewById(R.id.objectFreeFieldTitle)
                    val tv1 = newRow.findViewById<EditText>(R.id.objectFreeFieldEdit)
                    tv.visibility =  View.VISIBLE
                    tv.text = title
                    tv1?.visibility = View.VISIBLE
                    tv1?.hint = title
                    tv1?.id = fieldId
                    // TYPE_NULL together with non-focusable blocks typing, so the only way to
                    // change the value is the picker.
                    tv1?.inputType = InputType.TYPE_NULL
                    tv1?.isFocusable = false
                    tv1.setText(value)
                    // The field is recorded as the picker target before the dialog shows.
                    // onDateSet writes the date into it as dd-MM-yyyy.
                    tv1.setSafeOnClickListener {
                        temporaryEt = tv1
                        DatePickerFragmentDialog.newInstance().show(childFragmentManager, "DatePickerFragmentDialog")
                        selectedPicker = "freefield"
                    }
                }
                "DATETIME" -> {
                    tv = newRow.findViewById(R.id.objectFreeFieldTitle)
                    val tv1 = newRow.findViewById<EditText>(R.id.objectFreeFieldEdit)
                    tv.visibility =  View.VISIBLE
                    tv.text = title
                    tv1?.visibility = View.VISIBLE
                    tv1?.hint = title
                    tv1?.id = fieldId
                    tv1?.inputType = InputType.TYPE_NULL
                    tv1?.isFocusable = false
                    tv1.setText(value)
                    // The picker opens on the shared freeFieldTime in 24-hour mode. onTimeSet
                    // writes the chosen date and time into the recorded field as dd-MM-yyyy HH:mm.
                    tv1.setSafeOnClickListener {
                        temporaryEt = tv1
                        val mDialogBuilder = DateTimeBuilder
                            .newInstance()
                            .withTime(true)
                                .with24Hours(true)
                                .withTheme(R.style.PickersTheme)
                            .withSelectedDate(freeFieldTime.timeInMillis)

                        DatePickerFragmentDialog.newInstance(mDialogBuilder).show(childFragmentManager, "DatePickerFragmentDialog")
                        selectedPicker = "freefield"
                    }
                }
                "NUMBER" -> {
                    tv = newRow.findViewById(R.id.objectFreeFieldTitle)
                    // Numbers use a separate numeric EditText from the same row layout, not
                    // objectFreeFieldEdit.
                    val tv1 = newRow.findViewById<EditText>(R.id.objectFreeFieldEditNumeric)
                    tv.visibility =  View.VISIBLE
                    tv.text = title
                    tv1?.visibility = View.VISIBLE
                    tv1?.hint = title
                    tv1?.id = fieldId
                    tv1.setText(value)
                }
                "CHECKBOX" -> {
                    tv = newRow.findViewById(R.id.objectFreeFieldTitle)
                    val cb: CheckBox = newRow.findViewById(R.id.objectFreeFieldCheckbox)
                    tv.visibility =  View.VISIBLE
                    tv.text = title
                    cb.visibility = View.VISIBLE
                    cb.id = fieldId
                    cb.buttonTintList = android.content.res.ColorStateList.valueOf(resources.getColor(R.color.outsmart_secondary))
                    // Only the exact string "1" counts as checked. The save writes "1" or "0"
                    // back.
                    cb.isChecked = value == "1"
                }
            }
        }
        return newRow
    }

    /**
     * Reads a static int field by name from the given class, here R.id. For example, "val_value_3"
     * yields the id of R.id.val_value_3. A null name or missing field is reported and gives -1,
     * and findViewById then finds no view with that id.
     */
    fun getResId(resName: String?, c: Class<*>): Int {
        return try {
            val idField = if (resName != null) c.getDeclaredField(resName) else null
            idField!!.getInt(idField)
        } catch (e: Exception) {
            CrashReporter.reportCustomCrash(this.javaClass.simpleName ?: "", MainActivity.helper.bedrijfsID ?: "", MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let{"${it.number} - ${it.firstname} ${it.lastname}"} ?: ""
            )
            e.printStackTrace()
            -1
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = (activity?.getSystemService(Context.CONNECTIVITY_SERVICE)) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Copies the fixed fields from their views and applies the dates only if a picker set them. It
     * then stamps the mutate time with now and marks the part local when offline; nothing here
     * resets isLocal to false. Free fields are written through setValValueN, reading each view by
     * the same type split that addObjectDetail used to build it. An exception stops the remaining
     * free fields, yet objectPartUpdated still runs.
     */
    private fun onSaveObjectPart(): Boolean{

        if (valid) {
            if (selectedItem != null) {
                selectedItem?.oprObjCode = requireView().findViewById<EditText>(R.id.objectCode).text.toString()
                selectedItem?.oprPrtCode = requireView().findViewById<EditText>(R.id.objectPartCode).text.toString()
                selectedItem?.oprSerialNumber = requireView().findViewById<EditText>(R.id.objectPartSerial).text.toString()
                selectedItem?.oprAmount = requireView().findViewById<EditText>(R.id.objectPartAmount).text.toString()
                if (installationDateChange != "") {
                    selectedItem?.oprTimestampInstallation = installationDateChange
                }
                selectedItem?.oprWarrantyMonths = requireView().findViewById<EditText>(R.id.objectPartWarrantyMonths).text.toString()
                if (warrantyDateChange != "") {
                    selectedItem?.oprTimestampWarrantyExpires = warrantyDateChange
                }
                selectedItem?.oprTimestampMutate = originalDateFormatWithTime.format(Calendar.getInstance().time)
                if (!isNetworkAvailable()) {
                    selectedItem?.isLocal = true
                }
            }
            var material: Material ?= null
            // The lookup runs after the code field has been copied in, so it uses the edited part
            // code.
            material = DatabaseHelper.getMaterialByCode(context, selectedItem?.oprPrtCode)
            val freeFields = Helper.getFieldsForType(activity, "OBJECT_PART")
            try {
                val c = Class.forName("com.cyrebex.objects.ObjectPart")
                for (field in freeFields) {
                    val m = c.getDeclaredMethod("setValValue" + field.order, String::class.java)
                    if (field.type == "DROPDOWN") {
                        val view = viewHolder?.findViewById<Spinner>(getResId("val_value_" + field.order, R.id::class.java))
                        // Position 0 is the placeholder, so choosing it clears the stored value.
                        m.invoke(selectedItem, if (view!!.selectedItemPosition <= 0) "" else view.selectedItem.toString())
                    } else if (field.type == "DROPDOWN_MULTIPLE") {
                        val view = viewHolder?.findViewById<TextView>(getResId("val_value_" + field.order, R.id::class.java))
                        m.invoke(selectedItem, view!!.text.toString())
                    } else if (field.type == "CHECKBOX") {
                        val cb = viewHolder?.findViewById<CheckBox>(getResId("val_value_" + field.order, R.id::class.java))
                        m.invoke(selectedItem, if (cb!!.isChecked) "1" else "0")
                    } else {
                        val et = viewHolder?.findViewById<EditText>(getResId("val_value_" + field.order, R.id::class.java))
                        m.invoke(selectedItem, et!!.text.toString())
                    }
                }
            } catch (e: Exception) {
                CrashReporter.reportCustomCrash(this.javaClass.simpleName ?: "", MainActivity.helper.bedrijfsID ?: "", MainActivity.edit?.worksheet_id ?: "",
                    MainActivity.helper.authEmployee?.let{"${it.number} - ${it.firstname} ${it.lastname}"} ?: ""
                )
                Log.e("ERROR", e.message.toString())
            }
            objectPartUpdated(material)
        }

        return true
    }

    /**
     * Input longer than 10 characters is parsed as yyyy-MM-dd HH:mm:ss, shorter input as
     * yyyy-MM-dd. A date-only value therefore shows with time 00:00:00. Null gives an empty
     * string. Text that fails to parse is reported and returned unchanged.
     */
    private fun getFormattedDate(date: String?): String {
        if(date == null) return ""
        val sdf = if (date.length > 10) {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        } else {
            SimpleDateFormat("yyyy-MM-dd")
        }

        val newFormat = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
        val formattedDate: String
        return try {
            formattedDate = newFormat.format(sdf.parse(date))
            Log.d("FormattedDate", formattedDate)
            formattedDate
        } catch (e: ParseException) {
            CrashReporter.reportCustomCrash(this.javaClass.simpleName ?: "", MainActivity.helper.bedrijfsID ?: "", MainActivity.edit?.worksheet_id ?: "",
                MainActivity.helper.authEmployee?.let{"${it.number} - ${it.firstname} ${it.lastname}"} ?: ""
            )
            e.printStackTrace()
            date
        }
    }

    /**
     * Every back press routed through the listener saves first. The false result goes back to
     * MultiPaneActivity.
     */
    override fun onBackPressed(): Boolean {
        onSaveObjectPart()
        return false
    }

    /**
     * Ignored unless a free-field picker was opened. The picked instant replaces freeFieldTime, so
     * the next DATETIME picker starts on it.
     */
    override fun onDateSet(date: Long) {
        if (selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = date
            temporaryEt?.setText(originalDateFormat.format(freeFieldTime.time))
        }
    }

    /**
     * Uses dateWithTime, so both the day and the time of day land in the recorded field.
     */
    override fun onTimeSet(timeOnly: Long, dateWithTime: Long) {
        if (selectedPicker == "freefield") {
            freeFieldTime.timeInMillis = dateWithTime
            temporaryEt?.setText(originalFormat.format(freeFieldTime.time))
        }
    }
}
