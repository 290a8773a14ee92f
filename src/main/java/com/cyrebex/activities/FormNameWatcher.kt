/*
 * Copies the edit field into the form's name as the user types.
 */
package com.cyrebex.activities

import android.text.Editable
import android.text.TextWatcher
import com.cyrebex.custom.CustomForm

class FormNameWatcher(private val selectedForm: CustomForm) : TextWatcher {
    override fun afterTextChanged(s: Editable) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Runs on every change, so the name always holds the field's whole current text.
        selectedForm.name = s.toString()
    }

}
