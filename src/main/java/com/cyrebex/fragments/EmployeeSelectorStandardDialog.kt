/*
 * Shows a searchable, multi-choice list of employees in a dialog and writes the user's choice into
 * observable lists owned by whichever host screen set it up. A host calls one of the
 * employeeSelectorStandardDialog setters before the dialog is shown. onCreateView then borrows
 * that host's temporarySelected, temporaryDeleted, selectedEmployees and selectedShadowEmployees
 * lists, so edits made here show up in the host directly. Row taps change only the pending lists
 * temporarySelected and temporaryDeleted. The add button commits them into selectedEmployees and
 * into the worksheet's timer employee list through Helper. Row check marks are redrawn from
 * temporarySelected when the dialog opens, after a removal tap and after each search filter.
 */
package com.cyrebex.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableList
import androidx.fragment.app.DialogFragment
import com.cyrebex.R
import com.cyrebex.activities.AddHoursActivity
import com.cyrebex.activities.AddHoursTempActivity
import com.cyrebex.activities.MainActivity
import com.cyrebex.activities.MultiPaneActivity
import com.cyrebex.data.Helper
import com.cyrebex.fragments.flowsteps.HourStepFragment
import com.cyrebex.fragments.flowsteps.TimerStepFragment
import com.cyrebex.fragments.flowsteps.dialogs.HoursOverviewDialog
import com.cyrebex.layers.SlidingUren
import com.cyrebex.objects.Employee
import com.cyrebex.objects.ShadowEmployee
import com.cyrebex.objects.Worker

class EmployeeSelectorStandardDialog : DialogFragment() {

    private lateinit var adapter: ArrayAdapter<Employee>
    /**
     * Pending picks, matching the checked rows. They are copied from selectedEmployees when the
     * dialog opens and are committed only by the add button.
     */
    private var temporarySelected: ObservableList<Employee>? = null
    /**
     * Pending removals, filled when a checked row is tapped off. The add button applies them and
     * then clears this list.
     */
    private var temporaryDeleted: ObservableList<Employee>? = null
    /**
     * The committed selection, normally the host's own list, so the host sees changes without a
     * callback.
     */
    private var selectedEmployees: ObservableList<Employee>? = null
    /**
     * Shadow employees from the host, matched to employees by employee number when shadow
     * preselection is on.
     */
    private var selectedShadowEmployees: ObservableList<ShadowEmployee>? = null
    private var employees: List<Employee> = emptyList()
    /**
     * Candidate list handed in by the host. initEmployees may append the logged-in employee to
     * this same list object.
     */
    private var employeeListBySkill: MutableList<Employee> = mutableListOf()
    private lateinit var employeeList: ListView
    private lateinit var addEmployeesButton: Button
    private lateinit var deselectEmployeesButton: Button
    private lateinit var closeDialogBtn: ImageView
    private var slidingUren: SlidingUren? = null
    private var hourStepFragment: HourStepFragment? = null
    private var hoursOverviewDialog: HoursOverviewDialog? = null
    private var addHoursActivity: AddHoursActivity? = null
    private var addHoursTempActivity: AddHoursTempActivity? = null
    private var multiPaneActivity: MultiPaneActivity? = null
    private var timerStepFragment: TimerStepFragment? = null
    /**
     * Read when the fragment object is created, so MainActivity.helper must already hold a worker
     * by then.
     */
    private val currentWorker: Worker = MainActivity.helper.worker
    /**
     * Added to the shown list when it is missing, and used as the default selection when the
     * worksheet has no timer employees.
     */
    var loggedInEmployee: Employee =
        Employee( currentWorker.employeeName, currentWorker.employeeLastname, currentWorker.employeeNr, 1, currentWorker.skills)
    private lateinit var employeeSearch: EditText

    /**
     * Each of these setters stores the candidate list and one host reference. One of them must be
     * called before the dialog is shown, because onCreateView takes the lists from whichever host
     * field is non-null.
     */
    fun employeeSelectorStandardDialog(
        slidingUren: SlidingUren,
        employeeListBySkill: MutableList<Employee>
    ) {
        this.employeeListBySkill = employeeListBySkill
        this.slidingUren = slidingUren
    }
    fun employeeSelectorStandardDialog(
        hourStepFragment: HourStepFragment,
        employeeListBySkill: MutableList<Employee>
    ) {
        this.employeeListBySkill = employeeListBySkill
        this.hourStepFragment = hourStepFragment
    }

