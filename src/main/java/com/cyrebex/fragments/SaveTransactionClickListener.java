/*
 * Checks the amount and description typed into a DialogPlus transaction form and closes the dialog
 * only once every check passes. The checks run in this order: empty amount, unparseable amount,
 * zero amount, empty description. The first failure shows a toast through the parent's activity
 * and returns, leaving the dialog open for correction.
 */
package com.cyrebex.fragments;

import android.view.View;
import android.widget.EditText;

import com.orhanobut.dialogplus.DialogPlus;
import com.cyrebex.R;
import com.cyrebex.custom.ToastHelper;

class SaveTransactionClickListener implements View.OnClickListener {

    final CyrebexView$7 parent;
    final DialogPlus dialog;

    SaveTransactionClickListener(CyrebexView$7 parent, DialogPlus dialog){
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override public void onClick(View v) {
        //1: get values
        EditText editOmschrijving = dialog.getHolderView().findViewById(R.id.int_description);
        String omschrijving = editOmschrijving.getText().toString();

        EditText editExternId = dialog.getHolderView().findViewById(R.id.int_external_transaction_id);
        String externalId = editExternId.getText().toString();

        EditText editAmount = dialog.getHolderView().findViewById(R.id.int_amount);
        String amount = editAmount.getText().toString();

        //2: Validate the inputs

        if(amount.length() == 0 ) {
            ToastHelper.makeText(parent.this$0.mActivity, "Vul een bedrag in in");
            return;
        }

        // Text that cannot be parsed as a number is rejected like an empty amount.
        Double amountDbl;
        try {
            amountDbl = Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            ToastHelper.makeText(parent.this$0.mActivity, "Vul een bedrag in in");
            return;
        }
        // Any text that parses to zero, such as 0.00, is rejected here; the boxed Double is
        // unboxed for the comparison.
        if(amountDbl == 0 ){
            ToastHelper.makeText(parent.this$0.mActivity, "Het bedrag mag niet 0 zijn");
            return;
        }

        if(omschrijving.length() == 0) {
            ToastHelper.makeText(parent.this$0.mActivity, "Vul een omschrijving in");
            return;
        }

        //3: Close dialog
        dialog.dismiss();
    }
}
