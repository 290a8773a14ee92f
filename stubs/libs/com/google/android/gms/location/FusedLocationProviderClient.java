// Stand-in for play-services-location (com.google.android.gms.location), written from the app's calls.
// Host stand-in: there is no fused provider, so fixes come from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> listeners = Collections.synchronizedMap(new HashMap<LocationCallback, LocationListener>());
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The task is already complete when returned, and its fix is the newest platform last-known
     * location across enabled providers rather than a fused one.
     */
    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(lastKnown(context));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Only the fastest interval is used, as the platform's minimum time between updates, with a
     * minimum distance of zero; the request's interval is ignored.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return Tasks.forException(new IllegalStateException("no location service"));
        if (looper == null) looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                // Each result carries exactly one location; updates are never batched.
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        try {
            for (String provider : providers(lm, request.getPriority()))
                lm.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener, looper);
        } catch (SecurityException e) {
            lm.removeUpdates(listener);
            return Tasks.forException(e);
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (listener != null && lm != null) lm.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    static Location lastKnown(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    /**
     * High accuracy adds GPS only when it is enabled, and every other priority except no-power
     * uses the network provider alone. No-power, or no enabled provider, falls back to the passive
     * provider.
     */
    private static List<String> providers(LocationManager lm, int priority) {
        List<String> result = new ArrayList<>();
        if (priority == LocationRequest.PRIORITY_NO_POWER) {
            result.add(LocationManager.PASSIVE_PROVIDER);
            return result;
        }
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) result.add(LocationManager.GPS_PROVIDER);
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) result.add(LocationManager.NETWORK_PROVIDER);
        if (result.isEmpty()) result.add(LocationManager.PASSIVE_PROVIDER);
        return result;
    }
}
