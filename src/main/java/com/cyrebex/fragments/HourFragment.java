/*
 * Shows a dialog for entering or editing one hour record for a chosen date and hands the entered
 * values to AddHour when the user saves. onCreateDialog inflates the form, fills the hour-type
 * spinner and wires two time pickers that write into the starttijd and eindtijd calendars, and
 * each pick recomputes the total. When an existing Hour was passed in, onResume copies its amount,
 * type, status and remark into the form. The caller sets the date and optional hour before the
 * dialog is shown, and the target fragment becomes the callback passed on to AddHour.
 */
package com.cyrebex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.cyrebex.R;
import com.cyrebex.asynctasks.AddHour;
import com.cyrebex.custom.LinkedHashMapAdapter;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.Hour;
import com.cyrebex.objects.HourType;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HourFragment extends AppCompatDialogFragment {

    /**
     * Target fragment cast in onCreate and handed to AddHour on save; a missing target leaves it
     * null, since casting null does not throw.
     */
    private HoursFragment callback;

    private EditText startTime;
    private EditText endTime;
    private EditText totalHours;
    private Spinner hourTypes;
    private EditText hourRemark;
    private ToggleButton status;

    /**
     * Null for a new entry; when set it drives setValues and is passed to AddHour with the form
     * values.
     */
    private Hour selectedHour;

    /**
     * Must be set before the save button is pressed, because save formats it as yyyy-MM-dd.
     */
    public Calendar selectedDate;

    /**
     * Both calendars start at the current date and time when the fragment is built, so a picker
     * opens at the current time until a time is chosen.
     */
    private final Calendar starttijd = Calendar.getInstance();
    private final Calendar eindtijd = Calendar.getInstance();
    private TimePickerDialog.OnTimeSetListener starttime, eindtime;
    private static final String FRAG_TAG_TIME_PICKERS_START = "timePickerDialogFragmentStart";
    private static final String FRAG_TAG_TIME_PICKER_END = "timePickerDialogFragmentEnd";


    public void setSelectedDate(Calendar selectedDate) {
        this.selectedDate = selectedDate;
    }

    /**
     * Call before the dialog resumes so that onResume can fill the form from this hour.
     */
    public void setHour(Hour hour) {
        this.selectedHour = hour;
    }

    /**
     * onResume runs after onCreateDialog, so the views that setValues writes to are already bound;
     * start and end times are not restored from the hour.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (selectedHour != null) {
            setValues();
        }
    }

    private void setValues() {
        totalHours.setText(selectedHour.getHrsAmount());

        List<HourType> availableHourTypes = Helper.getHourTypes(getContext());
        String hourTypeCode = selectedHour.getHrsHrtHourType();

        // Spinner positions follow the hour-type list order because the adapter is built from the
        // same list; if no code matches, the selection is left as it was, and if several match,
        // the last one is used.
        for (int i = 0; i < availableHourTypes.size(); i++) {
            if (availableHourTypes.get(i).getCode().equals(hourTypeCode)) {
                hourTypes.setSelection(i);
            }
        }

        // A stored status of 1 shows the toggle checked and any other value shows it unchecked,
        // matching save, which writes "1" for checked.
        boolean hourStatus = selectedHour.getHrsStatus() == 1;
        status.setChecked(hourStatus);
        hourRemark.setText(selectedHour.getHrsDescription());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            callback = (HoursFragment) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_hour, null, false);

        startTime = v.findViewById(R.id.hourTimeFrom);
        endTime = v.findViewById(R.id.hourTimeTill);
        totalHours = v.findViewById(R.id.totalHours);

        // The setting defaults to TIMES; only then is the total field made editable and the start
        // and end rows shown, otherwise they stay as inflated.
        if (Helper.getHourSetting(getContext(), "HOUR_REGISTRATION_METHOD", "TIMES").equals("TIMES")) {
            totalHours.setFocusable(true);
            totalHours.setFocusableInTouchMode(true);

            ((View) startTime.getParent()).setVisibility(View.VISIBLE);
            ((View) endTime.getParent()).setVisibility(View.VISIBLE);
        }

        hourTypes = v.findViewById(R.id.hourType);
        List<HourType> arrayOfHourTypes = Helper.getHourTypes(getContext());
        // With no hour types the spinner gets no adapter, and saving then does nothing because
        // getSelectedItem() is null.
        if (arrayOfHourTypes.size() > 0) {
            LinkedHashMap<String, String> list = new LinkedHashMap<>();
            for (HourType ht : arrayOfHourTypes) {
                // Prices are shown unless the SHOW_PRICES setting is exactly "0", so an unset
                // setting shows them.
                String naamPluspPrijs = ht.toSpinnerString(Helper.getTabletSetting(getContext(), "SHOW_PRICES") == null ||
                        !Helper.getTabletSetting(getContext(), "SHOW_PRICES").equals("0"));
                // Keyed by type code, so each spinner item is an entry whose key save later reads
                // as the hour type.
                list.put(ht.getCode(), naamPluspPrijs);
            }

            LinkedHashMapAdapter<String, String> adapter = new LinkedHashMapAdapter<>(getContext(), android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            hourTypes.setAdapter(adapter);
        }

        hourRemark = v.findViewById(R.id.hourRemark);
        status = v.findViewById(R.id.hourStatus);


        // The picker's seconds are ignored and seconds and milliseconds are zeroed so that only
        // hours and minutes enter the total.
        starttime = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                starttijd.set(Calendar.HOUR_OF_DAY, hourOfDay);
                starttijd.set(Calendar.MINUTE, minute);
                starttijd.set(Calendar.SECOND, 0);
                starttijd.set(Calendar.MILLISECOND, 0);
                updateStartTijdLabel();
            }
        };

        eindtime = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                eindtijd.set(Calendar.HOUR_OF_DAY, hourOfDay);
                eindtijd.set(Calendar.MINUTE, minute);
                eindtijd.set(Calendar.SECOND, 0);
                eindtijd.set(Calendar.MILLISECOND, 0);
                updateEindTijdLabel();
            }
        };

        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens in 24-hour mode at the calendar's current time, with hours in steps of 1
                // and minutes in the step Helper.timeInterval returns.
                TimePickerDialog tpd = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(HourFragment.this.starttime, starttijd.get(Calendar.HOUR_OF_DAY), starttijd.get(Calendar.MINUTE), true);
                tpd.vibrate(false);
                tpd.setTimeInterval(1, Helper.timeInterval(getContext(), -1), 60);
                tpd.show(HourFragment.this.getActivity().getFragmentManager(), FRAG_TAG_TIME_PICKERS_START);
            }
        });

        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog tpd = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(HourFragment.this.eindtime, eindtijd.get(Calendar.HOUR_OF_DAY), eindtijd.get(Calendar.MINUTE), true);
                tpd.vibrate(false);
                tpd.setTimeInterval(1, Helper.timeInterval(getContext(), -1), 60);
                tpd.show(HourFragment.this.getActivity().getFragmentManager(), FRAG_TAG_TIME_PICKER_END);
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(getString(R.string.hours_add_title))
                .setPositiveButton(getString(R.string.opslaan), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Save is skipped entirely when no type is selected, so the dialog just
                        // closes.
                        Object selectedType = HourFragment.this.hourTypes.getSelectedItem();
                        if (selectedType == null) {
                            return;
                        }
                        String hourtype = ((Map.Entry<String, String>) selectedType).getKey();

                        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(selectedDate.getTime());

                        // The total can carry a comma, either typed or from calculateTotal's
                        // locale-dependent formatting, so "7,5" becomes "7.5" here.
                        String aantal = totalHours.getText().toString().replace(",", ".");
                        String remark = hourRemark.getText().toString();
                        String status = HourFragment.this.status.isChecked() ? "1" : "0";

                        // These are empty strings when the pickers were never used.
                        String from = HourFragment.this.startTime.getText().toString();
                        String till = HourFragment.this.endTime.getText().toString();

                        // AddHour receives the values in this fixed positional order: type, date,
                        // amount, remark, status, from, till.
                        new AddHour(callback, selectedHour).execute(hourtype, date, aantal, remark, status, from, till);
                    }
                }).setNegativeButton(getString(R.string.annuleren), null).create();
    }

    /**
     * Called from the start picker listener, after starttijd is updated, so the label and the
     * total match the new time.
     */
    private void updateStartTijdLabel() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        startTime.setText(sdf.format(starttijd.getTime()));
        calculateTotal();
    }

    private void updateEindTijdLabel() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        endTime.setText(sdf.format(eindtijd.getTime()));
        calculateTotal();
    }

    /**
     * Called after either time changes; if only one has been picked, the other is still its
     * creation time, and equal times give 0.
     */
    private void calculateTotal() {
        // Both calendars keep the date of their creation and differ only in the time set, so an
        // end before the start is taken as the next day, for example 22:00 to 06:00 gives 8.
        double diff = (eindtijd.getTimeInMillis() - starttijd.getTimeInMillis()) / 1000.0 / 60.0 / 60.0;
        if (diff < 0) {
            diff += 24;
        }
        // Rounds half up to at most two decimals and drops trailing zeros, for example 08:00 to
        // 16:45 gives "8.75", 09:00 to 09:20 gives "0.33" and 08:00 to 16:30 gives "8.5", with the
        // separator following the default locale.
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.HALF_UP);
        totalHours.setText(df.format(diff));
    }
}