    fun employeeSelectorStandardDialog(
        hoursOverviewDialog: HoursOverviewDialog,
        employeeListBySkill: MutableList<Employee>
    ) {
        this.employeeListBySkill = employeeListBySkill
        this.hoursOverviewDialog = hoursOverviewDialog
    }

    fun employeeSelectorStandardDialog(addHoursActivity: AddHoursActivity,
        employeeListBySkill: MutableList<Employee>
    ) {
        this.employeeListBySkill = employeeListBySkill
        this.addHoursActivity = addHoursActivity
    }

    fun employeeSelectorStandardDialog(addHoursTempActivity: AddHoursTempActivity,
        employeeListBySkill: MutableList<Employee>
    ) {
        this.employeeListBySkill = employeeListBySkill
        this.addHoursTempActivity = addHoursTempActivity
    }

    fun employeeSelectorStandardDialog(multiPaneActivity: MultiPaneActivity,
        employeeListBySkill: MutableList<Employee>
    ) {
        this.employeeListBySkill = employeeListBySkill
        this.multiPaneActivity = multiPaneActivity
    }

    fun employeeSelectorStandardDialog(timerStepFragment: TimerStepFragment,
        employeeListBySkill: MutableList<Employee>
    ) {
        this.employeeListBySkill = employeeListBySkill
        this.timerStepFragment = timerStepFragment
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        dialog?.setTitle(getString(R.string.uren_werknemers_selecteren))
        val employeeSelectDialog =
            inflater.inflate(R.layout.employee_selection_dialog, null, false)

        employeeList = employeeSelectDialog.findViewById(R.id.checkable_employee_list)
        employeeList.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        addEmployeesButton = employeeSelectDialog.findViewById(R.id.addEmployees)
        deselectEmployeesButton = employeeSelectDialog.findViewById(R.id.deselectEmployees)
        closeDialogBtn = employeeSelectDialog.findViewById(R.id.closeDialogBtn)
        employeeSearch = employeeSelectDialog.findViewById(R.id.searchEmployees)
        // Each non-null host overwrites all four list references in turn. If several hosts were
        // set, the last one checked here (multiPaneActivity) wins. A list that a host returns as
        // null stays null and is handled in initSelectedEmployees.
        if (slidingUren != null) {
            temporarySelected = slidingUren!!.getTemporarySelected()
            temporaryDeleted = slidingUren!!.getTemporaryDeleted()
            selectedEmployees = slidingUren!!.getSelectedEmployees()
            selectedShadowEmployees = slidingUren!!.getSelectedShadowEmployees()
        }
        if (hourStepFragment != null) {
            temporarySelected = hourStepFragment!!.getTemporarySelected()
            temporaryDeleted = hourStepFragment!!.getTemporaryDeleted()
            selectedEmployees = hourStepFragment!!.getSelectedEmployees()
            selectedShadowEmployees = hourStepFragment!!.getSelectedShadowEmployees()
        }
        if (hoursOverviewDialog != null) {
            temporarySelected = hoursOverviewDialog!!.getTemporarySelected()
            temporaryDeleted = hoursOverviewDialog!!.getTemporaryDeleted()
            selectedEmployees = hoursOverviewDialog!!.getSelectedEmployees()
            selectedShadowEmployees = hoursOverviewDialog!!.getSelectedShadowEmployees()
        }
        if (addHoursActivity != null) {
            temporarySelected = addHoursActivity!!.getTemporarySelected()
            temporaryDeleted = addHoursActivity!!.getTemporaryDeleted()
            selectedEmployees = addHoursActivity!!.getSelectedEmployees()
            selectedShadowEmployees = addHoursActivity!!.getSelectedShadowEmployees()
        }
        if (addHoursTempActivity != null) {
            temporarySelected = addHoursTempActivity!!.getTemporarySelected()
            temporaryDeleted = addHoursTempActivity!!.getTemporaryDeleted()
            selectedEmployees = addHoursTempActivity!!.getSelectedEmployees()
            selectedShadowEmployees = addHoursTempActivity!!.getSelectedShadowEmployees()
        }
        if (timerStepFragment != null) {
            temporarySelected = timerStepFragment!!.temporarySelected
            temporaryDeleted = timerStepFragment!!.temporaryDeleted
            // This host's selectedEmployees is cast to ObservableList, and the cast throws if the
            // object is not one.
            selectedEmployees = timerStepFragment!!.selectedEmployees as ObservableList<Employee>
            selectedShadowEmployees = timerStepFragment!!.selectedShadowEmployees
        }
        if (multiPaneActivity != null) {
            temporarySelected = multiPaneActivity!!.temporarySelected
            temporaryDeleted = multiPaneActivity!!.temporaryDeleted
            selectedEmployees = multiPaneActivity!!.selectedEmployees
            selectedShadowEmployees = multiPaneActivity!!.selectedShadowEmployees
        }
        // Order matters. The adapter must exist before listeners and check marks are set.
        // setupDialogSelection unchecks every row, initPreselectEmployees can rebuild
        // temporarySelected, and updateSelected finally draws the marks from temporarySelected,
        // overriding earlier setItemChecked calls.
        initEmployees()
        initClickListeners()
        initSelectedEmployees()
        setupDialogSelection()
        initOnTextChangedListener()
        initPreselectEmployees()
        updateSelected()

        return employeeSelectDialog
    }

