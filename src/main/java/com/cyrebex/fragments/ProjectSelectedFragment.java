/*
 * Builds a confirmation dialog with two checkboxes, prefilled from stored preferences, about using
 * the project's customer and client. The project travels in the fragment arguments so it survives
 * recreation; onCreate reads it back and takes the target fragment as the listener. Confirming
 * saves both checkbox states and then passes them, with the project's debtor number, to the
 * listener.
 */
package com.cyrebex.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.cyrebex.R;
import com.cyrebex.data.Helper;
import com.cyrebex.objects.Project;

/**
 * Asks whether the selected project's customer and client are used. The target fragment must be a
 * CyrebexView and setProject() must be called before confirming.
 */
public class ProjectSelectedFragment  extends AppCompatDialogFragment {
    private Project project;
    private CyrebexView callback;

    CheckBox opdrachtgever;
    CheckBox klant;
    private EditText internalWorkDescription;

    public ProjectSelectedFragment() {

    }

    /**
     * Keeps the project both in the field and in a new arguments bundle, which replaces any
     * arguments set earlier, so Project must be Serializable.
     */
    public void setProject(Project project) {
        this.project = project;
        Bundle args = new Bundle();
        args.putSerializable("project", project);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The project comes back from the arguments when the dialog is recreated.
        if (getArguments() != null) project = (Project) getArguments().getSerializable("project");

        try {

            // A target of the wrong type throws here, so the mismatch shows up when the dialog is
            // created instead of on confirm.
            callback = (CyrebexView) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogLayout = inflater.inflate(R.layout.fragment_project_selected, null, false);

        opdrachtgever = dialogLayout.findViewById(R.id.useOpdrachtgever);
        klant = dialogLayout.findViewById(R.id.useCustomer);

        // The checkboxes start from the last saved choices, so a confirmed answer becomes the next
        // default.
        opdrachtgever.setChecked(Helper.getUseProjectClient(getContext()));
        klant.setChecked(Helper.getUseProjectCustomer(getContext()));

        // Cancel has no listener, so it closes the dialog without saving or calling back.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(dialogLayout)
                .setTitle(getString(R.string.project_selected_title))
                .setPositiveButton(getString(R.string.cyrebex_confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The preferences are written before the listener is called, so
                                // they hold the new choice even if the listener call fails.
                                Helper.setUseProjectCustomer(getContext(), klant.isChecked());
                                Helper.setUseProjectClient(getContext(), opdrachtgever.isChecked());

                                callback.setProjectCustomerAndClient(klant.isChecked(), opdrachtgever.isChecked(), project.getDebtor_nr());
                            }
                        }
                )
                .setNegativeButton(getString(R.string.annuleren), null);

        return builder.create();
    }
}
