/*
 * Lets the user pick one employee from the full employee list. A row click stores that Employee in
 * the listener. The add button dismisses and notifies the fragment only when a current number was
 * set, a row was picked, and the picked number differs from the current one.
 */
package com.cyrebex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.cyrebex.R;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.Employee;

import java.util.List;

/**
 * Single-select dialog that picks one employee and passes that employee's number to the
 * CyrebexView fragment.
 */
public class EmployeeSingleSelectorDialog extends DialogFragment {

    ListView employeeList;
    CyrebexView fragment;
    OnEmployeeClickListener listener;
    Button addEmployees;
    /**
     * Number of the employee currently in use; while it is null, the add button sends nothing.
     */
    String employeeNr;

    public static EmployeeSingleSelectorDialog newInstance() {
        return new EmployeeSingleSelectorDialog();
    }

    public void setCurrentEmployee(String employeeNr){
        this.employeeNr = employeeNr;
    }

    /**
     * Must be called with a non-null view before add is pressed with a different employee picked,
     * since the callback is made on it directly.
     */
    public void setFragment(CyrebexView tijdsopslaan){
        this.fragment = tijdsopslaan;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.uren_werknemers_selecteren));
        View view = inflater.inflate(R.layout.employee_single_selection_dialog, null, false);

        employeeList = view.findViewById(R.id.employeeList);
        employeeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        addEmployees = view.findViewById(R.id.addEmployees);

        List<Employee> employees = Helper.getEmployees(getActivity());
        final ArrayAdapter<Employee> adapter = new ArrayAdapter<>(getActivity(), R.layout.employee_selection_row, R.id.employee_row, employees);
        employeeList.setAdapter(adapter);

        listener = new OnEmployeeClickListener(employees);
        employeeList.setOnItemClickListener(listener);

        addEmployees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getSelected is null when no row was tapped, and then nothing is sent. For
                // example, with current "7", picking "7" sends nothing, while picking "9" sends
                // "9".
                Employee employee = listener.getSelected();
                dismiss();

                if(employeeNr != null && employee != null) {
                    if (employeeNr.equals(employee.getNumber()) == false) {
                        fragment.tussenTijdsOpslaanVerzenden(employee.getNumber());
                    }
                }
            }
        });

        return view;
    }

    private class OnEmployeeClickListener implements AdapterView.OnItemClickListener {

        Employee selected = null;
        List<Employee> employees;

        public OnEmployeeClickListener(List<Employee> employees) {
            this.employees = employees;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long selectedId) {

            // Each click overwrites the previous one, so the last tapped row wins, matching
            // CHOICE_MODE_SINGLE.
            selected = employees.get(position);
        }

        public Employee getSelected() {
            return selected;
        }
    }
}
