/*
 * Builds a right-aligned sliding panel of work-detail fields, inflates it from a layout and
 * attaches it to a RelativeLayout that the caller supplies, then keeps the fields in step with the
 * shared MainActivity.edit object. The constructor inflates the layout, binds the annotated views,
 * gives each editable field a text watcher or item-click listener, and applies show, hide and edit
 * rules read from tablet settings before the panel goes into the root. Data then flows both ways:
 * loadCyrebexValues pushes stored values into the fields, and every watcher writes each edit
 * straight back to MainActivity.edit. validateFields and showErrorMessages check the work
 * description and comment against the same required-field settings.
 */
package com.cyrebex.layers;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.slidinglayer.SlidingLayer;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.custom.InstantAutoComplete;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.CyrebexView;
import com.cyrebex.objects.Priority;
import com.cyrebex.objects.Solution;

public class SlidingWerkzaamheden {

    /**
     * The layer that slides in and out; setup adds a right-alignment rule to its layout params and
     * gives it shadow settings and open and close callbacks.
     */
    @BindView(R.id.slidingLayerWerkzaamheden)
    SlidingLayer mSlidingLayerWerkzaamheden;

    @BindView(R.id.editTextCyrebexOmschrijving)
    EditText editTextCyrebexOmschrijving;

    @BindView(R.id.shortWorkDescription)
    EditText shortWorkDescription;

    @BindView(R.id.Comment)
    EditText Comment;

    /**
     * priorityCode, errorCode and solutionCode lose their key listener during setup, so the user
     * changes them only by picking an entry from their adapter list.
     */
    @BindView(R.id.priorityCode)
    InstantAutoComplete priorityCode;

    @BindView(R.id.priorityMessage)
    EditText priorityMessage;

    @BindView(R.id.errorCode)
    InstantAutoComplete errorCode;

    @BindView(R.id.errorMessage)
    EditText errorMessage;

    @BindView(R.id.solutionCode)
    InstantAutoComplete solutionCode;

    @BindView(R.id.solutionMessage)
    EditText solutionMessage;

    /**
     * roundingAmount and minimumHours hold numbers as text; their watchers parse that text into
     * doubles and store 0.0 when it does not parse.
     */
    @BindView(R.id.roundingAmount)
    EditText roundingAmount;

    @BindView(R.id.minimumHours)
    EditText minimumHours;

    private boolean mShowOffset;
    private boolean mShowShadow;

    public LayoutInflater inflater;
    public MainActivity activity;
    private View slidingLayerWerkzaamhedenView;
    private final CyrebexView parentFragment;

    /**
     * The order matters: initWerkzaamhedenLayer needs the inflater set just before it, and addView
     * needs the view it creates. Because the watchers are installed before any values are loaded,
     * later setText calls already write through to MainActivity.edit.
     */
    public SlidingWerkzaamheden(MainActivity activity, RelativeLayout rootView, CyrebexView parentFragment) {
        this.activity = activity;
        this.parentFragment = parentFragment;
        this.inflater = activity.getLayoutInflater();

        this.initWerkzaamhedenLayer();
        rootView.addView(slidingLayerWerkzaamhedenView);
    }

    public EditText getWorkDescriptionEditText(){
        return editTextCyrebexOmschrijving;
    }

    public EditText getCommentEditText() {
        return Comment;
    }

    //region Public Methods

    /**
     * Check if sliding layer is open
     */
    public boolean isOpen() {
        // Reports the layer's own open state, so it stays correct whether the layer was opened
        // through open() or by the user.
        return mSlidingLayerWerkzaamheden.isOpened();
    }

    /**
     * Returns Sliding Layer for Werkzaamheden
     */
    public SlidingLayer getLayer() {
        return mSlidingLayerWerkzaamheden;
    }

