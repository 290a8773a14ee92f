/*
 * Sets the cancelled flag first, then triggers the activity's back press; with no attached
 * activity only the flag changes.
 */
package com.cyrebex.fragments

import android.content.DialogInterface

internal class SaveMaterialCancel(private val materialDetailsEdit: MaterialDetailsEdit) :
    (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        materialDetailsEdit.isCancelled = true
        materialDetailsEdit.activity?.onBackPressed()
    }
}
