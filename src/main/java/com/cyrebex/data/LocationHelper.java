/*
 * Obtains the device position in two ways: a one-shot request through the fused location client
 * that reports to a SimpleLocationListener, and a synchronous read of the platform's last known
 * location, formatted as URL query parameters. The fused client is kept in a static field so the
 * listener can cancel its own updates after the first result. A later getLocation call replaces
 * that client.
 */
package com.cyrebex.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationHelper {
    public static FusedLocationProviderClient mFusedLocationClient;

    public static void getLocation(Context context, final SimpleLocationListener simpleLocationListener) {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        LocationRequest locationRequest = LocationRequest.create();
        // Asks for updates every 10000 ms, never faster than every 2000 ms, at high accuracy; only
        // the first result is used, because the listener removes itself.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Both fine and coarse permission must be granted; if either is missing, no request is
        // made and the listener reports failure at once, without any onSimpleLocationChanged call.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Callbacks are delivered on the Looper of the calling thread.
            mFusedLocationClient.requestLocationUpdates(locationRequest, simpleLocationListener, Looper.myLooper());
        } else {
            simpleLocationListener.onSimpleLocationFinished(false);
        }
    }

    public static String getLocationQuery(Context context) {
        try {
            LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            Criteria criteria = new Criteria();
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {}
            // Asks for the best enabled provider (enabledOnly is true) and reads its cached fix;
            // nothing new is requested, so the result can be stale or null.
            Location location = mLocationManager.getLastKnownLocation(mLocationManager.getBestProvider(criteria, true));

            // Append the coordinates when a location is found
            if ((location != null) && (location.getLatitude() != 0.0)) {
                return "&latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude() + "&address=";
            }
        } catch (Exception ignored) { }
        return "";
    }

    public static abstract class SimpleLocationListener extends LocationCallback {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location lastLocation = locationResult.getLastLocation();
            onSimpleLocationChanged(lastLocation);
            onSimpleLocationFinished(lastLocation != null);

            if (mFusedLocationClient != null) {
                try{ mFusedLocationClient.removeLocationUpdates(this); }
                catch (Exception ignored) {}
            }
        }

        public abstract void onSimpleLocationChanged(Location location);
        public abstract void onSimpleLocationFinished(boolean success);
    }
}