    /**
     * Open Sliding Layer
     */
    public void open() {
        // Opening goes through the static CyrebexView.openLayer helper, while close below calls
        // closeLayer on the layer directly with true.
        CyrebexView.openLayer(mSlidingLayerWerkzaamheden);
    }

    /**
     * Close Sliding Layer
     */
    public void close() {
        mSlidingLayerWerkzaamheden.closeLayer(true);
    }

    /**
     * Set WorkDescription in CyrebexView
     */
    public void setEditTextCyrebexOmschrijving() {
        // Only the long work description is refreshed here; loadCyrebexValues refreshes all
        // fields.
        this.editTextCyrebexOmschrijving.setText(MainActivity.edit.getWorkDescription());
    }

    //endregion

    //region Inspections fields

    public void loadCyrebexValues()
    {
        // Copies every stored value into its field. Each setText fires that field's watcher, so
        // the value is stored again; a null string shows as empty text and the watcher then stores
        // an empty string in its place. The three code fields have no text watcher, so setting
        // them stores nothing and does not replace their descriptions.
        editTextCyrebexOmschrijving.setText(MainActivity.edit.getWorkDescription());
        shortWorkDescription.setText(MainActivity.edit.getShortWorkDescription());
        Comment.setText(MainActivity.edit.getComment());
        priorityMessage.setText(MainActivity.edit.getPriorityMessage());
        errorMessage.setText(MainActivity.edit.getErrorMessage());
        solutionMessage.setText(MainActivity.edit.getSolutionMessage());
        solutionCode.setText(MainActivity.edit.getSolutionCode());
        priorityCode.setText(MainActivity.edit.getPriorityCode());
        errorCode.setText(MainActivity.edit.getErrorCode());
        // Concatenating with an empty string turns the double into text, for example 1.5 into
        // "1.5", which the watcher parses back into 1.5.
        roundingAmount.setText(MainActivity.edit.getRoundingAmount() + "");
        minimumHours.setText(MainActivity.edit.getMinimumHours() + "");
    }

    /**
     * Switches every field except the long work description, whose enabled state comes from
     * setFieldsVisibility and disableFields instead. Passing true also enables minimumHours and
     * roundingAmount, which setup leaves disabled.
     */
    public void toggleEnableFields(boolean enabled)
    {
        shortWorkDescription.setEnabled(enabled);
        Comment.setEnabled(enabled);
        priorityMessage.setEnabled(enabled);
        errorMessage.setEnabled(enabled);
        solutionMessage.setEnabled(enabled);
        solutionCode.setEnabled(enabled);
        priorityCode.setEnabled(enabled);
        errorCode.setEnabled(enabled);
        roundingAmount.setEnabled(enabled);
        minimumHours.setEnabled(enabled);
    }

    /**
     * Locks only the long work description; nothing in this class enables it again except
     * setFieldsVisibility during setup.
     */
    public void disableFields()
    {
        editTextCyrebexOmschrijving.setEnabled(false);
    }

    public void resetLayerFields()
    {
        // Clearing the text fires the work description watcher, so the work description in
        // MainActivity.edit also becomes an empty string.
        editTextCyrebexOmschrijving.setText("");
    }

