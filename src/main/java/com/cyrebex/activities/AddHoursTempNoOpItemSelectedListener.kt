/*
 * Spinner selection listener that ignores both the selection and the no-selection event, so
 * attaching it adds no behaviour.
 */
package com.cyrebex.activities

import android.view.View
import android.widget.AdapterView

class AddHoursTempNoOpItemSelectedListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
