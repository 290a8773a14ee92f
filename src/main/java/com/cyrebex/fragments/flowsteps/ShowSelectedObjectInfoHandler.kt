/*
 * Shows the selected object's details on a dialog button press, in a new ObjectFragment under the
 * step fragment's child fragment manager.
 */
package com.cyrebex.fragments.flowsteps

import android.content.DialogInterface

import com.cyrebex.fragments.ObjectFragment
import com.cyrebex.objects.WorkorderObject

/**
 * Handles showing selected object info
 */
internal class ShowSelectedObjectInfoHandler(
    private val selectedObject: WorkorderObject,
    private val stepFragment: FormStepFragment
) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        ObjectFragment(null).apply {
            // The labelled this takes the handler's selectedObject, not a member of the
            // ObjectFragment being built.
            setWorkorderObject(this@ShowSelectedObjectInfoHandler.selectedObject)
        }.show(stepFragment.childFragmentManager, "ObjectFragment")
    }
}
