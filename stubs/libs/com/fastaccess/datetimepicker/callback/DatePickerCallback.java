// Stand-in for RetainedDateTimePickers (com.fastaccess.datetimepicker) written from the app's calls.
package com.fastaccess.datetimepicker.callback;

public interface DatePickerCallback {
    void onDateSet(long date);
}
