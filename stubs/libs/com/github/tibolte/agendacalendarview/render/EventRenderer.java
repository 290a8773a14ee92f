// Stand-in for AgendaCalendarView (com.github.tibolte.agendacalendarview, the app's fork) written from the app's calls.
package com.github.tibolte.agendacalendarview.render;

import android.view.View;

import com.github.tibolte.agendacalendarview.models.CalendarEvent;

import java.lang.reflect.ParameterizedType;

/** Draws one kind of event into the layout it names. */
public abstract class EventRenderer<T extends CalendarEvent> {
    public abstract void render(View view, T event);

    public abstract int getEventLayout();

    @SuppressWarnings("unchecked")
    public Class<T> getRenderType() {
        return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
