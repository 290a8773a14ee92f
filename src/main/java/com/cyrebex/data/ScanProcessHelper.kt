package com.cyrebex.data

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.cyrebex.R
import com.cyrebex.custom.CustomViewBuilder
import com.cyrebex.objects.ScanReading

class ScanProcessHelper {
    /**
     * It stays null until initBuilder is called; without it, processingData keeps matching against
     * the previous layout list.
     */
    private var builder: CustomViewBuilder? = null
    private var context: Context? = null
    /**
     * It is replaced by the builder's instantiated layouts on each processingData run.
     */
    private var created_views: List<LinearLayout> = mutableListOf<LinearLayout>()
    /**
     * It starts at 0 and is set to 1, 2 or 3 by the dialog choice, which forms the suffix of the
     * tags being matched.
     */
    private var testNumber : Int? = 0

    fun initBuilder(viewBuilder: CustomViewBuilder, context: Context){
        builder = viewBuilder
        this.context = context
    }

    fun showDialog(euroIndexAttributes : HashMap<String, String>){
        context?.let {
            //-- Choose the test result to process --//

            //we use a single choice menu to choose which test we want to use from our euroindex
            val items = arrayOf(
                it.resources.getString(R.string.euroindex_first_test),
                it.resources.getString(R.string.euroindex_second_test),
                it.resources.getString(R.string.euroindex_third_test)
            )

            //Start dialog building
            val dialogBuilder = AlertDialog.Builder(it)
            dialogBuilder.setTitle(it.resources.getString(R.string.euroindex_dialog_test_title))
            // With -1, no item is preselected; a single tap records the test, fills the fields and
            // closes the dialog, so no confirm button is needed.
            dialogBuilder.setSingleChoiceItems(items, -1) { dialog, selected ->
                //map the selected item to its test number
                val result = items[selected]
                when {
                    result == it.resources.getString(R.string.euroindex_first_test) -> testNumber = 1
                    result == it.resources.getString(R.string.euroindex_second_test) -> testNumber = 2
                    result == it.resources.getString(R.string.euroindex_third_test) -> testNumber = 3
                }

                processingData(euroIndexAttributes)
                dialog.dismiss()
            }
            dialogBuilder.setNeutralButton(it.resources.getString(R.string.cancel_button_label)) { dialog, _ ->
                dialog.cancel()
            }
            val testDialog = dialogBuilder.create()

            // The cast throws ClassCastException if context is not an Activity; the dialog is not
            // shown while the activity is finishing.
            if (!(context as Activity).isFinishing) {
                testDialog.show()
            }
        }
    }

    /**
     * It returns the first key, in map iteration order, that equals readingName or whose value
     * contains it, and null when none does.
     */
    private fun findParameterName(readingName: String): String? {
        val scanReading = ScanReading()
        val nameMapping = scanReading.nameMapping

        for ((key, value) in nameMapping) {
            if (readingName == key) {
                return key
            } else if (value.contains(readingName)) {
                return key
            }
        }

        return null
    }

    private fun processingData(euroIndex : HashMap<String, String>){
        builder?.let {
            created_views = it.getInstantiatedLayout()
        }

        for (key in euroIndex.keys){
            val parameterName = findParameterName(key)

            // each created view is matched by its tag: the parameter name followed by the chosen test number
            for (i in 0 until created_views.size) {
                if (created_views[i].getTag() != null) {
                    // For example, parameter "p" with test 2 matches only layouts tagged "p_2"; a
                    // null parameter name is rendered as "null_2".
                    if (created_views[i].getTag().toString() ==  "${parameterName}_${testNumber}") {
                        //the layout that matches the tag
                        val matchingLayout = created_views[i]

                        //the edit text inside the layout
                        val attr = matchingLayout.findViewById<View>(R.id.extraElementEditText) as EditText

                        //fill in the scanned value
                        attr.setText(euroIndex[key])
                    }
                }
            }
        }
    }
}
