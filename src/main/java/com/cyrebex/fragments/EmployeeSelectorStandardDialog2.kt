/*
 * Runs a full-screen employee picker. It takes the caller's lists from intent extras, shows
 * employees in a searchable multiple-choice list and returns the chosen set. Taps change a working
 * selection (temporarySelected) and record removals (temporaryDeleted). The add button applies
 * both to selectedEmployees and sends that back under "selectedEmp" with RESULT_OK. Row check
 * marks are always redrawn from temporarySelected by updateSelected, so that list is the source of
 * truth while the screen is open.
 */
package com.cyrebex.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableList
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.custom.KeyboardUtils
import com.cyrebex.data.Helper
import com.cyrebex.fragments.flowsteps.TimerStepFragment
import com.cyrebex.objects.Employee
import com.cyrebex.objects.ShadowEmployee
import org.jetbrains.anko.alert
import java.io.Serializable

class EmployeeSelectorStandardDialog2 : AppCompatActivity() {
    /**
     * Rows handed to the adapter and to OnEmployeeClickListener; set once by initEmployees, which
     * must run before either uses it.
     */
    private var employees: List<Employee> = emptyList()
    /**
     * Working selection changed by row taps; check marks are derived from it, not the other way
     * round.
     */
    private var temporarySelected: ObservableList<Employee>? = null
    /**
     * Committed selection returned to the caller; only the add button and the deselect button
     * change it after startup.
     */
    private var selectedEmployees: ObservableList<Employee>? = null
    /**
     * Employees deselected by tap since the last add; the add button removes them from
     * selectedEmployees and then empties this list.
     */
    private var temporaryDeleted: ObservableList<Employee>? = null
    /**
     * Shadow entries matched to employees by number in initPreselectEmployees.
     */
    private var selectedShadowEmployees: ObservableList<ShadowEmployee>? = null
    /**
     * Holds the "employees" extra; initEmployees uses it only when the skill check passes and it
     * is non-empty.
     */
    private var employeeListBySkill: MutableList<Employee> = ArrayList()
    private lateinit var adapter: ArrayAdapter<Employee>

