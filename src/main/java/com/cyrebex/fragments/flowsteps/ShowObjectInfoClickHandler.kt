/*
 * Shows a chosen object's details when its dialog button is pressed, in a new ObjectFragment under
 * the step fragment's child fragment manager.
 */
package com.cyrebex.fragments.flowsteps

import android.content.DialogInterface

import com.cyrebex.fragments.ObjectFragment
import com.cyrebex.objects.WorkorderObject

/**
 * Handles showing object info
 */
internal class ShowObjectInfoClickHandler(
    private val workorderObject: WorkorderObject,
    private val stepFragment: FormStepFragment
) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        ObjectFragment(null).apply {
            // The labelled this takes the handler's object, not a member of the ObjectFragment
            // being built.
            setWorkorderObject(this@ShowObjectInfoClickHandler.workorderObject)
        }.show(stepFragment.childFragmentManager, "ObjectFragment")
    }
}
