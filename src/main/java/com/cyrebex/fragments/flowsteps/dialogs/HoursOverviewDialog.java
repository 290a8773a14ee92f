/*
 * Full-screen dialog fragment for entering and editing the time rows of the worksheet held in
 * MainActivity.edit. The form has a date and start and end times chosen through picker dialogs, a
 * break in minutes, a remark, a distance, an hour-type spinner, a skill field and a set of
 * selected employees. onCreate wires up the host activity and the target TimerStepFragment,
 * onCreateView builds and fills every view through initWerkzaamhedenLayer, and onViewCreated loads
 * the calendars given to setValues. Saving writes one row per selected employee into
 * MainActivity.edit.getUren(), or one row per employee and matched hour type when the period spans
 * several types. The selected, temporary and per-skill employee lists are static, so they are
 * shared with the employee selector and persist across instances of this dialog.
 */
package com.cyrebex.fragments.flowsteps.dialogs;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.Window;
import android.view.WindowManager;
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
import androidx.fragment.app.DialogFragment;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.UrenAdapter;
import com.cyrebex.adapters.UrenListItem;
import com.cyrebex.custom.InstantAutoComplete;
import com.cyrebex.custom.KeyboardUtils;
import com.cyrebex.custom.LinkedHashMapAdapter;
import com.cyrebex.data.Helper;
import com.cyrebex.data.TimerController;
import com.cyrebex.fragments.EmployeeSelectorStandardDialog;
import com.cyrebex.fragments.TravelWizardFragment;
import com.cyrebex.fragments.flowsteps.TimerStepFragment;
import com.cyrebex.fragments.flowsteps.interfaces.TravelWizardCallback;
import com.cyrebex.objects.Employee;
import com.cyrebex.objects.HourType;
import com.cyrebex.objects.ShadowEmployee;
import com.cyrebex.objects.Skill;
import com.cyrebex.objects.Worker;
import com.cyrebex.objects.Worksheet;
import com.cyrebex.workflow.MultiPaneWorkflowActivity;

import java.text.DateFormat;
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
 * Implements TravelWizardCallback so the TravelWizardFragment opened from reistijd_checkbox can
 * return its remark and distance through setReisTijdValues.
 */
public class HoursOverviewDialog extends DialogFragment implements TravelWizardCallback {

    private View slidingLayerWerkzaamhedenView;
    private LinearLayout laydatum, laystart, layeind, layhourtypes;

    private ListView urenlistView;
    private EditText workbreak;
    private UrenAdapter uren_adapter;
    /**
     * Row loaded by a list click and currently being edited. While it is non-null, the save button
     * updates or replaces this row instead of only adding new rows.
     */
    private UrenListItem edited_uren_row;
    private CheckBox reistijd_checkbox;
    private Button btnWerknemers, buttonUrenToevoegen;
    private EditText datum, starttijdedit, eindtijdedit, opmerking, editTextTravelDistance;
    /**
     * Picker callbacks created in setDateAndTimeSetListeners; they write into vanafcal, starttijd
     * and eindtijd.
     */
    private com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener vanafdate;
    private com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener starttime, eindtime;


    private TextView selectedEmployeeNames;

    private Spinner hourtypes;
    private final List<Skill> skillList = new ArrayList<>();
    private LinearLayout slidingHoursSkill;
    InstantAutoComplete slidingHoursSkillText;

    private int timerType, workerPos;
    /**
     * vanafcal supplies the day, month and year, while starttijd and eindtijd supply the hour and
     * minute. The save handler copies the date of vanafcal into both time calendars before
     * comparing them.
     */
    private Calendar vanafcal = Calendar.getInstance();
    private Calendar starttijd = Calendar.getInstance();
    private Calendar eindtijd = Calendar.getInstance();

    private List<UrenListItem> uren;

    private static final String FRAG_TAG_TIME_PICKERS_START = "timePickerDialogFragmentStart";
    private static final String FRAG_TAG_TIME_PICKER_END = "timePickerDialogFragmentEnd";
    private static final String FRAG_TAG_DATE_PICKER = "fragment_date_picker_name";
    /**
     * Static, so this dialog and the employee selector it opens work on the same list across
     * instances. onCreate empties the list, and initWerkzaamhedenLayer creates it only while it is
     * still null.
     */
    public static ObservableList<Employee> selectedEmployees;
    public static ObservableList<ShadowEmployee> selectedShadowEmployees;
    private List<Employee> allEmployees;
    private List<ShadowEmployee> allShadowEmployees;

    /**
     * Skill codes of the logged-in worker, replaced in initWerkzaamhedenLayer; initDefaultSkill
     * chooses among these.
     */
    List<String> workerSkills = new ArrayList<>();
    private final List<Skill> skillsWithHours = new ArrayList<>();
    /**
     * Stays true unless mapEmployeesBySkill finds a skill that has hour types and at least one
     * employee holding it. initSkillList and initEmployeeListBySkill branch on this flag.
     */
    private boolean skillsWithoutHours = true;
    /**
     * Skill name stored by Helper.setSkillsDefault after each save click; initSkillList restores
     * it through initDefaultSkill when it is not empty.
     */
    private String defaultSkill;

    /**
     * Field initializers run when the fragment object is constructed, so MainActivity.helper must
     * already hold a worker at that moment.
     */
    Worker currentWorker = MainActivity.helper.getWorker();
    /**
     * Built from the worker with selected flag 1. initEmployeeListBySkill adds this same object to
     * the selection, so later contains checks find it.
     */
    Employee loggedInEmployee = new Employee(currentWorker.getEmployeeName(),currentWorker.getEmployeeLastname(), currentWorker.getEmployeeNr(),1,
            currentWorker.getSkills());

    /**
     * Skill code mapped to the employees holding it, built by mapEmployeesBySkill; the skill
     * watcher and initDefaultSkill iterate its keys.
     */
    private Map<String, List<Employee>> employeesBySkills;
    private List<Skill> allSkills;

    /**
     * Employees holding the current skill. initEmployeeListBySkill replaces it, and btnWerknemers
     * passes it to the employee selector.
     */
    public static List<Employee> employeeListBySkill = new ArrayList<>();
    public static ObservableList<Employee> temporarySelected = null;
    public static ObservableList<Employee> temporaryDeleted = null;


    public MultiPaneWorkflowActivity activity;
    Activity mContext;
    /**
     * Target fragment that opened this dialog; its context is used for the SHOW_PRICES lookups
     * when spinners are filled.
     */
    private TimerStepFragment parentFragment;
    public LayoutInflater inflater;

    /**
     * Period handed in by setValues and read once in onViewCreated.
     */
    Calendar startTime, endTimer;

    /**
     * Last hour-type spinner entry, set by the spinner's selection listener. The save handler uses
     * its key as the row code when timerTypesFound does not hold exactly one type.
     */
    Map.Entry<String, String> entry;

    /**
     * Kept in a field so onDestroy can detach it from the static selectedEmployees list.
     */
    private ObservableList.OnListChangedCallback<ObservableList<Employee>> selectedEmployeesCallback;

