/*
 * Dialog callback that only dismisses the dialog it is given.
 */
package com.cyrebex.fragments

import android.content.DialogInterface

internal object SaveMaterialDismiss : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        it.dismiss()
    }
}
