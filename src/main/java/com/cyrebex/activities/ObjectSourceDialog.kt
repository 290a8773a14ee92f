/*
 * Fills in an alert that asks where an object comes from. The positive button leads to the
 * activity's catalog path and the negative button to barcode scanning.
 */
package com.cyrebex.activities

import android.content.DialogInterface
import com.cyrebex.R
import org.jetbrains.anko.AlertBuilder

private class ObjectSourceDialog(val activity: ShowFormActivity) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.positiveButton(activity.getString(R.string.object_from_catalog)) {
            activity.fromTheCatalog()
        }
        alert.negativeButton(activity.getString(R.string.scan_barcode)) {
            activity.fromBarcode()
        }
    }

}
