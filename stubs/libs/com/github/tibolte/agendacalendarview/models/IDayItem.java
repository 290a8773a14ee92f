// Stand-in for AgendaCalendarView (com.github.tibolte.agendacalendarview, the app's fork) written from the app's calls.
package com.github.tibolte.agendacalendarview.models;

import java.util.Date;

public interface IDayItem {
    Date getDate();

    int getValue();

    boolean isToday();
}
