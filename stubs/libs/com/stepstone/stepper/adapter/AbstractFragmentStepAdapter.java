// Stand-in for Material Stepper (com.stepstone.stepper) written from the app's calls.
package com.stepstone.stepper.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.viewmodel.StepViewModel;

/** Gives a StepperLayout its steps, each one a Fragment that implements Step. */
public abstract class AbstractFragmentStepAdapter {
    protected final Context context;
    public final FragmentManager fragmentManager;

    public AbstractFragmentStepAdapter(FragmentManager fm, Context context) {
        this.fragmentManager = fm;
        this.context = context;
    }

    public abstract Step createStep(int position);

    public abstract int getCount();

    public StepViewModel getViewModel(int position) { return new StepViewModel.Builder(context).create(); }

    public static String tag(int position) { return "stepper:step:" + position; }

    /** The step already created for this position, or null. */
    public Step findStep(int position) {
        fragmentManager.executePendingTransactions();
        Fragment fragment = fragmentManager.findFragmentByTag(tag(position));
        return fragment instanceof Step ? (Step) fragment : null;
    }
}
