// Stand-in for AgendaCalendarView (com.github.tibolte.agendacalendarview, the app's fork) written from the app's calls.
package com.github.tibolte.agendacalendarview.agenda;

import android.content.Context;
import android.util.AttributeSet;

import com.github.tibolte.agendacalendarview.CalendarManager;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;

import java.util.Calendar;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The agenda's list of events with a sticky header per day. */
public class AgendaListView extends StickyListHeadersListView {
    public AgendaListView(Context context) { super(context); }

    public AgendaListView(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Shows the first row of the given day at the top. */
    public void scrollToCurrentDate(Calendar today) {
        if (today == null) return;
        List<CalendarEvent> events = CalendarManager.getInstance().getEvents();
        for (int i = 0; i < events.size(); i++) {
            Calendar day = events.get(i).getInstanceDay();
            if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                setSelection(i);
                return;
            }
        }
    }
}
