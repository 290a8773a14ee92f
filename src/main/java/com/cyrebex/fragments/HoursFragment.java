/*
 * Shows a configurable run of days (five by default) as a horizontal date strip above a list of
 * hour entries, and lets the user move through weeks. The visible range lives in the static
 * startCalendar and endCalendar, so it outlives a single fragment instance; every navigation path
 * (toolbar arrows, on-screen arrows, the week/year dialog) changes those calendars and then calls
 * refreshData, which pushes the range to the strip and invalidates the options menu so
 * onCreateOptionsMenu rebuilds the week label. Picking a date filters the adapter by a yyyy-MM-dd
 * key and stores the date statically so it is reselected after recreation. onAttach must run
 * before onCreate, which uses mActivity, and onCreateView before onViewCreated, which reads
 * hoursList. Until the tutorial is marked finished, a guided tour over sample cards starts after
 * the view is built.
 */
package com.cyrebex.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.HoursAdapter;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.CompanyColor;

import devs.mulham.horizontalcalendar.HorizontalCalendar;
import devs.mulham.horizontalcalendar.utils.DateDescriptionPredicate;
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HoursFragment extends Fragment {
    private HorizontalCalendar horizontalCalendar;

    /**
     * Android ListView component
     */
    public ListView hoursList;

    /**
     * Number of days in the visible range and on screen at once; onCreate replaces the default
     * with the stored AMOUNT_OF_DAYS setting, so a range starting on Monday with 5 days ends on
     * Friday.
     */
    public int days = 5;

    /**
     * Custom ArrayAdapter for hours
     */
    public HoursAdapter hoursAdapter;

    public LinearLayout tutorialContainer;

    MainActivity mActivity;

    public Snackbar snackbar;

    public TextView firstDay, secondDay, thirdDay, fourthDay, fifthDay, sixtDay, seventhDay;

    /**
     * Static so the chosen date survives recreating the fragment; the date listener writes it and
     * onCreateView reselects it in the new strip.
     */
    public static Calendar selectedDate;

    /**
     * Shared visible range, kept so that endCalendar is startCalendar plus days - 1; both stay
     * null until onCreateView first fills them.
     */
    public static Calendar startCalendar = null, endCalendar = null;

    // No weeknumber set
    public static int weekNumber = -1;

    /**
     * Key format used both for filtering the adapter and for looking up each day's description, so
     * the two must produce identical strings for the same day.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Target amount shown after the slash in the title; loaded in onViewCreated.
     */
    public static int requiredAmount;

    public HoursFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity is not a MainActivity; onCreate and later
        // methods rely on this field being set here first.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity.supportInvalidateOptionsMenu();
        setHasOptionsMenu(true);

        // A failure to set the title is reported to Crashlytics rather than stopping fragment
        // creation.
        try {
            mActivity.setActionBarTitle(getString(R.string.menu_hours));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Integer.parseInt throws NumberFormatException if the stored setting text is not a whole
        // number.
        days = Integer.parseInt(Helper.getHourSetting(getContext(), "AMOUNT_OF_DAYS", "5"));
    }

    /**
     * Builds the title as the menu label, the amount and the required amount; fractional amounts
     * keep their decimals and whole ones drop them, e.g. 7.5 with requiredAmount 40 gives "7.5/40"
     * and 8.0 gives "8/40". Nothing happens while the fragment is not attached.
     */
    public void setActionBarTitle(double amount) {
        if (mActivity != null) {
            String pretty = ""+amount;

            if (amount != 0 && amount%1 != 0) {
                pretty = "" + amount;
            } else {
                pretty = "" + (int)amount;
            }

            mActivity.setActionBarTitle(getString(R.string.menu_hours)+" "+pretty + "/"+requiredAmount);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_hours, menu);

        MenuItem menuItem = menu.findItem(R.id.action_amount);

        // The amount item uses a TextView as its action view, so its own click listener opens the
        // picker as well as the menu selection path below.
        TextView view = (TextView) menuItem.getActionView();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeekYearPicker();
            }
        });

        view.setPadding(0, 0, 16, 0);
        // The label combines the week number of the start date with the year that week belongs to,
        // so a week 1 starting in December shows the new year; this throws if the calendars have
        // not been set yet.
        view.setText(startCalendar.get(Calendar.WEEK_OF_YEAR) +"-" + weekYear(startCalendar));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns true for every item, including ids not handled by the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_previous:
                // Moves both ends of the range back by seven days, keeping the range length.
                addCalendarWeek(-7);
                break;

            case R.id.action_next:
                addCalendarWeek(7);
                break;

            case R.id.action_amount:
                showWeekYearPicker();
                break;
        }

        return true;
    }

    /**
     * Offers week numbers 1 to 53 and an eleven-year window, preselects the week and week-year
     * shown, and on save moves the range to Monday of the chosen week.
     */
    private void showWeekYearPicker() {
        LinearLayout container = new LinearLayout(getContext());

        ArrayList<Integer> weeks = new ArrayList<>();

        // Goes up to 53 because some years have a 53rd week.
        for (int i = 1; i <= 53; i++) {
            weeks.add(i);
        }

        ArrayList<Integer> years = new ArrayList<>();

        // Years run from five back to five ahead of the current year, 11 in total; if the shown
        // week's year is outside that window the selection falls back to index 0.
        Calendar yearCalendar = Calendar.getInstance();

        yearCalendar.add(Calendar.YEAR, -5);

        int currentYearSelected = 0;

        int currentYearIndex = 0;

        // Eleven iterations, from five years back to five ahead; if the shown week-year is the
        // current year it matches at i = 5, so the year spinner preselects index 5.
        for (int i = 0; i <= 10; i++) {
            years.add(yearCalendar.get(Calendar.YEAR));

            if (yearCalendar.get(Calendar.YEAR) == weekYear(startCalendar)) {
                currentYearSelected = currentYearIndex;
            }

            yearCalendar.add(Calendar.YEAR, 1);

            currentYearIndex++;
        }

        ArrayAdapter<Integer> weekAdapter = new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_spinner_item, weeks);
        weekAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner weekSpinner = new Spinner(getContext());
        weekSpinner.setAdapter(weekAdapter);
        weekSpinner.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        container.addView(weekSpinner);

        final ArrayAdapter<Integer> yearAdapter = new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_spinner_item, years);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner yearSpinner = new Spinner(getContext());
        yearSpinner.setAdapter(yearAdapter);
        yearSpinner.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        container.addView(yearSpinner);

        // Week numbers start at 1 while spinner positions start at 0, so week 10 sits at position
        // 9.
        weekSpinner.setSelection(startCalendar.get(Calendar.WEEK_OF_YEAR)-1);
        yearSpinner.setSelection(currentYearSelected);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(container);

        builder.setTitle(getString(R.string.hours_select_week_and_year));

        builder.setPositiveButton(getString(R.string.opslaan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The year is set before the week, so the week number is resolved in the chosen
                // year, and the day is then pinned to Monday of that week.
                startCalendar.set(Calendar.YEAR, ((int)yearSpinner.getSelectedItem()));
                startCalendar.set(Calendar.WEEK_OF_YEAR, ((int)weekSpinner.getSelectedItem()));
                // Forces the calendar to recompute its fields
                startCalendar.get(Calendar.WEEK_OF_YEAR);

                // Pins the start to Monday of the selected week before the end is derived.
                startCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

                // The end is a clone so that adding days to it leaves the start untouched; with
                // days = 5 the range runs Monday to Friday.
                endCalendar = (Calendar) startCalendar.clone();
                endCalendar.add(Calendar.DAY_OF_MONTH, days - 1);

                // Pushes the new range to the strip and rebuilds the week label.
                refreshData();

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Only taps outside the dialog are ignored; the back button still cancels it without
        // changing the range.
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Returns the year that the calendar's WEEK_OF_YEAR belongs to.
     */
    private static int weekYear(Calendar calendar) {
        // A date at the turn of the year can belong to a week numbered in the neighbouring year:
        // week 1 falling in December counts toward the next year, and week 52 or 53 falling in
        // January toward the previous one.
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        int month = calendar.get(Calendar.MONTH);
        if (week == 1 && month == Calendar.DECEMBER) {
            return calendar.get(Calendar.YEAR) + 1;
        } else if (week >= 52 && month == Calendar.JANUARY) {
            return calendar.get(Calendar.YEAR) - 1;
        }
        return calendar.get(Calendar.YEAR);
    }

    /**
     * The amount is in days, and both ends move by the same amount so the number of visible days
     * stays equal to days.
     */
    public void addCalendarWeek(int amount) {
        startCalendar.add(Calendar.DAY_OF_MONTH, amount);
        endCalendar.add(Calendar.DAY_OF_MONTH, amount);

        refreshData();
    }

    /**
     * Sets the calendar range to the current start and end dates and refreshes the options menu.
     */
    public void refreshData() {
        horizontalCalendar.setRange(startCalendar, endCalendar);

        // Invalidating the menu makes onCreateOptionsMenu run again, which is what updates the
        // week-year label.
        mActivity.supportInvalidateOptionsMenu();
    }

    public void setDailyHours() {
        // Reads the strip's selected index and prints it to standard output; called after every
        // date selection.
        int selectedPosition = horizontalCalendar.getSelectedDatePosition();
        System.out.println(selectedPosition);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list's parent is used as the view the snackbar attaches to.
        View baseView = (View) hoursList.getParent();

        Snackbar loadingSnackbar = Snackbar.make(baseView, getString(R.string.hours_loading), Snackbar.LENGTH_INDEFINITE);

        View snackbarView = loadingSnackbar.getView();

        snackbarView.setBackgroundColor(getResources().getColor(R.color.apptheme_color));

        // Loaded here, after the view exists, and used as the denominator in setActionBarTitle.
        requiredAmount = Helper.getWorkingHoursAmount(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hours, container, false);

        // Get Android ListView from fragment layout
        hoursList = v.findViewById(R.id.hoursList);

        tutorialContainer = v.findViewById(R.id.tutorialContainer);

        // Stays hidden until startTraining fills it with sample cards.
        tutorialContainer.setVisibility(View.GONE);

        // Set EmptyView while hours are loading
        hoursList.setEmptyView(v.findViewById(R.id.loading));

        // Get component references
        firstDay = v.findViewById(R.id.firstDay);
        secondDay = v.findViewById(R.id.secondDay);
        thirdDay = v.findViewById(R.id.thirdDay);
        fourthDay = v.findViewById(R.id.fourthDay);
        fifthDay = v.findViewById(R.id.fifthDay);
        sixtDay = v.findViewById(R.id.sixtDay);
        seventhDay = v.findViewById(R.id.seventhDay);

        v.findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add-hours dialog for the date currently selected in the strip; request
                // code 645 and this fragment as target let the dialog report back here.
                HourFragment fragment = new HourFragment();
                fragment.setSelectedDate(horizontalCalendar.getSelectedDate());

                fragment.setTargetFragment(HoursFragment.this, 645);
                fragment.show(getFragmentManager(), "add_hours");
            }
        });

        // The app bar gets a different background color whenever a CompanyColor instance exists.
        if (CompanyColor.getInstance() != null) {
            v.findViewById(R.id.appBar).setBackgroundColor(getResources().getColor(R.color.outsmart_secondary));
        }

        // A long press replays the tutorial at any time, even after it was marked finished.
        v.findViewById(R.id.addButton).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startTraining();

                return true;
            }
        });

        // The -1 sentinel means no range exists yet in this process: the range is set to Monday of
        // the current week plus days - 1, and weekNumber becomes 1 so later instances keep the
        // stored range.
        if (weekNumber == -1) {
            weekNumber = 1;

            startCalendar = Calendar.getInstance();
            startCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

            endCalendar = (Calendar) startCalendar.clone();
            endCalendar.add(Calendar.DAY_OF_MONTH, days - 1);
        }

        // Showing days dates on screen makes the whole range visible at once; each date gets a
        // description taken from the adapter's amount for that day.
        horizontalCalendar = new HorizontalCalendar.Builder(v.findViewById(R.id.appBar), R.id.calendarView)
                .range(startCalendar, endCalendar)
                .datesNumberOnScreen(days)
                .configure()
                .formatTopText("MMM")
                .formatMiddleText("dd")
                .formatBottomText("EEE")
                .textSize(12f, 20f, 12f)
                .showTopText(true)
                .showBottomText(true)
                .textColor(Color.LTGRAY, Color.WHITE)
                .end()
                .addDescriptions(new DateDescriptionPredicate() {
                    @Override
                    public String description(Calendar date) {
                        // The day is turned into the same yyyy-MM-dd key the adapter uses for
                        // filtering.
                        return hoursAdapter.getAmountForDay(dateFormat.format(date.getTime()));
                    }
                })
                .build();

        if (selectedDate != null) {
            horizontalCalendar.selectDate(selectedDate, false);
        }

        horizontalCalendar.setCalendarListener(new HorizontalCalendarListener() {
            @Override
            public void onDateSelected(Calendar date, int position) {
                if (hoursAdapter != null) {
                    // Filters the list to the selected day by its date key; skipped if the adapter
                    // is not yet created.
                    hoursAdapter.getFilter().filter(dateFormat.format(date.getTime()));
                }

                selectedDate = date;

                setDailyHours();
            }
        });

        // Init ArrayAdapter for ListView
        hoursAdapter = new HoursAdapter(getContext(), R.layout.hours_card);
        hoursAdapter.setItems(new ArrayList<>());
        hoursAdapter.setHorizontalCalendar(horizontalCalendar);
        hoursAdapter.setTargetFragment(this);

        // Set ArrayAdapter for ListView
        hoursList.setAdapter(hoursAdapter);

        // The on-screen arrows do the same as the toolbar's previous and next items.
        v.findViewById(R.id.previousWeek).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCalendarWeek(-7);
            }
        });

        v.findViewById(R.id.nextWeek).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCalendarWeek(7);
            }
        });

        // Waits 250 ms so the views are laid out before the tutorial targets measure them. It runs
        // only while this view is still the fragment's view; a new view posts it again.
        if (!Helper.isHourTutorialFinished(getContext())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() == v) {
                        startTraining();
                    }
                }
            }, 250);
        }

        // Returns the inflated layout as this fragment's view.
        return v;
    }

    public void refetchCurrentWeek() {
    }

    /**
     * Fills the tutorial container with five sample cards in different states, then walks the user
     * through twelve non-cancelable tap targets; it reads getView, so it must run while the
     * fragment's view exists.
     */
    public void startTraining() {
        mActivity.getToolbar().getMenu();

        tutorialContainer.setVisibility(View.VISIBLE);

        // Each sample card is inflated without a parent and then added to the tutorial container,
        // so the tap targets can point at its fields.
        View hour1 = getLayoutInflater().inflate(R.layout.hours_card, null);

        ((ImageButton)hour1.findViewById(R.id.changeStatus)).setImageResource(R.drawable.ic_action_concept);
        ((TextView)hour1.findViewById(R.id.hourTotal)).setText("6:45");
        ((TextView)hour1.findViewById(R.id.hourDescription)).setText(getString(R.string.hours_sample_text_1));

        View hour2 = getLayoutInflater().inflate(R.layout.hours_card, null);

        ((ImageButton)hour2.findViewById(R.id.changeStatus)).setImageResource(R.drawable.ic_action_concept);
        ((TextView)hour2.findViewById(R.id.hourTotal)).setText("8:00");
        ((TextView)hour2.findViewById(R.id.hourDescription)).setText(getString(R.string.hours_sample_text_2));

        View hour3 = getLayoutInflater().inflate(R.layout.hours_card, null);

        ((ImageButton)hour3.findViewById(R.id.changeStatus)).setImageResource(R.drawable.ic_action_pending);
        ((TextView)hour3.findViewById(R.id.hourTotal)).setText("3:00");
        ((TextView)hour3.findViewById(R.id.hourDescription)).setText(getString(R.string.hours_sample_text_3));

        View hour4 = getLayoutInflater().inflate(R.layout.hours_card, null);

        ((ImageButton)hour4.findViewById(R.id.changeStatus)).setImageResource(R.drawable.ic_action_icon_approved);
        ((TextView)hour4.findViewById(R.id.hourTotal)).setText("5:00");
        ((TextView)hour4.findViewById(R.id.hourDescription)).setText(getString(R.string.hours_sample_text_4));

        View hour5 = getLayoutInflater().inflate(R.layout.hours_card, null);

        ((ImageButton)hour5.findViewById(R.id.changeStatus)).setImageResource(R.drawable.ic_action_declined_icon);
        ((TextView)hour5.findViewById(R.id.hourTotal)).setText("8:00");
        ((TextView)hour5.findViewById(R.id.hourDescription)).setText(getString(R.string.hours_sample_text_5));

        // Cards are added in order, so hour1 sits at the top of the container.
        tutorialContainer.addView(hour1);
        tutorialContainer.addView(hour2);
        tutorialContainer.addView(hour3);
        tutorialContainer.addView(hour4);
        tutorialContainer.addView(hour5);

        // Targets run in this order: the date strip, both week arrows, fields of the sample cards,
        // the add button and finally the loading view with an icon.
        TapTargetSequence sequence = new TapTargetSequence(getActivity()).targets(
            TapTarget.forView(horizontalCalendar.getCalendarView(), getString(R.string.hours_tutorial_title_1), getString(R.string.hours_tutorial_description_1)).cancelable(false).outerCircleColor(R.color.outsmart_secondary),
            TapTarget.forView(getView().findViewById(R.id.previousWeek), getString(R.string.hours_tutorial_title_2), getString(R.string.hours_tutorial_description_2)).cancelable(false).outerCircleColor(R.color.outsmart_secondary),
            TapTarget.forView(getView().findViewById(R.id.nextWeek), getString(R.string.hours_tutorial_title_3), getString(R.string.hours_tutorial_description_3)).cancelable(false).outerCircleColor(R.color.outsmart_secondary),
            TapTarget.forView(hour1.findViewById(R.id.hourTotal), getString(R.string.hours_tutorial_title_4), getString(R.string.hours_tutorial_description_4)).cancelable(false).transparentTarget(true).outerCircleColor(R.color.outsmart_secondary),
            TapTarget.forView(hour1.findViewById(R.id.changeStatus), getString(R.string.hours_tutorial_title_5), getString(R.string.hours_tutorial_description_5)).cancelable(false).transparentTarget(true).outerCircleColor(R.color.outsmart_secondary),
            TapTarget.forView(hour2.findViewById(R.id.changeStatus), getString(R.string.hours_tutorial_title_6), getString(R.string.hours_tutorial_description_6)).cancelable(false).transparentTarget(true).outerCircleColor(R.color.outsmart_secondary),
            TapTarget.forView(hour3.findViewById(R.id.changeStatus), getString(R.string.hours_tutorial_title_7), getString(R.string.hours_tutorial_description_7)).cancelable(false).transparentTarget(true).outerCircleColor(R.color.outsmart_secondary),
            TapTarget.forView(hour4.findViewById(R.id.changeStatus), getString(R.string.hours_tutorial_title_8), getString(R.string.hours_tutorial_description_8)).cancelable(false).transparentTarget(true).outerCircleColor(R.color.outsmart_secondary),
            TapTarget.forView(hour5.findViewById(R.id.changeStatus), getString(R.string.hours_tutorial_title_9), getString(R.string.hours_tutorial_description_9)).cancelable(false).transparentTarget(true).outerCircleColor(R.color.outsmart_secondary),
            TapTarget.forView(hour3.findViewById(R.id.hourTotal), getString(R.string.hours_tutorial_title_10), getString(R.string.hours_tutorial_description_10)).cancelable(false).transparentTarget(true).outerCircleColor(R.color.outsmart_secondary),
            TapTarget.forView(getView().findViewById(R.id.addButton), getString(R.string.hours_tutorial_title_11), getString(R.string.hours_tutorial_description_11)).cancelable(false).transparentTarget(true).outerCircleColor(R.color.outsmart_secondary),
            TapTarget.forView(getView().findViewById(R.id.loading), getString(R.string.hours_tutorial_title_12), getString(R.string.hours_tutorial_description_12)).icon(getResources().getDrawable(R.drawable.ic_action_icon_approved)).tintTarget(false).targetCircleColor(R.color.outsmart_secondary).targetRadius(80).cancelable(false).transparentTarget(false).outerCircleColor(R.color.outsmart_secondary)
        );

        sequence.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                // Marking the tutorial finished stops onCreateView from scheduling it again; the
                // sample cards are then removed together with their container.
                Helper.setHourTutorialFinished(getContext());

                ((ViewGroup) getView()).removeView(tutorialContainer);
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
            }
        });

        // Starts showing the first target; the listener above runs after the last one.
        sequence.start();
    }
}
