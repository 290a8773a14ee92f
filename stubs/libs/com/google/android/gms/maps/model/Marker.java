// Stand-in for play-services-maps (com.google.android.gms.maps), written from the calls of the app and of
// android-maps-utils' clustering (see GoogleMap). A marker is its view on the map (an ImageView
// tagged with the marker, showing its icon, its title as content description); its info window is the map's.
package com.google.android.gms.maps.model;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class Marker {
    private final ImageView view;
    private final Runnable showInfoWindow;
    private LatLng position;
    private String title;
    private String snippet;
    private Object tag;

    /** Made by GoogleMap.addMarker: its view, and how the map opens its info window. */
    public Marker(MarkerOptions options, ImageView view, Runnable showInfoWindow) {
        this.view = view;
        this.showInfoWindow = showInfoWindow;
        view.setTag(this);
        position = options.getPosition();
        setTitle(options.getTitle());
        snippet = options.getSnippet();
        setIcon(options.getIcon());
        setVisible(options.isVisible());
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) {
        this.position = position;
        view.requestLayout();
    }

    public String getTitle() { return title; }

    public void setTitle(String title) {
        this.title = title;
        view.setContentDescription(title);
    }

    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    public void setIcon(BitmapDescriptor icon) {
        if (icon == null) {
            // the default pin: a plain red dot
            GradientDrawable pin = new GradientDrawable();
            pin.setShape(GradientDrawable.OVAL);
            pin.setColor(0xFFE53935);
            int size = (int) (20 * view.getResources().getDisplayMetrics().density);
            pin.setSize(size, size);
            view.setImageDrawable(pin);
        } else if (icon.bitmap != null) {
            view.setImageBitmap(icon.bitmap);
        } else {
            view.setImageResource(icon.resourceId);
        }
    }

    public void setVisible(boolean visible) { view.setVisibility(visible ? View.VISIBLE : View.GONE); }

    /** Takes the marker and its info window off the map. */
    public void remove() {
        ViewGroup map = (ViewGroup) view.getParent();
        if (map == null) return;
        for (int i = map.getChildCount() - 1; i >= 0; i--)
            if (map.getChildAt(i).getTag() == this) map.removeViewAt(i);
    }

    public void showInfoWindow() {
        if (view.getParent() != null) showInfoWindow.run();
    }

    public boolean isInfoWindowShown() {
        ViewGroup map = (ViewGroup) view.getParent();
        if (map == null) return false;
        for (int i = 0; i < map.getChildCount(); i++)
            if (map.getChildAt(i) != view && map.getChildAt(i).getTag() == this) return true;
        return false;
    }
}
