/*
 * Shows a dialog form for editing one ObjectPart. buildForm turns the part's fixed fields, its
 * four timestamps and the configured OBJECT_PART free fields into rows made by addObjectDetail,
 * and the save button reads those rows back into the same objectPart instance. Timestamps are
 * shown as dd-MM-yyyy HH:mm:ss and kept on the part as yyyy-MM-dd HH:mm:ss, and they are converted
 * in each direction. Pickers report back through onDateSet and onTimeSet, and the selectedPicker
 * field tells them which row to fill. The part-code row opens a searchable material list whose
 * pick arrives in onMaterialSelected.
 */
package com.cyrebex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fastaccess.datetimepicker.DatePickerFragmentDialog;
import com.fastaccess.datetimepicker.DateTimeBuilder;
import com.fastaccess.datetimepicker.callback.DatePickerCallback;
import com.fastaccess.datetimepicker.callback.TimePickerCallback;
import com.cyrebex.R;
import com.cyrebex.adapters.MaterialenSelecterenAdapter;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.fragments.flowsteps.interfaces.OnMaterialSelectedListener;
import com.cyrebex.objects.Field;
import com.cyrebex.objects.Material;
import com.cyrebex.objects.ObjectPart;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The fragment is its own date, time and material listener, so the results of the pickers and of
 * the material list come back to methods of this class.
 */
public class ObjectPartFragment extends DialogFragment implements DatePickerCallback, TimePickerCallback, OnMaterialSelectedListener {

    /**
     * Cursor behind the material list. showDialog sets it first, and each search in
     * material_zoek_watcher replaces it.
     */
    Cursor materialen_cursor;
    MaterialenSelecterenAdapter materialen_list_adapter;
    /**
     * The last material picked in the material dialog, stored by onMaterialSelected.
     */
    Material selectedMaterial;
    /**
     * Set to this fragment in onCreateView, so a click in the material list fills the part-code
     * row through onMaterialSelected.
     */
    private OnMaterialSelectedListener callback;
    Button newObjButton;
    /**
     * Names the row the open picker is for: one of the three calendar_* keys for the fixed
     * timestamp rows, or "freefield" for DATE and DATETIME free fields. onTimeSet and onDateSet
     * switch on it, and it stays null until the first picker opens.
     */
    String selectedPicker;
    /**
     * The part being edited. buildForm reads its values into the rows, and the save button writes
     * them back into this same object.
     */
    private ObjectPart objectPart = new ObjectPart();
    /**
     * Root view of the form, kept so the save handler and onMaterialSelected can find rows by id
     * after onCreateView has returned.
     */
    private View viewHolder;
    private Toolbar toolbar;
    /**
     * The material dialog being shown. The list's click handler dismisses it after passing the
     * pick on.
     */
    private Dialog materialDialog;

    /**
     * Each calendar holds the last value picked for its timestamp row and seeds that row's picker
     * the next time it opens. They start at the current time, not at the value shown in the row.
     */
    Calendar calendar_opr_timestamp_installation = Calendar.getInstance();
    Calendar calendar_opr_timestamp_create = Calendar.getInstance();
    Calendar calendar_opr_timestamp_mutate = Calendar.getInstance();
    /**
     * Shared by every DATETIME free field, so a picker opened on one of them starts at the time
     * last picked on any of them.
     */
    Calendar freeFieldTime = Calendar.getInstance();
    /**
     * The free-field row whose picker is open. onDateSet and onTimeSet write the picked value into
     * it.
     */
    private EditText temporaryEt;

    /**
     * Display format used in the form rows, e.g. 05-03-2024 14:30:00. onTimeSet also uses it to
     * write picked times.
     */
    SimpleDateFormat originalFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Date-only display format, used only by onDateSet for DATE free fields.
     */
    SimpleDateFormat originalDateFormat = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Format the timestamps are kept in on ObjectPart. The delete action also uses it to stamp the
     * deletion time.
     */
    SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * This field and editTextZoekMateriaal are bound by ButterKnife.bind in showDialog against the
     * material dialog layout. They stay null until showDialog first runs.
     */
    @BindView(R.id.MateriaalListPanel)
    ListView materialen_list;

    @BindView(R.id.editTextZoekMaterial)
    EditText editTextZoekMateriaal;

    /**
     * buildForm reads the part only during onCreateView, so call this before the view is created
     * for the form to show this part.
     */
    public void setObjectPart(ObjectPart op) {
        this.objectPart = op;
    }

    // newInstance constructor for creating fragment with arguments
    public static ObjectPartFragment newInstance(String title) {
        // The fragment starts with an empty ObjectPart. Call setObjectPart afterwards to edit an
        // existing one.
        ObjectPartFragment frag = new ObjectPartFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // configureToolbar runs here rather than in onCreateView's body because it needs the
        // toolbar field, which onCreateView sets first.
        super.onViewCreated(view, savedInstanceState);
        // Configure the toolbar
        configureToolbar();


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.objectpart_edit_popup, null, false);

