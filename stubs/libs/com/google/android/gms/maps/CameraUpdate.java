// Stand-in for play-services-maps (com.google.android.gms.maps), written from the calls of the app and of
// android-maps-utils' clustering (see GoogleMap). A camera move: target and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
