/*
 * Closes the dialog on click without touching the selection or the action mode.
 */
package com.cyrebex.fragments

import android.content.DialogInterface

class OnCreateViewDismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }
}
