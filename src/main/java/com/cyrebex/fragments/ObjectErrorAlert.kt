/*
 * Sets up an alert builder with a fixed Dutch no-objects title and a yes button that only
 * dismisses the dialog.
 */
package com.cyrebex.fragments

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal object ObjectErrorAlert : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(it: AlertBuilder<out DialogInterface>) {
        it.title = "Geen objecten gevonden"
        it.positiveButton(android.R.string.yes, ObjectErrorDismiss)
    }
}
