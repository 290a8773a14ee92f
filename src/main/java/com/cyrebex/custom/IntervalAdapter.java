package com.cyrebex.custom;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/** Spinner choices for the minute step of the time pickers (items are the numbers as text). */
public class IntervalAdapter extends ArrayAdapter<String> {
    private static final String[] INTERVALS = {"1", "5", "10", "15", "30"};
    private final Spinner spinner;

    public IntervalAdapter(Context context, Spinner spinner) {
        super(context, android.R.layout.simple_spinner_item, INTERVALS);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinner = spinner;
    }

    /** Selects the entry for this many minutes; an unknown amount leaves the selection as is. */
    public void setSelectionByAmount(int amount) {
        int position = getPosition(String.valueOf(amount));
        if (position >= 0) spinner.setSelection(position);
    }
}
