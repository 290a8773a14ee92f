/*
 * Shrinks a view's layout height linearly from its starting height to zero, then sets the view to
 * GONE on the final frame instead of leaving it at zero height.
 */
package com.cyrebex.activities

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

class CollapseAnimation(private val v: View, private val initialHeight: Int) : Animation() {


    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        if (interpolatedTime == 1f) {
            v.visibility = View.GONE
        } else {
            // For example, initialHeight 200 at time 0.25 gives 150.
            v.layoutParams.height =
                initialHeight - (initialHeight * interpolatedTime).toInt()
            v.requestLayout()
        }
    }


    override fun willChangeBounds(): Boolean {
        return true
    }
}
