/*
 * Requests runtime permissions and reports the outcome to a PermissionCallback. askForPermission
 * answers at once when nothing is missing. Otherwise it stores the callback under a fresh request
 * code and asks only for the missing permissions. The activity must then pass its
 * onRequestPermissionsResult here, which removes the callback for that code and calls it once.
 */
package com.cyrebex.custom.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runtime-permission helper: asks for what is not yet granted and answers the PermissionCallback
 * once the activity forwards onRequestPermissionsResult.
 */
public class Nammu {
    private static Context context;
    private static final Map<Integer, PermissionCallback> pending = new ConcurrentHashMap<>();
    private static int nextRequestCode = 100;

    public static void init(Context context) {
        Nammu.context = context;
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true for an empty array, and false as soon as one permission is not granted.
     */
    public static boolean hasPermission(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) return false;
        }
        return true;
    }

    /** Calls permissionGranted at once when everything is granted already, otherwise asks the user. */
    public static void askForPermission(Activity activity, String[] permissions, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) missing.add(permission);
        }
        if (missing.isEmpty()) {
            callback.permissionGranted();
            return;
        }
        int requestCode;
        synchronized (Nammu.class) {
            requestCode = nextRequestCode;
            // Codes cycle from 100 to 255 and then start again, so after 255 comes 100; the lock
            // keeps two callers from taking the same code.
            nextRequestCode = nextRequestCode >= 255 ? 100 : nextRequestCode + 1;
        }
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removing the entry means a repeated or unknown code does nothing.
        PermissionCallback callback = pending.remove(requestCode);
        if (callback == null) return;
        // An empty result array, as when the request is interrupted, counts as refused; a single
        // denied entry refuses the whole request.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (granted) callback.permissionGranted();
        else callback.permissionRefused();
    }
}
