/*
 * Barcode option of the object-selection dialog; a press simply hands over to the fragment's
 * fromBarcode().
 */
package com.cyrebex.fragments.flowsteps

import android.content.DialogInterface

/**
 * Handles selection of object from barcode
 */
internal class SelectFromBarcodeClickHandler(
    private val stepFragment: FormStepFragment
) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        stepFragment.fromBarcode()
    }
}
