/*
 * Closes the dialog on click, leaving the selection and action mode untouched.
 */
package com.cyrebex.fragments

import android.content.DialogInterface

class InitAgendaDismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }
}
