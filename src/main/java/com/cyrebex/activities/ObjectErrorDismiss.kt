/*
 * Dialog callback that only dismisses the dialog it receives, used by ObjectErrorAlert's button.
 */
package com.cyrebex.activities

import android.content.DialogInterface

internal object ObjectErrorDismiss : ((DialogInterface) -> Unit) {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