    /**
     * Set Fields for Priority in Sliding Werkzaamheden Layer
     */
    private void setPriorityFields()
    {
        // Each Priority in the list is shown through ArrayAdapter's default rendering, which uses
        // the item's toString.
        ArrayAdapter<Priority> adapter =
                new ArrayAdapter<>(
                        this.activity,
                        android.R.layout.simple_spinner_item,
                        Helper.getPriorityList(this.activity));

        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        priorityCode.setAdapter(adapter);

        // With no key listener the field cannot be typed into, so its text changes only through
        // the item-click handler below or through setText in loadCyrebexValues.
        priorityCode.setKeyListener(null);

        // The description stays editable after a code is picked; each change is stored, and any
        // exception from the store call is swallowed so that typing goes on.
        priorityMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    MainActivity.edit.setPriorityMessage(s.toString());
                }
                catch (Exception e) {};
            }
        });

        priorityCode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The item is read back from the adapter by position, so the cast matches the
                // Priority list given to the adapter above.
                Priority item = (Priority) adapterView.getAdapter().getItem(position);
                // The description is replaced only when a different code is picked, so choosing
                // the current code again keeps any text the user edited. A null stored priority
                // code counts as different.
                if (MainActivity.edit.getPriorityCode() == null || !MainActivity.edit.getPriorityCode().equals(item.getData())){
                    MainActivity.edit.setPriorityCode(item.getData());
                    // Setting the description also fires the priorityMessage watcher, so the new
                    // description reaches MainActivity.edit as well.
                    priorityMessage.setText(item.getDescription());
                }
            }
        });
    }

    /**
     * Set Fields for Solution in Sliding Werkzaamheden Layer
     */
    private void setSolutionFields()
    {
        // Same pattern as setPriorityFields, using the solution list and the solution message
        // field.
        ArrayAdapter<Solution> adapter =
                new ArrayAdapter<>(
                        this.activity,
                        android.R.layout.simple_spinner_item,
                        Helper.getSolutionList(this.activity));

        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        solutionCode.setAdapter(adapter);

        solutionCode.setKeyListener(null);

        solutionMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try
                {
                    MainActivity.edit.setSolutionMessage(s.toString());
                }
                catch (Exception e) {}
            }
        });


        solutionCode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Solution item = (Solution) adapterView.getAdapter().getItem(position);
                // When the picked code differs from the stored one, the code is stored and the
                // item's description replaces the message text, which the watcher then stores as
                // well; picking the current code again keeps the edited text.
                if (!MainActivity.edit.getSolutionCode().equals(item.getData())) {
                    MainActivity.edit.setSolutionCode(item.getData());
                    solutionMessage.setText(item.getDescription());
                }
            }
        });
    }

    /**
     * Set Fields for errors on Sliding Werkzaamheden Layer
     */
    private void setErrorFields()
    {

        //Get errorlist
        ArrayAdapter<com.cyrebex.objects.Error> adapter =
                new ArrayAdapter<>(
                        this.activity,
                        android.R.layout.simple_spinner_item,
                        Helper.getErrorList(this.activity));

        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Same pattern as the priority and solution fields, using the error list.
        errorCode.setAdapter(adapter);

        // Prevent keyboard input
        errorCode.setKeyListener(null);

        errorMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    MainActivity.edit.setErrorMessage(s.toString());
                }
                catch (Exception e) {}
            }
        });

        errorCode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                com.cyrebex.objects.Error item = (com.cyrebex.objects.Error) adapterView.getAdapter().getItem(position);
                // A different error code replaces the stored code and the message text, and the
                // message watcher stores the new text; picking the current code changes nothing.
                if (!MainActivity.edit.getErrorCode().equals(item.getData())) {
                    MainActivity.edit.setErrorCode(item.getData());
                    errorMessage.setText(item.getDescription());
                }
            }
        });
    }

    /**
     * Listener for work description field
     */
    private void setWorkDescriptionField() {
        // Every change to the long work description is stored in MainActivity.edit right away,
        // including text set by loadCyrebexValues and resetLayerFields.
        editTextCyrebexOmschrijving.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try
                {
                    MainActivity.edit.setWorkDescription(s.toString());
                }
                catch (Exception e) {}
            }
         });
    }

    /**
     * Listener for short work description field
     */
    private void setShortDescriptionField() {
        // Every change to the short work description is stored right away.
        shortWorkDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    MainActivity.edit.setShortWorkDescription(s.toString());
                }
                catch (Exception e) {}
            }
        });
    }

    private void setMinimumHours() {
        // The field starts read-only; toggleEnableFields(true) is the only call here that enables
        // it again.
        minimumHours.setEnabled(false);
        minimumHours.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Text that does not parse, such as "" or "1,5", raises NumberFormatException
                    // and stores 0.0 instead, while "2.5" stores 2.5.
                    MainActivity.edit.setMinimumHours(Double.parseDouble(s.toString()));
                }
                catch (Exception e) {
                    MainActivity.edit.setMinimumHours(0.0);
                }
            }
        });
    }

    private void setRoundingAmount() {
        // Same handling as minimum hours: read-only at first, parsed on each change, 0.0 when
        // parsing fails.
        roundingAmount.setEnabled(false);
        roundingAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try
                {
                    MainActivity.edit.setRoundingAmount(Double.parseDouble(s.toString()));
                }
                catch (Exception e)
                {
                    MainActivity.edit.setRoundingAmount(0.0);
                }
            }
        });
    }

    /**
     * Listener for comment
     */
    private void setCommentField() {
        // Every change to the comment is stored right away.
        Comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    MainActivity.edit.setComment(s.toString());
                }
                catch (Exception e) {}
            }
        });
    }

    /**
     * Validate required fields
     */
    public boolean validateFields() {
        // A rule applies only when its tablet setting is exactly "1"; null or any other value
        // leaves the field optional. The work description is checked before the comment, and the
        // first empty required field returns false. Text made only of spaces counts as filled,
        // since only "" fails.
        if (Helper.getTabletSetting(activity, "WORKDESCRIPTION_REQUIRED") != null && Helper.getTabletSetting(activity, "WORKDESCRIPTION_REQUIRED").equals("1")) {
            if (editTextCyrebexOmschrijving.getText().toString().equals(""))
                return false;
        }

        if (Helper.getTabletSetting(activity, "COMMENT_REQUIRED") != null && Helper.getTabletSetting(activity, "COMMENT_REQUIRED").equals("1")) {
            if (Comment.getText().toString().equals("")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Set error messages for required fields
     */
    public void showErrorMessages() {
        // Runs the same checks as validateFields but marks every empty required field instead of
        // stopping at the first, so both fields can show an error at once.
        if (Helper.getTabletSetting(activity, "WORKDESCRIPTION_REQUIRED") != null && Helper.getTabletSetting(activity, "WORKDESCRIPTION_REQUIRED").equals("1")) {
            if (editTextCyrebexOmschrijving.getText().toString().equals(""))
                editTextCyrebexOmschrijving.setError(this.activity.getString(R.string.error_workdescription_required));
        }

        if (Helper.getTabletSetting(activity, "COMMENT_REQUIRED") != null && Helper.getTabletSetting(activity, "COMMENT_REQUIRED").equals("1")) {
            if (Comment.getText().toString().equals(""))
                Comment.setError(this.activity.getString(R.string.error_workdescription_required));
        }
    }

    /**
     * Each rule shows or hides the view three parents above its field, so the whole surrounding
     * container goes with it; a setting of "1" shows it, and null or any other value hides it.
     * minimumHours and the message fields get no rule here.
     */
    private void setFieldsVisibility()
    {
        ((View)Comment.getParent().getParent().getParent()).setVisibility(Helper.getTabletSetting(this.activity,"SHOW_COMMENT") != null && Helper.getTabletSetting(this.activity,"SHOW_COMMENT").equals("1") ? View.VISIBLE : View.GONE);
        ((View)shortWorkDescription.getParent().getParent().getParent()).setVisibility(Helper.getTabletSetting(this.activity,"SHOW_SHORTWORKDESCRIPTION") != null && Helper.getTabletSetting(this.activity,"SHOW_SHORTWORKDESCRIPTION").equals("1") ? View.VISIBLE : View.GONE);

        ((View)priorityCode.getParent().getParent().getParent()).setVisibility(Helper.getTabletSetting(this.activity,"SHOW_PRIORITYCODE") != null && Helper.getTabletSetting(this.activity,"SHOW_PRIORITYCODE").equals("1") ? View.VISIBLE : View.GONE);
        ((View)errorCode.getParent().getParent().getParent()).setVisibility(Helper.getTabletSetting(this.activity, "SHOW_ERRORCODES") != null && Helper.getTabletSetting(this.activity, "SHOW_ERRORCODES").equals("1") ? View.VISIBLE : View.GONE);
        ((View)solutionCode.getParent().getParent().getParent()).setVisibility(Helper.getTabletSetting(this.activity, "SHOW_SOLUTIONCODES") != null && Helper.getTabletSetting(this.activity, "SHOW_SOLUTIONCODES").equals("1") ? View.VISIBLE : View.GONE);
        ((View)roundingAmount.getParent().getParent().getParent()).setVisibility(Helper.getTabletSetting(this.activity, "SHOW_ROUNDING_AMOUNT") != null && Helper.getTabletSetting(this.activity, "SHOW_ROUNDING_AMOUNT").equals("1") ? View.VISIBLE : View.GONE);


        // The work description stays editable unless DISABLE_WORKDESCRIPTION_EDIT is exactly "1".
        editTextCyrebexOmschrijving.setEnabled(!(Helper.getTabletSetting(this.activity, "DISABLE_WORKDESCRIPTION_EDIT") != null && Helper.getTabletSetting(this.activity, "DISABLE_WORKDESCRIPTION_EDIT").equals("1")));
    }

    //endregion

    //region Sliding layer

    /**
     * Setup layout settings for Sliding Werkzaamheden Layer
     */
    private void initWerkzaamhedenLayer() {
        // Inflating with a null parent means layout params come from the inflated root, which the
        // cast of the layer's layout params below assumes is a RelativeLayout.LayoutParams.
        slidingLayerWerkzaamhedenView = this.inflater.inflate(R.layout.slidinglayer_werkzaamheden, null);

        // Binding fills every @BindView field from the inflated view; each setup call after this
        // reads those fields and would fail without it.
        ButterKnife.bind(this, slidingLayerWerkzaamhedenView);

        // Adapters and listeners go in before setFieldsVisibility, and all of this setup runs
        // before the constructor adds the view to the root.
        setPriorityFields();
        setSolutionFields();
        setErrorFields();
        setCommentField();
        setMinimumHours();
        setRoundingAmount();
        setShortDescriptionField();
        setWorkDescriptionField();
        setFieldsVisibility();

        // The params object is changed and then set back on the layer below so the right alignment
        // takes effect.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mSlidingLayerWerkzaamheden.getLayoutParams();
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mSlidingLayerWerkzaamheden.setClickable(false);
        // Opening refreshes the options menu; closing also resets the action bar title before
        // refreshing the menu, so the activity's menu follows the layer state.
        mSlidingLayerWerkzaamheden.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                activity.supportInvalidateOptionsMenu();
            }

            @Override
            public void onClose() {
                activity.setActionBarTitle(activity.getString(R.string.fragment_cyrebexView_set_action_close));
                activity.supportInvalidateOptionsMenu();
            }

            @Override
            public void onOpened() {

            }

            @Override
            public void onClosed() {

            }
        });
        mSlidingLayerWerkzaamheden.setLayoutParams(rlp);
        // Raises the layer above its sibling views so that its contents draw on top of them.
        mSlidingLayerWerkzaamheden.bringToFront();

        mShowShadow = true;

        editTextCyrebexOmschrijving.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event unconsumed, so the text field still handles the
                // touch itself; the parent only stops intercepting, which lets the field scroll
                // its own text.
                return false;
            }
        });

        // Set Slide Draw
        mSlidingLayerWerkzaamheden.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingLayerWerkzaamheden.setShadowDrawable(R.drawable.sidebar_shadow);
        mSlidingLayerWerkzaamheden.setOffsetWidth(0);
    }

    //endregion

}
