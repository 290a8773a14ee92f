/*
 * Closes the progress dialog and then opens TestoFilepicker's cloud file selection with the
 * activity's build and the given result.
 */
package com.cyrebex.activities

import android.app.ProgressDialog
import com.cyrebex.data.TestoFilepicker

class TestoFileSelectAction(
    val progress: ProgressDialog,
    val activity: ShowFormActivity,
    val result: String
) : (ShowFormActivity) -> Unit {
    override fun invoke(target: ShowFormActivity) {
        progress.dismiss()
        TestoFilepicker().selectFileFromCloud(activity.build, activity, result)
    }

}
