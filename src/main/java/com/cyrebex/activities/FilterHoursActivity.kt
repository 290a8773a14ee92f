/*
 * Lets the user pick employees and dates to filter the hours list, then hands the choice back to
 * the caller. onCreate loads the stored selections and the employee list through Helper, builds
 * both lists from the hour entries in MainActivity.edit.uren, and re-checks saved rows. Row clicks
 * toggle values in the two temporary lists, which stay in memory until the add button writes them
 * through Helper and returns them as a RESULT_OK result. The clear button only empties the
 * in-memory lists and unchecks the rows.
 */
package com.cyrebex.activities

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.franmontiel.localechanger.LocaleChanger
import com.cyrebex.R
import com.cyrebex.adapters.ListViewAdapter
import com.cyrebex.adapters.ListViewDatesAdapter
import com.cyrebex.data.Helper
import com.cyrebex.extensions.setSafeItemOnClickListener
import com.cyrebex.objects.Employee
import kotlinx.android.synthetic.main.dialog_filter_hours.*

class FilterHoursActivity : AppCompatActivity() {
    // Selected employee values; membership decides whether a row is checked.
    var temporarySelected = arrayListOf<String>()
    // Selected date strings, matched against datumCalField values in the date list.
    var temporaryDatesSelected = arrayListOf<String>()
    // Lookup source for getEmployee; null is treated as an empty list.
    var allEmployees: List<Employee>? = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_filter_hours)
        // Saved filters are loaded before the lists are built, so updateSelected can check the
        // stored rows.
        temporarySelected = Helper.getHourFilter(this) as ArrayList<String>
        temporaryDatesSelected = Helper.getDateFilter(this) as ArrayList<String>
        allEmployees = Helper.getEmployees(this)
        // Must run before updateSelected and updateDateSelected, which read the adapters' rows
        // through the list views' count.
        initFilterLists()
        updateSelected()
        updateDateSelected()
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener {
            finish()
        }
    }

    private fun initFilterLists() {
        val listViewDates = getDates()
        filterDateListView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        filterDateListView.adapter = ListViewDatesAdapter(this, listViewDates)

        filterDateListView.setSafeItemOnClickListener { _, _, position, _ ->
            updateDateCheckedItems(position)
        }

        val listViewEmployees = getEmployees()
        filterEmployeeListView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        filterEmployeeListView.adapter = ListViewAdapter(this, listViewEmployees)

        filterEmployeeListView.setSafeItemOnClickListener { _, _, position, _ ->
            updateCheckedItems(position)
        }

        addFilterBtn.setOnClickListener {
            // The filter is stored through Helper first, so it is kept even though the same lists
            // also travel back in the result.
            Helper.setHourFilter(this, temporarySelected)
            Helper.setDateFilter(this, temporaryDatesSelected)
            addFilterBtn()
        }

        // Nothing stored is touched here; the stored filter changes only when the add button is
        // pressed again.
        clearFilterBtn.setOnClickListener {
            temporarySelected.clear()
            temporaryDatesSelected.clear()
            updateSelected()
            updateDateSelected()
        }
    }

    // Toggles one employee row: an absent value is added and its row checked, a present one is
    // removed and its row unchecked.
    private fun updateCheckedItems(position: Int) {
        if (!temporarySelected.contains(filterEmployeeListView.getItemAtPosition(position))) {
            temporarySelected.add(filterEmployeeListView.getItemAtPosition(position) as String)
            filterEmployeeListView.setItemChecked(position, true)
            Log.d(
                "add",
                filterEmployeeListView.getItemAtPosition(position).toString() + "toegevoegd"
            )
        } else {
            temporarySelected.remove(filterEmployeeListView.getItemAtPosition(position) as String)
            filterEmployeeListView.setItemChecked(position, false)
            Log.d(
                "add",
                filterEmployeeListView.getItemAtPosition(position).toString() + "verwijderd"
            )
        }
    }

    // Toggles one date in the selection, the same way as updateCheckedItems, but leaves the row's
    // checked state alone.
    private fun updateDateCheckedItems(position: Int) {
        if (!temporaryDatesSelected.contains(filterDateListView.getItemAtPosition(position))) {
            temporaryDatesSelected.add(filterDateListView.getItemAtPosition(position) as String)
            Log.d(
                "add",
                filterDateListView.getItemAtPosition(position).toString() + "toegevoegd"
            )
        } else {
            temporaryDatesSelected.remove(filterDateListView.getItemAtPosition(position) as String)
            Log.d(
                "add",
                filterDateListView.getItemAtPosition(position).toString() + "verwijderd"
            )
        }
    }

    // Each list is wrapped in its own Bundle under its own key and put on the launching intent,
    // which is then returned as the result.
    private fun addFilterBtn() {
        val selectedEmployeeItemsBundle = Bundle()
        selectedEmployeeItemsBundle.putSerializable("selectedEmployeeItems", temporarySelected)

        val selectedDatesItemsBundle = Bundle()
        selectedDatesItemsBundle.putSerializable("selectedDatesItems", temporaryDatesSelected)

        intent.putExtra("listEmployees", selectedEmployeeItemsBundle)
        intent.putExtra("listDates", selectedDatesItemsBundle)

        setResult(RESULT_OK, intent)
        finish()
    }

    // Collects each employee referenced by an hour entry once, in first-seen order. For entries
    // with numbers "7", "7", "9", where only "7" exists in allEmployees, the result holds one
    // Employee. Numbers with no match are skipped.
    private fun getEmployees(): MutableList<Employee> {
        val showHours = MainActivity.edit.uren
        val employeeList = arrayListOf<Employee>()
        showHours.forEach { uren ->
            if (!employeeList.contains(getEmployee(uren.employeeNr))) {
                getEmployee(uren.employeeNr)
                    ?.let { employeeList.add(it) }
            }
        }
        return employeeList
    }

    // Wraps the base context with LocaleChanger so this screen uses the app's chosen locale.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LocaleChanger.configureBaseContext(
                newBase
            )
        )
    }

    // Distinct datumCalField values in first-seen order. For example, dates A, B, A become [A, B].
    private fun getDates(): MutableList<String> {
        val showHours = MainActivity.edit.uren
        val employeeDateList = arrayListOf<String>()
        showHours.forEach { uren ->
            if (!employeeDateList.contains(uren.datumCalField)) {
                employeeDateList.add(uren.datumCalField)
            }
        }
        return employeeDateList
    }

    // Linear search by number; returns the first match or null.
    private fun getEmployee(employeeNr: String): Employee? {
        for (employee in allEmployees ?: listOf()) {
            if (employee.number == employeeNr) {
                return employee
            }
        }
        return null
    }

    // Sets every employee row's checked state to match temporarySelected, so rows left out of the
    // selection are unchecked as well.
    private fun updateSelected() {
        for (i in 0 until  filterEmployeeListView.count) {
            val currentEmployee = filterEmployeeListView.getItemAtPosition(i)
            if (temporarySelected.contains(currentEmployee)) {
                filterEmployeeListView.setItemChecked(i, true)
                Log.d("add", "employeeChecked")

            } else {
                filterEmployeeListView.setItemChecked(i, false)
                Log.d("add", "employeeUnchecked")
            }
        }
    }

    // Same check-state sync as updateSelected, for the date rows against temporaryDatesSelected.
    private fun updateDateSelected() {
        for (i in 0 until filterDateListView.count) {
            val currentDate = filterDateListView.getItemAtPosition(i)
            if (temporaryDatesSelected.contains(currentDate)) {
                filterDateListView.setItemChecked(i, true)
            } else {
                filterDateListView.setItemChecked(i, false)
            }
        }
    }

}
