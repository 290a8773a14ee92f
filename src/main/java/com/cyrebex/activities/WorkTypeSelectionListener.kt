/*
 * Turns the chosen work status in a spinner into MainActivity.edit.workcompleted, and stores the
 * chosen text under the current worksheet's id. Only the werkGereed string sets the flag to true.
 * The select_workstatus and work_not_done strings set it to false, and any other item leaves it
 * unchanged.
 */
package com.cyrebex.activities

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.cyrebex.R

class WorkTypeSelectionListener(
    private val adapter: ArrayAdapter<String>,
    private val activity: WorkorderRecapActivity
) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val item = adapter.getItem(position)

        if (item == activity.getString(R.string.select_workstatus)) {
            MainActivity.edit.workcompleted = false
            //look for Werk gereed
        } else if (item == activity.getString(R.string.werkGereed)) {
            MainActivity.edit.workcompleted = true
            //look for Werk not gereed
        } else if (item == activity.getString(R.string.work_not_done)) {
            MainActivity.edit.workcompleted = false
        }
        // The key is worksheet_id plus "_spinner", so an id of 7 gives "7_spinner".
        activity.editor.putString(MainActivity.edit.worksheet_id + "_spinner", item)
        activity.editor.apply()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

}
