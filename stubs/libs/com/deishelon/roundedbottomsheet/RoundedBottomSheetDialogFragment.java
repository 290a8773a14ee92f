// Stand-in for RoundedBottomSheet (com.deishelon.roundedbottomsheet), written from the app's calls.
package com.deishelon.roundedbottomsheet;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class RoundedBottomSheetDialogFragment extends BottomSheetDialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        View sheet = dialog == null ? null : dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet != null) {
            // Rounded in code here; the library rounds the sheet through its own dialog theme
            // instead.
            float r = 16 * getResources().getDisplayMetrics().density;
            GradientDrawable rounded = new GradientDrawable();
            rounded.setColor(Color.WHITE);
            rounded.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
            sheet.setBackground(rounded);
        }
    }
}
