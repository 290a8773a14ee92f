/*
 * Anko alert-builder callback that adds a single OK button, whose click dismisses the dialog
 * through AddNewObjectDialogCheckInternetDismiss.
 */
package com.cyrebex.fragments

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal object AddNewObjectDialogCheckInternetAlert : (AlertBuilder<out DialogInterface>) -> Unit {
	override fun invoke(alert: AlertBuilder<out DialogInterface>) {
		alert.positiveButton(android.R.string.ok, AddNewObjectDialogCheckInternetDismiss)
	}
}
