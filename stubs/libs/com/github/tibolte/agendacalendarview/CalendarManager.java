// Stand-in for AgendaCalendarView (com.github.tibolte.agendacalendarview, the app's fork) written from the app's calls.
package com.github.tibolte.agendacalendarview;

import com.github.tibolte.agendacalendarview.models.BaseCalendarEvent;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.DayItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Holds the agenda's rows: for every day of the shown weeks a copy of each event on that day, or
 * one empty "No events" entry. The list position of a row is its index in getEvents().
 */
public class CalendarManager {
    private static CalendarManager instance;
    /**
     * Only the agenda rows are kept here; the library's manager also keeps the lists of weeks and
     * days that its calendar draws.
     */
    private final List<CalendarEvent> events = new ArrayList<>();

    public static CalendarManager getInstance() {
        if (instance == null) instance = new CalendarManager();
        return instance;
    }

    public List<CalendarEvent> getEvents() { return events; }

    static Calendar startOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Rebuilds the rows for the whole weeks from minDate to maxDate. */
    void build(List<CalendarEvent> source, Calendar minDate, Calendar maxDate, Locale locale) {
        events.clear();
        Calendar day = startOfDay(minDate);
        int firstDay = Calendar.getInstance(locale).getFirstDayOfWeek();
        while (day.get(Calendar.DAY_OF_WEEK) != firstDay) day.add(Calendar.DAY_OF_MONTH, -1);
        Calendar last = startOfDay(maxDate);
        while (last.get(Calendar.DAY_OF_WEEK) != firstDay) last.add(Calendar.DAY_OF_MONTH, 1);
        List<CalendarEvent> sorted = new ArrayList<>(source);
        Collections.sort(sorted, (a, b) -> a.getStartTime().compareTo(b.getStartTime()));
        for (; day.before(last); day.add(Calendar.DAY_OF_MONTH, 1)) {
            DayItem dayItem = new DayItem().buildDayItemFromCal(day);
            boolean any = false;
            for (CalendarEvent event : sorted) {
                Calendar start = startOfDay(event.getStartTime());
                Calendar end = startOfDay(event.getEndTime() != null ? event.getEndTime() : event.getStartTime());
                if (day.before(start) || day.after(end)) continue;
                events.add(place(event.copy(), day, dayItem));
                any = true;
            }
            if (!any) {
                Calendar time = (Calendar) day.clone();
                events.add(place(new BaseCalendarEvent("No events", "", "", 0, time, time, true, "", "", "", "", "",
                        "", "", "", "", "", "", ""), day, dayItem));
            }
        }
    }

    private static CalendarEvent place(CalendarEvent event, Calendar day, DayItem dayItem) {
        event.setInstanceDay((Calendar) day.clone());
        event.setDayReference(dayItem);
        return event;
    }
}
