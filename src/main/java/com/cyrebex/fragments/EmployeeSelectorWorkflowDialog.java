/*
 * Shows a multi-select list where the user picks employees for the hour step, staging choices in
 * HourStepFragment's static lists. On open it uses HourStepFragment.employeeListBySkill when the
 * user has an hour-type skill and that list is non-empty, and all employees otherwise. It then
 * copies the committed selectedEmployees, plus matching shadow employees when that preference is
 * on, into temporarySelected and checks their rows. Row clicks toggle entries in temporarySelected
 * and log removals in temporaryDeleted, and the search field filters rows and re-applies the
 * checks. Only the add button writes the staging lists back into selectedEmployees, then
 * dismisses.
 */
package com.cyrebex.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableList;
import androidx.fragment.app.DialogFragment;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.flowsteps.HourStepFragment;
import com.cyrebex.objects.Employee;

import java.util.List;

public class EmployeeSelectorWorkflowDialog extends DialogFragment {

    ListView employeeList;
    /**
     * Unfiltered list that backs both the adapter and the click listener; getPosition indexes into
     * it.
     */
    List<Employee> employees;
    OnEmployeeClickListener listener;
    Button addEmployees;
    Button deselectEmployees;
    EditText employeeSearch;

    public static EmployeeSelectorWorkflowDialog newInstance(final String text){
        EmployeeSelectorWorkflowDialog dialog = new EmployeeSelectorWorkflowDialog();
        Bundle args = new Bundle();
        args.putString("title", text);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.uren_werknemers_selecteren));
        View view = inflater.inflate(R.layout.employee_selection_dialog,null,false);

        employeeList = view.findViewById(R.id.employeeList);
        employeeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        addEmployees = view.findViewById(R.id.addEmployees);
        deselectEmployees = view.findViewById(R.id.deselectEmployees);
        employeeSearch = view.findViewById(R.id.searchEmployees);

        // An empty skill-matched list falls back to the full employee list, so the skill filter
        // alone never leaves the dialog empty.
        if (Helper.hasAnyHourtypeSkill(getContext())) {
            if (HourStepFragment.employeeListBySkill.size() > 0) {
                employees = HourStepFragment.employeeListBySkill;
            } else {
                employees = Helper.getEmployees(getActivity());
            }
        } else {
            employees = Helper.getEmployees(getActivity());
        }
        // ArrayAdapter renders each Employee with its toString into the employee_row view of the
        // row layout.
        final ArrayAdapter<Employee> adapter = new ArrayAdapter<>(getActivity(), R.layout.employee_selection_row, R.id.employee_row, employees);
        employeeList.setAdapter(adapter);

        listener = new OnEmployeeClickListener(employees);
        employeeList.setOnItemClickListener(listener);

        // The shared lists are created lazily because the code below and the listeners call
        // methods on them without null checks.
        if(HourStepFragment.selectedEmployees == null){
            HourStepFragment.selectedEmployees = new ObservableArrayList<>();
        }
        if(HourStepFragment.temporarySelected == null){
            HourStepFragment.temporarySelected = new ObservableArrayList<>();
        }

        if(HourStepFragment.temporaryDeleted == null){
            HourStepFragment.temporaryDeleted = new ObservableArrayList<>();
        }
        // Clearing the staging lists makes each opening start from the committed selection rather
        // than from an earlier session's leftovers.
        HourStepFragment.temporarySelected.clear();
        HourStepFragment.temporaryDeleted.clear();

        for (int i=0; i< employeeList.getCount(); i++){
            employeeList.setItemChecked(i, false);
        }

        // Rows are found by employee number through getPosition, not by object identity, so a
        // committed employee is matched even when the list holds another instance with the same
        // number.
        if(!HourStepFragment.selectedEmployees.isEmpty()) {
            for (Employee employee : HourStepFragment.selectedEmployees) {
                employeeList.setItemChecked(listener.getPosition(employee), true);
                HourStepFragment.temporarySelected.add(employee);
            }
        }

        employeeSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs asynchronously and renumbers the visible rows, so checks are
                // recomputed from temporarySelected once the filter completes. For example, if
                // typing leaves two rows, row 0 is checked only if its employee is in
                // temporarySelected.
                adapter.getFilter().filter(s.toString(), new Filter.FilterListener() {
                    @Override
                        public void onFilterComplete(int count) {
                            updateSelected();
                        }
                    });
            }
        });

        initSelectEmployeesClickListener();
        initDeselectEmployeesClickListener();

        // With shadow preselection on, temporarySelected is rebuilt from the employees whose
        // number matches a selected shadow employee, and their rows are checked.
        if(MainActivity.helper.preselectShadowEmployees() && !HourStepFragment.selectedShadowEmployees.isEmpty()){
            HourStepFragment.temporarySelected.clear();
            for(int i = 0; i < employees.size(); i++){
                for(int e = 0; e < HourStepFragment.selectedShadowEmployees.size(); e++) {
                    if (employees.get(i).getNumber().equals(HourStepFragment.selectedShadowEmployees.get(e).employee_nr)) {
                        employeeList.setItemChecked(listener.getPosition(employees.get(i)), true);
                        HourStepFragment.temporarySelected.add(employees.get(i));
                    }
                }
            }
        }

        // Any committed employee missing from temporarySelected is appended, so shadow
        // preselection adds to the committed selection instead of replacing it.
        for(int i = 0; i < HourStepFragment.selectedEmployees.size(); i++){
            if(HourStepFragment.temporarySelected.contains(HourStepFragment.selectedEmployees.get(i))){
                Log.d("Item gevonden: ", HourStepFragment.selectedEmployees.get(i).getFirstname());
            } else {
                Log.d("Item niet gevonden: ", HourStepFragment.selectedEmployees.get(i).getFirstname());
                HourStepFragment.temporarySelected.add(HourStepFragment.selectedEmployees.get(i));
            }
        }

        // Realigns every check mark with temporarySelected. Rows checked earlier stay checked
        // until this call, even when the shadow block cleared the list.
        updateSelected();

        return view;
    }

    /**
     * Commits the staging lists. For example, with committed {A, B}, if the user unchecks B, then
     * temporarySelected is {A} and temporaryDeleted is {B}. After the click, selectedEmployees is
     * {A}, A is flagged 1 and B is flagged 0.
     */
    private void initSelectEmployeesClickListener() {
        addEmployees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HourStepFragment.selectedEmployees.clear();

                if(!HourStepFragment.temporarySelected.isEmpty()) {
                    for (Employee employee : HourStepFragment.temporarySelected) {
                        employee.setSelected(1);
                        if(!HourStepFragment.selectedEmployees.contains(employee)){
                            HourStepFragment.selectedEmployees.add(employee);
                        }
                    }
                }

                // Resets the flag on employees removed during this session, unless they were
                // selected again afterwards.
                if(!HourStepFragment.temporaryDeleted.isEmpty()){
                    for(Employee employee : HourStepFragment.temporaryDeleted){
                        if(!HourStepFragment.temporarySelected.contains(employee)){
                            employee.setSelected(0);
                            HourStepFragment.selectedEmployees.remove(employee);
                        }
                    }
                }

                dismiss();
            }
        });
    }

    /**
     * Acts only on the rows currently visible, so employees hidden by the search filter stay
     * selected. remove returns true only for present entries, so temporaryDeleted records just the
     * employees that were actually selected.
     */
    private void initDeselectEmployeesClickListener() {
        deselectEmployees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < employeeList.getCount(); i++) {
                    employeeList.setItemChecked(i, false);
                    Employee employee = (Employee) employeeList.getItemAtPosition(i);
                    if(HourStepFragment.temporarySelected.remove(employee)){
                        HourStepFragment.temporaryDeleted.add(employee);
                    }
                }
            }
        });
    }

    public ListView getEmployeeList() {
        return employeeList;
    }

    /**
     * Recomputes each visible row's check from temporarySelected. It works on filtered positions
     * because it resolves employees through the ListView, not through the unfiltered list.
     */
    private void updateSelected() {
        for (int i = 0; i < employeeList.getCount(); i++) {
            Employee employee = (Employee) employeeList.getItemAtPosition(i);
            employeeList.setItemChecked(i, HourStepFragment.temporarySelected.contains(employee));
        }
    }

    private class OnEmployeeClickListener implements AdapterView.OnItemClickListener {

        ObservableList<Employee> selected = new ObservableArrayList<>();
        List<Employee> employees;

        public OnEmployeeClickListener(List<Employee> employees) {
            this.employees = employees;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long selectedId) {

            // The clicked employee is resolved with getItemAtPosition, so it maps correctly under
            // a filter. If the employee is absent it is added; if present, every equal entry is
            // removed, the employee is logged in temporaryDeleted, and the checks are re-synced
            // with the list.
            if (HourStepFragment.temporarySelected.size() > 0) {

                boolean saved = false;

                for(int i = 0; i < HourStepFragment.temporarySelected.size(); i ++){
                    if(HourStepFragment.temporarySelected.get(i).equals(employeeList.getItemAtPosition(position))){
                        saved = true;
                    }
                }
                if(saved == false) {
                    Employee employee = (Employee) employeeList.getItemAtPosition(position);
                    this.addSelected(employee);
                } else {
                    for(int i = 0; i < HourStepFragment.temporarySelected.size(); i ++){
                        if(HourStepFragment.temporarySelected.get(i).equals(employeeList.getItemAtPosition(position))){
                            // The index steps back after each remove, so every equal entry is
                            // removed by the end.
                            HourStepFragment.temporarySelected.remove(employeeList.getItemAtPosition(position));
                            i--;
                        }
                    }

                    // Recorded so the add button can clear this employee's flag and drop it from
                    // the committed selection.
                    HourStepFragment.temporaryDeleted.add((Employee) employeeList.getItemAtPosition(position));

                    updateSelected();
                }
            } else {
                employeeList.getSelectedItem();
                Employee employee = (Employee) employeeList.getItemAtPosition(position);
                this.addSelected(employee);
            }

        }

        public ObservableList<Employee> getSelected() {
            return selected;
        }

        /**
         * Returns the index in the unfiltered list of the first employee with the same number, or
         * -1 when no number matches. These indexes equal ListView positions only while no search
         * text narrows the adapter.
         */
        public int getPosition(Employee employee) {
            for (Employee currentEmployee : employees) {
                if (currentEmployee.getNumber().equals(employee.getNumber())) {
                    return employees.indexOf(currentEmployee);
                }
            }
            return -1;
        }

        /**
         * Toggles the employee in temporarySelected, but only when its number exists in the
         * dialog's list; an unknown number changes nothing. onItemClick calls it only for absent
         * employees, so it adds there.
         */
        public void addSelected(Employee employee) {
            for (int i = 0; i < employees.size(); i++) {
                if (employees.get(i).getNumber().equals(employee.getNumber())) {
                    if (HourStepFragment.temporarySelected.contains(employee)) {
                        HourStepFragment.temporarySelected.remove(employee);
                    } else {
                        HourStepFragment.temporarySelected.add(employee);
                    }
                    return;
                }
            }
        }
    }
}
