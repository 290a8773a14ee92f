// Stand-in for Material Stepper (com.stepstone.stepper) written from the app's calls.
package com.stepstone.stepper.viewmodel;

import android.content.Context;

/** How a step is shown: its title and whether the Next/Complete button is visible. */
public class StepViewModel {
    final CharSequence title;
    final boolean endButtonVisible;

    private StepViewModel(CharSequence title, boolean endButtonVisible) {
        this.title = title;
        this.endButtonVisible = endButtonVisible;
    }

    public CharSequence getTitle() { return title; }

    public boolean isEndButtonVisible() { return endButtonVisible; }

    public static class Builder {
        private CharSequence title;
        private boolean endButtonVisible = true;

        public Builder(Context context) {}

        public Builder setTitle(CharSequence title) { this.title = title; return this; }

        public Builder setEndButtonVisible(boolean visible) { this.endButtonVisible = visible; return this; }

        public StepViewModel create() { return new StepViewModel(title, endButtonVisible); }
    }
}
