/*
 * When the stock warning is confirmed, sets the shared stockValid flag and the activity's
 * stockMessageShowed flag, then calls onAddMaterialClicked again.
 */
package com.cyrebex.activities

import android.content.DialogInterface

import kotlin.jvm.internal.Ref

class AddMaterialsStockConfirmAction(
    private val stockValid: Ref.BooleanRef,
    private val activity: AddMaterialsActivity
) : (DialogInterface) -> Unit {
    override fun invoke(_it: DialogInterface) {
        // Both flags are set before onAddMaterialClicked runs, so that call already sees them as
        // true.
        stockValid.element = true
        activity.stockMessageShowed = true
        activity.onAddMaterialClicked()
    }
}
