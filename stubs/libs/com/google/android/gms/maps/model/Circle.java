// Stand-in for play-services-maps (com.google.android.gms.maps), written from the calls of the app and of
// android-maps-utils' clustering (see GoogleMap). A circle keeps what the app sets; it is not drawn.
package com.google.android.gms.maps.model;

public final class Circle {
    private final double radius;
    private float strokeWidth;
    private boolean visible;

    public Circle(CircleOptions options) {
        radius = options.getRadius();
        strokeWidth = options.getStrokeWidth();
        visible = options.isVisible();
    }

    public double getRadius() { return radius; }
    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float width) { strokeWidth = width; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
