/*
 * Wires the views of a material step layout into the matching fields of a MaterialStepFragment and
 * later clears them again. The constructor looks up each view by id in the given source view and
 * assigns it, cast to the expected class, to a field of the target; unbind drops its own target
 * reference first and then nulls those same fields. The constructor has to run before the fragment
 * reads any of these fields, and unbind can succeed only once per binding instance.
 */
package com.cyrebex.fragments.flowsteps;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.cyrebex.R;
import com.cyrebex.custom.InstantAutoComplete;

public class MaterialStepFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled; it is set to null by unbind, which is how a second unbind
   * call is detected.
   */
  private MaterialStepFragment target;

  /**
   * Each lookup goes through Utils.findRequiredViewAsType, which fails when the id is absent from
   * source or the view is not of the requested class. The quoted text names the field in that
   * failure message. A layout missing any one of these ids therefore cannot be bound at all.
   */
  public MaterialStepFragment_ViewBinding(MaterialStepFragment target, View source) {
    this.target = target;

    target.materiaal = Utils.findRequiredViewAsType(source, R.id.editTextMateriaal, "field 'materiaal'", EditText.class);
    target.aantal = Utils.findRequiredViewAsType(source, R.id.editTextAantal, "field 'aantal'", EditText.class);
    target.prijsstuk = Utils.findRequiredViewAsType(source, R.id.editTextPrijsStuk, "field 'prijsstuk'", EditText.class);
    target.totaal = Utils.findRequiredViewAsType(source, R.id.editTextTotaal, "field 'totaal'", EditText.class);
    target.materiaalcode = Utils.findRequiredViewAsType(source, R.id.editTextMateriaalCode, "field 'materiaalcode'", EditText.class);
    target.unit = Utils.findRequiredViewAsType(source, R.id.editTextMateriaalEenheid, "field 'unit'", EditText.class);
    target.materiaal_toevoegen_button = Utils.findRequiredViewAsType(source, R.id.buttonMateriaalToevoegen, "field 'materiaal_toevoegen_button'", Button.class);
    target.buttonRekenhulpAantal = Utils.findRequiredViewAsType(source, R.id.buttonRekenhulpAantal, "field 'buttonRekenhulpAantal'", Button.class);
    target.tableHeaderMateriaalType = Utils.findRequiredViewAsType(source, R.id.TableHeaderMateriaalType, "field 'tableHeaderMateriaalType'", TextView.class);
    target.tableHeaderWarehouse = Utils.findRequiredViewAsType(source, R.id.TableHeaderWarehouse, "field 'tableHeaderWarehouse'", TextView.class);
    target.textViewTotalMaterial = Utils.findRequiredViewAsType(source, R.id.textViewTotalMaterial, "field 'textViewTotalMaterial'", TextView.class);
    target.materialenlistView = Utils.findRequiredViewAsType(source, R.id.MaterialenList, "field 'materialenlistView'", ListView.class);
    // materialType must be the custom InstantAutoComplete class at this id, not a plain EditText,
    // or the cast check fails.
    target.materialType = Utils.findRequiredViewAsType(source, R.id.materialType, "field 'materialType'", InstantAutoComplete.class);
    target.materialFreeField1 = Utils.findRequiredViewAsType(source, R.id.materialFreeField1, "field 'materialFreeField1'", EditText.class);
    target.materialFreeField2 = Utils.findRequiredViewAsType(source, R.id.materialFreeField2, "field 'materialFreeField2'", EditText.class);
    target.materialFreeField3 = Utils.findRequiredViewAsType(source, R.id.materialFreeField3, "field 'materialFreeField3'", EditText.class);
    target.materialFreeField4 = Utils.findRequiredViewAsType(source, R.id.materialFreeField4, "field 'materialFreeField4'", EditText.class);
    target.materialFreeField5 = Utils.findRequiredViewAsType(source, R.id.materialFreeField5, "field 'materialFreeField5'", EditText.class);
    // Each free field has its own TextInputLayout wrapper, bound separately from its EditText. The
    // wrapper for materialType uses the id input_materialType, while the free field wrappers use
    // ids that match their field names.
    target.materialTypeInputLayout = Utils.findRequiredViewAsType(source, R.id.input_materialType, "field 'materialTypeInputLayout'", TextInputLayout.class);
    target.materialFreeField1InputLayout = Utils.findRequiredViewAsType(source, R.id.materialFreeField1InputLayout, "field 'materialFreeField1InputLayout'", TextInputLayout.class);
    target.materialFreeField2InputLayout = Utils.findRequiredViewAsType(source, R.id.materialFreeField2InputLayout, "field 'materialFreeField2InputLayout'", TextInputLayout.class);
    target.materialFreeField3InputLayout = Utils.findRequiredViewAsType(source, R.id.materialFreeField3InputLayout, "field 'materialFreeField3InputLayout'", TextInputLayout.class);
    target.materialFreeField4InputLayout = Utils.findRequiredViewAsType(source, R.id.materialFreeField4InputLayout, "field 'materialFreeField4InputLayout'", TextInputLayout.class);
    target.materialFreeField5InputLayout = Utils.findRequiredViewAsType(source, R.id.materialFreeField5InputLayout, "field 'materialFreeField5InputLayout'", TextInputLayout.class);
  }

  @Override
  public void unbind() {
    MaterialStepFragment target = this.target;
    // The target is cleared before the fields, so a repeated unbind throws here instead of running
    // the nulling a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling drops the fragment's references to the view tree; any code that reads these fields
    // after unbind gets null.
    target.materiaal = null;
    target.aantal = null;
    target.prijsstuk = null;
    target.totaal = null;
    target.materiaalcode = null;
    target.unit = null;
    target.materiaal_toevoegen_button = null;
    target.buttonRekenhulpAantal = null;
    target.tableHeaderMateriaalType = null;
    target.tableHeaderWarehouse = null;
    target.textViewTotalMaterial = null;
    target.materialenlistView = null;
    target.materialType = null;
    target.materialFreeField1 = null;
    target.materialFreeField2 = null;
    target.materialFreeField3 = null;
    target.materialFreeField4 = null;
    target.materialFreeField5 = null;
    target.materialTypeInputLayout = null;
    target.materialFreeField1InputLayout = null;
    target.materialFreeField2InputLayout = null;
    target.materialFreeField3InputLayout = null;
    target.materialFreeField4InputLayout = null;
    target.materialFreeField5InputLayout = null;
  }
}
