/*
 * Shows the time since the break start held in startBreak, with earlier break time added, and
 * re-posts itself on fragment.breakHandler. Both values sit in shared Ref holders, so a change
 * made by the caller shows on the next tick.
 */
package com.cyrebex.fragments.flowsteps

import kotlin.jvm.internal.Ref

internal class BreakReinitRunnable(private val startBreak: Ref.ObjectRef<Long>, private val breakInMillis: Ref.LongRef,
                                            private val fragment: TimerStepFragment, private val delayMillis: Int) : Runnable {

    override fun run() {
        // When startBreak holds null nothing is re-posted, so the loop stops.
        if (startBreak.element?.toLong() != null) {
            val elapsedTimeNow = System.currentTimeMillis()
            val elapsedTimeNowMinusBreak = elapsedTimeNow - (startBreak.element.toLong() - breakInMillis.element)

            // Calculate seconds, minutes, hours
            val seconds = elapsedTimeNowMinusBreak / 1000 % 60
            val minutes = elapsedTimeNowMinusBreak / 60000 % 60
            val hours = elapsedTimeNowMinusBreak / 3600000 % 24

            fragment.timerProgressText?.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)

            fragment.breakHandler.postDelayed(this, delayMillis.toLong())
        }
    }
}
