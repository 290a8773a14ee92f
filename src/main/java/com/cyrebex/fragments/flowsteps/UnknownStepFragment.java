/*
 * Placeholder step page that StepAdapter uses for any step type it has no fragment for; it only
 * inflates a fixed layout.
 */
package com.cyrebex.fragments.flowsteps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrebex.R;

public class UnknownStepFragment extends BaseStepFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_step_unknown, container, false);
    }
}
