// Stand-in for play-services-location (com.google.android.gms.location), written from the app's calls.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    FusedLocationProviderApi() {}

    /**
     * Answers from the platform's newest last-known fix without checking that the client is
     * connected, and turns runtime errors into null.
     */
    public Location getLastLocation(GoogleApiClient client) {
        try {
            return FusedLocationProviderClient.lastKnown(client.getContext().getApplicationContext());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
