// Stand-in for ExpandableLayout (net.cachapa.expandablelayout), written from the app's calls.
// A vertical FrameLayout whose height animates between 0 (collapsed, the default) and its content height.
package net.cachapa.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {
    public interface State {
        int COLLAPSED = 0;
        int COLLAPSING = 1;
        int EXPANDING = 2;
        int EXPANDED = 3;
    }

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private static final int DURATION = 300;
    private float expansion;
    private int state = State.COLLAPSED;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) { this(context, null); }

    /**
     * No layout attributes are read, so the view always starts collapsed and always animates for
     * 300 ms; the library reads el_expanded and el_duration from them.
     */
    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    public boolean isExpanded() { return state == State.EXPANDING || state == State.EXPANDED; }

    public void expand() { setExpanded(true); }

    public void collapse() { setExpanded(false); }

    public void setExpanded(boolean expand) {
        if (expand == isExpanded()) return;
        if (animator != null) animator.cancel();
        if (!isLaidOut()) { setExpansion(expand ? 1f : 0f); return; }
        final float target = expand ? 1f : 0f;
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setDuration(DURATION);
        animator.addUpdateListener(a -> setExpansion((float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;
            @Override public void onAnimationStart(Animator a) { state = target == 0f ? State.COLLAPSING : State.EXPANDING; }
            @Override public void onAnimationCancel(Animator a) { canceled = true; }
            @Override public void onAnimationEnd(Animator a) { if (!canceled) setExpansion(target); }
        });
        state = expand ? State.EXPANDING : State.COLLAPSING;
        animator.start();
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) { this.listener = listener; }

    private void setExpansion(float value) {
        if (value == 0f) state = State.COLLAPSED;
        else if (value == 1f) state = State.EXPANDED;
        else if (value > expansion) state = State.EXPANDING;
        else if (value < expansion) state = State.COLLAPSING;
        expansion = value;
        setVisibility(state == State.COLLAPSED ? View.GONE : View.VISIBLE);
        requestLayout();
        if (listener != null) listener.onExpansionUpdate(value, state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        setMeasuredDimension(getMeasuredWidth(), Math.round(height * expansion));
    }
}
