// Stand-in for MPAndroidChart (com.github.mikephil.charting) written from the app's calls.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendPosition { RIGHT_OF_CHART }

    /**
     * No position set means no legend is drawn here; the library shows one by default.
     */
    private LegendPosition position;
    private float xEntrySpace = 6f, yEntrySpace, yOffset;

    public void setPosition(LegendPosition position) { this.position = position; }

    public LegendPosition getPosition() { return position; }

    public void setXEntrySpace(float space) { xEntrySpace = space; }

    public void setYEntrySpace(float space) { yEntrySpace = space; }

    public void setYOffset(float offset) { yOffset = offset; }

    public float getXEntrySpace() { return xEntrySpace; }

    public float getYEntrySpace() { return yEntrySpace; }

    public float getYOffset() { return yOffset; }
}
