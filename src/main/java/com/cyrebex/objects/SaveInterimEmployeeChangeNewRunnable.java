/*
 * Posts a MainActivity.SaveWorkOrderInterimEmployeeChangeEventNew on the default EventBus, then
 * stamps the worksheet's lastSave with the current millisecond time and clears its delayRunning
 * flag.
 */
package com.cyrebex.objects;

import com.cyrebex.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;

class SaveInterimEmployeeChangeNewRunnable implements Runnable {
    private final Worksheet worksheet;

    SaveInterimEmployeeChangeNewRunnable(Worksheet worksheet) {
        this.worksheet = worksheet;
    }

    @Override
    public void run() {
        EventBus.getDefault().post(new MainActivity.SaveWorkOrderInterimEmployeeChangeEventNew());
        worksheet.lastSave = System.currentTimeMillis();
        worksheet.delayRunning=false;
    }
}
