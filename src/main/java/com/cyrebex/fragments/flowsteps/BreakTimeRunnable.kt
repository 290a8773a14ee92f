/*
 * Shows working time, which is the span since startCal minus the break total in breakInMillis, and
 * ticks on fragment.handler every delayMillis.
 */
package com.cyrebex.fragments.flowsteps

import kotlin.jvm.internal.Ref

internal class BreakTimeRunnable(private val fragment: TimerStepFragment,
                                 private val delayMillis: Int, private val breakInMillis: Ref.LongRef)
    : Runnable {

    override fun run() {
        val elapsedTimeNow = System.currentTimeMillis()
        val startCalendar = fragment.startCal
        // Example: a start two hours ago with 1,800,000 ms of breaks gives 01:30:00. With no
        // startCal the start equals now, so it shows 00:00:00.
        val startTime = if(startCalendar != null) startCalendar.getTimeInMillis() + breakInMillis.element
        else elapsedTimeNow

        val elapsedTimeNowMinusBreak = elapsedTimeNow - (startTime)

        // Calculate seconds, minutes, hours
        val seconds = elapsedTimeNowMinusBreak / 1000 % 60
        val minutes = elapsedTimeNowMinusBreak / 60000 % 60
        val hours = elapsedTimeNowMinusBreak / 3600000 % 24

        fragment.timerProgressText?.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        fragment.handler.postDelayed(this, delayMillis.toLong())
    }
}
