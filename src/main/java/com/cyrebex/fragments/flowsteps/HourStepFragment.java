/*
 * Drives the hours step of a worksheet workflow: a form for date, times, break, remark, travel
 * flag and distance, skill and hour type, above the hour rows of MainActivity.edit. The add button
 * validates the form, asks TimerController which hour types cover the interval, and writes one row
 * per selected employee, or one per employee and matching type when several match. Tapping a row
 * loads it for editing and a long press deletes it. Selected employees live in static observable
 * lists shared with the employee selector dialog. onCreate stores the activity and inflater that
 * onViewCreated's initWerkzaamhedenLayer then uses to find every view and wire the listeners.
 */
package com.cyrebex.fragments.flowsteps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableList;

import com.stepstone.stepper.VerificationError;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.UrenAdapter;
import com.cyrebex.adapters.UrenListItem;
import com.cyrebex.asynctasks.GetShadowPlannedEmployees;
import com.cyrebex.custom.InstantAutoComplete;
import com.cyrebex.custom.KeyboardUtils;
import com.cyrebex.custom.LinkedHashMapAdapter;
import com.cyrebex.data.Helper;
import com.cyrebex.data.TimerController;
import com.cyrebex.fragments.EmployeeSelectorStandardDialog;
import com.cyrebex.fragments.TravelWizardFragment;
import com.cyrebex.fragments.flowsteps.interfaces.TravelWizardCallback;
import com.cyrebex.objects.Employee;
import com.cyrebex.objects.HourType;
import com.cyrebex.objects.ShadowEmployee;
import com.cyrebex.objects.Skill;
import com.cyrebex.objects.Worker;
import com.cyrebex.objects.Worksheet;
import com.cyrebex.workflow.MultiPaneWorkflowActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements TravelWizardCallback so the TravelWizardFragment opened by reistijdchange, with this
 * fragment as its target, can return a remark and distance through setReisTijdValues.
 */
public class HourStepFragment extends BaseStepFragment implements TravelWizardCallback {


    /**
     * Static, so the list outlives any one fragment instance; onCreateView clears it and
     * initWerkzaamhedenLayer refills it. While selectedEmployeesCallback is registered, every
     * insertion or removal rewrites the employee button label and the names text.
     */
    public static ObservableList<Employee> selectedEmployees;
    /**
     * Shadow-planned employees chosen for the current entry. Their employee_nr values are matched
     * against allEmployees to pre-select Employee objects, and the logged-in employee's number is
     * added during setup when it is missing.
     */
    public static ObservableList<ShadowEmployee> selectedShadowEmployees = null;
    /**
     * Neither this list nor temporaryDeleted is assigned in this class; both are only cleared in
     * onCreateView and returned by their getters.
     */
    public static ObservableList<Employee> temporarySelected = null;
    public static ObservableList<Employee> temporaryDeleted = null;
    /**
     * Tags under which the date and time picker dialogs are shown through the activity's fragment
     * manager.
     */
    private static final String FRAG_TAG_TIME_PICKERS_START = "timePickerDialogFragmentStart";
    private static final String FRAG_TAG_TIME_PICKER_END = "timePickerDialogFragmentEnd";
    private static final String FRAG_TAG_DATE_PICKER = "fragment_date_picker_name";
    private ListView urenlistView;
    private EditText editTextTravelDistance;
    private UrenAdapter uren_adapter;
    private View view;
    private int timerType;
    private EditText starttijdedit, eindtijdedit, opmerking, workbreak;
    private View slidingLayerWerkzaamhedenView;
    /**
     * Hour types matched to the current interval. Its size picks the add path: more than one
     * splits the entry into a row per type, exactly one supplies the code, and none falls back to
     * the spinner entry. It is null until processesCalendarss, resetLayerFields, a time pick, a
     * row tap or the add button sets it.
     */
    public List<HourType> timerTypesFound;
    /**
     * Non-null while a tapped row is being edited, so the add button updates or replaces this row
     * instead of appending. It is set back to null when the row is saved in place or deleted.
     */
    private UrenListItem edited_uren_row;
    public LayoutInflater inflater;
    private Button buttonUrenToevoegen, btnWerknemers;
    private EditText datum;
    private int workerPos;
    private TextView selectedEmployeeNames;
    private LinearLayout laydatum, laystart, layeind, layhourtypes, layemployees, slidingHoursSkill;
    private CheckBox reistijd_checkbox;
    public MultiPaneWorkflowActivity workflowActivity;
    private final List<Skill> skillList = new ArrayList<>();
    private List<Skill> allSkills;
    private DatePickerDialog.OnDateSetListener vanafdate;
    private TimePickerDialog.OnTimeSetListener starttime, eindtime;
    Activity mContext;
    Calendar endTimer;
    Calendar startTime;
    /**
     * Hour-type spinner entry saved before the spinner is rebuilt, so processesCalendarss and
     * initHourTypeList can reselect the entry with the same code in the new adapter.
     */
    public Map.Entry<String, String> selectedType = null;
    /**
     * vanafcal holds the chosen date and starttijd/eindtijd the chosen times; the add button
     * copies vanafcal's year, month and day into both times before validating.
     */
    private Calendar vanafcal = Calendar.getInstance(), starttijd = Calendar.getInstance(), eindtijd = Calendar.getInstance();
    private List<UrenListItem> uren;
    List<String> workerSkills = new ArrayList<>();
    private String defaultSkill;
    /**
     * Both are built when the fragment object is constructed, so MainActivity.helper must already
     * hold a worker at that point; loggedInEmployee is created from that worker's name, number and
     * skills.
     */
    Worker currentWorker = MainActivity.helper.getWorker();
    Employee loggedInEmployee = new Employee(currentWorker.getEmployeeName(), currentWorker.getEmployeeLastname(), currentWorker.getEmployeeNr(), 1, currentWorker.getSkills());
    /**
     * Filled by mapEmployeesBySkill with every skill that has at least one hour type;
     * skillsWithoutHours stays true unless one of those skills has at least one employee.
     */
    private List<Skill> skillsWithHours = new ArrayList<>();
    private boolean skillsWithoutHours = true;
    private List<Employee> allEmployees;
    private List<ShadowEmployee> allShadowEmployees;
    private Spinner hourtypes;
    /**
     * Spinner entry from the last onItemSelected; its key is the hour-type code used when
     * TimerController does not return exactly one type. Null until the spinner first reports a
     * selection.
     */
    Map.Entry<String, String> entry;
    /**
     * Skill code to the employees who hold it, for skills that have hour types only; built by
     * mapEmployeesBySkill.
     */
    private Map<String, List<Employee>> employeesBySkills;
    /**
     * Static list handed to the employee selector dialog; initEmployeeListBySkill points it at the
     * list stored in employeesBySkills for the current skill, not at a copy of it.
     */
    public static List<Employee> employeeListBySkill = new ArrayList<>();
    InstantAutoComplete slidingHoursSkillText;
    /**
     * Kept so onDestroyView can unregister it; because selectedEmployees is static, a callback
     * left registered would keep writing to the views of a destroyed fragment.
     */
    private ObservableList.OnListChangedCallback<ObservableList<Employee>> selectedEmployeesCallback;

