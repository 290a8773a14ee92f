/*
 * Starts a pause when the dialog button is chosen. It marks the status as paused, records the
 * pause start for workorderId through Helper and sums earlier breaks. It then swaps the work
 * ticker for a pause ticker on breakHandler and cancels the dialog.
 */
package com.cyrebex.fragments.flowsteps

import android.content.DialogInterface
import android.view.View
import com.cyrebex.R
import com.cyrebex.data.Helper
import java.util.Calendar

internal class PauseCancelableClickListener(private val fragment: TimerStepFragment,
                                                   private val workorderId: String) : DialogInterface.OnClickListener {

    /**
     * Total of earlier breaks in ms; PauseCancelableTickRunnable reads it through owner on each
     * tick.
     */
    var breakInMillis = 0L

    override fun onClick(dialog: DialogInterface, which: Int) {
        val calendarNow = Calendar.getInstance()

        fragment.timerStatusText?.text = fragment.getString(R.string.pauze)
        fragment.timerStatusText?.visibility = View.VISIBLE

        Helper.setBreakTimer(fragment.activity, calendarNow, workorderId)
        Helper.setBreakTimerActive(fragment.activity, workorderId)

        val savedBreakList = if(Helper.getBreakList(fragment.activity, workorderId) != null)
            Helper.getBreakList(fragment.activity, workorderId) else null

        if(savedBreakList != null) {
            // Each saved pair is a break start and end, and their differences add up: breaks of 5
            // and 10 minutes give 900,000.
            savedBreakList.forEach { (start, end) ->
                val startBreak = start.timeInMillis
                val endBreak = end.timeInMillis

                breakInMillis += (endBreak - startBreak)
            }
        }

        // Stops the work ticker on handler and any ticker already on breakHandler, so only one
        // loop writes timerProgressText.
        fragment.handler.removeCallbacksAndMessages(null)
        if(fragment.breakHandler != null) {
            fragment.breakHandler.removeCallbacksAndMessages(null)
        }
        fragment.breakHandler.post(PauseCancelableTickRunnable(calendarNow, this, fragment, 1000))

        dialog.cancel()
    }
}
