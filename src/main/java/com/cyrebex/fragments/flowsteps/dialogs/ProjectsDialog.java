/*
 * Shows a full-screen list of projects, narrowed by the search text and the saved project filter,
 * and reports the tapped project to the fragment that opened it. onCreate casts the host activity
 * to MainActivity and the target fragment to ProjectSelectedCallback, so both must be of those
 * types. onCreateView binds the views, wires the listeners and builds the first adapter. Each
 * search edit or closed filter dialog runs setAdapter again to rebuild the list. A tap writes the
 * project's numbers into the static edit object from MainActivity, notifies the callback, closes
 * the dialog and may open a ProjectSelectedFragment.
 */
package com.cyrebex.fragments.flowsteps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.readystatesoftware.viewbadger.BadgeView;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.ProjectAdapter;
import com.cyrebex.fragments.ProjectFilterDialog;
import com.cyrebex.fragments.ProjectSelectedFragment;
import com.cyrebex.fragments.flowsteps.ProjectStepFragment;
import com.cyrebex.fragments.flowsteps.interfaces.ProjectSelectedCallback;
import com.cyrebex.objects.Project;

import static com.cyrebex.activities.MainActivity.edit;
import static com.cyrebex.data.Helper.getProjectFilterValueCount;
import static com.cyrebex.data.Helper.getProjects;

public class ProjectsDialog extends DialogFragment {
    /**
     * Host activity, set in onCreate; it is the context for the badge, the filter count and the
     * project lookup.
     */
    AppCompatActivity mActivity;
    /**
     * Target fragment seen as the callback; the item click also casts it back to Fragment or
     * ProjectStepFragment. It is null when no target fragment was set.
     */
    ProjectSelectedCallback callback;
    /**
     * Created on the first setObjectFilterBadge call and reused on later refreshes, so only one
     * badge is attached to the filter button.
     */
    BadgeView badge;

    //region Views
    @BindView(R.id.projectsHeaderRow)
    RelativeLayout projectsHeaderRow;
    @BindView(R.id.projectsList)
    ListView projectsList;
    @BindView(R.id.buttonToggleFilter)
    ImageButton buttonToggleFilter;
    @BindView(R.id.buttonClearTitle)
    ImageButton buttonClearTitle;
    /**
     * Search field; its current text is passed to every ProjectAdapter that setAdapter builds.
     */
    @BindView(R.id.editTextZoekKlant)
    EditText editTextZoekKlant;
    //endregion

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        // With no target fragment this is null, and a tap then throws inside onItemClick's try and
        // is swallowed, so nothing happens.
        callback = (ProjectSelectedCallback) getTargetFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the window gets its content, so it is done
        // here on the freshly created dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The dialog's window is only resized here, once it exists; getDialog is null when the
        // fragment is not shown as a dialog.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_projects, container, false);
        // Fills the @BindView fields through ProjectsDialog_ViewBinding; every field used below is
        // null until this runs.
        ButterKnife.bind(this, view);

        buttonToggleFilter.setOnClickListener(new ToggleFilterListener());

        editTextZoekKlant.addTextChangedListener(new ProjectSearchListener());

        buttonClearTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged, which rebuilds the list with an empty
                // search string.
                editTextZoekKlant.setText("");
            }
        });
        setObjectFilterBadge();

        // attachToRoot is true, so the header row is added straight into projectsHeaderRow.
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.project_header_row, projectsHeaderRow, true);

        projectsList.setCacheColorHint(Color.TRANSPARENT);
        projectsList.setBackgroundColor(Color.WHITE);
        setAdapter();

        projectsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Project project = (Project) parent.getItemAtPosition(position);

                    // edit is static state shared with the rest of the app; setAdapter reads its
                    // customer and client back to build the list.
                    edit.setProjectNr(project.getCode());
                    edit.setExternProjectNr(project.getCodeExt());

                    callback.setProjectNumberFields(project.getCode(), project.getCodeExt());
                    callback.setProjectDescriptions();
                    // The dialog closes before the debtor check, so any follow-up dialog is shown
                    // on the callback fragment's manager rather than this one.
                    dismiss();

                    // The customer check below runs only when the project has a non-empty debtor
                    // number.
                    if (project.getDebtor_nr() != null && !project.getDebtor_nr().isEmpty()) {
                        if (callback instanceof ProjectStepFragment) {
                            ((ProjectStepFragment) callback).setProjectCustomerAndClient(true, true, project.getDebtor_nr());
                        } else {
                            // && binds tighter than ||, so this means: no customer, or a customer
                            // with another debtor, or a client with another debtor. Example:
                            // customer debtor "100", no client. A project with "100" opens
                            // nothing, and a project with "200" opens the fragment.
                            if (edit.getKlant() == null || edit.getKlant() != null && !project.getDebtor_nr().equals(edit.getKlant().getDebtorno()) || edit.getOpdrachtgever() != null && !project.getDebtor_nr().equals(edit.getOpdrachtgever().getDebtorno())) {
                                ProjectSelectedFragment fragment = new ProjectSelectedFragment();
                                fragment.setProject(project);
                                // Request code 292 lets the callback fragment recognise the result
                                // from this fragment.
                                fragment.setTargetFragment((Fragment) callback, 292);
                                fragment.show(((Fragment) callback).getFragmentManager(), "ProjectSelectedFragment");
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        return view;
    }

    /**
     * Only afterTextChanged acts, so each edit to the search field rebuilds the whole adapter
     * once.
     */
    public class ProjectSearchListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void afterTextChanged(Editable editable) {
            setAdapter();
        }
    }

    public class ToggleFilterListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            final ProjectFilterDialog dialog = ProjectFilterDialog.newInstance();
            dialog.show(getFragmentManager(), "FilterDialog");
            // Commits the show at once so that getDialog on the next line returns the created
            // dialog and not null.
            getFragmentManager().executePendingTransactions();
            // This listener replaces the one DialogFragment puts on its own dialog, so it
            // dismisses the fragment itself before refreshing the badge and the list.
            dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    dialog.dismissAllowingStateLoss();
                    setObjectFilterBadge();
                    setAdapter();
                }
            });
        }
    }

    /**
     * Shows the number of active project filter values on the filter button. A count of 3 shows
     * "3", and 0 hides the badge. If the count lookup throws, the badge keeps its previous state.
     */
    public void setObjectFilterBadge() {
        if (badge == null)
            badge = new BadgeView(mActivity, buttonToggleFilter);
        int count = 0;
        try {
            count = getProjectFilterValueCount(mActivity);

            if (count > 0) {
                badge.setText(Integer.toString(count));
                if (!badge.isShown())
                    badge.show();
            } else {
                if (badge.isShown())
                    badge.hide();
            }
        } catch (Exception e) {}
    }

    /**
     * Builds a new ProjectAdapter on every call from getProjects, the debtor numbers of the
     * current customer and client, and the search text.
     */
    public void setAdapter() {
        try {
            // A missing customer or client on edit passes null for its debtor number; other
            // failures fall through to the catch, which builds the list without debtor numbers.
            projectsList.setAdapter(new ProjectAdapter(mActivity, getProjects(mActivity),
                    edit.getKlant() != null ? edit.getKlant().getDebtorno() : null,
                    edit.getOpdrachtgever() != null ? edit.getOpdrachtgever().getDebtorno() : null,
                    editTextZoekKlant.getText().toString()));
        } catch (Exception e) {
            // getProjects runs again here outside any try, so an exception thrown by it leaves
            // this method.
            projectsList.setAdapter(new ProjectAdapter(mActivity, getProjects(mActivity), null, null, editTextZoekKlant.getText().toString()));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
