/*
 * Shows a filterable, multi-choice list of employees and edits the selection held in
 * HoursOverviewDialog.selectedEmployees. The working lists temporarySelected and temporaryDeleted
 * belong to this dialog instance, so each new instance starts with both empty. Previously applied
 * employees are checked first; when the helper's preselect setting is on and shadow employees
 * exist, they replace that working selection. Row taps, the clear button and the search filter
 * change only the working lists, and updateSelected redraws check marks from temporarySelected.
 * Only the add button writes the shared list, sets selected flags and dismisses.
 */
package com.cyrebex.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableList;
import androidx.fragment.app.DialogFragment;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.flowsteps.dialogs.HoursOverviewDialog;
import com.cyrebex.objects.Employee;

import java.util.Iterator;
import java.util.List;

public class EmployeeSelectorOverviewDialog extends DialogFragment
{
    /**
     * Unfiltered source list; getPosition indexes into it, so its positions match ListView rows
     * only while no search filter is applied.
     */
    List<Employee> employees;
    ListView employeeList;
    Button addEmployees;
    Button deselectEmployees;
    EditText employeeSearch;
    OnEmployeeClickListener listener;

    /**
     * Instance-level working lists, created lazily in onCreateView; they are not shared with other
     * screens.
     */
    ObservableList<Employee> temporarySelected = null;
    ObservableList<Employee> temporaryDeleted = null;

    /**
     * Fragments need a public no-argument constructor for recreation; create instances through
     * newInstance.
     */
    public EmployeeSelectorOverviewDialog()
    {

    }


