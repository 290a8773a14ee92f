/*
 * Fills the alert builder shown when an object is still to be chosen: the positive button picks
 * one from the catalog and the negative one scans a barcode.
 */
package com.cyrebex.fragments.flowsteps

import android.content.DialogInterface

import com.cyrebex.R

import org.jetbrains.anko.AlertBuilder

/**
 * Configures dialog for object selection
 */
internal class SelectObjectDialogConfigurator(
    private val stepFragment: FormStepFragment
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(alertBuilder: AlertBuilder<out DialogInterface>) {
        alertBuilder.positiveButton(
            stepFragment.getString(R.string.object_from_catalog),
            SelectFromCatalogClickHandler(stepFragment)
        )
        // Both handlers ignore the dialog itself and call back into the fragment.
        alertBuilder.negativeButton(
            stepFragment.getString(R.string.scan_barcode),
            SelectFromBarcodeClickHandler(stepFragment)
        )
    }
}