        newObjButton = view.findViewById(R.id.buttonNewObject);
        toolbar = view.findViewById(R.id.toolbar);

        // The container for the form rows. buildForm's rows go in first, then the three option
        // checkboxes.
        final LinearLayout ll = view.findViewById(R.id.newObjectParameters);

        try {
            callback = this;
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

        buildForm(ll, inflater);

        // Each of the three checkboxes starts from a setting read through Helper and writes every
        // toggle straight back through Helper.
        CheckBox checkBox = new CheckBox(getContext());
        checkBox.setText(getString(R.string.save_as_copy));
        checkBox.setChecked(com.cyrebex.data.Helper.savePartAsCopy(getContext()));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                com.cyrebex.data.Helper.setSavePartAsCopy(getContext(), isChecked);
            }
        });
        ll.addView(checkBox);

        CheckBox partCloseAfterSave = new CheckBox(getContext());
        partCloseAfterSave.setText(getString(R.string.close_after_save));
        partCloseAfterSave.setChecked(com.cyrebex.data.Helper.partCloseAfterSave(getContext()));
        partCloseAfterSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                com.cyrebex.data.Helper.setPartCloseAfterSave(getContext(), isChecked);
            }
        });
        ll.addView(partCloseAfterSave);

        CheckBox addAsMaterial = new CheckBox(getContext());
        addAsMaterial.setText(getString(R.string.add_as_material));
        addAsMaterial.setChecked(com.cyrebex.data.Helper.partAddAsMaterial(getContext()));
        addAsMaterial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                com.cyrebex.data.Helper.setPartAddAsMaterial(getContext(), isChecked);
            }
        });
        ll.addView(addAsMaterial);


        // Kept before the click listener is set because the listener looks up rows through
        // viewHolder whenever a click happens later.
        viewHolder = view;


        // Copies the form into objectPart only when checkInternet reports a connection; offline,
        // checkInternet shows its popup and nothing is copied. The object and part codes are
        // required. An empty one sets an error on its row and returns, and fields copied earlier
        // in the same click stay set on objectPart.
        newObjButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInternet(true)) {
                    EditText opr_obj_code = viewHolder.findViewById(R.id.opr_obj_code);
                    if (opr_obj_code.getText().toString().length() == 0) {
                        opr_obj_code.setError("Object verplicht");
                        return;
                    }
                    objectPart.setOprObjCode(opr_obj_code.getText().toString());

                    EditText opr_prt_code = viewHolder.findViewById(R.id.opr_prt_code);
                    if (opr_prt_code.getText().toString().length() == 0) {
                        opr_prt_code.setError("Onderdeel verplicht");
                        return;
                    }
                    objectPart.setOprPrtCode(opr_prt_code.getText().toString());

                    EditText opr_serial_number = viewHolder.findViewById(R.id.opr_serial_number);
                    // Serial number, amount and warranty months are copied as typed strings, with
                    // no checks.
                    objectPart.setOprSerialNumber(opr_serial_number.getText().toString());

                    EditText opr_amount = viewHolder.findViewById(R.id.opr_amount);
                    objectPart.setOprAmount(opr_amount.getText().toString());


                    EditText opr_warranty_months = viewHolder.findViewById(R.id.opr_warranty_months);
                    objectPart.setOprWarrantyMonths(opr_warranty_months.getText().toString());


                    String opr_timestamp_installation = ((EditText) viewHolder.findViewById(R.id.opr_timestamp_installation)).getText().toString();
                    String opr_timestamp_warranty_expires = ((EditText) viewHolder.findViewById(R.id.opr_timestamp_warranty_expires)).getText().toString();
                    String opr_timestamp_create = ((EditText) viewHolder.findViewById(R.id.opr_timestamp_create)).getText().toString();
                    String opr_timestamp_mutate = ((EditText) viewHolder.findViewById(R.id.opr_timestamp_mutate)).getText().toString();

                    // Timestamps are converted and copied only when all four rows are filled. If
                    // any is empty, none of the four changes on objectPart and no message is
                    // shown.
                    if (opr_timestamp_installation.length() > 0
                            && opr_timestamp_warranty_expires.length() > 0
                            && opr_timestamp_create.length() > 0
                            && opr_timestamp_mutate.length() > 0) {

                        // Each value goes from display to storage format, e.g. "05-03-2024
                        // 14:30:00" becomes "2024-03-05 14:30:00".
                        opr_timestamp_installation = validateDate(opr_timestamp_installation);
                        opr_timestamp_warranty_expires = validateDate(opr_timestamp_warranty_expires);
                        opr_timestamp_create = validateDate(opr_timestamp_create);
                        opr_timestamp_mutate = validateDate(opr_timestamp_mutate);

                        // All four must pass isValidDateFormat. If any fails, none is set and the
                        // toast appears, but the free-field loop below still runs.
                        if(isValidDateFormat(opr_timestamp_installation)
                                && isValidDateFormat(opr_timestamp_warranty_expires)
                                && isValidDateFormat(opr_timestamp_create)
                                && isValidDateFormat(opr_timestamp_mutate)
                        ) {
                            //SpecialCase for dates
                            objectPart.setOprTimestampInstallation(opr_timestamp_installation);
                            objectPart.setOprTimestampWarrantyExpires(opr_timestamp_warranty_expires);
                            objectPart.setOprTimestampCreate(opr_timestamp_create);
                            objectPart.setOprTimestampMutate(opr_timestamp_mutate);
                        }
                        else
                        {
                            ToastHelper.makeText(getContext(), getString(R.string.obj_invalid_date_format)).show();
                        }
                    }

                    // Each configured OBJECT_PART field with order n is written through
                    // ObjectPart.setValValue<n>(String) from the row whose id is
                    // R.id.val_value_<n>. For example, a field with order 3 calls setValValue3
                    // with the content of R.id.val_value_3. DROPDOWN fields give the spinner's
                    // selected item as text, and other types give the EditText's text.
                    ArrayList<Field> fields = com.cyrebex.data.Helper.getFieldsForType(getContext(), "OBJECT_PART");
                    try {
                        Class<?> c = Class.forName("com.cyrebex.objects.ObjectPart");
                        Class<?> paramString[] = {String.class};
                        for (Field field : fields) {
                            Method method = c.getDeclaredMethod("setValValue" + field.getOrder(), paramString);
                            if (field.getType().equals("DROPDOWN")) {
                                Spinner valValue = viewHolder.findViewById(getResId("val_value_" + field.getOrder(), R.id.class));
                                method.invoke(objectPart, valValue.getSelectedItem().toString());
                            } else {
                                EditText valValue = viewHolder.findViewById(getResId("val_value_" + field.getOrder(), R.id.class));
                                method.invoke(objectPart, valValue.getText().toString());
                            }
                        }
                    } catch (Exception e) {
                        // One exception ends the whole loop, so fields after the one that threw
                        // are not copied. The error is only logged.
                        Log.e("ERROR", String.valueOf(e.getMessage()));
                    }

                }

            }
        });

        return view;
    }

    /**
     * Returns whether the active network reports itself connected, and no active network counts as
     * offline. With showPopup true, being offline also shows a dialog that cannot be cancelled by
     * tapping outside and closes only through its button.
     */
    public boolean checkInternet(boolean showPopup) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(getContext().CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (!isConnected && showPopup) {
            new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.no_internet_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.main_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
        return isConnected;
    }



    /**
     * This converts display format to storage format, for example "31-12-2023 08:00:00" to
     * "2023-12-31 08:00:00". Text that does not parse is returned as it is, so isValidDateFormat
     * rejects it and the save shows the invalid-date toast.
     */
    public String validateDate(String original) {
        Date date = null;
        try {
            date = originalFormat.parse(original);
        }
        catch (ParseException pe)
        {
        }
        return date != null ? targetFormat.format(date) : original;
    }

    /**
     * Accepts only text that parses as yyyy-MM-dd HH:mm:ss and formats back to exactly the same
     * string. The round trip refuses what lenient parsing lets through: "2024-02-30 10:00:00"
     * parses as 1 March and formats differently, "2024-3-5 10:00:00" formats as "2024-03-05
     * 10:00:00", and trailing text such as "...10:00:00x" is dropped by parse.
     */
    public boolean isValidDateFormat(String dateString) {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = sdf.parse(dateString);
            if (!dateString.equals(sdf.format(date))) {
                date = null;
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return date != null;
    }

    /**
     * buildForm uses this so a missing or empty stored timestamp shows as a blank row instead of
     * going through parse.
     */
    public static boolean isNullOrEmpty(String str) {
        if(str == null || str.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * Adds rows in a fixed order: object code, part code, serial number, amount, installation
     * time, warranty months, warranty expiry, create time, mutate time, then one row per
     * configured free field. Each row's input gets the id passed as key, which is how the save
     * handler, calculateWarrenty and onTimeSet find it again.
     */
    public void buildForm(LinearLayout ll, LayoutInflater inflater) {
        // These hold the display text for each timestamp row, and stay "" when the stored value is
        // null or empty.
        String opr_timestamp_installation = "";
        String opr_timestamp_warranty_expires = "";
        String opr_timestamp_create = "";
        String opr_timestamp_mutate = "";

        // Fixed rows all use the TEXT type and have no option list.
        ll.addView(addObjectDetail(inflater, getResources().getString(R.string.opr_obj_code), R.id.opr_obj_code, objectPart.getOprObjCode(), "TEXT", null));
        ll.addView(addObjectDetail(inflater, getResources().getString(R.string.opr_prt_code), R.id.opr_prt_code, objectPart.getOprPrtCode(), "TEXT", null ));
        ll.addView(addObjectDetail(inflater, getResources().getString(R.string.opr_serial_number), R.id.opr_serial_number, objectPart.getOprSerialNumber(), "TEXT", null ));
        ll.addView(addObjectDetail(inflater, getResources().getString(R.string.opr_amount), R.id.opr_amount, objectPart.getOprAmount(), "TEXT", null));
        try {
            // This is the opposite conversion, from the stored "yyyy-MM-dd HH:mm:ss" to the
            // display format. If the stored value cannot be parsed, the catch adds the row with
            // the value as stored, so the form still has a row with this id.
            opr_timestamp_installation = isNullOrEmpty(objectPart.getOprTimestampInstallation())?"":originalFormat.format(targetFormat.parse(objectPart.getOprTimestampInstallation()));
            ll.addView(addObjectDetail(inflater, getResources().getString(R.string.opr_timestamp_installation), R.id.opr_timestamp_installation, opr_timestamp_installation, "TEXT", null ));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ll.addView(addObjectDetail(inflater, getResources().getString(R.string.opr_timestamp_installation), R.id.opr_timestamp_installation, objectPart.getOprTimestampInstallation(), "TEXT", null ));
        }
        ll.addView(addObjectDetail(inflater, getResources().getString(R.string.opr_warranty_months), R.id.opr_warranty_months, objectPart.getOprWarrantyMonths(), "TEXT", null ));
        try {
            // calculateWarrenty and the save handler look up R.id.opr_timestamp_warranty_expires,
            // so a value that cannot be parsed still gets its row, as stored.
            opr_timestamp_warranty_expires = isNullOrEmpty(objectPart.getOprTimestampWarrantyExpires())?"":originalFormat.format(targetFormat.parse(objectPart.getOprTimestampWarrantyExpires()));
            ll.addView(addObjectDetail(inflater, getResources().getString(R.string.opr_timestamp_warranty_expires), R.id.opr_timestamp_warranty_expires, opr_timestamp_warranty_expires, "TEXT", null ));
        }catch(Exception e)
        {
            ll.addView(addObjectDetail(inflater, getResources().getString(R.string.opr_timestamp_warranty_expires), R.id.opr_timestamp_warranty_expires, objectPart.getOprTimestampWarrantyExpires(), "TEXT", null ));
        }


        try {
            // Create and mutate times convert the same way, e.g. stored "2024-03-05 14:30:00"
            // shows as "05-03-2024 14:30:00".
            opr_timestamp_create = isNullOrEmpty(objectPart.getOprTimestampCreate())?"":originalFormat.format(targetFormat.parse(objectPart.getOprTimestampCreate()));
            ll.addView(addObjectDetail(inflater, getResources().getString(R.string.opr_timestamp_create), R.id.opr_timestamp_create, opr_timestamp_create, "TEXT", null ));
        }catch(Exception e)
        {
            ll.addView(addObjectDetail(inflater, getResources().getString(R.string.opr_timestamp_create), R.id.opr_timestamp_create, objectPart.getOprTimestampCreate(), "TEXT", null ));
        }

        try {
            opr_timestamp_mutate = isNullOrEmpty(objectPart.getOprTimestampMutate())?"":originalFormat.format(targetFormat.parse(objectPart.getOprTimestampMutate()));
            ll.addView(addObjectDetail(inflater, getResources().getString(R.string.opr_timestamp_mutate), R.id.opr_timestamp_mutate, opr_timestamp_mutate, "TEXT", null ));
        }catch(Exception e)
        {
            ll.addView(addObjectDetail(inflater, getResources().getString(R.string.opr_timestamp_mutate), R.id.opr_timestamp_mutate, objectPart.getOprTimestampMutate(), "TEXT", null ));
        }

        // Each free field with order n gets its current value from ObjectPart.getValValue<n>() and
        // a row typed by field.getType(), with field.getValues() as the dropdown options. The row
        // id is R.id.val_value_<n>, the same id the save loop reads.
        ArrayList<Field> fields = com.cyrebex.data.Helper.getFieldsForType(getContext(), "OBJECT_PART");
        try {
            Class<?> c = Class.forName("com.cyrebex.objects.ObjectPart");
            for (Field field : fields) {
                Method method = c.getMethod("getValValue" + field.getOrder());
                String valValue = (String) method.invoke(objectPart);
                ll.addView(addObjectDetail(inflater, field.getName(), getResId("val_value_" + field.getOrder(), R.id.class),valValue,field.getType(),field.getValues() ));

            }
        } catch (Exception e) {
            // An exception ends the loop and is only logged, so free fields after the one that
            // threw get no row.
            Log.d("ObjPartError", String.valueOf(e.getMessage()));
        }
    }


    /**
     * Runs from onViewCreated because it needs the toolbar that onCreateView found.
     */
    private void configureToolbar() {
        // Inflate the toolbar menu
        toolbar.inflateMenu(R.menu.menu_edit_object_part);

        // dismissAllowingStateLoss closes the dialog even if the fragment's state has already been
        // saved.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle close click event
                dismissAllowingStateLoss();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Handle menu item selected
                if (item.getItemId() == android.R.id.home) {
                    dismissAllowingStateLoss();
                }
                // Handle clear button selected
                if (item.getItemId() == R.id.action_clear) {
                    // Mark the part as deleted
                    try {
                        objectPart.setLocal(true);
                        objectPart.setOprTimestampDelete(targetFormat.format(new Date()));
                    }
                    catch(Exception e)
                    {

                    }
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });

    }


    /**
     * Looks up a generated resource id by field name through reflection on the given R class. For
     * example, getResId("val_value_3", R.id.class) returns the value of R.id.val_value_3. A name
     * with no such field prints the stack trace and returns -1. The field is static, so the object
     * passed to getInt is ignored.
     */
    public static int getResId(String resourceName, Class<?> c) {
        try {
            java.lang.reflect.Field idField = c.getDeclaredField(resourceName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Inflates one object_detail_row and, by type, shows one of its inputs. TEXT, DATETIME and
     * DATE use object_edittext, NUMBER uses object_edittext_numeric, and DROPDOWN uses
     * object_spinner. The shown input then takes key as its id. For any other type, the row is
     * returned with its title unset and no id changed.
     */
    public View addObjectDetail(LayoutInflater inflater, String title, int key, String value, String type, String values) {
        // Build a detail row for the given field type

        String[] valueData = null;

        View view = inflater.inflate(R.layout.object_detail_row, null);
        TextView TitleText = view.findViewById(R.id.object_title);

        // A switch on a String throws NullPointerException when type is null, so every row needs a
        // type.
        switch (type) {
            case "TEXT" : {
                // set edittext

                TextView valueText = view.findViewById(R.id.object_textview);
                valueText.setVisibility(View.GONE);

                EditText valueEditText = view.findViewById(R.id.object_edittext);
                valueEditText.setVisibility(View.VISIBLE);
                valueEditText.setText(value);

                TitleText.setText(title);
                valueEditText.setHint(title);


                // These rows are recognised by comparing the title to the localized strings. The
                // four matches become tap-only (no keyboard, not focusable), and their click is
                // routed by the input's id, which setId below sets to key before any click can
                // happen.
                if(title.equals(getResources().getString(R.string.opr_timestamp_installation)) ||
                        title.equals(getResources().getString(R.string.opr_timestamp_create)) ||
                title.equals(getResources().getString(R.string.opr_timestamp_mutate)) ||
                title.equals(getResources().getString(R.string.opr_prt_code))
                        )
                {
                    valueEditText.setInputType(InputType.TYPE_NULL);
                    valueEditText.setFocusable(false);
                    valueEditText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (v.getId() == R.id.opr_prt_code) {
                                Toast.makeText(getActivity(), R.string.opr_prt_code, Toast.LENGTH_LONG).show();
                                // A new dialog is built on every tap and stored, so the list click
                                // dismisses the one currently shown.
                                materialDialog = showDialog();
                                materialDialog.show();
                            } else if (v.getId() == R.id.opr_timestamp_installation) {
                                // The picker opens at the last time picked for this row.
                                // selectedPicker is set right after show, and the picker only
                                // reports later through onTimeSet.
                                DatePickerFragmentDialog.newInstance(DateTimeBuilder.newInstance()
                                        .withTime(true)
                                        .with24Hours(true)
                                        .withTheme(R.style.PickersTheme)
                                        .withSelectedDate(calendar_opr_timestamp_installation.getTimeInMillis()))
                                        .show(getChildFragmentManager(), "DatePickerFragmentDialog");
                                selectedPicker = "calendar_opr_timestamp_installation";
                            } else if (v.getId() == R.id.opr_timestamp_create) {
                                DatePickerFragmentDialog.newInstance(DateTimeBuilder.newInstance()
                                        .withTime(true)
                                        .with24Hours(true)
                                        .withTheme(R.style.PickersTheme)
                                        .withSelectedDate(calendar_opr_timestamp_create.getTimeInMillis()))
                                        .show(getChildFragmentManager(), "DatePickerFragmentDialog");
                                selectedPicker = "calendar_opr_timestamp_create";
                            } else if (v.getId() == R.id.opr_timestamp_mutate) {
                                DatePickerFragmentDialog.newInstance(DateTimeBuilder.newInstance()
                                        .withTime(true)
                                        .with24Hours(true)
                                        .withTheme(R.style.PickersTheme)
                                        .withSelectedDate(calendar_opr_timestamp_mutate.getTimeInMillis()))
                                        .show(getChildFragmentManager(), "DatePickerFragmentDialog");
                                selectedPicker = "calendar_opr_timestamp_mutate";
                            }
                        }
                    });
                }

                // The watcher is added after setText above, so filling in the stored value does
                // not recompute the expiry; only later edits do.
                if(title.equals(getResources().getString(R.string.opr_warranty_months))) {
                    valueEditText.addTextChangedListener(new TextWatcher() {
                         @Override
                         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                         }

                         @Override
                         public void onTextChanged(CharSequence s, int start, int before, int count) {

                         }

                         @Override
                         public void afterTextChanged(Editable s) {
                             calculateWarrenty();
                         }
                     });
             }
                // This replaces the layout's own id on the input, so later lookups must use key.
                valueEditText.setId(key);

                break;
            }
            // Numeric rows use a separate EditText from the layout. The save loop still reads them
            // as plain text.
            case "NUMBER" : {
                // set edittext
                TextView valueText = view.findViewById(R.id.object_textview);
                valueText.setVisibility(View.GONE);

                EditText valueEditText = view.findViewById(R.id.object_edittext_numeric);
                valueEditText.setVisibility(View.VISIBLE);
                valueEditText.setText(value);

                TitleText.setText(title);
                valueEditText.setHint(title);
                valueEditText.setId(key);
                break;
            }

            // A date-time picker seeded from freeFieldTime. Its result reaches onTimeSet under
            // "freefield" and is written in display format.
            case "DATETIME" : {
                // set edittext
                TextView valueText = view.findViewById(R.id.object_textview);
                valueText.setVisibility(View.GONE);

                EditText valueEditText = view.findViewById(R.id.object_edittext);
                valueEditText.setVisibility(View.VISIBLE);
                valueEditText.setText(value);

                TitleText.setText(title);
                valueEditText.setHint(title);
                valueEditText.setInputType(InputType.TYPE_NULL);
                valueEditText.setFocusable(false);

                valueEditText.setOnClickListener(v -> {
                    // Set before the picker opens so the callback knows which row to fill, since
                    // every free field shares the "freefield" key.
                    temporaryEt = valueEditText;
                    DatePickerFragmentDialog.newInstance(DateTimeBuilder.newInstance()
                            .withTime(true)
                            .with24Hours(true)
                            .withTheme(R.style.PickersTheme)
                            .withSelectedDate(freeFieldTime.getTimeInMillis()))
                            .show(getChildFragmentManager(), "DatePickerFragmentDialog");
                    selectedPicker = "freefield";

                });
                valueEditText.setId(key);
                break;
            }

            // The picker opens with no builder, so it is not seeded from freeFieldTime. onDateSet
            // writes its result as date-only text, e.g. 05-03-2024.
            case "DATE" : {
                // set edittext
                TextView valueText = view.findViewById(R.id.object_textview);
                valueText.setVisibility(View.GONE);

                EditText valueEditText = view.findViewById(R.id.object_edittext);
                valueEditText.setVisibility(View.VISIBLE);
                valueEditText.setText(value);

                TitleText.setText(title);
                valueEditText.setHint(title);
                valueEditText.setInputType(InputType.TYPE_NULL);
                valueEditText.setFocusable(false);

                valueEditText.setOnClickListener(v -> {
                    temporaryEt = valueEditText;
                    DatePickerFragmentDialog.newInstance()
                            .show(getChildFragmentManager(), "DatePickerFragmentDialog");
                    selectedPicker = "freefield";
                });
                valueEditText.setId(key);
                break;
            }


            // Options come from values split on ";", e.g. "A;B;C" gives three entries.
            case "DROPDOWN" : {

                TextView valueText = view.findViewById(R.id.object_textview);
                valueText.setVisibility(View.GONE);
                if(values!=null) {
                    valueData = values.split(";");
                }

                Spinner valueSpinner = view.findViewById(R.id.object_spinner);
                valueSpinner.setVisibility(View.VISIBLE);
                TitleText.setText(title);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, valueData);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                valueSpinner.setAdapter(adapter);
                // The stored value is selected by its position among the options, e.g. value "B"
                // with "A;B;C" selects index 1.
                valueSpinner.setSelection(Arrays.asList(valueData).indexOf(value));
                valueSpinner.setId(key);
                break;
            }
        }

        return view;
    }

    /**
     * Sets the expiry row to the installation time plus the typed number of months, both in
     * display format, and disables the row while months are given. Clearing the months empties it
     * and enables it again. For example, installation "31-01-2024 08:00:00" plus 1 gives
     * "29-02-2024 08:00:00", because Calendar.add clamps to the last day of the shorter month.
     */
    private void calculateWarrenty() {
        EditText ett = getView().findViewById(R.id.opr_timestamp_warranty_expires);
        if(!(((EditText) getView().findViewById(R.id.opr_warranty_months)).getText().toString().equals("")))
        {
            // values
            String warrantyMonthsString = ((EditText) getView().findViewById(R.id.opr_warranty_months)).getText().toString();
            // The months field is a TEXT row, so non-numeric input leaves the expiry as it stands.
            int warrantyMonths;
            try {
                // parseInt also accepts a sign, so "-3" moves the date back three months.
                warrantyMonths = Integer.parseInt(warrantyMonthsString);
            } catch (NumberFormatException e) {
                return;
            }
            String startDateString = ((EditText) getView().findViewById(R.id.opr_timestamp_installation)).getText().toString();

            // the calender
            Calendar c = Calendar.getInstance();

            //the format of your date
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            //parse your startdate
            java.util.Date startDate = null;
            try {

                startDate = sdf.parse(startDateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if(startDate!=null) {
                //set the date to your calender
                c.setTime(startDate);
                //add number of months to the calendar
                c.add(Calendar.MONTH, warrantyMonths);
            }

            //format the new Date to a string for the textView
            String result = sdf.format(c.getTime());
            //fill the textView
            ett.setText(result);
            // While months are set, the expiry is derived and cannot be edited by hand.
            ett.setEnabled(false);
        }
        else
        {
            ett.setText("");
            ett.setEnabled(true);
        }
    }

    /**
     * Stores the picked instant in the calendar named by selectedPicker, so that row's next picker
     * opens there, and writes it to the row in display format, e.g. 05-03-2024 14:30:00. The
     * "freefield" case writes to temporaryEt instead.
     */
    @Override
    public void onTimeSet(long timeOnly, long milliseconds) {
        System.out.println(timeOnly + " " + milliseconds);
        switch (selectedPicker) {
            case "calendar_opr_timestamp_installation":

                calendar_opr_timestamp_installation.setTimeInMillis(milliseconds);
                EditText opr_timestamp_installation = getView().findViewById(R.id.opr_timestamp_installation);
                opr_timestamp_installation.setText(originalFormat.format(calendar_opr_timestamp_installation.getTime()));

                break;
            case "calendar_opr_timestamp_create":

                calendar_opr_timestamp_create.setTimeInMillis(milliseconds);
                EditText opr_timestamp_create = getView().findViewById(R.id.opr_timestamp_create);
                opr_timestamp_create.setText(originalFormat.format(calendar_opr_timestamp_create.getTime()));

                break;
            case "calendar_opr_timestamp_mutate":

                calendar_opr_timestamp_mutate.setTimeInMillis(milliseconds);
                EditText opr_timestamp_mutate = getView().findViewById(R.id.opr_timestamp_mutate);
                opr_timestamp_mutate.setText(originalFormat.format(calendar_opr_timestamp_mutate.getTime()));

                break;
            case "freefield":

                freeFieldTime.setTimeInMillis(milliseconds);
                temporaryEt.setText(originalFormat.format(freeFieldTime.getTime()));
                break;
        }

    }

    /**
     * Builds the full-screen material picker. It binds the list and search box from its layout,
     * loads materials for the selected category and the category list getAllCategories returns for
     * it, and turns a list click into a Material. With no selected category, or if building that
     * query throws, the query from getMaterialQuery(null) is used.
     */
    public Dialog showDialog() {
        LayoutInflater li = getActivity().getLayoutInflater();
        final View layout = li.inflate(R.layout.dialog_pick_materiaal, null, false);
        // Binding on every call points materialen_list and editTextZoekMateriaal at this new
        // layout's views. It must come before their use below.
        ButterKnife.bind(this, layout);
        final SQLiteDatabase db = DatabaseHelper.Companion.getInstance(getContext()).getReadableDatabase();
        String q = "";
        try {
            String selectedCategory = com.cyrebex.data.Helper.getSelectedCategory(getContext());
            if (selectedCategory == null) {
                // Throwing sends the no-category case into the catch, the same path as a failing
                // category lookup.
                throw new Exception("test");
            } else {
                List<String> allCategories = DatabaseHelper.Companion.getAllCategories(getContext(), selectedCategory);
                q = DatabaseHelper.Companion.getMaterialQuery(allCategories);
            }
        } catch (Exception e) {
            q = DatabaseHelper.Companion.getMaterialQuery(null);
        }
        materialen_cursor = db.rawQuery(q, null);
        materialen_list_adapter = new MaterialenSelecterenAdapter(getActivity(), materialen_cursor, true, "");
        materialen_list.setAdapter(materialen_list_adapter);

        // More than 30 rows turns on fast scroll with an always-visible thumb. The count comes
        // from the first query only.
        if (materialen_list.getCount() > 30) {
            materialen_list.setFastScrollEnabled(true);
            materialen_list.setFastScrollAlwaysVisible(true);
        }

        // Add events
        materialen_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clicked_view, int row_id, long id) {

                // The item is used as a Cursor and read by column name.
                Cursor c = (Cursor) materialen_list_adapter.getItem(row_id);

                Material material = new Material();
                material.setId(c.getString(c.getColumnIndex("_id")));
                material.setArtikelcode(c.getString(c.getColumnIndex("artikelcode")));
                material.setUnit(c.getString(c.getColumnIndex("unit")));
                material.setOmschrijving(c.getString(c.getColumnIndex("omschrijving")));
                material.setStukprijs(c.getString(c.getColumnIndex("stukprijs")));
                material.freeField1 = c.getString(c.getColumnIndex("freefield1"));
                material.freeField2 = c.getString(c.getColumnIndex("freefield2"));
                material.freeField3 = c.getString(c.getColumnIndex("freefield3"));
                material.freeField4 = c.getString(c.getColumnIndex("freefield4"));
                material.freeField5 = c.getString(c.getColumnIndex("freefield5"));

                // The callback fills the part-code row before the dialog closes.
                callback.onMaterialSelected(material);
                materialDialog.dismiss();
            }
        });

        // Each call binds a new search box, so each dialog's box gets its own watcher.
        editTextZoekMateriaal.addTextChangedListener(material_zoek_watcher);

        return new AlertDialog.Builder(getActivity(), R.style.AppThemeBlackNoTitleBarFullscreen)
                .setView(layout)
                .create();
    }

    /**
     * Runs the material query again on every edit of the search box. Under two characters it lists
     * everything for the category. From two characters on, it adds LIKE '%…%' conditions on
     * omschrijving, artikelcode, barcode and eancode.
     */
    public TextWatcher material_zoek_watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            final SQLiteDatabase db = DatabaseHelper.Companion.getInstance(getContext()).getReadableDatabase();

            List<String> allCategories = new ArrayList<String>();
            if (com.cyrebex.data.Helper.getSelectedCategory(getContext()) != null) {
                allCategories = DatabaseHelper.Companion.getAllCategories(getContext(), com.cyrebex.data.Helper.getSelectedCategory(getContext()));
            }
            String q = DatabaseHelper.Companion.getMaterialQuery(allCategories);
            if (s.length() >= 2) {
                if (s.toString().contains(" ")) {

                    // Every word has to match one of the searched columns

                    String[] delimitedWords = s.toString().split(" ");
                    for (int i = 0; i < delimitedWords.length; i++) {
                        // Double spaces leave empty pieces, e.g. "a  b" splits to "a", "" and "b".
                        // Those become null and are skipped.
                        if (delimitedWords[i].equals(""))
                            delimitedWords[i] = null;
                    }
                    // split drops trailing empty strings, so any non-empty array ends in a real
                    // word. At least one condition therefore follows the WHERE or AND added here.
                    if (delimitedWords.length > 0) {
                        // A query ending in MATERIAAL gets WHERE, and any other query gets the
                        // filter joined with AND.
                        if (q.endsWith("MATERIAAL")) q += " WHERE ";
                        else q += " AND ";
                    }
                    for (int k = 0; k < delimitedWords.length; k++)
                        if (delimitedWords[k] != null) {
                            // Single quotes are doubled for the SQL literal, e.g. o'ring becomes
                            // o''ring.
                            delimitedWords[k] = delimitedWords[k].replace("'", "''");
                            q += "  (omschrijving LIKE '%" + delimitedWords[k] + "%' OR artikelcode LIKE '%" + delimitedWords[k] + "%'  OR barcode LIKE '%" + delimitedWords[k] + "%'  OR eancode LIKE '%" + delimitedWords[k] + "%' ) AND ";
                        }
                    // Cutting the last four characters removes "AND " and leaves a trailing space.
                    if (q.endsWith(" AND ")) q = q.substring(0, q.length() - 4);
                } else {
                    String req = s.toString().replace("'", "''");
                    if (q.endsWith("MATERIAAL")) q += " WHERE ";
                    else q += " AND ";
                    // With no space, the whole text is one term, quoted the same way.
                    q += "(omschrijving LIKE '%" + req + "%' OR artikelcode LIKE '%" + req + "%'  OR barcode LIKE '%" + req + "%'  OR eancode LIKE '%" + req + "%') ";
                }
            }
            materialen_cursor = db.rawQuery(q, null);
            // Changing to the new cursor keeps the same adapter and closes the previous cursor.
            materialen_list_adapter.changeCursor(materialen_cursor);
            materialen_list_adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDateSet(long milliseconds) {
        // Only the "freefield" key is handled. It writes date-only text, e.g. 05-03-2024, and any
        // other key is ignored.
        switch (selectedPicker) {
            case "freefield":

                freeFieldTime.setTimeInMillis(milliseconds);
                temporaryEt.setText(originalDateFormat.format(freeFieldTime.getTime()));
                break;
        }
    }

    @Override
    public void onMaterialSelected(Material material) {
        // The part-code row is tap-only, so the picked material's artikelcode is how it gets its
        // value.
        Log.d("Geselecteerd", material.getArtikelcode());
        EditText et = viewHolder.findViewById(R.id.opr_prt_code);
        et.setText(material.getArtikelcode());
        selectedMaterial = material;
    }
}
