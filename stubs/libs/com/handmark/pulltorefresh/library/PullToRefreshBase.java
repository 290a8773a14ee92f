// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library) written from the app's calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Wraps a scrolling view; pulling it down from its top shows a header and, past a threshold, asks for a refresh. */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final LinearLayout header;
    private final ProgressBar progress;
    private final TextView label;
    private final int threshold, touchSlop;
    private final T refreshableView;
    private OnRefreshListener<T> listener;
    private float startY;
    private boolean dragging, refreshing;

    public PullToRefreshBase(Context context) { this(context, null); }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        threshold = (int) (64 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        label = new TextView(context);
        label.setPadding((int) (8 * density), 0, 0, 0);
        header.addView(progress);
        header.addView(label);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the wrapped view is scrolled to its very top. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() { return refreshableView; }

    public void setOnRefreshListener(OnRefreshListener<T> listener) { this.listener = listener; }

    public boolean isRefreshing() { return refreshing; }

    /** Shows the refreshing header without calling the listener. */
    public void setRefreshing() {
        refreshing = true;
        showHeader(threshold, true, "Loading...");
    }

    /**
     * The header collapses at once here, while the library scrolls it back smoothly when a refresh
     * completes or a pull is let go short of the threshold.
     */
    public void onRefreshComplete() {
        refreshing = false;
        showHeader(0, false, "");
    }

    private void showHeader(int height, boolean busy, String text) {
        header.getLayoutParams().height = height;
        header.requestLayout();
        progress.setVisibility(busy ? VISIBLE : GONE);
        label.setText(text);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && isReadyForPull()
                && ev.getY() - startY > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return super.onTouchEvent(ev);
        int pulled = (int) Math.max(0, (ev.getY() - startY) / 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // These labels are fixed English text here; the library takes them from its own
                // string resources, so they follow the device language.
                showHeader(pulled, false, pulled >= threshold ? "Release to refresh" : "Pull to refresh");
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (pulled >= threshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    setRefreshing();
                    if (listener != null) listener.onRefresh(this);
                } else {
                    onRefreshComplete();
                }
                break;
        }
        return true;
    }
}
