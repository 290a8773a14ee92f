// Stand-in for play-services-maps (com.google.android.gms.maps), written from the calls of the app and of
// android-maps-utils' clustering (see GoogleMap). The map's controls are kept as set.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls;
    private boolean zoomGestures = true;

    UiSettings() {}

    public boolean isZoomControlsEnabled() { return zoomControls; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public boolean isZoomGesturesEnabled() { return zoomGestures; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public void setAllGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
}
