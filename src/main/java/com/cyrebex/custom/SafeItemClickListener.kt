/*
 * Debounces AdapterView item clicks, passing one on only when defaultInterval milliseconds have
 * passed since the last click passed on.
 */
package com.cyrebex.custom

import android.os.SystemClock
import android.view.View
import android.widget.AdapterView

class SafeItemClickListener(
    private var defaultInterval: Int = 1000,
    private val onSafeCLick: (parent: AdapterView<*>, view: View, position: Int, id: Long) -> Unit
) : AdapterView.OnItemClickListener {
    private var lastTimeClicked: Long = 0
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Uses time since boot, so with 1000 ms, clicks at 5000 and 5600 pass on only the first.
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) return
        lastTimeClicked = SystemClock.elapsedRealtime()
        onSafeCLick(parent, view, position, id)
    }
}
