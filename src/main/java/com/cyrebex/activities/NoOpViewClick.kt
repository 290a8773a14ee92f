/*
 * Click callback for a View that ignores the view and does nothing.
 */
package com.cyrebex.activities

import android.view.View

internal object NoOpViewClick : (View) -> Unit {
    override fun invoke(view: View) {
    }
}
