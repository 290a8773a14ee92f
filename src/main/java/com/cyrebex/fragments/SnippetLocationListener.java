/*
 * Receives location updates for the snippet selector's click listener and writes the coordinates
 * into the cyrebex view's comment field. When the search ends, it reports a failure by toast and
 * restores the selector button two seconds later.
 */
package com.cyrebex.fragments;

import android.location.Location;
import android.os.Handler;

import com.cyrebex.R;
import com.cyrebex.custom.ToastHelper;
import com.cyrebex.data.LocationHelper;

class SnippetLocationListener extends LocationHelper.SimpleLocationListener  {

    final SnippetSelectorClickListener clickListener;

    SnippetLocationListener(SnippetSelectorClickListener clickListener) { this.clickListener = clickListener;  }

    @Override
    public void onSimpleLocationChanged(Location location) {
        if(location != null){
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // Coordinates are written as latitude,longitude; for example, 52.1 and 5.3 give
            // 52.1,5.3.
            this.clickListener.cyrebexView.sSlidingWerkzaamheden.getCommentEditText().setText(latitude + "," + longitude);

            String workdescription = this.clickListener.cyrebexView.sSlidingWerkzaamheden.getWorkDescriptionEditText().getText().toString();
            this.clickListener.definitiefCommentContent.setText(workdescription);
        }
    }

    @Override
    public void onSimpleLocationFinished(boolean locationFound) {
        if(!locationFound) ToastHelper.makeText(clickListener.cyrebexView.mActivity, clickListener.cyrebexView.mActivity.getString(R.string.error_Location_not_found));

        // Handler() uses the calling thread's looper, so the reset runs on that thread after 2000
        // ms whether or not a location was found.
        new Handler().postDelayed(new SnippetLocationResetRunnable(this), 2000);
    }
}
