// Stand-in for AgendaCalendarView (com.github.tibolte.agendacalendarview, the app's fork) written from the app's calls.
package com.github.tibolte.agendacalendarview.utils;

/** Hears the agenda list's scroll state (AbsListView.OnScrollListener.SCROLL_STATE_*). */
public interface ScrollCallback {
    void onScrollStateChanged(int scrollState);
}
