// Stand-in for LocaleChanger (com.franmontiel.localechanger), written from the app's calls.
// Recreates an activity when the chosen locale changed since it was first resumed.
package com.franmontiel.localechanger.utils;

import android.app.Activity;
import android.content.Intent;

import com.franmontiel.localechanger.LocaleChanger;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class ActivityRecreationHelper {
    private static final Map<Activity, Locale> createdIn = new WeakHashMap<>();

    private ActivityRecreationHelper() {}

    public static void onResume(Activity activity) {
        Locale current = LocaleChanger.getLocale();
        if (current == null) return;
        Locale seen = createdIn.get(activity);
        if (seen == null) createdIn.put(activity, current);
        else if (!seen.equals(current)) recreate(activity, false);
    }

    public static void onDestroy(Activity activity) {
        createdIn.remove(activity);
    }

    public static void recreate(Activity activity, boolean animate) {
        createdIn.remove(activity);
        if (animate) {
            Intent restart = new Intent(activity.getIntent());
            activity.finish();
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            activity.startActivity(restart);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            activity.recreate();
        }
    }
}
