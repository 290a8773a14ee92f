/*
 * Catalog option of the object-selection dialog; a press simply hands over to the fragment's
 * fromTheCatalog().
 */
package com.cyrebex.fragments.flowsteps

import android.content.DialogInterface

/**
 * Handles selection of object from catalog
 */
internal class SelectFromCatalogClickHandler(
    private val stepFragment: FormStepFragment
) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        stepFragment.fromTheCatalog()
    }
}
