/*
 * Dialog button handler that only cancels the dialog it was clicked in; the stored step fragment
 * is not read.
 */
package com.cyrebex.fragments.flowsteps;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

    final StepFragment fragment;

    CancelDialogListener(StepFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }
}
