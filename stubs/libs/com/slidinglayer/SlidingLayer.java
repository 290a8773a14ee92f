// Stand-in for SlidingLayer (com.slidinglayer) written from the app's calls.
package com.slidinglayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/** A FrameLayout that slides in from the right edge when opened and out again when closed. */
public class SlidingLayer extends FrameLayout {
    public interface OnInteractListener {
        void onOpen();

        void onClose();

        void onOpened();

        void onClosed();
    }

    private OnInteractListener listener;
    private boolean opened;
    private Drawable shadow;
    private int shadowWidth, offsetWidth;

    public SlidingLayer(Context context) { this(context, null); }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setOnInteractListener(OnInteractListener listener) { this.listener = listener; }

    public boolean isOpened() { return opened; }

    public void openLayer(boolean smoothAnimation) { move(true, smoothAnimation); }

    public void closeLayer(boolean smoothAnimation) { move(false, smoothAnimation); }

    private float closedX() { return Math.max(0, getWidth() - offsetWidth); }

    /**
     * This stub has no drag handling, so the layer moves only through openLayer and closeLayer;
     * the library also lets the user swipe it open or shut.
     */
    private void move(final boolean open, boolean smooth) {
        if (open == opened) return;
        opened = open;
        if (listener != null) { if (open) listener.onOpen(); else listener.onClose(); }
        animate().cancel();
        float target = open ? 0 : closedX();
        if (!smooth || getWidth() == 0) {
            setTranslationX(target);
            done(open);
            return;
        }
        animate().translationX(target).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animate().setListener(null);
                done(open);
            }
        });
    }

    private void done(boolean open) {
        if (listener != null) { if (open) listener.onOpened(); else listener.onClosed(); }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!opened) setTranslationX(closedX());
    }

    public void setShadowDrawable(int resId) { setShadowDrawable(ContextCompat.getDrawable(getContext(), resId)); }

    public void setShadowDrawable(Drawable drawable) {
        shadow = drawable;
        invalidate();
    }

    public void setShadowWidth(int width) {
        shadowWidth = width;
        invalidate();
    }

    public void setShadowWidthRes(int resId) { setShadowWidth(getResources().getDimensionPixelSize(resId)); }

    /** How much of the closed layer stays visible at the edge. */
    public void setOffsetWidth(int width) {
        offsetWidth = width;
        if (!opened) setTranslationX(closedX());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadow != null && shadowWidth > 0) {
            shadow.setBounds(0, 0, shadowWidth, getHeight());
            shadow.draw(canvas);
        }
    }
}
