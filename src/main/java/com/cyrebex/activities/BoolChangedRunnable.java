/*
 * Runnable that calls MainActivity.boolChanged with the context given at construction, then writes
 * a debug log line.
 */
package com.cyrebex.activities;

import android.content.Context;
import android.util.Log;

class BoolChangedRunnable implements Runnable {

    final Context context;

    BoolChangedRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        MainActivity.boolChanged(this.context);
        Log.d("BoolChangedStatus", "DOS");
    }
}
