// Stand-in for AgendaCalendarView (com.github.tibolte.agendacalendarview, the app's fork) written from the app's calls.
package com.github.tibolte.agendacalendarview.models;

import java.util.Calendar;

/**
 * The fork's event. Its constructors take the work order's planning fields in the order the app
 * passes them (client, work and shadow dates and times, shadow-planned flag, administration,
 * worksheet id, and for notes an isNote value); only the fields the app reads back are kept.
 */
public class BaseCalendarEvent implements CalendarEvent {
    private long id;
    private int color;
    private final String title, description, location, shadowPlanned, administration, worksheetId, isNote;
    private final Calendar startTime, endTime;
    private final boolean allDay;
    private Calendar instanceDay;
    private IDayItem dayReference;

    public BaseCalendarEvent(String title, String description, String location, int color, Calendar startTime,
                             Calendar endTime, boolean allDay, String clientName, String workDate, String workTime,
                             String workEndDate, String workEndTime, String shadowWorkDate, String shadowWorkEndDate,
                             String shadowWorkTime, String shadowWorkEndTime, String shadowPlanned, String administration,
                             String worksheetId) {
        this(title, description, location, color, startTime, endTime, allDay, clientName, workDate, workTime, workEndDate,
                workEndTime, shadowWorkDate, shadowWorkEndDate, shadowWorkTime, shadowWorkEndTime, shadowPlanned,
                administration, worksheetId, null);
    }

    public BaseCalendarEvent(String title, String description, String location, int color, Calendar startTime,
                             Calendar endTime, boolean allDay, String clientName, String workDate, String workTime,
                             String workEndDate, String workEndTime, String shadowWorkDate, String shadowWorkEndDate,
                             String shadowWorkTime, String shadowWorkEndTime, String shadowPlanned, String administration,
                             String worksheetId, String isNote) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.color = color;
        this.startTime = startTime;
        this.endTime = endTime;
        this.allDay = allDay;
        this.shadowPlanned = shadowPlanned;
        this.administration = administration;
        this.worksheetId = worksheetId;
        this.isNote = isNote;
    }

    public BaseCalendarEvent(BaseCalendarEvent other) {
        id = other.id;
        color = other.color;
        title = other.title;
        description = other.description;
        location = other.location;
        shadowPlanned = other.shadowPlanned;
        administration = other.administration;
        worksheetId = other.worksheetId;
        isNote = other.isNote;
        startTime = other.startTime;
        endTime = other.endTime;
        allDay = other.allDay;
        instanceDay = other.instanceDay;
        dayReference = other.dayReference;
    }

    @Override public long getId() { return id; }

    @Override public void setId(long id) { this.id = id; }

    @Override public String getTitle() { return title; }

    @Override public String getDescription() { return description; }

    @Override public String getLocation() { return location; }

    @Override public int getColor() { return color; }

    @Override public void setColor(int color) { this.color = color; }

    @Override public Calendar getStartTime() { return startTime; }

    @Override public Calendar getEndTime() { return endTime; }

    @Override public boolean isAllDay() { return allDay; }

    @Override public Calendar getInstanceDay() { return instanceDay; }

    @Override public void setInstanceDay(Calendar instanceDay) { this.instanceDay = instanceDay; }

    @Override public IDayItem getDayReference() { return dayReference; }

    @Override public void setDayReference(IDayItem dayReference) { this.dayReference = dayReference; }

    @Override public String getShadowPlanned() { return shadowPlanned; }

    @Override public String getAdministration() { return administration; }

    @Override public String getWorksheetId() { return worksheetId; }

    @Override public String getIsNote() { return isNote; }

    @Override public CalendarEvent copy() { return new BaseCalendarEvent(this); }
}
