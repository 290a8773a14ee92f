/*
 * Implements TextWatcher with empty bodies for all three callbacks, so text edits in a field using
 * it trigger no reaction from this listener.
 */
package com.cyrebex.activities

import android.text.Editable
import android.text.TextWatcher

class CustomerChangeTextWatcher internal constructor() : TextWatcher {
    override fun afterTextChanged(arg0: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }
}
