/*
 * Time picker whose interval setting is turned into an explicit list of selectable times.
 */
package com.cyrebex.custom;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.ArrayList;
import java.util.List;

public class WorkorderAppTimePickerDialog extends TimePickerDialog {

    @Override
    public void setTimeInterval(int rangeHours, int rangeMinutes, int rangeSeconds) {

        List<Timepoint> tps = new ArrayList<>();
        // Steps through every hour, minute and second combination; for example, steps 1, 15 and 60
        // give 24 × 4 × 1 = 96 times, from 00:00:00 to 23:45:00.
        for (int h = 0; h < 24; h+=rangeHours) {
            for (int m = 0; m < 60; m+=rangeMinutes) {
                for (int s = 0; s < 60; s+=rangeSeconds) {
                    tps.add(new Timepoint(h, m, s));
                }
            }
        }
        Timepoint[] array = new Timepoint[tps.size()];
        setSelectableTimes(tps.toArray(array));
    }
}
