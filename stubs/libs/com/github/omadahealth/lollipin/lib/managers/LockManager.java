// Stand-in for Lollipin (com.github.omadahealth.lollipin), written from the app's calls.
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

public class LockManager<T extends AppLockActivity> {
    private static LockManager<?> instance;
    private AppLock appLock;

    private LockManager() {}

    public static synchronized LockManager getInstance() {
        if (instance == null) instance = new LockManager<>();
        return instance;
    }

    public void enableAppLock(Context context, Class<T> activityClass) {
        if (appLock == null || appLock.activityClass != activityClass) appLock = new AppLock(context, activityClass);
        appLock.enable();
    }

    public boolean isAppLockEnabled() { return appLock != null && appLock.isEnabled(); }

    public AppLock getAppLock() { return appLock; }
}
