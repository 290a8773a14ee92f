// Stand-in for RetainedDateTimePickers (com.fastaccess.datetimepicker) written from the app's calls.
package com.fastaccess.datetimepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.fastaccess.datetimepicker.callback.DatePickerCallback;
import com.fastaccess.datetimepicker.callback.TimePickerCallback;

import java.util.Calendar;

/**
 * Shows the platform date picker. The result goes to the parent fragment, or else the activity,
 * whichever implements the callback: DatePickerCallback for a date, or with time enabled a time
 * picker follows and TimePickerCallback gets the time of day and the date with that time.
 */
public class DatePickerFragmentDialog extends DialogFragment {
    public static DatePickerFragmentDialog newInstance() { return newInstance(DateTimeBuilder.newInstance()); }

    public static DatePickerFragmentDialog newInstance(DateTimeBuilder builder) {
        DatePickerFragmentDialog dialog = new DatePickerFragmentDialog();
        dialog.setArguments(new Bundle(builder.args));
        return dialog;
    }

    private Object target() {
        return getParentFragment() != null ? getParentFragment() : getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Calendar calendar = Calendar.getInstance();
        if (args.containsKey("selectedDate")) calendar.setTimeInMillis(args.getLong("selectedDate"));
        int theme = args.getInt("theme", 0);
        Context context = requireContext();
        return new DatePickerDialog(context, theme, (view, year, month, day) -> {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(calendar.getTimeInMillis());
            date.set(year, month, day);
            Object target = target();
            if (!args.getBoolean("withTime")) {
                if (target instanceof DatePickerCallback) ((DatePickerCallback) target).onDateSet(date.getTimeInMillis());
                return;
            }
            new TimePickerDialog(context, theme, (timeView, hour, minute) -> {
                date.set(Calendar.HOUR_OF_DAY, hour);
                date.set(Calendar.MINUTE, minute);
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                long timeOnly = (hour * 60L + minute) * 60_000L;
                if (target instanceof TimePickerCallback) ((TimePickerCallback) target).onTimeSet(timeOnly, date.getTimeInMillis());
            }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), args.getBoolean("is24Hours")).show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }
}
