/*
 * Runs a sliding side panel where time rows for the worksheet held in MainActivity.edit are
 * listed, entered, edited, split by hour type and deleted. The constructor inflates the layout and
 * wires the date and time pickers, the row list, the skill and hour-type selectors and the
 * employee selection, then attaches the panel to the given RelativeLayout. The pickers write into
 * the shared calendars vanafcal, starttijd and eindtijd, and each time change asks TimerController
 * which hour types the span falls into. The add button turns those calendars, the form fields, the
 * selected employees and the found hour types into UrenListItem rows. The selected employees and
 * shadow employees live in static observable lists shared with the selector dialogs, and a list
 * callback refreshes the employee label on every insertion or removal.
 */
package com.cyrebex.layers;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableList;

import com.slidinglayer.SlidingLayer;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.UrenAdapter;
import com.cyrebex.adapters.UrenListItem;
import com.cyrebex.custom.InstantAutoComplete;
import com.cyrebex.custom.KeyboardUtils;
import com.cyrebex.custom.LinkedHashMapAdapter;
import com.cyrebex.data.Helper;
import com.cyrebex.data.TimerController;
import com.cyrebex.fragments.EmployeeSelectorDialog;
import com.cyrebex.fragments.EmployeeSelectorStandardDialog;
import com.cyrebex.fragments.TravelWizardFragment;
import com.cyrebex.fragments.CyrebexView;
import com.cyrebex.fragments.flowsteps.interfaces.TravelWizardCallback;
import com.cyrebex.objects.Employee;
import com.cyrebex.objects.HourType;
import com.cyrebex.objects.ShadowEmployee;
import com.cyrebex.objects.Skill;
import com.cyrebex.objects.Worker;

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
 * Implements TravelWizardCallback so that the TravelWizardFragment opened from the travel checkbox
 * can hand its remark text and distance back through setReisTijdValues.
 */
public class SlidingUren implements TravelWizardCallback {

    /**
     * Fragment tags under which the start-time, end-time and date pickers are shown through the
     * activity's fragment manager; the start and end pickers share neither tag nor listener.
     */
    private static final String FRAG_TAG_TIME_PICKERS_START = "timePickerDialogFragmentStart";
    private static final String FRAG_TAG_TIME_PICKER_END = "timePickerDialogFragmentEnd";
    private static final String FRAG_TAG_DATE_PICKER = "fragment_date_picker_name";

