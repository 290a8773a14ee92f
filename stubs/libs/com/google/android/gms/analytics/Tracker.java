// Stand-in for Google Analytics (com.google.android.gms.analytics), written from the app's calls.
// Host stand-in: hits are written to the device log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> params = new HashMap<>();

    Tracker(String trackingId) { params.put("&tid", trackingId); }

    public void setScreenName(String screenName) { params.put("&cd", screenName); }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(params);
        all.putAll(hit);
        Log.i("GoogleAnalytics", "hit " + all);
    }
}
