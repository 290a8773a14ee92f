/*
 * Dialog callback that ignores the dialog and asks the given EditTimesheetHourActivity to show its
 * customer list dialog.
 */
package com.cyrebex.activities

import android.content.DialogInterface

internal class ObjectErrorCustomerList(private val activity: EditTimesheetHourActivity) : ((DialogInterface) -> Unit) {
    override fun invoke(it: DialogInterface) {
        activity.showCustomerListDialog()
    }
}
