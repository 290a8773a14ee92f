// Stand-in for AgendaCalendarView (com.github.tibolte.agendacalendarview, the app's fork) written from the app's calls.
package com.github.tibolte.agendacalendarview.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.tibolte.agendacalendarview.models.DayItem;
import com.github.tibolte.agendacalendarview.models.IDayItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** A row of day names above the week of the selected day; tapping a day selects it. */
public class CalendarView extends LinearLayout {
    /**
     * This stub shows one row of seven days for the selected week, while the library's calendar is
     * a scrollable list of weeks covering the whole date range.
     */
    public interface OnDayClick {
        void onDayClick(IDayItem day);
    }

    private final LinearLayout dayNames, week;
    private OnDayClick onDayClick;

    public CalendarView(Context context) { this(context, null); }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        dayNames = row(context, "cal_day_names");
        week = row(context, "list_week");
    }

    private LinearLayout row(Context context, String idName) {
        LinearLayout row = new LinearLayout(context);
        int id = getResources().getIdentifier(idName, "id", context.getPackageName());
        if (id != 0) row.setId(id);
        for (int i = 0; i < 7; i++) {
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, 8, 0, 8);
            row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    public void setOnDayClick(OnDayClick onDayClick) { this.onDayClick = onDayClick; }

    /** Shows the week around the given day, with that day marked. */
    public void showDay(Calendar selected, Locale locale) {
        SimpleDateFormat names = new SimpleDateFormat("EEE", locale);
        Calendar day = (Calendar) selected.clone();
        int firstDay = Calendar.getInstance(locale).getFirstDayOfWeek();
        while (day.get(Calendar.DAY_OF_WEEK) != firstDay) day.add(Calendar.DAY_OF_MONTH, -1);
        for (int i = 0; i < 7; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            ((TextView) dayNames.getChildAt(i)).setText(names.format(day.getTime()));
            TextView cell = (TextView) week.getChildAt(i);
            DayItem item = new DayItem().buildDayItemFromCal(day);
            boolean isSelected = day.get(Calendar.DAY_OF_YEAR) == selected.get(Calendar.DAY_OF_YEAR);
            cell.setText(String.valueOf(item.getValue()));
            cell.setTypeface(null, DateUtils.isToday(day.getTimeInMillis()) ? Typeface.BOLD : Typeface.NORMAL);
            cell.setBackgroundColor(isSelected ? 0x33000000 : Color.TRANSPARENT);
            cell.setOnClickListener(v -> { if (onDayClick != null) onDayClick.onDayClick(item); });
        }
    }
}
