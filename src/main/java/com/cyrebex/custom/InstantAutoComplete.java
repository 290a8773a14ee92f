/*
 * Adds an auto-complete text field whose suggestion drop-down opens when the field gains focus or
 * is touched, not when typing passes a character threshold. Because enoughToFilter always returns
 * false, typing alone never triggers the suggestion filter. The view is its own listener for
 * focus, touch and text changes. It also clears any error shown on it once the text becomes
 * non-empty.
 */
package com.cyrebex.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.res.ResourcesCompat;

import com.cyrebex.R;

public class InstantAutoComplete extends AppCompatAutoCompleteTextView implements View.OnFocusChangeListener, View.OnTouchListener, TextWatcher {

    /**
     * The threshold is only stored and returned by getThreshold. enoughToFilter ignores it.
     */
    private int myThreshold;

    public InstantAutoComplete(Context context) {
        super(context);
        this.setFocusableInTouchMode(true);
        this.setFocusable(true);
        this.setClickable(true);
        // Every constructor registers the view as its own focus, touch and text listener, so the
        // behaviour is the same however the view is built.
        this.setOnFocusChangeListener(this);
        this.setOnTouchListener(this);

        Drawable xD = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_navigation_cancel, null);
        xD.setBounds(0, 0, xD.getIntrinsicWidth(), xD.getIntrinsicHeight());
        this.addTextChangedListener(this);

    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setFocusableInTouchMode(true);
        this.setFocusable(true);
        this.setClickable(true);
        this.setOnFocusChangeListener(this);
        this.setOnTouchListener(this);

        Drawable xD = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_navigation_cancel, null);
        xD.setBounds(0, 0, xD.getIntrinsicWidth(), xD.getIntrinsicHeight());
        this.addTextChangedListener(this);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        this.setFocusableInTouchMode(true);
        this.setFocusable(true);
        this.setClickable(true);
        this.setOnFocusChangeListener(this);
        this.setOnTouchListener(this);

        Drawable xD = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_navigation_cancel, null);
        xD.setBounds(0, 0, xD.getIntrinsicWidth(), xD.getIntrinsicHeight());
        this.addTextChangedListener(this);
    }

    @Override
    public boolean enoughToFilter() {
        // Returning false means the widget never decides by itself that the typed text is long
        // enough to filter. The drop-down appears only through the explicit showDropDown calls
        // below.
        return false;
    }

    @Override
    public int getThreshold () {
        return myThreshold;
    }

    @Override
    public void setThreshold (int threshold) {
        // Negative thresholds are clamped, so setThreshold(-3) stores 0.
        if (threshold < 0) {
            threshold = 0;
        }
        myThreshold = threshold;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Any exception from showDropDown is swallowed here, so gaining focus never fails
            // because of it.
            try {
                showDropDown();
            } catch (Exception e) {
                //ignore
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger lifting up opens the list, so a single tap opens it once rather than on
        // every move event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The click is reported through performClick, so accessibility services see the touch
            // as a click.
            v.performClick();
            int width = -1;
            try {
                width = ((InstantAutoComplete) v).getCompoundDrawables()[2].getBounds().width();
            } catch (Exception e) {
                //ignore
            }
            int startX = (int) event.getX();
            int endX = v.getRight();

            showDropDown();
        }
        // Returning false lets the normal touch handling (focus and cursor placement) go on after
        // the drop-down is shown.
        return false;
    }

    @Override
    public boolean performClick () {
        return super.performClick();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The error is cleared as soon as any text is present. Emptying the field does not bring
        // the error back.
        if (s.toString().length() > 0) {
            this.setError(null);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* ignore! */ }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { /* ignore! */ }
}
