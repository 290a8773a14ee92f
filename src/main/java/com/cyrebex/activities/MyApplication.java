/*
 * Sets up app-wide services when the process starts: it stores the application context,
 * initializes several libraries, locale handling, crash reporting, a messaging topic subscription
 * and a PIN app lock. It then compares a version code kept in default shared preferences with the
 * built-in one, runs stepwise upgrade code when they differ, and saves the built-in code.
 * Analytics trackers are created lazily and cached per TrackerName.
 */
package com.cyrebex.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.franmontiel.localechanger.LocaleChanger;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.cyrebex.R;
import com.cyrebex.asynctasks.UrlManager;
import com.cyrebex.custom.ApplicationContextProvider;
import com.cyrebex.data.Helper;
import com.cyrebex.extensions.StorageUtilKt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyApplication extends MultiDexApplication {

    static {
        // Set in a static block, so it takes effect when the class loads, before any activity is
        // created.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // The following are the supported locales for this application
    public static final List<Locale> SUPPORTED_LOCALES = Arrays.asList(
            new Locale("nl"),
            new Locale("en"),
            new Locale("de"),
            new Locale("es"),
            new Locale("tr"),
            new Locale("fr"),
            new Locale("it"),
            new Locale("gl"),
            new Locale("eu"),
            new Locale("ca"),
            new Locale("pl"),
            new Locale("pt", "BR"),
            new Locale("pt", "PT"));

    /**
     * Assigned in onCreate; getAppContext returns null until that has run.
     */
    private static Context mContext;

    public enum TrackerName {
	    APP_TRACKER, // Tracker used only in this app.
    }

	/**
	 * Filled by getTracker, holding at most one Tracker per key.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();
	
	@Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
		ApplicationContextProvider.getInstance().setContext(getApplicationContext());
		SumUpState.init(this);

        LocaleChanger.initialize(getApplicationContext(), SUPPORTED_LOCALES);

        // Initialize Crashlytics.
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.setCrashlyticsCollectionEnabled(true);
        firebaseCrashlytics.log("Crashlytics initialized");

		FirebaseMessaging.getInstance().subscribeToTopic("OutSmart_Default_Channel");
	    
	    LockManager lockManager = LockManager.getInstance();
	    lockManager.enableAppLock(this, CustomPinActivity.class);
	    // The lock timeout is 300000 ms, that is five minutes.
	    lockManager.getAppLock().setTimeout(300000);
        lockManager.getAppLock().setFingerprintAuthEnabled(false);
	    lockManager.getAppLock().setShouldShowForgot(false);

        // Run the update steps when the stored version code differs from the current one
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 means no version code has been stored yet, as on a fresh install.
        int previousVersionCode = preferences.getInt("VERSION_CODE", -1);
        int currentVersion = 1007;
        // Example: a stored 1006 differs from 1007, so onAppUpdated(1006) runs; since it is
        // neither 141 nor 142, no step matches, and 1007 is then saved.
        if (previousVersionCode != currentVersion) {
            // This is a fresh install, or the app has been upgraded,
            // or re-installed after being uninstalled
            onAppUpdated(previousVersionCode);
        }
        // Written on every start, so the upgrade steps run only once per change of version code.
        preferences.edit().putInt("VERSION_CODE", currentVersion).apply();

	    // Apply the stored debug setting.
	    UrlManager.setDebugMode(this, UrlManager.isDebugEnabled(this));

	    String imageFolderName = getString(R.string.fragment_cyrebexView_set_images_folder_name);
		StorageUtilKt.setImageStorageDir(imageFolderName);
	}

	public static Context getAppContext() {
        return mContext;
    }
	
	/**
	 * Synchronized so two callers can't both find the key missing and create two trackers for it.
	 * The first call for a key creates a tracker with the property id and caches it; later calls
	 * return the cached one.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
	    if (!mTrackers.containsKey(trackerId)) {
	    	Tracker newTracker;
		    GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
		    String PROPERTY_ID = "YOUR_GA_PROPERTY_ID";
		    newTracker = ga.newTracker(PROPERTY_ID);
	
		    mTrackers.put(trackerId, newTracker);
	    }
	
	    return mTrackers.get(trackerId);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Let LocaleChanger reapply the chosen locale
        LocaleChanger.onConfigurationChanged();
    }

    /**
     * Steps run in ascending order, each raising oldVersion so the next check can match: -1
     * becomes 141, 141 runs upgradeTo142 and becomes 142, and 142 then fills in credentials. Any
     * other stored value skips every step.
     */
    private void onAppUpdated(int oldVersion) {
        if (oldVersion == -1)
            oldVersion = 141;   // Treat a missing version code as 141
        if (oldVersion == 141) {
            upgradeTo142();
            oldVersion += 1;
        }
        if (oldVersion == 142) {
            // Any exception in this step is swallowed, so startup continues and the credentials
            // stay unset.
            try {
                // Assigns the shared static MainActivity.helper, not a local, so other code sees
                // this helper afterwards.
                MainActivity.helper = new MainActivity.ObjectHelper(getApplicationContext());
                // Credentials are set only when the employee number is not an empty string.
                if (!MainActivity.helper.getWorker().getEmployeeNr().equals("")) {
                    // Fill in a default username and password based on the worker's employee number.
                    Helper.setUsername(getApplicationContext(), MainActivity.helper.getWorker().getEmployeeNr() + "@" + MainActivity.helper.getBedrijfsID());
                    Helper.setPassword(getApplicationContext(), MainActivity.helper.getWorker().getEmployeeNr());
                }
            } catch (Exception ignored) { }
        }
    }

    private void upgradeTo142() {
    }
}
