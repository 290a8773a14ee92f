/*
 * Undoes an object choice from a dialog button: the form's object code is emptied and the tagged
 * object button is reset to offer selection again.
 */
package com.cyrebex.fragments.flowsteps

import android.content.DialogInterface
import android.widget.Button
import android.widget.LinearLayout

import com.cyrebex.R

/**
 * Handles clearing object selection
 */
internal class ClearObjectSelectionHandler(
    private val stepFragment: FormStepFragment
) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        stepFragment.selectedForm?.obj_code = ""
        stepFragment.requireView().findViewById<LinearLayout>(R.id.extraElementenContainer)
            .findViewWithTag<Button>("formObjectButton").text = stepFragment.getString(R.string.obj_select)
        // The new listener makes the next tap start a fresh object selection.
        stepFragment.requireView().findViewById<LinearLayout>(R.id.extraElementenContainer)
            .findViewWithTag<Button>("formObjectButton").setOnClickListener(stepFragment.SelectObjectOnClickListener())
    }
}
