/*
 * A reusable dialog callback that dismisses whatever dialog it is given.
 */
package com.cyrebex.fragments

import android.content.DialogInterface

internal object DismissDialog : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
