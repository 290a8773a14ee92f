/*
 * Presents a full-screen dialog of text fields for filtering projects, laid out in two columns,
 * and writes every edit straight to the stored project filter values. onViewCreated binds the
 * views, then sets up the toolbar, builds the six fields from the stored values and wires the
 * close button, in that order. Each field keeps its filter key as its view tag, and a watcher per
 * field saves the text under that key on every change, so closing needs no save step. The
 * toolbar's clear action empties every field, which stores empty values through those same
 * watchers.
 */
package com.cyrebex.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;
import com.cyrebex.R;
import com.cyrebex.data.Helper;

import java.util.HashMap;

public class ProjectFilterDialog extends DialogFragment {
    @BindView(R.id.filterLeftColumns)
    LinearLayout filterLeftColumns;

    @BindView(R.id.filterRightColumns)
    LinearLayout filterRightColumns;

    @BindView(R.id.filterButton)
    Button filterButton;

    @BindView(R.id.toolbarFilterFragment)
    Toolbar toolbar;


    /**
     * Stored filter values keyed by field name; addParameters loads them before any field reads
     * from them.
     */
    HashMap<String,String> filters;
    /**
     * Number of fields added so far; its parity picks the column for the next field.
     */
    int index = 0;

    public static ProjectFilterDialog newInstance() {
        return new ProjectFilterDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_filter_projects, container);
    }

    private void configureToolbar()
    {
        toolbar.inflateMenu(R.menu.menu_filter_objects);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == android.R.id.home) {
                    dismissAllowingStateLoss();
                }

                if (item.getItemId() == R.id.action_clear) {
                    try {
                        // Clearing walks the whole dialog view; any exception here is ignored and
                        // the dialog stays open.
                        clearForm((ViewGroup) getView());
                    } catch (Exception exception) {
                    }
                }
                // Returning false reports the click to the toolbar as unhandled.
                return false;
            }
        });
    }

    private void clearForm(ViewGroup group)
    {
        // Goes depth-first over the children: each EditText is set to empty, and child groups that
        // have children are searched recursively, which reaches the fields nested inside the
        // column layouts.
        for (int i = 0, count = group.getChildCount(); i < count; ++i) {
            View view = group.getChildAt(i);
            if (view instanceof EditText) {
                ((EditText)view).setText("");
            }

            if(view instanceof ViewGroup && (((ViewGroup)view).getChildCount() > 0))
                clearForm((ViewGroup)view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before the calls below, because they all use the bound fields.
        ButterKnife.bind(this, view);

        configureToolbar();

        addParameters(getLayoutInflater());
        configureFilterButton();
    }

    public void configureFilterButton()
    {
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog, since the field watchers have already stored the values.
                dismiss();
            }
        });
    }

    public void addObjectDetail(LayoutInflater inflater, String key, String description) {
        // Inflated without a parent, because the layout is added to one of the columns below.
        RelativeLayout inputLayout = (RelativeLayout) inflater.inflate(R.layout.search_input_layout, null);

        TextInputLayout textLayout = inputLayout.findViewById(R.id.search_layout_field);
        EditText input = inputLayout.findViewById(R.id.search_field);

        textLayout.setHint(description);

        // The tag carries the filter key for the watcher. The text is set before the watcher is
        // attached, so showing the stored value does not write it back. A missing key gives null,
        // which shows as empty.
        input.setTag(key);
        input.setText(filters.get(key));

        ProjectSearchFieldTextChangedListeners watcher = new ProjectSearchFieldTextChangedListeners(input);
        input.addTextChangedListener(watcher);

        // Even counts go left and odd counts go right. Example: the six fields from addParameters
        // get counts 0 to 5, so pro_code, pro_status and pro_description_txt land left and the
        // other three land right.
        if (index % 2 == 0) {
            filterLeftColumns.addView(inputLayout);
        } else {
            filterRightColumns.addView(inputLayout);
        }

        this.index++;
    }

    public void addParameters(LayoutInflater inflater)  {

        // The filters must load before the first addObjectDetail call, which reads them to prefill
        // each field.
        this.filters = Helper.getProjectFilterValues(getContext());
        addObjectDetail(inflater, "pro_code", getString(R.string.projectnummer));
        addObjectDetail(inflater, "pro_code_ext", getString(R.string.opdrachtnrklant));
        addObjectDetail(inflater, "pro_status", getString(R.string.status));
        addObjectDetail(inflater, "pro_name_ln", getString(R.string.naam));
        addObjectDetail(inflater, "pro_description_txt", getString(R.string.omschrijving));
        addObjectDetail(inflater, "pro_debtor_nr", getString(R.string.debtornr));
    }

    public class ProjectSearchFieldTextChangedListeners implements TextWatcher {
        EditText editText;
        public ProjectSearchFieldTextChangedListeners(EditText editText)
        {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        /**
         * Stores the current text under the field's tag key after every change, and empty text is
         * stored the same way as any other value.
         */
        @Override
        public void afterTextChanged(Editable s) {

            if (s.toString().isEmpty()) {
                Helper.setProjectFilterValue(getContext(), (String) editText.getTag(), s.toString());
            } else {
                Helper.setProjectFilterValue(getContext(), (String) editText.getTag(), s.toString());
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets its content, so it is called right after
        // the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the window to match the parent in both directions after super.onStart has run;
        // getDialog() is null when the fragment is not shown as a dialog, so that case is skipped.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
}