    public MainActivity activity;
    private boolean mShowOffset;
    private boolean mShowShadow;
    private List<Employee> allEmployees;
    private List<Skill> allSkills;
    private List<ShadowEmployee> allShadowEmployees;
    /**
     * Maps a skill code to the employees whose skill list holds that exact code. Only skills that
     * list at least one hour-type code get a key, and the map is a HashMap, so its key order is
     * not insertion order.
     */
    private Map<String, List<Employee>> employeesBySkills;
    private String defaultSkill;
    private View slidingLayerWerkzaamhedenView;
    private SlidingLayer mSlidingLayerWerkzaamheden;
    private final CyrebexView parentFragment;
    private List<UrenListItem> uren;
    private EditText datum, starttijdedit, eindtijdedit, opmerking, workbreak, editTextTravelDistance;
    private Button buttonUrenToevoegen, btnWerknemers;
    private LinearLayout laydatum, laystart, layeind, layhourtypes, slidingHoursSkill, layemployees;
    private CheckBox reistijd_checkbox;
    private DatePickerDialog.OnDateSetListener vanafdate;
    private TimePickerDialog.OnTimeSetListener starttime;
    private TimePickerDialog.OnTimeSetListener eindtime;
    /**
     * vanafcal holds the chosen day, and starttijd and eindtijd hold the chosen times. The add
     * button copies the day of vanafcal into both time calendars before it saves. After
     * setTimerValues, vanafcal and starttijd are the same object.
     */
    private Calendar vanafcal = Calendar.getInstance();
    private Calendar starttijd = Calendar.getInstance();
    private Calendar eindtijd = Calendar.getInstance();
    private EmployeeSelectorDialog empSelDialog;
    private ListView urenlistView;
    private UrenAdapter uren_adapter;
    /**
     * Non-null only while an existing row is loaded into the form by an item click. It decides
     * whether the add button updates or replaces that row or appends new rows, and
     * resetLayerFields and the save path set it back to null.
     */
    private UrenListItem edited_uren_row;
    private final List<Skill> skillList = new ArrayList<>();
    InstantAutoComplete slidingHoursSkillText;
    List<String> workerSkills = new ArrayList<>();
    /**
     * Filled by mapEmployeesBySkill with every skill that lists hour types. skillsWithoutHours
     * stays true until at least one of those skills has a matching employee, and initSkillList and
     * initEmployeeListBySkill branch on it.
     */
    private final List<Skill> skillsWithHours = new ArrayList<>();
    private boolean skillsWithoutHours = true;
    /**
     * Field initializers run before the constructor body, so MainActivity.helper must already hold
     * a worker when this class is built.
     */
    Worker currentWorker = MainActivity.helper.getWorker();
    /**
     * Built once from the current worker. This same object is what the selection code adds to and
     * searches for in selectedEmployees, and initEmployeeListBySkill marks it selected with
     * setSelected(1).
     */
    Employee loggedInEmployee = new Employee(currentWorker.getEmployeeName(), currentWorker.getEmployeeLastname(), currentWorker.getEmployeeNr(), 1, currentWorker.getSkills());
    /**
     * Static so that the selector dialogs and later instances see the same lists. The constructor
     * clears them, initWerkzaamhedenLayer creates them only when null, and the employee label is
     * driven by the callback registered on selectedEmployees.
     */
    public static ObservableList<Employee> selectedEmployees;
    public static ObservableList<ShadowEmployee> selectedShadowEmployees;
    /**
     * Replaced by the mapped list for the current skill in initEmployeeListBySkill, and handed to
     * EmployeeSelectorStandardDialog when the employee button is tapped.
     */
    public static List<Employee> employeeListBySkill = new ArrayList<>();
    public LayoutInflater inflater;
    private int workerPos;
    /**
     * Cleared by the constructor when present and otherwise only exposed through
     * getTemporarySelected and getTemporaryDeleted.
     */
    public static ObservableList<Employee> temporarySelected = null;
    public static ObservableList<Employee> temporaryDeleted = null;
    private TextView selectedEmployeeNames;
    private Spinner hourtypes;
    /**
     * The entry last reported by the hour-type spinner's selection listener. Its key is the
     * fallback code when TimerController does not return exactly one type. While it is still null,
     * entry.getKey() throws and the surrounding catch stores an empty code.
     */
    Map.Entry<String, String> entry;
    private int timerType;
    /**
     * Hour types whose time window the current span falls into. More than one splits a save into
     * one row per type, exactly one supplies the code directly, and none falls back to the spinner
     * entry. setTimerValues and processesCalendarss read its size without a null check, so it must
     * be assigned first.
     */
    public List<HourType> timerTypesFound;
    /**
     * Reacts to the travel checkbox in one of two modes, chosen by the tablet setting
     * TRAVEL_TIME_KILOMETERS. Code that changes the checkbox without wanting these side effects
     * detaches this listener around setChecked.
     */
    CompoundButton.OnCheckedChangeListener reistijdchange = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // With the setting equal to "1", checking opens TravelWizardFragment targeted at
            // parentFragment, which reports back through setReisTijdValues. Unchecking clears both
            // the remark and the distance.
            if (Helper.getTabletSetting(activity, "TRAVEL_TIME_KILOMETERS") != null && Helper.getTabletSetting(activity, "TRAVEL_TIME_KILOMETERS").equals("1")) {
                if (isChecked) {
                    TravelWizardFragment df = new TravelWizardFragment();
                    df.setTargetFragment(parentFragment, 0);
                    df.show(activity.getSupportFragmentManager(), "pick_reis");
                } else {
                    opmerking.setText("");
                    editTextTravelDistance.setText("");
                }
            } else {
                // Without that setting, checking appends a line to the remark: the travel-time
                // label, then the zip code of helper.getCustomer(), then " - " and the zip code of
                // the worksheet's klant. Each zip is replaced by the unknown string when it is
                // missing or empty, and the newline is added only when the remark already has
                // text. For example, remark "abc" with zips A and B becomes "abc", a newline, then
                // the label followed by " A - B".
                String currentremarks = opmerking.getText().toString();
                if (isChecked) {
                    currentremarks = currentremarks + (currentremarks.equals("") ? "" : "\n") + activity.getString(R.string.layers_SlidingWerkzaamheden_travel_time) + " " + (MainActivity.helper.getCustomer() != null && MainActivity.helper.getCustomer().getZipcode() != null && !MainActivity.helper.getCustomer().getZipcode().equals("") ? MainActivity.helper.getCustomer().getZipcode() : activity.getString(R.string.cyrebex_unknown)) + " - " + (MainActivity.edit.getKlant() != null && MainActivity.edit.getKlant().getZip() != null && !MainActivity.edit.getKlant().getZip().equals("") ? MainActivity.edit.getKlant().getZip() : activity.getString(R.string.cyrebex_unknown));
                    opmerking.setText(currentremarks);
                    // Distance "1" while checked and "0" after unchecking; in this mode no text
                    // watcher reacts to these writes.
                    editTextTravelDistance.setText("1");
                } else {
                    try {
                        // Unchecking keeps only the remark text before the first match of the
                        // cyrebex_travel_time string, which split reads as a regular expression.
                        // If the remark equals that string, split returns an empty array, so index
                        // 0 throws and the catch clears the remark; an invalid pattern is caught
                        // the same way.
                        String[] traveltimearray = currentremarks.split(activity.getString(R.string.cyrebex_travel_time));
                        opmerking.setText(traveltimearray[0]);
                    } catch (Exception e) {
                        opmerking.setText("");
                    }
                    editTextTravelDistance.setText("0");
                }
            }
        }
    };
    /**
     * The hour-type spinner entry captured before each hour-type recomputation, so that
     * initHourTypeList can restore the spinner position by key after it rebuilds the adapter.
     */
    public Map.Entry<String,String> selectedType = null;


    public SlidingUren(MainActivity activity, RelativeLayout slideLayout, CyrebexView frag) {
        // The static selection lists survive earlier instances, so they are emptied before
        // initWerkzaamhedenLayer adds the logged-in worker and any shadow-planned employees.
        // Clearing them after init would wipe that preselection.
        if (selectedEmployees != null)
            selectedEmployees.clear();

        if (selectedShadowEmployees != null)
            selectedShadowEmployees.clear();

        this.activity = activity;
        this.parentFragment = frag;
        this.inflater = activity.getLayoutInflater();

        // Must run before addView, because it inflates slidingLayerWerkzaamhedenView and binds
        // every field the later methods use.
        initWerkzaamhedenLayer();

        slideLayout.addView(slidingLayerWerkzaamhedenView);
        if (temporarySelected != null)
            temporarySelected.clear();
        if (temporaryDeleted != null)
            temporaryDeleted.clear();
    }

    public boolean isOpen() {
        return mSlidingLayerWerkzaamheden.isOpened();
    }

    public SlidingLayer getLayer() {
        return mSlidingLayerWerkzaamheden;
    }

    public void open() {
        CyrebexView.openLayer(mSlidingLayerWerkzaamheden);
    }

    public void close() {
        mSlidingLayerWerkzaamheden.closeLayer(true);
    }

    /**
     * =============================================================================================
     * GUI ACTIONS
     * =============================================================================================
     */

    /**
     * Sets the selected timespan
     */
    public void setTimerValues(Calendar start, Calendar eind) {

        // The date is shown as dd-MM-yyyy and the times as HH:mm. Both formats use the default
        // locale, whereas the picker callbacks format with Locale.ENGLISH.
        datum.setText(new SimpleDateFormat("dd-MM-yyyy").format(start.getTime()));
        starttijdedit.setText(new SimpleDateFormat("HH:mm").format(start.getTime()));
        eindtijdedit.setText(new SimpleDateFormat("HH:mm").format(eind.getTime()));
        // Stores the passed calendars themselves, not copies, so start becomes both starttijd and
        // vanafcal. Picker changes therefore also change the caller's calendars.
        starttijd = start;
        eindtijd = eind;
        vanafcal = start;
        // Hides the hour-type row when types were found automatically and shows it so the user can
        // choose one otherwise. It throws if timerTypesFound has never been assigned.
        if (timerTypesFound.size() > 0) {
            layhourtypes.setVisibility(View.GONE);
        } else {
            layhourtypes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Process the selected calendars so that the correct hourtypes will be displayed
     */
    public void processesCalendarss(Calendar start, Calendar eind, int timerType) {
        // Captures the current spinner entry before the search. A timerType of -1 skips the search
        // entirely, leaving an empty result that shows the hour-type row.
        selectedType = (Map.Entry<String,String>) hourtypes.getSelectedItem();
        this.timerType = timerType;
        timerTypesFound = new ArrayList<>();
        if (timerType != -1) {
            // Loads the hour types for the current skill text. An empty string is passed while the
            // skill field does not exist yet.
            List<HourType> list = Helper.getHourTypes(activity, slidingHoursSkillText != null ? slidingHoursSkillText.getText().toString() : "");
            if (list.size() > 0) {
                for (HourType ht : list) {
                    if (ht.datesSet()) {
                        // getStart and getEnd work on clones, so only the two set(MILLISECOND, 0)
                        // calls below change the caller's calendars. Types without dates set are
                        // skipped.
                        long timespanStart = ht.getStart((Calendar)start.clone()).getTimeInMillis();
                        long timespanEnd = ht.getEnd((Calendar)eind.clone()).getTimeInMillis();

                        start.set(Calendar.MILLISECOND, 0);
                        eind.set(Calendar.MILLISECOND, 0);

                        long startT = start.getTimeInMillis();
                        long endT = eind.getTimeInMillis();

                        // A window that covers the whole span wins outright. It replaces anything
                        // collected so far, and the search stops. For example, a window
                        // 07:00–18:00 and a span 08:00–12:00 give exactly that one type.
                        if (timespanStart <= startT && timespanEnd >= endT) {
                            // Maps Calendar.DAY_OF_WEEK, where Sunday is 1, to a day number with
                            // Monday as 1 and Sunday as 7 for getDays. The type's subtype must
                            // also equal timerType.
                            if (ht.getDays(start.get(Calendar.DAY_OF_WEEK) == 1? 7 : (start.get(Calendar.DAY_OF_WEEK) - 1)) && timerType == ht.getSubType()) {
                                timerTypesFound = new ArrayList<>();
                                timerTypesFound.add(ht);
                                break;
                            }
                        } else if (((timespanStart <= startT && timespanStart <= endT) && (timespanEnd <= endT && timespanEnd >= startT)) || ((timespanStart >= startT && timespanStart <= endT) && (timespanEnd >= endT)) || ((timespanStart >= startT && timespanStart <= endT) && (timespanEnd >= startT))) {
                            if (ht.getDays(start.get(Calendar.DAY_OF_WEEK) == 1? 7 : (start.get(Calendar.DAY_OF_WEEK) - 1)) && timerType == ht.getSubType()) {
                                timerTypesFound.add(ht);
                            }
                        }

                    }
                }
            }
        }

        if (timerTypesFound.size() > 0) {
            layhourtypes.setVisibility(View.GONE);
        } else {
            layhourtypes.setVisibility(View.VISIBLE);
        }
    }

    public void setTimerType(int timerType) {
        this.timerType = timerType;

        // Only the working and travel constants change the checkbox, and any other value leaves it
        // as it is. The listener stays attached here, so the change runs reistijdchange and may
        // open the travel wizard or rewrite the remark.
        if (timerType == TimerController.TIMER_WORKING) {
            reistijd_checkbox.setChecked(false);
        } else if (timerType == TimerController.TIMER_TRAVEL) {
            reistijd_checkbox.setChecked(true);
        }
    }

    /**
     * Enable the fields
     */
    public void enableFields() {

        // Covers the text fields, the travel checkbox, the three picker rows and the add button.
        // The skill field, the hour-type spinner and the employee button are not toggled here or
        // in disableFields.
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
     * Disable the fields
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
    }

    /**
     * Resets the layer fields to the default values
     */
    public void resetLayerFields() {
        // Clearing the edited row and restoring the button label puts the form back into add mode.
        // The date background color set by checkDateSelected is reset to white.
        edited_uren_row = null;
        buttonUrenToevoegen.setText(R.string.urenToevoegen);
        datum.setText("");
        datum.setBackgroundColor(Color.WHITE);
        starttijdedit.setText("");
        eindtijdedit.setText("");
        opmerking.setText("");
        workbreak.setText("");
        editTextTravelDistance.setText("");
        // selectedEmployees must already exist, which initWerkzaamhedenLayer guarantees. When the
        // selection is empty, the current worker is looked up through Helper.getEmployee and
        // added, which fires the insert callback and refreshes the label.
        if (selectedEmployees.size() == 0)
            selectedEmployees.add(Helper.getEmployee(activity, MainActivity.helper.getWorker().getEmployeeNr()));
        // The listener is detached while unchecking, so the reset neither opens the travel wizard
        // nor edits the remark or distance.
        reistijd_checkbox.setOnCheckedChangeListener(null);
        reistijd_checkbox.setChecked(false);
        reistijd_checkbox.setOnCheckedChangeListener(reistijdchange);

        // Refreshes the current adapter, then replaces it with a new one over the worksheet's row
        // list whenever a worksheet is present.
        uren_adapter.notifyDataSetChanged();

        if (MainActivity.edit != null) {
            uren_adapter = new UrenAdapter(activity, MainActivity.edit.getUren());
            urenlistView.setAdapter(uren_adapter);
        }
        // The employee button shows only with more than one known employee. With no employees at
        // all, its visibility is left unchanged.
        if (allEmployees.size() > 0) {
            if (allEmployees.size() > 1) {
                btnWerknemers.setVisibility(View.VISIBLE);
            } else {
                btnWerknemers.setVisibility(View.GONE);
            }
        }
        // Cleared so that a stale split from the previous entry cannot apply to the next save.
        timerTypesFound = new ArrayList<>();
    }

    /**
     * Initializes the hours-layer
     */
    private void initWerkzaamhedenLayer() {
        // Inflated without a root, so the layer keeps the layout params of its parent inside
        // slidinglayer_hours. That parent must be a RelativeLayout for the cast below to succeed.
        slidingLayerWerkzaamhedenView = inflater.inflate(R.layout.slidinglayer_hours, null);
        mSlidingLayerWerkzaamheden = slidingLayerWerkzaamhedenView.findViewById(R.id.slidingLayerWerkzaamheden);

        /**
         * The textview which will display the selected(s) of the employees.
         */
        selectedEmployeeNames = slidingLayerWerkzaamhedenView.findViewById(R.id.hoursLayoutWorkerNamesText);

        // Aligns the layer to the right edge of its RelativeLayout parent; the params are
        // reassigned after the listener is set.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mSlidingLayerWerkzaamheden
                .getLayoutParams();
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mSlidingLayerWerkzaamheden.setClickable(false);
        // Opening refreshes the options menu, and closing also sets the action bar title to the
        // close string.
        mSlidingLayerWerkzaamheden.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                activity.supportInvalidateOptionsMenu();

            }

            @Override
            public void onClose() {
                activity.setActionBarTitle(activity.getString(R.string.fragment_cyrebexView_set_action_close));
                activity.supportInvalidateOptionsMenu();
            }

            @Override
            public void onOpened() {
            }

            @Override
            public void onClosed() {
            }
        });
        mSlidingLayerWerkzaamheden.setLayoutParams(rlp);
        mSlidingLayerWerkzaamheden.bringToFront();

        // mShowShadow is set true here, so the shadow branch below always runs. mShowOffset is
        // never assigned in this class, so the offset width is always 0.
        mShowShadow = true;

        // Loads employees, skills, shadow-planned employees and the stored default skill before
        // any view setup, because initUrenList reads allEmployees and initSkillList reads the
        // skill data.
        allEmployees = Helper.getEmployees(activity);
        allSkills = Helper.getSkillsList(activity);
        allShadowEmployees = Helper.getShadowPlannedEmployees(activity);
        defaultSkill = Helper.getSkillsDefault(activity);
        // Also fills skillsWithHours and may clear skillsWithoutHours, which initSkillList and
        // initEmployeeListBySkill read later.
        employeesBySkills = mapEmployeesBySkill();
        initUrenList();
        // Must run before initHourTypeList and initSkillList, because it binds the hour-type
        // spinner and row they fill and show.
        initPickers();
        // An empty skill list matches no skill-specific types, so the spinner starts with the hour
        // types not listed under any skill, or the row is hidden if there are none.
        initHourTypeList(new ArrayList<String>());

        // Created only on first use and then shared by all later instances and the selector
        // dialogs.
        if (selectedEmployees == null)
            selectedEmployees = new ObservableArrayList<>();
        if (selectedShadowEmployees == null)
            selectedShadowEmployees = new ObservableArrayList<>();

        selectedEmployees.addOnListChangedCallback(new ObservableList.OnListChangedCallback<ObservableList<Employee>>() {
            @Override
            public void onChanged(ObservableList<Employee> sender) {
            }

            @Override
            public void onItemRangeChanged(ObservableList<Employee> sender, int positionStart, int itemCount) {

            }

            @Override
            public void onItemRangeInserted(ObservableList<Employee> sender, int positionStart, int itemCount) {
                Log.d("Selected: ", "Item Inserted");
                // The button shows the count, for example "3 " followed by the employee word. The
                // label shows one full name with a trailing space, or all names joined with ", "
                // including a trailing one, such as "A B, C D, ".
                btnWerknemers.setText(
                        selectedEmployees.size() + " " +
                                activity.getString(R.string.uren_werknemers)
                );

                String employeeNames = "";
                // When only 1 employee is selected his/her full name will be displayed
                if (selectedEmployees.size() < 2)
                    employeeNames = selectedEmployees.get(0).getFirstname() + " " + selectedEmployees.get(0).getLastname() + " ";
                else
                    // if the size is larger then one all employee names will be dispalyed comma separated.
                    for (int i = 0; i < selectedEmployees.size(); i++) {
                        employeeNames += selectedEmployees.get(i).getFirstname() + " " + selectedEmployees.get(i).getLastname() + ", ";
                    }
                // The new employeenames gets set
                selectedEmployeeNames.setText(employeeNames);
            }

            @Override
            public void onItemRangeMoved(ObservableList<Employee> sender, int fromPosition, int toPosition, int itemCount) {

            }

            @Override
            public void onItemRangeRemoved(ObservableList<Employee> sender, int positionStart, int itemCount) {
                Log.d("Selected: ", "ItemRangeRemoved!");

                btnWerknemers.setText(
                        selectedEmployees.size() + " " +
                                activity.getString(R.string.uren_werknemers)
                );

                // clear() on an ObservableArrayList reports a range removal, so clearing the
                // selection lands here and leaves an empty label.
                String employeeNames = "";
                // If size is 0 an empty label will be presented
                if (!selectedEmployees.isEmpty()) {
                    // When only 1 employee is selected his/her full name will be displayed
                    if (selectedEmployees.size() < 2)
                        employeeNames = selectedEmployees.get(0).getFirstname() + " " + selectedEmployees.get(0).getLastname() + " ";
                    else
                        // if the size is larger then one all employee names will be dispalyed comma separated.
                        for (int i = 0; i < sender.size(); i++) {
                            employeeNames += selectedEmployees.get(i).getFirstname() + " " + selectedEmployees.get(i).getLastname() + ", ";
                        }
                }
                // The new employeenames gets set
                selectedEmployeeNames.setText(employeeNames);
            }
        });

        // If the shadowemployee layers need to be preselected.
        if (MainActivity.helper.preselectShadowEmployees()) {
            if (selectedShadowEmployees.size() == 0) {
                for (int i = 0; i < allShadowEmployees.size(); i++)
                    selectedShadowEmployees.add(allShadowEmployees.get(i));
            } else {
                selectedShadowEmployees.clear();
                selectedShadowEmployees.clear();
                for (int i = 0; i < allShadowEmployees.size(); i++)
                    selectedShadowEmployees.add(allShadowEmployees.get(i));
            }
        } else {
            // Otherwise only the logged in employee will be added.
            selectedEmployees.add(loggedInEmployee);
        }

        // Ensures the logged-in worker has a shadow entry by comparing employee_nr with the
        // worker's number through equals.
        boolean loggedInEmployeeExists = false;
        // If the logged in worker number is present in the shadowEmployeeSelected (Preselected shadowEmployees)
        for (int i = 0; i < selectedShadowEmployees.size(); i++) {
            if (selectedShadowEmployees.get(i).employee_nr.equals(loggedInEmployee.getNumber())) {
                loggedInEmployeeExists = true;
            }
        }
        // Add the logged in employee if needed.
        if (!loggedInEmployeeExists)
            selectedShadowEmployees.add(new ShadowEmployee(loggedInEmployee.getNumber()));

        if (mShowShadow) {
            mSlidingLayerWerkzaamheden.setShadowWidthRes(R.dimen.shadow_width);
            mSlidingLayerWerkzaamheden.setShadowDrawable(R.drawable.sidebar_shadow);
        } else {
            mSlidingLayerWerkzaamheden.setShadowWidth(0);
            mSlidingLayerWerkzaamheden.setShadowDrawable(null);
        }

        // Offset width comes from R.dimen.offset_width only when mShowOffset is true.
        if (mShowOffset) {
            mSlidingLayerWerkzaamheden.setOffsetWidth(activity.getResources().getDimensionPixelOffset(R.dimen.offset_width));
        } else {
            mSlidingLayerWerkzaamheden.setOffsetWidth(0);
        }

        // workerSkills holds the worker's skill codes, and initDefaultSkill reads it through
        // initSkillList below.
        workerSkills = MainActivity.helper.getWorker().getSkills();
        // Employees are matched to shadow entries by an equal number, and are added only once.
        if (MainActivity.helper.preselectShadowEmployees()) {
            for (int i = 0; i < selectedShadowEmployees.size(); i++) {
                for (int j = 0; j < allEmployees.size(); j++) {
                    // Check if the employee is preselected in the shadowlayerlist and add it to the selectedEmployeesList
                    if (allEmployees.get(j).getNumber().equals(selectedShadowEmployees.get(i).employee_nr) && !selectedEmployees.contains(allEmployees.get(j))) {
                        selectedEmployees.add(allEmployees.get(j));
                    }
                }
            }
        }

        /* Process skills */
        initSkillList();
    }

    /**
     * Employees with their skills will be mapped
     */
    public Map<String, List<Employee>> mapEmployeesBySkill() {
        // Meant to run once per instance: skillsWithHours is appended to, never cleared. Skills
        // and employees are loaded again from Helper here instead of reusing the fields.
        Map<String, List<Employee>> employeeListBySkills = new HashMap();
        List<Skill> allSkillsLijst = Helper.getSkillsList(activity);
        List<Employee> allEmployeesLocal = Helper.getEmployees(activity);

        // Only skills that list at least one hour-type code take part in the map.
        for (Skill skill : allSkillsLijst) {
            if(skill.getSkillHourTypeList().size() > 0) {
                skillsWithHours.add(skill);
            }
        }

        /* Generate map */
        for(int i = 0; i < skillsWithHours.size(); i++) {
            // Collects, without duplicates, every employee whose skill list contains this code
            // exactly. For example, skills S1 with hour types and S2 without, and employees E1
            // with S1 and E2 with S1 and S2, give the map S1 to E1 and E2, and no key for S2.
            List<Employee> tempEmployees = new ArrayList<>();
            for(int j = 0; j < allEmployeesLocal.size(); j++) {
                for(int bi = 0; bi < allEmployeesLocal.get(j).getSkills().size(); bi++) {
                    if(allEmployeesLocal.get(j).getSkills().contains(skillsWithHours.get(i).getSkillCode()) && !tempEmployees.contains(allEmployeesLocal.get(j))) {
                        tempEmployees.add(allEmployeesLocal.get(j));
                    }
                }
            }
            // One non-empty employee list is enough to mark that skills with employees exist.
            if(tempEmployees.size() > 0)
                skillsWithoutHours = false;
            // Skills without matching employees still get a key with an empty list.
            employeeListBySkills.put(skillsWithHours.get(i).getSkillCode(), tempEmployees);
        }

        return employeeListBySkills;
    }

    /**
     * Inits the uren list
     */
    private void initUrenList() {
        // Unlike resetLayerFields, this does not check MainActivity.edit for null, so a worksheet
        // must be loaded before the layer is built.
        urenlistView = slidingLayerWerkzaamhedenView.findViewById(R.id.UrenList);
        uren_adapter = new UrenAdapter(activity, MainActivity.edit.getUren());
        urenlistView.setAdapter(uren_adapter);

        // Stops the parent from intercepting touches so that the list scrolls inside the panel.
        // Returning false lets the list still handle the event itself.
        urenlistView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        urenlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listview, View view, final int pos, long id) {
                // Loads the tapped row into the form and switches the button to save mode, so the
                // next press updates or replaces this row.
                edited_uren_row = (UrenListItem) listview.getItemAtPosition(pos);
                buttonUrenToevoegen.setText(R.string.opslaan);
                datum.setText(edited_uren_row.getDatumCalField());
                starttijdedit.setText(edited_uren_row.getBeginCalField());
                eindtijdedit.setText(edited_uren_row.getEindCalField());
                opmerking.setText(edited_uren_row.getOpmerking());
                workbreak.setText(edited_uren_row.getBreakTime());
                editTextTravelDistance.setText("" + edited_uren_row.getDistanceInKm());
                // The listener is detached so that loading a travel row neither opens the wizard
                // nor rewrites the remark.
                reistijd_checkbox.setOnCheckedChangeListener(null);
                reistijd_checkbox.setChecked(edited_uren_row.isChecked());
                reistijd_checkbox.setOnCheckedChangeListener(reistijdchange);

                // Clones let picker changes alter the form calendars without touching the row
                // until it is saved.
                vanafcal = (Calendar) edited_uren_row.getDatumCal().clone();
                starttijd = (Calendar) edited_uren_row.getBeginCal().clone();
                eindtijd = (Calendar) edited_uren_row.getEindCal().clone();

                // The code is read before the skill text is set, because setting the text runs the
                // skill listener, which rebuilds the hour-type spinner that the loop below
                // searches.
                String code = edited_uren_row.getCode();

                // When the lookup throws, the row takes the first entry of skillList if there is
                // one.
                try {
                    slidingHoursSkillText.setText(getSkillByHourType(edited_uren_row.getCode()));
                } catch (Exception e) {
                    if (skillList != null && skillList.size() > 0)
                        edited_uren_row.setSkill(skillList.get(0).getSkillCode());
                }

                // Selects the spinner position whose entry key equals the row's code, after the
                // skill above has loaded its hour types into the spinner.
                for (int i = 0; i < hourtypes.getCount(); i++) {
                    if (((Map.Entry<String, String>) hourtypes.getItemAtPosition(i)).getKey().equals(code))
                        hourtypes.setSelection(i);
                }

                // Recomputes the found hour types for the row's own span, choosing travel or
                // working from the row's checked flag and passing the skill text and the hour-type
                // row.
                timerTypesFound = TimerController.processesCalendars(activity, edited_uren_row.getBeginCal(), edited_uren_row.getEindCal(), edited_uren_row.isChecked() ? TimerController.TIMER_TRAVEL : TimerController.TIMER_WORKING, getSkillsTextField(), getHourTypesLayout());

                // Replaces the selection with the known employees whose number equals the row's
                // employee number. The clear and add fire the list callback, so the label follows.
                selectedEmployees.clear();
                for (final Employee employee : allEmployees) {
                    if (employee.getNumber().equals(edited_uren_row.getEmployeeNr())) {
                        if (!selectedEmployees.contains(employee)) {
                            selectedEmployees.add(employee);
                        }
                    }
                }

                // Also add/select the employees to the shadowlayer.
                selectedShadowEmployees.clear();
                // The shadow selection is narrowed the same way, by employee_nr.
                for(ShadowEmployee shadowEmployee : allShadowEmployees) {
                    if(shadowEmployee.employee_nr.equals(edited_uren_row.getEmployeeNr()))
                        selectedShadowEmployees.add(shadowEmployee);
                }
             }
        });

        // Long press asks for confirmation before deleting the row from the worksheet list.
        // Returning true consumes the press, so the item click does not also fire.
        urenlistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            UrenListItem selected_uren_row;
            int worksheet_id;

            @Override
            public boolean onItemLongClick(AdapterView<?> listview, View view, int pos, long id) {
                selected_uren_row = (UrenListItem) listview.getItemAtPosition(pos);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.cyrebex_delete_hours));

                builder.setMessage(activity.getString(R.string.cyrebex_delete_hours_confirm))
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.cyrebex_delete), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                try {
                                    // Removal is from the worksheet's row list. resetLayerFields
                                    // also drops any edit in progress and rebinds the adapter. Any
                                    // exception is swallowed before dismiss, and because the
                                    // dialog is not cancelable it then stays open.
                                    MainActivity.edit.getUren().remove(selected_uren_row);
                                    edited_uren_row = null;
                                    resetLayerFields();
                                    uren_adapter.notifyDataSetChanged();
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }

                            }
                        })
                        .setNegativeButton(activity.getString(R.string.cyrebex_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        });

        editTextTravelDistance = slidingLayerWerkzaamhedenView.findViewById(R.id.editTextTravelDistance);

        // Only when the setting is "1" is the distance field shown and watched. Typing any text
        // checks the travel box and clearing it unchecks the box, both with reistijdchange
        // detached so the wizard does not open. For example, typing "12" checks the box.
        if (Helper.getTabletSetting(activity, "TRAVEL_TIME_KILOMETERS") != null && Helper.getTabletSetting(activity, "TRAVEL_TIME_KILOMETERS").equals("1")) {
            editTextTravelDistance.setVisibility(View.VISIBLE);
            editTextTravelDistance.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().length() == 0) {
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
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

            });
        } else {
            editTextTravelDistance.setVisibility(View.GONE);
        }

        buttonUrenToevoegen = slidingLayerWerkzaamhedenView.findViewById(R.id.Uren_toevoegen_button);

        btnWerknemers = slidingLayerWerkzaamhedenView.findViewById(R.id.selectEmployees);
        btnWerknemers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives this instance and the employee list for the current skill,
                // and is shown through parentFragment's fragment manager.
                EmployeeSelectorStandardDialog employeeSelectorStandardDialog = new EmployeeSelectorStandardDialog();
                employeeSelectorStandardDialog.employeeSelectorStandardDialog(SlidingUren.this, employeeListBySkill);
                employeeSelectorStandardDialog.show(parentFragment.getFragmentManager(), "");

            }
        });
        // When only 1 employee is present the selector will be hidden
        if (allEmployees.size() > 1) {
            btnWerknemers.setVisibility(View.VISIBLE);
        } else {
            btnWerknemers.setVisibility(View.GONE);
        }

        buttonUrenToevoegen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Pressing the button always restores the add label, even when the save fails
                // validation or only updates a row.
                KeyboardUtils.hideKeyboard(activity);
                buttonUrenToevoegen.setText(R.string.urenToevoegen);

                // Copies the chosen day into both time calendars and zeroes seconds and
                // milliseconds, so durations below are whole minutes. For example, 08:00 and 17:00
                // on the chosen day give exactly 9 hours.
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

                // An empty or non-numeric break is treated as 0 minutes.
                int breakTimeInMin = 0;
                try {
                    breakTimeInMin = Integer.parseInt(workbreak.getText().toString());
                } catch (Exception e) {
                    // Nothing required
                }
                // The data is only valid when the start/end and date fields are filed.
                if (!starttijdedit.getText().toString().equals("") && !eindtijdedit.getText().toString().equals("") && !datum.getText().toString().equals("")) {

                    // Verifying if the end moment is below the start moment afters this a popup will be shown.
                    if (eindtijd.getTimeInMillis() - starttijd.getTimeInMillis() <= 60) {
                        // After zeroing seconds, the difference is a multiple of 60000 ms, so this
                        // branch catches an end equal to or before the start. For example, 09:00
                        // to 09:00 gives 0, and 17:00 to 08:00 gives a negative value.
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setTitle(activity.getString(R.string.cyrebex_error));

                        builder.setMessage(activity.getString(R.string.cyrebex_error_end_before_start))
                                .setCancelable(false)
                                .setPositiveButton(activity.getString(R.string.cyrebex_accept_error), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else if ((eindtijd.getTimeInMillis() - starttijd.getTimeInMillis()) < (breakTimeInMin * 60000)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setTitle(activity.getString(R.string.cyrebex_error));

                        builder.setMessage(activity.getString(R.string.cyrebex_error_break_to_long))
                                .setCancelable(false)
                                .setPositiveButton(activity.getString(R.string.cyrebex_accept_error), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // The distance text is stored on each row as entered, without parsing.
                        String reisasfstand = "";
                        try {
                            reisasfstand = editTextTravelDistance.getText().toString();
                        } catch (Exception e) {
                        }
                        // Remember the selected hourtype
                        selectedType = getSelectedHourtypeEntry();
                        // Recomputes the types right before saving, because changing only the date
                        // in the picker does not trigger a lookup.
                        timerTypesFound = TimerController.processesCalendars(activity, starttijd, eindtijd, reistijd_checkbox.isChecked() ? TimerController.TIMER_TRAVEL : TimerController.TIMER_WORKING, getSkillsTextField(), getHourTypesLayout());

                        // This is executed when editing an existing row
                        if (edited_uren_row != null) {
                            // With more than one matching type, the edited row is removed and
                            // replaced by one row per selected employee per type.
                            if(timerTypesFound.size() > 1) {
                                MainActivity.edit.getUren().remove(edited_uren_row);

                                if (selectedEmployees != null) {
                                    // For each correct type a seperate row will be created between the given timespan.
                                    int idCounter = uren_adapter.getUrenLijst().size();
                                    for (Employee employee : selectedEmployees) {
                                        for (HourType ht : timerTypesFound) {

                                            // Each type gets its own copies of the span, so
                                            // clipping for one type never affects the next.
                                            Calendar starttmp = (Calendar) starttijd.clone();
                                            Calendar eindtmp = (Calendar) eindtijd.clone();

                                            // Clips the span to the type's window. Both ends are
                                            // clipped when the window lies inside the span, only
                                            // the end when the window ends earlier, and only the
                                            // start when it starts later. For example, 16:00–20:00
                                            // with windows 07:00–18:00 and 18:00–23:00 gives rows
                                            // 16:00–18:00 and 18:00–20:00.
                                            if (ht.getStart(starttmp).getTimeInMillis() > starttmp.getTimeInMillis() && ht.getEnd(eindtmp).getTimeInMillis() < eindtmp.getTimeInMillis()) {
                                                starttmp.set(Calendar.HOUR_OF_DAY, ht.getStart(starttmp).get(Calendar.HOUR_OF_DAY));
                                                starttmp.set(Calendar.MINUTE, ht.getStart(starttmp).get(Calendar.MINUTE));
                                                starttmp.set(Calendar.SECOND, ht.getStart(starttmp).get(Calendar.SECOND));

                                                eindtmp.set(Calendar.HOUR_OF_DAY, ht.getEnd(eindtmp).get(Calendar.HOUR_OF_DAY));
                                                eindtmp.set(Calendar.MINUTE, ht.getEnd(eindtmp).get(Calendar.MINUTE));
                                                eindtmp.set(Calendar.SECOND, ht.getEnd(eindtmp).get(Calendar.SECOND));
                                            } else if (ht.getEnd(eindtmp).getTimeInMillis() < eindtmp.getTimeInMillis()) {
                                                eindtmp.set(Calendar.HOUR_OF_DAY, ht.getEnd(eindtmp).get(Calendar.HOUR_OF_DAY));
                                                eindtmp.set(Calendar.MINUTE, ht.getEnd(eindtmp).get(Calendar.MINUTE));
                                                eindtmp.set(Calendar.SECOND, ht.getEnd(eindtmp).get(Calendar.SECOND));
                                            } else if (ht.getStart(starttmp).getTimeInMillis() > starttmp.getTimeInMillis()) {
                                                starttmp.set(Calendar.HOUR_OF_DAY, ht.getStart(starttmp).get(Calendar.HOUR_OF_DAY));
                                                starttmp.set(Calendar.MINUTE, ht.getStart(starttmp).get(Calendar.MINUTE));
                                                starttmp.set(Calendar.SECOND, ht.getStart(starttmp).get(Calendar.SECOND));
                                            }

                                            // Every row from this split gets the same id, the row
                                            // count before insertion, and the date from vanafcal.
                                            // Code and skill fall back to an empty string on an
                                            // exception.
                                            UrenListItem uli = new UrenListItem(idCounter, (Calendar) vanafcal.clone(), (Calendar) starttmp.clone(), (Calendar) eindtmp.clone(), opmerking.getText().toString(), reisasfstand, null);
                                            uli.setEmployeeNr(employee.getNumber());
                                            uli.setBreakTime(workbreak.getText().toString());
                                            try {
                                                uli.setCode(ht.getCode());
                                            } catch (Exception e) {
                                                uli.setCode("");
                                            }
                                            try {
                                                uli.setSkill(slidingHoursSkillText.getText().toString());
                                            } catch (Exception e) {
                                                uli.setSkill("");
                                            }
                                            MainActivity.edit.getUren().add(uli);
                                        }
                                    }
                                }
                            } else {
                                for (Employee employee : selectedEmployees) {
                                    // The first selected employee updates the edited row, the others get new rows
                                    if (edited_uren_row != null) {
                                        // Only the first employee updates the existing row.
                                        // Setting edited_uren_row to null at the end of this
                                        // branch sends every later employee to the new-row branch.
                                        // For example, a selection of A and B updates the row for
                                        // A and adds a row with id -1 for B.
                                        edited_uren_row.setDatum((Calendar) vanafcal.clone());
                                        edited_uren_row.setBegin((Calendar) starttijd.clone());
                                        edited_uren_row.setEind((Calendar) eindtijd.clone());
                                        edited_uren_row.setDistanceInKm(reisasfstand);
                                        edited_uren_row.setOpmerking(opmerking.getText().toString());
                                        edited_uren_row.setBreakTime(workbreak.getText().toString());
                                        edited_uren_row.calculateTotaal();
                                        try {
                                            // Uses the single found type's code, otherwise the
                                            // spinner entry's key, and an empty code when either
                                            // lookup throws.
                                            if (timerTypesFound != null && timerTypesFound.size() == 1)
                                                edited_uren_row.setCode(timerTypesFound.get(0).getCode());
                                            else
                                                edited_uren_row.setCode(entry.getKey());
                                        } catch (Exception e) {
                                            edited_uren_row.setCode("");
                                        }
                                        // The skill is derived from the code. A code not listed
                                        // under any skill, or any other exception, falls back to
                                        // the first skill's code when skills exist.
                                        try {
                                            String skillName = getSkillByHourType(edited_uren_row.getCode());
                                            if (skillName == null)
                                                throw new IllegalArgumentException(edited_uren_row.getCode());
                                            edited_uren_row.setSkill(skillName);
                                        } catch (Exception e) {
                                            if (allSkills != null && allSkills.size() > 0)
                                                edited_uren_row.setSkill(allSkills.get(0).getSkillCode());
                                        }
                                        edited_uren_row.setEmployeeNr(employee.getNumber());
                                        edited_uren_row = null;
                                    } else {
                                        // New rows created here get id -1 and take their skill
                                        // from the skill text field.
                                        UrenListItem im = new UrenListItem(-1, (Calendar) vanafcal.clone(), (Calendar) starttijd.clone(), (Calendar) eindtijd.clone(), opmerking.getText().toString(), reisasfstand, null);
                                        im.setEmployeeNr(employee.getNumber());
                                        im.setBreakTime(workbreak.getText().toString());
                                        im.setEmployeeNr(employee.getNumber());
                                        try {
                                            if (timerTypesFound != null && timerTypesFound.size() == 1)
                                                im.setCode(timerTypesFound.get(0).getCode());
                                            else
                                                im.setCode(entry.getKey());
                                        } catch (Exception e) {
                                            im.setCode("");
                                        }
                                        try {
                                            im.setSkill(slidingHoursSkillText.getText().toString());
                                        } catch (Exception e) {
                                            im.setSkill("");
                                        }
                                        MainActivity.edit.getUren().add(im);
                                    }
                                }
                            }
                            // With an empty selection the loop does nothing, so the row stays as
                            // it was, and this reset discards the edit.
                            resetLayerFields();
                        } else {
                            // The normal case, when creating a new row
                            if (selectedEmployees != null && selectedEmployees.size() > 0) {
                                // With no employee selected, nothing is saved, and the dialog
                                // below offers to open the employee selector.
                                int idCounter = uren_adapter.getUrenLijst().size();
                                for (final Employee employee : selectedEmployees) {

                                    // Each employee gets either one clipped row per found type,
                                    // carrying only the type code, or one full-span row with a
                                    // code and skill.
                                    if(timerTypesFound.size() > 1) {
                                        for (HourType ht : timerTypesFound) {

                                            Calendar starttmp = (Calendar) starttijd.clone();
                                            Calendar eindtmp = (Calendar) eindtijd.clone();

                                            if (ht.getStart(starttmp).getTimeInMillis() > starttmp.getTimeInMillis() && ht.getEnd(eindtmp).getTimeInMillis() < eindtmp.getTimeInMillis()) {
                                                starttmp.set(Calendar.HOUR_OF_DAY, ht.getStart(starttmp).get(Calendar.HOUR_OF_DAY));
                                                starttmp.set(Calendar.MINUTE, ht.getStart(starttmp).get(Calendar.MINUTE));
                                                starttmp.set(Calendar.SECOND, ht.getStart(starttmp).get(Calendar.SECOND));

                                                eindtmp.set(Calendar.HOUR_OF_DAY, ht.getEnd(eindtmp).get(Calendar.HOUR_OF_DAY));
                                                eindtmp.set(Calendar.MINUTE, ht.getEnd(eindtmp).get(Calendar.MINUTE));
                                                eindtmp.set(Calendar.SECOND, ht.getEnd(eindtmp).get(Calendar.SECOND));
                                            } else if (ht.getEnd(eindtmp).getTimeInMillis() < eindtmp.getTimeInMillis()) {
                                                eindtmp.set(Calendar.HOUR_OF_DAY, ht.getEnd(eindtmp).get(Calendar.HOUR_OF_DAY));
                                                eindtmp.set(Calendar.MINUTE, ht.getEnd(eindtmp).get(Calendar.MINUTE));
                                                eindtmp.set(Calendar.SECOND, ht.getEnd(eindtmp).get(Calendar.SECOND));
                                            } else if (ht.getStart(starttmp).getTimeInMillis() > starttmp.getTimeInMillis()) {
                                                starttmp.set(Calendar.HOUR_OF_DAY, ht.getStart(starttmp).get(Calendar.HOUR_OF_DAY));
                                                starttmp.set(Calendar.MINUTE, ht.getStart(starttmp).get(Calendar.MINUTE));
                                                starttmp.set(Calendar.SECOND, ht.getStart(starttmp).get(Calendar.SECOND));
                                            }

                                            // Same window clipping as the edit path, applied to
                                            // fresh clones for each type.
                                            UrenListItem uli = new UrenListItem(idCounter, (Calendar) vanafcal.clone(), (Calendar) starttmp.clone(), (Calendar) eindtmp.clone(), opmerking.getText().toString(), reisasfstand, null);
                                            uli.setEmployeeNr(employee.getNumber());
                                            uli.setBreakTime(workbreak.getText().toString());

                                            try {
                                                uli.setCode(ht.getCode());
                                            } catch (Exception e) {
                                                uli.setCode("");
                                            }
                                            MainActivity.edit.getUren().add(uli);
                                        }
                                    } else {
                                        // For a single row, the code is the single found type's
                                        // code or the spinner entry's key, falling back to empty
                                        // on an exception.
                                        UrenListItem uli = new UrenListItem(idCounter, (Calendar) vanafcal.clone(), (Calendar) starttijd.clone(), (Calendar) eindtijd.clone(), opmerking.getText().toString(), reisasfstand, null);
                                        uli.setEmployeeNr(employee.getNumber());
                                        uli.setBreakTime(workbreak.getText().toString());
                                        try {
                                            if (timerTypesFound != null && timerTypesFound.size() == 1)
                                                uli.setCode(timerTypesFound.get(0).getCode());
                                            else
                                                uli.setCode(entry.getKey());
                                        } catch (Exception e) {
                                            uli.setCode("");
                                        }
                                        try {
                                            uli.setSkill(slidingHoursSkillText.getText().toString());
                                        } catch (Exception e) {
                                            uli.setSkill("");
                                        }
                                        MainActivity.edit.getUren().add(uli);
                                    }
                                }
                                // Fresh calendars are taken after adding, so the next entry starts
                                // from the current time and no longer shares objects with those
                                // passed to setTimerValues.
                                vanafcal = Calendar.getInstance();
                                starttijd = Calendar.getInstance();
                                eindtijd = Calendar.getInstance();
                                resetLayerFields();
                            } else {
                                // Tapping yes clicks the employee button programmatically, opening
                                // the selector dialog.
                                new AlertDialog.Builder(activity)
                                        .setTitle(R.string.select_minimum_one_employee)
                                        .setMessage(R.string.select_minimum_one_employee_description)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                btnWerknemers.performClick();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        }
                        // Keep the list sorted by date
                        sortUrenList(0, true);
                    }

                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(activity.getString(R.string.cyrebex_error));

                    builder.setMessage(activity.getString(R.string.cyrebex_error_missing_fields_periods))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.cyrebex_accept_error), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // Runs for every press, including failed validation, and also stores the current
                // skill text as the default for the next layer.
                uren_adapter.notifyDataSetChanged();
                // Remember the chosen skill as the default
                Helper.setSkillsDefault(activity, slidingHoursSkillText.getText().toString());
            }
        });

        // Fast scroll is decided once, from the row count when the list is built.
        if (urenlistView.getCount() > 30)
            urenlistView.setFastScrollEnabled(true);

        Button headDatum = slidingLayerWerkzaamhedenView.findViewById(R.id.TableHeaderDatum);
        // Each instance starts with datedesc true, so the first tap sorts by date descending and
        // every later tap reverses the order.
        headDatum.setOnClickListener(new View.OnClickListener() {
                                         boolean datedesc = true;

                                         @Override
                                         public void onClick(View v) {
                                             if (datedesc) {
                                                 datedesc = false;
                                                 sortUrenList(0, false);
                                             } else {
                                                 datedesc = true;
                                                 sortUrenList(0, true);
                                             }
                                         }
                                     }
        );

    }
    /**
     * Returns Skill object based on SkillCode
     */
    private Skill getSkillByCode(String skillCode) {
        // Returns the first skill with an equal code, or null. Callers below dereference the
        // result directly, so every code they pass must exist in allSkills.
        for(int i = 0; i < allSkills.size(); i++) {
            if(allSkills.get(i).getSkillCode().equals(skillCode)) {
                return allSkills.get(i);
            }
        }
        return null;
    }
    /**
     * Returns Skill object based on SkillName
     */
    private Skill getSkillByName(String skillName) {
        // Matches the display name exactly and returns the first hit or null.
        for(int i = 0; i < allSkills.size(); i++) {
            if(allSkills.get(i).getSkillName().equals(skillName)) {
                return allSkills.get(i);
            }
        }
        return null;
    }
    /**
     * Returns Skillname based on HourType
     */
    private String getSkillByHourType(String hourCode) {
        // Returns the name, not the code, of the first skill whose hour-type list contains the
        // code. For example, with S1 listing h1 and h2 and S2 listing h2, "h2" gives the name of
        // S1. It returns null when no skill lists the code.
        for(int i = 0; i < allSkills.size(); i++) {
            for(int j = 0; j < allSkills.get(i).getSkillHourTypeList().size(); j++) {
                if(allSkills.get(i).getSkillHourTypeList().get(j).equals(hourCode))
                    return allSkills.get(i).getSkillName();
            }
        }
        return null;
    }

    /**
     * Inits the skill spinner list
     */
    public void initSkillList() {
        // Built as a plain list of candidate skills; nothing observes it.
        List<Skill> skillLijst = new ObservableArrayList<>();
        slidingHoursSkillText = getLayer().findViewById(R.id.slidingHoursSkillText);

        slidingHoursSkill = getLayer().findViewById(R.id.slidingHoursSkill);

        // The listener is attached before the adapter or default text is set, so the setText calls
        // in initDefaultSkill already load the hour types and employee list for that skill.
        setupSkillChangedListener(skillList);

        // Candidates are all skills for which checkSkillHasEmployees finds an employee, but only
        // when some mapped skill has employees.
        if(!skillsWithoutHours && allSkills.size() > 0) {
            /* If there employees with skills in the tablet and we have skills. Check if skills contains employees. */
            for(int i = 0; i < allSkills.size(); i++) {
                if(checkSkillHasEmployees(allSkills.get(i).getSkillCode())) {
                    skillLijst.add(allSkills.get(i));
                }
            }
        }

        /* Fill the LinkedHashMap */
        LinkedHashMap<String, String> skills = new LinkedHashMap<String, String>();
        if(skillLijst.size() > 0) {
            for (Skill skill : skillLijst) {
                // Only candidates that list hour types enter the dropdown, keyed and labelled by
                // skill name, and each one also shows the skill and hour-type rows.
                if(getSkillByCode(skill.getSkillCode()).getSkillHourTypeList().size() > 0) {
                    slidingHoursSkill.setVisibility(View.VISIBLE);
                    layhourtypes.setVisibility(View.VISIBLE);
                    skills.put(getSkillByCode(skill.getSkillCode()).getSkillName(), getSkillByCode(skill.getSkillCode()).getSkillName());
                }
            }
            // The adapter is set only when some skill lists hour types; otherwise the field keeps
            // whatever adapter it had.
            if (skillsWithHours.size() > 0) {
                LinkedHashMapAdapter<String, String> skillAdapter = new LinkedHashMapAdapter<String, String>(activity, android.R.layout.simple_spinner_item, skills);
                skillAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                slidingHoursSkillText.setAdapter(skillAdapter);
            }
            if(skillsWithHours.size() > 0) {
                slidingHoursSkill.setVisibility(View.VISIBLE);
                layhourtypes.setVisibility(View.VISIBLE);
            }
        } else {
            // Fallback when no candidate was found: every mapped skill, and each of these lists
            // hour types by construction. The adapter is rebuilt on each pass with the growing
            // name map.
            for(String key : employeesBySkills.keySet()) {
                /* Fall back to all mapped skills */
                if(getSkillByCode(key).getSkillHourTypeList().size() > 0) {
                    slidingHoursSkill.setVisibility(View.VISIBLE);
                    layhourtypes.setVisibility(View.VISIBLE);
                    skills.put(getSkillByCode(key).getSkillName(), getSkillByCode(key).getSkillName());
                }
                if (skillsWithHours.size() > 0) {
                    LinkedHashMapAdapter<String, String> skillAdapter = new LinkedHashMapAdapter<String, String>(activity, android.R.layout.simple_spinner_item, skills);
                    skillAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    slidingHoursSkillText.setAdapter(skillAdapter);
                }
                if(skillsWithHours.size() > 0) {
                    slidingHoursSkill.setVisibility(View.VISIBLE);
                    layhourtypes.setVisibility(View.VISIBLE);
                }
            }
        }

        // Removing the key listener blocks typing, so the skill text changes only through the
        // dropdown or setText. The text listener always sees a skill name.
        slidingHoursSkillText.setKeyListener(null);

        // A default is applied only when one was stored, which the add button does after every
        // press.
        if (defaultSkill != null && !defaultSkill.equals("")) {
            initDefaultSkill();
        }
    }

    /**
     * Check if the skill has any employees
     */
    private boolean checkSkillHasEmployees(String skillCode) {
        // Reloads employees from Helper on each call and matches by substring. For example, code
        // "W1" also matches an employee skill "W10".
        List<Employee> employeesLijst = Helper.getEmployees(activity);
        for(int i = 0; i < employeesLijst.size(); i++) {
            if(employeesLijst.get(i).getSkills().size() > 0) {
                for(int j = 0; j < employeesLijst.get(i).getSkills().size(); j++) {
                    if(employeesLijst.get(i).getSkills().get(j).contains(skillCode)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Inits the default skill by checking previous choosen values and or current employees (skills)
     */
    private void initDefaultSkill() {
        // The stored default skill wins only when it exists by name and its code is one of the
        // worker's skills.
        if(workerSkills.size() > 0) {
            if (getSkillByName(defaultSkill) != null && workerSkills.contains(getSkillByName(defaultSkill).getSkillCode())) {
                slidingHoursSkillText.setText(defaultSkill);
                initEmployeeListBySkill(getSkillByName(defaultSkill).getSkillCode());
            } else {
                /* The default skill is not one of the worker's skills */
                for (int i = 0; i < workerSkills.size(); i++) {
                    // Every pass sets the text, so the last worker skill and map key checked
                    // decide the result. That key is chosen if the worker's code contains it,
                    // otherwise the first key is. For example, worker skill A with keys B and A
                    // ends on A. The worker's codes must exist in allSkills.
                    for (int j = 0; j < employeesBySkills.size(); j++) {
                        if (getSkillByCode(workerSkills.get(i)).getSkillCode().contains(employeesBySkills.keySet().toArray()[j].toString())) {
                            slidingHoursSkillText.setText(getSkillByCode(employeesBySkills.keySet().toArray()[j].toString()).getSkillName());
                            initEmployeeListBySkill(getSkillByCode(employeesBySkills.keySet().toArray()[j].toString()).getSkillCode());
                        } else {
                            slidingHoursSkillText.setText(getSkillByCode(employeesBySkills.keySet().toArray()[0].toString()).getSkillName());
                            initEmployeeListBySkill(getSkillByCode(employeesBySkills.keySet().toArray()[0].toString()).getSkillCode());
                        }
                    }
                }
            }
        } else {
            boolean hasRootEmployees = false;
            /* No skills found! Display all values for first available */
            for (int i = 0; i < employeesBySkills.keySet().size(); i++) {
                // Without worker skills, every mapped skill with an employee sets the text in
                // turn, so the last one in key order wins.
                boolean hasEmployees = checkSkillHasEmployees(employeesBySkills.keySet().toArray()[i].toString());
                if (hasEmployees) {
                    slidingHoursSkillText.setText(getSkillByCode(employeesBySkills.keySet().toArray()[i].toString()).getSkillName());
                    initEmployeeListBySkill(getSkillByCode(employeesBySkills.keySet().toArray()[i].toString()).getSkillCode());
                    hasRootEmployees = true;
                }
            }
            // Falls back to the first map key when no mapped skill has an employee. As the map is
            // a HashMap, that key is not the first inserted.
            if (!hasRootEmployees && employeesBySkills.keySet().size() > 0) {
                slidingHoursSkillText.setText(getSkillByCode(employeesBySkills.keySet().toArray()[0].toString()).getSkillName());
                initEmployeeListBySkill(getSkillByCode(employeesBySkills.keySet().toArray()[0].toString()).getSkillCode());
            }
        }
    }

    /**
     * Add listener to the skills
     */
    private void setupSkillChangedListener(final List<Skill> skillList) {
        slidingHoursSkillText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Compares the skill name, not the code, with the text. For the matching skill,
                // the hour-type spinner is rebuilt from its hour-type codes, and the employee list
                // is set for its code.
                for (String key : employeesBySkills.keySet()) {
                    if (getSkillByCode(key).getSkillName().equals(slidingHoursSkillText.getText().toString())) {
                        initHourTypeList(getSkillByCode(key).getSkillHourTypeList());
                        initEmployeeListBySkill(getSkillByCode(key).getSkillCode());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Initialize employees by skill
     */
    private void initEmployeeListBySkill(String skillCode) {
        // Unknown skill codes yield null and leave both the selection and employeeListBySkill
        // unchanged.
        if(employeesBySkills != null) {
            List<Employee> empTemp = employeesBySkills.get(skillCode);

            if(empTemp != null) {
                // Shares the map's list object for this skill; no copy is made.
                employeeListBySkill = employeesBySkills.get(skillCode);

                // If the employees need to be preselected from the shadowlayer
                if (MainActivity.helper.preselectShadowEmployees()) {
                    for (int i = 0; i < selectedShadowEmployees.size(); i++) {
                        for (int j = 0; j < allEmployees.size(); j++) {
                            // Check if the employee is preselected in the shadowlayerlist and add it to the selectedEmployeesList
                            if (allEmployees.get(j).getNumber().equals(selectedShadowEmployees.get(i).employee_nr) && !selectedEmployees.contains(allEmployees.get(j))) {
                                selectedEmployees.add(allEmployees.get(j));
                            }
                        }
                    }
                }

                ObservableList<Employee> tempSelectedEmployees = new ObservableArrayList<>();

                // The logged-in worker is added, possibly twice, before filtering; the filter
                // below removes duplicates.
                selectedEmployees.add(loggedInEmployee);

                loggedInEmployee.setSelected(1);

                // Keeps only selected employees that belong to this skill, deduplicated by
                // contains. For example, a selection of W and X with skill employees X and Y
                // leaves only X, so the logged-in worker drops out without this skill.
                for (int j = 0; j < selectedEmployees.size(); j++) {
                    if (empTemp != null && empTemp.size() > 0) {
                        if (empTemp.contains(selectedEmployees.get(j)) && !tempSelectedEmployees.contains(selectedEmployees.get(j))) {
                            tempSelectedEmployees.add(selectedEmployees.get(j));
                        }
                    }
                }

                // Clearing and re-adding fires both list callbacks, so the count and names shown
                // follow the filtered selection.
                selectedEmployees.clear();

                for (int i = 0; i < tempSelectedEmployees.size(); i++) {
                    if(!selectedEmployees.contains(tempSelectedEmployees.get(i))) {
                        selectedEmployees.add(tempSelectedEmployees.get(i));
                    }
                }

                // When no mapped skill has employees, empTemp is empty, the filter keeps nobody,
                // and this block puts back the logged-in worker and the shadow-planned employees.
                if(skillsWithoutHours) {
                    if(!selectedEmployees.contains(loggedInEmployee))
                        selectedEmployees.add(loggedInEmployee);

                    if (MainActivity.helper.preselectShadowEmployees()) {
                        for (int i = 0; i < selectedShadowEmployees.size(); i++) {
                            for (int j = 0; j < allEmployees.size(); j++) {
                                // Check if the employee is preselected in the shadowlayerlist and add it to the selectedEmployeesList
                                if (allEmployees.get(j).getNumber().equals(selectedShadowEmployees.get(i).employee_nr) && !selectedEmployees.contains(allEmployees.get(j))) {
                                    selectedEmployees.add(allEmployees.get(j));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inits the hourtypes list
     */
    private void initHourTypeList(List<String> lijst) {
        // lijst holds the hour-type codes of the chosen skill. The spinner shows those types, or
        // when none match, the types no skill lists; when neither exists, the row is hidden. For
        // example, types h1, h2 and h3, with skill lijst h2 and another skill listing h3, show h2;
        // an empty lijst shows h1.
        List<HourType> hourTypesList = new ArrayList<>();
        List<HourType> hourTypes = Helper.getHourTypes(activity);
        Boolean prices = true;
        Boolean noPrices = false;


        /* Put all hourtypes within Skill in a List */
        if(lijst != null) {
            // Keeps Helper's order of hour types, taking those whose code appears in lijst.
            for(int i = 0; i < hourTypes.size(); i++) {
                boolean matchWithUren = false;
                for (int j = 0; j < lijst.size(); j++) {
                    if (lijst.get(j).equals(hourTypes.get(i).getCode())) {
                        matchWithUren = true;
                    }
                }
                if(matchWithUren)
                    hourTypesList.add(hourTypes.get(i));
            }
        }

        /* Put the hourtype codes of ALL skills within a List */
        List<String> hourTypesTriggeredList = new ArrayList<>();
        // Collects every hour-type code listed under any skill, so that the untied types can be
        // found below.
        for(int i = 0; i < allSkills.size(); i++) {
            for(int j = 0; j < allSkills.get(i).getSkillHourTypeList().size(); j++) {
                hourTypesTriggeredList.add(allSkills.get(i).getSkillHourTypeList().get(j));
            }
        }

        /* Put all hourtypes WITHOUT Skill in a List */
        List<HourType> hourTypesListWithoutTriggers = new ArrayList<>();
        // A type is untied only when no skill lists its code.
        for(int i = 0; i < hourTypes.size(); i++) {
            boolean matchWithAll = true;
            for (int j = 0; j < hourTypesTriggeredList.size(); j++) {
                if (hourTypesTriggeredList.get(j).equals(hourTypes.get(i).getCode())) {
                    matchWithAll = false;
                }
            }
            if(matchWithAll)
                hourTypesListWithoutTriggers.add(hourTypes.get(i));
        }


        // Spinner keys are type codes and labels come from toSpinnerString. Prices are left out
        // only when SHOW_PRICES equals "0".
        if(hourTypesList.size() > 0) {
            LinkedHashMap<String, String> hts = new LinkedHashMap<>();
            int selectedPosition = 0;
            int pos = 0;
            for (HourType ht : hourTypesList) {
                String showObject;
                if(Helper.getTabletSetting(parentFragment.getContext(), "SHOW_PRICES") != null && Helper.getTabletSetting(parentFragment.getContext(), "SHOW_PRICES").equals("0")) {
                    showObject = ht.toSpinnerString(noPrices);
                } else {
                    showObject = ht.toSpinnerString(prices);
                }
                hts.put(ht.getCode(), showObject);
                // If the selectedType is equals to ht.getCode() then the correct selectedPosition needs to be set!
                if(selectedType != null && ht.getCode().equals(selectedType.getKey())) {
                    // Remembers where the previous selection's key sits, so the choice survives a
                    // rebuild. If the key is gone, position 0 is selected.
                    selectedPosition = pos;
                }
                pos += 1;
            }
            LinkedHashMapAdapter<String, String> typeUrenAdapter = new LinkedHashMapAdapter<>(activity, android.R.layout.simple_spinner_item, hts);
            typeUrenAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            hourtypes.setAdapter(typeUrenAdapter);
            // Restore the selection into the spinner:
            if (selectedType != null)
                hourtypes.setSelection(selectedPosition, false);
        } else {
            // Fallback for a skill without matching types, built the same way from the untied
            // types.
            if (hourTypesListWithoutTriggers.size() > 0) {
                LinkedHashMap<String, String> hts = new LinkedHashMap<>();
                int selectedPosition = 0;
                int pos = 0;
                for(HourType ht : hourTypesListWithoutTriggers) {
                    String showObject;
                    if(Helper.getTabletSetting(parentFragment.getContext(), "SHOW_PRICES") != null && Helper.getTabletSetting(parentFragment.getContext(), "SHOW_PRICES").equals("0")) {
                        showObject = ht.toSpinnerString(noPrices);
                    } else {
                        showObject = ht.toSpinnerString(prices);
                    }
                    hts.put(ht.getCode(), showObject);

                    if(selectedType != null && ht.getCode().equals(selectedType.getKey())) {
                        selectedPosition = pos;
                    }
                    pos += 1;
                }
                LinkedHashMapAdapter<String, String> typeUrenAdapter = new LinkedHashMapAdapter<String, String>(activity, android.R.layout.simple_spinner_item, hts);
                typeUrenAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                hourtypes.setAdapter(typeUrenAdapter);
                // Restore the selection into the spinner:
                if(selectedType != null)
                    hourtypes.setSelection(selectedPosition, false);
            } else {
                // The row is only hidden here, never shown. The callers that find types or skills
                // make it visible.
                layhourtypes.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setReisTijdValues(String reistijdText, String reisafstand) {

        // Replaces the remark with the wizard's text and sets the distance. In kilometre mode the
        // distance watcher then checks the travel box, or unchecks it when the distance is empty.
        opmerking.setText(reistijdText);
        editTextTravelDistance.setText(reisafstand);
    }

    private void initPickers() {
        datum = slidingLayerWerkzaamhedenView.findViewById(R.id.editTextw2);
        starttijdedit = slidingLayerWerkzaamhedenView.findViewById(R.id.EditTextw01);
        eindtijdedit = slidingLayerWerkzaamhedenView.findViewById(R.id.EditTextw02);
        opmerking = slidingLayerWerkzaamhedenView.findViewById(R.id.EditText011);
        // Lets the multi-line remark scroll inside the panel instead of the parent taking the
        // touch.
        opmerking.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        workbreak = slidingLayerWerkzaamhedenView.findViewById(R.id.editTextPauze);
        reistijd_checkbox = slidingLayerWerkzaamhedenView.findViewById(R.id.checkBox1);
        // Attached here, so every later setChecked runs it unless the caller detaches it first.
        reistijd_checkbox.setOnCheckedChangeListener(reistijdchange);

        laydatum = slidingLayerWerkzaamhedenView.findViewById(R.id.LayDatum);
        laystart = slidingLayerWerkzaamhedenView.findViewById(R.id.LayStart);
        layeind = slidingLayerWerkzaamhedenView.findViewById(R.id.LayEind);
        layhourtypes = slidingLayerWerkzaamhedenView.findViewById(R.id.layHourtypes);

        hourtypes = slidingLayerWerkzaamhedenView.findViewById(R.id.hourTypes);

        hourtypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Keeps the picked adapter item, cast to a code-and-label entry, for use as the
                // fallback hour-type code.
                entry = (Map.Entry<String, String>) ((LinkedHashMapAdapter)hourtypes.getAdapter()).getItem(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The date and time fields cannot be typed into or focused, so taps reach the click
        // listeners that open the pickers.
        datum.setKeyListener(null);
        starttijdedit.setKeyListener(null);
        eindtijdedit.setKeyListener(null);

        datum.setFocusable(false);
        starttijdedit.setFocusable(false);
        eindtijdedit.setFocusable(false);

        /**
         * Create the timepickerdialog objects
         */
        setDateAndTimeSetListeners();

        /**
         * Set the click listeners to the text editors
         */
        setDateAndTimeClickListeners();

    }

    private void setDateAndTimeClickListeners() {

        laydatum.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both the row and the text field open the same date picker, preset to vanafcal's
                // current day.
                DatePickerDialog.newInstance(vanafdate, vanafcal.get(Calendar.YEAR), vanafcal.get(Calendar.MONTH), vanafcal.get(Calendar.DAY_OF_MONTH)).show(activity.getFragmentManager(), FRAG_TAG_DATE_PICKER);
            }
        });

        datum.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog.newInstance(vanafdate, vanafcal.get(Calendar.YEAR), vanafcal.get(Calendar.MONTH), vanafcal.get(Calendar.DAY_OF_MONTH)).show(activity.getFragmentManager(), FRAG_TAG_DATE_PICKER);
            }
        });

        starttijdedit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens a 24-hour picker preset from starttijd. The end-time listeners below do
                // the same from eindtijd.
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(starttime, starttijd.get(Calendar.HOUR_OF_DAY), starttijd.get(Calendar.MINUTE), true);
                timePickerDialog.vibrate(false);
                // The materialdatetimepicker steps are 1 hour, the minute step returned by
                // Helper.timeInterval, and 60 seconds.
                timePickerDialog.setTimeInterval(1, Helper.timeInterval(activity,-1), 60);
                timePickerDialog.show(activity.getFragmentManager(), FRAG_TAG_TIME_PICKERS_START);
            }
        });

        laystart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(starttime, starttijd.get(Calendar.HOUR_OF_DAY), starttijd.get(Calendar.MINUTE), true);
                timePickerDialog.vibrate(false);
                timePickerDialog.setTimeInterval(1, Helper.timeInterval(activity,-1), 60);
                timePickerDialog.show(activity.getFragmentManager(), FRAG_TAG_TIME_PICKERS_START);
            }
        });

        eindtijdedit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(eindtime, eindtijd.get(Calendar.HOUR_OF_DAY), eindtijd.get(Calendar.MINUTE), true);
                timePickerDialog.vibrate(false);
                timePickerDialog.setTimeInterval(1, Helper.timeInterval(activity,-1), 60);
                timePickerDialog.show(activity.getFragmentManager(), FRAG_TAG_TIME_PICKER_END);
            }
        });

        layeind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(eindtime, eindtijd.get(Calendar.HOUR_OF_DAY), eindtijd.get(Calendar.MINUTE), true);
                timePickerDialog.vibrate(false);
                timePickerDialog.setTimeInterval(1, Helper.timeInterval(activity,-1), 60);
                timePickerDialog.show(activity.getFragmentManager(), FRAG_TAG_TIME_PICKER_END);
            }
        });
    }

    private void setDateAndTimeSetListeners() {
        vanafdate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // Only the day is changed on vanafcal; the times are merged in by the add button.
                vanafcal.set(Calendar.YEAR, year);
                vanafcal.set(Calendar.MONTH, monthOfYear);
                vanafcal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Colors the field before the label is updated. A date change does not re-run the
                // hour-type lookup.
                checkDateSelected();
                updateDatumLabel();
            }
        };

        starttime = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int seconds) {
                // Only hour and minute are set. The label update also recomputes the found hour
                // types for the new span.
                starttijd.set(Calendar.HOUR_OF_DAY, hourOfDay);
                starttijd.set(Calendar.MINUTE, minute);
                updateStartTijdLabel();
            }
        };

        eindtime = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int seconds) {
                eindtijd.set(Calendar.HOUR_OF_DAY, hourOfDay);
                eindtijd.set(Calendar.MINUTE, minute);
                updateEindTijdLabel();
            }
        };
    }

    private void checkDateSelected() {

        try {
            // Compares days as dd-MM-yyyy strings. Red marks a day that is neither the worksheet
            // day nor today, yellow the worksheet day when it is not today, and green today. For
            // example, choosing today gives green even when the worksheet day differs.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");

            // Get the worksheet date and the current date
            Date workSheetDate = df.parse(MainActivity.edit.getWorkDate());
            Date newCalendarDate = vanafcal.getTime();
            Date currentDate = new Date();

            // Neither the worksheet date nor the current date: red
            if (!df.format(newCalendarDate).equals(df.format(workSheetDate)) && !df.format(newCalendarDate).equals(df.format(currentDate)))
                datum.setBackgroundColor(datum.getResources().getColor(R.color.gijs_keuze_rood));
            // The worksheet date, but not the current date: yellow
            else if (!df.format(newCalendarDate).equals(df.format(currentDate)))
                datum.setBackgroundColor(Color.YELLOW);
            // The current date: green
            else if (df.format(newCalendarDate).equals(df.format(currentDate)))
                datum.setBackgroundColor(Color.GREEN);
        } catch (ParseException e) {
            // When the worksheet date cannot be parsed, the background keeps its previous color.
            e.printStackTrace();
        }
    }

    /**
     * Updates the labels.
     */
    private void updateDatumLabel() {

        String myFormat = "dd-MM-yyyy";
        // Formats with Locale.ENGLISH, so the label does not depend on the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
        datum.setText(sdf.format(vanafcal.getTime()));
    }

    /**
     * Updates the labels.
     */
    private void updateStartTijdLabel() {

        String myFormat = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
        starttijdedit.setText(sdf.format(starttijd.getTime()));
        // The spinner entry is captured first, so a later spinner rebuild can restore it. The
        // lookup then runs with the travel flag and the skill text.
        selectedType = getSelectedHourtypeEntry();
        timerTypesFound = TimerController.processesCalendars(activity, starttijd, eindtijd, reistijd_checkbox.isChecked() ? TimerController.TIMER_TRAVEL : TimerController.TIMER_WORKING, slidingHoursSkillText.getText().toString(), layhourtypes);
    }

    /**
     * Updates the labels.
     */
    private void updateEindTijdLabel() {

        String myFormat = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
        eindtijdedit.setText(sdf.format(eindtijd.getTime()));
        selectedType = getSelectedHourtypeEntry();
        timerTypesFound = TimerController.processesCalendars(activity, starttijd, eindtijd, reistijd_checkbox.isChecked() ? TimerController.TIMER_TRAVEL : TimerController.TIMER_WORKING, getSkillsTextField(), layhourtypes);
    }

    public Map.Entry<String,String> getSelectedHourtypeEntry() {
        // Returns null when the spinner is empty, and casts on the assumption that the adapter
        // items are map entries.
        return (Map.Entry<String,String>)hourtypes.getSelectedItem();
    }


    public View getHourTypesLayout() {
        return layhourtypes;
    }

    public String getSkillsTextField() {
        return slidingHoursSkillText.getText().toString();
    }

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

    public void sortUrenList(int sortColumn, boolean asc){

        // Sorts the adapter's row list in place and refreshes it. Column 0 is date, 1 start, 2 end
        // and 3 total; any other value does nothing. Descending order reverses the comparator, and
        // Collections.sort keeps equal rows in their existing order.
        switch (sortColumn){
            case 0:
                if(asc){
                    Collections.sort(uren_adapter.getUrenLijst(), UrenListItem.Comparators.DATE);
                }else{
                    Collections.sort(uren_adapter.getUrenLijst(), Collections.reverseOrder(UrenListItem.Comparators.DATE));
                }
                uren_adapter.notifyDataSetChanged();
                break;
            case 1:
                if(asc){
                    Collections.sort(uren_adapter.getUrenLijst(), UrenListItem.Comparators.START);
                }else{
                    Collections.sort(uren_adapter.getUrenLijst(), Collections.reverseOrder(UrenListItem.Comparators.START));
                }
                uren_adapter.notifyDataSetChanged();
                break;
            case 2:
                if(asc){
                    Collections.sort(uren_adapter.getUrenLijst(), UrenListItem.Comparators.EIND);
                }else{
                    Collections.sort(uren_adapter.getUrenLijst(), Collections.reverseOrder(UrenListItem.Comparators.EIND));
                }
                uren_adapter.notifyDataSetChanged();
                break;
            case 3:
                if(asc){
                    Collections.sort(uren_adapter.getUrenLijst(), UrenListItem.Comparators.TOTAAL);
                }else{
                    Collections.sort(uren_adapter.getUrenLijst(), Collections.reverseOrder(UrenListItem.Comparators.TOTAAL));
                }
                uren_adapter.notifyDataSetChanged();
                break;
        }
    }
}