    /**
     * Reacts to changes of reistijd_checkbox. Several places detach this listener before calling
     * setChecked so that the remark and distance are left untouched.
     */
    CompoundButton.OnCheckedChangeListener reistijdchange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // With TRAVEL_TIME_KILOMETERS set to "1", checking the box opens a
            // TravelWizardFragment that targets this dialog, and its answer comes back through
            // setReisTijdValues. Unchecking clears the remark and the distance.
            if (Helper.getTabletSetting(activity, "TRAVEL_TIME_KILOMETERS") != null && Helper.getTabletSetting(activity, "TRAVEL_TIME_KILOMETERS").equals("1")) {
                if (isChecked) {
                    TravelWizardFragment travelWizardFragment = new TravelWizardFragment();
                    travelWizardFragment.setTargetFragment(HoursOverviewDialog.this, 0);
                    travelWizardFragment.show(getFragmentManager(), "pick_reis");
                } else {
                    opmerking.setText("");
                    editTextTravelDistance.setText("");
                }
            } else {
                String travelOpmerking = opmerking.getText().toString();
                if (isChecked) {
                    // Appends a line made of a travel-time label, the customer zip code and the
                    // worksheet customer zip code; each zip code is replaced by an unknown label
                    // when null or empty. Example: remark "abc" becomes "abc", a newline, then
                    // "label zipA - zipB". An empty remark gets no leading newline.
                    travelOpmerking = travelOpmerking + (travelOpmerking.equals("") ? "" : "\n") + activity.getString(R.string.layers_SlidingWerkzaamheden_travel_time) + " " +
                            (MainActivity.helper.getCustomer() != null &&  MainActivity.helper.getCustomer().getZipcode() != null && !MainActivity.helper.getCustomer().getZipcode().equals("") ? MainActivity.helper.getCustomer().getZipcode() : activity.getString(R.string.cyrebex_unknown)) + " - " +
                            (MainActivity.edit.getKlant() !=  null &&  MainActivity.edit.getKlant().getZip() != null && !MainActivity.edit.getKlant().getZip().equals("") ? MainActivity.edit.getKlant().getZip() : activity.getString(R.string.cyrebex_unknown));

                    opmerking.setText(travelOpmerking);
                    // The distance is set to "1" on check and "0" on uncheck in this mode, while
                    // the kilometre field itself is hidden.
                    editTextTravelDistance.setText("1");
                } else {
                    try {
                        // Keeps only the text before the first occurrence of the
                        // cyrebex_travel_time string. split treats that string as a regular
                        // expression, and any exception empties the remark instead.
                        String string[] = travelOpmerking.split(activity.getString(R.string.cyrebex_travel_time));
                        opmerking.setText(string[0]);
                    } catch (Exception e) {
                        opmerking.setText("");
                    }
                    editTextTravelDistance.setText("0");
                }
            }
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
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
     * Stores the period the dialog opens with. It must be called before the view is created,
     * because onViewCreated passes these calendars to TimerController.processesCalendars and
     * setTimerValues.
     */
    public void setValues(int timerType, Calendar startTime, Calendar endTimer) {
        this.endTimer = endTimer;
        this.startTime = startTime;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Set timerType selection from settings
        setTimerType(Helper.getSelectedTimer(view.getContext(), ""));


        // Reads slidingHoursSkillText, which initSkillList created during onCreateView. The result
        // must exist before setTimerValues runs, because setTimerValues checks the size of
        // timerTypesFound.
        timerTypesFound = TimerController.processesCalendars(getContext(), startTime, endTimer, Helper.getSelectedTimer(view.getContext(), ""), slidingHoursSkillText.getText().toString(), layhourtypes);

        setTimerValues(startTime, endTimer);

        // Disable fields
        Worksheet worksheet = MainActivity.edit;
        // Fields are locked when the worksheet status equals "Verzonden", or when the worksheet
        // has a shadow order other than "0" and its owner number differs from the logged-in
        // worker's number.
        boolean isSent = worksheet.getStatus().equals("Verzonden");
        boolean checkShadow = !worksheet.getShadowOrder().equals("0") && !worksheet.getWorksheetOwner().equals(MainActivity.helper.getWorker().getEmployeeNr());
        if (isSent || checkShadow) {
            disableFields();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen theme without a title. onCreateDialog also removes the title from the
        // window, and onStart stretches the window to match its parent.
        setStyle(DialogFragment.STYLE_NO_TITLE,android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        mContext = getActivity();

        // Clear static global vars
        if (selectedEmployees != null){
            // The static selections may still hold entries from an earlier instance, so they are
            // emptied before this dialog fills them again.
            selectedEmployees.clear();
        }
        if (selectedShadowEmployees != null){
            selectedShadowEmployees.clear();
        }

        activity = (MultiPaneWorkflowActivity) getActivity();
        // The target fragment must be a TimerStepFragment and the host a
        // MultiPaneWorkflowActivity, or these casts throw a ClassCastException.
        parentFragment = (TimerStepFragment) getTargetFragment();
        // initWerkzaamhedenLayer uses the activity's inflater instead of the one passed to
        // onCreateView.
        inflater = activity.getLayoutInflater();

        if (temporarySelected != null) temporarySelected.clear();
        if (temporaryDeleted != null) temporaryDeleted.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the whole view tree here, so every view field is set by the time onViewCreated
        // runs.
        return initWerkzaamhedenLayer();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public void onStart() {
        super.onStart();
        // sometimes it's good practice to only make changes to the dialog once it's made it through
        // some of the onCreate() methods of it's parent class.  This ensures you can perform
        // any dialog size changes or other Window changes in a safe place to do so, in this case,
        // we want the size to remain fixed regardless of orientation changes.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static list outlives this dialog. Without removing the callback, the list would keep
        // this fragment and its views referenced and would keep writing text into them.
        if (selectedEmployees != null && selectedEmployeesCallback != null) {
            selectedEmployees.removeOnListChangedCallback(selectedEmployeesCallback);
        }
    }





    public void setTimerValues(Calendar starttijd, Calendar eindtijd) {
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        // Date shown as dd-MM-yyyy and times as HH:mm, for example a start at 7:05 shows "07:05".
        datum.setText(dateFormat.format(starttijd.getTime()));

        dateFormat = new SimpleDateFormat("HH:mm");
        starttijdedit.setText(dateFormat.format(starttijd.getTime()));
        eindtijdedit.setText(dateFormat.format(eindtijd.getTime()));

        // Keeps the passed calendars themselves, not copies. vanafcal and starttijd become the
        // same object, so a picked date also changes starttijd's date until a list click or a save
        // replaces them.
        this.starttijd = (starttijd);
        this.eindtijd = (eindtijd);
        this.vanafcal = starttijd;

        // Requires timerTypesFound to be set already. When no hour type matched, the hour-type
        // layout is shown so the user can choose a type.
        if (timerTypesFound.size() <= 0){
            layhourtypes.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Hour types matching the current period, filled by TimerController.processesCalendars or
     * processesCalendarss. More than one type makes the save handler split the period into one row
     * per type.
     */
    public List<HourType> timerTypesFound;

    /**
     * Spinner selection saved before the spinner is rebuilt, so the same code can be selected
     * again afterwards.
     */
    public Map.Entry<String, String> selectedType = null;
    //Sets the visible timers associated
    public void processesCalendarss(Calendar startTime, Calendar endTimer, int selectedTimer) {
        selectedType = (Map.Entry<String, String>) hourtypes.getSelectedItem();
        timerType = selectedTimer;
        timerTypesFound = new ArrayList<>();
        if (selectedTimer != -1){
            List<HourType> list = Helper.getHourTypes(activity);
            if (list.size() > 0){
                for (HourType hourType : list) {
                    if (hourType.datesSet()) {
                        // Clones are passed so that getStart and getEnd cannot move the period
                        // calendars themselves.
                        long startHour = hourType.getStart((Calendar)startTime.clone()).getTimeInMillis();
                        long endHour = hourType.getEnd((Calendar)endTimer.clone()).getTimeInMillis();
                        // Milliseconds of the period are cleared before its times are read for the
                        // comparisons below.
                        startTime.set(Calendar.MILLISECOND,0);
                        endTimer.set(Calendar.MILLISECOND,0);
                        long startHourCal = startTime.getTimeInMillis();
                        long endHourCal = endTimer.getTimeInMillis();

                        if (startHour <= startHourCal && endHour >= endHourCal){
                            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. This maps it to
                            // Monday=1 through Sunday=7, so Sunday becomes 7 and Monday becomes 1.
                            if (hourType.getDays(startTime.get(Calendar.DAY_OF_WEEK) == 1 ? 7 : startTime.get(Calendar.DAY_OF_WEEK)-1)){
                                if (selectedTimer == hourType.getSubType()){
                                    // A type covering the whole period wins alone: earlier partial
                                    // matches are dropped and the search stops.
                                    timerTypesFound = new ArrayList<>();
                                    timerTypesFound.add(hourType);
                                    break;
                                }
                            }
                        }
                        // The hour type's range partly overlaps the selected period
                        if ((startHour <= startHourCal && startHour <= endHourCal && endHour <= endHourCal && endHour >= startHourCal) ||
                                (startHour >= startHourCal && startHour <= endHourCal && endHour >= endHourCal && endHour >= startHourCal) ||
                                (startHour >= startHourCal && startHour <= endHourCal && endHour <= endHourCal && endHour >= startHourCal)
                                ){

                            int dayCondition = startTime.get(Calendar.DAY_OF_WEEK) == 1 ? 7 : startTime.get(Calendar.DAY_OF_WEEK)-1;
                            if (hourType.getDays(dayCondition)){
                                if (selectedTimer == hourType.getSubType()){
                                    timerTypesFound.add(hourType);
                                }
                            }
                        }
                    }
                }
            }
        }

        // No match: the hour-type layout is shown and the spinner lists every type keyed by its
        // code. Prices are hidden only when SHOW_PRICES is exactly "0".
        if (timerTypesFound.size() <= 0){
            List<HourType> list = Helper.getHourTypes(activity);
            if (list.size() > 0){
                layhourtypes.setVisibility(View.VISIBLE);
                int selectedIndex = 0;
                int index = 0;
                LinkedHashMap<String, String> hashMap = new LinkedHashMap<String, String>();
                for (HourType hourType : list) {
                    String spinnerName = "";
                    if (Helper.getTabletSetting(parentFragment.getContext(), "SHOW_PRICES") != null && Helper.getTabletSetting(parentFragment.getContext(), "SHOW_PRICES").equals("0")){
                        spinnerName = hourType.toSpinnerString(false);
                    } else {
                        spinnerName = hourType.toSpinnerString(true);
                    }
                    hashMap.put(hourType.getCode(), spinnerName);
                    // Remembers where the previously selected code falls in the new list. index
                    // counts entries in insertion order, which the LinkedHashMap keeps for the
                    // adapter.
                    if (selectedType != null && hourType.getCode().equals(selectedType.getKey())) {
                        selectedIndex = index;
                    }
                    index++;
                }
                LinkedHashMapAdapter<String,String> adapter = new LinkedHashMapAdapter<String, String>(activity, android.R.layout.simple_spinner_item, hashMap);
                adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                hourtypes.setAdapter(adapter);
                // Restores the earlier choice without animation, and only when there was one.
                if (selectedType != null) hourtypes.setSelection(selectedIndex, false);
            }
        }
    }

    /**
     * Maps the stored timer choice onto reistijd_checkbox: TIMER_WORKING unchecks it and
     * TIMER_TRAVEL checks it, and both set the work status to "Stop". Any other value changes
     * nothing. reistijdchange is attached at this point, so a change of state here runs it.
     */
    public void setTimerType(int selectedTimer){
        timerType = selectedTimer;
        if (selectedTimer == (TimerController.TIMER_WORKING)) {
            reistijd_checkbox.setChecked(false);
            TimerController.setWorkStatus("Stop");
        } else if (selectedTimer == (TimerController.TIMER_TRAVEL)) {
            reistijd_checkbox.setChecked(true);
            TimerController.setWorkStatus("Stop");
        }
    }


    /**
     * Unchecked cast of the spinner's current item; the result is null when nothing is selected.
     */
    public Map.Entry<String, String> getSelectedHourtypeEntry(){
        return (Map.Entry<String, String>) hourtypes.getSelectedItem();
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
     * Used when the worksheet is read-only. Unlike enableFields, this method also covers the
     * employee button.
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
        btnWerknemers.setEnabled(false);
    }

    /**
     * Returns the form to an empty state after a save, restores the default add label and white
     * date background, rebuilds the row list adapter and clears the matched hour types.
     */
    public void resetLayerFields() {
        // Reset the add button text
        buttonUrenToevoegen.setText(R.string.urenToevoegen);

        // Empty fields.
        datum.setText("");
        datum.setBackgroundColor(Color.WHITE);
        starttijdedit.setText("");
        eindtijdedit.setText("");
        opmerking.setText("");
        workbreak.setText("");
        editTextTravelDistance.setText("");

        // Check if any employees
        if (selectedEmployees.size() == 0) {
            selectedEmployees.add(Helper.getEmployee(activity, MainActivity.helper.getWorker().getEmployeeNr()));
        }

        // Detach, set, reattach: setChecked would otherwise run reistijdchange, which opens the
        // wizard or rewrites the remark.
        reistijd_checkbox.setOnCheckedChangeListener(null);
        reistijd_checkbox.setChecked(false);
        reistijd_checkbox.setOnCheckedChangeListener(reistijdchange);

        uren_adapter.notifyDataSetChanged();

        // Update the adapter
        if (MainActivity.edit != null) {
            // A fresh adapter on MainActivity.edit.getUren() replaces the one notified above.
            uren_adapter = new UrenAdapter(activity, MainActivity.edit.getUren());
            urenlistView.setAdapter(uren_adapter);
        }

        // Disable "werknemer" select button if only 1 worker is available
        if (allEmployees.size() > 1) {
            btnWerknemers.setVisibility(View.VISIBLE);
        } else {
            btnWerknemers.setVisibility(View.GONE);
        }

        // Cleared so hour types matched for the previous entry do not carry over into the next
        // one.
        timerTypesFound = new ArrayList<>();
    }


    /**
     * Inflates the layout and wires up all views. Employees, skills, shadow employees, the default
     * skill and employeesBySkills are loaded first. initPickers runs before initHourTypeList
     * because it finds the hourtypes spinner that initHourTypeList fills. The selection callback
     * is registered before any employee is added, so the button and name text reflect every
     * addition.
     */
    private View initWerkzaamhedenLayer(){
        // Inflate the correct layout

        slidingLayerWerkzaamhedenView =  inflater.inflate(R.layout.dialog_step_hours, null);

        selectedEmployeeNames = slidingLayerWerkzaamhedenView.findViewById(R.id.slide_hours_selected_employees);

        allEmployees = Helper.getEmployees(activity);
        allSkills = Helper.getSkillsList(activity);
        allShadowEmployees = Helper.getShadowPlannedEmployees(activity);
        defaultSkill = Helper.getSkillsDefault(activity);



        // Also fills skillsWithHours and sets skillsWithoutHours, both of which initSkillList
        // reads.
        employeesBySkills = mapEmployeesBySkill();


        initUrenList();
        initPickers();
        // An empty list leaves only the hour types that no skill refers to; see initHourTypeList.
        initHourTypeList(new ArrayList<>());

        // Created once and reused by later instances; onCreate has already emptied any old
        // contents.
        if(selectedEmployees == null){
            selectedEmployees = new ObservableArrayList<>();
        }

        if(selectedShadowEmployees == null){
            selectedShadowEmployees = new ObservableArrayList<>();
        }


        // Keeps btnWerknemers showing the count and selectedEmployeeNames showing the names.
        // Example: one employee gives "A B ", two give "A B, C D, ". Only insertions and removals
        // update the text.
        selectedEmployeesCallback = new ObservableList.OnListChangedCallback<ObservableList<Employee>>() {

            @Override
            public void onItemRangeInserted(ObservableList<Employee> employees, int positionStart, int itemCount) {
                Log.d("Selected: ", "Item Inserted");
                btnWerknemers.setText(selectedEmployees.size() + " " + activity.getString(R.string.uren_werknemers));
                String namen = "";
                // After an insertion, a size below 2 means exactly one employee, so get(0) exists.
                if(selectedEmployees.size()<2){
                    namen = selectedEmployees.get(0).getFirstname() + " " + selectedEmployees.get(0).getLastname() + " ";
                }else{
                    for(int i = 0;i < selectedEmployees.size(); i++) {
                        namen = namen + selectedEmployees.get(i).getFirstname() + " " + selectedEmployees.get(i).getLastname() + ", ";
                    }
                }
                selectedEmployeeNames.setText(namen);
            }

            @Override
            public void onChanged(ObservableList<Employee> employees) {

            }

            @Override
            public void onItemRangeChanged(ObservableList<Employee> employees, int positionStart, int itemCount) {

            }

            @Override
            public void onItemRangeMoved(ObservableList<Employee> employees, int fromPosition,
                                         int toPosition, int itemCount) {

            }

            @Override
            public void onItemRangeRemoved(ObservableList<Employee> employees, int positionStart, int itemCount) {
                Log.d("Selected: ", "ItemRangeRemoved!");
                btnWerknemers.setText(selectedEmployees.size() + " " + activity.getString(R.string.uren_werknemers));
                String namen = "";

                // After removals the list can be empty, and the name text is then cleared.
                if(!selectedEmployees.isEmpty()) {
                    if (selectedEmployees.size() < 2) {
                        namen = selectedEmployees.get(0).getFirstname() + " " + selectedEmployees.get(0).getLastname() + " ";
                    } else {
                        for (int i = 0; i < employees.size(); i++) {
                            namen = namen + selectedEmployees.get(i).getFirstname() + " " + selectedEmployees.get(i).getLastname() + ", ";
                        }
                    }
                }
                selectedEmployeeNames.setText(namen);
            }
        };
        selectedEmployees.addOnListChangedCallback(selectedEmployeesCallback);

        Worker worker = MainActivity.helper.getWorker();
        Employee workerAsEmployee = new Employee(worker.getEmployeeName(), worker.getEmployeeLastname(), worker.getEmployeeNr(),1,  worker.getSkills());


        //Pre-select option check
        if (MainActivity.helper.preselectShadowEmployees()) {
            if(selectedShadowEmployees.size() == 0)
            {
                for(int x = 0; x<allShadowEmployees.size(); x++){
                    selectedShadowEmployees.add(allShadowEmployees.get(x));
                }
            }else{
                selectedShadowEmployees.clear();
                selectedShadowEmployees.clear();
                for(int x = 0; x < allShadowEmployees.size(); x++){
                    selectedShadowEmployees.add(allShadowEmployees.get(x));
                }
            }
        }else{
            selectedEmployees.add(workerAsEmployee);
        }
        //Check if the current employee is already added.
        boolean containsId = false;
        // After this check, the worker's number is present in selectedShadowEmployees, added as a
        // new entry when no existing entry matches.
        for (int i = 0; i < selectedShadowEmployees.size(); i++) {
            if(selectedShadowEmployees.get(i).employee_nr.equals(workerAsEmployee.getNumber())){
                containsId = true;
            }
        }
        if(!containsId) {
            selectedShadowEmployees.add(new ShadowEmployee(workerAsEmployee.getNumber()));
        }

        workerSkills = MainActivity.helper.getWorker().getSkills();



        // Shadow employees are matched to employees by an equal number.
        if (MainActivity.helper.preselectShadowEmployees()) {
            for(int i = 0; i < selectedShadowEmployees.size(); i++){
                for(int x = 0; x < allEmployees.size(); x++){
                    // The duplicate check relies on Employee.equals through contains.
                    if((allEmployees.get(x).getNumber().equals(selectedShadowEmployees.get(i).employee_nr)) && !selectedEmployees.contains(allEmployees.get(x))){
                        selectedEmployees.add(allEmployees.get(x));
                    }
                }
            }
        }


        // Runs last: it sets the default skill text, whose watcher calls initHourTypeList and
        // initEmployeeListBySkill on the lists built above.
        initSkillList();

        return slidingLayerWerkzaamhedenView;
    }

    /**
     * Builds a map from skill code to the employees holding that code, only for skills with at
     * least one hour type. Example: skill S1 has hour types and S2 has none; E1 holds S1 and E2
     * holds S2, so the map is {S1=[E1]} and skillsWithoutHours becomes false. A skill with hours
     * but no holders maps to an empty list. skillsWithHours is a field and is appended to on every
     * call.
     */
    public Map<String, List<Employee>> mapEmployeesBySkill(){
        Map<String, List<Employee>> mapped = new HashMap<>();

        List<Skill> skills = Helper.getSkillsList(activity);
        List<Employee> employees = Helper.getEmployees(activity);

        for(Skill skill : skills){
            if(skill.getSkillHourTypeList().size() > 0){
                skillsWithHours.add(skill);
            }
        }

        for (int a = 0; a < skillsWithHours.size(); a++) {
            List<Employee> employeeList = new ArrayList<>();
            for (int b = 0; b < employees.size(); b++) {
                for (int c = 0; c < employees.get(b).getSkills().size(); c++) {
                    // Exact code match through List.contains; each employee is added at most once
                    // per skill.
                    if ((employees.get(b).getSkills().contains(skillsWithHours.get(a).getSkillCode()))) {
                        if(!employeeList.contains(employees.get(b))){
                            employeeList.add(employees.get(b));
                        }
                    }
                }
            }
            // One skill with hours and at least one holder is enough to turn skillsWithoutHours
            // off.
            if (employeeList.size() > 0){
                skillsWithoutHours = false;
            }
            mapped.put(skillsWithHours.get(a).getSkillCode() , employeeList);
        }

        return mapped;
    }






    /**
     * Sets up the list of worksheet rows. A click loads a row into the form for editing, a long
     * click asks before deleting it, and the save button writes the form back. It also wires the
     * distance field, the employee selector and the date-header sort.
     */
    private void initUrenList() {
        // Find the <Uren> list.
        urenlistView = slidingLayerWerkzaamhedenView.findViewById(R.id.UrenList);
        uren_adapter = new UrenAdapter(activity, MainActivity.edit.getUren());
        urenlistView.setAdapter(uren_adapter);

        // Needed for touch vs scroll in listView
        urenlistView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Stops a scrolling parent from taking the gesture; returning false lets the list
                // handle the touch as usual.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // What happens when an UrenListItem is clicked?
        urenlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Load the data from the selected uren into the input fields
                edited_uren_row = (UrenListItem) adapterView.getItemAtPosition(position);
                // The button now saves the loaded row; the save handler sets the add label back.
                buttonUrenToevoegen.setText(R.string.opslaan);

                // Recomputes the matching hour types for the row's own period, using the stored
                // timer choice.
                timerTypesFound = TimerController.processesCalendars(HoursOverviewDialog.this.getContext(), edited_uren_row.getBeginCal(), edited_uren_row.getEindCal(), Helper.getSelectedTimer(activity.getApplicationContext(), ""), slidingHoursSkillText.getText().toString(), layhourtypes);

                datum.setText(edited_uren_row.getDatumCalField());
                starttijdedit.setText(edited_uren_row.getBeginCalField());
                eindtijdedit.setText(edited_uren_row.getEindCalField());

                opmerking.setText(edited_uren_row.getOpmerking());
                workbreak.setText(edited_uren_row.getBreakTime());
                // Concatenating "" turns the distance into text, whatever type the getter returns.
                editTextTravelDistance.setText(edited_uren_row.getDistanceInKm() + "");
                // Listener detached as in resetLayerFields, so loading a row does not change its
                // remark.
                reistijd_checkbox.setOnCheckedChangeListener(null);
                reistijd_checkbox.setChecked(edited_uren_row.isChecked());
                reistijd_checkbox.setOnCheckedChangeListener(reistijdchange);

                // These are copies of the row's calendars, so picker changes reach the row only
                // when it is saved.
                vanafcal = (Calendar) edited_uren_row.getDatumCal().clone();
                starttijd = (Calendar) edited_uren_row.getBeginCal().clone();
                eindtijd = (Calendar) edited_uren_row.getEindCal().clone();

                String code = edited_uren_row.getCode();

                try {
                    // Setting the skill text fires the skill watcher, which reloads the hour-type
                    // spinner before the code is matched below. If this throws, the row's skill
                    // becomes the first entry of skillList, when that list has one.
                    slidingHoursSkillText.setText(getSkillByHourType(edited_uren_row.getCode()));
                } catch (Exception e){
                    if(skillList != null && skillList.size() > 0){
                        edited_uren_row.setSkill(skillList.get(0).getSkillCode());
                    }
                }

                // The spinner index is the row code's position in the spinner's current entries,
                // after the skill above has loaded its hour types into the spinner.
                for(int a= 0;a<hourtypes.getCount();a++) {
                    if(((Map.Entry<String, String>) hourtypes.getItemAtPosition(a)).getKey().equals(code)){
                        hourtypes.setSelection(a);
                    }
                }



                // The selection becomes the employees whose number equals the row's employee
                // number. Clear and add fire the callback that refreshes the button and the names.
                selectedEmployees.clear();
                for (Employee employee : allEmployees){
                    if(employee.getNumber().equals(edited_uren_row.getEmployeeNr())){
                        if(!selectedEmployees.contains(employee)){
                            selectedEmployees.add(employee);
                        }
                    }
                }

                // The shadow selection is narrowed the same way, by number.
                selectedShadowEmployees.clear();
                for (ShadowEmployee shadowEmployee : allShadowEmployees){
                    if(shadowEmployee.employee_nr.equals(edited_uren_row.getEmployeeNr())){
                        selectedShadowEmployees.add(shadowEmployee);
                    }
                }
            }
        });

        urenlistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            // Fields of the anonymous listener; selected_uren_row carries the pressed row into the
            // delete button's callback.
            int worksheet_id;
            UrenListItem selected_uren_row;
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                selected_uren_row = (UrenListItem) adapterView.getItemAtPosition(position);

                // Remove Uren Item from list.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.cyrebex_delete_hours));
                builder .setMessage(activity.getString(R.string.cyrebex_delete_hours_confirm))
                        .setCancelable(false).setPositiveButton(activity.getString(R.string.cyrebex_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Removes the row from the worksheet's row list, then refreshes the
                            // adapter. Any exception is caught and ignored.
                            MainActivity.edit.getUren().remove(selected_uren_row);
                            uren_adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        } catch (Exception e) {}
                    }
                }).setNegativeButton(activity.getString(R.string.cyrebex_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });


        editTextTravelDistance = slidingLayerWerkzaamhedenView.findViewById(R.id.text_travel_distance);

        // The distance field appears only when TRAVEL_TIME_KILOMETERS is "1". Typing then drives
        // the checkbox: empty text unchecks it and any text checks it, with reistijdchange
        // detached so typing never opens the wizard.
        if (Helper.getTabletSetting(activity, "TRAVEL_TIME_KILOMETERS") != null && Helper.getTabletSetting(activity, "TRAVEL_TIME_KILOMETERS").equals("1")) {

            editTextTravelDistance.setVisibility(View.VISIBLE);

            editTextTravelDistance.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().length() == 0 ) {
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
                public void afterTextChanged(Editable s) {

                }
            });

        } else {
            editTextTravelDistance.setVisibility(View.GONE);
        }

        buttonUrenToevoegen = slidingLayerWerkzaamhedenView.findViewById(R.id.Uren_toevoegen_button);

        // Sets the selection of employees
        btnWerknemers = slidingLayerWerkzaamhedenView.findViewById(R.id.selectEmployees);

        btnWerknemers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the employee selector with this dialog and the current skill's employees.
                // The chosen employees are exchanged through the static lists and their getters.
                EmployeeSelectorStandardDialog employeeSelectorStandardDialog = new EmployeeSelectorStandardDialog();
                employeeSelectorStandardDialog.employeeSelectorStandardDialog(HoursOverviewDialog.this, employeeListBySkill);
                employeeSelectorStandardDialog.show(getFragmentManager(), "");
            }
        });

        // Disable "werknemer" select button if only 1 worker is available
        if (allEmployees.size() > 1) {
            btnWerknemers.setVisibility(View.VISIBLE);
        } else {
            btnWerknemers.setVisibility(View.GONE);
        }
        // Set onClick for the buttonUrenToevoegen
        // Save Uren to list.
        buttonUrenToevoegen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide keyboard
                KeyboardUtils.hideKeyboard(activity);

                // The label goes back to adding, whatever the outcome.
                buttonUrenToevoegen.setText(R.string.urenToevoegen);

                // Combine Date and Time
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

                int pauze = 0; // For pauze in minutes

                try {
                    // Empty or non-numeric text leaves pauze at 0. Example: "30" means 30 × 60000
                    // = 1,800,000 ms, which the period must reach.
                    pauze = Integer.parseInt(workbreak.getText().toString());
                } catch (Exception e) {
                }


                // Date, start and end must all have text; the fields are filled only through the
                // pickers or a loaded row.
                if (!starttijdedit.getText().toString().equals("") && !eindtijdedit.getText().toString().equals("") && !datum.getText().toString().equals("")) {

                    if (eindtijd.getTimeInMillis() - starttijd.getTimeInMillis() <= 60) {// End is not after start
                        AlertDialog.Builder warnEndBeforeStart = new AlertDialog.Builder(v.getContext());
                        warnEndBeforeStart.setTitle(activity.getString(R.string.cyrebex_error));
                        warnEndBeforeStart.setMessage(activity.getString(R.string.cyrebex_error_end_before_start)).setCancelable(false).setPositiveButton(activity.getString(R.string.cyrebex_accept_error), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialogW = warnEndBeforeStart.create();
                        alertDialogW.show();
                    } else if (eindtijd.getTimeInMillis() - starttijd.getTimeInMillis() < (pauze * 60000)) {
                        AlertDialog.Builder warnPauseTooLong = new AlertDialog.Builder(v.getContext());
                        warnPauseTooLong.setTitle(activity.getString(R.string.cyrebex_error));
                        warnPauseTooLong.setMessage(activity.getString(R.string.cyrebex_error_break_to_long)).setCancelable(false).setPositiveButton(activity.getString(R.string.cyrebex_accept_error), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialogW = warnPauseTooLong.create();
                        alertDialogW.show();
                    } else {

                        // Get kilometers
                        String km = "";
                        try {
                            // An empty distance is stored as an empty string.
                            km = editTextTravelDistance.getText().toString();
                        } catch (Exception e) {
                        }



                        // The spinner selection is saved before processesCalendars may rebuild the
                        // spinner.
                        selectedType = getSelectedHourtypeEntry();
                        // The timer passed follows the checkbox: checked means TIMER_TRAVEL,
                        // unchecked means TIMER_WORKING.
                        timerTypesFound = TimerController.processesCalendars(getContext(), starttijd, eindtijd, reistijd_checkbox.isChecked() ? TimerController.TIMER_TRAVEL : TimerController.TIMER_WORKING, slidingHoursSkillText.getText().toString(), layhourtypes);

                        // Check if the previous Uren was edited.
                        if (edited_uren_row != null) {
                            // An edited row spanning several hour types is removed and replaced by
                            // one row per selected employee and type, each cut to the type's
                            // range.
                            if (timerTypesFound.size() > 1 ){
                                MainActivity.edit.getUren().remove(edited_uren_row);

                                if (HoursOverviewDialog.selectedEmployees != null) {
                                    // Every row added in this save gets the same id: the size of
                                    // the adapter's list, read once before the loop.
                                    int worksheetID = uren_adapter.getUrenLijst().size();
                                    // Iterates a copy because the setText on the skill field below
                                    // fires the skill watcher. Its initEmployeeListBySkill call
                                    // clears and refills selectedEmployees, which would break
                                    // iteration over the live list.
                                    for (Employee employee : new ArrayList<>(HoursOverviewDialog.selectedEmployees)) {
                                        for (HourType hourType : timerTypesFound) {
                                            Calendar startHour = (Calendar)starttijd.clone();
                                            Calendar endHour = (Calendar)eindtijd.clone();
                                            // Cuts the period to the hour type. Example: a period
                                            // of 07:00–19:00 with types 06:00–08:00, 08:00–18:00
                                            // and 18:00–22:00 gives rows 07:00–08:00, 08:00–18:00
                                            // and 18:00–19:00. A type lying inside the period sets
                                            // both ends, one ending earlier sets the end, and one
                                            // starting later sets the start.
                                            if (hourType.getStart(startHour).getTimeInMillis() > startHour.getTimeInMillis() && hourType.getEnd(endHour).getTimeInMillis() < endHour.getTimeInMillis() ){
                                                startHour.set(Calendar.HOUR_OF_DAY, hourType.getStart(startHour).get(Calendar.HOUR_OF_DAY));
                                                startHour.set(Calendar.MINUTE, hourType.getStart(startHour).get(Calendar.MINUTE));
                                                startHour.set(Calendar.SECOND, hourType.getStart(startHour).get(Calendar.SECOND));
                                                endHour.set(Calendar.HOUR_OF_DAY, hourType.getEnd(endHour).get(Calendar.HOUR_OF_DAY));
                                                endHour.set(Calendar.MINUTE, hourType.getEnd(endHour).get(Calendar.MINUTE));
                                                endHour.set(Calendar.SECOND, hourType.getEnd(endHour).get(Calendar.SECOND));
                                            } else {
                                                if (hourType.getEnd(endHour).getTimeInMillis() < endHour.getTimeInMillis()){
                                                    endHour.set(Calendar.HOUR_OF_DAY, hourType.getEnd(endHour).get(Calendar.HOUR_OF_DAY));
                                                    endHour.set(Calendar.MINUTE, hourType.getEnd(endHour).get(Calendar.MINUTE));
                                                    endHour.set(Calendar.SECOND, hourType.getEnd(endHour).get(Calendar.SECOND));
                                                } else if (hourType.getStart(startHour).getTimeInMillis() > startHour.getTimeInMillis()){
                                                    startHour.set(Calendar.HOUR_OF_DAY, hourType.getStart(startHour).get(Calendar.HOUR_OF_DAY));
                                                    startHour.set(Calendar.MINUTE, hourType.getStart(startHour).get(Calendar.MINUTE));
                                                    startHour.set(Calendar.SECOND, hourType.getStart(startHour).get(Calendar.SECOND));
                                                }
                                            }

                                            // Each row gets its own clones, so later picker
                                            // changes to the form's calendars do not reach stored
                                            // rows.
                                            UrenListItem tempItem = new UrenListItem(worksheetID,(Calendar)vanafcal.clone(), (Calendar)startHour.clone(),(Calendar)endHour.clone(), opmerking.getText().toString(), km, null);
                                            tempItem.setEmployeeNr(employee.getNumber());
                                            tempItem.setBreakTime(workbreak.getText().toString());
                                            try {tempItem.setCode(hourType.getCode());} catch (Exception e){tempItem.setCode("");}
                                            try {tempItem.setSkill(slidingHoursSkillText.getText().toString());} catch (Exception e){tempItem.setSkill("");}
                                            // Puts the edited row's skill name back into the skill
                                            // field, or the no-skill label when that throws.
                                            try {slidingHoursSkillText.setText(getSkillByHourType(edited_uren_row.getCode()));} catch (Exception e){slidingHoursSkillText.setText(getResources().getString(R.string.skill_default_no_skill));}
                                            MainActivity.edit.getUren().add(tempItem);
                                        }
                                    }
                                }
                            } else {
                                // One or no hour type. The first employee takes over the edited
                                // row, which is then set to null, so each further employee gets a
                                // new row with id -1. Example: three selected employees give the
                                // updated row plus two new rows.
                                for (Employee employee : HoursOverviewDialog.selectedEmployees) {

                                    if (edited_uren_row != null) {
                                        edited_uren_row.setDatum((Calendar) vanafcal.clone());
                                        edited_uren_row.setBegin((Calendar) starttijd.clone());
                                        edited_uren_row.setEind((Calendar) eindtijd.clone());
                                        edited_uren_row.setDistanceInKm(km);
                                        edited_uren_row.setOpmerking(opmerking.getText().toString());
                                        edited_uren_row.setBreakTime(workbreak.getText().toString());
                                        // Recomputed from the new begin, end and break.
                                        edited_uren_row.calculateTotaal();
                                        try{
                                            // The code comes from the single matched type,
                                            // otherwise from the spinner entry. An exception, such
                                            // as one from a null entry, leaves an empty code.
                                            if (timerTypesFound != null && timerTypesFound.size() == 1){
                                                edited_uren_row.setCode(timerTypesFound.get(0).getCode());
                                            }else{
                                                edited_uren_row.setCode(entry.getKey());
                                            }
                                        } catch (Exception e){ edited_uren_row.setCode("");}
                                        // The skill is looked up from the hour-type code. If no
                                        // skill is found, or the lookup throws, the first entry of
                                        // allSkills is used when that list is not empty.
                                        try {
                                            String skillName = getSkillByHourType(edited_uren_row.getCode());
                                            if (skillName == null)
                                                throw new IllegalArgumentException(edited_uren_row.getCode());
                                            edited_uren_row.setSkill(skillName);
                                        } catch (Exception e){
                                            if (allSkills != null && allSkills.size() > 0){
                                                edited_uren_row.setSkill(allSkills.get(0).getSkillCode());
                                            }
                                        }
                                        edited_uren_row.setEmployeeNr(employee.getNumber());

                                        edited_uren_row = null;
                                    } else {
                                        UrenListItem tempItem = new UrenListItem(-1,(Calendar)vanafcal.clone(), (Calendar)starttijd.clone(),(Calendar)eindtijd.clone(), opmerking.getText().toString(), km, null);
                                        tempItem.setEmployeeNr(employee.getNumber());
                                        tempItem.setBreakTime(workbreak.getText().toString());
                                        tempItem.setEmployeeNr(employee.getNumber());
                                        // The same code rule as for the edited row, written as one
                                        // expression.
                                        try{tempItem.setCode(timerTypesFound != null && timerTypesFound.size() == 1 ? timerTypesFound.get(0).getCode() : entry.getKey());} catch (Exception e){tempItem.setCode("");}
                                        try {tempItem.setSkill(slidingHoursSkillText.getText().toString());} catch (Exception e){tempItem.setSkill("");}
                                        MainActivity.edit.getUren().add(tempItem);
                                    }
                                }
                            }
                            resetLayerFields();
                        } else {
                            // A new entry needs at least one selected employee; otherwise a popup
                            // explains this and nothing is saved.
                            if(selectedEmployees !=  null && selectedEmployees.size() > 0 ) {
                                int worksheetID = uren_adapter.getUrenLijst().size();
                                for (Employee employee : HoursOverviewDialog.selectedEmployees) {
                                    // The same split as in the edit path, with one row per matched
                                    // type. These split rows get no skill set, unlike the single
                                    // row below.
                                    if (timerTypesFound.size() > 1 ){
                                        for (HourType hourType : timerTypesFound) {
                                            Calendar startHour = (Calendar)starttijd.clone();
                                            Calendar endHour = (Calendar)eindtijd.clone();
                                            if (hourType.getStart(startHour).getTimeInMillis() > startHour.getTimeInMillis() && hourType.getEnd(endHour).getTimeInMillis() < endHour.getTimeInMillis() ){
                                                startHour.set(Calendar.HOUR_OF_DAY, hourType.getStart(startHour).get(Calendar.HOUR_OF_DAY));
                                                startHour.set(Calendar.MINUTE, hourType.getStart(startHour).get(Calendar.MINUTE));
                                                startHour.set(Calendar.SECOND, hourType.getStart(startHour).get(Calendar.SECOND));
                                                endHour.set(Calendar.HOUR_OF_DAY, hourType.getEnd(endHour).get(Calendar.HOUR_OF_DAY));
                                                endHour.set(Calendar.MINUTE, hourType.getEnd(endHour).get(Calendar.MINUTE));
                                                endHour.set(Calendar.SECOND, hourType.getEnd(endHour).get(Calendar.SECOND));
                                            } else {
                                                if (hourType.getEnd(endHour).getTimeInMillis() < endHour.getTimeInMillis()){
                                                    endHour.set(Calendar.HOUR_OF_DAY, hourType.getEnd(endHour).get(Calendar.HOUR_OF_DAY));
                                                    endHour.set(Calendar.MINUTE, hourType.getEnd(endHour).get(Calendar.MINUTE));
                                                    endHour.set(Calendar.SECOND, hourType.getEnd(endHour).get(Calendar.SECOND));
                                                } else if (hourType.getStart(startHour).getTimeInMillis() > startHour.getTimeInMillis()){
                                                    startHour.set(Calendar.HOUR_OF_DAY, hourType.getStart(startHour).get(Calendar.HOUR_OF_DAY));
                                                    startHour.set(Calendar.MINUTE, hourType.getStart(startHour).get(Calendar.MINUTE));
                                                    startHour.set(Calendar.SECOND, hourType.getStart(startHour).get(Calendar.SECOND));
                                                }
                                            }

                                            UrenListItem tempItem = new UrenListItem(worksheetID,(Calendar)vanafcal.clone(), (Calendar)startHour.clone(),(Calendar)endHour.clone(), opmerking.getText().toString(), km, null);
                                            tempItem.setEmployeeNr(employee.getNumber());
                                            tempItem.setBreakTime(workbreak.getText().toString());
                                            try{tempItem.setCode(hourType.getCode());} catch (Exception e){tempItem.setCode("");}
                                            MainActivity.edit.getUren().add(tempItem);
                                        }

                                    } else {
                                        UrenListItem tempItem = new UrenListItem(worksheetID,(Calendar)vanafcal.clone(), (Calendar)starttijd.clone(),(Calendar)eindtijd.clone(), opmerking.getText().toString(), km, null);
                                        tempItem.setEmployeeNr(employee.getNumber());
                                        tempItem.setBreakTime(workbreak.getText().toString());
                                        try{
                                            if (timerTypesFound != null && timerTypesFound.size() == 1){
                                                tempItem.setCode(timerTypesFound.get(0).getCode());
                                            }else{
                                                tempItem.setCode(entry.getKey());
                                            }
                                        } catch (Exception e){ tempItem.setCode("");}

                                        // The skill is the current text of the skill field, as
                                        // shown.
                                        try {tempItem.setSkill(slidingHoursSkillText.getText().toString());} catch (Exception e){tempItem.setSkill("");}
                                        MainActivity.edit.getUren().add(tempItem);
                                    }
                                }

                                // Fresh calendars set to now; this also ends any sharing between
                                // vanafcal and starttijd left over from setTimerValues.
                                vanafcal = Calendar.getInstance();
                                starttijd = Calendar.getInstance();
                                eindtijd = Calendar.getInstance();
                                resetLayerFields();
                            } else {
                                // Both popup buttons only close the popup.
                                new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.hours_register_employee_popup_title))
                                        .setMessage(getResources().getString(R.string.hours_register_employee_popup_description))
                                        .setPositiveButton(android.R.string.yes,null).setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();
                            }
                        }
                        // After every accepted save, rows are sorted by date in ascending order.
                        sortUrenList(0, true);
                    }

                } else {
                    AlertDialog.Builder warnMissingFields = new AlertDialog.Builder(v.getContext());
                    warnMissingFields.setTitle(activity.getString(R.string.cyrebex_error));
                    warnMissingFields.setMessage(activity.getString(R.string.cyrebex_error_missing_fields_periods)).setCancelable(false).setPositiveButton(activity.getString(R.string.cyrebex_accept_error), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialogW = warnMissingFields.create();
                    alertDialogW.show();
                }

                // Runs even after a validation error, and the skill text is saved as the next
                // default.
                uren_adapter.notifyDataSetChanged();

                Helper.setSkillsDefault(activity, slidingHoursSkillText.getText().toString());
            }
        });

        // Add index to Listview
        if (urenlistView.getCount() > 30) {
            urenlistView.setFastScrollEnabled(true);
        }

        final Button tableHeaderDatum = slidingLayerWerkzaamhedenView.findViewById(R.id.TableHeaderDatum);
        // Sorting
        tableHeaderDatum.setOnClickListener(new View.OnClickListener() {

            // Starts true, so the first click sorts dates in descending order and the next in
            // ascending order.
            boolean datedesc = true;

            @Override
            public void onClick(View view) {
                if (datedesc) {
                    datedesc = false;
                    sortUrenList(0, false);
                } else {
                    datedesc = true;
                    sortUrenList(0, true);

                }
            }
        });
    }


    /**
     * Fills the skill dropdown and shows the skill and hour-type layouts when skills with hour
     * types exist. When some skill with hours has holders, the candidates are all skills that any
     * employee holds; otherwise they are the keys of employeesBySkills. Each entry maps a skill
     * name to itself. Finally the field is made read-only for typing, and the stored default, if
     * any, is applied.
     */
    public void initSkillList() {

        List<Skill> skillsToPresent = new ObservableArrayList<>();
        slidingHoursSkillText = slidingLayerWerkzaamhedenView.findViewById(R.id.sliding_hours_skill_autocompere);
        slidingHoursSkill = slidingLayerWerkzaamhedenView.findViewById(R.id.sliding_hours_skill);


        // Registered before initDefaultSkill sets the text, so that text change loads the hour
        // types and employees.
        setupSkillChangedListener(skillList);

        if(!skillsWithoutHours && allSkills.size()>0) {
            for (int i = 0; i < allSkills.size(); i++) {
                // Uses the substring match of checkSkillHasEmployees.
                if(checkSkillHasEmployees(allSkills.get(i).getSkillCode())){
                    skillsToPresent.add(allSkills.get(i));
                }
            }
        }

        LinkedHashMap<String,String> skillNames = new LinkedHashMap<>();
        if (skillsToPresent.size() > 0) {
            for(Skill skill : skillsToPresent){
                // Only skills with hour types are listed; getSkillByCode returns null for a code
                // that is absent from allSkills.
                if((getSkillByCode(skill.getSkillCode())).getSkillHourTypeList().size() > 0) {
                    slidingHoursSkill.setVisibility(View.VISIBLE);
                    layhourtypes.setVisibility(View.VISIBLE);
                    skillNames.put(getSkillByCode(skill.getSkillCode()).getSkillName(), getSkillByCode(skill.getSkillCode()).getSkillName());
                }
            }
            if (skillsWithHours.size() > 0) {
                LinkedHashMapAdapter adapter = new LinkedHashMapAdapter<>(activity, android.R.layout.simple_spinner_item, skillNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                slidingHoursSkillText.setAdapter(adapter);
            }

            if (skillsWithHours.size() > 0) {
                slidingHoursSkill.setVisibility(View.VISIBLE);
                layhourtypes.setVisibility(View.VISIBLE);
            }
        } else {
            for (String code : employeesBySkills.keySet()) {
                if((getSkillByCode(code)).getSkillHourTypeList().size() > 0) {
                    slidingHoursSkill.setVisibility(View.VISIBLE);
                    layhourtypes.setVisibility(View.VISIBLE);
                    skillNames.put(getSkillByCode(code).getSkillName(), getSkillByCode(code).getSkillName());
                }
                if (skillsWithHours.size() > 0) {
                    LinkedHashMapAdapter adapter = new LinkedHashMapAdapter<>(activity, android.R.layout.simple_spinner_item, skillNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    slidingHoursSkillText.setAdapter(adapter);
                }
                if (skillsWithHours.size() > 0) {
                    slidingHoursSkill.setVisibility(View.VISIBLE);
                    layhourtypes.setVisibility(View.VISIBLE);
                }
            }
        }

        // No key listener: the value can come only from the dropdown or from code.
        slidingHoursSkillText.setKeyListener(null);
        // An empty or missing default leaves the field as it is, so no hour types are loaded
        // through the watcher.
        if (defaultSkill != null && !defaultSkill.equals("")) {
            initDefaultSkill();
        }
    }

    /**
     * Returns true when any employee has a skill string containing key as a substring. Example:
     * key "AB" matches a skill "AB2" as well as "AB". The employee list is fetched afresh on every
     * call.
     */
    private boolean checkSkillHasEmployees(String key) {
        List<Employee> employees = Helper.getEmployees(activity);
        for(int a = 0; a < employees.size(); a++){
            if(employees.get(a).getSkills().size() > 0){
                for(int b = 0; b < employees.get(a).getSkills().size(); b++){
                    if(employees.get(a).getSkills().get(b).contains(key)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Picks the initial skill text. Each setText fires the skill watcher, and each branch also
     * calls initEmployeeListBySkill directly, so the selection is narrowed again with every
     * assignment.
     */
    private void initDefaultSkill() {
        if (workerSkills.size() > 0) {
            // The stored name is used as it is when it names a skill the worker holds.
            if (getSkillByName(defaultSkill) != null && workerSkills.contains(getSkillByName(defaultSkill).getSkillCode())) {
                slidingHoursSkillText.setText(defaultSkill);
                initEmployeeListBySkill(getSkillByName(defaultSkill).getSkillCode());
            } else {
                // Otherwise every worker skill is compared with every map key, and each comparison
                // overwrites the field. The last pair therefore decides: its key if the worker
                // skill code contains it, otherwise the first key in the map's iteration order.
                for (int y = 0; y < workerSkills.size(); y++) {
                    for (int z = 0; z < employeesBySkills.size(); z++) {
                        if (getSkillByCode(workerSkills.get(y)).getSkillCode().contains(employeesBySkills.keySet().toArray()[z].toString())) {
                            slidingHoursSkillText.setText(getSkillByCode(employeesBySkills.keySet().toArray()[z].toString()).getSkillName());
                            initEmployeeListBySkill(getSkillByCode(employeesBySkills.keySet().toArray()[z].toString()).getSkillCode());
                        } else {
                            slidingHoursSkillText.setText(getSkillByCode(employeesBySkills.keySet().toArray()[0].toString()).getSkillName());
                            initEmployeeListBySkill(getSkillByCode(employeesBySkills.keySet().toArray()[0].toString()).getSkillCode());
                        }
                    }
                }
            }
        } else {
            // A worker without skills gets the last key, in iteration order, that some employee
            // holds by substring match.
            boolean skillNeededIsFound = false;
            for (int z = 0; z < employeesBySkills.keySet().size(); z++) {
                if(checkSkillHasEmployees(employeesBySkills.keySet().toArray()[z].toString())) {
                    slidingHoursSkillText.setText(getSkillByCode(employeesBySkills.keySet().toArray()[z].toString()).getSkillName());
                    initEmployeeListBySkill(getSkillByCode(employeesBySkills.keySet().toArray()[z].toString()).getSkillCode());
                    skillNeededIsFound = true;
                }
            }
            // When no key has a holder, the first key in iteration order is used, provided the map
            // is not empty.
            if(skillNeededIsFound == false && employeesBySkills.keySet().size() > 0){
                slidingHoursSkillText.setText(getSkillByCode(employeesBySkills.keySet().toArray()[0].toString()).getSkillName());
                initEmployeeListBySkill(getSkillByCode(employeesBySkills.keySet().toArray()[0].toString()).getSkillCode());
            }
        }
    }

    /**
     * Linear search by code; returns null when no skill has that code.
     */
    private Skill getSkillByCode(String name) {
        for (int i = 0; i < allSkills.size(); i++) {
            if (allSkills.get(i).getSkillCode().equals(name)) {
                return allSkills.get(i);
            }
        }
        return null;
    }

    /**
     * Linear search by name; returns null when no skill has that name.
     */
    private Skill getSkillByName(String name) {
        for (int i = 0; i < allSkills.size(); i++) {
            if (allSkills.get(i).getSkillName().equals(name)) {
                return allSkills.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the name of the first skill whose hour-type list contains the given code, or null
     * when none does.
     */
    private String getSkillByHourType(String name) {
        for (int i = 0; i < allSkills.size(); i++) {
            for (int x = 0; x < allSkills.get(i).getSkillHourTypeList().size(); x++) {
                if (allSkills.get(i).getSkillHourTypeList().get(x).equals(name)) {
                    return (allSkills.get(i).getSkillName());
                }
            }
        }
        return null;
    }

    /**
     * Accessors for the static lists; the employee selector receives this instance and can reach
     * the lists through it.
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
     * On each change of the skill text, finds the key in employeesBySkills whose skill name equals
     * the text exactly, then reloads the hour-type spinner and the per-skill employees. Text
     * matching no such skill changes nothing.
     */
    private void setupSkillChangedListener(List<Skill> skillList) {
        // Update variable when skill is changed!
        slidingHoursSkillText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                for (String code : employeesBySkills.keySet()) {
                    if(getSkillByCode(code).getSkillName().equals(slidingHoursSkillText.getText().toString())) {
                        initHourTypeList(getSkillByCode(code).getSkillHourTypeList());
                        initEmployeeListBySkill(getSkillByCode(code).getSkillCode());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Fills the hour-type spinner. Types whose codes are in the given list are used first; if none
     * match, the spinner lists the types that no skill refers to; if there are none of those
     * either, the layout is hidden. Example: types A, B and C with one skill listing A and B;
     * called with [A] the spinner shows A, called with an empty list it shows C.
     */
    private void initHourTypeList(List<String> skills) {
        final List<HourType> concreteHourTypeList = new ArrayList<>();
        final List<HourType> differentHourTypeList = new ArrayList<>();
        final List<HourType> hourTypeList = new ArrayList<>();
        List<String> allhourTypes = new ArrayList<>();
        // Fetches all hour types from Helper on every call.
        hourTypeList.addAll(Helper.getHourTypes(activity));
        Boolean trueBool = true;
        Boolean falseBool = false;
        if(skills != null) {
            for (int q = 0; q < hourTypeList.size(); q++) {
                boolean exists = false;
                for (int w = 0; w < skills.size(); w++) {
                    if (skills.get(w).equals(hourTypeList.get(q).getCode())) {
                        exists = true;
                    }
                }
                if (exists) {
                    concreteHourTypeList.add(hourTypeList.get(q));
                }
            }
        }

        for(int a = 0; a<allSkills.size(); a++) {
            for(int b = 0; b<allSkills.get(a).getSkillHourTypeList().size(); b++) {
                allhourTypes.add(allSkills.get(a).getSkillHourTypeList().get(b));
            }
        }

        for(int q = 0; q < hourTypeList.size(); q++) {
            boolean exists = true;
            for(int o=0; o < allhourTypes.size(); o++) {
                if(allhourTypes.get(o).equals(hourTypeList.get(q).getCode())){
                    exists = false;
                }
            }
            if(exists) {
                differentHourTypeList.add(hourTypeList.get(q));
            }
        }

        if (concreteHourTypeList.size() > 0) {
            // Spinner.
            LinkedHashMap<String, String> hashMap = new LinkedHashMap<String, String>();
            int selectedIndex = 0;
            int index = 0;
            for (HourType hourType : concreteHourTypeList) {
                String spinnerName = "";
                // Prices are shown unless SHOW_PRICES is exactly "0"; a missing setting shows
                // them.
                if (Helper.getTabletSetting(parentFragment.getContext(), "SHOW_PRICES") != null && Helper.getTabletSetting(parentFragment.getContext(), "SHOW_PRICES").equals("0")) {
                    spinnerName = hourType.toSpinnerString(false);
                } else {
                    spinnerName = hourType.toSpinnerString(true);
                }
                hashMap.put(hourType.getCode(), spinnerName);
                if (selectedType != null && hourType.getCode().equals(selectedType.getKey())) {
                    selectedIndex = index;
                }
                index++;
            }
            LinkedHashMapAdapter<String, String> adapter = new LinkedHashMapAdapter<String, String>(activity, android.R.layout.simple_spinner_item, hashMap);
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            hourtypes.setAdapter(adapter);
            if (selectedType != null) hourtypes.setSelection(selectedIndex, false);
        } else if (differentHourTypeList.size() > 0) {
            layhourtypes.setVisibility(View.VISIBLE);
            // Spinner.
            LinkedHashMap<String, String> hashMap = new LinkedHashMap<String, String>();
            int selectedIndex = 0;
            int index = 0;
            for (HourType hourType : differentHourTypeList) {
                String spinnerName = "";
                if (Helper.getTabletSetting(parentFragment.getContext(), "SHOW_PRICES") != null && Helper.getTabletSetting(parentFragment.getContext(), "SHOW_PRICES").equals("0")) {
                    spinnerName = hourType.toSpinnerString(falseBool);
                } else {
                    spinnerName = hourType.toSpinnerString(trueBool);
                }
                hashMap.put(hourType.getCode(), spinnerName);
                if (selectedType != null && hourType.getCode().equals(selectedType.getKey())) {
                    selectedIndex = index;
                }
                index++;
            }
            LinkedHashMapAdapter<String, String> adapter = new LinkedHashMapAdapter<String, String>(activity, android.R.layout.simple_spinner_item, hashMap);
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            hourtypes.setAdapter(adapter);
            if (selectedType != null) hourtypes.setSelection(selectedIndex, false);
        } else {
            layhourtypes.setVisibility(View.GONE);
        }
    }

    /**
     * Narrows the selection to the given skill. A null map or an unknown code changes nothing.
     * Otherwise employeeListBySkill becomes that skill's employees, shadow matches are added when
     * pre-selection is on, the logged-in employee is added, and the selection is cut down to those
     * in the skill's list, without duplicates. Example: selected [E1, E2] with skill holders [E1,
     * worker] gives [E1, worker].
     */
    private void initEmployeeListBySkill(String code) {
        if(employeesBySkills!=null) {
            final List<Employee> skillEmployees = employeesBySkills.get(code);
            if(skillEmployees!=null) {

            employeeListBySkill = employeesBySkills.get(code);



                //Pre-select option check
                if (MainActivity.helper.preselectShadowEmployees()) {
                    for (int i = 0; i < selectedShadowEmployees.size(); i++) {
                        for (int x = 0; x < allEmployees.size(); x++) {
                            if ((allEmployees.get(x).getNumber().equals(selectedShadowEmployees.get(i).employee_nr)) && !selectedEmployees.contains(allEmployees.get(x))) {
                                selectedEmployees.add(allEmployees.get(x));
                            }
                        }
                    }
                }

                ObservableArrayList<Employee> empMapped = new ObservableArrayList<>();
                // Added before filtering, so the worker stays selected when holding the skill.
                selectedEmployees.add(loggedInEmployee);
                loggedInEmployee.setSelected(1);
                for (int x = 0; x < selectedEmployees.size(); x++) {
                    if (skillEmployees != null && skillEmployees.size() > 0 && skillEmployees.contains(selectedEmployees.get(x)) && !empMapped.contains(selectedEmployees.get(x))) {
                        empMapped.add(selectedEmployees.get(x));
                    }
                }
                // Clearing and refilling fire the selection callback, so the button and names
                // follow the filtered list.
                selectedEmployees.clear();
                for (int y = 0; y < empMapped.size(); y++) {
                    if (!selectedEmployees.contains(empMapped.get(y))) {
                        selectedEmployees.add(empMapped.get(y));
                    }
                }
                // When no skill with hours has holders, every mapped list is empty and the filter
                // leaves nobody selected, so the worker and the shadow matches are put back.
                if(skillsWithoutHours) {
                    if(!selectedEmployees.contains(loggedInEmployee)){
                        selectedEmployees.add(loggedInEmployee);
                    }
                    //Pre-select option check
                    if (MainActivity.helper.preselectShadowEmployees()) {
                        for (int i = 0; i < selectedShadowEmployees.size(); i++) {
                            for (int x = 0; x < allEmployees.size(); x++) {
                                if ((allEmployees.get(x).getNumber().equals(selectedShadowEmployees.get(i).employee_nr)) && !selectedEmployees.contains(allEmployees.get(x))) {
                                    selectedEmployees.add(allEmployees.get(x));
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void setReisTijdValues(String result, String km) {
        opmerking.setText(result);
        editTextTravelDistance.setText(km);
    }


    /**
     * Finds the form fields, hooks up the hour-type spinner and checkbox, and makes the date and
     * time fields reachable only through the pickers.
     */
    private void initPickers() {
        // Find the input fields.
        datum = slidingLayerWerkzaamhedenView.findViewById(R.id.editTextw2);
        starttijdedit = slidingLayerWerkzaamhedenView.findViewById(R.id.EditTextw01);
        eindtijdedit = slidingLayerWerkzaamhedenView.findViewById(R.id.EditTextw02);
        opmerking = slidingLayerWerkzaamhedenView.findViewById(R.id.EditText011);
        // to preserve scrolling inside EditText
        opmerking.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        workbreak = slidingLayerWerkzaamhedenView.findViewById(R.id.editTextPauze);
        reistijd_checkbox = slidingLayerWerkzaamhedenView.findViewById(R.id.checkBox1);
        // Attached here; setTimerType in onViewCreated runs later, so its setChecked reaches this
        // listener.
        reistijd_checkbox.setOnCheckedChangeListener(reistijdchange);
        laydatum = slidingLayerWerkzaamhedenView.findViewById(R.id.LayDatum);
        laystart = slidingLayerWerkzaamhedenView.findViewById(R.id.LayStart);
        layeind = slidingLayerWerkzaamhedenView.findViewById(R.id.LayEind);
        layhourtypes = slidingLayerWerkzaamhedenView.findViewById(R.id.hour_types_layout);

        hourtypes = slidingLayerWerkzaamhedenView.findViewById(R.id.hour_types);
        hourtypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the picked entry for the save handler's fallback code.
                entry = ((LinkedHashMapAdapter<String, String>) hourtypes.getAdapter()).getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // No key listener and not focusable: taps go to the click listeners that open the pickers
        // instead of a keyboard.
        datum.setKeyListener(null);
        starttijdedit.setKeyListener(null);
        eindtijdedit.setKeyListener(null);

        datum.setFocusable(false);
        starttijdedit.setFocusable(false);
        eindtijdedit.setFocusable(false);

        setDateAndTimeSetListeners();
        setDateAndTimeClickListeners();
    }


    // Add a DatePickerDialog for the Datum.
    private void setDateAndTimeClickListeners() {
        // The row layouts and the fields open the same pickers, preset to vanafcal, starttijd or
        // eindtijd. The pickers are shown on the activity's platform fragment manager under fixed
        // tags.
        laydatum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.wdullaer.materialdatetimepicker.date.DatePickerDialog dp = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(vanafdate, vanafcal.get(Calendar.YEAR), vanafcal.get(Calendar.MONTH), vanafcal.get(Calendar.DAY_OF_MONTH));
                dp.setAccentColor(ContextCompat.getColor(activity, R.color.outsmart_secondary));
                dp.show(activity.getFragmentManager(), FRAG_TAG_DATE_PICKER);
            }
        });
        datum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.wdullaer.materialdatetimepicker.date.DatePickerDialog dp = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(vanafdate, vanafcal.get(Calendar.YEAR), vanafcal.get(Calendar.MONTH), vanafcal.get(Calendar.DAY_OF_MONTH));
                dp.setAccentColor(ContextCompat.getColor(activity, R.color.outsmart_secondary));
                dp.show(activity.getFragmentManager(), FRAG_TAG_DATE_PICKER);
            }
        });

        // When starttijd clicked.
        starttijdedit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.wdullaer.materialdatetimepicker.time.TimePickerDialog tp = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(starttime, starttijd.get(Calendar.HOUR_OF_DAY), starttijd.get(Calendar.MINUTE),true);
                tp.vibrate(false);
                // The hour step is 1, the minute step comes from Helper.timeInterval and the
                // second step is 60.
                tp.setTimeInterval(1, Helper.timeInterval(activity, -1), 60);
                tp.setAccentColor(ContextCompat.getColor(activity, R.color.outsmart_secondary));
                tp.show(activity.getFragmentManager(), FRAG_TAG_TIME_PICKERS_START);
            }
        });
        // When starttijd is clicked.
        laystart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.wdullaer.materialdatetimepicker.time.TimePickerDialog tp = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(starttime, starttijd.get(Calendar.HOUR_OF_DAY), starttijd.get(Calendar.MINUTE),true);
                tp.vibrate(false);
                tp.setTimeInterval(1, Helper.timeInterval(activity, -1), 60);
                tp.setAccentColor(ContextCompat.getColor(activity, R.color.outsmart_secondary));
                tp.show(activity.getFragmentManager(), FRAG_TAG_TIME_PICKERS_START);
            }
        });
        // When the eindtijd is clicked.
        eindtijdedit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.wdullaer.materialdatetimepicker.time.TimePickerDialog tp = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(eindtime, eindtijd.get(Calendar.HOUR_OF_DAY), eindtijd.get(Calendar.MINUTE),true);
                tp.vibrate(false);
                tp.setTimeInterval(1, Helper.timeInterval(activity, -1), 60);
                tp.setAccentColor(ContextCompat.getColor(activity, R.color.outsmart_secondary));
                tp.show(activity.getFragmentManager(), FRAG_TAG_TIME_PICKER_END);
            }
        });
        // When the eindtijd is clicked.
        layeind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.wdullaer.materialdatetimepicker.time.TimePickerDialog tp = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(eindtime, eindtijd.get(Calendar.HOUR_OF_DAY), eindtijd.get(Calendar.MINUTE),true);
                tp.vibrate(false);
                tp.setTimeInterval(1, Helper.timeInterval(activity, -1), 60);
                tp.setAccentColor(ContextCompat.getColor(activity, R.color.outsmart_secondary));
                tp.show(activity.getFragmentManager(), FRAG_TAG_TIME_PICKER_END);
            }
        });
    }
    /**
     * Each callback sets only its own fields. The date listener sets the year, month and day of
     * vanafcal and recolours the field. The time listeners set the hour and minute of starttijd or
     * eindtijd, whose dates the save handler overwrites from vanafcal.
     */
    private void setDateAndTimeSetListeners() {
        vanafdate = new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                vanafcal.set(Calendar.YEAR, year);
                vanafcal.set(Calendar.MONTH, monthOfYear);
                vanafcal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                checkDateSelected();
                updateDatumLabel();
            }
        };

        starttime = new com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(com.wdullaer.materialdatetimepicker.time.TimePickerDialog view, int hourOfDay, int minute, int second) {
                starttijd.set(Calendar.HOUR_OF_DAY, hourOfDay);
                starttijd.set(Calendar.MINUTE, minute);
                updateStartTijdLabel();

            }
        };

        eindtime = new com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(com.wdullaer.materialdatetimepicker.time.TimePickerDialog view, int hourOfDay, int minute, int second) {
                eindtijd.set(Calendar.HOUR_OF_DAY, hourOfDay);
                eindtijd.set(Calendar.MINUTE, minute);
                updateEindTijdLabel();

            }
        };
    }

    /**
     * Colours the date field: the red colour resource when the chosen day is neither the
     * worksheet's work date nor today, yellow when it is the work date but not today, and green
     * when it is today. Days are compared as dd-MM-yyyy text, so times are ignored. A work date
     * that does not parse leaves the colour unchanged.
     */
    private void checkDateSelected(){
        // Check if current date is correct/selected
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        Date WBdate = null;
        Date vanaf = null;

        try {
            WBdate = sdf.parse(MainActivity.edit.getWorkDate());
            vanaf = vanafcal.getTime();
            Date curDate = new Date();
            if ( (!sdf.format(vanaf).equals(sdf.format(WBdate

            )) && (!sdf.format(vanaf).equals(sdf.format(curDate)))))  {
                datum.setBackgroundColor(datum.getResources().getColor(R.color.gijs_keuze_rood));
            }else if (!sdf.format(vanaf).equals(sdf.format(curDate))){
                datum.setBackgroundColor(Color.YELLOW);
            }else if(sdf.format(vanaf).equals(sdf.format(curDate))){
                datum.setBackgroundColor(Color.GREEN);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void updateDatumLabel() {
        // A fixed locale keeps the format independent of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        datum.setText(sdf.format(vanafcal.getTime()));
    }

    /**
     * After showing the time, saves the spinner choice and re-runs hour-type matching for the new
     * period.
     */
    private void updateStartTijdLabel() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        starttijdedit.setText(sdf.format(starttijd.getTime()));
        selectedType = getSelectedHourtypeEntry();
        timerTypesFound = TimerController.processesCalendars(getContext(), starttijd, eindtijd, reistijd_checkbox.isChecked() ? TimerController.TIMER_TRAVEL : TimerController.TIMER_WORKING, slidingHoursSkillText.getText().toString(), layhourtypes);
    }

    /**
     * The same as updateStartTijdLabel, for the end time.
     */
    private void updateEindTijdLabel() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        eindtijdedit.setText(sdf.format(eindtijd.getTime()));
        selectedType = getSelectedHourtypeEntry();
        timerTypesFound = TimerController.processesCalendars(getContext(), starttijd, eindtijd, reistijd_checkbox.isChecked() ? TimerController.TIMER_TRAVEL : TimerController.TIMER_WORKING, slidingHoursSkillText.getText().toString(), layhourtypes);
    }





    /**
     * Sorts the adapter's list in place: col 0 by date, 1 by start, 2 by end and 3 by total,
     * ascending when asc is true and reversed otherwise. Any other col leaves the list as it is.
     */
    public void sortUrenList(int col, final boolean asc) {

        switch (col) {
            case 0:
                // Sort by work date.
                if (asc)
                    Collections.sort(uren_adapter.getUrenLijst(), UrenListItem.Comparators.DATE);
                else
                    Collections.sort(uren_adapter.getUrenLijst(), Collections.reverseOrder(UrenListItem.Comparators.DATE));

                uren_adapter.notifyDataSetChanged();
                break;
            case 1:
                // Sort by StartTijd.
                if (asc)
                    Collections.sort(uren_adapter.getUrenLijst(), UrenListItem.Comparators.START);
                else
                    Collections.sort(uren_adapter.getUrenLijst(), Collections.reverseOrder(UrenListItem.Comparators.START));

                uren_adapter.notifyDataSetChanged();
                break;
            case 2:
                // Sort by EindTijd.
                if (asc)
                    Collections.sort(uren_adapter.getUrenLijst(), UrenListItem.Comparators.EIND);
                else
                    Collections.sort(uren_adapter.getUrenLijst(), Collections.reverseOrder(UrenListItem.Comparators.EIND));

                uren_adapter.notifyDataSetChanged();
                break;
            case 3:
                //Sort by total hours.
                if (asc)
                    Collections.sort(uren_adapter.getUrenLijst(), UrenListItem.Comparators.TOTAAL);
                else
                    Collections.sort(uren_adapter.getUrenLijst(), Collections.reverseOrder(UrenListItem.Comparators.TOTAAL));

                uren_adapter.notifyDataSetChanged();
                break;
        }
    }





}
