/*
 * Each tick shows the running pause plus earlier breaks, computed as now minus (calendarNow minus
 * owner.breakInMillis). Example: 30 s into the pause with 600,000 ms of earlier breaks gives
 * 00:10:30. It re-posts itself on breakHandler every delayMillis.
 */
package com.cyrebex.fragments.flowsteps

import java.util.Calendar

internal class PauseCancelableTickRunnable(private val calendarNow: Calendar, private val owner: PauseCancelableClickListener,
                                 private val fragment: TimerStepFragment, private val delayMillis: Int)
    : Runnable {

    override fun run() {
        val elapsedTimeNow = System.currentTimeMillis()
        val elapsedTimeNowMinusBreak = elapsedTimeNow - (calendarNow.timeInMillis - owner.breakInMillis)

        val seconds = elapsedTimeNowMinusBreak / 1000 % 60
        val minutes = elapsedTimeNowMinusBreak / 60000 % 60
        val hours = elapsedTimeNowMinusBreak / 3600000 % 24

        fragment.timerProgressText?.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)

        fragment.breakHandler.postDelayed(this, delayMillis.toLong())
    }
}
