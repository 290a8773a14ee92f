// Stand-in for AgendaCalendarView (com.github.tibolte.agendacalendarview, the app's fork) written from the app's calls.
package com.github.tibolte.agendacalendarview.agenda;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Holds the agenda list. */
public class AgendaView extends FrameLayout {
    private final AgendaListView agendaListView;

    public AgendaView(Context context) { this(context, null); }

    public AgendaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        agendaListView = new AgendaListView(context);
        addView(agendaListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public AgendaListView getAgendaListView() { return agendaListView; }
}
