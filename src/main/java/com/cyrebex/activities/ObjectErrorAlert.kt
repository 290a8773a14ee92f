/*
 * Configures an Anko alert builder with a fixed title and one positive button using the platform
 * yes string. That button dismisses the dialog through ObjectErrorDismiss.
 */
package com.cyrebex.activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal object ObjectErrorAlert : ((AlertBuilder<DialogInterface>) -> Unit) {
    override fun invoke(alertBuilder: AlertBuilder<DialogInterface>) {
        alertBuilder.setTitle("Geen objecten gevonden")
        alertBuilder.positiveButton(android.R.string.yes, ObjectErrorDismiss)
    }
}
