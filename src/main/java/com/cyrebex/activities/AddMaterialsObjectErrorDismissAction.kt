/*
 * Dialog button callback that only dismisses the dialog it is given.
 */
package com.cyrebex.activities

import android.content.DialogInterface

object AddMaterialsObjectErrorDismissAction : (DialogInterface) -> Unit {
    override fun invoke(_dialog: DialogInterface) {
        _dialog.dismiss()
    }
}
