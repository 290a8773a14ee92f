/*
 * Fills the alert builder for an object selected on the form: the positive button shows
 * selectedObject's details and the negative one clears the choice.
 */
package com.cyrebex.fragments.flowsteps

import android.content.DialogInterface

import com.cyrebex.R
import com.cyrebex.objects.WorkorderObject

import org.jetbrains.anko.AlertBuilder

/**
 * Configures dialog for already selected object
 */
internal class SelectedObjectDialogConfigurator(
    private val stepFragment: FormStepFragment,
    private val selectedObject: WorkorderObject
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<out DialogInterface>) {
        alertBuilder.positiveButton(
            stepFragment.getString(R.string.show_object_info),
            ShowSelectedObjectInfoHandler(selectedObject, stepFragment)
        )
        // ClearObjectSelectionHandler finds the object button by its tag inside the extra-elements
        // container, so the button must carry that tag.
        alertBuilder.negativeButton(
            stepFragment.getString(R.string.delete_object),
            ClearObjectSelectionHandler(stepFragment)
        )
    }
}
