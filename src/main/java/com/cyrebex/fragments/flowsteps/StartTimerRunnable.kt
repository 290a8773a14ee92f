/*
 * Shows the time since startCalendar in the given TextView as HH:MM:SS and re-posts itself on
 * fragment.handler every delayMillis.
 */
package com.cyrebex.fragments.flowsteps

import android.widget.TextView
import java.util.Calendar

internal class StartTimerRunnable(private val startCalendar: Calendar, private val textView: TextView?,
                                  private val fragment: TimerStepFragment, private val delayMillis: Int) :
    Runnable {

    override fun run() {
        val elapsedTimeNow = System.currentTimeMillis()
        val elapsedMillis = elapsedTimeNow - startCalendar.timeInMillis

        val seconds = elapsedMillis / 1000 % 60
        val minutes = elapsedMillis / 60000 % 60
        val hours = elapsedMillis / 3600000 % 24

        // textView must be non-null when this runs; otherwise the !! throws a
        // NullPointerException.
        textView!!.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)

        fragment.handler.postDelayed(this, delayMillis.toLong())
    }
}
