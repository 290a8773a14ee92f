/*
 * Dialog callback that starts a DeleteHour task with the activity and its editTimeSheetHour. It
 * does not dismiss the dialog itself.
 */
package com.cyrebex.activities

import android.content.DialogInterface
import com.cyrebex.asynctasks.DeleteHour

internal class DeleteTimesheetHourConfirm(private val activity: EditTimesheetHourActivity) : ((DialogInterface) -> Unit) {
    override fun invoke(it: DialogInterface) {
        DeleteHour(activity, activity.editTimeSheetHour).execute()
    }
}