    /**
     * Builds the rows. When tablet setting HOURS_EMPLOYEES equals "1", it uses the host's skill
     * list if Helper.hasAnyHourtypeSkill is true and the list has entries, and otherwise
     * Helper.getEmployees. Without that setting, only the worker's own record (plus
     * loggedInEmployee if not equal to it) is listed and dismiss() is called.
     */
    private fun initEmployees() {
        if (Helper.getTabletSetting(context, "HOURS_EMPLOYEES") != null &&
            Helper.getTabletSetting(
                context,
                "HOURS_EMPLOYEES"
            ) == "1"
        ) {
            val employeesBySkill = if (Helper.hasAnyHourtypeSkill(context)) {
                if (employeeListBySkill.size > 0) {
                    employeeListBySkill
                } else {
                    Helper.getEmployees(requireActivity())
                }
            } else {
                Helper.getEmployees(requireActivity())
            }

            // Adds to the chosen list object itself, which may be the host's employeeListBySkill.
            if (!employeesBySkill.contains(loggedInEmployee)) {
                employeesBySkill.add(loggedInEmployee)
            }
            employees = employeesBySkill
        }else{
            Helper.getEmployee(context, MainActivity.helper.worker.employeeNr)
                ?.let {
                    // employees is a read-only List, so each += builds a new list instead of
                    // changing the old one.
                    employees += it
                    if(!employees.contains(loggedInEmployee)) {
                        employees += loggedInEmployee
                    }
                }
            dismiss()
        }
        // The adapter's filter later swaps in a filtered list, so once a search is typed, a row's
        // position no longer matches its index in employees.
        adapter = ArrayAdapter(
            requireContext(),
            R.layout.employee_selection_row,
            R.id.employee_row,
            employees
        )
        employeeList.adapter = adapter
    }

