/*
 * Gives the stepper library one page per step of a flow, in list order. createStep picks a
 * fragment class from the step type and passes the step's position, description, JSON form and
 * first parameter as arguments. getViewModel sets each page's title and hides the end button on
 * the last step. getFlowStep and getViewModel fall back to step 0 when the index fails.
 */
package com.cyrebex.fragments.flowsteps;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;
import com.cyrebex.objects.Flow;
import com.cyrebex.objects.FlowStep;

import java.util.Objects;

public class StepAdapter extends AbstractFragmentStepAdapter {

    /**
     * Bundle keys under which createStep stores a step's description, full JSON and position.
     */
    public static String CURRENT_STEP_DESCRIPTION_KEY = "description";
    public static String CURRENT_STEP_DATA_KEY = "step";
    public static String CURRENT_STEP_POSITION_KEY = "position";

    Flow flow;

    public StepAdapter(FragmentManager fragmentManager, Context context, Flow flow) {
        super(fragmentManager, context);
        this.flow = flow;
    }

    @Override
    public Step createStep(int position) {
        // An index outside 0..getCount()-1 throws here.
        FlowStep flowStep = flow.getSteps().get(position);
        // A step with a null type fails here with a NullPointerException, before the switch is
        // reached.
        Objects.requireNonNull(flowStep.getType());

        Bundle b = new Bundle();
        b.putInt(CURRENT_STEP_POSITION_KEY, position);
        b.putString(CURRENT_STEP_DESCRIPTION_KEY, flowStep.getDescription());
        b.putString(CURRENT_STEP_DATA_KEY, new Gson().toJson(flowStep));
        b.putString("flowStepParameter1", flowStep.getParameter1());

        BaseStepFragment step;
        // Any type without a case here, such as FORMS or OBJECT, gets the placeholder page.
        switch (flowStep.getType()) {
            case "CUSTOMER": step = new CustomerStepFragment(); break;
            case "HOUR": step = new HourStepFragment(); break;
            case "MATERIAL": step = new MaterialStepFragment(); break;
            case "PICTURE": step = new PictureStepFragment(); break;
            case "SEND": step = new PayStepFragment(); break;
            default: step = new UnknownStepFragment();
        }
        step.setArguments(b);
        return step;
    }

    @Override
    public int getCount() {

        return flow.getSteps().size();
    }

    public FlowStep getFlowStep(int position){
        try{
            return flow.getSteps().get(position);
        }
        catch (Exception ex){
            // A failed lookup returns step 0; for example, index 5 in a three-step flow gives step
            // 0. An empty step list still throws here.
            return flow.getSteps().get(0);
        }
    }

    @Override
    public StepViewModel getViewModel(int position) {
        try{

            // With 4 steps, positions 0 to 2 show the end button and position 3 hides it.
            StepViewModel.Builder builder = new StepViewModel.Builder(context)
                    .setEndButtonVisible(position < flow.getSteps().size() - 1)
                    .setTitle(flow.getSteps().get(position).getTitle());
            return builder.create();

        }
        catch (Exception e) {
            // Reached when the position has no step; the title comes from step 0 instead.
            StepViewModel.Builder builder = new StepViewModel.Builder(context)
                    .setEndButtonVisible(position < flow.getSteps().size() - 1)
                    .setTitle(flow.getSteps().get(0).getTitle());
            return builder.create();
        }
    }
}
