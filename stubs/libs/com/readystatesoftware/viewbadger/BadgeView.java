// Stand-in for ViewBadger (com.readystatesoftware.viewbadger), written from the app's calls.
// Wraps the target in a FrameLayout and draws a small count badge over its top-right corner.
package com.readystatesoftware.viewbadger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class BadgeView extends TextView {
    private boolean isShown;

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        int padH = (int) (5 * density), padV = (int) (1 * density);
        setPadding(padH, padV, padH, padV);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#CCFF0000"));
        background.setCornerRadius(8 * density);
        setBackground(background);
        setVisibility(View.GONE);
        // With a null target the library shows the badge at once; here it stays hidden and is
        // added to no view.
        if (target != null && target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout container = new FrameLayout(context);
            parent.addView(container, index, lp);
            container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            int margin = (int) (5 * density);
            badgeLp.setMargins(margin, margin, margin, margin);
            container.addView(this, badgeLp);
        }
    }

    public void show() {
        isShown = true;
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        isShown = false;
        setVisibility(View.GONE);
    }

    @Override
    public boolean isShown() { return isShown; }
}
