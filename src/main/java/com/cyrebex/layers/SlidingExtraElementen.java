/*
 * Manages a right-aligned sliding panel where the user attaches forms to the current worksheet
 * held in MainActivity.edit, picks one and fills it in. The constructor inflates and configures
 * the panel and adds it to the given container; open() then calls addNeededFields, which shows the
 * selected form, the worksheet's attached forms, the forms still available to add, or a no-forms
 * message. The inner click listeners set selectedForm and call buildForm, which creates a
 * CustomViewBuilder and fills the scrollable container while hiding the recycler view. State
 * shared across calls is selectedForm, build and formOpened; formOpened drives the options menu
 * that CyrebexView holds statically.
 */
package com.cyrebex.layers;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;

import com.slidinglayer.SlidingLayer;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.CategoriesAdapter;
import com.cyrebex.adapters.FormsAddAdapter;
import com.cyrebex.adapters.FormsListAdapter;
import com.cyrebex.custom.CustomForm;
import com.cyrebex.custom.CustomViewBuilder;
import com.cyrebex.custom.EmptyRecyclerView;
import com.cyrebex.custom.NewObjectOnClickListener;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.CyrebexView;
import com.cyrebex.fragments.flowsteps.interfaces.FormSelectedListener;
import com.cyrebex.objects.WorkorderObject;

import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.chalup.microorm.MicroOrm;

public class SlidingExtraElementen implements FormSelectedListener {

    /**
     * Extra elements layer
     */
    private SlidingLayer mSlidingLayerExtraElementen;
    private boolean mShowShadow;
    private boolean mShowOffset;
    private Menu menu;

    /**
     * When non-null, addNeededFields builds this form instead of showing a list; the inner click
     * listeners and setSelectedForm assign it, resetSelectedForm clears it.
     */
    public CustomForm selectedForm = null;

    /**
     * Replaced by a new builder on every buildForm call and null until the first one, which is why
     * saveSelectedForm checks it.
     */
    public CustomViewBuilder build;

    public AppCompatActivity activity;
    public LayoutInflater inflater;

    public CyrebexView frag;

    /**
     * Root view inflated by initExtraElementenLayer; the constructor adds it to the caller's
     * container.
     */
    View slidingLayerExtraElementenView;

    /**
     * True after buildForm and false after showCurrentList; setMenuItems reads it to pick
     * form-mode or list-mode menu items.
     */
    private boolean formOpened = false;

    /**
     * Holds the built form views or the no-forms message; it is emptied with removeAllViews each
     * time the panel switches content.
     */
    LinearLayout container;

    /**
     * Last EditText that gained focus through EditTextFocusChangeListener; losing focus does not
     * clear it.
     */
    public EditText focusedField;

    /**
     * Shows either the attached-forms list or the forms-to-add list, depending on which adapter
     * was set last.
     */
    EmptyRecyclerView mRecyclerView;

    /**
     * Wraps container and is visible only while a form is built.
     */
    ScrollView scrollContainer;

    /**
     * initExtraElementenLayer must run before addView because it creates
     * slidingLayerExtraElementenView; the panel holds no content until open() fills it.
     */
    public SlidingExtraElementen(AppCompatActivity activity, RelativeLayout layerContainer, CyrebexView frag) {
        this.activity = activity;
        this.frag = frag;
        this.inflater = activity.getLayoutInflater();

        initExtraElementenLayer();

        layerContainer.addView(slidingLayerExtraElementenView);
    }

    @Override
    public CustomForm getSelectedForm() {
        return selectedForm;
    }

    @Override
    public void setSelectedForm(CustomForm selectedForm) {
        this.selectedForm = selectedForm;
    }

    public CustomViewBuilder getViewBuilder() {
        return build;
    }

    /**
     * Stores the builder's saved state in the form's data string; does nothing when no form is
     * selected or no form has been built yet.
     */
    public void saveSelectedForm() {

        if (selectedForm != null && build != null) {
            selectedForm.data = build.saveInstance();
        }
    }

    public boolean isOpen() {
        return mSlidingLayerExtraElementen.isOpened();
    }

    public SlidingLayer getLayer() {
        return mSlidingLayerExtraElementen;
    }


    /**
     * Open the sliding layer
     */
    public void open() {
        // Content is rebuilt on every open, so the panel always reflects the current selectedForm
        // and worksheet forms.
        CyrebexView.openLayer(mSlidingLayerExtraElementen);
        resetLayerFields();
    }


    public void close() {
        mSlidingLayerExtraElementen.closeLayer(true);
    }

    public void disableFields() {
    }