    public HourStepFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_step_hour, container, false);
        // The static selection lists survive from earlier instances of this fragment, so they are
        // emptied here before onViewCreated repopulates them for the current worksheet.
        if (temporarySelected != null) {
            temporarySelected.clear();
        }
        if (temporaryDeleted != null) {
            temporaryDeleted.clear();
        }
        if (selectedEmployees != null) {
            selectedEmployees.clear();
        }

        if(selectedShadowEmployees != null){
            selectedShadowEmployees.clear();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the two calendars in startTime and endTimer; the timerType argument is not stored.
     */
    public void setValues(int timerType, Calendar starttijd, Calendar eindtijd) {
        endTimer = eindtijd;
        startTime = starttijd;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before disableFields, since it is what finds the fields that disableFields
        // switches off.
        initWerkzaamhedenLayer();

        Worksheet worksheet = MainActivity.edit;

        // The form is read-only when the worksheet status is "Verzonden", or when the shadow order
        // is not "0" and the current worker is not the worksheet owner; initUrenList applies the
        // same test to the row listeners.
        if (worksheet.getStatus().equals("Verzonden") || (!worksheet.getShadowOrder().equals("0") && !worksheet.getWorksheetOwner().equals(MainActivity.helper.getWorker().getEmployeeNr()))) {
            disableFields();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this.getActivity();
        // The host must be a MultiPaneWorkflowActivity, otherwise this cast throws. The inflater
        // stored below is the one initWerkzaamhedenLayer uses, which works because onCreate runs
        // before onViewCreated.
        workflowActivity = (MultiPaneWorkflowActivity) this.getActivity();

        new GetShadowPlannedEmployees(getContext(), MainActivity.edit.getWorksheet_id()).execute();

        inflater = workflowActivity.getLayoutInflater();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (selectedEmployees != null && selectedEmployeesCallback != null) {
            selectedEmployees.removeOnListChangedCallback(selectedEmployeesCallback);
        }
    }

    /**
     * Fills the date and time fields from a pair of calendars. The calendars are stored by
     * reference, not copied, so vanafcal and starttijd become the caller's start calendar itself
     * and later picker changes modify it. timerTypesFound must already be non-null, since its size
     * decides whether the hour-type row is shown.
     */
    public void setTimerValues(Calendar starttijd, Calendar eindtijd) {
        datum.setText(new SimpleDateFormat("dd-MM-yyyy").format(starttijd.getTime()));
        starttijdedit.setText(new SimpleDateFormat("HH:mm").format(starttijd.getTime()));
        eindtijdedit.setText(new SimpleDateFormat("HH:mm").format(eindtijd.getTime()));
        this.starttijd = starttijd;
        this.eindtijd = eindtijd;
        vanafcal = starttijd;
        if (timerTypesFound.size() > 0) {
            // A matched type supplies the code, so the manual hour-type choice is hidden; with no
            // match the spinner is shown.
            layhourtypes.setVisibility(View.GONE);
        } else {
            layhourtypes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matches the interval begin to eind against the hour types of the given subtype, then
     * rebuilds the spinner when nothing matched. The spinner selection is read first so it can be
     * restored after the rebuild. A subtype of -1 skips matching. begin and eind lose their
     * milliseconds, since they are modified in place.
     */
    public void processesCalendarss(Calendar begin, Calendar eind, int subTimerType) {
        selectedType = (Map.Entry) hourtypes.getSelectedItem();
        timerType = subTimerType;
        timerTypesFound = new ArrayList<>();
        if (subTimerType != -1) {
            List<HourType> timerTypes = Helper.getHourTypes(workflowActivity);
            if (timerTypes.size() > 0) {

                for (HourType availableTimerType : timerTypes) {
                    if (availableTimerType.datesSet()) {
                        HourType timerTypeUsed = availableTimerType;
                        // getStart and getEnd receive clones, so any change they make lands on the
                        // copies and not on begin or eind.
                        long timerTypeBegin = timerTypeUsed.getStart((Calendar) begin.clone()).getTimeInMillis();
                        long timerTypeEnd = timerTypeUsed.getEnd((Calendar) eind.clone()).getTimeInMillis();

                        begin.set(Calendar.MILLISECOND, 0);
                        eind.set(Calendar.MILLISECOND, 0);

                        long beginTimerMilis = begin.getTimeInMillis();
                        long endTimerMilis = eind.getTimeInMillis();

                        // A type whose window fully contains the interval, is active on that
                        // weekday and has the wanted subtype replaces any partial matches
                        // collected so far and ends the search; window 08:00-17:00 contains
                        // 09:00-12:00, for example. The weekday is renumbered from Calendar's
                        // Sunday=1..Saturday=7 to Monday=1..Sunday=7, so Monday (2) becomes 1 and
                        // Sunday (1) becomes 7.
                        if (timerTypeBegin <= beginTimerMilis && timerTypeEnd >= endTimerMilis) {
                            if ((availableTimerType.getDays(begin.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : begin.get(Calendar.DAY_OF_WEEK) - 1)) && subTimerType == availableTimerType.getSubType()) {
                                timerTypesFound = new ArrayList<>();
                                timerTypesFound.add(availableTimerType);
                                break;
                            }
                        } else if ((timerTypeBegin <= beginTimerMilis && timerTypeBegin <= endTimerMilis && timerTypeEnd <= endTimerMilis && timerTypeEnd >= beginTimerMilis) ||
                                (timerTypeBegin >= beginTimerMilis && timerTypeBegin <= endTimerMilis && timerTypeEnd >= endTimerMilis && timerTypeEnd >= beginTimerMilis) ||
                                (timerTypeBegin >= beginTimerMilis && timerTypeBegin <= endTimerMilis && timerTypeEnd <= endTimerMilis && timerTypeEnd >= beginTimerMilis)) {
                            // Reached when the window only overlaps the interval: it starts before
                            // and ends inside, starts inside and ends after, or lies wholly
                            // inside. For window 08:00-17:00 and interval 16:00-18:00 the first
                            // case holds, and the type is added after the same weekday and subtype
                            // check.
                            if ((availableTimerType.getDays(begin.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : begin.get(Calendar.DAY_OF_WEEK) - 1)) && subTimerType == availableTimerType.getSubType()) {
                                timerTypesFound.add(availableTimerType);
                            }
                        }
                    }
                }
            }
        }
        // No type matched, so the user must choose one: the spinner is refilled with every hour
        // type and the previous choice is reselected by code, or the first entry when that code is
        // gone.
        if (timerTypesFound.size() <= 0) {
            List<HourType> timerTypes = Helper.getHourTypes(workflowActivity);
            if (timerTypes.size() > 0) {
                layhourtypes.setVisibility(View.VISIBLE);
                LinkedHashMap<String, String> newTimertypesList = new LinkedHashMap();
                String typename;
                int findSelected = 0;
                int currentItem = 0;
                for (HourType typeToShow : timerTypes) {
                    // Prices are shown in the spinner text unless the SHOW_PRICES tablet setting
                    // is exactly "0"; an unset setting shows them.
                    if (Helper.getTabletSetting(getContext(), "SHOW_PRICES") == null || !Helper.getTabletSetting(getContext(), "SHOW_PRICES").equals("0")) {
                        typename = typeToShow.toSpinnerString(true);
                    } else {
                        typename = typeToShow.toSpinnerString(false);
                    }
                    // A LinkedHashMap keeps insertion order, so an entry's spinner position equals
                    // the loop counter recorded in findSelected.
                    newTimertypesList.put(typeToShow.getCode(), typename);
                    if (selectedType != null) {
                        if (typeToShow.getCode().equals(selectedType.getKey())) {
                            findSelected = currentItem;
                        }
                    }
                    currentItem++;
                }

                LinkedHashMapAdapter dataAdapter = new LinkedHashMapAdapter(workflowActivity, android.R.layout.simple_spinner_item, newTimertypesList);
                dataAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                hourtypes.setAdapter(dataAdapter);

                if (selectedType != null) {
                    hourtypes.setSelection(findSelected, false);
                }

            }
        }
    }

    /**
     * Checks the travel checkbox for a travel timer and unchecks it for a working timer.
     */
    public void setTimerType(int timer) {
        timerType = timer;
        if (timer == TimerController.TIMER_WORKING) {
            // setChecked runs with reistijdchange attached, so this can open the travel wizard or
            // rewrite the remark, unlike the places that detach the listener first. Any other
            // timer value leaves the checkbox unchanged.
            reistijd_checkbox.setChecked(false);
        } else if (timer == TimerController.TIMER_TRAVEL) {
            reistijd_checkbox.setChecked(true);
        }
    }

    public void enableFields() {
        datum.setEnabled(true);
        starttijdedit.setEnabled(true);
        eindtijdedit.setEnabled(true);
        opmerking.setEnabled(true);
        workbreak.setEnabled(true);
        editTextTravelDistance.setEnabled(true);
        reistijd_checkbox.setEnabled(true);
        laydatum.setEnabled(true);
        laystart.setEnabled(true);
        layeind.setEnabled(true);
        buttonUrenToevoegen.setEnabled(true);
    }

    /**
     * Puts the form into read-only mode. Needs initWerkzaamhedenLayer to have run, because
     * slidingHoursSkillText is only found in initSkillList and btnWerknemers in initUrenList.
     */
    public void disableFields() {
        datum.setEnabled(false);
        starttijdedit.setEnabled(false);
        editTextTravelDistance.setEnabled(false);
        eindtijdedit.setEnabled(false);
        opmerking.setEnabled(false);
        workbreak.setEnabled(false);
        reistijd_checkbox.setEnabled(false);
        laydatum.setEnabled(false);
        laystart.setEnabled(false);
        layeind.setEnabled(false);
        buttonUrenToevoegen.setEnabled(false);
        slidingHoursSkillText.setEnabled(false);
        btnWerknemers.setEnabled(false);
    }

    /**
     * Returns the form to its empty add state after a save or a delete. If no employee is
     * selected, the logged-in worker's employee record is selected again.
     */
    public void resetLayerFields() {
        buttonUrenToevoegen.setText(R.string.urenToevoegen);
        datum.setText("");
        datum.setBackgroundColor(Color.WHITE);
        starttijdedit.setText("");
        eindtijdedit.setText("");
        opmerking.setText("");
        workbreak.setText("");
        editTextTravelDistance.setText("");
        if (selectedEmployees.size() == 0) {
            selectedEmployees.add(Helper.getEmployee(workflowActivity, MainActivity.helper.getWorker().getEmployeeNr()));
        }
        // The checkbox listener is detached while unchecking so reistijdchange neither clears the
        // remark and distance nor opens the travel wizard.
        reistijd_checkbox.setOnCheckedChangeListener(null);
        reistijd_checkbox.setChecked(false);
        reistijd_checkbox.setOnCheckedChangeListener(reistijdchange);
        uren_adapter.notifyDataSetChanged();

        if (MainActivity.edit != null) {
            // A new adapter is built over the worksheet's current hour list so the rows shown
            // match MainActivity.edit after rows were added or removed.
            uren_adapter = new UrenAdapter(workflowActivity, MainActivity.edit.getUren());
            urenlistView.setAdapter(uren_adapter);
        }

        // The employee button is shown for two or more employees and hidden for one; with an empty
        // list its visibility is left as it was.
        if (allEmployees.size() > 0) {
            if (allEmployees.size() > 1) {
                btnWerknemers.setVisibility(View.VISIBLE);
            } else {
                btnWerknemers.setVisibility(View.GONE);
            }
        }

        // Cleared so matches from the last entry cannot decide the code or row split of the next
        // one.
        timerTypesFound = new ArrayList<>();
    }

    /**
     * Loads employees, skills, shadow-planned employees and the stored default skill, then finds
     * and wires the form in the fragment's root view. Order matters: initPickers finds hourtypes
     * and layhourtypes before initUrenList and initHourTypeList use them, the selection lists and
     * their callback exist before any employee is added, and initSkillList runs last because its
     * default-skill setText fires the skill watcher, which rewrites selectedEmployees.
     */
    private View initWerkzaamhedenLayer() {

        slidingLayerWerkzaamhedenView = inflater.inflate(R.layout.dialog_step_hours, null);
        selectedEmployeeNames = view.findViewById(R.id.selectedEmployeeNames);

        // Get all available employees and skills
        allEmployees = Helper.getEmployees(workflowActivity);
        allSkills = Helper.getSkillsList(workflowActivity);
        allShadowEmployees = Helper.getShadowPlannedEmployees(workflowActivity);
        defaultSkill = Helper.getSkillsDefault(workflowActivity);

        // Map employees depending on their skill
        employeesBySkills = mapEmployeesBySkill();

        initPickers();
        initUrenList();
        // With an empty code list no skill-specific types exist, so the spinner gets the hour
        // types linked to no skill, or the row is hidden when there are none.
        initHourTypeList(new ArrayList<>());

        // The static lists are created once and reused by later instances, which is why
        // onCreateView only clears them.
        if (selectedEmployees == null) {
            selectedEmployees = new ObservableArrayList<>();
        }

        if (selectedShadowEmployees == null) {
            selectedShadowEmployees = new ObservableArrayList<>();
        }


        // Only insertions and removals update the UI. Both rewrite the button label as the count
        // plus a text resource, and the names text as "First Last " for a single employee or every
        // name followed by ", " for two or more, for example "A B, C D, ".
        selectedEmployeesCallback = new ObservableList.OnListChangedCallback<ObservableList<Employee>>() {
            @Override
            public void onChanged(ObservableList<Employee> sender) {

            }

            @Override
            public void onItemRangeChanged(ObservableList<Employee> sender, int positionStart, int itemCount) {

            }

            @Override
            public void onItemRangeInserted(ObservableList<Employee> sender, int positionStart, int itemCount) {
                Log.d("Selected: ", "Item Inserted");
                btnWerknemers.setText(selectedEmployees.size() + " " + workflowActivity.getString(R.string.uren_werknemers));
                String rows = "";
                if (selectedEmployees.size() < 2) {
                    rows = selectedEmployees.get(0).getFirstname() + " " + selectedEmployees.get(0).getLastname() + " ";
                } else {
                    for (int i = 0; i < selectedEmployees.size(); i++) {
                        rows += selectedEmployees.get(i).getFirstname() + " " + selectedEmployees.get(i).getLastname() + ", ";
                    }
                }
                selectedEmployeeNames.setText(rows);
            }

            @Override
            public void onItemRangeMoved(ObservableList<Employee> sender, int fromPosition, int toPosition, int itemCount) {

            }

            @Override
            public void onItemRangeRemoved(ObservableList<Employee> sender, int positionStart, int itemCount) {
                Log.d("Selected: ", "ItemRangeRemoved!");
                btnWerknemers.setText(selectedEmployees.size() + " " + workflowActivity.getString(R.string.uren_werknemers));
                String rows = "";
                // ObservableArrayList.clear reports its removed range here, so clearing the
                // selection empties the names text.
                if (selectedEmployees.isEmpty()) {
                    rows = "";
                } else {

                    if (selectedEmployees.size() < 2) {
                        rows = selectedEmployees.get(0).getFirstname() + " " + selectedEmployees.get(0).getLastname() + " ";
                    } else {
                        for (int i = 0; i < sender.size(); i++) {
                            rows += selectedEmployees.get(i).getFirstname() + " " + selectedEmployees.get(i).getLastname() + ", ";
                        }
                    }
                }
                selectedEmployeeNames.setText(rows);

            }
        };
        selectedEmployees.addOnListChangedCallback(selectedEmployeesCallback);

        // Pre-select shadow planned
        if (MainActivity.helper.preselectShadowEmployees()) {

            if (selectedShadowEmployees.size() == 0) {
                for (int i = 0; i < allShadowEmployees.size(); i++) {
                    selectedShadowEmployees.add(allShadowEmployees.get(i));
                }

            } else {
                selectedShadowEmployees.clear();
                selectedShadowEmployees.clear();
                for (int i = 0; i < allShadowEmployees.size(); i++) {
                    selectedShadowEmployees.add(allShadowEmployees.get(i));
                }
            }
        }
        // If not, pre-select only logged in employee
        else {
            selectedEmployees.add(loggedInEmployee);
        }

        // Make sure the logged in employee is in shadow planned
        boolean loggedInSelected = false;
        // Compares employee numbers with equals; when none matches, a ShadowEmployee carrying only
        // the logged-in number is appended.
        for (int i = 0; i < selectedShadowEmployees.size(); i++) {
            if (selectedShadowEmployees.get(i).employee_nr.equals(loggedInEmployee.getNumber())) {
                loggedInSelected = true;
            }
        }

        if (!loggedInSelected) {
            selectedShadowEmployees.add(new ShadowEmployee(loggedInEmployee.getNumber()));
        }

        // Skill codes of the current worker; initDefaultSkill uses them to pick the starting
        // skill.
        workerSkills = MainActivity.helper.getWorker().getSkills();

        // Turns shadow-planned numbers into Employee objects from allEmployees; numbers without a
        // matching employee are skipped, and employees already selected are not added twice.
        if (MainActivity.helper.preselectShadowEmployees()) {
            for (int i = 0; i < selectedShadowEmployees.size(); i++) {
                for (int j = 0; j < allEmployees.size(); j++) {
                    if (allEmployees.get(j).getNumber().equals(selectedShadowEmployees.get(i).employee_nr)) {
                        if (!selectedEmployees.contains(allEmployees.get(j))) {
                            selectedEmployees.add(allEmployees.get(j));
                        }
                    }
                }
            }
        }

        initSkillList();

        return slidingLayerWerkzaamhedenView;
    }

    /**
     * Builds the skill-code-to-employees map from fresh Helper lists. An employee belongs to a
     * skill when its skill list contains that code exactly. skillsWithHours is appended to, not
     * replaced. Example: skill W with hour types and skill X without, employee P holding W and Q
     * holding X, gives {W: [P]}, skillsWithHours [W] and skillsWithoutHours false. A skill with
     * hour types but no employees still gets a key with an empty list.
     */
    public Map<String, List<Employee>> mapEmployeesBySkill() {
        Map<String, List<Employee>> employeeSkillMap = new HashMap<>();
        List<Skill> skillList = Helper.getSkillsList(workflowActivity);
        List<Employee> employeesList = Helper.getEmployees(workflowActivity);
        for (Skill skill : skillList) {
            if (skill.getSkillHourTypeList().size() > 0) {
                skillsWithHours.add(skill);
            }
        }
        for (int i = 0; i < skillsWithHours.size(); i++) {
            List<Employee> employeeList = new ArrayList<>();
            for (int j = 0; j < employeesList.size(); j++) {
                // The inner loop repeats the same contains test once per skill the employee holds;
                // the contains check below keeps each employee listed once.
                for (int l = 0; l < employeesList.get(j).getSkills().size(); l++) {
                    if (employeesList.get(j).getSkills().contains(skillsWithHours.get(i).getSkillCode())) {
                        if (!employeeList.contains(employeesList.get(j))) {
                            employeeList.add(employeesList.get(j));
                        }
                    }
                }
            }
            if (employeeList.size() > 0) {
                skillsWithoutHours = false;
            }

            // The map is a HashMap, so the key order that initDefaultSkill treats as first is the
            // map's iteration order, not the skill list order.
            employeeSkillMap.put(skillsWithHours.get(i).getSkillCode(), employeeList);
        }
        return employeeSkillMap;
    }

    /**
     * Binds the worksheet's hour rows to the list view and wires the row tap (edit), long press
     * (delete), travel distance field, employee button, add button and date header sort.
     */
    private void initUrenList() {

        urenlistView = view.findViewById(R.id.UrenList);

        uren_adapter = new UrenAdapter(workflowActivity, MainActivity.edit.getUren());

        urenlistView.setAdapter(uren_adapter);

        Worksheet worksheet = MainActivity.edit;

        // Stops the enclosing scroll container from taking over the gesture so the list can scroll
        // on its own; returning false leaves normal list handling in place.
        urenlistView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // Read-only worksheets get no row listeners, so rows cannot be opened for editing or
        // deleted.
        if (worksheet.getStatus().equals("Verzonden") || (!worksheet.getShadowOrder().equals("0") && !worksheet.getWorksheetOwner().equals(MainActivity.helper.getWorker().getEmployeeNr()))) {
            urenlistView.setOnItemClickListener(null);
        } else {
            urenlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Loads the tapped row into the form and switches the button to save, so the
                    // next press takes the edit path for this row.
                    edited_uren_row = (UrenListItem) parent.getItemAtPosition(position);

                    buttonUrenToevoegen.setText(R.string.opslaan);

                    // Matching uses the timer returned by Helper.getSelectedTimer, not the travel
                    // checkbox, and the skill text as it was before this row's skill is loaded
                    // below.
                    timerTypesFound = TimerController.processesCalendars(getContext(), edited_uren_row.getBeginCal(), edited_uren_row.getEindCal(), Helper.getSelectedTimer(workflowActivity.getApplicationContext(), ""), slidingHoursSkillText.getText().toString(), layhourtypes);

                    datum.setText(edited_uren_row.getDatumCalField());
                    starttijdedit.setText(edited_uren_row.getBeginCalField());
                    eindtijdedit.setText(edited_uren_row.getEindCalField());
                    opmerking.setText(edited_uren_row.getOpmerking());
                    workbreak.setText(edited_uren_row.getBreakTime());
                    editTextTravelDistance.setText(edited_uren_row.getDistanceInKm() + "");
                    // The listener is detached while the row's travel flag is applied, so loading
                    // a row neither opens the travel wizard nor rewrites its remark and distance.
                    reistijd_checkbox.setOnCheckedChangeListener(null);
                    reistijd_checkbox.setChecked(edited_uren_row.isChecked());
                    reistijd_checkbox.setOnCheckedChangeListener(reistijdchange);

                    // Clones, so the pickers edit copies and the row's own calendars only change
                    // when the row is saved.
                    vanafcal = (Calendar) edited_uren_row.getDatumCal().clone();
                    starttijd = (Calendar) edited_uren_row.getBeginCal().clone();
                    eindtijd = (Calendar) edited_uren_row.getEindCal().clone();

                    String selectedTypeCode = edited_uren_row.getCode();

                    // Setting the skill text fires the skill watcher, which reloads the hour-type
                    // spinner for that skill before the code is matched below. If the lookup
                    // throws, the row's skill falls back to the first entry of skillList when it
                    // has one.
                    try {
                        slidingHoursSkillText.setText(getSkillByHourType(edited_uren_row.getCode()));
                    } catch (Exception ex) {
                        if (skillList != null && skillList.size() > 0) {
                            edited_uren_row.setSkill(skillList.get(0).getSkillCode());
                        }
                    }

                    // The spinner is selected by the position of the row's code among its current
                    // entries, after the skill above has loaded its hour types into the spinner.
                    for (int i = 0; i < hourtypes.getCount(); i++) {
                        if (((Map.Entry<String, String>) hourtypes.getItemAtPosition(i)).getKey().equals(selectedTypeCode)) {
                            hourtypes.setSelection(i);
                        }
                    }

                    // The form now selects only the row's employee: clearing fires the removal
                    // callback, then the matching employee is added back. The shadow selection is
                    // narrowed to the same number.
                    selectedEmployees.clear();

                    for (Employee emp : allEmployees) {
                        if (emp.getNumber().equals(edited_uren_row.getEmployeeNr())) {
                            if (!(selectedEmployees.contains(emp))) {
                                selectedEmployees.add(emp);
                            }
                        }
                    }

                    selectedShadowEmployees.clear();

                    for (ShadowEmployee sh_emp : allShadowEmployees) {
                        if (sh_emp.employee_nr.equals(edited_uren_row.getEmployeeNr())) {
                            selectedShadowEmployees.add(sh_emp);
                        }
                    }
                }
            });
        }
        if (worksheet.getStatus().equals("Verzonden") || (!worksheet.getShadowOrder().equals("0") && !worksheet.getWorksheetOwner().equals(MainActivity.helper.getWorker().getEmployeeNr()))) {
            urenlistView.setOnItemLongClickListener(null);
        } else {
            // Asks for confirmation before deleting the row from the worksheet's hour list.
            // Returning true consumes the long press, so the tap listener does not also open the
            // row.
            urenlistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                int worksheet_id;
                UrenListItem selected_uren_row;

                @Override
                public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
                    selected_uren_row = (UrenListItem) adapter.getItemAtPosition(position);
                    AlertDialog.Builder builder = new AlertDialog.Builder(workflowActivity);
                    builder.setTitle(workflowActivity.getString(R.string.cyrebex_delete_hours));
                    builder.setMessage(workflowActivity.getString(R.string.cyrebex_delete_hours_confirm)).setCancelable(false).setPositiveButton(workflowActivity.getString(R.string.cyrebex_delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            try {
                                // The edit in progress is dropped with the row, so a later save
                                // cannot write to a removed row; any exception in this block is
                                // ignored.
                                MainActivity.edit.getUren().remove(selected_uren_row);
                                edited_uren_row = null;
                                resetLayerFields();
                                uren_adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            } catch (Exception ex) {

                            }

                        }
                    }).setNegativeButton(workflowActivity.getString(R.string.cyrebex_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ex) {

                            }
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    return true;
                }

            });
        }

        editTextTravelDistance = view.findViewById(R.id.editTextReisAfstand);

        // Kilometre entry is only shown when the TRAVEL_TIME_KILOMETERS tablet setting is "1".
        // Then typing a distance checks the travel box and clearing it unchecks the box, with
        // reistijdchange detached so typing never opens the travel wizard.
        if (Helper.getTabletSetting(workflowActivity, "TRAVEL_TIME_KILOMETERS") != null && Helper.getTabletSetting(workflowActivity, "TRAVEL_TIME_KILOMETERS").equals("1")) {

            editTextTravelDistance.setVisibility(View.VISIBLE);

            editTextTravelDistance.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (charSequence.toString().length() == 0) {
                        reistijd_checkbox.setOnCheckedChangeListener(null);
                        reistijd_checkbox.setChecked(false);
                        reistijd_checkbox.setOnCheckedChangeListener(reistijdchange);
                    } else {
                        reistijd_checkbox.setOnCheckedChangeListener(null);
                        reistijd_checkbox.setChecked(true);
                        reistijd_checkbox.setOnCheckedChangeListener(reistijdchange);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        } else {
            editTextTravelDistance.setVisibility(View.GONE);
        }
        buttonUrenToevoegen = view.findViewById(R.id.Uren_toevoegen_button);


        btnWerknemers = view.findViewById(R.id.selectEmployees);
        // Opens the employee selector for this fragment with employeeListBySkill, the employee
        // list of the skill last applied by initEmployeeListBySkill.
        btnWerknemers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmployeeSelectorStandardDialog employeeSelectorStandardDialog = new EmployeeSelectorStandardDialog();
                employeeSelectorStandardDialog.employeeSelectorStandardDialog(HourStepFragment.this, employeeListBySkill);
                employeeSelectorStandardDialog.show(getFragmentManager(), "");
            }
        });

        if (allEmployees.size() > 1) {
            btnWerknemers.setVisibility(View.VISIBLE);
        } else {
            btnWerknemers.setVisibility(View.GONE);
        }
        // Validates the form and then updates the edited row or appends new rows. Checks run in
        // order: missing date or times, end not after start, break longer than the interval; each
        // failure shows an error dialog and saves nothing.
        buttonUrenToevoegen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                KeyboardUtils.hideKeyboard(workflowActivity);

                buttonUrenToevoegen.setText(R.string.urenToevoegen);

                // Both times take the date from vanafcal and drop seconds and milliseconds, so the
                // interval lies within one day and its length is a whole number of minutes. An end
                // earlier than the start on that day, such as 22:00 to 02:00, gives a negative
                // difference and the end-before-start error.
                starttijd.set(Calendar.DAY_OF_MONTH, vanafcal.get(Calendar.DAY_OF_MONTH));
                starttijd.set(Calendar.MONTH, vanafcal.get(Calendar.MONTH));
                starttijd.set(Calendar.YEAR, vanafcal.get(Calendar.YEAR));
                starttijd.set(Calendar.SECOND, 0);
                starttijd.set(Calendar.MILLISECOND, 0);

                eindtijd.set(Calendar.DAY_OF_MONTH, vanafcal.get(Calendar.DAY_OF_MONTH));
                eindtijd.set(Calendar.MONTH, vanafcal.get(Calendar.MONTH));
                eindtijd.set(Calendar.YEAR, vanafcal.get(Calendar.YEAR));
                eindtijd.set(Calendar.SECOND, 0);
                eindtijd.set(Calendar.MILLISECOND, 0);

                // The break is in minutes; an empty or non-numeric field counts as 0.
                int workBreak = 0;

                try {
                    workBreak = Integer.parseInt(workbreak.getText().toString());
                } catch (Exception ex) {

                }

                if (starttijdedit.getText().toString().equals("") || eindtijdedit.getText().toString().equals("") || datum.getText().toString().equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(workflowActivity.getString(R.string.cyrebex_error));
                    builder.setMessage(workflowActivity.getString(R.string.cyrebex_error_missing_fields_periods)).setCancelable(false).setPositiveButton(workflowActivity.getString(R.string.cyrebex_accept_error), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else if ((eindtijd.getTimeInMillis() - starttijd.getTimeInMillis()) <= 60) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(workflowActivity.getString(R.string.cyrebex_error));
                    builder.setMessage(workflowActivity.getString(R.string.cyrebex_error_end_before_start)).setCancelable(false).setPositiveButton(workflowActivity.getString(R.string.cyrebex_accept_error), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else if ((eindtijd.getTimeInMillis() - starttijd.getTimeInMillis()) < workBreak * 60 * 1000) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(workflowActivity.getString(R.string.cyrebex_error));
                    builder.setMessage(workflowActivity.getString(R.string.cyrebex_error_break_to_long)).setCancelable(false).setPositiveButton(workflowActivity.getString(R.string.cyrebex_accept_error), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {

                    String reisafstand = "";

                    try {
                        reisafstand = editTextTravelDistance.getText().toString();
                    } catch (Exception ex) {
                    }

                    // Saved before matching so later spinner rebuilds can reselect the current
                    // choice by code.
                    selectedType = getSelectedHourtypeEntry();

                    // The travel checkbox picks the timer kind whose hour types are matched for
                    // this interval.
                    timerTypesFound = TimerController.processesCalendars(getContext(), starttijd, eindtijd, reistijd_checkbox.isChecked() ? TimerController.TIMER_TRAVEL : TimerController.TIMER_WORKING, slidingHoursSkillText.getText().toString(), layhourtypes);

                    UrenListItem newUrenRow;

                    if (edited_uren_row != null) {
                        // Several matching types: the edited row is removed and replaced by one
                        // clamped row per employee and type, all carrying the same new id taken
                        // from the current list size.
                        if (timerTypesFound.size() > 1) {
                            MainActivity.edit.getUren().remove(edited_uren_row);
                            if(selectedEmployees != null){
                                int newId = uren_adapter.getUrenLijst().size();
                                // Iterates over a copy because the skill setText below fires the
                                // skill watcher, which can clear and refill selectedEmployees;
                                // iterating the live list would then throw
                                // ConcurrentModificationException.
                                for (Employee e : new ArrayList<>(selectedEmployees)) {
                                    for (HourType type : timerTypesFound) {
                                        Calendar curBegin = (Calendar) starttijd.clone();
                                        Calendar curEnd = (Calendar) eindtijd.clone();

                                        // Each row is clamped to its type's window: both ends when
                                        // the window lies inside the interval, otherwise only the
                                        // end when the window ends earlier, or only the start when
                                        // it starts later. For 06:00-20:00 with types 07:00-18:00
                                        // and 18:00-23:00 this yields 07:00-18:00 and 18:00-20:00.
                                        if (type.getStart(curBegin).getTimeInMillis() > curBegin.getTimeInMillis() && type.getEnd(curEnd).getTimeInMillis() < curEnd.getTimeInMillis()) {
                                            curBegin.set(Calendar.HOUR_OF_DAY, type.getStart(curBegin).get(Calendar.HOUR_OF_DAY));
                                            curBegin.set(Calendar.MINUTE, type.getStart(curBegin).get(Calendar.MINUTE));
                                            curBegin.set(Calendar.SECOND, type.getStart(curBegin).get(Calendar.SECOND));

                                            curEnd.set(Calendar.HOUR_OF_DAY, type.getEnd(curEnd).get(Calendar.HOUR_OF_DAY));
                                            curEnd.set(Calendar.MINUTE, type.getEnd(curEnd).get(Calendar.MINUTE));
                                            curEnd.set(Calendar.SECOND, type.getEnd(curEnd).get(Calendar.SECOND));
                                        } else {
                                            if (type.getEnd(curEnd).getTimeInMillis() < curEnd.getTimeInMillis()) {
                                                curEnd.set(Calendar.HOUR_OF_DAY, type.getEnd(curEnd).get(Calendar.HOUR_OF_DAY));
                                                curEnd.set(Calendar.MINUTE, type.getEnd(curEnd).get(Calendar.MINUTE));
                                                curEnd.set(Calendar.SECOND, type.getEnd(curEnd).get(Calendar.SECOND));
                                            } else if (type.getStart(curBegin).getTimeInMillis() > curBegin.getTimeInMillis()) {
                                                curBegin.set(Calendar.HOUR_OF_DAY, type.getStart(curBegin).get(Calendar.HOUR_OF_DAY));
                                                curBegin.set(Calendar.MINUTE, type.getStart(curBegin).get(Calendar.MINUTE));
                                                curBegin.set(Calendar.SECOND, type.getStart(curBegin).get(Calendar.SECOND));
                                            }
                                        }

                                        newUrenRow = new UrenListItem(newId, (Calendar) vanafcal.clone(), (Calendar) curBegin.clone(), (Calendar) curEnd.clone(), opmerking.getText().toString(), reisafstand, null);
                                        newUrenRow.setEmployeeNr(e.getNumber());
                                        newUrenRow.setBreakTime(workbreak.getText().toString());

                                        try {
                                            newUrenRow.setCode(type.getCode());
                                        } catch (Exception ex) {
                                            newUrenRow.setCode("");
                                        }
                                        // Skill
                                        try {
                                            newUrenRow.setSkill(slidingHoursSkillText.getText().toString());
                                        } catch (Exception ex) {
                                            newUrenRow.setSkill("");
                                        }
                                        // Urencode
                                        try {
                                            // After each row the skill field is set back to the
                                            // skill of the edited row's code, or to "Geen skill"
                                            // if that throws, which also fires the skill watcher.
                                            slidingHoursSkillText.setText(getSkillByHourType(edited_uren_row.getCode()));
                                        } catch (Exception ex) {
                                            slidingHoursSkillText.setText("Geen skill");
                                        }

                                        // Rows whose formatted begin and end are equal have no
                                        // length and are not stored.
                                        if (!newUrenRow.getBeginCalField().equals(newUrenRow.getEindCalField())) {
                                            MainActivity.edit.getUren().add(newUrenRow);
                                        }
                                    }
                                }
                            }

                        } else {
                            // One or no matching type: the edited row is updated in place for the
                            // first selected employee, and edited_uren_row is then nulled, so
                            // every further employee gets a new row with id -1. With no selected
                            // employee the row is left unchanged.
                            for (Employee emp : selectedEmployees) {
                                if (edited_uren_row != null) {
                                    edited_uren_row.setDatum((Calendar) vanafcal.clone());
                                    edited_uren_row.setBegin((Calendar) starttijd.clone());
                                    edited_uren_row.setEind((Calendar) eindtijd.clone());
                                    edited_uren_row.setDistanceInKm(reisafstand);
                                    edited_uren_row.setOpmerking(opmerking.getText().toString());
                                    edited_uren_row.setBreakTime(workbreak.getText().toString());
                                    edited_uren_row.calculateTotaal();

                                    try {
                                        // A single match supplies the code, otherwise the spinner
                                        // entry does; if no spinner item was ever selected, entry
                                        // is null and the exception leaves the code empty.
                                        if (timerTypesFound != null && timerTypesFound.size() == 1) {
                                            edited_uren_row.setCode(timerTypesFound.get(0).getCode());
                                        } else {
                                            edited_uren_row.setCode(entry.getKey());
                                        }
                                    } catch (Exception ex) {
                                        edited_uren_row.setCode("");
                                    }
                                    // Skill
                                    try {
                                        // The skill is derived from the hour-type code. If no
                                        // skill is found, or the lookup throws, the first skill in
                                        // allSkills is used when there is one.
                                        String skillName = getSkillByHourType(edited_uren_row.getCode());
                                        if (skillName == null)
                                            throw new IllegalArgumentException(edited_uren_row.getCode());
                                        edited_uren_row.setSkill(skillName);
                                    } catch (Exception ex) {
                                        if (allSkills != null && allSkills.size() > 0) {
                                            edited_uren_row.setSkill(allSkills.get(0).getSkillCode());
                                        }
                                    }
                                    edited_uren_row.setEmployeeNr(emp.getNumber());

                                    edited_uren_row = null;

                                } else {
                                    newUrenRow = new UrenListItem(-1, (Calendar) vanafcal.clone(), (Calendar) starttijd.clone(), (Calendar) eindtijd.clone(), opmerking.getText().toString(), reisafstand, null);
                                    newUrenRow.setEmployeeNr(emp.getNumber());
                                    newUrenRow.setBreakTime(workbreak.getText().toString());
                                    newUrenRow.setEmployeeNr(emp.getNumber());
                                    // Code
                                    try {
                                        if (timerTypesFound != null && timerTypesFound.size() == 1) {
                                            newUrenRow.setCode(timerTypesFound.get(0).getCode());
                                        } else {
                                            newUrenRow.setCode(entry.getKey());
                                        }
                                    } catch (Exception ex) {
                                        newUrenRow.setCode("");
                                    }
                                    // Skill
                                    try {
                                        newUrenRow.setSkill(slidingHoursSkillText.getText().toString());
                                    } catch (Exception ex) {
                                        newUrenRow.setSkill("");
                                    }
                                    if (newUrenRow.getBeginCalField() != newUrenRow.getEindCalField()) {
                                        MainActivity.edit.getUren().add(newUrenRow);
                                    }
                                }
                            }
                        }

                        resetLayerFields();

                    } else {
                        // New entry: one row per selected employee, all sharing the id taken from
                        // the list size at the press; without any selected employee a warning
                        // dialog is shown and nothing is saved.
                        if (selectedEmployees != null && selectedEmployees.size() > 0) {
                            int newId = uren_adapter.getUrenLijst().size();
                            for (Employee e : selectedEmployees) {
                                // With several matching types each employee gets one clamped row
                                // per type, with the same clamping as the edit path; otherwise one
                                // row over the full interval.
                                if (timerTypesFound.size() > 1) {
                                    for (HourType type : timerTypesFound) {
                                        Calendar curBegin = (Calendar) starttijd.clone();
                                        Calendar curEnd = (Calendar) eindtijd.clone();

                                        if (type.getStart(curBegin).getTimeInMillis() > curBegin.getTimeInMillis() && type.getEnd(curEnd).getTimeInMillis() < curEnd.getTimeInMillis()) {
                                            curBegin.set(Calendar.HOUR_OF_DAY, type.getStart(curBegin).get(Calendar.HOUR_OF_DAY));
                                            curBegin.set(Calendar.MINUTE, type.getStart(curBegin).get(Calendar.MINUTE));
                                            curBegin.set(Calendar.SECOND, type.getStart(curBegin).get(Calendar.SECOND));

                                            curEnd.set(Calendar.HOUR_OF_DAY, type.getEnd(curEnd).get(Calendar.HOUR_OF_DAY));
                                            curEnd.set(Calendar.MINUTE, type.getEnd(curEnd).get(Calendar.MINUTE));
                                            curEnd.set(Calendar.SECOND, type.getEnd(curEnd).get(Calendar.SECOND));
                                        } else {
                                            if (type.getEnd(curEnd).getTimeInMillis() < curEnd.getTimeInMillis()) {
                                                curEnd.set(Calendar.HOUR_OF_DAY, type.getEnd(curEnd).get(Calendar.HOUR_OF_DAY));
                                                curEnd.set(Calendar.MINUTE, type.getEnd(curEnd).get(Calendar.MINUTE));
                                                curEnd.set(Calendar.SECOND, type.getEnd(curEnd).get(Calendar.SECOND));
                                            } else if (type.getStart(curBegin).getTimeInMillis() > curBegin.getTimeInMillis()) {
                                                curBegin.set(Calendar.HOUR_OF_DAY, type.getStart(curBegin).get(Calendar.HOUR_OF_DAY));
                                                curBegin.set(Calendar.MINUTE, type.getStart(curBegin).get(Calendar.MINUTE));
                                                curBegin.set(Calendar.SECOND, type.getStart(curBegin).get(Calendar.SECOND));
                                            }
                                        }

                                        newUrenRow = new UrenListItem(newId, (Calendar) vanafcal.clone(), (Calendar) curBegin.clone(), (Calendar) curEnd.clone(), opmerking.getText().toString(), reisafstand, null);
                                        newUrenRow.setEmployeeNr(e.getNumber());
                                        newUrenRow.setBreakTime(workbreak.getText().toString());

                                        try {
                                            newUrenRow.setCode(type.getCode());
                                        } catch (Exception ex) {
                                            newUrenRow.setCode("");
                                        }

                                        if (!newUrenRow.getBeginCalField().equals(newUrenRow.getEindCalField())) {
                                            MainActivity.edit.getUren().add(newUrenRow);
                                        }
                                    }
                                } else {
                                    newUrenRow = new UrenListItem(newId, (Calendar) vanafcal.clone(), (Calendar) starttijd.clone(), (Calendar) eindtijd.clone(), opmerking.getText().toString(), reisafstand, null);
                                    newUrenRow.setEmployeeNr(e.getNumber());
                                    newUrenRow.setBreakTime(workbreak.getText().toString());
                                    // Code
                                    try {
                                        if (timerTypesFound != null && timerTypesFound.size() == 1) {
                                            newUrenRow.setCode(timerTypesFound.get(0).getCode());
                                        } else {
                                            newUrenRow.setCode(entry.getKey());
                                        }
                                    } catch (Exception ex) {
                                        newUrenRow.setCode("");
                                    }
                                    // Skill
                                    try {
                                        newUrenRow.setSkill(slidingHoursSkillText.getText().toString());
                                    } catch (Exception ex) {
                                        newUrenRow.setSkill("");
                                    }
                                    if (newUrenRow.getBeginCalField() != newUrenRow.getEindCalField()) {
                                        MainActivity.edit.getUren().add(newUrenRow);
                                    }
                                }

                            }
                            // Fresh calendars so the pickers open at the current time for the next
                            // entry, instead of the values just saved.
                            vanafcal = Calendar.getInstance();
                            starttijd = Calendar.getInstance();
                            eindtijd = Calendar.getInstance();

                            resetLayerFields();
                        } else {
                            new AlertDialog.Builder(workflowActivity).setTitle(getResources().getString(R.string.hours_register_employee_popup_title)).setMessage(getResources().getString(R.string.hours_register_employee_popup_description)).setPositiveButton(android.R.string.yes, null).setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();
                        }
                    }
                    // Rows are re-sorted by date, ascending, after every press that passed the
                    // three checks.
                    sortUrenList(0, true);
                }
                // Runs on every press, including those stopped by a validation error.
                uren_adapter.notifyDataSetChanged();

                // Remember the skill so it can be auto-selected
                Helper.setSkillsDefault(workflowActivity, slidingHoursSkillText.getText().toString());
            }
        });
        // Fast scrolling is decided once, from the row count at setup: more than 30 rows.
        if (urenlistView.getCount() > 30) {
            urenlistView.setFastScrollEnabled(true);
        }
        Button tableHeaderDatumButton = view.findViewById(R.id.TableHeaderDatum);
        // Toggles the date sort on each tap; datedesc starts true, so the first tap sorts with the
        // reversed date comparator and the second restores ascending order.
        tableHeaderDatumButton.setOnClickListener(new View.OnClickListener() {
            boolean datedesc = true;

            public void onClick(View v) {
                if (datedesc) {
                    datedesc = false;
                    sortUrenList(0, datedesc);
                } else {
                    datedesc = true;
                    sortUrenList(0, datedesc);
                }
            }
        });
        return;
    }

    /**
     * Returns the spinner's current entry, with the hour-type code as key; null when the spinner
     * has no selection.
     */
    public Map.Entry<String, String> getSelectedHourtypeEntry() {
        return (Map.Entry) hourtypes.getSelectedItem();
    }

    /**
     * Fills the skill drop-down and picks its starting value. The text watcher is attached before
     * any text is set, so the default skill already reloads hour types and employees. Names serve
     * as both key and value, and the skill watcher matches the chosen text against skill names.
     * The key listener is removed so a skill can only be picked from the list, not typed.
     */
    public void initSkillList() {

        List<Skill> foundSkills = new ObservableArrayList<>();

        slidingHoursSkillText = view.findViewById(R.id.slidingHoursSkillText);
        slidingHoursSkill = view.findViewById(R.id.slidingHoursSkill);

        setupSkillChangedListener(skillList);

        // When some skill with hour types has employees, every skill in allSkills whose code
        // appears within an employee's skill is a candidate; candidates without hour types are
        // dropped below.
        if (!skillsWithoutHours) {
            if (allSkills.size() > 0) {
                for (int i = 0; i < allSkills.size(); i++) {
                    if (checkSkillHasEmployees(allSkills.get(i).getSkillCode())) {
                        foundSkills.add(allSkills.get(i));
                    }
                }
            }
        }

        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (foundSkills.size() > 0) {
            for (Skill skill : foundSkills) {
                if (getSkillByCode(skill.getSkillCode()).getSkillHourTypeList().size() > 0) {
                    slidingHoursSkill.setVisibility(View.VISIBLE);
                    layhourtypes.setVisibility(View.VISIBLE);
                    map.put(getSkillByCode(skill.getSkillCode()).getSkillName(), getSkillByCode(skill.getSkillCode()).getSkillName());
                }
            }
            if (skillsWithHours.size() > 0) {

                LinkedHashMapAdapter dataAdapter = new LinkedHashMapAdapter(workflowActivity, android.R.layout.simple_spinner_item, map);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                slidingHoursSkillText.setAdapter(dataAdapter);
            }
            if (skillsWithHours.size() > 0) {
                slidingHoursSkill.setVisibility(View.VISIBLE);
                layhourtypes.setVisibility(View.VISIBLE);
            }
        } else {
            // Otherwise every skill with hour types is offered from employeesBySkills, even though
            // none of them has employees.
            for (String skillCode : employeesBySkills.keySet()) {
                if (getSkillByCode(skillCode).getSkillHourTypeList().size() > 0) {
                    slidingHoursSkill.setVisibility(View.VISIBLE);
                    layhourtypes.setVisibility(View.VISIBLE);
                    map.put(getSkillByCode(skillCode).getSkillName(), getSkillByCode(skillCode).getSkillName());
                }
                if (skillsWithHours.size() > 0) {

                    LinkedHashMapAdapter dataAdapter = new LinkedHashMapAdapter(workflowActivity, android.R.layout.simple_spinner_item, map);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    slidingHoursSkillText.setAdapter(dataAdapter);
                }
                if (skillsWithHours.size() > 0) {
                    slidingHoursSkill.setVisibility(View.VISIBLE);
                    layhourtypes.setVisibility(View.VISIBLE);
                }
            }
        }

        slidingHoursSkillText.setKeyListener(null);

        // Select default skill
        if (defaultSkill != null && !defaultSkill.equals("")) {
            initDefaultSkill();
        }
    }

    /**
     * Reloads employees from Helper and reports whether any of them holds the skill. The test is a
     * substring match, so skill "EL" also matches an employee skill "ELEC".
     */
    private boolean checkSkillHasEmployees(String skill) {
        List<Employee> employees = Helper.getEmployees(workflowActivity);
        for (int i = 0; i < employees.size(); i++) {
            if (employees.get(i).getSkills().size() > 0) {
                for (int j = 0; j < employees.get(i).getSkills().size(); j++) {
                    if (employees.get(i).getSkills().get(j).contains(skill)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Picks the starting skill. When the worker has skills: the stored default if it exists and
     * the worker holds it, else the first worker skill containing a key of employeesBySkills, else
     * the first key. Without worker skills, every key with employees is set in turn, so the last
     * one in map order wins, else the first key. Each setText fires the skill watcher, and
     * initEmployeeListBySkill is then called again directly.
     */
    private void initDefaultSkill() {
        if (workerSkills.size() > 0) {
            if (getSkillByName(defaultSkill) != null && workerSkills.contains(getSkillByName(defaultSkill).getSkillCode())) {
                slidingHoursSkillText.setText(defaultSkill);
                initEmployeeListBySkill(getSkillByName(defaultSkill).getSkillCode());
            } else {
                boolean skillMatched = false;
                for (int i = 0; i < workerSkills.size() && !skillMatched; i++) {
                    for (int j = 0; j < employeesBySkills.size() && !skillMatched; j++) {
                        if (workerSkills.get(i).contains(employeesBySkills.keySet().toArray()[j].toString())) {
                            slidingHoursSkillText.setText(getSkillByCode(employeesBySkills.keySet().toArray()[j].toString()).getSkillName());
                            initEmployeeListBySkill(getSkillByCode(employeesBySkills.keySet().toArray()[j].toString()).getSkillCode());
                            skillMatched = true;
                        }
                    }
                }
                if (!skillMatched && employeesBySkills.size() > 0) {
                    slidingHoursSkillText.setText(getSkillByCode(employeesBySkills.keySet().toArray()[0].toString()).getSkillName());
                    initEmployeeListBySkill(getSkillByCode(employeesBySkills.keySet().toArray()[0].toString()).getSkillCode());
                }
            }
        } else {
            boolean skillSet = false;
            for (int i = 0; i < employeesBySkills.keySet().size(); i++) {
                if (checkSkillHasEmployees(employeesBySkills.keySet().toArray()[i].toString())) {
                    slidingHoursSkillText.setText(getSkillByCode(employeesBySkills.keySet().toArray()[i].toString()).getSkillName());
                    initEmployeeListBySkill(getSkillByCode(employeesBySkills.keySet().toArray()[i].toString()).getSkillCode());
                    skillSet = true;
                }
            }
            if (!skillSet) {
                if (employeesBySkills.keySet().size() > 0) {
                    slidingHoursSkillText.setText(getSkillByCode(employeesBySkills.keySet().toArray()[0].toString()).getSkillName());
                    initEmployeeListBySkill(getSkillByCode(employeesBySkills.keySet().toArray()[0].toString()).getSkillCode());
                }
            }
        }
    }

    /**
     * Linear lookups over allSkills that return null when nothing matches; callers that chain a
     * getter on the result need the code or name to exist.
     */
    private Skill getSkillByCode(String code) {
        for (int i = 0; i < allSkills.size(); i++) {
            if (allSkills.get(i).getSkillCode().equals(code)) {
                return allSkills.get(i);
            }
        }
        return null;
    }

    private Skill getSkillByName(String name) {
        for (int i = 0; i < allSkills.size(); i++) {
            if (allSkills.get(i).getSkillName().equals(name)) {
                return allSkills.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the name of the first skill in allSkills whose hour-type list contains the code, or
     * null when none does.
     */
    private String getSkillByHourType(String code) {
        for (int j = 0; j < allSkills.size(); j++) {
            for (int l = 0; l < allSkills.get(j).getSkillHourTypeList().size(); l++) {
                if (allSkills.get(j).getSkillHourTypeList().get(l).equals(code)) {
                    return allSkills.get(j).getSkillName();
                }
            }
        }
        return null;
    }

    /**
     * The getters return the shared static lists themselves, so changes made through them are seen
     * by every user of those lists.
     */
    public ObservableList<Employee> getTemporarySelected() {
        return temporarySelected;
    }

    public ObservableList<Employee> getTemporaryDeleted() {
        return temporaryDeleted;
    }

    public ObservableList<Employee> getSelectedEmployees() {
        return selectedEmployees;
    }

    public ObservableList<ShadowEmployee> getSelectedShadowEmployees() {
        return selectedShadowEmployees;
    }

    /**
     * Reacts to the travel checkbox. In kilometre mode, checking opens the travel wizard, which
     * answers through setReisTijdValues, and unchecking clears remark and distance. Otherwise
     * checking appends a travel line to the remark and sets the distance to "1", and unchecking
     * keeps only the remark text before the travel-time string and sets the distance to "0".
     */
    CompoundButton.OnCheckedChangeListener reistijdchange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (Helper.getTabletSetting(workflowActivity, "TRAVEL_TIME_KILOMETERS") != null && Helper.getTabletSetting(workflowActivity, "TRAVEL_TIME_KILOMETERS").equals("1")) {
                if (isChecked) {
                    TravelWizardFragment travelWizard = new TravelWizardFragment();
                    travelWizard.setTargetFragment(HourStepFragment.this, 0);
                    travelWizard.show(getFragmentManager(), "pick_reis");
                } else {
                    opmerking.setText("");
                    editTextTravelDistance.setText("");
                }
            } else {
                String opm = opmerking.getText().toString();
                if (isChecked) {
                    // The travel line is the travel-time label, the customer zip from
                    // MainActivity.helper and the worksheet client's zip, each replaced by the
                    // unknown text when missing or empty; a remark "Fix" becomes "Fix", a newline,
                    // then "<label> <zip> - <zip>".
                    String travelString = opm + (opm.equals("") ? "" : "\n") + workflowActivity.getString(R.string.layers_SlidingWerkzaamheden_travel_time) + " " + ((MainActivity.helper.getCustomer() != null && MainActivity.helper.getCustomer().getZipcode() != null && !MainActivity.helper.getCustomer().getZipcode().equals("")) ? MainActivity.helper.getCustomer().getZipcode() : workflowActivity.getString(R.string.cyrebex_unknown)) + " - " + ((MainActivity.edit.getKlant() != null && MainActivity.edit.getKlant().getZip() != null && !MainActivity.edit.getKlant().getZip().equals("")) ? MainActivity.edit.getKlant().getZip() : workflowActivity.getString(R.string.cyrebex_unknown));
                    opmerking.setText(travelString);
                    editTextTravelDistance.setText("1");
                } else {
                    try {
                        // String.split treats the cyrebex_travel_time text as a regular
                        // expression; element 0 is the remark before its first occurrence, or the
                        // whole remark when it does not occur. A remark that is only that text
                        // gives an empty array, and the exception clears the remark.
                        String[] opmSpli = opm.split(workflowActivity.getString(R.string.cyrebex_travel_time));
                        opmerking.setText(opmSpli[0]);
                    } catch (Exception ex) {
                        opmerking.setText("");
                    }
                    editTextTravelDistance.setText("0");
                }
            }
        }
    };

    /**
     * Reloads hour types and employees whenever the skill text changes, including programmatic
     * setText calls; the text is compared with the names of the skills keyed in employeesBySkills.
     * The argument is not read.
     */
    private void setupSkillChangedListener(List<Skill> skillsHours) {
        slidingHoursSkillText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Get all employees by this skill
                for (String skillCode : employeesBySkills.keySet()) {

                    if (getSkillByCode(skillCode).getSkillName().equals(slidingHoursSkillText.getText().toString())) {
                        // Get all available hours by selected skill
                        initHourTypeList(getSkillByCode(skillCode).getSkillHourTypeList());
                        // Get all employees by selected skill
                        initEmployeeListBySkill(getSkillByCode(skillCode).getSkillCode());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Fills the hour-type spinner for a skill's codes. Types whose code is in available_hours are
     * shown in Helper order; when none are, the types linked to no skill are shown; when there are
     * none of those either, the row is hidden. Example: types A, B, C where a skill links only A:
     * [A] shows A, an empty list shows B and C.
     */
    private void initHourTypeList(List<String> available_hours) {

        List<HourType> available_hour_types = new ArrayList<>();
        List<HourType> all_hour_types = Helper.getHourTypes(workflowActivity);
        List<HourType> remaining_skills = new ArrayList<>();
        List<String> skillHourTypes = new ArrayList<>();

        boolean shouldShowPrices = true;
        boolean noShowPrices = false;

        if (available_hours != null) {
            for (int i = 0; i < all_hour_types.size(); i++) {
                boolean found = false;
                for (int j = 0; j < available_hours.size(); j++) {
                    if (available_hours.get(j).equals(all_hour_types.get(i).getCode())) {
                        found = true;
                    }
                }
                if (found) {
                    available_hour_types.add(all_hour_types.get(i));
                }
            }
        }

        // Collects every hour-type code linked to any skill, so the fallback list can hold just
        // the unlinked types.
        for (int i = 0; i < allSkills.size(); i++) {
            for (int j = 0; j < allSkills.get(i).getSkillHourTypeList().size(); j++) {
                skillHourTypes.add(allSkills.get(i).getSkillHourTypeList().get(j));
            }
        }

        for (int i = 0; i < all_hour_types.size(); i++) {
            boolean remaining = true;
            for (int j = 0; j < skillHourTypes.size(); j++) {
                if (skillHourTypes.get(j).equals(all_hour_types.get(i).getCode())) {
                    remaining = false;
                }
            }
            if (remaining) {
                remaining_skills.add(all_hour_types.get(i));
            }
        }

        if (available_hour_types.size() > 0) {
            LinkedHashMap<String, String> newTimertypesList = new LinkedHashMap();
            String typename;
            int findSelected = 0;
            int currentItem = 0;
            for (HourType typeToShow : available_hour_types) {
                if (Helper.getTabletSetting(getContext(), "SHOW_PRICES") == null || !Helper.getTabletSetting(getContext(), "SHOW_PRICES").equals("0")) {
                    typename = typeToShow.toSpinnerString(shouldShowPrices);
                } else {
                    typename = typeToShow.toSpinnerString(noShowPrices);
                }
                newTimertypesList.put(typeToShow.getCode(), typename);
                if (selectedType != null) {
                    if (typeToShow.getCode().equals(selectedType.getKey())) {
                        findSelected = currentItem;
                    }
                }
                currentItem++;
            }

            LinkedHashMapAdapter dataAdapter = new LinkedHashMapAdapter(workflowActivity, android.R.layout.simple_spinner_item, newTimertypesList);
            dataAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            hourtypes.setAdapter(dataAdapter);

            // Reselects the previous choice by code; if it is absent, findSelected stays 0 and the
            // first entry is selected.
            if (selectedType != null) {
                hourtypes.setSelection(findSelected, false);
            }
        } else {
            if (remaining_skills.size() > 0) {
                LinkedHashMap<String, String> newTimertypesList = new LinkedHashMap();
                String typename;
                int findSelected = 0;
                int currentItem = 0;
                for (HourType typeToShow : remaining_skills) {
                    if (Helper.getTabletSetting(getContext(), "SHOW_PRICES") == null || !Helper.getTabletSetting(getContext(), "SHOW_PRICES").equals("0")) {
                        typename = typeToShow.toSpinnerString(shouldShowPrices);
                    } else {
                        typename = typeToShow.toSpinnerString(noShowPrices);
                    }
                    newTimertypesList.put(typeToShow.getCode(), typename);
                    if (selectedType != null) {
                        if (typeToShow.getCode().equals(selectedType.getKey())) {
                            findSelected = currentItem;
                        }
                    }
                    currentItem++;
                }

                LinkedHashMapAdapter dataAdapter = new LinkedHashMapAdapter(workflowActivity, android.R.layout.simple_spinner_item, newTimertypesList);
                dataAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                hourtypes.setAdapter(dataAdapter);

                if (selectedType != null) {
                    hourtypes.setSelection(findSelected, false);
                }
            } else {
                layhourtypes.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Narrows selectedEmployees to the employees holding the given skill and publishes that
     * skill's list for the selector. A skill code missing from the map leaves everything
     * unchanged. Shadow-planned employees (when preselected) and the logged-in employee are added,
     * then only those in the skill's list are kept; for skill list [P, Q], selection [Q, R] and
     * logged-in L not in the list, the result is [Q]. Each clear and add fires the selection
     * callback.
     */
    private void initEmployeeListBySkill(String skillCode) {
        if (employeesBySkills != null) {
            List<Employee> employees = employeesBySkills.get(skillCode);
            if (employees != null) {
                employeeListBySkill = employeesBySkills.get(skillCode);

                // Pre-select shadow planned
                if (MainActivity.helper.preselectShadowEmployees()) {
                    for (int i = 0; i < selectedShadowEmployees.size(); i++) {
                        for (int j = 0; j < allEmployees.size(); j++) {
                            // Numbers are matched by equality.
                            if (allEmployees.get(j).getNumber().equals(selectedShadowEmployees.get(i).employee_nr)) {
                                if (!selectedEmployees.contains(allEmployees.get(j))) {
                                    selectedEmployees.add(allEmployees.get(j));
                                }
                            }
                        }
                    }
                }

                ObservableList<Employee> listToModify = new ObservableArrayList<>();

                // Always add logged in employee
                selectedEmployees.add(loggedInEmployee);
                // Marks the shared loggedInEmployee object; since it is the same object on every
                // call, the copy added each time is deduplicated by the filtering below.
                loggedInEmployee.setSelected(1);

                // Keep only the selected employees that have this skill
                for (int i = 0; i < selectedEmployees.size(); i++) {
                    if (employees != null && employees.size() > 0) {
                        if (employees.contains(selectedEmployees.get(i))) {
                            if (!listToModify.contains(selectedEmployees.get(i))) {
                                listToModify.add(selectedEmployees.get(i));
                            }
                        }
                    }
                }
                // Rebuilt by clear and re-add, so the list keeps its previous order without
                // duplicates.
                selectedEmployees.clear();

                for (int i = 0; i < listToModify.size(); i++) {
                    if (!selectedEmployees.contains(listToModify.get(i))) {
                        selectedEmployees.add(listToModify.get(i));
                    }
                }

                // When no skill with hour types has employees, the logged-in employee and the
                // shadow-planned employees are put back even though the skill filter removed them.
                if (skillsWithoutHours) {
                    if (!selectedEmployees.contains(loggedInEmployee)) {
                        selectedEmployees.add(loggedInEmployee);
                    }
                    if (MainActivity.helper.preselectShadowEmployees()) {
                        for (int i = 0; i < selectedShadowEmployees.size(); i++) {
                            for (int j = 0; j < allEmployees.size(); j++) {
                                if (allEmployees.get(j).getNumber().equals(selectedShadowEmployees.get(i).employee_nr)) {
                                    if (!selectedEmployees.contains(allEmployees.get(j))) {
                                        selectedEmployees.add(allEmployees.get(j));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setReisTijdValues(String opm, String travelDistance) {
        opmerking.setText(opm);
        editTextTravelDistance.setText(travelDistance);
    }

    /**
     * Finds the form fields and wires the pickers. The date and time fields get no key listener
     * and no focus, so a tap reaches the click listeners that open the pickers instead of a
     * keyboard.
     */
    private void initPickers() {
        datum = view.findViewById(R.id.editTextw2);
        starttijdedit = view.findViewById(R.id.EditTextw01);
        eindtijdedit = view.findViewById(R.id.EditTextw02);
        opmerking = view.findViewById(R.id.EditText011);
        // Lets the remark field scroll its own text inside the scrolling parent.
        opmerking.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        workbreak = view.findViewById(R.id.editTextPauze);
        reistijd_checkbox = view.findViewById(R.id.checkBox1);
        reistijd_checkbox.setOnCheckedChangeListener(reistijdchange);
        laydatum = view.findViewById(R.id.LayDatum);
        laystart = view.findViewById(R.id.LayStart);
        layeind = view.findViewById(R.id.LayEind);
        layhourtypes = view.findViewById(R.id.layhourtypes);
        hourtypes = view.findViewById(R.id.spinner);

        hourtypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the chosen entry; its key is the hour-type code the add button falls back
                // on.
                entry = (Map.Entry) (((LinkedHashMapAdapter) hourtypes.getAdapter()).getItem(position));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        datum.setKeyListener(null);
        starttijdedit.setKeyListener(null);
        eindtijdedit.setKeyListener(null);

        datum.setFocusable(false);
        starttijdedit.setFocusable(false);
        eindtijdedit.setFocusable(false);
        setDateAndTimeSetListeners();
        setDateAndTimeClickListeners();
    }

    /**
     * The row layout and the text field of date, start and end each open the same picker, preset
     * from vanafcal, starttijd or eindtijd. Time pickers use 24-hour mode, hours in steps of 1 and
     * minutes in the step from Helper.timeInterval.
     */
    private void setDateAndTimeClickListeners() {

        laydatum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        vanafdate,
                        vanafcal.get(Calendar.YEAR),
                        vanafcal.get(Calendar.MONTH),
                        vanafcal.get(Calendar.DAY_OF_MONTH)
                );
                dpd.setAccentColor(ContextCompat.getColor(workflowActivity, R.color.outsmart_secondary));
                dpd.show(workflowActivity.getFragmentManager(), FRAG_TAG_DATE_PICKER);
            }
        });

        datum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        vanafdate,
                        vanafcal.get(Calendar.YEAR),
                        vanafcal.get(Calendar.MONTH),
                        vanafcal.get(Calendar.DAY_OF_MONTH)
                );
                dpd.setAccentColor(ContextCompat.getColor(workflowActivity, R.color.outsmart_secondary));
                dpd.show(workflowActivity.getFragmentManager(), FRAG_TAG_DATE_PICKER);
            }
        });

        starttijdedit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dpd = TimePickerDialog.newInstance(
                        starttime,
                        starttijd.get(Calendar.HOUR_OF_DAY),
                        starttijd.get(Calendar.MINUTE),
                        true
                );
                dpd.vibrate(false);
                dpd.setTimeInterval(1, Helper.timeInterval(workflowActivity, -1), 60);
                dpd.setAccentColor(ContextCompat.getColor(workflowActivity, R.color.outsmart_secondary));
                dpd.show(workflowActivity.getFragmentManager(), FRAG_TAG_TIME_PICKERS_START);
            }
        });

        laystart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dpd = TimePickerDialog.newInstance(
                        starttime,
                        starttijd.get(Calendar.HOUR_OF_DAY),
                        starttijd.get(Calendar.MINUTE),
                        true
                );
                dpd.vibrate(false);
                dpd.setTimeInterval(1, Helper.timeInterval(workflowActivity, -1), 60);
                dpd.setAccentColor(ContextCompat.getColor(workflowActivity, R.color.outsmart_secondary));
                dpd.show(workflowActivity.getFragmentManager(), FRAG_TAG_TIME_PICKERS_START);
            }
        });

        eindtijdedit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dpd = TimePickerDialog.newInstance(
                        eindtime,
                        eindtijd.get(Calendar.HOUR_OF_DAY),
                        eindtijd.get(Calendar.MINUTE),
                        true
                );
                dpd.vibrate(false);
                dpd.setTimeInterval(1, Helper.timeInterval(workflowActivity, -1), 60);
                dpd.setAccentColor(ContextCompat.getColor(workflowActivity, R.color.outsmart_secondary));
                dpd.show(workflowActivity.getFragmentManager(), FRAG_TAG_TIME_PICKER_END);
            }
        });

        layeind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dpd = TimePickerDialog.newInstance(
                        eindtime,
                        eindtijd.get(Calendar.HOUR_OF_DAY),
                        eindtijd.get(Calendar.MINUTE),
                        true
                );
                dpd.vibrate(false);
                dpd.setTimeInterval(1, Helper.timeInterval(workflowActivity, -1), 60);
                dpd.setAccentColor(ContextCompat.getColor(workflowActivity, R.color.outsmart_secondary));
                dpd.show(workflowActivity.getFragmentManager(), FRAG_TAG_TIME_PICKER_END);
            }
        });
    }

    /**
     * The date listener changes only vanafcal's year, month and day, then colours and relabels the
     * date field. The time listeners change only hour and minute of starttijd or eindtijd, then
     * relabel and rematch the hour types.
     */
    private void setDateAndTimeSetListeners() {
        vanafdate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                vanafcal.set(Calendar.YEAR, year);
                vanafcal.set(Calendar.MONTH, monthOfYear);
                vanafcal.set(Calendar.DATE, dayOfMonth);
                checkDateSelected();
                updateDatumLabel();
            }
        };

        starttime = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                starttijd.set(Calendar.HOUR_OF_DAY, hourOfDay);
                starttijd.set(Calendar.MINUTE, minute);
                updateStartTijdLabel();
            }
        };

        eindtime = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                eindtijd.set(Calendar.HOUR_OF_DAY, hourOfDay);
                eindtijd.set(Calendar.MINUTE, minute);
                updateEindTijdLabel();
            }
        };
    }

    /**
     * Colours the date field: green for today, yellow for the worksheet's work date, red for any
     * other day; today wins when both apply. The work date must parse as dd-MM-yyyy, otherwise the
     * stack trace is printed and the colour stays as it was.
     */
    private void checkDateSelected() {

        Date datetoenter;
        Date chosendate;
        SimpleDateFormat sdfdate = new SimpleDateFormat("dd-MM-yyyy");
        chosendate = vanafcal.getTime();

        try {
            datetoenter = sdfdate.parse(MainActivity.edit.getWorkDate());

            if (sdfdate.format(chosendate).equals(sdfdate.format(datetoenter)) || sdfdate.format(chosendate).equals(sdfdate.format(new Date()))) {
                if (sdfdate.format(chosendate).equals(sdfdate.format(new Date()))) {
                    datum.setBackgroundColor(Color.GREEN);
                } else {
                    datum.setBackgroundColor(Color.YELLOW);
                }
            } else {
                datum.setBackgroundColor(datum.getResources().getColor(R.color.gijs_keuze_rood));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    private void updateDatumLabel() {
        String myFormat = "dd-MM-yyyy";
        // Locale.ENGLISH keeps the label's digits the same whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
        datum.setText(sdf.format(vanafcal.getTime()));
    }

    /**
     * Besides the label, the hour types are matched again against the new start and the current
     * end, so the hour-type row reflects the interval.
     */
    private void updateStartTijdLabel() {
        String myFormat = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
        starttijdedit.setText(sdf.format(starttijd.getTime()));

        selectedType = getSelectedHourtypeEntry();
        timerTypesFound = TimerController.processesCalendars(getContext(), starttijd, eindtijd, reistijd_checkbox.isChecked() ? TimerController.TIMER_TRAVEL : TimerController.TIMER_WORKING, slidingHoursSkillText.getText().toString(), layhourtypes);
    }

    private void updateEindTijdLabel() {

        String myFormat = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
        eindtijdedit.setText(sdf.format(eindtijd.getTime()));

        selectedType = getSelectedHourtypeEntry();
        timerTypesFound = TimerController.processesCalendars(getContext(), starttijd, eindtijd, reistijd_checkbox.isChecked() ? TimerController.TIMER_TRAVEL : TimerController.TIMER_WORKING, slidingHoursSkillText.getText().toString(), layhourtypes);
    }

    /**
     * Sorts the adapter's rows in place: column 0 by date, 1 by start, 2 by end, 3 by total; boole
     * true for ascending, false for the reversed comparator. Any other column does nothing.
     */
    public void sortUrenList(int col, boolean boole) {
        switch (col) {
            case 0:
                if (boole) {
                    Collections.sort(uren_adapter.getUrenLijst(), UrenListItem.Comparators.DATE);
                } else {
                    Collections.sort(uren_adapter.getUrenLijst(), Collections.reverseOrder(UrenListItem.Comparators.DATE));
                }
                uren_adapter.notifyDataSetChanged();
                break;
            case 1:
                if (boole) {
                    Collections.sort(uren_adapter.getUrenLijst(), UrenListItem.Comparators.START);
                } else {
                    Collections.sort(uren_adapter.getUrenLijst(), Collections.reverseOrder(UrenListItem.Comparators.START));
                }
                uren_adapter.notifyDataSetChanged();
                break;
            case 2:
                if (boole) {
                    Collections.sort(uren_adapter.getUrenLijst(), UrenListItem.Comparators.EIND);
                } else {
                    Collections.sort(uren_adapter.getUrenLijst(), Collections.reverseOrder(UrenListItem.Comparators.EIND));
                }
                uren_adapter.notifyDataSetChanged();
                break;
            case 3:
                if (boole) {
                    Collections.sort(uren_adapter.getUrenLijst(), UrenListItem.Comparators.TOTAAL);
                } else {
                    Collections.sort(uren_adapter.getUrenLijst(), Collections.reverseOrder(UrenListItem.Comparators.TOTAAL));
                }
                uren_adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Blocks leaving the step only when the REQUIRE_HOURS tablet setting is set to something other
     * than "0" and the worksheet has no hour rows; returning null lets the step pass.
     */
    @Override
    public VerificationError verifyStep() {
        boolean isActive = true;

        if (Helper.getTabletSetting(mActivity, "REQUIRE_HOURS") != null && !Helper.getTabletSetting(mActivity, "REQUIRE_HOURS").equals("0")){
            if(MainActivity.edit.getUren() == null || MainActivity.edit.getUren().size() <= 0){
                isActive = false;
            }
        }

        if(isActive){
            return null;
        } else {
            return new VerificationError(getString(R.string.require_hours));
        }
    }
}
