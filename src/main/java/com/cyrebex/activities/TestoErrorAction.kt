/*
 * Runs on the activity when Testo data could not be received. It closes the progress dialog and
 * then shows an alert.
 */
package com.cyrebex.activities

import android.app.ProgressDialog
import com.cyrebex.R
import org.jetbrains.anko.alert

private class TestoErrorAction(val progress: ProgressDialog, val activity: ShowFormActivity) : (ShowFormActivity) -> Unit {
    override fun invoke(target: ShowFormActivity) {
        progress.dismiss()
        activity.alert(activity.getString(R.string.testo_data_cannot_received)) {
            // The yes button has an empty handler, so pressing it only closes the alert.
            positiveButton(android.R.string.yes) {}
        }.show()
    }

}
