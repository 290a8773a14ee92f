/*
 * Dismisses the DialogPlus dialog given at construction each time the view it is attached to is
 * clicked.
 */
package com.cyrebex.fragments;

import android.view.View;

import com.orhanobut.dialogplus.DialogPlus;

class DismissDialogClickListener implements View.OnClickListener {
    final CyrebexView$7 parent;
    final DialogPlus dialog;

    DismissDialogClickListener(CyrebexView$7 parent, DialogPlus dialog) { this.parent = parent; this.dialog = dialog; }

    @Override public void onClick(View v) { dialog.dismiss(); } }
