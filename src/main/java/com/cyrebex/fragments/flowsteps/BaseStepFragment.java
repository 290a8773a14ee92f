/*
 * Base for one step of a stepper workflow shown inside MultiPaneWorkflowActivity. On attach it
 * takes a parent StepFragment as its OnProceedListener and decodes its FlowStep from a JSON
 * argument. Subclasses then call proceed, getFlow and getStepperLayout, which forward to that
 * parent and do nothing or return null when there is no such parent. Each created view also starts
 * a GetShadowPlannedEmployees task for the current worksheet id, and verification errors are shown
 * as a red snackbar.
 */
package com.cyrebex.fragments.flowsteps;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.asynctasks.GetShadowPlannedEmployees;
import com.cyrebex.fragments.flowsteps.interfaces.OnProceedListener;
import com.cyrebex.objects.Flow;
import com.cyrebex.objects.FlowStep;
import com.cyrebex.workflow.MultiPaneWorkflowActivity;

public class BaseStepFragment extends Fragment implements Step
{
    protected MultiPaneWorkflowActivity mActivity;
    protected FlowStep step;
    /**
     * Null unless the parent fragment is a StepFragment; every forwarding method checks for that.
     */
    private OnProceedListener onProceedListener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof StepFragment) {
            onProceedListener = (OnProceedListener) getParentFragment();
        }
        // Throws ClassCastException if the hosting activity is of another type.
        mActivity = (MultiPaneWorkflowActivity) getActivity();
        // Gson reads the JSON stored under StepAdapter.CURRENT_STEP_DATA_KEY. Without arguments,
        // step stays null.
        if (getArguments() != null) step = new Gson().fromJson(getArguments().getString(StepAdapter.CURRENT_STEP_DATA_KEY), FlowStep.class);
    }

    protected void proceed() {
        if(onProceedListener != null){
            onProceedListener.onProceed();
        }
    }

    protected Flow getFlow(){
        if(onProceedListener != null){
            return onProceedListener.getFlow();
        }
        return null;
    }

    protected StepperLayout getStepperLayout()
    {
        if(onProceedListener != null){
            return onProceedListener.getStepperLayout();
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // Needs MainActivity.edit to be set, and runs again each time the view is recreated.
        new GetShadowPlannedEmployees(getContext(), MainActivity.edit.getWorksheet_id()).execute();
    }
    @Override
    public void onSelected() {
        // Rebuilds the options menu so it matches the newly selected step.
        mActivity.invalidateOptionsMenu();
    }

    @Override
    public VerificationError verifyStep() {
        //return null if the user can go to the next step, create a new VerificationError instance otherwise
        return null;
    }

    @Override
    public void onError(@NonNull VerificationError error) {

        Snackbar snackbar = Snackbar.make(getView(), error.getErrorMessage(), Snackbar.LENGTH_LONG);
        final View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.holo_red_light));

        // Uses the snackbar's own message view so its text can be switched to the light theme
        // color, readable on the red background.
        final TextView textView = sbView.findViewById(R.id.snackbar_text);

        textView.setTextColor(getResources().getColor(R.color.apptheme_color_text_light));
        snackbar.show();
    }

    /**
     * Does nothing by default; steps with menu actions override it.
     */
    public void onStepOptionsItemSelected(MenuItem menuItem) {

    }
}
