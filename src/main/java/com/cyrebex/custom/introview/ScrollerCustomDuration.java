/*
 * A Scroller that multiplies the duration of every scroll it starts by a factor set after
 * construction.
 */
package com.cyrebex.custom.introview;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration extends Scroller {

    private double mScrollFactor = 1;

    ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    void setScrollDurationFactor(double scrollFactor) {
        mScrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The scaled duration is truncated to an int: a factor of 1.5 turns 250 ms into 375.
        super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
    }
}
