package com.cyrebex.fragments.flowsteps

import android.content.DialogInterface

import com.cyrebex.R

/**
 * Handles deleting object assignment
 */
internal class DeleteObjectClickHandler(
    private val stepFragment: FormStepFragment
) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        // An empty code stands for no object being assigned. The label and the click listener are
        // reset with it, so the button opens selection again.
        stepFragment.selectedForm?.obj_code = ""
        stepFragment.objectButton?.text = stepFragment.getString(R.string.obj_select)

        // Click for selecting an object to fill in the object code
        stepFragment.objectButton?.setOnClickListener(stepFragment.SelectObjectOnClickListener())
    }
}