    private lateinit var employeeList: ListView
    private lateinit var addEmployeesButton: Button
    private lateinit var deselectEmployeesButton: Button
    private lateinit var employeeSearch: EditText

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.employee_selection_dialog_full)

        // Extras are read before any view setup so the lists already hold the caller's data when
        // the init steps below copy and check them.
        intent?.let {
            val extras = it.extras
            if (extras != null) {
                (extras.getSerializable("employees"))?.let { list ->
                    for (employee in (list as List<Employee>))
                        employeeListBySkill.add(employee)
                }
                (extras.getSerializable("temporarySelected"))?.let { list ->
                    val tmpList = list as ArrayList<Employee>
                    temporarySelected?.clear()
                    if (tmpList.isNotEmpty()) for (tmpEmployee in tmpList) temporarySelected?.add(tmpEmployee)
                }
                (extras.getSerializable("temporaryDeleted"))?.let { list ->
                    val tmpList = list as ArrayList<Employee>
                    // temporaryDeleted is created here when needed, so this extra is kept;
                    // initSelectedEmployees leaves it as it is.
                    if (temporaryDeleted == null) {
                        temporaryDeleted = ObservableArrayList()
                    }
                    temporaryDeleted?.clear()
                    if (tmpList.isNotEmpty()) for (tmpEmployee in tmpList) temporaryDeleted?.add(tmpEmployee)
                }
                (extras.getSerializable("selectedEmployees"))?.let { list ->
                    if (selectedEmployees == null) {
                        // Created on demand so the incoming selection can be stored before
                        // initSelectedEmployees runs.
                        selectedEmployees = ObservableArrayList()
                    }
                    val tmpList = list as ArrayList<Employee>
                    selectedEmployees?.clear()
                    if (tmpList.isNotEmpty()) for (tmpEmployee in tmpList) selectedEmployees?.add(tmpEmployee)
                }
                (extras.getSerializable("selectedShadowEmployees"))?.let { list ->
                    val tmpList = list as ArrayList<ShadowEmployee>
                    // selectedShadowEmployees is created here when needed, so this copy is kept.
                    if (selectedShadowEmployees == null) {
                        selectedShadowEmployees = ObservableArrayList()
                    }
                    selectedShadowEmployees?.clear()
                    if (tmpList.isNotEmpty()) for (tmpEmployee in tmpList) selectedShadowEmployees?.add(tmpEmployee)
                }
            }
        }
        employeeList = findViewById(R.id.checkable_employee_list)
        //Set multiple choice mode for listview
        employeeList.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        addEmployeesButton = findViewById(R.id.addEmployees)
        deselectEmployeesButton = findViewById(R.id.deselectEmployees)
        employeeSearch = findViewById(R.id.searchEmployees)
        // Order matters: the adapter must exist before rows can be checked, the lists must be
        // non-null before they are filled, and updateSelected runs last so the final check marks
        // match temporarySelected.
        initEmployees()
        initClickListeners()
        initSelectedEmployees()
        setupDialogSelection()
        initOnTextChangedListener()
        initPreselectEmployees()
        updateSelected()
    }

    private fun initEmployees() {
        // Example: skill check true and 3 employees passed gives 3 rows; skill check true but an
        // empty extra, or skill check false, falls back to Helper.getEmployees.
        employees = if (Helper.hasAnyHourtypeSkill(this)) {
            if (employeeListBySkill.size > 0) employeeListBySkill else Helper.getEmployees(
                this
            )
        } else Helper.getEmployees(this)
        adapter =
            ArrayAdapter(this, R.layout.employee_selection_row, R.id.employee_row, employees)
        employeeList.adapter = adapter
    }

    private fun initClickListeners() {
        employeeList.onItemClickListener = OnEmployeeClickListener(employees)
        // Applies pending removals before pending additions. An employee that was deselected and
        // then picked again ends up selected, with selected = 1.
        addEmployeesButton.setOnClickListener {

            //Remove temporary deleted employees
            if (temporaryDeleted != null && !temporaryDeleted!!.isEmpty()) {
                for (emp in temporaryDeleted!!) {
                    // The selected flag is written on the employee object itself, so the caller
                    // sees 0 or 1 on each returned item.
                    emp.selected = 0
                    if (selectedEmployees?.contains(emp) == true) {
                        selectedEmployees!!.remove(emp)
                    }
                }
            }
            //Clear temporaryDeleted array either way since items have been acted on
            if (temporaryDeleted != null) temporaryDeleted!!.clear()
            //Add employee to list of selected employees
            if (temporarySelected != null && !temporarySelected!!.isEmpty()) {
                for (emp in temporarySelected!!) {
                    emp.selected = 1
                    if (selectedEmployees != null) {
                        // The contains check keeps selectedEmployees free of duplicates when an
                        // employee is already committed.
                        if (!selectedEmployees!!.contains(emp) || selectedEmployees!!.isEmpty()) {
                            selectedEmployees!!.add(emp)
                        }
                    }
                }
            }
            // The selection is returned after the pending removals and picks have been applied.
            val i = Intent(this, TimerStepFragment::class.java)
            // ObservableArrayList is an ArrayList, which is Serializable, so the whole committed
            // list travels in the result intent.
            i.putExtra("selectedEmp", selectedEmployees as Serializable)
            setResult(Activity.RESULT_OK, i)

            this.finish()
        }
        // Clears both the committed and the working selection and unchecks every row currently
        // shown. temporaryDeleted is left as it is.
        deselectEmployeesButton.setOnClickListener {

                //Clear all selected employees
                if (selectedEmployees != null) {
                    selectedEmployees!!.clear()
                    temporarySelected?.clear()
                    // Count comes from the adapter, so while a search filter is active only the
                    // visible rows are unchecked.
                    val totalItemCount = employeeList.count
                    var i = 0
                    while (i < totalItemCount) {
                        employeeList.setItemChecked(i, false)
                        val emp = employeeList.getItemAtPosition(i) as Employee
                        temporarySelected?.remove(emp)
                        i++
                    }
                }

        }
        // Leaving through the confirm dialog finishes without setResult, so the caller gets the
        // default cancelled result and selectedEmployees is not returned.
        findViewById<ImageView>(R.id.closeDialogBtn).setOnClickListener {
            (alert(getString(R.string.are_you_sure_close_without_add_hour)) {
                title = getString(R.string.cyrebex_are_you_sure)
                positiveButton(android.R.string.yes) {
                    KeyboardUtils.hideKeyboard(this@EmployeeSelectorStandardDialog2)
                    this@EmployeeSelectorStandardDialog2.finish()
                }
                negativeButton(android.R.string.no) {
                    it.dismiss()
                }
            }.show() as AlertDialog).apply {
                // AlertDialog buttons exist only after show(), which is why the colours are set on
                // the shown dialog and the lookups are null-safe.
                getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.outsmart_secondary
                    )
                )
                getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.outsmart_secondary
                    )
                )
            }

        }
    }

    private fun initOnTextChangedListener() {
        employeeSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Filtering runs asynchronously and changes which employee sits at each position.
                // The check marks are reapplied in the completion callback, once the new rows are
                // in place.
                adapter.filter.filter(s.toString()) {
                    updateSelected()
                }
            }
        })
    }

    /**
     * Guarantees that all three observable lists are non-null, so later code can rely on them. It
     * then rebuilds the working selection from the committed one.
     */
    private fun initSelectedEmployees() {

        //We need to make sure that the Observable Lists are initiated and not null

        if (selectedEmployees == null) {
            selectedEmployees = ObservableArrayList()
        }
        if (temporarySelected == null) {
            temporarySelected = ObservableArrayList()
        }
        if (temporaryDeleted == null) {
            temporaryDeleted = ObservableArrayList()
        }
        // The working selection starts as a copy of selectedEmployees. Example: committed [A, B]
        // gives temporarySelected [A, B], so both rows end up checked by updateSelected.
        if (temporarySelected != null) temporarySelected!!.clear()
        if (selectedEmployees != null && !selectedEmployees!!.isEmpty()) {
            for (emp in selectedEmployees!!) {
                var i = 0
                val totalItemCount = employeeList.count
                while (i < totalItemCount) {
                    if (employeeList.selectedItem == emp) {
                        employeeList.setItemChecked(i, true)
                    }
                    i++
                }
                temporarySelected?.add(emp)
            }
        }

    }

    /**
     * Clears every check mark; the real state is restored from temporarySelected by the final
     * updateSelected call in onCreate.
     */
    private fun setupDialogSelection() {
        var i = 0
        val totalItemCount = employeeList.count
        while (i < totalItemCount) {
            employeeList.setItemChecked(i, false)
            i++
        }
    }

    private fun initPreselectEmployees() {
        // Runs only when the helper flag asks for shadow preselection; otherwise the working
        // selection stays as initSelectedEmployees built it.
        if (MainActivity.helper.preselectShadowEmployees()) {
            val empSize = employees.size
            var shadowSize: Int
            if (selectedShadowEmployees != null && !selectedShadowEmployees!!.isEmpty()) {
                // Replaces the working selection with the employees whose number matches a
                // shadow's employee_nr.
                temporarySelected?.clear()
                var i = 0
                while (i < empSize) {
                    shadowSize = selectedShadowEmployees!!.size
                    var j = 0
                    while (j < shadowSize) {
                        if (employees[i].number == selectedShadowEmployees!![j].employee_nr) {
                            val totalItemCount = employeeList.count
                            var k = 0
                            while (k < totalItemCount) {
                                employeeList.setItemChecked(k, true)
                                k++
                            }
                            if (temporarySelected != null) {
                                temporarySelected?.add(employees[i])
                            }
                        }
                        j++
                    }
                    i++
                }
            }

            // Adds back committed employees not already present. Example: employees numbered 10,
            // 20 and 30, a shadow with 20 and committed [30] give temporarySelected [20, 30].
            if (temporarySelected != null && selectedEmployees != null) {
                shadowSize = selectedEmployees!!.size
                var i = 0
                while (i < shadowSize) {
                    if (temporarySelected?.contains(selectedEmployees!![i]) == false) {
                        temporarySelected?.add(selectedEmployees!![i])
                    }
                    i++
                }
            }
        }


    }

    /**
     * Walks the rows the adapter currently shows, filtered or not, and sets each row's check to
     * whether its employee is in temporarySelected. Rows hidden by a filter keep their selection
     * state in the list, not in the view.
     */
    private fun updateSelected() {
        val itemCount = employeeList.count
        var i = 0
        while (i < itemCount) {
            val empItem = employeeList.getItemAtPosition(i) as Employee
            if (temporarySelected != null) {
                if (temporarySelected!!.contains(empItem)) {
                    employeeList.setItemChecked(i, true)
                } else {
                    employeeList.setItemChecked(i, false)
                }
            }
            i++
        }
    }

    /**
     * Toggles an employee in the working selection on each tap. A removal is also logged in
     * temporaryDeleted so the add button can take it out of the committed list.
     */
    private inner class OnEmployeeClickListener(var employees: List<Employee>) :
        AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

            if (temporarySelected != null) {
                // With an empty working selection every tap is an addition, so the membership scan
                // below is skipped.
                if (temporarySelected!!.size > 0) {
                    var hasItem = false
                    for (emp in temporarySelected!!) {
                        if (emp == employeeList.getItemAtPosition(position)) {
                            hasItem = true
                        }
                    }
                    //add employee to selection
                    if (!hasItem) {
                        addSelected(employeeList.getItemAtPosition(position) as Employee)
                    } else {
                        //remove employee from selection
                        if (temporarySelected!!.contains(employeeList.getItemAtPosition(position))) {
                            temporarySelected!!.remove(employeeList.getItemAtPosition(position))
                        }
                        if (temporaryDeleted != null) {
                            temporaryDeleted!!.add(employeeList.getItemAtPosition(position) as Employee)
                        }
                        // After a removal, the marks are redrawn from temporarySelected so the
                        // tapped row shows unchecked.
                        updateSelected()
                    }
                } else {
                    employeeList.selectedItem
                    addSelected(employeeList.getItemAtPosition(position) as Employee)
                }
            }

        }


        /**
         * Toggles the employee in temporarySelected, but only if an employee with the same number
         * is in the list given to this listener. An employee with no matching number is ignored
         * and the method returns without a change.
         */
        fun addSelected(employee: Employee) {

            for (p in employees.indices) {
                if (employees[p].number == employee.number) {
                    when {
                        temporarySelected != null -> {
                            when {
                                temporarySelected!!.contains(employee) -> {
                                    temporarySelected!!.remove(employee)
                                }
                                else -> {
                                    temporarySelected!!.add(employee)
                                }
                            }
                        }
                    }
                    return
                }
            }
        }
    }
}
