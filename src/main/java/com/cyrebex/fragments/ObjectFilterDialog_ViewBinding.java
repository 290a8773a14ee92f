/*
 * Binds the filter dialog's views from an inflated layout into the ObjectFilterDialog's fields,
 * and clears them again on unbind. The constructor looks up six views by id and stores each one,
 * cast to its declared type, in the target. unbind() nulls the same fields and drops the target
 * reference, so the binding can be released only once.
 */
package com.cyrebex.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrebex.R;

public class ObjectFilterDialog_ViewBinding implements Unbinder {
  private ObjectFilterDialog target;

  @UiThread
  public ObjectFilterDialog_ViewBinding(ObjectFilterDialog target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is missing from the source view
    // or the view has a different type.
    target.filterLeftColumns = Utils.findRequiredViewAsType(source, R.id.filterLeftColumns, "field 'filterLeftColumns'", LinearLayout.class);
    target.filterRightColumns = Utils.findRequiredViewAsType(source, R.id.filterRightColumns, "field 'filterRightColumns'", LinearLayout.class);
    target.filterButton = Utils.findRequiredViewAsType(source, R.id.filterButton, "field 'filterButton'", Button.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbarFilterFragment, "field 'toolbar'", Toolbar.class);
    target.obj_adr_code = Utils.findRequiredViewAsType(source, R.id.obj_adr_code, "field 'obj_adr_code'", CheckBox.class);
    target.obj_filter_placeholder = Utils.findRequiredViewAsType(source, R.id.obj_filter_placeholder, "field 'obj_filter_placeholder'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ObjectFilterDialog target = this.target;
    // A second unbind() call finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.filterLeftColumns = null;
    target.filterRightColumns = null;
    target.filterButton = null;
    target.toolbar = null;
    target.obj_adr_code = null;
    target.obj_filter_placeholder = null;
  }
}
