/*
 * Each run shows the time since the fragment's startCal as HH:MM:SS in timerProgressText. It then
 * re-posts itself on fragment.handler after delayMillis, so once posted it keeps ticking until
 * callbacks on that handler are removed.
 */
package com.cyrebex.fragments.flowsteps

internal class BreakElapsedRunnable(private val fragment: TimerStepFragment,
                                    private val breakSeconds: Long, private val delayMillis: Int)
    : Runnable {

    override fun run() {
        val elapsedTimeNow = System.currentTimeMillis()
        val startCalendar = fragment.startCal
        // Without startCal the start is placed breakSeconds seconds before now, so the
        // difference is breakSeconds.
        val startTime = if(startCalendar != null) startCalendar.getTimeInMillis() else System.currentTimeMillis() - breakSeconds * 1000
        val elapsedMillis = elapsedTimeNow - (startTime)

        // Example: 3,725,000 ms gives 1 h, 2 min and 5 s; hours wrap at 24, so 25 hours shows as
        // 01:00:00.
        val seconds = elapsedMillis / 1000 % 60
        val minutes = elapsedMillis / 60000 % 60
        val hours = elapsedMillis / 3600000 % 24

        fragment.timerProgressText?.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds))
        fragment.handler.postDelayed(this, delayMillis.toLong())
    }
}
