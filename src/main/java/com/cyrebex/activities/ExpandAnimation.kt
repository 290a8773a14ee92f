/*
 * Grows a view's layout height linearly from zero toward a target height, then switches to
 * WRAP_CONTENT on the final frame so the content sets its own size.
 */
package com.cyrebex.activities

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

class ExpandAnimation(private val v: View, private val targetHeight: Int) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        // For example, targetHeight 200 at time 0.25 gives 50.
        v.layoutParams.height = if (interpolatedTime == 1f) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            (targetHeight * interpolatedTime).toInt()
        }
        v.requestLayout()
    }

    override fun willChangeBounds(): Boolean {
        return true
    }
}
