/*
 * Step page for editing the work description of the worksheet in MainActivity.edit. The text box
 * starts from the stored description and copies every change straight back to the worksheet. It is
 * disabled for a "Verzonden" worksheet or for another worker's shadow order. verifyStep enforces a
 * minimum length taken from the step's first parameter.
 */
package com.cyrebex.fragments.flowsteps;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.objects.Worksheet;
import com.cyrebex.workflow.MultiPaneWorkflowActivity;

public class WorkDescriptionStepFragment extends BaseWorkflowFragment {

    @BindView(R.id.editTextCyrebexOmschrijving)
    EditText editTextCyrebexOmschrijving;
    @BindView(R.id.workdescriptionBackButton)
    TextView workdescriptionBackButton;
    @BindView(R.id.toolbar_title)
    TextView toolbar_title;

    /**
     * True inside MultiPaneWorkflowActivity, where this page's own back button stays hidden.
     */
    private Boolean isFlowMultiPane = false;

    /**
     * Minimum character count as text, taken from the flowStepParameter1 argument. An empty value
     * means no minimum; any other value must parse as an integer in verifyStep.
     */
    private String formParam1 = "";
    private String stepTitle= "";

    public WorkDescriptionStepFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step_workdescription, container, false);
        ButterKnife.bind(this, view);

        isFlowMultiPane = getActivity() instanceof MultiPaneWorkflowActivity;

        if (getArguments() != null && getArguments().getString("flowStepParameter1") != null) {
            formParam1 = getArguments().getString("flowStepParameter1");
        }

        if (getArguments() != null && getArguments().getString("flowStepTitle") != null) {
            stepTitle = getArguments().getString("flowStepTitle");
        }

        // MainActivity.edit must be non-null when the view is created.
        editTextCyrebexOmschrijving.setText(MainActivity.edit.getWorkDescription());
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        editTextCyrebexOmschrijving.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change is copied to the worksheet at once, so the text is kept even if
                // verifyStep never runs. The copy is skipped when no worksheet is open.
                if(MainActivity.edit != null)
                    MainActivity.edit.setWorkDescription(s.toString());
            }
        });

        Worksheet worksheet = MainActivity.edit;
        // The box is read-only when the status is "Verzonden", or when the shadow order is not "0"
        // and the owner is not the current worker's employee number.
        if(worksheet.getStatus().equals("Verzonden")
                || (!worksheet.getShadowOrder().equals("0") && !worksheet.getWorksheetOwner().equals(MainActivity.helper.getWorker().getEmployeeNr()))) {
            editTextCyrebexOmschrijving.setEnabled(false);
        }

        if (!isFlowMultiPane) {
            // In single-pane mode the page shows its own back button, which acts like the system
            // back key.
            workdescriptionBackButton.setVisibility(View.VISIBLE);
            workdescriptionBackButton.setOnClickListener( v -> getActivity().onBackPressed());
        }

        // An empty title leaves the layout's toolbar text unchanged.
        if(!stepTitle.equals(""))
            toolbar_title.setText(stepTitle);
    }

    @Override
    public boolean verifyStep() {

        Boolean valid = true;

        // Example: with formParam1 "10", 7 typed characters make this return false and show a
        // snackbar, while 10 or more pass.
        if (!formParam1.equals("")) {
            if (editTextCyrebexOmschrijving.length() < Integer.parseInt(formParam1)) {
                valid = false;
                Snackbar.make(getView(), "Vul minimaal " + formParam1 + " karakters in!", Snackbar.LENGTH_LONG).show();
            } else {
                MainActivity.edit.setWorkDescription(editTextCyrebexOmschrijving.getText().toString());
            }
        }

        // The text is stored whether or not it passed, so a too-short description still stays on
        // the worksheet.
        MainActivity.edit.setWorkDescription(editTextCyrebexOmschrijving.getText().toString());
        return valid;
    }
}
