/*
 * Fills the bound view fields of a CustomerStepFragment from a layout and clears them again. The
 * constructor looks up each view by id and stores it in the matching field; unbind sets those
 * fields back to null and can run only once per instance.
 */
package com.cyrebex.fragments.flowsteps;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrebex.R;
import com.cyrebex.custom.InstantAutoComplete;

public class CustomerStepFragment_ViewBinding implements Unbinder {
  private CustomerStepFragment target;

  /**
   * Utils.findRequiredViewAsType throws if a view id is missing from the layout or has another
   * type, so an incomplete layout fails right here.
   */
  public CustomerStepFragment_ViewBinding(CustomerStepFragment target, View source) {
    this.target = target;

    target.opdrachtgever = Utils.findRequiredViewAsType(source, R.id.editTextOpdrachtgever, "field 'opdrachtgever'", EditText.class);
    target.klant = Utils.findRequiredViewAsType(source, R.id.editTextKlant, "field 'klant'", EditText.class);
    target.plaats = Utils.findRequiredViewAsType(source, R.id.editTextCyrebexPlaats, "field 'plaats'", EditText.class);
    target.postcode = Utils.findRequiredViewAsType(source, R.id.editTextCyrebexPostcode, "field 'postcode'", EditText.class);
    target.telefoon = Utils.findRequiredViewAsType(source, R.id.editTextTelefoon, "field 'telefoon'", EditText.class);
    target.address = Utils.findRequiredViewAsType(source, R.id.addressSpinner, "field 'address'", InstantAutoComplete.class);
    target.mainContact = Utils.findRequiredViewAsType(source, R.id.contactSpinner, "field 'mainContact'", InstantAutoComplete.class);
    target.buttonClientInfo = Utils.findRequiredViewAsType(source, R.id.buttonClientInfo, "field 'buttonClientInfo'", ImageButton.class);
  }

  @Override
  public void unbind() {
    CustomerStepFragment target = this.target;
    // A second unbind call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the views, so the fragment must not touch them after unbind.
    target.opdrachtgever = null;
    target.klant = null;
    target.plaats = null;
    target.postcode = null;
    target.telefoon = null;
    target.address = null;
    target.mainContact = null;
    target.buttonClientInfo = null;
  }
}
