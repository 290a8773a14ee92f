/*
 * Recolours the negative and positive buttons of an alert dialog with the secondary colour,
 * resolving the colour through the history fragment's context.
 */
package com.cyrebex.fragments

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.cyrebex.R

class NavigateDialogShowListener(
    private val alertDialog: AlertDialog,
    private val geschiedenisView: GeschiedenisView
) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        // This runs once the dialog is shown, when its buttons exist; the fragment's context must
        // still be attached, or the !! throws.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(
                ContextCompat.getColor(
                    geschiedenisView.context!!,
                    R.color.outsmart_secondary
                )
            )

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(
                ContextCompat.getColor(
                    geschiedenisView.context!!,
                    R.color.outsmart_secondary
                )
            )
    }
}
