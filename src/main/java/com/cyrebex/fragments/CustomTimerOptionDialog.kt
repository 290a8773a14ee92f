/*
 * Shows four buttons. Three of them call showObjFromDialog, showObjFromWorkorder or openCamera on
 * the host MultiPaneActivity, and every button then closes the dialog.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.cyrebex.R
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.extensions.setSafeOnClickListener

/**
 * Uses the same layout and button handlers as CustomAddObjectToTimerDialog. The activity argument
 * is unused; the no-argument constructor lets the system recreate it.
 */
class CustomTimerOptionDialog() : DialogFragment() {

    constructor(activity: Activity) : this()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // False leaves attaching to the DialogFragment, which puts the returned view into its
        // dialog.
        val view = inflater.inflate(R.layout.fragment_custom_add_object_to_timer_dialog, container, false)

        // Buttons
        view.findViewById<Button>(R.id.objectFromCatalogBtn).setSafeOnClickListener {
            (activity as? MultiPaneActivity)?.showObjFromDialog()
            // The safe cast skips the host call when the host is not a MultiPaneActivity or the
            // fragment is detached, but the dialog still closes.
            dismiss()
        }
        view.findViewById<Button>(R.id.objectFromWorkorderBtn).setSafeOnClickListener {
            (activity as? MultiPaneActivity)?.showObjFromWorkorder()
            dismiss()
        }
        view.findViewById<Button>(R.id.objectFromQrBtn).setSafeOnClickListener {
            (activity as? MultiPaneActivity)?.openCamera()
            dismiss()
        }
        view.findViewById<Button>(R.id.cancelBtn).setSafeOnClickListener {
            // Cancel only closes the dialog and makes no call on the host.
            dismiss()
        }

        return view
    }
}
