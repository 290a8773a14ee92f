/*
 * Shows a bottom sheet form for adding a part to an object: it pre-fills the object code from the
 * fragment arguments and adds one extra row for each free-field definition that Helper returns for
 * "OBJECT_PART". The same definitions drive both building and saving. initFreeFields calls the
 * getters named getValValueN and gives each row an id looked up by the name val_value_N.
 * addNewObjectClicked finds those ids again and calls setValValueN. When save is pressed, the part
 * code is checked, the form is copied into objectPart, and the part is handed to SendObjectPart.
 * The listener is then notified and the sheet is dismissed.
 */
package com.cyrebex.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.deishelon.roundedbottomsheet.RoundedBottomSheetDialogFragment
import com.fastaccess.datetimepicker.DatePickerFragmentDialog
import com.fastaccess.datetimepicker.DateTimeBuilder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.fenvevo.merchant.reader.ui.views.ClearableEditText
import com.cyrebex.R
import com.cyrebex.asynctasks.SendObjectPart
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.objects.Field
import com.cyrebex.objects.Material
import com.cyrebex.objects.ObjectPart

import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

/**
 * The fragment is its own click listener only for the save button; every other control gets a
 * lambda.
 */
class ClientDetailNewObjectPartAddDialog : RoundedBottomSheetDialogFragment(), View.OnClickListener {

    /**
     * This is set through setListener and cleared in onDetach, so the sheet does not keep a
     * reference to its host after it is detached.
     */
    private var onSaveNewPartListener: OnSaveNewPartListener? = null

    /**
     * A single instance is filled in place on save. initFreeFields reads its starting row values
     * from this freshly built object.
     */
    var objectPart: ObjectPart = ObjectPart()
    /**
     * The date-time pickers opened from free-field rows use this as their preselected moment.
     */
    var freeFieldTime = Calendar.getInstance()
    /**
     * An empty string means "not changed". Only a non-empty value replaces the matching timestamp
     * on objectPart when saving.
     */
    var installationDateChange = ""; var warrantyDateChange = ""
    /**
     * This pattern gives a four-digit year, then month and day, then a 24-hour clock time. Both
     * the create and mutate timestamps are formatted with it.
     */
    var originalDateFormatWithTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private var objCode: String? = ""
    var selectedMaterial: Material? = null
    /**
     * Set to "freefield" when a date picker is opened from a free-field row. temporaryEt records
     * which field opened it.
     */
    var selectedPicker: String? = null
    private var temporaryEt: EditText? = null

    /**
     * Adjust-resize makes the window shrink when the keyboard opens, so lower fields can still be
     * scrolled into view.
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.client_details_add_object_part, container, false)
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return view
    }

    /**
     * The behaviour is set in the show listener because the sheet's container view only exists
     * once the dialog is shown.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: BottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener { dialog ->
            val bottomSheetDialog: BottomSheetDialog = dialog as BottomSheetDialog
            // design_bottom_sheet is the container that the Material BottomSheetDialog places the
            // content in. The !! throws if it cannot be found.
            val bottomSheetInternal: View = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
            // The sheet opens fully expanded and skips the collapsed state. With dragging turned
            // off, gestures inside the form do not move the sheet.
            BottomSheetBehavior.from(bottomSheetInternal).state = BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from(bottomSheetInternal).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheetInternal).isHideable = true
            BottomSheetBehavior.from(bottomSheetInternal).setDraggable(false)
        }
        return dialog
    }

    /**
     * The steps run in this order because initFreeFields and the listener setup both need the
     * inflated view through requireView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! requires the fragment to be created with an arguments Bundle. A missing "objCode"
        // key leaves the value null and the code field empty.
        objCode = arguments!!.getString("objCode")

        if (objCode != null) {
            requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectCode).setText(objCode)
        }

        initFreeFields()
        initOnClickListeners()

        val closeBtn = requireView().findViewById<ImageView>(R.id.closeBtn)
        closeBtn.setSafeOnClickListener { dismiss() }

        // Save goes through onClick, which checks the required fields first.
        requireView().findViewById<TextView>(R.id.saveBtn).setOnClickListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        this.onSaveNewPartListener = null
    }

    fun setListener(listener: OnSaveNewPartListener) {
        onSaveNewPartListener = listener
    }

    /**
     * After a successful save, onClick calls onItemClick with null.
     */
    interface OnSaveNewPartListener {
        fun onItemClick(item: String?)
    }

