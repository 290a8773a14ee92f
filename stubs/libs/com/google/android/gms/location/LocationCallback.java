// Stand-in for play-services-location (com.google.android.gms.location), written from the app's calls.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
