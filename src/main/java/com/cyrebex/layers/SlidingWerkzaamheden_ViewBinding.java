/*
 * Connects each annotated field of SlidingWerkzaamheden to its view in an inflated hierarchy and
 * later clears those references. The constructor looks up each of the twelve ids in the source
 * view and checks its type; unbind sets the same twelve fields to null, and it can succeed only
 * once per binding.
 */
package com.cyrebex.layers;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.slidinglayer.SlidingLayer;
import com.cyrebex.R;
import com.cyrebex.custom.InstantAutoComplete;

public class SlidingWerkzaamheden_ViewBinding implements Unbinder {
  /**
   * Holds the target only between construction and unbind; a null target marks a binding that has
   * already been cleared.
   */
  private SlidingWerkzaamheden target;

  public SlidingWerkzaamheden_ViewBinding(SlidingWerkzaamheden target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing from the source view or the view is not
    // of the given class, and the quoted field name goes into that error message.
    target.mSlidingLayerWerkzaamheden = Utils.findRequiredViewAsType(source, R.id.slidingLayerWerkzaamheden, "field 'mSlidingLayerWerkzaamheden'", SlidingLayer.class);
    target.editTextCyrebexOmschrijving = Utils.findRequiredViewAsType(source, R.id.editTextCyrebexOmschrijving, "field 'editTextCyrebexOmschrijving'", EditText.class);
    target.shortWorkDescription = Utils.findRequiredViewAsType(source, R.id.shortWorkDescription, "field 'shortWorkDescription'", EditText.class);
    target.Comment = Utils.findRequiredViewAsType(source, R.id.Comment, "field 'Comment'", EditText.class);
    target.priorityCode = Utils.findRequiredViewAsType(source, R.id.priorityCode, "field 'priorityCode'", InstantAutoComplete.class);
    target.priorityMessage = Utils.findRequiredViewAsType(source, R.id.priorityMessage, "field 'priorityMessage'", EditText.class);
    target.errorCode = Utils.findRequiredViewAsType(source, R.id.errorCode, "field 'errorCode'", InstantAutoComplete.class);
    target.errorMessage = Utils.findRequiredViewAsType(source, R.id.errorMessage, "field 'errorMessage'", EditText.class);
    target.solutionCode = Utils.findRequiredViewAsType(source, R.id.solutionCode, "field 'solutionCode'", InstantAutoComplete.class);
    target.solutionMessage = Utils.findRequiredViewAsType(source, R.id.solutionMessage, "field 'solutionMessage'", EditText.class);
    target.roundingAmount = Utils.findRequiredViewAsType(source, R.id.roundingAmount, "field 'roundingAmount'", EditText.class);
    target.minimumHours = Utils.findRequiredViewAsType(source, R.id.minimumHours, "field 'minimumHours'", EditText.class);
  }

  @Override
  public void unbind() {
    SlidingWerkzaamheden target = this.target;
    // A second call throws instead of doing nothing, because the first call has already cleared
    // the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point the target's view fields are null, so any of its methods that touch them
    // will fail until the views are bound again.
    target.mSlidingLayerWerkzaamheden = null;
    target.editTextCyrebexOmschrijving = null;
    target.shortWorkDescription = null;
    target.Comment = null;
    target.priorityCode = null;
    target.priorityMessage = null;
    target.errorCode = null;
    target.errorMessage = null;
    target.solutionCode = null;
    target.solutionMessage = null;
    target.roundingAmount = null;
    target.minimumHours = null;
  }
}