    /**
     * For each definition, the order number picks the getter and the id. For example, order 3
     * reads getValValue3 and looks up R.id.val_value_3. A non-String result becomes null through
     * the safe cast. Any exception is logged and ends the loop, so the rows added before it stay
     * in place.
     */
    private fun initFreeFields() {
        val fields: ArrayList<Field> = Helper.getFieldsForType(context, "OBJECT_PART")
        try {
            val cls = Class.forName("com.cyrebex.objects.ObjectPart")
            for (type in fields) {
                val method: Method = cls.getMethod("getValValue" + type.order)
                val value = method.invoke(objectPart) as? String
                val objectPartView: View = addObjectDetail(
                    null,
                    type.name,
                    getResId("val_value_" + type.order, R.id::class.java),
                    value,
                    type.type,
                    type.values
                )
                // Rows are appended in the order that Helper returns the definitions.
                requireView().findViewById<LinearLayout>(R.id.objectFreefields).addView(objectPartView)
            }
        } catch (e: Exception) {
            e.message?.let { Log.d("ObjPartError", it) }
        }
    }

    /**
     * Inflates one row layout that holds every kind of widget. Only the widget that matches the
     * type is shown and given the slot id, which is how addNewObjectClicked later finds it. For an
     * unknown type, the row's views stay as the layout defines them.
     */
    private fun addObjectDetail(parentView: View?, title: String?,
                                id: Int, value: String?,
                                type: String?, values: String?): View {
        val inflater: LayoutInflater = (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)!!
        // With a null root, the layout attributes on the row's root element are not applied when
        // it is inflated.
        val rowView: View = inflater.inflate(R.layout.object_freefield_edit_row, null)
        when(type) {
            "TEXT" -> {
                val tv: TextView? = rowView.findViewById(R.id.objectFreeFieldTitle)
                val et: EditText? = rowView.findViewById(R.id.objectFreeFieldEdit)

                tv!!.visibility = View.VISIBLE
                tv.text = title
                if (et != null) {
                    et.visibility = View.VISIBLE
                    et.hint = title
                    et.id = id
                }
            }
            "NUMBER" -> {
                val tv: TextView? = rowView.findViewById(R.id.objectFreeFieldTitle)
                val et: EditText? = rowView.findViewById(R.id.objectFreeFieldEditNumeric)

                tv!!.visibility = View.VISIBLE
                tv.text = title
                if (et != null) {
                    et.visibility = View.VISIBLE
                    et.hint = title
                    et.id = id
                }
            }
            "CHECKBOX" -> {
                val tv: TextView? = rowView.findViewById(R.id.objectFreefieldTitle)
                val checkbox: CheckBox? = rowView.findViewById(R.id.objectFreeFieldCheckbox)

                tv!!.visibility = View.VISIBLE
                tv.text = title
                checkbox!!.visibility = View.VISIBLE
                checkbox.id = id
                checkbox.buttonTintList = ColorStateList.valueOf(resources.getColor(R.color.outsmart_secondary))
                // The box is ticked only for the exact text "1", which matches the "1"/"0" that
                // addNewObjectClicked writes back.
                checkbox.isChecked = value == "1"
            }
            "DATE" -> {
                val tv: TextView? = rowView.findViewById(R.id.objectFreeFieldTitle)
                val dp: EditText? = rowView.findViewById(R.id.objectFreeFieldEdit)

                tv!!.visibility = View.VISIBLE
                tv.text = title
                if (dp != null) {
                    dp.visibility = View.VISIBLE
                    dp.hint = title
                    dp.id = id
                    // Turning off input and focus means a tap opens the picker instead of the
                    // keyboard.
                    dp.inputType = 0 // disable keyboard
                    dp.isFocusable = false
                }
                // The stored text is shown as it is, without being parsed as a date.
                dp!!.setText(value)
                dp.setSafeOnClickListener {
                    // The field is remembered so that the chosen date can be written into the row
                    // that opened the picker.
                    temporaryEt = dp
                    val datePickerFragmentDialog: DatePickerFragmentDialog =
                        DatePickerFragmentDialog.newInstance()
                    fragmentManager?.let { datePickerFragmentDialog.show(it, "DatePickerFragmentDialog") }
                    selectedPicker = "freefield"
                }
                dp.id = id
            }
            "DATETIME" -> {
                val tv: TextView? = rowView.findViewById(R.id.objectFreeFieldTitle)
                val dtp: EditText? = rowView.findViewById(R.id.objectFreeFieldEdit)

                tv!!.visibility = View.VISIBLE
                tv.text = title
                if (dtp != null) {
                    dtp.visibility = View.VISIBLE
                    dtp.hint = title
                    dtp.id = id
                    dtp.inputType = 0 // disable keyboard
                    dtp.isFocusable = false
                }
                dtp!!.setText(value)
                dtp.setSafeOnClickListener {
                    temporaryEt = dtp
                    // Unlike DATE, this picker also asks for a time on a 24-hour clock, starting
                    // from freeFieldTime.
                    val datePickerFragmentDialog: DatePickerFragmentDialog = DatePickerFragmentDialog.newInstance(
                        DateTimeBuilder.newInstance()
                            .withTime(true)
                            .with24Hours(true)
                            .withTheme(R.style.PickersTheme)
                            .withSelectedDate(freeFieldTime.timeInMillis)
                    )
                    fragmentManager?.let { datePickerFragmentDialog.show(it, "DatePickerFragmentDialog") }
                    selectedPicker = "freefield"
                }
                dtp.id = id
            }
            "DROPDOWN" -> {
                val tv: TextView = rowView.findViewById(R.id.objectFreeFieldTitle)
                val spinner: Spinner = rowView.findViewById(R.id.objectFreeFieldSpinner)
                var array: Array<String>? = null

                tv.visibility = View.VISIBLE //tv -> title
                tv.text = title

                if (spinner != null) {
                    spinner.visibility = View.VISIBLE
                    spinner.id = id
                }

                if (values != null) {
                    // The placeholder always sits at index 0. For example, values "Red;Blue" gives
                    // [placeholder, Red, Blue]. On save, position 0 is stored as empty.
                    array = (getString(R.string.select_option) + ";" + values).split(";").toTypedArray()
                }

                // Create an ArrayAdapter using the string array and a default spinner layout
                val adapter: ArrayAdapter<String>? = array?.let {
                    ArrayAdapter(context!!, android.R.layout.simple_list_item_1, it)
                }
                // Specify the layout to use when the list of choices appears
                adapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                // Apply the adapter to the spinner
                spinner.adapter = adapter

                // An empty stored value or null also misses every entry here. Saving without
                // touching the spinner stores an empty value.
                spinner.setSelection(array!!.toList().indexOf(value)) // To select previously selected one
            }
            "DROPDOWN_MULTIPLE" -> {
                val tv: TextView = rowView.findViewById(R.id.objectFreeFieldTitle)
                var choices: Array<String>
                var sb = StringBuilder()

                tv.visibility = View.VISIBLE //tv -> title
                tv.text = title

                val tvMultipleDropdown: TextView = rowView.findViewById(R.id.objectFreeFieldTitleDropdown)

                // Make string array of options
                if (values != null) { // If selection options are null make empty list
                    // Options may be separated by "; " or ";". Only the first form found is used,
                    // so mixing both leaves stray spaces. Non-empty text without any ";" is taken
                    // as a single option.
                    if (values.contains("; ")) {
                        // For example, "A; B; C;" splits into A, B and "C;". The cleanup below
                        // then removes the ";" left on the last entry.
                        choices = values.split("; ").toTypedArray()
                    } else if (values.contains(";")){
                        choices = values.split(";").toTypedArray()
                    } else if (values.isNotEmpty()) {
                        choices = arrayOf(values)
                    } else choices = ArrayList<String>().toTypedArray()
                } else {
                    choices = ArrayList<String>().toTypedArray()
                }
                if (choices.isNotEmpty()) {
                    // Only the last option is cleaned, because that is where a trailing separator
                    // ends up after splitting.
                    choices[choices.size - 1] = choices[choices.size - 1].replace(";", "")
                }

                var list: MutableList<String> = ArrayList()

                var valueArr = ArrayList<String>().toTypedArray()

                // Split the stored value into the selected options
                // Selected options are separated by ;, for example Option 1;Option 2;
                if (!value.isNullOrEmpty()) {
                    if (value.contains("; ")) {
                        valueArr = value.split("; ").toTypedArray()
                    } else if (value.contains(";")){
                        valueArr = value.split(";").toTypedArray()
                    } else {
                        valueArr = arrayOf(value)
                    }
                }
                if (valueArr.isNotEmpty()) {
                    valueArr[valueArr.size - 1] = valueArr[valueArr.size - 1].replace(";", "")
                }
                // Keeps the stored options that are also valid choices, in stored order. For
                // example, stored "A;X" with choices [A, B] shows just "A".
                for (s in valueArr.indices) {

                    for (i in choices.indices) {
                        if (valueArr[s] == choices[i]) {
                            list.add(valueArr[s])
                        }
                    }
                }

                for (i in list.indices) {
                    sb.append(list[i])

                    // if it is not the last element, add specified delimiter
                    if (i != list.size - 1) {
                        sb.append(";")
                    }
                }

                tvMultipleDropdown.visibility = View.VISIBLE
                // Only fill in the selection when the view is still empty
                if (tvMultipleDropdown.text.isNullOrEmpty()) {
                    tvMultipleDropdown.text = sb
                }

                // The TextView takes the slot id so that saving can read its ";"-joined text.
                tvMultipleDropdown.id = id

                // Holds one flag per choice. The multi-choice dialog writes the ticks straight
                // into this array, which is why OK reads it and Cancel restores it.
                val selectItems = BooleanArray(choices.size)

                if (valueArr.isNotEmpty()) {
                    for (i in choices.indices) {
                        // The break keeps a choice marked true once any stored option matches it.
                        // A choice ends up true only if it appears in the stored value.
                        for (s in valueArr.indices) {
                            if (choices[i] == valueArr[s]) {
                                selectItems[i] = true
                                break
                            } else
                                selectItems[i] = false
                        }
                    }
                }

                // This list lives across openings of the dialog. The OK handler rebuilds it from
                // selectItems, so the result does not depend on the click-by-click updates.
                val selectedOptionList = ArrayList<Int>()
                tvMultipleDropdown.setSafeOnClickListener {
                    // Takes a snapshot so that Cancel can undo the ticks the dialog wrote into
                    // selectItems.
                    val checkedBefore = selectItems.copyOf()
                    val builder = context?.let { AlertDialog.Builder(it) }
                    builder?.setTitle(getString(R.string.select_option))
                    // Because the dialog cannot be cancelled, it closes only through OK or Cancel,
                    // so the snapshot is always either kept or restored.
                    builder?.setCancelable(false)?.setMultiChoiceItems(choices, selectItems) { dialogInterface, which, isChecked ->
                        if (isChecked) {
                            // If the user checked the item, add it to the selected items
                            selectedOptionList.add(which)
                            selectedOptionList.sort()
                        } else {
                            // Else, if the item is already in the array, remove it
                            selectedOptionList.remove(which)
                        }

                    }?.setPositiveButton("OK") { dialogInterface, which ->
                        // reset list in case the "OK" button clicked more than once
                        selectedOptionList.clear()

                        // Gathering indexes from selectItems and sorting them keeps the output in
                        // choice order, not click order. For example, with choices [A, B, C],
                        // ticking C and then A gives "A;C".
                        for (j in selectItems.indices) {
                            if (selectItems[j]) {
                                selectedOptionList.add(j)
                            }
                        }

                        selectedOptionList.sort()

                        sb = StringBuilder()

                        for (i in selectedOptionList.indices) {
                            sb.append(choices[selectedOptionList[i]])

                            // if it is not the last element, add specified delimiter
                            if (i != selectedOptionList.size - 1) {
                                sb.append(";")
                            }
                        }

                        if (sb.toString() == "") {
                            tvMultipleDropdown.text = ""
                        } else {
                            tvMultipleDropdown.text = sb.toString()
                        }
                        // The change flag is set on OK even when the selection is unchanged.
                        // Cancel leaves both the flag and the text alone, and restores selectItems
                        // to the ticks held when the dialog opened.
                        Helper.setChanged(context, "1")
                        dialogInterface.dismiss()
                    }?.setNegativeButton("Cancel") { dialogInterface, which ->
                        checkedBefore.copyInto(selectItems)
                        dialogInterface.dismiss()
                    }
                    val positiveDialog = builder?.create()
                    positiveDialog?.show()
                }
            }
        }
        return rowView
    }

