/*
 * A function object that matches any CalendarEvent whose worksheetId equals the worksheetId of the
 * captured shadow event.
 */
package com.cyrebex.fragments

import com.github.tibolte.agendacalendarview.models.CalendarEvent

internal class SameWorksheetPredicate(private val shadowEvent: CalendarEvent) :
    (CalendarEvent) -> Boolean {
    override fun invoke(calendarEvent: CalendarEvent): Boolean {
        return calendarEvent.worksheetId == shadowEvent.worksheetId
    }
}
