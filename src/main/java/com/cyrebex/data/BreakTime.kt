/*
 * Holds the start and stop Calendar instants of one break.
 */
package com.cyrebex.data

import java.util.Calendar

data class BreakTime(
    val start: Calendar,
    val stop: Calendar
)
