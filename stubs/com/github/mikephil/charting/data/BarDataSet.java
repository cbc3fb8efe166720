package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * Stand-in for MPAndroidChart: the bars of one series, drawn in one colour and named in the
 * legend by its label.
 */
public class BarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private int barBorderColor = Color.BLACK;
    private float barBorderWidth = 0f;
    private float valueTextSize = 10f;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<BarEntry> getEntries() { return entries; }
    public String getLabel() { return label; }
    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }
    public void setBarBorderColor(int color) { this.barBorderColor = color; }
    public int getBarBorderColor() { return barBorderColor; }

    /**
     * Width of the bar outline in dp; 0 draws no outline.
     */
    public void setBarBorderWidth(float width) { this.barBorderWidth = width; }
    public float getBarBorderWidth() { return barBorderWidth; }

    /**
     * Size in dp of the values drawn at the bars.
     */
    public void setValueTextSize(float size) { this.valueTextSize = size; }
    public float getValueTextSize() { return valueTextSize; }
}
