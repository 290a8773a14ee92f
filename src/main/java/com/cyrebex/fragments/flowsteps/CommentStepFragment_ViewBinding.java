/*
 * ButterKnife binding for CommentStepFragment. The constructor finds the three annotated views in
 * the inflated layout and assigns them to the fragment's fields, and unbind clears those fields
 * again. findRequiredViewAsType fails when a view id is absent or has another type, and the field
 * name in the message identifies which one.
 */
package com.cyrebex.fragments.flowsteps;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrebex.R;

public class CommentStepFragment_ViewBinding implements Unbinder {
  private CommentStepFragment target;

  @UiThread
  public CommentStepFragment_ViewBinding(CommentStepFragment target, View source) {
    this.target = target;

    target.Comment = Utils.findRequiredViewAsType(source, R.id.Comment, "field 'Comment'", EditText.class);
    target.commentBackButton = Utils.findRequiredViewAsType(source, R.id.commentBackButton, "field 'commentBackButton'", TextView.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbarTitle, "field 'toolbarTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CommentStepFragment target = this.target;
    // Unbinding may happen only once. Nulling target marks it done, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.Comment = null;
    target.commentBackButton = null;
    target.toolbarTitle = null;
  }
}
