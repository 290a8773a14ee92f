/*
 * Serializable week span that carries its week number and year alongside the start and end dates.
 */
package com.cyrebex.objects

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date

data class TimeSheetDate(val weekNr: Int, val year: Int, val startDate: Date, val endDate: Date) :
    Serializable {
    override fun toString(): String {
        // The pattern uses the default locale, so month abbreviations follow the device language.
        // Week 5 prints as "Week 5 : dd MMM - dd MMM", with two-digit days.
        val simpleDateFormat = SimpleDateFormat("dd MMM")
        return "Week " + weekNr + " : " + simpleDateFormat.format(startDate.time) + " - " + simpleDateFormat.format(endDate.time)
    }
}
