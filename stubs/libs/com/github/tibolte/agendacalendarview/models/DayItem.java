// Stand-in for AgendaCalendarView (com.github.tibolte.agendacalendarview, the app's fork) written from the app's calls.
package com.github.tibolte.agendacalendarview.models;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

/** One calendar day. */
public class DayItem implements IDayItem {
    private Date date;
    private int value;
    private boolean today;

    public DayItem() {}

    /** Fills this item from the day of the given calendar and returns it. */
    public DayItem buildDayItemFromCal(Calendar calendar) {
        date = calendar.getTime();
        value = calendar.get(Calendar.DAY_OF_MONTH);
        today = DateUtils.isToday(calendar.getTimeInMillis());
        return this;
    }

    @Override
    public Date getDate() { return date; }

    @Override
    public int getValue() { return value; }

    @Override
    public boolean isToday() { return today; }
}
