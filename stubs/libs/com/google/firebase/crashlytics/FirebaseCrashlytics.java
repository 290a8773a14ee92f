// Stand-in for Firebase Crashlytics, written from the app's calls.
// Host stand-in: reports go to the device log (with the custom keys and user id) instead of a crash service.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final Map<String, String> keys = new LinkedHashMap<>();
    private volatile boolean enabled = true;
    private volatile String userId = "";

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void recordException(Throwable throwable) {
        if (throwable == null) { Log.w(TAG, "recordException called with null"); return; }
        if (!enabled) return;
        String context;
        synchronized (keys) { context = "user=" + userId + " keys=" + keys; }
        Log.e(TAG, "Non-fatal exception (" + context + ")", throwable);
    }

    public void log(String message) { if (enabled) Log.i(TAG, message); }

    public void setUserId(String identifier) { userId = identifier == null ? "" : identifier; }

    /**
     * Kept only in memory here, so it is back to true at each process start; in Firebase
     * Crashlytics this setting persists across runs of the app.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) { this.enabled = enabled; }

    public void setCustomKey(String key, String value) { synchronized (keys) { keys.put(key, value); } }

    public void setCustomKey(String key, int value) { setCustomKey(key, Integer.toString(value)); }

    public void setCustomKey(String key, long value) { setCustomKey(key, Long.toString(value)); }

    public void setCustomKey(String key, boolean value) { setCustomKey(key, Boolean.toString(value)); }

    public void setCustomKey(String key, double value) { setCustomKey(key, Double.toString(value)); }

    public void setCustomKey(String key, float value) { setCustomKey(key, Float.toString(value)); }
}
