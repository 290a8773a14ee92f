// Stand-in for HorizontalCalendar (devs.mulham.horizontalcalendar) written from the app's calls.
package devs.mulham.horizontalcalendar.utils;

import java.util.Calendar;

public abstract class HorizontalCalendarListener {
    public abstract void onDateSelected(Calendar date, int position);
}
