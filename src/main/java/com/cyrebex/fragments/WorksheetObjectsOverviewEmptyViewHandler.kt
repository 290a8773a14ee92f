package com.cyrebex.fragments

import android.view.View

/**
 * Listener that leaves the given view untouched, usable wherever a (View) -> Unit callback is
 * required.
 */
internal object WorksheetObjectsOverviewEmptyViewHandler : (View) -> Unit {
    override fun invoke(view: View) {
        // Nothing to do with this view
    }
}
