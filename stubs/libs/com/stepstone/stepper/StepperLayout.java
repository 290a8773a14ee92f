// Stand-in for Material Stepper (com.stepstone.stepper) written from the app's calls.
package com.stepstone.stepper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

/** Shows one step fragment at a time above a bar with Back, the step title and Next/Complete. */
public class StepperLayout extends LinearLayout {
    public interface StepperListener {
        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        void onReturn();
    }

    /** Fixed, so step fragments find their container again after the view is rebuilt. */
    private static final int CONTAINER_ID = 0x00FE5701;

    private final TextView titleView;
    private final Button backButton, nextButton;
    private AbstractFragmentStepAdapter adapter;
    private StepperListener listener;
    private int current;

    public StepperLayout(Context context) { this(context, null); }

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        FrameLayout container = new FrameLayout(context);
        container.setId(CONTAINER_ID);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int barId = getResources().getIdentifier("ms_bottomNavigation", "id", context.getPackageName());
        if (barId != 0) bar.setId(barId);
        backButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        backButton.setText("Back");
        nextButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        bar.addView(backButton);
        bar.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(nextButton);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        backButton.setOnClickListener(v -> {
            if (current > 0) select(current - 1, true);
            else if (listener != null) listener.onReturn();
        });
        nextButton.setOnClickListener(v -> proceed());
    }

    public void setListener(StepperListener listener) { this.listener = listener; }

    public void setAdapter(AbstractFragmentStepAdapter adapter) {
        this.adapter = adapter;
        current = 0;
        select(0, false);
    }

    public AbstractFragmentStepAdapter getAdapter() { return adapter; }

    public int getCurrentStepPosition() { return current; }

    public void setCurrentStepPosition(int position) { select(position, false); }

    /** Goes to the next step if the current one verifies, or completes on the last step. */
    public void proceed() {
        Step step = adapter.findStep(current);
        VerificationError error = step == null ? null : step.verifyStep();
        if (error != null) {
            step.onError(error);
            if (listener != null) listener.onError(error);
        } else if (current < adapter.getCount() - 1) {
            select(current + 1, true);
        } else if (listener != null) {
            listener.onCompleted(nextButton);
        }
    }

    private void select(int position, boolean notify) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) return;
        current = position;
        FragmentManager fm = adapter.fragmentManager;
        FragmentTransaction tx = fm.beginTransaction();
        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment f = fm.findFragmentByTag(AbstractFragmentStepAdapter.tag(i));
            if (f != null && i != position) tx.hide(f);
        }
        Fragment shown = fm.findFragmentByTag(AbstractFragmentStepAdapter.tag(position));
        if (shown != null) tx.show(shown);
        else tx.add(CONTAINER_ID, (Fragment) adapter.createStep(position), AbstractFragmentStepAdapter.tag(position));
        tx.commitAllowingStateLoss();
        StepViewModel model = adapter.getViewModel(position);
        CharSequence title = model.getTitle();
        // The bar shows the title and a position count as plain text; the library shows progress
        // with dots, tabs or a progress bar chosen by its stepper type.
        titleView.setText((title == null ? "" : title + "  ") + (position + 1) + "/" + adapter.getCount());
        nextButton.setText(position == adapter.getCount() - 1 ? "Complete" : "Next");
        nextButton.setVisibility(model.isEndButtonVisible() ? VISIBLE : INVISIBLE);
        if (notify && listener != null) listener.onStepSelected(position);
        // The step hears it is selected once its fragment is attached.
        post(() -> {
            Fragment f = fm.findFragmentByTag(AbstractFragmentStepAdapter.tag(current));
            if (current == position && f instanceof Step && f.isAdded()) ((Step) f).onSelected();
        });
    }
}
