// Stand-in for AgendaCalendarView (com.github.tibolte.agendacalendarview, the app's fork) written from the app's calls.
package com.github.tibolte.agendacalendarview.agenda;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.render.EventRenderer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/** Rows are the events, each drawn by the first renderer for its class; headers are the days. */
public class AgendaAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private final List<CalendarEvent> events;
    private final List<EventRenderer<?>> renderers;
    private final SimpleDateFormat headerFormat;

    public AgendaAdapter(List<CalendarEvent> events, List<EventRenderer<?>> renderers, Locale locale) {
        this.events = events;
        this.renderers = renderers;
        headerFormat = new SimpleDateFormat("EEEE d MMMM yyyy", locale);
    }

    @Override public int getCount() { return events.size(); }

    @Override public CalendarEvent getItem(int position) { return events.get(position); }

    @Override public long getItemId(int position) { return position; }

    @Override public int getViewTypeCount() { return renderers.size() + 1; }

    @Override
    public int getItemViewType(int position) {
        for (int i = 0; i < renderers.size(); i++)
            if (renderers.get(i).getRenderType().isInstance(events.get(position))) return i;
        return renderers.size();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarEvent event = events.get(position);
        int type = getItemViewType(position);
        // Events that no added renderer handles, such as the "No events" entries, are drawn here
        // as plain grey text, whereas the library draws them with its default event renderer's
        // layout.
        if (type == renderers.size()) {
            TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            int pad = (int) (16 * parent.getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            text.setTextColor(Color.GRAY);
            text.setText(event.getTitle());
            return text;
        }
        EventRenderer renderer = renderers.get(type);
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(renderer.getEventLayout(), parent, false);
        renderer.render(view, event);
        return view;
    }

    /**
     * Each day header is a single line of text in this stub, unlike the library, which inflates
     * its own header layout for it.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
        header.setPadding(pad * 2, pad, pad * 2, pad);
        header.setBackgroundColor(0xFFEEEEEE);
        Calendar day = events.get(position).getInstanceDay();
        boolean today = DateUtils.isToday(day.getTimeInMillis());
        header.setTypeface(null, today ? Typeface.BOLD : Typeface.NORMAL);
        header.setTextColor(today ? 0xFF1976D2 : Color.DKGRAY);
        header.setText(headerFormat.format(day.getTime()));
        return header;
    }

    @Override
    public long getHeaderId(int position) {
        Calendar day = events.get(position).getInstanceDay();
        return day.get(Calendar.YEAR) * 1000L + day.get(Calendar.DAY_OF_YEAR);
    }
}
