/*
 * Posts a MainActivity.SaveWorkOrderInterimEmployeeChangeEvent on the default EventBus, then
 * records the current millisecond time in the worksheet's lastSave and sets its delayRunning flag
 * back to false.
 */
package com.cyrebex.objects;

import com.cyrebex.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;

class SaveInterimEmployeeChangeRunnable implements Runnable {
    private final Worksheet worksheet;

    SaveInterimEmployeeChangeRunnable(Worksheet worksheet) {
        this.worksheet = worksheet;
    }

    @Override
    public void run() {
        EventBus.getDefault().post(new MainActivity.SaveWorkOrderInterimEmployeeChangeEvent());
        worksheet.lastSave = System.currentTimeMillis();
        worksheet.delayRunning=false;
    }
}
