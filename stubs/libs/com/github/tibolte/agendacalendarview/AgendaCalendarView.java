// Stand-in for AgendaCalendarView (com.github.tibolte.agendacalendarview, the app's fork) written from the app's calls.
package com.github.tibolte.agendacalendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.github.tibolte.agendacalendarview.agenda.AgendaAdapter;
import com.github.tibolte.agendacalendarview.agenda.AgendaListView;
import com.github.tibolte.agendacalendarview.agenda.AgendaView;
import com.github.tibolte.agendacalendarview.calendar.CalendarView;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.render.EventRenderer;
import com.github.tibolte.agendacalendarview.utils.ScrollCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A week strip (calendar_view) above a list of the events per day (agenda_view). Taps on events go
 * to the CalendarPickerController; scrolling moves the week strip along.
 */
public class AgendaCalendarView extends LinearLayout {
    private final CalendarView calendarView;
    private final AgendaView agendaView;
    private final List<EventRenderer<?>> renderers = new ArrayList<>();
    private final List<ScrollCallback> scrollCallbacks = new ArrayList<>();
    private CalendarPickerController controller;
    private Locale locale = Locale.getDefault();
    private boolean floatingIndicator = true;
    private Calendar shownDay;

    public AgendaCalendarView(Context context) { this(context, null); }

    public AgendaCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        calendarView = new CalendarView(context);
        agendaView = new AgendaView(context);
        setIdByName(calendarView, "calendar_view");
        setIdByName(agendaView, "agenda_view");
        addView(calendarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(agendaView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        AgendaListView list = agendaView.getAgendaListView();
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (controller != null) controller.onEventClick(CalendarManager.getInstance().getEvents().get(position));
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            if (controller != null) controller.onEventLongClick(CalendarManager.getInstance().getEvents().get(position));
            return true;
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (ScrollCallback callback : new ArrayList<>(scrollCallbacks)) callback.onScrollStateChanged(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                List<CalendarEvent> events = CalendarManager.getInstance().getEvents();
                if (first < 0 || first >= events.size()) return;
                Calendar day = events.get(first).getInstanceDay();
                if (shownDay != null && CalendarManager.sameDay(day, shownDay)) return;
                shownDay = day;
                calendarView.showDay(day, locale);
                if (controller != null) controller.onScrollToDate(day);
            }
        });
        calendarView.setOnDayClick(day -> {
            Calendar selected = Calendar.getInstance();
            selected.setTime(day.getDate());
            agendaView.getAgendaListView().scrollToCurrentDate(selected);
            if (controller != null) controller.onDaySelected(day);
        });
    }

    private void setIdByName(android.view.View view, String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        if (id != 0) view.setId(id);
    }

    /** Shows the events from minDate to maxDate; renderers and scroll callbacks are added afresh after this. */
    public void init(List<CalendarEvent> eventList, Calendar minDate, Calendar maxDate, Locale locale,
                     CalendarPickerController controller) {
        this.locale = locale;
        this.controller = controller;
        renderers.clear();
        scrollCallbacks.clear();
        CalendarManager.getInstance().build(eventList, minDate, maxDate, locale);
        shownDay = null;
        calendarView.showDay(Calendar.getInstance(), locale);
        resetAdapter();
    }

    private void resetAdapter() {
        AgendaListView list = agendaView.getAgendaListView();
        int first = list.getFirstVisiblePosition();
        list.setAdapter(new AgendaAdapter(CalendarManager.getInstance().getEvents(), renderers, locale));
        if (first > 0 && first < list.getCount()) list.setSelection(first);
    }

    /** Events whose class the renderer handles are drawn by it; a later renderer for the same class replaces it. */
    public void addEventRenderer(EventRenderer<?> renderer) {
        for (int i = 0; i < renderers.size(); i++) {
            if (renderers.get(i).getRenderType() == renderer.getRenderType()) {
                renderers.set(i, renderer);
                resetAdapter();
                return;
            }
        }
        renderers.add(renderer);
        resetAdapter();
    }

    public void addScrollCallback(ScrollCallback callback) { scrollCallbacks.add(callback); }

    public void enableCalenderView(boolean enable) { calendarView.setVisibility(enable ? VISIBLE : GONE); }

    /** The floating day indicator is not drawn by this stand-in; the flag is kept. */
    public void enableFloatingIndicator(boolean enable) { floatingIndicator = enable; }

    /** Long-pressing a row starts selecting rows; the listener hears each change. */
    public void setMultiChoiceModeListener(AbsListView.MultiChoiceModeListener listener) {
        AgendaListView list = agendaView.getAgendaListView();
        list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setMultiChoiceModeListener(listener);
    }
}
