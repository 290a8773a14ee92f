// Stand-in for AgendaCalendarView (com.github.tibolte.agendacalendarview, the app's fork) written from the app's calls.
package com.github.tibolte.agendacalendarview;

import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.IDayItem;

import java.util.Calendar;

public interface CalendarPickerController {
    void onDaySelected(IDayItem dayItem);

    void onEventClick(CalendarEvent event);

    void onEventLongClick(CalendarEvent event);

    void onScrollToDate(Calendar calendar);
}
