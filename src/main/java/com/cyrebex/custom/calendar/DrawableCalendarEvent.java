/*
 * Calendar event for the agenda view that carries extra display state on top of the base event: a
 * status label, a status background, a completed flag, a shadow-planned flag and a callback that
 * receives menu actions. The two field constructors only forward their arguments to the base
 * class, so this extra state starts at null, false or 0 and is filled in through the setters.
 * DrawableEventRenderer reads these fields to draw the row and routes menu choices through the
 * callback. copy keeps all of it by going through the copy constructor.
 */
package com.cyrebex.custom.calendar;

import com.github.tibolte.agendacalendarview.models.BaseCalendarEvent;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.cyrebex.fragments.GeschiedenisView;

import java.util.Calendar;

public class DrawableCalendarEvent extends BaseCalendarEvent {
    private String statusText;
    private boolean completed;
    /**
     * Drawable resource id drawn behind the status label. A value of 0 means none, and the
     * renderer then leaves the label's background unchanged.
     */
    private int statusBackground;
    private boolean shadowPlanned;
    /**
     * Receiver of the context-menu actions; while it is null the renderer hides the menu icon.
     */
    private GeschiedenisView callback;

    public DrawableCalendarEvent(String title, String description, String location, int color, Calendar startTime, Calendar endTime, boolean isAllDay, String id, String administration, String isFullday, String isExternal, String isShadowPlanned, String customerName, String customerAddress, String delayed, String isCompleted, String sendBack, String status, String statusBackground) {
        super(title, description, location, color, startTime, endTime, isAllDay, id, administration, isFullday, isExternal, isShadowPlanned, customerName, customerAddress, delayed, isCompleted, sendBack, status, statusBackground);
    }

    /**
     * Same as the other constructor plus isNote; the renderer treats any non-null isNote as a note
     * row.
     */
    public DrawableCalendarEvent(String title, String description, String location, int color, Calendar startTime, Calendar endTime, boolean isAllDay, String id, String administration, String isFullday, String isExternal, String isShadowPlanned, String customerName, String customerAddress, String delayed, String isCompleted, String sendBack, String status, String statusBackground, String isNote) {
        super(title, description, location, color, startTime, endTime, isAllDay, id, administration, isFullday, isExternal, isShadowPlanned, customerName, customerAddress, delayed, isCompleted, sendBack, status, isNote, statusBackground);
    }

    /**
     * The copy constructor carries over status text, background, callback, shadow flag and
     * completed flag.
     */
    public DrawableCalendarEvent(DrawableCalendarEvent event) {
        super(event);
        statusText = event.getStatusText();
        statusBackground = event.getStatusBackground();
        this.callback = event.getCallback();
        this.shadowPlanned = event.isShadowPlanned();
        this.completed = event.isCompleted();
    }

    public GeschiedenisView getCallback() {
        return callback;
    }

    public void setCallback(GeschiedenisView callback) {
        this.callback = callback;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isShadowPlanned() {
        return shadowPlanned;
    }

    public void setShadowPlanned(boolean shadowPlanned) {
        this.shadowPlanned = shadowPlanned;
    }

    public int getStatusBackground() {
        return statusBackground;
    }

    public void setStatusBackground(int statusBackground) {
        this.statusBackground = statusBackground;
    }

    /**
     * Returning the subclass through the copy constructor means a copied event keeps the added
     * fields instead of becoming a plain base event.
     */
    @Override public CalendarEvent copy() {
        return new DrawableCalendarEvent(this);
    }
}