    public static EmployeeSelectorOverviewDialog newInstance(String title)
    {
        Bundle args = new Bundle();
        args.putString("title", title);
        EmployeeSelectorOverviewDialog dialog = new EmployeeSelectorOverviewDialog();
        dialog.setArguments(args);

        return dialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        getDialog().setTitle(getString(R.string.uren_werknemers_selecteren));
        View rootView = inflater.inflate(R.layout.employee_selection_dialog, null, false);
        employeeList = rootView.findViewById(R.id.employeeList);
        employeeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        addEmployees = rootView.findViewById(R.id.addEmployees);
        deselectEmployees = rootView.findViewById(R.id.deselectEmployees);
        employeeSearch = rootView.findViewById(R.id.searchEmployees);
        // The skill-based list from HoursOverviewDialog is used only when the user has an
        // hour-type skill and that list is non-empty; otherwise the full employee list is loaded.
        if (Helper.hasAnyHourtypeSkill(getContext()))
        {
            if (HoursOverviewDialog.employeeListBySkill.size() > 0)
            {
                employees = HoursOverviewDialog.employeeListBySkill;
            }else{
                employees = Helper.getEmployees(getActivity());
            }
        }else{
            employees = Helper.getEmployees(getActivity());
        }
        // ArrayAdapter shows each Employee's toString in R.id.employee_row, and the search filter
        // matches against that text.
        final ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), R.layout.employee_selection_row, R.id.employee_row, employees);
        employeeList.setAdapter(adapter);

        listener = new OnEmployeeClickListener(employees);
        employeeList.setOnItemClickListener(listener);

        // Only the shared list needs a null guard across dialogs; the working lists are per
        // instance.
        if (HoursOverviewDialog.selectedEmployees == null)
        {
            HoursOverviewDialog.selectedEmployees = new ObservableArrayList<Employee>();
        }
        if (temporarySelected == null)
        {
            temporarySelected = new ObservableArrayList<Employee>();
        }
        if(temporaryDeleted == null)
        {
            temporaryDeleted = new ObservableArrayList<Employee>();
        }

        // reset the employee selection
        for (int i=0; i < employeeList.getCount(); i++)
            employeeList.setItemChecked(i, false);

        // check the previously selected employees
        if (!HoursOverviewDialog.selectedEmployees.isEmpty())
        {
            for(Employee employee:HoursOverviewDialog.selectedEmployees)
            {
                employeeList.setItemChecked(listener.getPosition(employee), true);
                // addSelected adds the employee when it is not already in temporarySelected and
                // also removes it from temporaryDeleted.
                listener.addSelected(employee);
            }
        }

        employeeSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                adapter.getFilter().filter(s.toString(), new Filter.FilterListener()
                {
                    @Override
                    public void onFilterComplete(int count)
                    {
                        // Filtering replaces the adapter rows, so check marks are reapplied by
                        // identity after each pass.
                        updateSelected();
                    }
                });
            }
        });

        initSelectEmployeesClickListener();
        initDeselectEmployeesClickListener();
        // This redraw runs before shadow preselection so the rows reflect the applied selection
        // when preselection is off or finds nothing.
        updateSelected();

        // Unlike the other selector dialog, shadow employees replace the applied selection here
        // and the two are not merged back.
        if (MainActivity.helper.preselectShadowEmployees())
        {
            if (!HoursOverviewDialog.selectedShadowEmployees.isEmpty())
            {
                temporarySelected.clear();
                // Redrawing after the clear unchecks every row; the loop below then checks only
                // employees whose number matches a shadow employee_nr.
                updateSelected();
                for (int i=0; i < employees.size(); i++)
                {
                    for(int j=0; j < HoursOverviewDialog.selectedShadowEmployees.size(); j++)
                    {
                        if (employees.get(i).getNumber().equals(HoursOverviewDialog.selectedShadowEmployees.get(j).employee_nr))
                        {
                            employeeList.setItemChecked(listener.getPosition(employees.get(i)), true);
                            temporarySelected.add(employees.get(i));
                        }
                    }
                }
            }
        }


        return rootView;
    }


    private void initSelectEmployeesClickListener()
    {
        addEmployees.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // copy the temporary selection into 'selectedEmployees'
                HoursOverviewDialog.selectedEmployees.clear();
                // Each working entry gets setSelected(1); the contains check stops duplicates in
                // the shared list.
                if (!temporarySelected.isEmpty())
                {
                    for (Employee employee : temporarySelected)
                    {
                        employee.setSelected(1);
                        if (!HoursOverviewDialog.selectedEmployees.contains(employee))
                        {
                            HoursOverviewDialog.selectedEmployees.add(employee);
                        }
                    }
                }

                // Deselected employees get setSelected(0) and are removed from selectedEmployees
                // when present there.
                if (!temporaryDeleted.isEmpty())
                {
                    // Runs after the copy, so an employee found in both working lists ends with
                    // setSelected(0) and is left out of selectedEmployees.
                    for(Employee employee:temporaryDeleted)
                    {
                        employee.setSelected(0);
                        if (HoursOverviewDialog.selectedEmployees.contains(employee))
                        {
                            HoursOverviewDialog.selectedEmployees.remove(employee);
                        }
                    }
                }

                // The working lists live on this instance and are discarded with it unless the
                // same instance is shown again.
                dismiss();
            }
        });
    }


    /**
     * Removes from the working selection only the employees visible under the current filter,
     * recording them as deleted; the shared selection changes on confirm.
     */
    private void initDeselectEmployeesClickListener()
    {
        deselectEmployees.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // clear the working selection and uncheck every listed employee

                for (int i=0; i < employeeList.getCount(); i++)
                {
                    employeeList.setItemChecked(i, false);
                    Employee employee = (Employee) employeeList.getItemAtPosition(i);
                    // remove returns true only when an entry was taken out, so employees that were
                    // never selected are not recorded as deleted.
                    if (temporarySelected.remove(employee))
                    {
                        temporaryDeleted.add(employee);
                    }
                }
            }
        });
    }


    public ListView getEmployeeList()
    {
        return employeeList;
    }


    private class OnEmployeeClickListener implements AdapterView.OnItemClickListener
    {
        List<Employee> employees;
        /**
         * Kept only for getSelected; the toggling below works on the outer temporarySelected and
         * temporaryDeleted.
         */
        ObservableList<Employee> selected = new ObservableArrayList<>();

        public OnEmployeeClickListener(List<Employee> employees)
        {
            this.employees = employees;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
        {
            // Toggles the tapped employee. The ListView in multiple-choice mode has already
            // flipped the row's check, so only the removal branch needs a redraw.
            if(temporarySelected.size() > 0)
            {
                boolean isAdded = false;
                for(Employee emp:temporarySelected)
                {
                    if (emp.equals(employeeList.getItemAtPosition(position)))
                    {
                        isAdded=true;
                    }
                }
                if(!isAdded)
                {
                    addSelected((Employee)employeeList.getItemAtPosition(position));
                }else{
                    for (int i=0; i < temporarySelected.size(); i++)
                    {
                        if (temporarySelected.get(i).equals(employeeList.getItemAtPosition(position)))
                        {
                            temporarySelected.remove(employeeList.getItemAtPosition(position));
                            // Stepping i back after a removal re-checks the slot the next entry
                            // shifted into, so every equal entry is removed.
                            i--;
                        }
                    }

                    // Recorded so the add button resets the flag and removes the employee from the
                    // shared list.
                    temporaryDeleted.add((Employee)employeeList.getItemAtPosition(position));
                    updateSelected();
                }
            }else{
                employeeList.getSelectedItem();
                addSelected((Employee)employeeList.getItemAtPosition(position));
            }
        }


        public ObservableList<Employee> getSelected()
        {
            return selected;
        }


        /**
         * Compares by employee number and returns the matching employee's index in the unfiltered
         * list, or -1 when none matches.
         */
        public int getPosition(Employee employee)
        {
            Iterator<Employee> iterator = employees.iterator();
            while (iterator.hasNext())
            {
                Employee emp = iterator.next();
                if (emp.getNumber().equals(employee.getNumber()))
                {
                    return employees.indexOf(emp);
                }
            }
            return -1;
        }


        /**
         * Acts only when the number is in the source list. Adding also takes the employee out of
         * temporaryDeleted, so tapping an employee off and on again leaves nothing to delete.
         */
        public void addSelected(Employee employee)
        {
            for(int i=0; i<employees.size(); i++)
            {
                if (employees.get(i).getNumber().equals(employee.getNumber()))
                {
                    if (temporarySelected.contains(employee))
                    {
                        temporarySelected.remove(employee);
                    }else{
                        temporarySelected.add(employee);
                        temporaryDeleted.remove(employee);
                    }
                    return;
                }
            }
        }
    }


    /**
     * Check state comes from temporarySelected.contains over the visible rows only, so rows hidden
     * by the filter keep their earlier state.
     */
    private void updateSelected()
    {
        for (int i=0; i < employeeList.getCount(); i++)
        {
            Employee employee = (Employee) employeeList.getItemAtPosition(i);
            employeeList.setItemChecked(i, temporarySelected.contains(employee));
        }
    }
}
