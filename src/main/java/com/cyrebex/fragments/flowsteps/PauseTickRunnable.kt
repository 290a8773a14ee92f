/*
 * Shows total break time, the running pause plus owner.breakInMillis, in timerProgressText. For
 * example, 90 s into a pause after 120,000 ms of earlier breaks gives 00:03:30. It re-posts itself
 * on breakHandler every delayMillis.
 */
package com.cyrebex.fragments.flowsteps

import java.util.Calendar

internal class PauseTickRunnable(private val calendarNow: Calendar, private val owner: PauseClickListener,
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
