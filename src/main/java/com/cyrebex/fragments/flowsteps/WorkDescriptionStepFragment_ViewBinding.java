/*
 * Binds the three views of WorkDescriptionStepFragment from its layout into the fragment's fields,
 * and clears them in unbind. All lookups are required, so a layout missing any of these ids throws
 * when the binding is created.
 */
package com.cyrebex.fragments.flowsteps;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrebex.R;

public class WorkDescriptionStepFragment_ViewBinding implements Unbinder {
  private WorkDescriptionStepFragment target;

  public WorkDescriptionStepFragment_ViewBinding(WorkDescriptionStepFragment target, View source) {
    this.target = target;

    target.editTextCyrebexOmschrijving = Utils.findRequiredViewAsType(source, R.id.editTextCyrebexOmschrijving, "field 'editTextCyrebexOmschrijving'", EditText.class);
    target.workdescriptionBackButton = Utils.findRequiredViewAsType(source, R.id.workdescriptionBackButton, "field 'workdescriptionBackButton'", TextView.class);
    target.toolbar_title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbar_title'", TextView.class);
  }

  @Override
  public void unbind() {
    WorkDescriptionStepFragment target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editTextCyrebexOmschrijving = null;
    target.workdescriptionBackButton = null;
    target.toolbar_title = null;
  }
}
