/*
 * Fills in the same show-or-delete alert as FormObjectActionDialog. Here the object is read from a
 * shared Ref.ObjectRef box, and the form is read from the activity.
 */
package com.cyrebex.activities

import android.content.DialogInterface
import android.widget.Button
import android.widget.LinearLayout
import com.cyrebex.R
import com.cyrebex.fragments.ObjectFragment
import com.cyrebex.objects.WorkorderObject
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

private class ObjectActionDialog(
    val activity: ShowFormActivity,
    val selectedObject: Ref.ObjectRef<WorkorderObject?>
) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.positiveButton(activity.getString(R.string.show_object_info)) {
            val objectFragment = ObjectFragment(null)
            // element is read when the button is pressed, so the fragment gets whatever object the
            // box holds at that moment.
            objectFragment.setWorkorderObject(selectedObject.element)
            objectFragment.show(activity.supportFragmentManager, "ObjectFragment")
        }
        alert.negativeButton(activity.getString(R.string.delete_object)) {
            // If selectedForm is null, the safe call skips the clear, but the button below is
            // still reset.
            activity.selectedForm?.obj_code = ""
            activity.findViewById<LinearLayout>(R.id.contentContainer).findViewWithTag<Button>("formObjectButton").text =
                    activity.getString(R.string.obj_select)
            activity.findViewById<LinearLayout>(R.id.contentContainer).findViewWithTag<Button>("formObjectButton")
                .setOnClickListener(activity.SelectObjectOnClickListener())
        }
    }

}
