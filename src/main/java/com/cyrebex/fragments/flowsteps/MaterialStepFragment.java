/*
 * Provides one step of a worksheet flow where the user adds, edits and deletes material lines on
 * the shared worksheet held in MainActivity.edit. The step's type parameter, read in onCreateView
 * into param1, filters the list, feeds the running total and presets the type field. Clicking a
 * row loads it into the form and stores it in selected_material, so the add button edits that row
 * instead of creating a new one. A catalogue pick, reached through onMaterialSelected, or
 * calculator results, through setAantal and setMaterialDescription, fill the same form. After
 * every change the list adapter is rebuilt from the worksheet and setTotalPrice refreshes the
 * total.
 */
package com.cyrebex.fragments.flowsteps;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;
import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.adapters.MaterialListItem;
import com.cyrebex.adapters.MaterialenAdapter;
import com.cyrebex.custom.InstantAutoComplete;
import com.cyrebex.custom.LinkedHashMapAdapter;
import com.cyrebex.data.DatabaseHelper;
import com.cyrebex.data.Helper;
import com.cyrebex.fragments.CalculatorFragment;
import com.cyrebex.fragments.PickMaterialFragment;
import com.cyrebex.fragments.flowsteps.interfaces.CalculatorFragmentListener;
import com.cyrebex.fragments.flowsteps.interfaces.OnMaterialSelectedListener;
import com.cyrebex.objects.Material;
import com.cyrebex.objects.MaterialType;
import com.cyrebex.objects.TableListRow;
import com.cyrebex.objects.Worksheet;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.chalup.microorm.MicroOrm;

public class MaterialStepFragment extends BaseStepFragment implements OnMaterialSelectedListener, CalculatorFragmentListener {
    /**
     * Row that the form is editing. When null, the add button appends a new line; when set, the
     * button writes the form back into this object and then clears it.
     */
    MaterialListItem selected_material;
    /**
     * Catalogue material picked in the search dialog; it is held only until updateMaterialVelden
     * copies it into the form, which then clears it again.
     */
    Material selected_from_materials;

    @BindView(R.id.editTextMateriaal)
    EditText materiaal;

    @BindView(R.id.editTextMateriaalCode)
    EditText materiaalcode;

    @BindView(R.id.buttonMateriaalToevoegen)
    Button materiaal_toevoegen_button;

    @BindView(R.id.editTextMateriaalEenheid)
    EditText unit;

    @BindView(R.id.editTextAantal)
    EditText aantal;

    @BindView(R.id.buttonRekenhulpAantal)
    Button buttonRekenhulpAantal;

    @BindView(R.id.editTextPrijsStuk)
    EditText prijsstuk;

    @BindView(R.id.editTextTotaal)
    EditText totaal;

    @BindView(R.id.textViewTotalMaterial)
    TextView textViewTotalMaterial;

    @BindView(R.id.MaterialenList)
    ListView materialenlistView;

    @BindView(R.id.TableHeaderMateriaalType)
    TextView tableHeaderMateriaalType;

    @BindView(R.id.TableHeaderWarehouse)
    TextView tableHeaderWarehouse;

    @BindView(R.id.materialType)
    InstantAutoComplete materialType;

    @BindView(R.id.input_materialType)
    TextInputLayout materialTypeInputLayout;

    @BindView(R.id.materialFreeField1InputLayout)
    TextInputLayout materialFreeField1InputLayout;

    @BindView(R.id.materialFreeField2InputLayout)
    TextInputLayout materialFreeField2InputLayout;

    @BindView(R.id.materialFreeField3InputLayout)
    TextInputLayout materialFreeField3InputLayout;

    @BindView(R.id.materialFreeField4InputLayout)
    TextInputLayout materialFreeField4InputLayout;

    @BindView(R.id.materialFreeField5InputLayout)
    TextInputLayout materialFreeField5InputLayout;

    @BindView(R.id.materialFreeField1)
    EditText materialFreeField1;

    @BindView(R.id.materialFreeField2)
    EditText materialFreeField2;

    @BindView(R.id.materialFreeField3)
    EditText materialFreeField3;

    @BindView(R.id.materialFreeField4)
    EditText materialFreeField4;

    @BindView(R.id.materialFreeField5)
    EditText materialFreeField5;

