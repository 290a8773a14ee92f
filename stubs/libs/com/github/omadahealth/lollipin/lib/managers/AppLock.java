// Stand-in for Lollipin (com.github.omadahealth.lollipin), written from the app's calls.
// The passcode is kept as a salted SHA-256 hash in SharedPreferences; the lock shows when the timeout has passed.
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class AppLock {
    public static final String EXTRA_TYPE = "type";
    public static final int UNLOCK_PIN = 4;
    private static final String PREFS = "lollipin", PASSCODE = "passcode", SALT = "salt";

    final Class<? extends AppLockActivity> activityClass;
    private final SharedPreferences prefs;
    private boolean enabled, fingerprintAuthEnabled, shouldShowForgot = true;
    /**
     * timeout and lastActive are held only in memory, whereas the library stores both in
     * SharedPreferences; after a process restart lastActive is 0, so shouldLockSceen reports a
     * lock as due at once.
     */
    private long timeout = 10000L;
    private long lastActive = 0L;

    AppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        this.activityClass = activityClass;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Class<? extends AppLockActivity> getLockActivityClass() { return activityClass; }

    void enable() { enabled = true; }

    public void disable() { enabled = false; }

    boolean isEnabled() { return enabled; }

    public void setTimeout(long timeout) { this.timeout = timeout; }

    public void setFingerprintAuthEnabled(boolean enabled) { fingerprintAuthEnabled = enabled; }

    public boolean isFingerprintAuthEnabled() { return fingerprintAuthEnabled; }

    public void setShouldShowForgot(boolean showForgot) { shouldShowForgot = showForgot; }

    public boolean shouldShowForgot() { return shouldShowForgot; }

    public boolean setPasscode(String passcode) {
        if (passcode == null || passcode.isEmpty()) {
            prefs.edit().remove(PASSCODE).remove(SALT).apply();
            return true;
        }
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
        prefs.edit().putString(SALT, salt).putString(PASSCODE, hash(salt, passcode)).apply();
        return true;
    }

    public boolean isPasscodeSet() { return prefs.contains(PASSCODE); }

    public boolean checkPasscode(String passcode) {
        String stored = prefs.getString(PASSCODE, null), salt = prefs.getString(SALT, "");
        return stored != null && passcode != null && MessageDigest.isEqual(
                stored.getBytes(StandardCharsets.UTF_8), hash(salt, passcode).getBytes(StandardCharsets.UTF_8));
    }

    public void setLastActiveMillis() { lastActive = SystemClock.elapsedRealtime(); }

    public boolean shouldLockSceen(Activity activity) {
        if (!enabled || !isPasscodeSet() || activityClass.isInstance(activity)) return false;
        return lastActive == 0L || SystemClock.elapsedRealtime() - lastActive > timeout;
    }

    private static String hash(String salt, String passcode) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(md.digest(passcode.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
