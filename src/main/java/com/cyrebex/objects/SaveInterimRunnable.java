/*
 * Posts a MainActivity.SaveWorkOrderInterimEvent on the default EventBus, then stores the current
 * millisecond time in the worksheet's lastSave, clears delayRunning and writes a debug log line
 * under the "BoolChangedStatus" tag.
 */
package com.cyrebex.objects;

import android.util.Log;

import com.cyrebex.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;

class SaveInterimRunnable implements Runnable {
    private final Worksheet worksheet;

    SaveInterimRunnable(Worksheet worksheet) {
        this.worksheet = worksheet;
    }

    @Override
    public void run() {
        EventBus.getDefault().post(new MainActivity.SaveWorkOrderInterimEvent());
        worksheet.lastSave = System.currentTimeMillis();
        worksheet.delayRunning=false;
        Log.d("BoolChangedStatus", "setChanged 9");
    }
}
