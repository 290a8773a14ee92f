/*
 * Shows a filterable, multi-choice list of employees and edits the selection kept in SlidingUren's
 * static lists. onCreateView picks the source list and clears SlidingUren.temporarySelected and
 * temporaryDeleted. It then checks rows from selectedEmployees and, when any exist, from
 * selectedShadowEmployees. Row taps, the clear button and the search filter change only
 * temporarySelected and temporaryDeleted, and updateSelected redraws check marks from
 * temporarySelected. Only the add button writes into selectedEmployees, sets each employee's
 * selected flag and dismisses the dialog.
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
import androidx.fragment.app.DialogFragment;

import com.cyrebex.R;
import com.cyrebex.data.Helper;
import com.cyrebex.layers.SlidingUren;
import com.cyrebex.objects.Employee;

import java.util.List;

public class EmployeeSelectorDialog extends DialogFragment
{
    /**
     * Unfiltered source list handed to the adapter; positions from getPosition index into it,
     * which match ListView positions only while no search filter is active, as at creation.
     */
    List<Employee> employees;
    ListView employeeList;
    Button addEmployees;
    Button deselectEmployees;
    EditText employeeSearch;
    OnEmployeeClickListener listener;


    /**
     * A public no-argument constructor lets the fragment framework recreate the dialog; use
     * newInstance to create it.
     */
    public EmployeeSelectorDialog()
    {

    }


    /**
     * Puts the title into the arguments bundle under "title", so it is kept when the fragment is
     * recreated.
     */
    public static EmployeeSelectorDialog newInstance(String title)
    {
        Bundle args = new Bundle();
        args.putString("title", title);
        EmployeeSelectorDialog dialog = new EmployeeSelectorDialog();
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
        // The skill-based list is used only when the user has an hour-type skill and that list is
        // non-empty; every other case falls back to the full list from Helper.
        if (Helper.hasAnyHourtypeSkill(getContext()))
        {
            if (SlidingUren.employeeListBySkill.size() > 0)
            {
                employees = SlidingUren.employeeListBySkill;
            }else{
                employees = Helper.getEmployees(getActivity());
            }
        }else{
            employees = Helper.getEmployees(getActivity());
        }

        // ArrayAdapter renders each Employee through its toString into the R.id.employee_row text
        // view, and its filter matches on that same text.
        final ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), R.layout.employee_selection_row, R.id.employee_row, employees);
        employeeList.setAdapter(adapter);

        listener = new OnEmployeeClickListener(employees);
        employeeList.setOnItemClickListener(listener);

        // The shared lists are created on first use so the rest of this class can assume they are
        // non-null.
        if (SlidingUren.selectedEmployees == null)
        {
            SlidingUren.selectedEmployees = new ObservableArrayList<>();
        }
        if (SlidingUren.temporarySelected == null)
        {
            SlidingUren.temporarySelected = new ObservableArrayList<>();
        }
        if(SlidingUren.temporaryDeleted == null)
        {
            SlidingUren.temporaryDeleted = new ObservableArrayList<>();
        }
        // Clearing drops working state left from an earlier opening, so each session starts from
        // the applied selection only.
        SlidingUren.temporarySelected.clear();
        SlidingUren.temporaryDeleted.clear();

        // reset the employee selection
        for (int i=0; i < employeeList.getCount(); i++)
            employeeList.setItemChecked(i, false);

        // check the previously selected employees
        if (!SlidingUren.selectedEmployees.isEmpty())
        {
            // Rows are located by employee number through getPosition, so an entry that is a
            // different object with the same number still checks the right row.
            for(Employee employee:SlidingUren.selectedEmployees)
            {
                employeeList.setItemChecked(listener.getPosition(employee), true);
                // temporarySelected was cleared above, so it starts from the applied selection.
                SlidingUren.temporarySelected.add(employee);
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
                        updateSelected();
                    }
                });
            }
        });

        initSelectEmployeesClickListener();
        initDeselectEmployeesClickListener();

        // A non-empty shadow list replaces the working selection with the listed employees whose
        // number equals a shadow employee_nr. An employee matched by two shadow entries is added
        // twice; the add button drops the duplicate.
        if (!SlidingUren.selectedShadowEmployees.isEmpty())
        {
            SlidingUren.temporarySelected.clear();
            for (int i=0; i < employees.size(); i++)
            {
                for(int j=0; j < SlidingUren.selectedShadowEmployees.size(); j++)
                {
                    if (employees.get(i).getNumber().equals(SlidingUren.selectedShadowEmployees.get(j).employee_nr))
                    {
                        employeeList.setItemChecked(listener.getPosition(employees.get(i)), true);
                        SlidingUren.temporarySelected.add(employees.get(i));
                    }
                }
            }
        }

        // Merges the applied selection back after the shadow step; for example, selected {A} and
        // shadow {B} give a working list of [B, A].
        for (int j=0; j < SlidingUren.selectedEmployees.size(); j++)
        {
            if (!SlidingUren.temporarySelected.contains(SlidingUren.selectedEmployees.get(j)))
            {
                SlidingUren.temporarySelected.add(SlidingUren.selectedEmployees.get(j));
            }
        }

        // Final redraw makes every check mark match temporarySelected, including rows checked
        // earlier whose employee was cleared by the shadow step.
        updateSelected();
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
                SlidingUren.selectedEmployees.clear();
                // Each working entry gets setSelected(1); the contains check keeps duplicates out
                // of selectedEmployees.
                if (!SlidingUren.temporarySelected.isEmpty())
                {
                    for (Employee employee : SlidingUren.temporarySelected)
                    {
                        employee.setSelected(1);
                        if (!SlidingUren.selectedEmployees.contains(employee))
                        {
                            SlidingUren.selectedEmployees.add(employee);
                        }
                    }
                }

                // Deselected employees not in the final selection get setSelected(0); the removal
                // only runs for entries not already in selectedEmployees, so it has no effect on the list.
                if (!SlidingUren.temporaryDeleted.isEmpty())
                {
                    for(Employee employee:SlidingUren.temporaryDeleted)
                    {
                        if (!SlidingUren.selectedEmployees.contains(employee))
                        {
                            employee.setSelected(0);
                            SlidingUren.selectedEmployees.remove(employee);
                        }
                    }
                }

                // Dismissing is the only way this dialog closes after applying changes; the
                // working lists stay in SlidingUren until the next opening clears them.
                dismiss();
            }
        });
    }


    /**
     * Clearing records the applied selection as deleted, to be applied on confirmation, and
     * removes from the working selection only the employees visible under the current filter.
     */
    private void initDeselectEmployeesClickListener()
    {
        deselectEmployees.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // clear the working selection and uncheck every listed employee
                SlidingUren.temporaryDeleted.addAll(SlidingUren.selectedEmployees);

                // getCount covers only the rows passing the current search filter, so hidden
                // employees keep their working selection.
                for (int i=0; i < employeeList.getCount(); i++)
                {
                    employeeList.setItemChecked(i, false);
                    Employee employee = (Employee) employeeList.getItemAtPosition(i);
                    SlidingUren.temporarySelected.remove(employee);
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

        public OnEmployeeClickListener(List<Employee> employees)
        {
            this.employees = employees;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
        {
            // Toggles the tapped employee. In CHOICE_MODE_MULTIPLE the ListView flips the row's
            // check before this runs, so the add branch needs no redraw; the remove branch redraws
            // to keep rows in step.
            if(SlidingUren.temporarySelected.size() > 0)
            {
                boolean isAdded = false;
                for (int i=0; i < SlidingUren.temporarySelected.size(); i++)
                {
                    if (SlidingUren.temporarySelected.get(i).equals(employeeList.getItemAtPosition(position)))
                    {
                        isAdded=true;
                    }
                }
                if(!isAdded)
                {
                    addSelected((Employee)employeeList.getItemAtPosition(position));
                }else{
                    for (int i=0; i < SlidingUren.temporarySelected.size(); i++)
                    {
                        if (SlidingUren.temporarySelected.get(i).equals(employeeList.getItemAtPosition(position)))
                        {
                            SlidingUren.temporarySelected.remove(employeeList.getItemAtPosition(position));
                            // remove(Object) drops the first equal entry and shifts later ones
                            // left; stepping i back re-examines the shifted slot, so every
                            // duplicate goes.
                            i--;
                        }
                    }

                    // Recorded so the add button can set the employee's selected flag back to 0.
                    SlidingUren.temporaryDeleted.add((Employee)employeeList.getItemAtPosition(position));
                    updateSelected();
                }
            }else{
                employeeList.getSelectedItem();
                addSelected((Employee)employeeList.getItemAtPosition(position));
            }
        }


        /**
         * Matches by number and returns that employee's index in the unfiltered list, or -1 when
         * no number matches.
         */
        public int getPosition(Employee employee)
        {
            for (Employee emp:employees)
            {
                if (emp.getNumber().equals(employee.getNumber()))
                {
                    return employees.indexOf(emp);
                }
            }
            return -1;
        }


        /**
         * Acts only when the employee's number is in the source list. An entry already in
         * temporarySelected is removed instead of added, so a second call undoes the first.
         */
        public void addSelected(Employee employee)
        {
            for(int i=0; i<employees.size(); i++)
            {
                if (employees.get(i).getNumber().equals(employee.getNumber()))
                {
                    if (SlidingUren.temporarySelected.contains(employee))
                    {
                        SlidingUren.temporarySelected.remove(employee);
                    }else{
                        SlidingUren.temporarySelected.add(employee);
                    }
                    return;
                }
            }
        }
    }


    /**
     * Walks the visible rows and sets each check from temporarySelected.contains, which uses
     * Employee.equals rather than the number.
     */
    private void updateSelected()
    {
        for (int i=0; i < employeeList.getCount(); i++)
        {
            Employee employee = (Employee) employeeList.getItemAtPosition(i);
            employeeList.setItemChecked(i, SlidingUren.temporarySelected.contains(employee));
        }
    }
}
