/*
 * Fills an alert builder for an object already on the form: the positive button shows the given
 * object's details, and the negative one clears the object code through DeleteObjectClickHandler.
 */
package com.cyrebex.fragments.flowsteps

import android.content.DialogInterface

import com.cyrebex.R
import com.cyrebex.objects.WorkorderObject

import org.jetbrains.anko.AlertBuilder

/**
 * Configures action dialog for object rows
 */
internal class ObjectActionDialogConfigurator(
    private val stepFragment: FormStepFragment,
    private val workorderObject: WorkorderObject
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<out DialogInterface>) {
        alertBuilder.positiveButton(
            stepFragment.getString(R.string.show_object_info),
            ShowObjectInfoClickHandler(workorderObject, stepFragment)
        )
        // This path resets the fragment's objectButton field rather than looking up a tagged view.
        alertBuilder.negativeButton(
            stepFragment.getString(R.string.delete_object),
            DeleteObjectClickHandler(stepFragment)
        )
    }
}
