/*
 * Starts a pause when the dialog button is chosen: it records the pause for workorderId through
 * Helper, totals earlier breaks and starts PauseTickRunnable. Unlike the cancelable listener, it
 * neither clears breakHandler nor cancels the dialog.
 */
package com.cyrebex.fragments.flowsteps

import android.content.DialogInterface
import android.view.View
import com.cyrebex.R
import com.cyrebex.data.Helper
import java.util.Calendar

internal class PauseClickListener(private val fragment: TimerStepFragment,
                                  private val workorderId: String) : DialogInterface.OnClickListener {

    /**
     * Earlier break total in ms, which PauseTickRunnable reads on each tick.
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

        // A null list leaves the total unchanged; otherwise each start-end pair adds its length.
        if(savedBreakList != null) {
            savedBreakList.forEach({ (start, end) ->
                val startBreak = start.timeInMillis
                val endBreak = end.timeInMillis

                breakInMillis += (endBreak - startBreak)
            })
        }

        // Only the work ticker on handler is stopped here.
        fragment.handler.removeCallbacksAndMessages(null)
        fragment.breakHandler.post(PauseTickRunnable(calendarNow, this, fragment, 1000))
    }
}
