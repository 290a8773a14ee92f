/*
 * Turns a CustomForm's JSON into a RecyclerView form. The constructor parses the "fields" array
 * into Field objects, and getItemViewType maps each field_type to a view-type constant.
 * onCreateViewHolder inflates the matching row layout, and onBindViewHolder passes the row to a
 * configure method that fills it from its Field. Listeners created while binding write user input
 * straight back into the shared Field and Option objects, so the fields list is the live form
 * state. Text edits also reserialise that list into input_data.data, and saveInstance returns it
 * as JSON.
 */
package com.cyrebex.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrebex.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFormBuilder extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder, so a new type needs a case in all three.
     */
    public static final int HEADER = 7;
    public static final int CHECKBOX = 1;
    public static final int RADIOGROUP = 2;
    public static final int DROPDOWN = 3;
    public static final int TEXT = 4;
    public static final int SIGNATURE = 5;
    public static final int PICTURE = 6;
    /**
     * Kept so that CustomerTextWatcher can write the reserialised field list back into its data
     * string.
     */
    private final CustomForm input_data;
    /**
     * Bound rows read from this list, and listeners mutate its Field and Option objects in place;
     * getFields hands out this same list.
     */
    private List<CustomViewBuilder.Field> fields;
    /**
     * One Gson instance serves both the parse in the constructor and every serialisation
     * afterwards.
     */
    Gson gson = new Gson();
    /**
     * Reassigned on each onCreateViewHolder call. The configure methods take their Context from
     * it, which works because RecyclerView creates a holder before it binds one.
     */
    private LayoutInflater inflater;
    /**
     * Null until configureHeader runs. After that it holds the ExpandableLayout of the most
     * recently bound header, which onCreateViewHolder uses as the inflation parent for input rows.
     */
    private ExpandableLayout currentHeader = null;

    public CustomFormBuilder(CustomForm input_data) {
        this.input_data = input_data;
        // The anonymous TypeToken subclass captures List<Field> at runtime, so Gson builds Field
        // objects rather than generic maps.
        final Type listType = new TypeToken<List<CustomViewBuilder.Field>>() {
        }.getType();
        // Starts as an empty array, so a failed parse serialises to "[]" and fields becomes an
        // empty list rather than null, giving getItemCount 0.
        JSONArray array = new JSONArray();
        try {
            // The form data must be a JSON object with a "fields" array; a JSONException is
            // reported to Crashlytics and printed, and the form then has no fields.
            array = new JSONObject(input_data.data).getJSONArray("fields");
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Gson maps each JSON object in the array to a Field by member name. For example,
        // {"field_type":"text","label":"Name"} becomes a Field with those two values set.
        fields = gson.fromJson(array.toString(), listType);
    }

    /**
     * Tints a single button: the radio button when it is non-null, otherwise the checkbox, which
     * must then be non-null. Both states map to the outsmart_secondary colour, so the tint looks
     * the same checked or unchecked.
     */
    public static void setCheckBoxColor(AppCompatRadioButton appCompatRadioButton, AppCompatCheckBox appCompatCheckBox, int enabled, int disbaled) {
        // ColorStateList takes the first row whose state set matches the view. The first row
        // matches any unchecked state and the second matches any checked state.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
        };

        Context context = appCompatRadioButton != null ? appCompatRadioButton.getContext() : appCompatCheckBox.getContext();
        int[] colors = new int[]{
                ResourcesCompat.getColor(context.getResources(), R.color.outsmart_secondary, null),
                ResourcesCompat.getColor(context.getResources(), R.color.outsmart_secondary, null),
        };


        ColorStateList colorStateList = new ColorStateList(states, colors);

        if (appCompatRadioButton != null)
            appCompatRadioButton.setSupportButtonTintList(colorStateList);
        else appCompatCheckBox.setSupportButtonTintList(colorStateList);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType
    ) {
        // Stays null only for a view type outside the listed cases, and getItemViewType returns
        // none of those.
        RecyclerView.ViewHolder holder = null;
        // Captured here so the configure methods have a Context when they create checkboxes, radio
        // buttons and spinner adapters.
        inflater = LayoutInflater.from(parent.getContext());
        View view;

        switch (viewType) {
            case HEADER:
                view = inflater.inflate(R.layout.extra_element_header, parent, false);
                holder = new HeaderViewHolder(view);
                break;
            // Once a header has been bound, input rows are inflated against its ExpandableLayout,
            // so their LayoutParams are generated for that layout. attachToRoot is false, so
            // RecyclerView still adds the row to the list itself.
            case PICTURE:
                if (currentHeader != null) {
                    view = inflater.inflate(R.layout.extra_element_picture, currentHeader, false);
                } else {
                    view = inflater.inflate(R.layout.extra_element_picture, parent, false);
                }
                holder = new PictureViewHolder(view);
                break;
            case SIGNATURE:
                if (currentHeader != null) {
                    view = inflater.inflate(R.layout.extra_element_signature, currentHeader, false);
                } else {
                    view = inflater.inflate(R.layout.extra_element_signature, parent, false);
                }
                holder = new SignatureViewHolder(view);
                break;
            case TEXT:
                if (currentHeader != null) {
                    view = inflater.inflate(R.layout.extra_element_text, currentHeader, false);
                } else {
                    view = inflater.inflate(R.layout.extra_element_text, parent, false);
                }
                holder = new TextFieldViewHolder(view);
                break;

            case DROPDOWN:
                if (currentHeader != null) {
                    view = inflater.inflate(R.layout.extra_element_spinner, currentHeader, false);
                } else {
                    view = inflater.inflate(R.layout.extra_element_spinner, parent, false);
                }
                holder = new DropdownViewHolder(view);
                break;

            case RADIOGROUP:
                if (currentHeader != null) {
                    view = inflater.inflate(R.layout.extra_element_radiogroup, currentHeader, false);
                } else {
                    view = inflater.inflate(R.layout.extra_element_radiogroup, parent, false);
                }
                holder = new RadiogroupViewHolder(view);
                break;

            case CHECKBOX:
                if (currentHeader != null) {
                    view = inflater.inflate(R.layout.extra_element_selectbox, currentHeader, false);
                } else {
                    view = inflater.inflate(R.layout.extra_element_selectbox, parent, false);
                }
                holder = new CheckboxViewHolder(view);
                break;
            default:
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(
            RecyclerView.ViewHolder holder, int position
    ) {
        // holder.getItemViewType() is the type the holder was created with, so each cast matches
        // the holder class built in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case HEADER:
                configureHeader((HeaderViewHolder) holder, position);
                break;
            case PICTURE:
                configurePicture((PictureViewHolder) holder, position);
                break;
            case SIGNATURE:
                configureSignature((SignatureViewHolder) holder, position);
                break;
            case TEXT:
                configureTextField((TextFieldViewHolder) holder, position);
                break;

            case DROPDOWN:
                configureDropdown((DropdownViewHolder) holder, position);
                break;

            case RADIOGROUP:
                configureRadioGroup((RadiogroupViewHolder) holder, position);
                break;

            case CHECKBOX:
                configureCheckbox((CheckboxViewHolder) holder, position);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // field_type must be non-null. Matching is exact and case-sensitive, and any other value,
        // such as "select" or "Text", is shown as a dropdown.
        String field_type = fields.get(position).field_type;

        if (field_type.equals("checkboxes")) {
            return CHECKBOX;
        } else if (field_type.equals("radio")) {
            return RADIOGROUP;
        } else if (field_type.equals("text")) {
            return TEXT;
        } else if (field_type.equals("signature")) {
            return SIGNATURE;
        } else if (field_type.equals("picture")) {
            return PICTURE;
        } else if (field_type.equals("header")) {
            return HEADER;
        } else {
            return DROPDOWN;
        }

    }

    @Override
    public int getItemCount() {
        return fields.size();
    }

    /**
     * Returns the adapter's own list, so changes made through it show up in later binds and in
     * saveInstance.
     */
    public List<CustomViewBuilder.Field> getFields() {
        return fields;
    }

    public void setFields(List<CustomViewBuilder.Field> fieldList) {
        // Only swaps the list. The caller has to notify the adapter for the RecyclerView to
        // redraw.
        this.fields = fieldList;
    }

    public void insertItemToDataset(int position, CustomViewBuilder.Field field) {
        // Position must lie between 0 and size() inclusive, or List.add throws. The RecyclerView
        // sees the new row only after the caller notifies the adapter.
        fields.add(position, field);
    }

    public void configurePicture(PictureViewHolder holder, int position) {

    }

    public void configureTextField(TextFieldViewHolder holder, int position) {
        CustomViewBuilder.Field data = fields.get(position);

        if (data != null) {
            // A required field labelled "Name" shows "Name: *". An optional one shows "Name: "
            // with a trailing space.
            holder.getTitle().setText(data.label + ": " + (data.required ? "*" : ""));
            holder.getDescription().setVisibility(View.GONE);
            // The label is also used as the EditText hint, which is shown while the stored value
            // is empty.
            holder.getBoxcontainer().setHint(data.label);
            if (data.required) {
                holder.getDescription().setVisibility(View.GONE);
            }

            // Holders are recycled, so the watcher from a previous bind is detached first.
            // Otherwise the setText below would write this field's text into the earlier Field.
            if (holder.watcher != null) {
                holder.getBoxcontainer().removeTextChangedListener(holder.watcher);
            }

            // The EditText is refilled from the stored value before this field's watcher is
            // attached.
            holder.getBoxcontainer().setText(data.field_options.value);
            // The new watcher holds this position's Field, so later typing updates only this
            // field's value.
            holder.watcher = new CustomerTextWatcher(data, holder);
            holder.getBoxcontainer().addTextChangedListener(holder.watcher);
        }
    }

    public void configureSignature(SignatureViewHolder holder, int position) {

    }

    public void configureCheckbox(CheckboxViewHolder holder, int position) {
        CustomViewBuilder.Field data = fields.get(position);
        holder.getTitle().setText(data.label + (data.required ? "*" : ""));
        holder.getDescription().setVisibility(View.GONE);

        // A recycled holder still has the checkboxes of its previous field, so they are cleared
        // before this field's options are added.
        holder.getBoxcontainer().removeAllViews();
        for (CustomViewBuilder.Option option : data.field_options.options) {
            AppCompatCheckBox newCheckbox = new AppCompatCheckBox(inflater.getContext());
            newCheckbox.setText(option.label);
            newCheckbox.setTextColor(ResourcesCompat.getColor(inflater.getContext().getResources(), R.color.outsmart_secondary, null));
            // The checked state is restored before the listener is attached, so restoring it does
            // not write back into the Option.
            newCheckbox.setChecked(option.checked);
            setCheckBoxColor(null, newCheckbox, R.color.outsmart_secondary, R.color.outsmart_secondary);
            holder.getBoxcontainer().addView(newCheckbox);
            // Each checkbox gets its own listener bound to its Option, so several options of one
            // field can be checked at the same time.
            newCheckbox.setOnCheckedChangeListener(new MyOnCheckedChangeListener(option));
        }
    }

    public void configureRadioGroup(RadiogroupViewHolder holder, int position) {
        CustomViewBuilder.Field data = fields.get(position);
        holder.getTitle().setText(data.label + (data.required ? "*" : ""));
        holder.getDescription().setVisibility(View.GONE);

        // Clears the radio buttons left from the previous field when this holder is reused.
        holder.getBoxcontainer().removeAllViews();
        for (CustomViewBuilder.Option option : data.field_options.options) {
            AppCompatRadioButton newRadioButton = new AppCompatRadioButton(inflater.getContext());
            newRadioButton.setText(option.label);
            newRadioButton.setTextColor(ResourcesCompat.getColor(inflater.getContext().getResources(), R.color.outsmart_secondary, null));

            // The button is added to the RadioGroup before it is checked, so the group keeps a
            // single selection. Checking one button unchecks the others, and their listeners then
            // set those options to false.
            holder.getBoxcontainer().addView(newRadioButton);
            newRadioButton.setChecked(option.checked);
            setCheckBoxColor(newRadioButton, null, R.color.outsmart_secondary, R.color.outsmart_secondary);
            // Replaces the button tint with a list keyed on enabled state. Both of its entries are
            // the same outsmart_secondary colour.
            newRadioButton.setButtonTintList(new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_enabled},
                            new int[]{android.R.attr.state_enabled}
                    },
                    new int[]{
                            ResourcesCompat.getColor(inflater.getContext().getResources(), R.color.outsmart_secondary, null),
                            ResourcesCompat.getColor(inflater.getContext().getResources(), R.color.outsmart_secondary, null)
                    }
            ));
            newRadioButton.setOnCheckedChangeListener(new MyOnCheckedChangeListener(option));
        }
    }

    public void configureDropdown(DropdownViewHolder holder, int position) {
        CustomViewBuilder.Field data = fields.get(position);
        holder.getTitle().setText(data.label + (data.required ? "*" : ""));
        holder.getDescription().setVisibility(View.GONE);

        // Labels are added in option order, so spinner position i refers to options.get(i).
        // MyOnItemSelectedListener relies on this match.
        List<String> valueList = new ArrayList<String>();
        for (CustomViewBuilder.Option option : data.field_options.options) {
            valueList.add(option.label);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, valueList);

        holder.getBoxcontainer().setAdapter(dataAdapter);
        // The listener is attached before setSelection, so the restored selection also passes
        // through it. With no option checked, the Spinner's initial position 0 is reported, which
        // marks the first option checked.
        holder.getBoxcontainer().setOnItemSelectedListener(new MyOnItemSelectedListener(data.field_options.options));


        // If several options are checked, the last one wins. Because getPosition returns the first
        // matching label, a label that repeats, as in ["A","B","A"], selects index 0 even when the
        // third option is the checked one.
        for (CustomViewBuilder.Option option : data.field_options.options) {
            if (option.checked) {
                holder.getBoxcontainer().setSelection(dataAdapter.getPosition(option.label));
            }
        }
    }

    public void configureHeader(HeaderViewHolder holder, int position) {
        CustomViewBuilder.Field data = fields.get(position);
        // Header rows show only the label; the required marker is not added here.
        holder.getTitle().setText(data.label);
        // From this point on, onCreateViewHolder inflates input rows against this header's layout,
        // so the order in which headers are bound affects later rows.
        this.currentHeader = holder.getExpandableLayout();
        holder.getExpandableLayout().setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
            @Override
            public void onExpansionUpdate(float expansionFraction, int state) {

            }
        });
        // Tapping the title expands or collapses this header's own layout.
        holder.getTitle().setOnClickListener(new MyOnExpansionListener(holder.getExpandableLayout()));
    }

    public String saveInstance() {
        // Returns a bare JSON array, not the {"fields": [...]} object that the constructor parses
        // and afterTextChanged writes. It includes the check and selection state the listeners
        // have stored.
        return gson.toJson(fields);
    }

    public class PictureViewHolder extends RecyclerView.ViewHolder {
        private final EditText description;
        private final ImageView boxcontainer;
        private final ImageButton takeImage;
        private final TextView title;
        private final ImageButton thrashImage;

        public PictureViewHolder(View itemView) {
            super(itemView);
            boxcontainer = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.extraElementTitel);
            takeImage = itemView.findViewById(R.id.takeImage);
            thrashImage = itemView.findViewById(R.id.thrashImage);
            description = itemView.findViewById(R.id.extraElementDescription);
        }
    }

    /**
     * The clear button is wired once, when the holder is created, so it stays tied to this
     * holder's pad across rebinds.
     */
    public class SignatureViewHolder extends RecyclerView.ViewHolder {
        SignaturePad boxcontainer;
        TextView title;
        TextView description;
        ImageButton clearSignatureBtn;

        public SignatureViewHolder(View itemView) {
            super(itemView);
            boxcontainer = itemView.findViewById(R.id.extraElementSignature);
            title = itemView.findViewById(R.id.extraElementTitel);
            description = itemView.findViewById(R.id.extraElementOmschrijving);
            clearSignatureBtn = itemView.findViewById(R.id.signatureClearBtn);
            clearSignatureBtn.setOnClickListener(new OnSignatureClearClickedListener(boxcontainer));
        }
    }

    public class TextFieldViewHolder extends RecyclerView.ViewHolder {
        private final EditText boxcontainer;
        private TextView title;
        private TextView description;
        /**
         * Set to true only by CustomerTextWatcher when the text changes.
         */
        private boolean edit = false;
        /**
         * The watcher currently attached to boxcontainer, kept so that configureTextField can
         * detach it before rebinding.
         */
        private TextWatcher watcher;

        public TextFieldViewHolder(View itemView) {
            super(itemView);
            boxcontainer = itemView.findViewById(R.id.extraElementEditText);
            title = itemView.findViewById(R.id.extraElementTitel);
            description = itemView.findViewById(R.id.extraElementOmschrijving);
        }

        public TextView getTitle() {
            return title;
        }

        public void setTitle(TextView title) {
            this.title = title;
        }

        public TextView getDescription() {
            return description;
        }

        public void setDescription(TextView description) {
            this.description = description;
        }

        public EditText getBoxcontainer() {
            return boxcontainer;
        }

        public boolean isEdit() {
            return edit;
        }

        public void setEdit(boolean edit) {
            this.edit = edit;
        }
    }

    public class CheckboxViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout boxcontainer;
        private TextView title;
        private TextView description;

        public CheckboxViewHolder(View itemView) {
            super(itemView);
            boxcontainer = itemView.findViewById(R.id.extraElementSubElementContainerSelect);
            title = itemView.findViewById(R.id.extraElementTitel);
            description = itemView.findViewById(R.id.extraElementOmschrijving);
        }

        public LinearLayout getBoxcontainer() {
            return boxcontainer;
        }

        public void setBoxcontainer(LinearLayout boxcontainer) {
            this.boxcontainer = boxcontainer;
        }

        public TextView getTitle() {
            return title;
        }

        public void setTitle(TextView title) {
            this.title = title;
        }

        public TextView getDescription() {
            return description;
        }

        public void setDescription(TextView description) {
            this.description = description;
        }
    }

    public class RadiogroupViewHolder extends RecyclerView.ViewHolder {
        private RadioGroup boxcontainer;
        private TextView title;
        private TextView description;

        public RadiogroupViewHolder(View itemView) {
            super(itemView);
            boxcontainer = itemView.findViewById(R.id.extraElementSubElementContainerRadio);
            title = itemView.findViewById(R.id.extraElementTitel);
            description = itemView.findViewById(R.id.extraElementOmschrijving);
        }

        public RadioGroup getBoxcontainer() {
            return boxcontainer;
        }

        public void setBoxcontainer(RadioGroup boxcontainer) {
            this.boxcontainer = boxcontainer;
        }

        public TextView getTitle() {
            return title;
        }

        public void setTitle(TextView title) {
            this.title = title;
        }

        public TextView getDescription() {
            return description;
        }

        public void setDescription(TextView description) {
            this.description = description;
        }
    }

    public class DropdownViewHolder extends RecyclerView.ViewHolder {
        private Spinner boxcontainer;
        private TextView title;
        private TextView description;

        public DropdownViewHolder(View itemView) {
            super(itemView);
            boxcontainer = itemView.findViewById(R.id.extraElementSubElementContainerDropdown);
            title = itemView.findViewById(R.id.extraElementTitel);
            description = itemView.findViewById(R.id.extraElementOmschrijving);
        }

        public Spinner getBoxcontainer() {
            return boxcontainer;
        }

        public void setBoxcontainer(Spinner boxcontainer) {
            this.boxcontainer = boxcontainer;
        }

        public TextView getTitle() {
            return title;
        }

        public void setTitle(TextView title) {
            this.title = title;
        }

        public TextView getDescription() {
            return description;
        }

        public void setDescription(TextView description) {
            this.description = description;
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ExpandableLayout expandableLayout;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.expand_button);
            expandableLayout = itemView.findViewById(R.id.expandable_layout);
        }

        public TextView getTitle() {
            return title;
        }

        public void setTitle(TextView title) {
            this.title = title;
        }

        public ExpandableLayout getExpandableLayout() {
            return expandableLayout;
        }

        public void setExpandableLayout(ExpandableLayout expandableLayout) {
            this.expandableLayout = expandableLayout;
        }
    }

    /**
     * Copies each edit of a text row into its Field. After each edit it also writes the whole form
     * back to input_data.
     */
    public class CustomerTextWatcher implements TextWatcher {
        CustomViewBuilder.Field selected;
        TextFieldViewHolder vh;

        public CustomerTextWatcher(CustomViewBuilder.Field data, TextFieldViewHolder holderin) {
            selected = data;
            vh = holderin;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (selected != null) {
                // Stores the full current text, not just the changed range, so field_options.value
                // always matches what the EditText shows.
                selected.field_options.value = charSequence.toString();
                // Marks the holder as edited.
                vh.setEdit(true);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Every text change reserialises the whole field list into input_data.data, in the
            // same {"fields": [...]} form the constructor reads, so the CustomForm passed to the
            // constructor always holds the current text values, not only after an explicit save.
            input_data.data = gson.toJson(Collections.singletonMap("fields", fields));
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
    }

    /**
     * Writes a checkbox's or radio button's state into the Option it was created for. Only the
     * Field objects change here; input_data.data is rewritten at the next text edit, and
     * saveInstance reads them directly.
     */
    private class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        CustomViewBuilder.Option option;

        public MyOnCheckedChangeListener(CustomViewBuilder.Option optionin) {
            option = optionin;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            option.checked = b;
        }
    }

    /**
     * Holds the dropdown's Option list, which is indexed in the same order as the spinner's
     * labels.
     */
    private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        List<CustomViewBuilder.Option> options;

        public MyOnItemSelectedListener(List<CustomViewBuilder.Option> optionsin) {
            options = optionsin;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Every option is cleared before one is set, so exactly one ends up checked. For
            // example, picking position 2 of three options leaves checked as false, false, true.
            for (CustomViewBuilder.Option option : options) {
                option.checked = false;
            }
            CustomViewBuilder.Option sel_option = options.get(i);
            sel_option.checked = true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Toggles the ExpandableLayout it was built with, whichever view is clicked.
     */
    public class MyOnExpansionListener implements View.OnClickListener {

        ExpandableLayout expandableLayout;

        public MyOnExpansionListener(ExpandableLayout expandableLayoutin) {
            expandableLayout = expandableLayoutin;
        }

        @Override
        public void onClick(View view) {
            if (expandableLayout.isExpanded()) {
                expandableLayout.collapse();
            } else {
                expandableLayout.expand();
            }
        }
    }

    public class OnSignatureClearClickedListener implements View.OnClickListener {

        SignaturePad signaturePad;

        public OnSignatureClearClickedListener(SignaturePad signaturePadin) {
            signaturePad = signaturePadin;
        }

        @Override
        public void onClick(View view) {
            // Clears only this pad's drawing; the Field for the row is left as it is.
            signaturePad.clear();
        }
    }
}
