/*
 * Dialog button handler that leaves the step wizard for the work order screen. It saves the open
 * worksheet first if it may still be edited, then drops it from memory and from stored state
 * before switching screens.
 */
package com.cyrebex.fragments.flowsteps;

import android.content.DialogInterface;

import com.cyrebex.R;
import com.cyrebex.activities.MainActivity;
import com.cyrebex.data.Helper;

class SaveAndReturnToWorkOrderListener implements DialogInterface.OnClickListener {

    final StepFragment fragment;

    SaveAndReturnToWorkOrderListener(StepFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (fragment.editable)
            fragment.cyrebexBewaren("Bewaard", false);

        MainActivity.edit = null;
        Helper.clearWorksheet(fragment.getActivity());

        fragment.mActivity.switchFragement(Integer.parseInt(fragment.getString(R.string.layout_frame_column_position_Work_Order)));
    }
}
