/*
 * A dialog with no title bar that shows the announcement layout with a close control. Tapping that
 * control records through MainActivity.helper that the announcement has been shown, then dismisses
 * the dialog.
 */
package com.cyrebex.custom

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.cyrebex.R
import com.cyrebex.activities.MainActivity

class OutSmartAnnouncementDialog(var activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to be called before setContentView, otherwise the window throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.outsmart_announcement_dialog)

        val crossCloseIcon = findViewById<TextView>(R.id.closeDialog)
        // Add an icon
        crossCloseIcon.setCompoundDrawablesWithIntrinsicBounds(
            AppCompatResources.getDrawable(activity, R.drawable.ic_clear_white), // Left drawable
            null, // Top drawable
            null, // Right drawable
            null // Bottom drawable
        )
        findViewById<TextView>(R.id.closeDialog).setOnClickListener {
            // The flag is set only on this tap; closing the dialog with the back button or by
            // touching outside it does not set it.
            MainActivity.helper.setAnnouncementDialogShown(true)
            this.dismiss()
        }

    }
}
