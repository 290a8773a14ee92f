/*
 * Lets a step tell its host to proceed and reach the host's StepperLayout and current Flow.
 */
package com.cyrebex.fragments.flowsteps.interfaces;

import com.stepstone.stepper.StepperLayout;
import com.cyrebex.objects.Flow;

public interface OnProceedListener {
    void onProceed();

    StepperLayout getStepperLayout();
    Flow getFlow();
}
