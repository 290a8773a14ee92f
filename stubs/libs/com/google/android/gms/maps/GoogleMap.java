// Stand-in for play-services-maps (com.google.android.gms.maps), written from the calls of the app and of
// android-maps-utils' clustering. Host stand-in: the real renderer needs Play services. This map draws no tiles:
// it keeps the markers (one ImageView each in its view, placed by the camera), circles and camera the app sets.
// A tap on a marker's view goes to the marker click listener and, unless that consumes it, opens the marker's
// info window (the adapter's view, or its title) above it; a tap or long press there goes to the info-window
// listeners. The camera moves at once and then reports idle.
package com.google.android.gms.maps;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnInfoWindowLongClickListener { void onInfoWindowLongClick(Marker marker); }
    public interface OnInfoWindowCloseListener { void onInfoWindowClose(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    /** The map's view: marker views and the open info window, laid out where the camera puts them. */
    final FrameLayout view;
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;

    GoogleMap(Context context) {
        view = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                Projection projection = getProjection();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    Point p = projection.toScreen(((Marker) child.getTag()).getPosition());
                    int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                    // a marker stands on its point; its info window above it
                    int bottom = child instanceof ImageView ? p.y : p.y - (int) (32 * getResources().getDisplayMetrics().density);
                    child.layout(p.x - w / 2, bottom - h, p.x - w / 2 + w, bottom);
                }
            }
        };
        view.setBackgroundColor(Color.rgb(0xE6, 0xEE, 0xE0));
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView markerView = new ImageView(view.getContext());
        Marker marker = new Marker(options, markerView, () -> showInfoWindow((Marker) markerView.getTag()));
        markerView.setOnClickListener(v -> {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) showInfoWindow(marker);
        });
        view.addView(markerView, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        view.removeAllViews();
        circles.clear();
    }

    public void moveCamera(CameraUpdate update) {
        camera = CameraPosition.fromLatLngZoom(update.target, update.zoom);
        view.requestLayout();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }
    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) { infoWindowLongClickListener = listener; }
    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) { infoWindowCloseListener = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { }   // markers here are never dragged

    /** One info window at a time: a frame (tagged with its marker) around the adapter's view or the title. */
    private void showInfoWindow(Marker marker) {
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            View child = view.getChildAt(i);
            if (!(child instanceof ImageView)) {
                view.removeViewAt(i);
                if (infoWindowCloseListener != null) infoWindowCloseListener.onInfoWindowClose((Marker) child.getTag());
            }
        }
        View content = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (content == null && infoWindowAdapter != null) content = infoWindowAdapter.getInfoContents(marker);
        if (content == null && marker.getTitle() != null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getSnippet() == null || marker.getSnippet().isEmpty() ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            content = title;
        }
        if (content == null) return;
        if (content.getParent() != null) ((ViewGroup) content.getParent()).removeView(content);
        FrameLayout frame = new FrameLayout(view.getContext());
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(content, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        frame.setTag(marker);
        frame.setOnClickListener(v -> {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        });
        frame.setOnLongClickListener(v -> {
            if (infoWindowLongClickListener != null) infoWindowLongClickListener.onInfoWindowLongClick(marker);
            return true;
        });
        view.addView(frame, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    }
}
