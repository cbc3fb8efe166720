package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart: one bar, centred at x, of height y.
 */
public class BarEntry {

    private float x;
    private final float y;

    public BarEntry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }

    /**
     * Used by BarChart.groupBars, which moves each bar into its group.
     */
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
}
