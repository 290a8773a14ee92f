// Stand-in for HorizontalCalendar (devs.mulham.horizontalcalendar) written from the app's calls.
package devs.mulham.horizontalcalendar.utils;

import java.util.Calendar;

/** Gives the small text shown under a date. */
public interface DateDescriptionPredicate {
    String description(Calendar date);
}
