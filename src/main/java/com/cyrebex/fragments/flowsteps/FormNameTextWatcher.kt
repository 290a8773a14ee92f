package com.cyrebex.fragments.flowsteps

import android.text.Editable
import android.text.TextWatcher

import com.cyrebex.custom.CustomForm

/**
 * The before and after callbacks are empty on purpose, because only the finished text per change
 * is needed.
 */
class FormNameTextWatcher(private val form: CustomForm?) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * If name is entered in the text field put it in the form
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Every keystroke overwrites the whole name with the field's full current text, and while
        // the form is null the edits are dropped.
        form?.name = s.toString()
    }

    override fun afterTextChanged(s: Editable) {}
}
