package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for MPAndroidChart: the series of a bar chart, in drawing and legend order.
 */
public class BarData {

    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;
    private boolean drawValues = true;
    private int valueTextColor = Color.BLACK;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<BarDataSet> getDataSets() { return dataSets; }

    /**
     * Width of each bar in x units.
     */
    public void setBarWidth(float barWidth) { this.barWidth = barWidth; }
    public float getBarWidth() { return barWidth; }
    public void setDrawValues(boolean enabled) { this.drawValues = enabled; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setValueTextColor(int color) { this.valueTextColor = color; }
    public int getValueTextColor() { return valueTextColor; }
}
