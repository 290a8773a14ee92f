/*
 * Dialog callback that only dismisses the dialog it receives.
 */
package com.cyrebex.fragments

import android.content.DialogInterface

internal object ObjectErrorDismiss : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        it.dismiss()
    }
}
