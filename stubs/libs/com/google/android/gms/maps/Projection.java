// Stand-in for play-services-maps (com.google.android.gms.maps), written from the calls of the app and of
// android-maps-utils' clustering (see GoogleMap). A linear projection: the camera target is the
// middle of the map's view, and a degree of latitude or longitude is 256 dp * 2^zoom / 360 (the world's width at
// the real map's scale).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final LatLng target;
    private final double pxPerDegree;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        target = camera.target;
        pxPerDegree = 256 * density * Math.pow(2, camera.zoom) / 360;
        this.width = width;
        this.height = height;
    }

    Point toScreen(LatLng position) {
        return new Point((int) Math.round(width / 2.0 + (position.longitude - target.longitude) * pxPerDegree),
                (int) Math.round(height / 2.0 - (position.latitude - target.latitude) * pxPerDegree));
    }

    public VisibleRegion getVisibleRegion() {
        double dLng = width / 2.0 / pxPerDegree, dLat = height / 2.0 / pxPerDegree;
        LatLng nearLeft = new LatLng(target.latitude - dLat, target.longitude - dLng);
        LatLng nearRight = new LatLng(target.latitude - dLat, target.longitude + dLng);
        LatLng farLeft = new LatLng(target.latitude + dLat, target.longitude - dLng);
        LatLng farRight = new LatLng(target.latitude + dLat, target.longitude + dLng);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
