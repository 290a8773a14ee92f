/*
 * Configures an Anko alert with a fixed Dutch title and one positive button, whose click closes
 * the dialog through AddMaterialsObjectErrorDismissAction.
 */
package com.cyrebex.activities

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

object AddMaterialsObjectErrorAlertAction : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(it: AlertBuilder<out DialogInterface>) {
        it.apply {
            title = "Geen objecten gevonden"
            positiveButton(android.R.string.yes, AddMaterialsObjectErrorDismissAction)
        }
    }
}
