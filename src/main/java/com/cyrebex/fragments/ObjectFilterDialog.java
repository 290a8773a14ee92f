/*
 * Full-screen dialog for editing stored object filter values. It reads the current values through
 * Helper and builds one text field per filter key, spread over two columns. Every edit is written
 * straight back through Helper.setObjectFilterValue, so closing the dialog needs no separate save
 * step. A checkbox stores its flag the same way, as "1" or "". The toolbar offers a close action
 * and a clear action that empties every field.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.Helper;

import java.util.HashMap;

public class ObjectFilterDialog extends DialogFragment {

    /**
     * These views are bound by ButterKnife in onViewCreated and are null until then.
     * configureToolbar and the field setup must therefore run after the bind.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.filterButton)
    Button filterButton;

    @BindView(R.id.filterLeftColumns)
    LinearLayout filterLeftColumns;

    @BindView(R.id.filterRightColumns)
    LinearLayout filterRightColumns;

    @BindView(R.id.obj_adr_code)
    CheckBox obj_adr_code;

    @BindView(R.id.obj_filter_placeholder)
    CheckBox obj_filter_placeholder;

    /**
     * Stored filter values by key. addParameters loads them before any field or the checkbox reads
     * them.
     */
    HashMap<String, String> filters;
    /**
     * Number of fields added so far. Its parity chooses the column, so fields alternate left,
     * right, left.
     */
    int index = 0;

    public static ObjectFilterDialog newInstance() {
        return new ObjectFilterDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_filter_objects, container);
    }

    private void configureToolbar() {
        toolbar.inflateMenu(R.menu.menu_filter_objects);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss avoids an exception when the dialog is closed after its
                // state has been saved.
                dismissAllowingStateLoss();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == android.R.id.home) {
                    dismissAllowingStateLoss();
                }

                // Clearing sets every EditText to empty text, and each field's TextWatcher then
                // stores an empty value for its key. Unchecking a checked checkbox likewise stores
                // "" through its listener. Any exception is ignored.
                if (item.getItemId() == R.id.action_clear) {
                    try {
                        clearForm((ViewGroup) getView());
                        obj_adr_code.setChecked(false);
                    }catch (Exception ex){
                    }

                }
                // Returning false leaves the menu item unconsumed.
                return false;
            }
        });
    }

    /**
     * Walks the view tree depth-first, empties each EditText it finds, and descends into every
     * ViewGroup that has children.
     */
    private void clearForm(ViewGroup group) {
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        configureToolbar();

        // add all available edit fields with filter capabilities
        addParameters(getLayoutInflater());
        configureFilterButton();
    }

    /**
     * The filter button only closes the dialog, because values are already stored as they are
     * typed.
     */
    public void configureFilterButton() {
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Inflates one labelled search field for a key, shows its stored value and places it in the
     * column chosen by index. addParameters adds 34 fields: indexes 0, 2, up to 32 go left and 1,
     * 3, up to 33 go right, 17 in each column.
     */
    public void addObjectDetail(LayoutInflater inflater, String key, String label) {

        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.search_input_layout, null);
        TextInputLayout textLayout = rl.findViewById(R.id.search_layout_field);
        EditText editText = rl.findViewById(R.id.search_field);

        textLayout.setHint(label);
        editText.setTag(key);
        // The stored value is set before the watcher is attached, so filling the field does not
        // write the value back.
        editText.setText(filters.get(key));

        editText.addTextChangedListener(new ObjectSearchFieldTextChangedListeners(editText));

        if (index % 2 == 0) {
            filterLeftColumns.addView(rl);
        } else {
            filterRightColumns.addView(rl);
        }

        index++;
    }

    /**
     * Hides the checkbox and its placeholder unless there is an edited item with a non-empty
     * address code. The checked state is restored in either case.
     */
    public void addAdrCodeOnlyCheckBox() {
        if (MainActivity.edit == null
                || MainActivity.edit.getAdrCode() == null
                || MainActivity.edit.getAdrCode().isEmpty()) {
            obj_adr_code.setVisibility(View.GONE);
            obj_filter_placeholder.setVisibility(View.GONE);
        }

        // The box is checked only when the stored value is exactly "1"; a missing key or any other
        // value leaves it unchecked. The listener is attached after this, so restoring the state
        // stores nothing.
        obj_adr_code.setChecked(filters.containsKey("obj_adr_code") && filters.get("obj_adr_code").equals("1"));
        obj_adr_code.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Helper.setObjectFilterValue(getContext(), "obj_adr_code", isChecked ? "1" : "");
            }
        });
    }

    public void addParameters(LayoutInflater inflater) {
        // filters must be loaded first, because the checkbox and every field read from it.
        filters = Helper.getObjectFilterValues(getContext());

        addAdrCodeOnlyCheckBox();
        addObjectDetail(inflater, "obj_code", getString(R.string.obj_code));
        addObjectDetail(inflater, "obj_description", getString(R.string.obj_description));
        addObjectDetail(inflater, "obj_brand", getString(R.string.obj_brand));
        addObjectDetail(inflater, "obj_type", getString(R.string.obj_type));
        addObjectDetail(inflater, "obj_model", getString(R.string.obj_model));
        addObjectDetail(inflater, "obj_serialnumber", getString(R.string.obj_serialnumber));
        addObjectDetail(inflater, "obj_created", getString(R.string.obj_created));
        addObjectDetail(inflater, "obj_modified", getString(R.string.obj_modified));
        addObjectDetail(inflater, "obj_date_installation", getString(R.string.obj_date_installation));
        addObjectDetail(inflater, "obj_date_last_inspection", getString(R.string.obj_date_last_inspection));
        addObjectDetail(inflater, "obj_date_warranty_expires", getString(R.string.obj_date_warranty_expires));
        addObjectDetail(inflater, "obj_floor_level", getString(R.string.obj_floor_level));
        addObjectDetail(inflater, "obj_location", getString(R.string.obj_location));
        addObjectDetail(inflater, "obj_price", getString(R.string.obj_price));

        // The twenty free fields take their labels from Helper.getCustomField instead of from
        // string resources.
        addObjectDetail(inflater, "obj_freefield_1", Helper.getCustomField(getContext(), "obj_freefield_1"));
        addObjectDetail(inflater, "obj_freefield_2", Helper.getCustomField(getContext(), "obj_freefield_2"));
        addObjectDetail(inflater, "obj_freefield_3", Helper.getCustomField(getContext(), "obj_freefield_3"));
        addObjectDetail(inflater, "obj_freefield_4", Helper.getCustomField(getContext(), "obj_freefield_4"));
        addObjectDetail(inflater, "obj_freefield_5", Helper.getCustomField(getContext(), "obj_freefield_5"));
        addObjectDetail(inflater, "obj_freefield_6", Helper.getCustomField(getContext(), "obj_freefield_6"));
        addObjectDetail(inflater, "obj_freefield_7", Helper.getCustomField(getContext(), "obj_freefield_7"));
        addObjectDetail(inflater, "obj_freefield_8", Helper.getCustomField(getContext(), "obj_freefield_8"));
        addObjectDetail(inflater, "obj_freefield_9", Helper.getCustomField(getContext(), "obj_freefield_9"));
        addObjectDetail(inflater, "obj_freefield_10", Helper.getCustomField(getContext(), "obj_freefield_10"));
        addObjectDetail(inflater, "obj_freefield_11", Helper.getCustomField(getContext(), "obj_freefield_11"));
        addObjectDetail(inflater, "obj_freefield_12", Helper.getCustomField(getContext(), "obj_freefield_12"));
        addObjectDetail(inflater, "obj_freefield_13", Helper.getCustomField(getContext(), "obj_freefield_13"));
        addObjectDetail(inflater, "obj_freefield_14", Helper.getCustomField(getContext(), "obj_freefield_14"));
        addObjectDetail(inflater, "obj_freefield_15", Helper.getCustomField(getContext(), "obj_freefield_15"));
        addObjectDetail(inflater, "obj_freefield_16", Helper.getCustomField(getContext(), "obj_freefield_16"));
        addObjectDetail(inflater, "obj_freefield_17", Helper.getCustomField(getContext(), "obj_freefield_17"));
        addObjectDetail(inflater, "obj_freefield_18", Helper.getCustomField(getContext(), "obj_freefield_18"));
        addObjectDetail(inflater, "obj_freefield_19", Helper.getCustomField(getContext(), "obj_freefield_19"));
        addObjectDetail(inflater, "obj_freefield_20", Helper.getCustomField(getContext(), "obj_freefield_20"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // creating the fullscreen dialog
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested here because the dialog must not have its content yet when a window feature is
        // set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Runs after super.onStart() has shown the dialog, making its window fill the screen.
            dialog.getWindow().setLayout(width, height);

        }
    }

    /**
     * After every change, stores the field's text under the key held in the field's tag. When the
     * field is cleared, that text is an empty string.
     */
    public class ObjectSearchFieldTextChangedListeners implements TextWatcher {
        EditText editText;

        public ObjectSearchFieldTextChangedListeners(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().isEmpty())
                Helper.setObjectFilterValue(getContext(), (String) editText.getTag(), s.toString());
            else
                Helper.setObjectFilterValue(getContext(), (String) editText.getTag(), s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    }
}