    /**
     * Reads the static int field with the given name from the R.id class through reflection. An
     * unknown name prints the stack trace and returns -1. That -1 then becomes the row widget's id
     * and is used in the lookups on save.
     */
    fun getResId(resName: String?, c: Class<*>): Int {
        return try {
            val idField = c.getDeclaredField(resName!!)
            // The id fields are static, so the object passed to getInt is ignored.
            idField.getInt(idField)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            -1
        }
    }

    /**
     * The part code field opens the material search on a tap instead of being typed into.
     */
    private fun initOnClickListeners() {
        val closeBtn = requireView().findViewById<ImageView>(R.id.closeBtn)
        closeBtn.setSafeOnClickListener { dismiss() }

        // search material
        val materialSearchLayout = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectPartCode)
        materialSearchLayout.setSafeOnClickListener { showMaterialSearch() }
    }

    /**
     * Starts MaterialSearchDialog as an activity with request code 3. The function always returns
     * true.
     */
    private fun showMaterialSearch(): Boolean {
        val intent = Intent(context, MaterialSearchDialog::class.java)
        startActivityForResult(intent, 3)
        return true
    }

    /**
     * Returns true only when there is an active network and it reports itself as connected.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Only the part code is required. An empty code puts the error text on that field and returns
     * false.
     */
    fun checkRequiredFields(): Boolean {
        var check = true

        val objectpartcode = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectPartCode)

        if(objectpartcode!!.text.toString().isEmpty()) {
            requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectPartCode).error = "Onderdeel verplicht"
            check = false
        }
        return check
    }

    /**
     * The fixed free-field inputs are copied first. The reflection loop then overwrites each slot
     * that has a definition, so for those slots the value from the generated row wins.
     */
    private fun addNewObjectClicked() {

        if (checkRequiredFields()) {
            objectPart.oprObjCode = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectCode).text.toString()
            objectPart.oprPrtCode = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectPartCode).text.toString()
            objectPart.oprSerialNumber = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectPartSerial).text.toString()
            objectPart.oprAmount = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectPartAmount).text.toString()
            if (installationDateChange != "") {objectPart.oprTimestampInstallation = installationDateChange}
            objectPart.oprWarrantyMonths = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectPartWarrantyMonths).text.toString()
            if (warrantyDateChange != "") {objectPart.oprTimestampWarrantyExpires = warrantyDateChange}
            // The create and mutate timestamps are taken from two separate clock reads, each
            // formatted with the pattern above.
            objectPart.oprTimestampCreate = originalDateFormatWithTime.format(Calendar.getInstance().time)
            objectPart.oprTimestampMutate = originalDateFormatWithTime.format(Calendar.getInstance().time)
            objectPart.valValue1 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField1).text.toString()
            objectPart.valValue2 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField2).text.toString()
            objectPart.valValue3 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField3).text.toString()
            // The fixed fields for slots 4 to 9 read EditFreeField4 to 9.
            objectPart.valValue4 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField4).text.toString()
            objectPart.valValue5 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField5).text.toString()
            objectPart.valValue6 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField6).text.toString()
            objectPart.valValue7 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField7).text.toString()
            objectPart.valValue8 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField8).text.toString()
            objectPart.valValue9 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField9).text.toString()
            objectPart.valValue10 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField10).text.toString()
            objectPart.valValue11 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField11).text.toString()
            objectPart.valValue12 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField12).text.toString()
            objectPart.valValue13 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField13).text.toString()
            objectPart.valValue14 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField14).text.toString()
            objectPart.valValue15 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField15).text.toString()
            objectPart.valValue16 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField16).text.toString()
            objectPart.valValue17 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField17).text.toString()
            objectPart.valValue18 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField18).text.toString()
            objectPart.valValue19 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField19).text.toString()
            objectPart.valValue20 = requireView().findViewById<ClearableEditText>(R.id.clientDetailsObjectEditFreeField20).text.toString()

            val fields: ArrayList<Field> = Helper.getFieldsForType(context, "OBJECT_PART")
            try {
                val cls = Class.forName("com.cyrebex.objects.ObjectPart")
                for (type in fields) {
                    // The setter is looked up with a single String parameter to match the values
                    // written below.
                    val method: Method = cls.getDeclaredMethod("setValValue" + type.order, String::class.java)
                    when(type.type) {
                        "DROPDOWN" -> {
                            val spinner: Spinner? = view?.findViewById(getResId("val_value_" + type.order, R.id::class.java))
                            // Position 0 is the placeholder, so it saves as empty. With no
                            // selection the position is -1, which also saves as empty.
                            method.invoke(objectPart, if (spinner != null && spinner.selectedItemPosition <= 0) "" else spinner?.selectedItem.toString())
                        }
                        "DROPDOWN_MULTIPLE" -> {
                            val tv: TextView? = view?.findViewById(getResId("val_value_" + type.order, R.id::class.java))
                            // This saves the ";"-joined selection shown in the row's text.
                            method.invoke(objectPart, tv?.text.toString())
                        }
                        "CHECKBOX" -> {
                            val checkbox: CheckBox? = view?.findViewById(getResId("val_value_" + type.order, R.id::class.java))
                            if (checkbox != null) {
                                // If no checkbox is found, the slot keeps the value copied from
                                // the fixed field.
                                method.invoke(objectPart, if (checkbox.isChecked) "1" else "0")
                            }
                        }
                        else -> {
                            // TEXT, NUMBER, DATE and DATETIME rows are all read as plain EditText
                            // text.
                            val et: EditText? = view?.findViewById(getResId("val_value_" + type.order, R.id::class.java))
                            method.invoke(objectPart, et?.text.toString())
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception ends the loop. The part is still sent with the slots set before the
                // failure.
                e.message?.let { Log.e("ERROR", it) }
            }

            // The part is handed over together with this fragment, three false flags and whichever
            // material was selected.
            SendObjectPart(context, this, false, false, false, selectedMaterial).execute(objectPart)
        }
    }

    /**
     * onClick checks first so that the listener call and the dismiss below are skipped when the
     * part code is empty.
     */
    override fun onClick(v: View?) {
        if (!checkRequiredFields()) return
        addNewObjectClicked()
        // The listener is notified and the sheet is dismissed only when the required-field check
        // passed, so an empty part code keeps the sheet open.
        onSaveNewPartListener?.onItemClick(null)
        dismiss()
    }
}
