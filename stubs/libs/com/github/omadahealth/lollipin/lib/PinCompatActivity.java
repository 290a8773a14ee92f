// Stand-in for Lollipin (com.github.omadahealth.lollipin), written from the app's calls.
package com.github.omadahealth.lollipin.lib;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

public class PinCompatActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        LockManager<?> lockManager = LockManager.getInstance();
        AppLock appLock = lockManager.getAppLock();
        if (lockManager.isAppLockEnabled() && appLock.shouldLockSceen(this)) {
            Intent intent = new Intent(this, appLock.getLockActivityClass());
            intent.putExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
            startActivity(intent);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null && !appLock.shouldLockSceen(this)) appLock.setLastActiveMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLock appLock = LockManager.getInstance().getAppLock();
        if (appLock != null && !appLock.shouldLockSceen(this)) appLock.setLastActiveMillis();
    }
}
