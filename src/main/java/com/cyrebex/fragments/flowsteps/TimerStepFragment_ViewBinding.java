/*
 * Binding for TimerStepFragment. The constructor looks up eight views in the given layout and
 * assigns them to the fragment's fields, and unbind sets them back to null. Every lookup is
 * optional, so a layout without one of these ids leaves that field null instead of failing.
 */
package com.cyrebex.fragments.flowsteps;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrebex.R;

public final class TimerStepFragment_ViewBinding implements Unbinder {
  private TimerStepFragment target;

  public TimerStepFragment_ViewBinding(TimerStepFragment target, View source) {
    this.target = target;

    target.timerProgressBar = Utils.findOptionalViewAsType(source, R.id.timerProgressBar, "field 'timerProgressBar'", ProgressBar.class);
    target.timerProgressText = Utils.findOptionalViewAsType(source, R.id.timerProgressText, "field 'timerProgressText'", TextView.class);
    target.timerStatusText = Utils.findOptionalViewAsType(source, R.id.timerStatusText, "field 'timerStatusText'", TextView.class);
    // timerBackBtn is looked up as a TextView, so the view with that id must be a TextView or a
    // subclass such as Button, or the lookup throws.
    target.timerBackBtn = Utils.findOptionalViewAsType(source, R.id.timerBackBtn, "field 'timerBackBtn'", TextView.class);
    target.toolbarTitle = Utils.findOptionalViewAsType(source, R.id.toolbarTitle, "field 'toolbarTitle'", TextView.class);
    target.workAddressTimer = Utils.findOptionalViewAsType(source, R.id.workAddressTimer, "field 'workAddressTimer'", TextView.class);
    target.navigateButton = Utils.findOptionalViewAsType(source, R.id.navigateButton, "field 'navigateButton'", Button.class);
    target.navigateContainer = Utils.findOptionalViewAsType(source, R.id.navigateContainer, "field 'navigateContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    TimerStepFragment target = this.target;
    // Each binding can be unbound once; a second call throws, because the first one cleared
    // target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.timerProgressBar = null;
    target.timerProgressText = null;
    target.timerStatusText = null;
    target.timerBackBtn = null;
    target.toolbarTitle = null;
    target.workAddressTimer = null;
    target.navigateButton = null;
    target.navigateContainer = null;
  }
}
