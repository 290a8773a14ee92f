/*
 * Runnable that calls MainActivity.syncLocalWorksheets with the context given at construction,
 * then writes a debug log line under the BoolChangedStatus tag.
 */
package com.cyrebex.activities;

import android.content.Context;
import android.util.Log;

class SyncLocalWorksheetsRunnable implements Runnable {

    final Context context;

    SyncLocalWorksheetsRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        MainActivity.syncLocalWorksheets(this.context);
        Log.d("BoolChangedStatus", "DOS");
    }
}
