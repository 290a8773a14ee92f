/*
 * Fills the four view fields of a ProjectFilterDialog from its inflated layout and clears them on
 * unbind. Each field comes from a required lookup that throws, naming the field, if the view is
 * absent or has another type. unbind() drops the target reference, so a second call throws
 * IllegalStateException.
 */
package com.cyrebex.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrebex.R;

public class ProjectFilterDialog_ViewBinding implements Unbinder {
  private ProjectFilterDialog target;

  @UiThread
  public ProjectFilterDialog_ViewBinding(ProjectFilterDialog target, View source) {
    this.target = target;

    // Both column layouts must be found here, because the dialog later adds its search fields to
    // them.
    target.filterLeftColumns = Utils.findRequiredViewAsType(source, R.id.filterLeftColumns, "field 'filterLeftColumns'", LinearLayout.class);
    target.filterRightColumns = Utils.findRequiredViewAsType(source, R.id.filterRightColumns, "field 'filterRightColumns'", LinearLayout.class);
    target.filterButton = Utils.findRequiredViewAsType(source, R.id.filterButton, "field 'filterButton'", Button.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbarFilterFragment, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProjectFilterDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.filterLeftColumns = null;
    target.filterRightColumns = null;
    target.filterButton = null;
    target.toolbar = null;
  }
}