    private fun initClickListeners() {

        // The listener gets the unfiltered employees list, so addSelected matches against all
        // employees, not just the rows on screen.
        employeeList.onItemClickListener = OnEmployeeClickListener(employees)

        // Commits the pending lists. Each employee in temporarySelected gets selected = 1 and is
        // added to selectedEmployees and the timer list if absent. Each one in temporaryDeleted
        // gets selected = 0 and is removed from both. Example: selected [A,B], pending [B,C] and
        // deleted [A] end as [B,C]; C is added to the timer list and A is removed from it.
        addEmployeesButton.setOnClickListener {
            if(temporarySelected != null && !temporarySelected!!.isEmpty()){
                for(employee in temporarySelected!!){
                    employee.selected = 1
                    // && binds tighter than ||, so both halves require selectedEmployees to be
                    // non-null. An empty list already passes the first half.
                    if(selectedEmployees != null && !selectedEmployees!!.contains(employee) || selectedEmployees != null && selectedEmployees!!.isEmpty()){
                        selectedEmployees!!.add(employee)
                        Helper.addToTimerEmployeeList(context, MainActivity.edit.worksheet_id, employee)
                    }
                }
            }

            if(temporaryDeleted != null && !temporaryDeleted!!.isEmpty()){
                for(employee in temporaryDeleted!!) {
                    employee.selected = 0
                    if(selectedEmployees != null && selectedEmployees!!.contains(employee)){
                        selectedEmployees!!.remove(employee)
                        Helper.removeFromTimerEmployeeList(context, MainActivity.edit.worksheet_id, employee)
                    }
                }
            }
            // Only temporaryDeleted is emptied. temporarySelected stays as the set of checked
            // employees.
            temporaryDeleted?.clear()
            // Only the timer-step host is told to refresh. Other hosts see the change through
            // their shared selectedEmployees list.
            timerStepFragment?.addHoursFromEmployeeDialog()
            dismiss()
        }

        // Clears the committed selection at once and does not close the dialog. Every selected
        // employee is removed from the worksheet's timer list. Then each row currently shown is
        // unchecked and dropped from temporarySelected, so while a search filter is active, hidden
        // employees stay pending.
        deselectEmployeesButton.setOnClickListener {
            if(selectedEmployees != null){
                for(employee in selectedEmployees!!){
                    Helper.removeFromTimerEmployeeList(context, MainActivity.edit.worksheet_id, employee)
                }
                selectedEmployees!!.clear()
                val count: Int = employeeList.count
                for (i in 0 until count) {
                    employeeList.setItemChecked(i, false)
                    val employee: Employee = employeeList.getItemAtPosition(i) as Employee
                    if(temporarySelected != null){
                        temporarySelected!!.remove(employee)
                    }
                }
            }
        }

        // Only dismisses. selectedEmployees and the timer list keep whatever was last committed.
        closeDialogBtn.setOnClickListener {
            dismiss()
        }
    }

