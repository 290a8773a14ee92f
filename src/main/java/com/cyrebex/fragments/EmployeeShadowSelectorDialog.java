/*
 * Lets the user choose shadow employees for the current worksheet, leaving out the logged-in
 * worker. A caller can seed preselected ShadowEmployees with setEmployees; their rows are checked
 * on open and their numbers copied into the click listener. While the dialog is open, the
 * selection is kept as employee-number strings in the listener. The add button rebuilds the
 * caller's list as new ShadowEmployee objects, starts SyncShadowPlannedEmployees and dismisses.
 * The close icon dismisses without syncing.
 */
package com.cyrebex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableList;
import androidx.fragment.app.DialogFragment;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.asynctasks.SyncShadowPlannedEmployees;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.Employee;
import com.cyrebex.objects.ShadowEmployee;
import com.cyrebex.objects.Worker;

import java.util.ArrayList;
import java.util.List;

public class EmployeeShadowSelectorDialog extends DialogFragment {

    ListView employeeList;
    OnEmployeeClickListener listener;
    Button addEmployees;
    Button deselectEmployees;
    ImageView closeDialogBtn;
    /**
     * Holds the exact list passed to setEmployees. Add clears and refills it in place, so a caller
     * holding that list sees the new contents.
     */
    List<ShadowEmployee> selected;

    public static EmployeeShadowSelectorDialog newInstance(final String text){
        EmployeeShadowSelectorDialog dialog = new EmployeeShadowSelectorDialog();
        Bundle args = new Bundle();
        args.putString("title", text);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Stelt de geplande werknemers in; null wordt een lege lijst.
     * @param selected De lijst van geplande werknemers
     */
    public void setEmployees(List<ShadowEmployee> selected){
        if(selected == null){
            selected = new ArrayList<>();
        }

        this.selected = selected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.uren_werknemers_selecteren));
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.employee_selection_dialog,null,false);
        view.findViewById(R.id.searchEmployees).setVisibility(View.GONE);

        employeeList = view.findViewById(R.id.employeeList);
        employeeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        addEmployees = view.findViewById(R.id.addEmployees);
        deselectEmployees = view.findViewById(R.id.deselectEmployees);
        closeDialogBtn = view.findViewById(R.id.closeDialogBtn);

        Worker mainWorker = MainActivity.helper.getWorker();
        // Only this Employee's number is read, to find and drop the logged-in worker from the
        // choices.
        Employee employee = new Employee(mainWorker.getEmployeeName(), mainWorker.getEmployeeLastname(), mainWorker.getEmployeeNr(), 1, mainWorker.getSkills());

        // The logged-in worker is not offered as a shadow employee
        List<Employee> employees = Helper.getEmployees(getActivity());
        // Removes only the first entry with the worker's number, then stops.
        for(int i = 0; i < employees.size(); i++){
            if(employees.get(i).getNumber().equals(employee.getNumber())){
                employees.remove(i);
                break;
            }
        }
        final ArrayAdapter<Employee> adapter = new ArrayAdapter<>(getActivity(), R.layout.employee_selection_row, R.id.employee_row, employees);
        employeeList.setAdapter(adapter);

        listener = new OnEmployeeClickListener(employees);
        employeeList.setOnItemClickListener(listener);

        // Covers the case where setEmployees was never called, so the loop and the add button have
        // a list to use.
        if(selected == null){
            selected = new ArrayList<>();
        }
        // Each preselected shadow employee is checked by number and its number is seeded into the
        // listener, so pressing add without any clicks keeps the preselection.
        for(ShadowEmployee shadowEmployee : selected){
            employeeList.setItemChecked(listener.getPosition(shadowEmployee), true);
            listener.addSelected(shadowEmployee.employee_nr);
        }

        initSelectEmployeesClickListener();
        initDeselectEmployeesClickListener();

        return view;
    }

    private void initSelectEmployeesClickListener() {
        // Turns each selected number into a new ShadowEmployee and hands the list to the sync task
        // with the worksheet id and this dialog. The target fragment must be a
        // WorksheetJobDetailsEditFragment or null, or the cast throws ClassCastException.
        addEmployees.setOnClickListener(view -> {

            selected.clear();
            for(String selectedEmplyee : listener.getSelected()){
                if(selected.contains(selectedEmplyee) == false){
                    selected.add(new ShadowEmployee(selectedEmplyee));
                }
            }

            // Sync planned shadow employees
            SyncShadowPlannedEmployees syncEmployees = new SyncShadowPlannedEmployees(getContext(), MainActivity.edit.getWorksheet_id(), getFragmentManager(), selected, this, (WorksheetJobDetailsEditFragment) getTargetFragment());
            syncEmployees.execute();

            dismiss();
        });

        this.closeDialogBtn.setOnClickListener((View view) -> {
            dismiss();
        });
    }

    private void initDeselectEmployeesClickListener() {
        deselectEmployees.setOnClickListener(view -> {
            // Clears the number list as well as every check mark, so a following add sends an
            // empty selection.
            listener.selected.clear();
            for(int i = 0; i < employeeList.getCount(); i++){
                employeeList.setItemChecked(i, false);
            }
        });
    }

    /**
     * Toggles employee numbers. For example, with selected ["12"], clicking the row for "12"
     * removes it, while clicking "15" gives ["12", "15"].
     */
    private class OnEmployeeClickListener implements AdapterView.OnItemClickListener {

        ObservableList<String> selected = new ObservableArrayList<>();
        List<Employee> employees;

        public OnEmployeeClickListener(List<Employee> employees) {
            this.employees = employees;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long selectedId) {

            if (selected.size() > 0) {
                boolean saved = false;
                String employeeToRemove = null;
                for(String selected : this.selected){
                    // Compares numbers by position in the unfiltered list; this dialog hides the
                    // shared layout's search field, so positions match the adapter.
                    if(selected.equals(employees.get(position).getNumber())){
                        saved = true;
                        employeeToRemove = selected;
                    }
                }

                if(saved == false) {
                    this.addSelected(employees.get(position).getNumber());
                } else {
                    this.selected.remove(employeeToRemove);
                }
            } else {
                this.addSelected(employees.get(position).getNumber());
            }
        }

        public ObservableList<String> getSelected() {
            return selected;
        }

        /**
         * Index of the matching number in the list without the logged-in worker, or -1 when no
         * employee has that number.
         */
        public int getPosition(ShadowEmployee employee) {
            for (Employee currentEmployee : employees) {
                if (currentEmployee.getNumber().equals(employee.employee_nr)) {
                    return employees.indexOf(currentEmployee);
                }
            }
            return -1;
        }

        /**
         * Appends without a duplicate check; onItemClick calls it only for numbers that are
         * absent.
         */
        public void addSelected(String number) {
            this.selected.add(number);
        }
    }
}
