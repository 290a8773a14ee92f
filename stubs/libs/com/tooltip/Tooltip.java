// Stand-in for Tooltip (com.tooltip), written from the app's calls.
package com.tooltip;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {
    private final PopupWindow popup;

    private Tooltip(Builder b) {
        TextView text = new TextView(b.anchor.getContext());
        text.setText(b.text);
        text.setTextColor(b.textColor);
        text.setPadding(b.padding, b.padding, b.padding, b.padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(b.backgroundColor);
        background.setCornerRadius(b.cornerRadius);
        text.setBackground(background);
        popup = new PopupWindow(text, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(true);
        text.setOnClickListener(v -> dismiss());
    }

    public boolean isShowing() { return popup.isShowing(); }

    public void dismiss() { if (popup.isShowing()) popup.dismiss(); }

    public static final class Builder {
        private final View anchor;
        private CharSequence text = "";
        private int backgroundColor = Color.GRAY, textColor = Color.WHITE, padding;
        private float cornerRadius;

        public Builder(View anchor) { this.anchor = anchor; }

        public Builder setText(CharSequence text) { this.text = text; return this; }
        public Builder setBackgroundColor(int color) { backgroundColor = color; return this; }
        public Builder setTextColor(int color) { textColor = color; return this; }
        public Builder setPadding(int padding) { this.padding = padding; return this; }
        public Builder setCornerRadius(float radius) { cornerRadius = radius; return this; }

        public Tooltip build() { return new Tooltip(this); }

        public Tooltip show() {
            Tooltip tooltip = build();
            // Shown here as a plain drop-down under the anchor with no arrow; the library places
            // the tooltip by its gravity and draws an arrow pointing at the anchor.
            tooltip.popup.showAsDropDown(anchor);
            return tooltip;
        }
    }
}
