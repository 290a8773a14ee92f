// Stand-in for play-services-maps (com.google.android.gms.maps), written from the calls of the app and of
// android-maps-utils' clustering (see GoogleMap).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
