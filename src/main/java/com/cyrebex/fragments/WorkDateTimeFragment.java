/*
 * Dialog that edits the work date and time held in MainActivity.edit. Tapping either text field
 * opens a material date or time picker seeded from workdateCalendar; each picker writes its choice
 * into that calendar and shows it formatted in the field. The positive button stores both strings
 * back into edit, has edit update its calendar, and calls setDatums on the target CyrebexView. The
 * negative button closes without changes.
 */
package com.cyrebex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.Helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WorkDateTimeFragment extends AppCompatDialogFragment {
    private CyrebexView callback;

    /**
     * This starting value is replaced in onCreateDialog by the calendar from MainActivity.edit,
     * which the pickers then read and write.
     */
    Calendar workdateCalendar = Calendar.getInstance();
    private EditText workdate;
    private EditText worktime;

    /**
     * Fragment tags under which the date and time pickers are shown.
     */
    private static final String FRAG_TAG_DATE_PICKER = "fragment_date_picker_name";
    private static final String FRAG_TAG_TIME_PICKERS_START = "timePickerDialogFragmentStart";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A target that is not a CyrebexView fails here at creation; a missing target leaves
            // callback null, which fails later when setDatums is called.
            callback = (CyrebexView) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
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
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_workdatetime, null, false);

        workdateCalendar = MainActivity.edit.getWorkDateCalendar();

        workdate = view.findViewById(R.id.workdate);
        worktime = view.findViewById(R.id.worktime);

        workdate.setText(MainActivity.edit.getWorkDate());
        worktime.setText(MainActivity.edit.getWorkTime());

        // Assigned before the click listeners below are created; those listeners read the fields
        // only at click time.
        workdateOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                workdateCalendar.set(Calendar.YEAR, year);
                // monthOfYear is zero-based like Calendar.MONTH, matching the value handed to the
                // picker below.
                workdateCalendar.set(Calendar.MONTH, monthOfYear);
                workdateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Locale.ENGLISH keeps the digits fixed whatever the device language. Day 5 of
                // month index 2 formats as 05-03 followed by a dash and the four-digit year.
                String myFormat = "dd-MM-yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                workdate.setText(sdf.format(workdateCalendar.getTime()));
            }
        };

        worktimeOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            // The picker also reports seconds, which are not stored; hour 9 and minute 5 show as
            // 09:05.
            @Override
            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                workdateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                workdateCalendar.set(Calendar.MINUTE, minute);

                String myFormat = "HH:mm";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                worktime.setText(sdf.format(workdateCalendar.getTime()));
            }
        };

        workdate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The picker is shown through the activity's framework FragmentManager, not this
                // fragment's.
                com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                    workdateOnDateSetListener,
                    workdateCalendar.get(Calendar.YEAR),
                    workdateCalendar.get(Calendar.MONTH),
                    workdateCalendar.get(Calendar.DAY_OF_MONTH)
                ).show(getActivity().getFragmentManager(), FRAG_TAG_DATE_PICKER);
            }
        });

        worktime.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                TimePickerDialog tpd = TimePickerDialog.newInstance(
                        worktimeOnTimeSetListener,
                        workdateCalendar.get(Calendar.HOUR_OF_DAY),
                        workdateCalendar.get(Calendar.MINUTE),
                        true
                );

                tpd.vibrate(false);
                // The minute step comes from Helper.timeInterval, called with -1 as its second
                // argument. Hours step by 1, and a seconds step of 60 leaves only whole minutes,
                // so a minute step of 15 would offer 00, 15, 30 and 45.
                int minuteInterval = Helper.timeInterval(getContext(), -1);
                tpd.setTimeInterval(1, minuteInterval, 60);

                tpd.show(getActivity().getFragmentManager(), FRAG_TAG_TIME_PICKERS_START);
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(getString(R.string.cyrebex_use), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Nothing is saved unless both fields contain text, yet the dialog still
                        // closes. Both strings are set before setWorkdateCalendar and setDatums
                        // are called.
                        if(!workdate.getText().toString().isEmpty() && !worktime.getText().toString().isEmpty()){
                            MainActivity.edit.setWorkDate(workdate.getText().toString());
                            MainActivity.edit.setWorkTime(worktime.getText().toString());
                            MainActivity.edit.setWorkdateCalendar();

                            callback.setDatums();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.annuleren), null)
                .create();
    }

    /**
     * Picker callbacks created in onCreateDialog and referenced by the field click listeners.
     */
    DatePickerDialog.OnDateSetListener workdateOnDateSetListener;
    TimePickerDialog.OnTimeSetListener worktimeOnTimeSetListener;
}
