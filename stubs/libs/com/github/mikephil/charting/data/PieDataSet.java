// Stand-in for MPAndroidChart (com.github.mikephil.charting) written from the app's calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    final List<PieEntry> entries;
    final String label;
    List<Integer> colors = new ArrayList<>();
    float sliceSpace, selectionShift = 18f;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /**
     * Kept raw here; MPAndroidChart clamps this to 0–20 dp and converts it to pixels.
     */
    public void setSliceSpace(float space) { sliceSpace = space; }

    public void setSelectionShift(float shift) { selectionShift = shift; }

    public void setColors(List<Integer> colors) { this.colors = colors; }

    public List<PieEntry> getEntries() { return entries; }

    public float getSliceSpace() { return sliceSpace; }

    public float getSelectionShift() { return selectionShift; }

    public int getColor(int index) { return colors.isEmpty() ? 0xFF8CEAFF : colors.get(index % colors.size()); }
}
