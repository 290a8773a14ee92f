// Stand-in for HorizontalCalendar (devs.mulham.horizontalcalendar) written from the app's calls.
package devs.mulham.horizontalcalendar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/** The horizontal list the dates are shown in; a layout may declare it, or any ViewGroup to hold one. */
public class HorizontalCalendarView extends RecyclerView {
    public HorizontalCalendarView(Context context) { super(context); }

    public HorizontalCalendarView(Context context, AttributeSet attrs) { super(context, attrs); }
}
