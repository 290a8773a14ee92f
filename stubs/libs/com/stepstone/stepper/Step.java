// Stand-in for Material Stepper (com.stepstone.stepper) written from the app's calls.
package com.stepstone.stepper;

import androidx.annotation.NonNull;

/** A page of a StepperLayout; implemented by the step fragments. */
public interface Step {
    /** Returns null when the user may go on, or the reason why not. */
    VerificationError verifyStep();

    void onSelected();

    void onError(@NonNull VerificationError error);
}
