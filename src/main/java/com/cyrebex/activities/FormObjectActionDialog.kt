/*
 * Fills in a two-button alert for the object attached to a given form. The positive button opens
 * an ObjectFragment dialog for that object. The negative button detaches it: it clears the form's
 * obj_code and restores the object button's select label.
 */
package com.cyrebex.activities

import android.content.DialogInterface
import android.widget.Button
import android.widget.LinearLayout
import com.cyrebex.R
import com.cyrebex.custom.CustomForm
import com.cyrebex.fragments.ObjectFragment
import com.cyrebex.objects.WorkorderObject
import org.jetbrains.anko.AlertBuilder

private class FormObjectActionDialog(
    val activity: ShowFormActivity,
    val workorderObject: WorkorderObject,
    val selectedForm: CustomForm
) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.positiveButton(activity.getString(R.string.show_object_info)) {
            // The constructor argument is null here, just as in ObjectActionDialog.
            val objectFragment = ObjectFragment(null)
            objectFragment.setWorkorderObject(workorderObject)
            objectFragment.show(activity.supportFragmentManager, "ObjectFragment")
        }
        alert.negativeButton(activity.getString(R.string.delete_object)) {
            selectedForm.obj_code = ""
            // The button is found by its "formObjectButton" tag inside contentContainer, so it
            // must carry that tag.
            activity.findViewById<LinearLayout>(R.id.contentContainer).findViewWithTag<Button>("formObjectButton").text =
                    activity.getString(R.string.obj_select)
            // The listener is swapped so that the next tap goes to the activity's
            // SelectObjectOnClickListener.
            activity.findViewById<LinearLayout>(R.id.contentContainer).findViewWithTag<Button>("formObjectButton")
                .setOnClickListener(activity.SelectObjectOnClickListener())
        }
    }
}