    /**
     * Type filter for this step, copied from the step argument when that is non-empty; otherwise
     * it stays the empty string. It is used for the list filter, the total and the type preset.
     */
    private String param1 = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_step_material, container, false);
        ButterKnife.bind(this, view);

        // The table of free fields is shown only when a default material configuration exists;
        // otherwise the container keeps its layout visibility.
        List<TableListRow> row = MainActivity.helper.getDefaultMaterialConfig(mActivity);
        if(row != null && row.size() > 0)
            view.findViewById(R.id.TableFreeFieldContainer).setVisibility(View.VISIBLE);

        Bundle bundle = getArguments();
        // getArguments must hold a non-null "flowStepParameter1" string here, because equals is
        // called on it directly.
        if(!bundle.getString("flowStepParameter1").equals("")) {
            param1 = bundle.getString("flowStepParameter1");
        }
        return view;
    }

    @Override
    public void onStepOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search_material) {
            PickMaterialFragment pickMaterialFragment = new PickMaterialFragment();

            // This fragment is set as the dialog's target with request code 3739, and it
            // implements OnMaterialSelectedListener, whose onMaterialSelected fills the form.
            pickMaterialFragment.setTargetFragment(this, 3739);
            pickMaterialFragment.show(getFragmentManager(), "pickMaterialFragment");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners must be attached before disableFields runs, because disableFields removes the
        // long-click listener that is set here.
        initMaterialenLayer();
        Worksheet edit = MainActivity.edit;
        // The form is locked when the worksheet status is "Verzonden", or when it has a shadow
        // order other than "0" and belongs to a different employee number than the current worker.
        if(edit.getStatus().equals("Verzonden")
                || (!edit.getShadowOrder().equals("0") && !edit.getWorksheetOwner().equals(MainActivity.helper.getWorker().getEmployeeNr())))
        {
            disableFields();
        }

        // The type and warehouse column headers appear only when types or warehouses exist;
        // otherwise they use GONE so they take no space.
        if(Helper.getMaterialTypes(mActivity).size() > 0) {
            tableHeaderMateriaalType.setVisibility(View.VISIBLE);
        } else {
            tableHeaderMateriaalType.setVisibility(View.GONE);
        }

        if(DatabaseHelper.Companion.getAllWarehouses(mActivity, new MicroOrm()).size() > 0) {
            tableHeaderWarehouse.setVisibility(View.VISIBLE);
        } else {
            tableHeaderWarehouse.setVisibility(View.GONE);
        }
    }

    private void initMaterialenLayer() {
        //Het onTouch deel zorgt ervoor dat je in de listView kan scrollen omdat er een scrollview achter zit..
        materiaal.setOnTouchListener((view, motionEvent) -> {
            view.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });

        // Only makes the calculator button visible when the settings allow it; with true it never
        // hides the button.
        toggleCalculator(true);

        buttonRekenhulpAantal.setOnClickListener(v -> {
            CalculatorFragment calculator = new CalculatorFragment();
            calculator.setTargetFragment(MaterialStepFragment.this, 0);
            calculator.show(getFragmentManager(), "pick_amount");
        });

        // The adapter gets the worksheet lines filtered by param1. Each later change rebuilds it
        // the same way instead of notifying the old adapter.
        materialenlistView.setAdapter(new MaterialenAdapter(mActivity, MainActivity.edit.getMaterialsByType(param1)));
        materialenlistView.setOnTouchListener((view, motionEvent) -> {
            view.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });
        // Loading a row switches the button label to "save" and keeps a reference to the row
        // itself. Because of that, saving changes the object inside the worksheet's list in place.
        materialenlistView.setOnItemClickListener((adapterView, view, i, l) -> {
            selected_material = (MaterialListItem) adapterView.getItemAtPosition(i);
            materiaal_toevoegen_button.setText(R.string.opslaan);
            materiaalcode.setText(selected_material.getCode());
            unit.setText(selected_material.getUnit());
            // The stored total is written first, but setting aantal and prijsstuk below triggers
            // the watcher, which recalculates and overwrites it when both numbers parse.
            totaal.setText(selected_material.getTotaal() + "");
            materiaal.setText(selected_material.getOmschrijving());
            aantal.setText(selected_material.getAantal() + "");
            // With prices turned off, this hides the price and total fields while a row is being
            // edited.
            togglePrice(false);
            prijsstuk.setText(selected_material.getPrijsstuk() + "");
            materialFreeField1.setText(selected_material.materialFreeField1);
            materialFreeField2.setText(selected_material.materialFreeField2);
            materialFreeField3.setText(selected_material.materialFreeField3);
            materialFreeField4.setText(selected_material.materialFreeField4);
            materialFreeField5.setText(selected_material.materialFreeField5);
            materialType.setText(selected_material.materialType);

        });
        // Long-clicking a row asks for confirmation before deleting. The row is kept in the
        // anonymous listener's field so the dialog callback can reach it later.
        materialenlistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            int worksheet_id;
            MaterialListItem selected_row;
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                selected_row = (MaterialListItem) adapterView.getItemAtPosition(i);
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(getString(R.string.cyrebex_delete_material));
                builder.setMessage(getString(R.string.cyrebex_delete_material_are_you_sure))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.cyrebex_delete), (dialog, id) -> {
                            try {
                                // The row is removed from the unfiltered worksheet list by object
                                // identity. The filtered adapter is rebuilt afterwards so the list
                                // reflects the removal.
                                MainActivity.edit.getMaterials().remove(selected_row);
                                // Clears any edit in progress, so a later save adds a new line
                                // instead of writing into the removed row.
                                selected_material = null;
                                materialenlistView.setAdapter(new MaterialenAdapter(mActivity, MainActivity.edit.getMaterialsByType(param1)));
                                setTotalPrice();
                                dialog.dismiss();
                            } catch (Exception e) {
                                //hier heb je geen cyrebex open.
                            }

                        })
                        .setNegativeButton(getString(R.string.cyrebex_cancel), (dialog, id) -> {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                //hier heb je geen cyrebex open.
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        });

        // One watcher serves both quantity and unit price, so a change in either field
        // recalculates the total. Programmatic setText calls trigger it as well.
        TextWatcher amountPriceWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // The total is only computed when both fields are non-empty. Otherwise the
                    // total field is left as it was.
                    if (!aantal.getText().toString().equals("") && !prijsstuk.getText().toString().equals("")) {
                        // The Dutch locale symbols format the result with a decimal comma, so 3
                        // times 2.5 is shown as "7,50".
                        DecimalFormat decimalFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(new Locale("NL")));
                        totaal.setText(decimalFormat.format(Double.parseDouble(aantal.getText().toString()) * Double.parseDouble(prijsstuk.getText().toString())) + "");
                    }
                } catch (NumberFormatException e) {
                    //retry met comma aangepast aan punt
                    try {
                        if (!aantal.getText().toString().equals("") && !prijsstuk.getText().toString().equals("")) {
                            double aantal_calc = Double.parseDouble(aantal.getText().toString().replace(',', '.'));
                            double prijsstuk_calc = Double.parseDouble(prijsstuk.getText().toString().replace(',', '.'));
                            DecimalFormat decimalFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(new Locale("NL")));
                            totaal.setText(decimalFormat.format(aantal_calc * prijsstuk_calc) + "");
                        }
                    } catch (Exception e1) {
                        //hier heb je geen of foutieve nummer in het veld staan
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        aantal.addTextChangedListener(amountPriceWatcher);
        prijsstuk.addTextChangedListener(amountPriceWatcher);

        materiaal_toevoegen_button.setOnClickListener(v -> {
            // Description, quantity and unit price are required. Code, unit, type and free fields
            // may stay empty.
            if (materiaal.getText().toString().equals("") || aantal.getText().toString().equals("") || prijsstuk.getText().toString().equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(getString(R.string.cyrebex_error));
                builder.setMessage(getString(R.string.cyrebex_error_required_material_fields))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.cyrebex_accept_error), (dialog, id) -> dialog.dismiss());
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                try {
                    // The label returns to "add" before parsing. If parsing then fails,
                    // selected_material is not cleared, so the next valid save still updates the
                    // same row.
                    materiaal_toevoegen_button.setText(R.string.materiaaltoevoegen);

                    // Commas are replaced by dots before parsing, so both "1,5" and "1.5" give
                    // 1.5. Text that is still not a number throws NumberFormatException and opens
                    // the error dialog below.
                    String aantal_calc = aantal.getText().toString().replace(',', '.');
                    String prijsstuk_calc = prijsstuk.getText().toString().replace(',', '.');

                    double aantal_double = Double.parseDouble(aantal_calc);
                    double prijs_double = Double.parseDouble(prijsstuk_calc);
                    if (selected_material == null) {
                        MaterialListItem newMaterial = new MaterialListItem(materiaalcode.getText().toString(), materiaal.getText().toString(), aantal_double, prijs_double, unit.getText().toString());
                        // Empty free fields and an empty type are stored as null, not as empty
                        // strings, both for new and for edited lines.
                        newMaterial.materialFreeField1 = materialFreeField1.getText().toString().isEmpty() ? null : materialFreeField1.getText().toString();
                        newMaterial.materialFreeField2 = materialFreeField2.getText().toString().isEmpty() ? null : materialFreeField2.getText().toString();
                        newMaterial.materialFreeField3 = materialFreeField3.getText().toString().isEmpty() ? null : materialFreeField3.getText().toString();
                        newMaterial.materialFreeField4 = materialFreeField4.getText().toString().isEmpty() ? null : materialFreeField4.getText().toString();
                        newMaterial.materialFreeField5 = materialFreeField5.getText().toString().isEmpty() ? null : materialFreeField5.getText().toString();
                        newMaterial.materialType = materialType.getText().toString().isEmpty() ? null : materialType.getText().toString();

                        // New lines go into the unfiltered worksheet list. They appear in this
                        // step's list only if getMaterialsByType(param1) includes them.
                        MainActivity.edit.getMaterials().add(newMaterial);
                    } else {
                        selected_material.setCode(materiaalcode.getText().toString());
                        selected_material.setOmschrijving(materiaal.getText().toString());
                        selected_material.setUnit(unit.getText().toString());
                        selected_material.setAantal(aantal_double);
                        selected_material.setPrijsstuk(prijs_double);
                        selected_material.materialFreeField1 = materialFreeField1.getText().toString().isEmpty() ? null : materialFreeField1.getText().toString();
                        selected_material.materialFreeField2 = materialFreeField2.getText().toString().isEmpty() ? null : materialFreeField2.getText().toString();
                        selected_material.materialFreeField3 = materialFreeField3.getText().toString().isEmpty() ? null : materialFreeField3.getText().toString();
                        selected_material.materialFreeField4 = materialFreeField4.getText().toString().isEmpty() ? null : materialFreeField4.getText().toString();
                        selected_material.materialFreeField5 = materialFreeField5.getText().toString().isEmpty() ? null : materialFreeField5.getText().toString();
                        selected_material.materialType = materialType.getText().toString().isEmpty() ? null : materialType.getText().toString();
                        // After the edited quantity and price are set, updateTotaal is called so
                        // the row's stored total matches them.
                        selected_material.updateTotaal();
                        selected_material = null;
                    }

                    materialenlistView.setAdapter(new MaterialenAdapter(mActivity, MainActivity.edit.getMaterialsByType(param1)));
                    materiaal.setText("");
                    materiaalcode.setText("");
                    unit.setText("");
                    // The quantity is reset to "1" and not to empty, so the next line starts with
                    // a quantity of one.
                    aantal.setText("1");
                    prijsstuk.setText("");
                    totaal.setText("");
                    // The type is reset to the step's fixed type, or to the configured default
                    // when the step has no type, matching what onSelected presets.
                    materialType.setText(
                            param1.isEmpty()
                            ? Helper.getMaterialTypeDefault(mActivity)
                            : param1);
                    materialFreeField1.setText("");
                    materialFreeField2.setText("");
                    materialFreeField3.setText("");
                    materialFreeField4.setText("");
                    materialFreeField5.setText("");

                    // Shows the price fields again after an edit or catalogue pick hid them. This
                    // only has an effect when prices are turned off.
                    togglePrice(true);
                } catch (NumberFormatException nfe) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(getString(R.string.cyrebex_error));
                    builder.setMessage(getString(R.string.cyrebex_error_message_material_price_or_amount))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.cyrebex_accept_error), (dialog, id) -> dialog.dismiss());
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            // Runs after every click, including the error dialogs, so the total always reflects
            // the worksheet's current lines.
            setTotalPrice();
        });

    }

    /**
     * Read-only mode disables every input and both buttons. Item clicks still load rows into the
     * disabled form, but removing the long-click listener turns off deletion.
     */
    private void disableFields() {
        materiaal.setEnabled(false);
        materiaalcode.setEnabled(false);
        aantal.setEnabled(false);
        prijsstuk.setEnabled(false);
        totaal.setEnabled(false);
        unit.setEnabled(false);
        materialType.setEnabled(false);
        materialFreeField1.setEnabled(false);
        materialFreeField2.setEnabled(false);
        materialFreeField3.setEnabled(false);
        materialFreeField4.setEnabled(false);
        materialFreeField5.setEnabled(false);
        materiaal_toevoegen_button.setEnabled(false);
        buttonRekenhulpAantal.setEnabled(false);
        materialenlistView.setOnItemLongClickListener(null);
    }

    /**
     * Shows the total for param1's type as currency plus an amount with two decimals and a comma,
     * for example " EUR 12,50" when the currency is EUR. This only happens when SHOW_PRICES is
     * unset or "1". Any exception, such as a missing customer, leaves the text unchanged.
     */
    private void setTotalPrice() {
        if (MainActivity.edit != null) {
            try {
                if ((Helper.getTabletSetting(mActivity, "SHOW_PRICES") == null || Helper.getTabletSetting(mActivity, "SHOW_PRICES").equals("1"))) {
                    DecimalFormat decimalFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(new Locale("nl", "NL")));
                    textViewTotalMaterial.setText(" " + MainActivity.helper.getCustomer().getCurrency() + " " + decimalFormat.format(MainActivity.edit.getMaterialTotalPriceForType(param1)));
                }
            } catch (Exception e) {
                //catch de null pointer, maar we hoeven hier niets mee zolang de totaalprijs uit staat.
            }
        }
    }

    /**
     * Does something only when SHOW_PRICES is "0". In that case quantity becomes the last field,
     * with a Done key and no next focus, and the price and total fields are shown or hidden
     * according to the flag. INVISIBLE keeps their space in the layout. When prices are shown, it
     * does nothing.
     */
    public void togglePrice(boolean visibility)   {
        if(Helper.getTabletSetting(mActivity, "SHOW_PRICES") != null && Helper.getTabletSetting(mActivity, "SHOW_PRICES").equals("0")) {
            aantal.setImeOptions(EditorInfo.IME_ACTION_DONE);
            aantal.setNextFocusDownId(View.NO_ID);
            aantal.setNextFocusForwardId(View.NO_ID);
            aantal.setNextFocusRightId(View.NO_ID);

            prijsstuk.setVisibility(visibility? View.VISIBLE : View.INVISIBLE);
            totaal.setVisibility(visibility? View.VISIBLE : View.INVISIBLE);
        }

    }

    /**
     * The button is shown or hidden only when the SHOW_CALCULATOR setting is "1", or for one
     * specific company ID combined with a worker name containing "demouser". Otherwise its layout
     * visibility stays as it is. Exceptions, such as a missing worker, are ignored.
     */
    public void toggleCalculator(boolean visibility) {
        try {
            if((Helper.getTabletSetting(mActivity, "SHOW_CALCULATOR") != null && Helper.getTabletSetting(mActivity, "SHOW_CALCULATOR").equals("1"))
                    || (MainActivity.helper.getBedrijfsID().equals("445697") && MainActivity.helper.getWorker().getEmployeeName().contains("demouser")))             {
                buttonRekenhulpAantal.setVisibility(visibility ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onMaterialSelected(Material material) {
        // Clears the row being edited, so a catalogue pick always starts a new line and never
        // overwrites an existing one.
        selected_material = null;
        selected_from_materials = material;
        updateMaterialVelden();
    }

    @Override
    public void onSelected() {
        super.onSelected();

        // With no key listener, the auto-complete field cannot be typed into, so the type can only
        // be chosen from the dropdown.
        materialType.setKeyListener(null);

        List<MaterialType> materialTypes = Helper.getMaterialTypes(mActivity);

        // Only switches the warehouse header on and never hides it, unlike onViewCreated, which
        // sets both states.
        if(DatabaseHelper.Companion.getAllWarehouses(mActivity, new MicroOrm()).size() > 0)
            tableHeaderWarehouse.setVisibility(View.VISIBLE);

        if(materialTypes.size() > 0) {
            tableHeaderMateriaalType.setVisibility(View.VISIBLE);

            // Keys and values are both the type value. The LinkedHashMap keeps the configured
            // order and collapses duplicate values into one entry.
            LinkedHashMap<String, String> templist = new LinkedHashMap<>();

            for(MaterialType materialType : materialTypes) {
                templist.put(materialType.getValue(), materialType.getValue());
            }

            LinkedHashMapAdapter<String, String> spinnerAdapter = new LinkedHashMapAdapter<>(
                    mActivity,
                    android.R.layout.simple_spinner_item,
                    templist
            );
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            materialType.setAdapter(spinnerAdapter);
        }

        // The type input and its hint appear only when at least one material type is configured.
        materialTypeInputLayout.setVisibility(materialTypes.size() > 0 ? View.VISIBLE : View.GONE);
        materialTypeInputLayout.setHint(materialTypes.size() > 0 ? getString(R.string.material_type_hint) : "");

        // Each free field is shown only when a custom field name is configured under its key. That
        // name becomes the hint; otherwise the field is GONE with an empty hint.
        var materialField1fieldname = Helper.getCustomField(mActivity, "MaterialFreeField1");
        materialFreeField1.setVisibility(materialField1fieldname == null ? View.GONE : View.VISIBLE);
        materialFreeField1InputLayout.setHint(materialField1fieldname == null ? "" : materialField1fieldname);

        var materialField2fieldname = Helper.getCustomField(mActivity, "MaterialFreeField2");
        materialFreeField2.setVisibility(materialField2fieldname == null ? View.GONE : View.VISIBLE);
        materialFreeField2InputLayout.setHint(materialField2fieldname == null ? "" : materialField2fieldname);

        var materialField3fieldname = Helper.getCustomField(mActivity, "MaterialFreeField3");
        materialFreeField3.setVisibility(materialField3fieldname == null ? View.GONE : View.VISIBLE);
        materialFreeField3InputLayout.setHint(materialField3fieldname == null ? "" : materialField3fieldname);

        var materialField4fieldname = Helper.getCustomField(mActivity, "MaterialFreeField4");
        materialFreeField4.setVisibility(materialField4fieldname == null ? View.GONE : View.VISIBLE);
        materialFreeField4InputLayout.setHint(materialField4fieldname == null ? "" : materialField4fieldname);

        var materialField5fieldname = Helper.getCustomField(mActivity, "MaterialFreeField5");
        materialFreeField5.setVisibility(materialField5fieldname == null ? View.GONE : View.VISIBLE);
        materialFreeField5InputLayout.setHint(materialField5fieldname == null ? "" : materialField5fieldname);

        // Each time the step is selected, the quantity is preset to "1" and the type is preset,
        // which overwrites any unsaved form values.
        aantal.setText("1");
        materialType.setText(param1.isEmpty()
                ? Helper.getMaterialTypeDefault(mActivity)
                : param1);

        // When the step fixes a type through param1, the user cannot change it; the field is
        // editable only when param1 is empty.
        materialType.setEnabled(param1.isEmpty());
    }


    /**
     * Requires selected_from_materials to be non-null. Setting the unit price and then the
     * quantity triggers the watcher, so the total is computed from the catalogue price times 1.
     * The type field is left unchanged.
     */
    public void updateMaterialVelden(){
        materiaalcode.setText(selected_from_materials.getArtikelcode());
        materiaal.setText(selected_from_materials.getOmschrijving());
        togglePrice(false);
        prijsstuk.setText(selected_from_materials.getStukprijs());
        aantal.setText("1");
        unit.setText(selected_from_materials.getUnit());
        materialFreeField1.setText(selected_from_materials.freeField1);
        materialFreeField2.setText(selected_from_materials.freeField2);
        materialFreeField3.setText(selected_from_materials.freeField3);
        materialFreeField4.setText(selected_from_materials.freeField4);
        materialFreeField5.setText(selected_from_materials.freeField5);

        // Clears the pick so that the same catalogue material is not applied again.
        selected_from_materials = null;
    }

    /**
     * Called with the calculator's quantity. Setting the text triggers the watcher, which updates
     * the total.
     */
    @Override
    public void setAantal(String aantal) {
        this.aantal.setText(aantal);
    }

    /**
     * Wraps the current description with the calculator's dimensions. For example, width "60",
     * description "Plank" and length "200" become "60 x Plank  200 cm". Calling it again wraps the
     * text once more.
     */
    @Override
    public void setMaterialDescription(String breedte, String lengte) {
        String omschrijving = breedte + " x " + materiaal.getText().toString() + "  " + lengte + " cm";
        materiaal.setText(omschrijving);

        // The raw width and length are also stored in free fields 1 and 2, whether or not those
        // fields are visible.
        if (materialFreeField1 != null) {
            materialFreeField1.setText(breedte);
        }

        if (materialFreeField2 != null) {
            materialFreeField2.setText(lengte);
        }
    }
}
