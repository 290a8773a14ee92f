package com.cyrebex.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.cyrebex.R
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeOnClickListener

class ObjectDetailsEdit : Fragment(), DatePickerCallback, TimePickerCallback, MultiPaneActivity.OnBackPressedListener {

    @SuppressLint("CutPasteId", "SetTextI18n")
    private fun addFreefieldDetail(title: String?, id: Int, value: String?, type: String?, values: String?): View?
    {
        //**Layout inflation of a row in the freefield listview**/
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The row is inflated without a parent. Each type below makes only its own control visible
        // within the shared row layout.
        val freefieldRow: View = inflater.inflate(R.layout.object_freefield_row, null)
        val freefieldTitle: TextView
        val freefieldEditText: EditText
        var optionArray: Array<String> = arrayOf()
        var selectedValueArray: Array<String> = arrayOf()
        //** Where the inputs (edittexts, checboxes etc...) are set to each listview row (according to their type)**/
        when (type) {
            "TEXT" -> {
                freefieldTitle = freefieldRow.findViewById(R.id.objectFreefieldTitle)
                freefieldEditText = freefieldRow.findViewById(R.id.objectFreefieldEdit)
                freefieldEditText.visibility = View.VISIBLE
                freefieldEditText.hint = title
                freefieldEditText.setText(value)
                freefieldTitle.text = title
                // The input takes the freefield id in place of its layout id. After this, the
                // row's control is found by the freefield id, not by the R.id name.
                freefieldEditText.id = id
            }
            "CHECKBOX" -> {
                freefieldTitle = freefieldRow.findViewById(R.id.objectFreefieldTitle)
                val freefieldCheckbox: CheckBox = freefieldRow.findViewById(R.id.objectFreeFieldCheckbox)
                freefieldTitle.visibility = View.VISIBLE
                freefieldTitle.text = title
                freefieldCheckbox.visibility = View.VISIBLE
                // As with the other types, the control's id becomes the freefield id so its value
                // can be looked up per field.
                freefieldCheckbox.id = id
                freefieldCheckbox.buttonTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.outsmart_secondary))
                // The stored value "1" means checked. Any other value, including null, leaves the
                // box unchecked.
                freefieldCheckbox.isChecked = value == "1"
            }
            "DROPDOWN" -> {
                freefieldTitle = freefieldRow.findViewById(R.id.objectFreefieldTitle)
                // The prompt is placed in front of the options so that index 0 is the placeholder.
                // For example, values "x;y" give the prompt, then "x", then "y".
                val addNewOption = getString(R.string.select_option) + ";"
                val newValues = addNewOption + values!!
                optionArray = newValues.split(";").toTypedArray()
                val freefieldSpinner: Spinner = freefieldRow.findViewById(R.id.objectFreefieldSpinner)
                freefieldSpinner.visibility = View.VISIBLE
                freefieldTitle.text = title
                val adapter = ArrayAdapter(requireContext(), R.layout.spinner_item_right, optionArray)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                freefieldSpinner.adapter = adapter
                val list: List<String> = optionArray.toList()
                // An empty value selects the placeholder at index 0.
                if (value != "") {
                    freefieldSpinner.setSelection(list.indexOf(value))
                }
                else
                    freefieldSpinner.setSelection(0)
                freefieldSpinner.id = id
            }
            "DROPDOWN_MULTIPLE" -> {
                freefieldTitle = freefieldRow.findViewById(R.id.objectFreefieldTitle)
                freefieldTitle.visibility = View.VISIBLE
                freefieldTitle.text = title
                val freefieldMultipleDropdown: TextView = freefieldRow.findViewById(R.id.objectFreeFieldTitleDropdown)

                //If there are multiple values then create an array from the string
                if (values != null) {
                    // The "; " separator is tried before ";" so that "a; b; c" gives "a", "b", "c"
                    // without leading spaces. Plain ";" is used only when no "; " occurs, and a
                    // string with neither separator leaves the options empty.
                    if(values.contains("; ")){
                        optionArray = values.split("; ").toTypedArray()
                    } else if(values.contains(";")){
                        optionArray = values.split(";").toTypedArray()
                    }
                }

                //remove Forbidden symbol
                if (optionArray.isNotEmpty()) {
                    // Only the last element can still hold a trailing ";". For example, "a; b;"
                    // splits on "; " into "a" and "b;", and this turns the last one into "b".
                    optionArray[optionArray.lastIndex] = optionArray[optionArray.lastIndex].replace(";", "")
                }

                // A single selected value with no separator becomes a one-element array, so it can
                // still be matched against the options.
                if(!value.isNullOrEmpty()){
                    //If there are multiple values then create an array from the string
                    if(value.contains("; ")){
                        selectedValueArray = value.split("; ").toTypedArray()
                    } else if(value.contains(";")){
                        selectedValueArray = value.split(";").toTypedArray()
                    } else{
                        selectedValueArray = arrayOf(value)
                    }
                }

                //remove Forbidden symbol
                if (selectedValueArray.isNotEmpty()) {
                    selectedValueArray[selectedValueArray.lastIndex] = selectedValueArray[selectedValueArray.lastIndex].replace(";", "")
                }

                // Only selected values that also appear among the options are kept for the
                // prefilled text, so stale values are dropped from the display.
                val abovePrefillValue = mutableListOf<String>()
                for (p in selectedValueArray){
                    for (ao in optionArray){
                        if (p == ao){
                            abovePrefillValue.add(p)
                        }
                    }
                }
                val prefillvalue = abovePrefillValue.joinToString(";")
                freefieldMultipleDropdown.visibility = View.VISIBLE
                if (freefieldMultipleDropdown.text.isNullOrEmpty()){
                    freefieldMultipleDropdown.text = prefillvalue
                }
                freefieldMultipleDropdown.id = id

                // The checked flags line up with optionArray by index. The dialog receives this
                // same array, so ticks made before OK stay in it and show again the next time the
                // dialog opens.
                val selectedOption = BooleanArray(optionArray.size)
                // This list starts empty and is rebuilt from selectedOption when OK is pressed.
                // Edits made in the click callback are therefore temporary and do not decide the
                // result.
                val selectedOptionList = ArrayList<Int>()
                if(selectedValueArray.isNotEmpty()) {
                    for(i in optionArray.indices){
                        for (j in selectedValueArray.indices){
                            if (optionArray[i] == selectedValueArray[j])
                            {
                                selectedOption[i] = true
                                break
                            } else
                                selectedOption[i] = false
                        }
                    }
                }

                freefieldMultipleDropdown.setSafeOnClickListener {
                    val builder = context?.let { it1 -> AlertDialog.Builder(it1) }
                    builder?.setTitle(getString(R.string.select_option))
                    builder?.setCancelable(false)
                            ?.setMultiChoiceItems(optionArray, selectedOption)
                            { dialog, which, isChecked ->
                                if (isChecked) {
                                    selectedOptionList.add(which)
                                    selectedOptionList.sort()
                                } else {
                                    selectedOptionList.remove(which)
                                }
                            }
                            ?.setPositiveButton("OK") { dialog, _ ->
                                selectedOptionList.clear()
                                // The result comes from the checked flags in option order. With
                                // options "a", "b", "c" and "c" then "a" ticked, the text becomes
                                // "a;c".
                                selectedOptionList.addAll(selectedOption.withIndex()
                                        .filter { it.value }
                                        .map { it.index })
                                selectedOptionList.sort()
                                val selectedText = selectedOptionList.joinToString(separator = ";") { optionArray[it] }
                                freefieldMultipleDropdown.text = selectedText
                                // Only confirming with OK marks the form as changed. Cancel closes
                                // the dialog and changes nothing.
                                Helper.setChanged(context,"1")
                                dialog.dismiss()
                            }
                            ?.setNegativeButton("Cancel") { dialog, _ ->
                                dialog.dismiss()
                            }

                    val dialog = builder?.create()
                    dialog?.show()
                }
            }
            "NUMBER" -> {
                freefieldTitle = freefieldRow.findViewById(R.id.objectFreefieldTitle)
                // Number fields use a separate numeric EditText from the layout instead of the
                // text one.
                freefieldEditText = freefieldRow.findViewById(R.id.objectFreefieldEditNumeric)
                freefieldEditText.visibility = View.VISIBLE
                freefieldEditText.hint = title
                freefieldEditText.setText(value)
                freefieldTitle.text = title
                freefieldEditText.id = id
            }
            "DATETIME" -> {
                freefieldTitle = freefieldRow.findViewById(R.id.objectFreefieldTitle)
                freefieldEditText = freefieldRow.findViewById(R.id.objectFreefieldEdit)
                freefieldEditText.visibility = View.VISIBLE
                // An existing value is shown as text. The title becomes the hint only when the
                // value is empty.
                if (value != "") {
                    freefieldEditText.setText(value)
                }
                else
                    freefieldEditText.hint = title
                    // This line is outside the else, so the title label is set whether or not a
                    // value exists.
                    freefieldTitle.text = title
                // With no input type and no focus, the keyboard never opens. The click listener
                // opens the picker, which is the only way to enter the value.
                freefieldEditText.inputType = InputType.TYPE_NULL
                freefieldEditText.isFocusable = false
                freefieldEditText.setOnClickListener {
                    openDateTimePicker(freefieldEditText, it)
                }
                freefieldEditText.id = id
            }
            "DATE" -> {
                freefieldTitle = freefieldRow.findViewById(R.id.objectFreefieldTitle)
                freefieldEditText = freefieldRow.findViewById(R.id.objectFreefieldEdit)
                freefieldEditText.visibility = View.VISIBLE
                if (value != "") {
                    freefieldEditText.setText(value)
                }
                else
                    freefieldEditText.hint = title
                freefieldTitle.text = title
                // Same as the date-time field: typing is blocked and the date picker supplies the
                // value.
                freefieldEditText.inputType = InputType.TYPE_NULL
                freefieldEditText.isFocusable = false
                freefieldEditText.setOnClickListener {
                    openDatePicker(freefieldEditText, it)
                }
                freefieldEditText.id = id
            }
        }
        return freefieldRow
    }
}
