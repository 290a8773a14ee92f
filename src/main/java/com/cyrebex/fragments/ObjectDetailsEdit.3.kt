package com.cyrebex.fragments

import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fastaccess.datetimepicker.callback.DatePickerCallback
import com.fastaccess.datetimepicker.callback.TimePickerCallback
import com.cyrebex.R
import com.cyrebex.activities.MultiPaneActivity.OnBackPressedListener
import com.cyrebex.data.Helper
import com.cyrebex.objects.ObjectFreeField
import com.cyrebex.objects.WorkorderObject

/**
 * Edit screen for a work order object's free fields. It also receives date and time picker results
 * and back presses from the hosting multi-pane activity.
 */
class ObjectDetailsEdit : Fragment(), DatePickerCallback, TimePickerCallback,
    OnBackPressedListener {

    /**
     * Stays null until an object is chosen. initFreeFields does nothing while it is null.
     */
    private var selectedItem: WorkorderObject? = null
    /**
     * Starts as an empty instance, so initExtraFreefields shows whatever this holds at the time it
     * runs.
     */
    private var objectFreeField = ObjectFreeField()

    private fun initFreeFields() {
        // Without a selected item nothing below runs, and every free field keeps the visibility
        // set in the layout.
        if (selectedItem != null) {
            // A field counts as configured only when its custom label differs from the default
            // string resource. A label equal to the default leaves the box, its divider and its
            // title as the layout defines them, so that default text acts as the "not set" marker.
            // The same rule holds for every numbered field below.
            if (Helper.getCustomField(context, "obj_freefield_1") != getString(R.string.obj_freefield_1)) {
                // requireView() throws when the fragment has no view yet, so this must run only
                // after the view has been created.
                requireView().findViewById<LinearLayout>(R.id.freeField1Box).visibility =
                    View.VISIBLE
                // The divider line is shown together with its box so that the spacing stays
                // consistent.
                requireView().findViewById<View>(R.id.lineFreeField1).visibility = View.VISIBLE
                // The title shows the configured label, which is read a second time here.
                requireView().findViewById<TextView>(R.id.titleFreeField1).text =
                    Helper.getCustomField(context, "obj_freefield_1")
                // An empty stored value is not written, so the EditText keeps whatever text or
                // hint the layout gives it instead of being set to "".
                if (selectedItem?.objFreefield1 != "") {
                    requireView().findViewById<EditText>(R.id.editFreeField1)
                        .setText(selectedItem?.objFreefield1)
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_2") != getString(R.string.obj_freefield_2)) {
                requireView().findViewById<LinearLayout>(R.id.freeField2Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField2).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField2).text =
                    Helper.getCustomField(context, "obj_freefield_2")
                if (selectedItem?.objFreefield2 != "") {
                    requireView().findViewById<EditText>(R.id.editFreeField2)
                        .setText(selectedItem?.objFreefield2)
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_3") != getString(R.string.obj_freefield_3)) {
                requireView().findViewById<LinearLayout>(R.id.freeField3Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField3).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField3).text =
                    Helper.getCustomField(context, "obj_freefield_3")
                if (selectedItem?.objFreefield3 != "") {
                    requireView().findViewById<EditText>(R.id.editFreeField3)
                        .setText(selectedItem?.objFreefield3)
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_4") != getString(R.string.obj_freefield_4)) {
                requireView().findViewById<LinearLayout>(R.id.freeField4Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField4).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField4).text =
                    Helper.getCustomField(context, "obj_freefield_4")
                if (selectedItem?.objFreefield4 != "") {
                    requireView().findViewById<EditText>(R.id.editFreeField4)
                        .setText(selectedItem?.objFreefield4)
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_5") != getString(R.string.obj_freefield_5)) {
                requireView().findViewById<LinearLayout>(R.id.freeField5Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField5).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField5).text =
                    Helper.getCustomField(context, "obj_freefield_5")
                if (selectedItem?.objFreefield5 != "") {
                    requireView().findViewById<EditText>(R.id.editFreeField5)
                        .setText(selectedItem?.objFreefield5)
                }
            }

            if (Helper.getCustomField(context, "obj_freefield_6") != getString(R.string.obj_freefield_6)) {
                requireView().findViewById<LinearLayout>(R.id.freeField6Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField6).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField6).text =
                    Helper.getCustomField(context, "obj_freefield_6")
            if (selectedItem?.objFreefield6 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField6)
                    .setText(selectedItem?.objFreefield6)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_7") != getString(R.string.obj_freefield_7)) {
                requireView().findViewById<LinearLayout>(R.id.freeField7Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField7).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField7).text =
                    Helper.getCustomField(context, "obj_freefield_7")
            if (selectedItem?.objFreefield7 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField7)
                    .setText(selectedItem?.objFreefield7)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_8") != getString(R.string.obj_freefield_8)) {
                requireView().findViewById<LinearLayout>(R.id.freeField8Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField8).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField8).text =
                    Helper.getCustomField(context, "obj_freefield_8")
            if (selectedItem?.objFreefield8 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField8)
                    .setText(selectedItem?.objFreefield8)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_9") != getString(R.string.obj_freefield_9)) {
                requireView().findViewById<LinearLayout>(R.id.freeField9Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField9).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField9).text =
                    Helper.getCustomField(context, "obj_freefield_9")
            if (selectedItem?.objFreefield9 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField9)
                    .setText(selectedItem?.objFreefield9)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_10") != getString(R.string.obj_freefield_10)) {
                requireView().findViewById<LinearLayout>(R.id.freeField10Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField10).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField10).text =
                    Helper.getCustomField(context, "obj_freefield_10")
            if (selectedItem?.objFreefield10 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField10)
                    .setText(selectedItem?.objFreefield10)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_11") != getString(R.string.obj_freefield_11)) {
                requireView().findViewById<LinearLayout>(R.id.freeField11Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField11).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField11).text =
                    Helper.getCustomField(context, "obj_freefield_11")
            if (selectedItem?.objFreefield11 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField11)
                    .setText(selectedItem?.objFreefield11)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_12") != getString(R.string.obj_freefield_12)) {
                requireView().findViewById<LinearLayout>(R.id.freeField12Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField12).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField12).text =
                    Helper.getCustomField(context, "obj_freefield_12")
            if (selectedItem?.objFreefield12 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField12)
                    .setText(selectedItem?.objFreefield12)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_13") != getString(R.string.obj_freefield_13)) {
                requireView().findViewById<LinearLayout>(R.id.freeField13Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField13).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField13).text =
                    Helper.getCustomField(context, "obj_freefield_13")
            if (selectedItem?.objFreefield13 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField13)
                    .setText(selectedItem?.objFreefield13)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_14") != getString(R.string.obj_freefield_14)) {
                requireView().findViewById<LinearLayout>(R.id.freeField14Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField14).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField14).text =
                    Helper.getCustomField(context, "obj_freefield_14")
            if (selectedItem?.objFreefield14 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField14)
                    .setText(selectedItem?.objFreefield14)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_15") != getString(R.string.obj_freefield_15)) {
                requireView().findViewById<LinearLayout>(R.id.freeField15Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField15).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField15).text =
                    Helper.getCustomField(context, "obj_freefield_15")
            if (selectedItem?.objFreefield15 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField15)
                    .setText(selectedItem?.objFreefield15)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_16") != getString(R.string.obj_freefield_16)) {
                requireView().findViewById<LinearLayout>(R.id.freeField16Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField16).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField16).text =
                    Helper.getCustomField(context, "obj_freefield_16")
            if (selectedItem?.objFreefield16 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField16)
                    .setText(selectedItem?.objFreefield16)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_17") != getString(R.string.obj_freefield_17)) {
                requireView().findViewById<LinearLayout>(R.id.freeField17Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField17).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField17).text =
                    Helper.getCustomField(context, "obj_freefield_17")
            if (selectedItem?.objFreefield17 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField17)
                    .setText(selectedItem?.objFreefield17)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_18") != getString(R.string.obj_freefield_18)) {
                requireView().findViewById<LinearLayout>(R.id.freeField18Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField18).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField18).text =
                    Helper.getCustomField(context, "obj_freefield_18")
            if (selectedItem?.objFreefield18 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField18)
                    .setText(selectedItem?.objFreefield18)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_19") != getString(R.string.obj_freefield_19)) {
                requireView().findViewById<LinearLayout>(R.id.freeField19Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField19).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField19).text =
                    Helper.getCustomField(context, "obj_freefield_19")
            if (selectedItem?.objFreefield19 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField19)
                    .setText(selectedItem?.objFreefield19)
            }
        }

            if (Helper.getCustomField(context, "obj_freefield_20") != getString(R.string.obj_freefield_20)) {
                requireView().findViewById<LinearLayout>(R.id.freeField20Box).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.lineFreeField20).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.titleFreeField20).text =
                    Helper.getCustomField(context, "obj_freefield_20")
            if (selectedItem?.objFreefield20 != "") {
                requireView().findViewById<EditText>(R.id.editFreeField20)
                    .setText(selectedItem?.objFreefield20)
            }
        }
        }
    }

    private fun initExtraFreefields() {
        // The definitions for the "OBJECT" type decide which extra fields appear and in what
        // order. An empty list adds no views.
        val objectFields = Helper.getFieldsForType(context, "OBJECT")
        // One try around the whole loop means a single bad field stops all fields after it, rather
        // than only itself.
        try {
        for (field in objectFields) {
            // Each value is read through its getter, named after the field's order
            val fieldValue =
                ObjectFreeField::class.java.getMethod("getVal_value_" + field.order)
                    .invoke(objectFreeField) as String

            // Views are appended in the order the list returns them, after any children the
            // container already has. Calling this twice would add every field again. The view id
            // comes from the resource named "val_value_" plus the order, so it lines up with the
            // getter used for the value.
            requireView().findViewById<LinearLayout>(R.id.objectFreefields).addView(
                addFreefieldDetail(
                    field.name,
                    getResId(
                        "val_value_" + field.order,
                        R.id::class.java
                    ),
                    fieldValue,
                    field.type,
                    field.values
                )
            )
        }
        } catch (ex: Exception){
            // Only the message is logged, not the stack trace. An exception without a message logs
            // the text "null".
            Log.d("ObjPartError", ex.message.toString())
        }
    }
}