    public void enableFields() {
    }

    /**
     * After this, the next addNeededFields shows a list instead of a form.
     */
    public void resetSelectedForm() {
        selectedForm = null;
    }

    public void resetLayerFields() {
        addNeededFields();
    }

    public void showCurrentList() {
        this.formOpened = false;

        // The container is emptied and hidden along with its scroll view so only the recycler view
        // remains visible.
        container.removeAllViews();
        container.setVisibility(View.GONE);
        scrollContainer.setVisibility(View.GONE);

        mRecyclerView.setVisibility(View.VISIBLE);

        // The adapter gets the worksheet's own form list, not a copy made here, so the long-click
        // delete dialog can remove from that list and then call this method to redraw.
        FormsListAdapter mAdapter = new FormsListAdapter(activity, MainActivity.edit.getWORKSHEET_FORM(), SlidingExtraElementen.this);
        mRecyclerView.setAdapter(mAdapter);

        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);
    }

    /**
     * Lists the forms returned by Helper.getForms that have fields, so the user can pick one to
     * attach to the worksheet.
     */
    public void showListToAdd() {
        container.removeAllViews();
        container.setVisibility(View.GONE);
        scrollContainer.setVisibility(View.GONE);

        mRecyclerView.setVisibility(View.VISIBLE);

        //get all available forms
        List<CustomForm> forms = Helper.getForms(activity);
        List<CustomForm> formsAvailable = new ArrayList<>();

        for (CustomForm f : forms) {
            // Skips any form whose data string contains the literal empty-fields JSON, e.g. data
            // of {"fields":[]} is left out; the test is a substring match, so it hits anywhere in
            // the string.
            if (!f.data.contains("{\"fields\":[]}")) {

                formsAvailable.add(f);
            }
        }

        FormsAddAdapter mAdapter = new FormsAddAdapter(activity, formsAvailable, SlidingExtraElementen.this);
        mRecyclerView.setAdapter(mAdapter);

        ViewCompat.setNestedScrollingEnabled(mRecyclerView, false);
    }

    @Override
    public void addNeededFields() {

        container.removeAllViews();

        // Loaded before the branch, even when a form is selected and the list is not used.
        List<CustomForm> forms = Helper.getForms(activity);

        if (selectedForm != null) {
            buildForm(selectedForm);
        }
        else if (Helper.isFormsEnabled(activity)) {

            if (Helper.isFormsEnabled(activity) && MainActivity.edit.getWORKSHEET_FORM().size() > 0) {

                showCurrentList();
            }
            else if (Helper.isFormsEnabled(activity) && MainActivity.edit.getWORKSHEET_FORM().size() == 0 && forms.size() > 0) {

                showListToAdd();
            }
            else if (Helper.isFormsEnabled(activity) && forms.size() == 0) {

                // Reuses the text-field layout as a plain message: description and input are
                // hidden and only the title carries the forms_not_available text.
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.extra_element_text, null);
                final EditText editText = layout.findViewById(R.id.extraElementEditText);
                final TextView textview = layout.findViewById(R.id.extraElementTitel);
                final TextView omschrijving = layout.findViewById(R.id.extraElementOmschrijving);

                omschrijving.setVisibility(View.GONE);

                editText.setVisibility(View.GONE);

                textview.setText(activity.getString(R.string.forms_not_available));

                container.addView(layout);
            }
        }
    }


    private void initExtraElementenLayer() {

        slidingLayerExtraElementenView = inflater.inflate(R.layout.slidinglayer_forms, null);
        mSlidingLayerExtraElementen = slidingLayerExtraElementenView.findViewById(R.id.slidingLayerCustom);

        // The cast assumes the layer's parent in slidinglayer_forms is a RelativeLayout; the rule
        // pins the layer to the right edge.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mSlidingLayerExtraElementen.getLayoutParams();
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mSlidingLayerExtraElementen.setClickable(false);
        mSlidingLayerExtraElementen.setLayoutParams(rlp);
        mSlidingLayerExtraElementen.bringToFront();

        // Set just before the check below, so the shadow branch is the one taken.
        mShowShadow = true;

        scrollContainer = slidingLayerExtraElementenView.findViewById(R.id.scrollContainer);

        mRecyclerView = slidingLayerExtraElementenView.findViewById(R.id.recycler_view);

        GridLayoutManager mLayoutManager = new GridLayoutManager(activity, 1);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // One column with 2dp spacing, converted to pixels by dpToPx; the true flag is passed as
        // the decoration's edge option.
        mRecyclerView.addItemDecoration(new CategoriesAdapter.GridSpacingItemDecoration(1, dpToPx(2), true));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        View emptyView = slidingLayerExtraElementenView.findViewById(R.id.empty_list_view);
        mRecyclerView.setEmptyView(emptyView);

        // Returning false means the listener never consumes a touch, so the recycler view keeps
        // its normal scrolling and click handling.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        if (mShowShadow) {
            mSlidingLayerExtraElementen.setShadowWidthRes(R.dimen.shadow_width);
            mSlidingLayerExtraElementen.setShadowDrawable(R.drawable.sidebar_shadow);
        } else {
            mSlidingLayerExtraElementen.setShadowWidth(0);
            mSlidingLayerExtraElementen.setShadowDrawable(null);
        }

        if (mShowOffset) {
            mSlidingLayerExtraElementen.setOffsetWidth(
                    activity.getResources().getDimensionPixelOffset(R.dimen.offset_width)
            );
        } else {
            mSlidingLayerExtraElementen.setOffsetWidth(0);
        }

        // Looked up inside the layer, so form content lives in the sliding panel itself.
        container = mSlidingLayerExtraElementen.findViewById(R.id.extra_elements_container);
    }

    /**
     * Converts density-independent pixels to whole pixels, e.g. 2dp on a screen with density 2.0
     * gives 4px, rounded to the nearest integer.
     */
    private int dpToPx(int dp) {
        Resources r = activity.getResources();
        return Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics())
        );
    }

    /**
     * Attached to name and top-level text fields so focusedField tracks whichever one was focused
     * last.
     */
    public class EditTextFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                // If the view is not an EditText the cast fails, the exception is ignored and
                // focusedField keeps its previous value.
                try {
                    focusedField = (EditText) v;
                }
                catch (Exception e) {

                }
            }

        }
    }

    /**
     * Opens a form on click; with edit false the form is first appended to the worksheet's form
     * list, with edit true it is treated as already attached and only built.
     */
    public class NewFormOnClickListener implements View.OnClickListener {

        CustomForm form;
        boolean edit;

        public NewFormOnClickListener(CustomForm form, boolean edit) {
            this.form = form;
            this.edit = edit;
        }

        @Override
        public void onClick(View v) {

            // Assigned before buildForm so getSelectedForm, saveSelectedForm and validateForm work
            // on the form now shown.
            selectedForm = form;

            if (!edit)
                MainActivity.edit.getWORKSHEET_FORM().add(selectedForm);

            buildForm(selectedForm);
        }

    }

    /**
     * Asks for confirmation and then detaches the form from the worksheet and redraws the attached
     * list; the dialog is not cancelable, so only its two buttons close it.
     */
    public class NewFormOnLongClickListener implements View.OnLongClickListener {

        CustomForm form;

        public NewFormOnLongClickListener(CustomForm form) {
            this.form = form;
        }
        @Override
        public boolean onLongClick(View v) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.form_popup_delete_title))
                    .setMessage(activity.getString(R.string.form_popup_delete_text))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.form_popup_delete_button_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Removes by object equality from the live worksheet list; any
                                // exception during removal or redraw is swallowed.
                                MainActivity.edit.getWORKSHEET_FORM().remove(form);
                                showCurrentList();
                            }
                            catch (Exception e) {

                            }
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.form_popup_delete_button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.dismiss();
                            }
                            catch (Exception e) {

                            }
                        }
                    });
            AlertDialog alert = builder.create();

            alert.show();

            // Returning true marks the long click as handled.
            return true;
        }

    }

    /**
     * Needs a built form that added the button tagged formObjectButton and a non-null
     * selectedForm; it updates the button's label and click target and stores the object code on
     * the form.
     */
    public void resetFormButton(WorkorderObject object) {
        Button objectButton = container.findViewWithTag("formObjectButton");
        objectButton.setText(object.getObjCode() + " " + object.getObjDescription());
        container.findViewWithTag("formObjectButton").setOnClickListener(new NewObjectOnClickListener(object, frag));
        selectedForm.obj_code = object.getObjCode();
    }

    /**
     * Changes only the form's object code, leaving the button label as it was.
     */
    public void setObjectToForm(WorkorderObject object) {
        selectedForm.obj_code = object.getObjCode();
    }

    /**
     * Delegates to the fragment, which opens its object layer for picking an object for this form.
     */
    public class SelectObjectOnClickListener implements View.OnClickListener {

        public SelectObjectOnClickListener () {

        }

        @Override
        public void onClick(View v) {
            frag.openObjectLayerForSelection();
        }
    }

    /**
     * Returns false when no form is selected or when a non-null entry comes back from
     * validateFormData; the first such entry is scrolled into view and marked with an error, and
     * later entries are not checked.
     */
    public boolean validateForm() {

        //remove focus from the edittext fields
        container.clearFocus();

        boolean valid = true;

        if (selectedForm != null) {

            List<CustomViewBuilder.Field> fields = selectedForm.validateFormData();

            for (CustomViewBuilder.Field field : fields) {

                // Null entries are skipped; the first non-null entry ends the loop below.
                if (field != null) {

                    View fieldView = container.findViewWithTag(field.cid);

                    // A field whose grandparent is an ExpandableLayout sits in a collapsible
                    // section, so the section is expanded and focus is requested to bring the
                    // field into view; other fields are scrolled to by their top offset.
                    if (fieldView.getParent().getParent() instanceof ExpandableLayout) {
                        ExpandableLayout el = (ExpandableLayout) fieldView.getParent().getParent();
                        if (!el.isExpanded())
                            el.expand();
                        scrollContainer.requestChildFocus(el, fieldView);
                    }
                    else {
                        scrollContainer.smoothScrollTo(0, fieldView.getTop());
                    }

                    //field type codes as returned by CustomViewBuilder.getTypeForData
                    int type = CustomViewBuilder.getTypeForData(field.field_type);

                    switch (type) {
                        case CustomViewBuilder.TEXT:
                            ((EditText) fieldView.findViewById(R.id.extraElementEditText)).setError(activity.getString(R.string.error_required));
                            break;
                        case CustomViewBuilder.NUMBER:
                            ((EditText) fieldView.findViewById(R.id.extraElementEditText)).setError(activity.getString(R.string.error_required));
                            break;
                        case CustomViewBuilder.RADIOGROUP:
                            RadioGroup radioGroup = fieldView.findViewById(R.id.extraElementSubElementContainerRadio);

                            // A radio group shows its error on its first button only, and only if
                            // it has any buttons.
                            if (radioGroup.getChildCount() > 0) {
                                RadioButton radio = (RadioButton) radioGroup.getChildAt(0);
                                radio.setError(activity.getString(R.string.error_required));
                            }
                            break;
                        case CustomViewBuilder.CHECKBOX:
                            AppCompatCheckBox checkbox = fieldView.findViewById(R.id.extra_element_checkbox);

                            checkbox.setError(activity.getString(R.string.error_required));
                            break;
                        case CustomViewBuilder.SIGNATURE:
                            TextView tv = fieldView.findViewById(R.id.extraElementTitel);
                            tv.setError(activity.getString(R.string.error_required));
                            break;
                        case CustomViewBuilder.PICTURE:
                            // A picture field returns at once: true when it is required and its
                            // value is non-empty, false otherwise, so entries after it are not
                            // checked.
                            if (field.required) {
                                if (field.field_options.value != null && !field.field_options.value.equals(""))
                                    valid = true;
                                else
                                    valid = false;
                            }
                            else
                                valid = false;
                            return valid;
                    }

                    //break on first error encountered
                    valid = false;
                    break;
                }
            }
        }
        else {
            valid = false;
        }

        return valid;
    }

    @Override
    public void onFormSelectedListener() {

    }

    @Override
    public void buildForm(CustomForm form) {
        // Set before setMenuItems so the menu switches to form mode.
        this.formOpened = true;

        setMenuItems();

        scrollContainer.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);

        build = new CustomViewBuilder(activity, inflater, form, frag, container);

        // If the builder produced no layout the method returns before the container is cleared, so
        // views already there stay in place.
        if (!build.isLayoutInstantiated())
            return;

        container.removeAllViews();

        LinearLayout view_last_el = null;

        View nameView = inflater.inflate(R.layout.extra_element_text_name, null);
        final EditText formnameEditText = nameView.findViewById(R.id.extraElementEditText);
        formnameEditText.setText(form.name);
        ImageButton btnClear = nameView.findViewById(R.id.buttonClearTitle);

        formnameEditText.setOnFocusChangeListener(new EditTextFocusChangeListener());
        // Every edit of the name field is written straight into form.name, so the name is kept
        // without a separate save step.
        formnameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (form != null) {
                    form.name = charSequence.toString();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnClear.setOnClickListener(new OnClearFormNameButtonClickListener(formnameEditText));

        container.addView(nameView);

        //add objectselector at top of form
        if (form.obj_code != null && !form.obj_code.equals("")) {
            SQLiteDatabase db = DatabaseHelper.Companion.getInstance(activity).getReadableDatabase();
            MicroOrm mOrm = new MicroOrm();
            WorkorderObject object = DatabaseHelper.Companion.getObject(db, mOrm, form.obj_code);
            Button btn = new Button(activity);
            // The tag lets resetFormButton find and update this button later.
            btn.setTag("formObjectButton");
            btn.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.apptheme_color_text_light, null));
            btn.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.bluebutton, null));

            if (object == null) {
                btn.setText(form.obj_code);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastHelper.makeText(frag.getContext(), frag.getString(R.string.msg_error)).show();
                    }
                });
            }
            else {
                btn.setText(object.getObjCode() + " " + object.getObjDescription());
                btn.setOnClickListener(new NewObjectOnClickListener(object, frag));
            }

            container.addView(btn);
        }
        else {

            try {
                SQLiteDatabase db = DatabaseHelper.Companion.getInstance(activity).getReadableDatabase();
                int count = DatabaseHelper.Companion.getObjectCountByDebtor(db, MainActivity.edit.getKlant().getDebtorno());

                if (count > 0) {
                    Button btn = new Button(activity);
                    btn.setTag("formObjectButton");
                    btn.setTextColor(ResourcesCompat.getColor(activity.getResources(), R.color.apptheme_color_text_light, null));
                    btn.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.bluebutton, null));
                    btn.setText(activity.getString(R.string.obj_select));
                    btn.setOnClickListener(new SelectObjectOnClickListener());
                    container.addView(btn);
                }
            }
            catch (Exception ignored) {
            }
        }

        // now add all the form fields
        for (LinearLayout view_el : build.getInstantiatedLayout()) {

            //header
            if (view_el.findViewById(R.id.expandable_layout_content) != null) {
                container.addView(view_el);
                view_last_el = view_el;
            }
            else {

                //fields following a header are not added here
                if (view_last_el == null) {
                    try {
                        // Views without the text input make findViewById return null; the
                        // resulting exception is printed and the view is still added.
                        view_el.findViewById(R.id.extraElementEditText).setOnFocusChangeListener(new EditTextFocusChangeListener());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    container.addView(view_el);
                }
            }
        }
    }

    /**
     * Does nothing until CyrebexView has a menu containing the camera item; in list mode the testo
     * and euroindex items are left as they are.
     */
    public void setMenuItems() {

        //if the menu is available
        if (CyrebexView.menu != null && CyrebexView.menu.findItem(R.id.action_input_from_camera) != null) {

            //if we are in form mode
            if (this.formOpened) {
                CyrebexView.menu.findItem(R.id.action_input_from_camera).setVisible(true);
                CyrebexView.menu.findItem(R.id.action_select_form).setVisible(false);
                CyrebexView.menu.findItem(R.id.action_add_form).setVisible(false);
                CyrebexView.menu.findItem(R.id.action_refresh_forms).setVisible(false);
                CyrebexView.menu.findItem(R.id.action_validate).setVisible(true);
                CyrebexView.menu.findItem(R.id.action_return_to_list).setVisible(true);

                // Each extra action is shown only when its tablet setting is exactly the string
                // "1"; a missing setting returns null and is skipped.
                if (Helper.getTabletSetting(activity, "TESTO_ENABLED") != null && Helper.getTabletSetting(activity, "TESTO_ENABLED").equals("1")) {
                    CyrebexView.menu.findItem(R.id.action_testo).setVisible(true);
                }

                if (Helper.getTabletSetting(activity, "EUROINDEX_ENABLED") != null && Helper.getTabletSetting(activity, "EUROINDEX_ENABLED").equals("1")) {
                    CyrebexView.menu.findItem(R.id.action_euroindex).setVisible(true);
                }
            }
            //we are in list mode
            else {
                CyrebexView.menu.findItem(R.id.action_input_from_camera).setVisible(false);
                CyrebexView.menu.findItem(R.id.action_select_form).setVisible(true);
                CyrebexView.menu.findItem(R.id.action_add_form).setVisible(true);
                CyrebexView.menu.findItem(R.id.action_refresh_forms).setVisible(true);
                CyrebexView.menu.findItem(R.id.action_validate).setVisible(false);
                CyrebexView.menu.findItem(R.id.action_return_to_list).setVisible(false);
            }
        }
    }

    /**
     * Setting empty text fires the name field's TextWatcher, so form.name also becomes empty.
     */
    public class OnClearFormNameButtonClickListener implements View.OnClickListener {

        EditText formname;

        public OnClearFormNameButtonClickListener(EditText editText) {
            this.formname = editText;
        }

        @Override
        public void onClick(View view) {
            formname.setText("");
        }
    }
}
