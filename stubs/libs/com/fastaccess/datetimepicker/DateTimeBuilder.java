// Stand-in for RetainedDateTimePickers (com.fastaccess.datetimepicker) written from the app's calls.
package com.fastaccess.datetimepicker;

import android.os.Bundle;

/** The picker's settings; kept in the dialog's arguments so they survive a restart. */
public class DateTimeBuilder {
    final Bundle args = new Bundle();

    public static DateTimeBuilder newInstance() { return new DateTimeBuilder(); }

    public DateTimeBuilder withTime(boolean withTime) { args.putBoolean("withTime", withTime); return this; }

    public DateTimeBuilder with24Hours(boolean is24Hours) { args.putBoolean("is24Hours", is24Hours); return this; }

    public DateTimeBuilder withSelectedDate(long millis) { args.putLong("selectedDate", millis); return this; }

    public DateTimeBuilder withTheme(int themeResId) { args.putInt("theme", themeResId); return this; }
}
