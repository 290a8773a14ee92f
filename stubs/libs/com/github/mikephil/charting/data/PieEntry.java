// Stand-in for MPAndroidChart (com.github.mikephil.charting) written from the app's calls.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
    private final String label;

    public PieEntry(float value, String label) {
        super(value);
        this.label = label;
    }

    public String getLabel() { return label; }
}
