// Stand-in for RetainedDateTimePickers (com.fastaccess.datetimepicker) written from the app's calls.
package com.fastaccess.datetimepicker.callback;

public interface TimePickerCallback {
    void onTimeSet(long timeOnly, long dateWithTime);
}
