/*
 * Dialog callback that only dismisses the dialog it receives.
 */
package com.cyrebex.activities

import android.content.DialogInterface

internal object DeleteTimesheetHourCancel : ((DialogInterface) -> Unit) {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
