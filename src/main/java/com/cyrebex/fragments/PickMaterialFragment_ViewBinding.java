package com.cyrebex.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrebex.R;

/**
 * Field binder for PickMaterialFragment, used by ButterKnife.bind in onCreateDialog.
 */
public class PickMaterialFragment_ViewBinding implements Unbinder {
  private PickMaterialFragment target;

  @UiThread
  public PickMaterialFragment_ViewBinding(PickMaterialFragment target, View source) {
    this.target = target;

    // All three views are required; if one is missing from dialog_pick_materiaal or has the wrong
    // type, binding throws.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbarFilterFragment, "field 'toolbar'", Toolbar.class);
    target.materialen_list = Utils.findRequiredViewAsType(source, R.id.MateriaalListPanel, "field 'materialen_list'", ListView.class);
    target.editTextZoekMateriaal = Utils.findRequiredViewAsType(source, R.id.editTextZoekMaterial, "field 'editTextZoekMateriaal'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PickMaterialFragment target = this.target;
    // Calling unbind() twice throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.materialen_list = null;
    target.editTextZoekMateriaal = null;
  }
}
