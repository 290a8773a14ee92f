/*
 * Restores the snippet selector button to its add-location icon and enables it again once
 * SnippetLocationListener's two-second delay has passed.
 */
package com.cyrebex.fragments;

import com.cyrebex.R;

class SnippetLocationResetRunnable implements Runnable {
    final SnippetLocationListener locationListener;

    SnippetLocationResetRunnable(SnippetLocationListener locationListener) { this.locationListener = locationListener; }

    @Override public void run() {
        locationListener.clickListener.snippetSelector.setImageResource(R.drawable.ic_add_location_white_24dp);
        locationListener.clickListener.snippetSelector.setEnabled(true);
    }
}
