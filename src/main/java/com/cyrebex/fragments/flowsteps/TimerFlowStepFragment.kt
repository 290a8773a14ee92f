/*
 * Shows a workflow-step timer on a progress bar, and a tap on the bar either starts or stops it,
 * depending on the fragment arguments. Starting stores the current time through Helper, chooses
 * the working or travel timer for the edited worksheet, and switches the bar to its running
 * drawable. It then posts a repeating once-per-second Runnable that writes the elapsed time and
 * shows a notification. Stopping reads the stored start, rounds it together with the stop time,
 * clears the stored value, restores the stopped look and opens an hours overview dialog with both
 * times.
 */
package com.cyrebex.fragments.flowsteps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.data.Helper
import com.cyrebex.data.TimerController
import com.cyrebex.extensions.setSafeOnClickListener
import com.cyrebex.fragments.flowsteps.dialogs.HoursOverviewDialog
import java.util.Calendar

class TimerFlowStepFragment : BaseWorkflowFragment() {
    /**
     * param1 gates taps: it must contain "START" for the start branch or "STOP" for the stop
     * branch. param2 equal to "WORKING" selects the working timer, and any other value selects
     * travel.
     */
    private var param1: String = ""
    private var param2: String = ""
    private var param3: String = ""
    /**
     * Bound to the main looper so the ticking Runnable can update views directly.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_step_timer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments the params stay empty, so neither START nor STOP matches and taps do
        // nothing.
        arguments?.let {
            param1 = it.getString("param1", "")
            param2 = it.getString("param2", "")
            param3 = it.getString("param3", "")
        }
        setupTimer()

        requireView().findViewById<ProgressBar>(R.id.timerProgressBar)
            .setSafeOnClickListener { onTimerClick(it) }

        // The new drawable gets the old drawable's bounds so the bar keeps its size. The view
        // always opens showing the stopped drawable, even when a start time is already stored.
        val bounds =
            requireView().findViewById<ProgressBar>(R.id.timerProgressBar).indeterminateDrawable.bounds
        val drawable =
            ResourcesCompat.getDrawable(requireActivity().resources, R.drawable.timer_stopped, null)
        drawable!!.bounds = bounds
        requireView().findViewById<ProgressBar>(R.id.timerProgressBar).indeterminateDrawable =
            drawable
        requireView().findViewById<ProgressBar>(R.id.timerProgressBar).requestLayout()
    }

    private fun setupTimer() {
        TimerController.setup(this)
    }

    private fun onTimerClick(v: View) {
        // A null stored start time is what marks the timer as not running.
        if (Helper.getTimer(context) == null) { //Timer not started
            if (param1.contains("START")) {
                val now = Calendar.getInstance()

                Helper.setSelectedTimer(
                    activity,
                    if (param2 == "WORKING") TimerController.TIMER_WORKING else TimerController.TIMER_TRAVEL,
                    MainActivity.edit.worksheet_id
                )
                // The start time is persisted so that a later STOP tap can read it back.
                Helper.setTimer(context, now)
                startTimer(
                    requireActivity(),
                    requireView().findViewById(R.id.timerProgressBar),
                    requireView().findViewById(R.id.timerProgressText),
                    now,
                    false
                )

                TimerController.setWorkStatus("Start")
            }
        } else {
            if (param1.contains("STOP")) {
                val start = Helper.getTimer(context)
                val now = Calendar.getInstance()
                // Both calendars go through the helper's interval rounding before the dialog
                // receives them.
                Helper.roundCalendarsByInterval(
                    context,
                    start!!,
                    now
                )

                // Clearing the stored start makes the next tap take the start branch again.
                Helper.setTimer(v.context, null)
                TimerController.destroy()
                stopTimer(
                    requireActivity(),
                    requireView().findViewById(R.id.timerProgressBar),
                    requireView().findViewById(R.id.timerProgressText)
                )
                val dialog = HoursOverviewDialog()
                // Request code 129 lets this fragment recognise the result coming back from the
                // dialog.
                dialog.setTargetFragment(this, 129)
                fragmentManager?.let { dialog.show(it, "HoursOverviewDialog") }
                dialog.setValues(
                        Helper.getSelectedTimer(v.context, MainActivity.edit.worksheet_id),
                    start,
                    now
                )

                // Forces the dialog transaction to run now instead of waiting for a later pass.
                fragmentManager?.executePendingTransactions()
                TimerController.setWorkStatus("Stop")
            }
        }
    }

    private fun startTimer(
        ctx: FragmentActivity,
        bar: ProgressBar,
        text: TextView,
        start: Calendar,
        alreadyRunning: Boolean
    ) {
        TimerController.destroy()
        val bounds = bar.indeterminateDrawable.bounds
        val drawable = ResourcesCompat.getDrawable(ctx.resources, R.drawable.timer_running, null)
        drawable!!.bounds = bounds
        bar.indeterminateDrawable = drawable

        handler.post(object : java.lang.Runnable {
            override fun run() {
                // For example, 3,725,000 ms gives 5 seconds, 2 minutes and 1 hour, so the label
                // reads "01:02:05". Hours wrap after 24.
                val millis = System.currentTimeMillis() - start.timeInMillis
                val diffSeconds = millis / 1000 % 60
                val diffMinutes = millis / (60 * 1000) % 60
                val diffHours = millis / (60 * 60 * 1000) % 24

                text.text =
                    String.format("%02d:%02d:%02d", diffHours, diffMinutes, diffSeconds)

                // Re-posting itself keeps the label updating about once a second.
                handler.postDelayed(this, 1000)
            }
        })
        try {
            // Notification failures are swallowed so the timer still starts.
            TimerController.makeNotification(ctx, start)
        } catch (ignored: Exception) {
        }
    }

    private fun stopTimer(ctx: FragmentActivity, bar: ProgressBar, text: TextView) {
        val bounds = bar.indeterminateDrawable.bounds
        val drawable = ResourcesCompat.getDrawable(ctx.resources, R.drawable.timer_stopped, null)
        drawable!!.bounds = bounds
        bar.indeterminateDrawable = drawable
        bar.requestLayout()

        // The label goes back to the start prompt instead of the last elapsed time.
        text.text = ctx.getString(R.string.timer_start)
        TimerController.hideNotification(ctx.applicationContext)
    }

    /**
     * This step never blocks the workflow from advancing.
     */
    override fun verifyStep(): Boolean {
        return true
    }
}
