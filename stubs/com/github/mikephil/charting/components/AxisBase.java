package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Stand-in for MPAndroidChart: what an axis draws (line, grid, labels), its colours and widths
 * (dp), its range and its label formatter. setDrawLimitLinesBehindData and setGranularityEnabled
 * are kept without effect (there are no limit lines; the granularity always applies).
 */
public abstract class AxisBase {

    private boolean enabled = true;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private boolean centerAxisLabels = false;
    private float granularity = 1f;
    private boolean customMinimum = false;
    private boolean customMaximum = false;
    private float axisMinimum;
    private float axisMaximum;
    private float gridLineWidth = 1f;
    private float axisLineWidth = 1f;
    private int textColor = Color.BLACK;
    private int axisLineColor = Color.GRAY;
    private int gridColor = Color.GRAY;
    private float textSize = 10f;
    private IAxisValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setDrawAxisLine(boolean enabled) { this.drawAxisLine = enabled; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }
    public void setDrawGridLines(boolean enabled) { this.drawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public void setDrawLimitLinesBehindData(boolean enabled) { }
    public void setDrawLabels(boolean enabled) { this.drawLabels = enabled; }
    public boolean isDrawLabelsEnabled() { return drawLabels; }

    /**
     * Labels go in the middle between two steps instead of on the steps.
     */
    public void setCenterAxisLabels(boolean enabled) { this.centerAxisLabels = enabled; }
    public boolean isCenterAxisLabelsEnabled() { return centerAxisLabels; }

    /**
     * Smallest step between two labels (and grid lines).
     */
    public void setGranularity(float granularity) { this.granularity = granularity; }
    public float getGranularity() { return granularity; }
    public void setGranularityEnabled(boolean enabled) { }

    public void setAxisMinimum(float min) {
        this.customMinimum = true;
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.customMaximum = true;
        this.axisMaximum = max;
    }

    /**
     * The set minimum, or the given data minimum when none was set.
     */
    public float getAxisMinimum(float dataMinimum) { return customMinimum ? axisMinimum : dataMinimum; }
    public float getAxisMaximum(float dataMaximum) { return customMaximum ? axisMaximum : dataMaximum; }
    public void setGridLineWidth(float width) { this.gridLineWidth = width; }
    public float getGridLineWidth() { return gridLineWidth; }
    public void setAxisLineWidth(float width) { this.axisLineWidth = width; }
    public float getAxisLineWidth() { return axisLineWidth; }
    public void setTextColor(int color) { this.textColor = color; }
    public int getTextColor() { return textColor; }
    /**
     * This stub has no setter, so the size is always 10, unlike MPAndroidChart, where the axis
     * inherits setTextSize.
     */
    public float getTextSize() { return textSize; }
    public void setAxisLineColor(int color) { this.axisLineColor = color; }
    public int getAxisLineColor() { return axisLineColor; }
    public void setGridColor(int color) { this.gridColor = color; }
    public int getGridColor() { return gridColor; }
    public void setValueFormatter(IAxisValueFormatter formatter) { this.valueFormatter = formatter; }

    /**
     * The label of a value: from the formatter if one is set, else the number (without ".0" when
     * it is whole).
     */
    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }
}
