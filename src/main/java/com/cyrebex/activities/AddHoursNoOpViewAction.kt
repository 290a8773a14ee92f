/*
 * View callback that does nothing, for places that require a click action.
 */
package com.cyrebex.activities

import android.view.View

object AddHoursNoOpViewAction : (View) -> Unit {
    override fun invoke(_view: View) {
    }
}
