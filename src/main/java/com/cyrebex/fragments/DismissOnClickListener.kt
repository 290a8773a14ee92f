/*
 * Closes the dialog it is attached to and does nothing else.
 */
package com.cyrebex.fragments

import android.content.DialogInterface

/**
 * Just dismisses the dialog
 */
class DismissOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }
}
