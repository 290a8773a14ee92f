/*
 * Debounces toolbar menu item clicks with the same elapsed-time gate as the other Safe listeners.
 */
package com.cyrebex.custom

import android.os.SystemClock
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar

class SafeMenuClickListener(
    private var defaultInterval: Int = 1000,
    private val onSafeCLick: (MenuItem) -> Unit
) : Toolbar.OnMenuItemClickListener {
    private var lastTimeClicked: Long = 0
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Suppressed clicks return false, reporting the menu event to Toolbar as not handled.
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) return false
        lastTimeClicked = SystemClock.elapsedRealtime()
        onSafeCLick(item)
        return true
    }
}
