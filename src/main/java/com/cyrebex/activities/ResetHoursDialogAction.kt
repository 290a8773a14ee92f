/*
 * Dialog callback that closes the dialog, sets the activity's three Calendar fields to the current
 * time, refreshes its hours adapter, clears its layer fields, hides the keyboard and finishes the
 * activity.
 */
package com.cyrebex.activities

import android.content.DialogInterface

import com.cyrebex.custom.KeyboardUtils

import java.util.Calendar

class ResetHoursDialogAction(private val activity: AddHoursActivity) : (DialogInterface) -> Unit {
    override fun invoke(_dialog: DialogInterface) {
        _dialog.dismiss()
        activity.vanafcal = Calendar.getInstance()
        activity.starttijd = Calendar.getInstance()
        activity.eindtijd = Calendar.getInstance()
        // The !! throws if uren_adapter is null, so the activity must have created its adapter
        // before this dialog is confirmed.
        activity.uren_adapter!!.notifyDataSetChanged()
        activity.resetLayerFields()
        KeyboardUtils.hideKeyboard(activity)
        activity.finish()
    }
}
