/*
 * Workflow step for editing the comment of the worksheet held in MainActivity.edit. Views are
 * bound with ButterKnife, and the minimum-length parameter and the title come from the fragment
 * arguments. Each text change is written straight back to the worksheet and marked as a change
 * through Helper. The field is disabled when the worksheet is sent, complete, waiting to be sent
 * or handled, or when it is a shadow order owned by another employee. verifyStep rejects text
 * shorter than the minimum.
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
import com.cyrebex.data.Helper;
import com.cyrebex.objects.Worksheet;
import com.cyrebex.workflow.MultiPaneWorkflowActivity;

public class CommentStepFragment extends BaseWorkflowFragment
{
    @BindView(R.id.Comment)
    EditText Comment;

    @BindView(R.id.commentBackButton)
    TextView commentBackButton;

    @BindView(R.id.toolbarTitle)
    TextView toolbarTitle;

    /**
     * True when hosted by MultiPaneWorkflowActivity, in which case the back button stays hidden.
     */
    private Boolean isFlowMultiPane = false;
    /**
     * Minimum comment length as text. The argument replaces the default, and a null value skips
     * the check in verifyStep.
     */
    private String formParam1       = "0";
    private String stepTitle        = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_step_comment, container, false);

        ButterKnife.bind(this, rootView);

        isFlowMultiPane = getActivity() instanceof MultiPaneWorkflowActivity;

        // Arguments are required here; both keys are read without a fallback.
        formParam1 = getArguments().getString("flowStepParameter1");
        stepTitle  = getArguments().getString("flowStepTitle");

        if(!isFlowMultiPane) {
            commentBackButton.setVisibility(View.VISIBLE);
            commentBackButton.setOnClickListener(v -> {
                getActivity().onBackPressed();
            });
        }

        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // An empty title keeps the toolbar text from the layout.
        if(!stepTitle.equals(""))
        {
            toolbarTitle.setText(stepTitle);
        }

        // Loaded before the watcher is attached, so filling in the stored text does not mark the
        // worksheet as changed.
        Comment.setText(MainActivity.edit.getComment());

        Comment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(MainActivity.edit != null) {
                    MainActivity.edit.setComment(s.toString());
                    Helper.setChanged(getContext(), "1");
                }
            }
        });

        Worksheet edit = MainActivity.edit;

        // Read-only for the statuses "Verzonden", "Compleet", "Nog te verzenden" and
        // "Afgehandeld". It is also read-only for a shadow order (ShadowOrder not "0") whose owner
        // is not the logged-in worker.
        if( edit.getStatus().equals("Verzonden") ||
           (!edit.getShadowOrder().equals("0") && !edit.getWorksheetOwner().equals(MainActivity.helper.getWorker().getEmployeeNr())) ||
            edit.getStatus().equals("Compleet") ||
            edit.getStatus().equals("Nog te verzenden") ||
            edit.getStatus().equals("Afgehandeld"))
        {
            Comment.setEnabled(false);
        }

        // Set regardless of mode. The button is only made visible in single-pane mode, so the
        // listener matters only there.
        commentBackButton.setOnClickListener(v -> {
            getActivity().onBackPressed();
        });
    }

    @Override
    public boolean verifyStep()
    {
        Boolean verified = true;

        if(formParam1 != null)
        {
            // The parameter is parsed as a number. With "10" and a seven-character comment the
            // step fails and shows "Vul minimaal 10 karakters in!"
            if(Comment.length() < Integer.parseInt(formParam1))
            {
                verified = false;
                Snackbar.make(getView(), "Vul minimaal " + formParam1 + " karakters in!", Snackbar.LENGTH_LONG).show();
            }
        }
        return verified;
    }
}
