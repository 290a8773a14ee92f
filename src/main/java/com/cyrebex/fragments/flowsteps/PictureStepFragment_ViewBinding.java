/*
 * Binds the photo list of a PictureStepFragment: the constructor finds recyclerViewPhotos in the
 * source view and stores it as an EmptyRecyclerView, and unbind clears that field once, throwing
 * if the bindings were already cleared.
 */
package com.cyrebex.fragments.flowsteps;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyrebex.R;
import com.cyrebex.custom.EmptyRecyclerView;

public class PictureStepFragment_ViewBinding implements Unbinder {
  private PictureStepFragment target;

  public PictureStepFragment_ViewBinding(PictureStepFragment target, View source) {
    this.target = target;

    target.mRecyclerViewPhotos = Utils.findRequiredViewAsType(source, R.id.recyclerViewPhotos, "field 'mRecyclerViewPhotos'", EmptyRecyclerView.class);
  }

  @Override
  public void unbind() {
    PictureStepFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerViewPhotos = null;
  }
}
