/*
 * Posts a MainActivity.SaveWorkOrderInterimEventNew on the default EventBus, then writes the
 * current millisecond time into the worksheet's lastSave and sets delayRunning back to false.
 */
package com.cyrebex.objects;

import com.cyrebex.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;

class SaveInterimNewRunnable implements Runnable {
    private final Worksheet worksheet;

    SaveInterimNewRunnable(Worksheet worksheet) {
        this.worksheet = worksheet;
    }

    @Override
    public void run() {
        EventBus.getDefault().post(new MainActivity.SaveWorkOrderInterimEventNew());
        worksheet.lastSave = System.currentTimeMillis();
        worksheet.delayRunning=false;
    }
}
