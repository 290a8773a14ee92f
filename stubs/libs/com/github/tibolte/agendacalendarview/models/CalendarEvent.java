// Stand-in for AgendaCalendarView (com.github.tibolte.agendacalendarview, the app's fork) written from the app's calls.
package com.github.tibolte.agendacalendarview.models;

import java.util.Calendar;

/** An entry in the agenda; instanceDay and dayReference tell which listed day a copy stands on. */
public interface CalendarEvent {
    long getId();

    void setId(long id);

    String getTitle();

    String getDescription();

    String getLocation();

    int getColor();

    void setColor(int color);

    Calendar getStartTime();

    Calendar getEndTime();

    boolean isAllDay();

    Calendar getInstanceDay();

    void setInstanceDay(Calendar instanceDay);

    IDayItem getDayReference();

    void setDayReference(IDayItem dayReference);

    String getShadowPlanned();

    String getAdministration();

    String getWorksheetId();

    String getIsNote();

    CalendarEvent copy();
}
