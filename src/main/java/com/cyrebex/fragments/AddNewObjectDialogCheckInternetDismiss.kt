/*
 * Function object that dismisses whichever dialog it is handed, used as an OK button handler.
 */
package com.cyrebex.fragments

import android.content.DialogInterface

internal object AddNewObjectDialogCheckInternetDismiss : (DialogInterface) -> Unit {
	override fun invoke(it: DialogInterface) {
		it.dismiss()
	}
}
