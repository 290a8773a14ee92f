/*
 * Attaches the material list and search box of an inflated layout to an ObjectPartFragment, and
 * detaches them again. The constructor fills both fields through required typed lookups. unbind()
 * clears both fields and the target, and throws if it is called a second time.
 */
package com.cyrebex.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrebex.R;

public class ObjectPartFragment_ViewBinding implements Unbinder {
  private ObjectPartFragment target;

  @UiThread
  public ObjectPartFragment_ViewBinding(ObjectPartFragment target, View source) {
    this.target = target;

    // Lookups go by id, not by field name: the list field reads the view with the
    // MateriaalListPanel id.
    target.materialen_list = Utils.findRequiredViewAsType(source, R.id.MateriaalListPanel, "field 'materialen_list'", ListView.class);
    target.editTextZoekMateriaal = Utils.findRequiredViewAsType(source, R.id.editTextZoekMaterial, "field 'editTextZoekMateriaal'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ObjectPartFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.materialen_list = null;
    target.editTextZoekMateriaal = null;
  }
}
