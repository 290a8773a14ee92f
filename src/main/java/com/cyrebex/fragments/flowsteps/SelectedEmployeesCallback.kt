/*
 * Watches an ObservableList of Employee and only logs. Inserted and removed ranges each write a
 * debug line, while change and move events do nothing.
 */
package com.cyrebex.fragments.flowsteps

import android.util.Log
import androidx.databinding.ObservableList
import com.cyrebex.objects.Employee

class SelectedEmployeesCallback : ObservableList.OnListChangedCallback<ObservableList<Employee>>() {

    override fun onItemRangeInserted(employees: ObservableList<Employee>, positionStart: Int, itemCount: Int) {
        // Logs only that an insert happened, not the positions or count.
        Log.d("Selected: ", "Item Inserted")
    }

    override fun onChanged(employees: ObservableList<Employee>) {}
    override fun onItemRangeChanged(employees: ObservableList<Employee>, positionStart: Int, itemCount: Int) {}

    override fun onItemRangeRemoved(employees: ObservableList<Employee>, positionStart: Int, itemCount: Int) {
        Log.d("Selected: ", "ItemRangeRemoved!")
    }

    override fun onItemRangeMoved(employees: ObservableList<Employee>, fromPosition: Int, toPosition: Int, itemCount: Int) {}
}