    private fun initOnTextChangedListener() {
        employeeSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Filtering runs off the UI thread and changes which employee sits at each position.
            // The completion callback therefore redraws the check marks from temporarySelected.
            override fun afterTextChanged(s: Editable) {
                adapter.filter.filter(s.toString()) {
                    updateSelected()
                }
            }
        })
    }

    /**
     * Seeds the committed selection when the host's list is empty, using the worksheet's stored
     * timer employees, or the logged-in employee if that list is empty. If Helper returns null,
     * selectedEmployees is replaced by a new list holding only the logged-in employee, and that
     * list is no longer the host's.
     */
    private fun initSelectedEmployees() {
         if(selectedEmployees != null && selectedEmployees!!.isEmpty()) {
             Helper.getTimerEmployees(context, MainActivity.edit.worksheet_id)
                 ?.let { timerEmployees ->
                     if(timerEmployees.size > 0){
                         for(timerEmployee in timerEmployees){
                             selectedEmployees?.add(timerEmployee)
                         }
                     }else{
                         selectedEmployees?.add(loggedInEmployee)
                     }
                 }
                 ?: run {
                     selectedEmployees = ObservableArrayList()
                     selectedEmployees!!.add(loggedInEmployee)
                 }
        }

        // When a host supplies null pending lists, local ones are created so later code can use
        // them. The host does not see these local lists.
        if(temporarySelected == null) {
            temporarySelected = ObservableArrayList()
        }

        if(temporaryDeleted == null) {
            temporaryDeleted = ObservableArrayList()
        }
        // Clearing here also empties the host's shared list, so picks left from an earlier opening
        // are dropped. temporarySelected ends up as a copy of selectedEmployees.
        temporarySelected?.clear()

        if(selectedEmployees != null && !selectedEmployees!!.isEmpty()){
            for(employee in selectedEmployees!!){
                for(a in 0 until employeeList.count){
                    if(employeeList.selectedItem == employee){
                        employeeList.setItemChecked(a, true)
                    }
                }
                if(temporarySelected != null){
                    temporarySelected!!.add(employee)
                }
            }
        }
    }

     /**
      * Unchecks every row. The final updateSelected call in onCreateView sets the real marks.
      */
     private fun setupDialogSelection() {
        for (a in 0 until employeeList.count){
            employeeList.setItemChecked(a, false)
        }
    }

    /**
     * With the helper's shadow preselection on and shadow employees present, temporarySelected is
     * rebuilt from the employees whose number equals some shadow entry's employee_nr. Every
     * committed employee not yet in it is then appended. Example: shadow numbers [7] and selected
     * [A] give [employee 7, A]. An employee matched by two shadow entries is added twice.
     */
    private fun initPreselectEmployees() {

        if(MainActivity.helper.preselectShadowEmployees()){
            if(selectedShadowEmployees != null && !selectedShadowEmployees!!.isEmpty()){
                temporarySelected?.clear()
                for(a in employees.indices){
                    for(b in selectedShadowEmployees!!.indices){
                        if(employees[a].number == selectedShadowEmployees!![b].employee_nr){
                            for(c in 0 until employeeList.count){
                                employeeList.setItemChecked(c, true)
                            }
                            temporarySelected?.add(employees[a])
                        }
                    }
                }
            }
            // This runs even with no shadow employees, and then it only appends committed
            // employees that are missing from temporarySelected.
            if(selectedEmployees != null){
                for(i in selectedEmployees!!.indices){
                    if(temporarySelected != null && !temporarySelected!!.contains(selectedEmployees!![i])){
                        temporarySelected!!.add(selectedEmployees!![i])
                    }
                }
            }
        }
    }

    /**
     * Sets each shown row's mark to whether temporarySelected contains the employee at that
     * position, compared with equals. It changes nothing while temporarySelected is null.
     */
    private fun updateSelected() {
        for (a in 0 until employeeList.count){
            val employee: Employee = employeeList.getItemAtPosition(a) as Employee
            if(temporarySelected != null){
                if(temporarySelected!!.contains(employee)){
                    employeeList.setItemChecked(a, true)
                }else{
                    employeeList.setItemChecked(a, false)
                }
            }
        }
    }

    /**
     * Toggles the pending state of a tapped row. In CHOICE_MODE_MULTIPLE the ListView flips the
     * row's mark before calling this, so the add path does not redraw. The remove path calls
     * updateSelected to bring the marks back in line with temporarySelected.
     */
    private inner class OnEmployeeClickListener(var employees: List<Employee>) :
        AdapterView.OnItemClickListener {

        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

            if(temporarySelected != null){
                val selectedTemp = temporarySelected

                // A tap on an employee that is already pending moves it from temporarySelected to
                // temporaryDeleted. Any other tap, including every tap while nothing is pending,
                // goes through addSelected.
                if(selectedTemp!!.size > 0){
                    var result = false
                    for (a in selectedTemp.indices) {
                        if(selectedTemp[a] == employeeList.getItemAtPosition(position)){
                            result = true
                        }
                    }
                    if(!result){
                        addSelected(employeeList.getItemAtPosition(position) as Employee)
                    }else{
                        val delEmp = employeeList.getItemAtPosition(position)
                        if(selectedTemp.contains(delEmp)){
                            selectedTemp.remove(delEmp)
                        }
                        // addSelected takes an employee out of temporaryDeleted when it is
                        // re-added, so an employee tapped off and on again is only in
                        // temporarySelected when the add button runs.
                        temporaryDeleted?.add(employeeList.getItemAtPosition(position) as Employee)
                        updateSelected()
                    }
                }else{
                    val employee = employeeList.selectedItem
                    addSelected(employeeList.getItemAtPosition(position) as Employee)
                }
            }
        }

        /**
         * Acts only if some entry in the unfiltered list has the same number, and the first match
         * ends the search, so an unknown number is ignored. Adding also takes the employee out of
         * temporaryDeleted, so the add button will not remove it.
         */
        fun addSelected(employee: Employee) {
            for (i in employees.indices) {
                if(employees[i].number == employee.number){

                    if(temporarySelected != null){
                        if(temporarySelected!!.contains(employee)) {
                            temporarySelected!!.remove(employee)
                        } else {
                            temporarySelected!!.add(employee)
                            temporaryDeleted?.remove(employee)
                        }
                    }
                    break
                }
            }
        }
    }
}
