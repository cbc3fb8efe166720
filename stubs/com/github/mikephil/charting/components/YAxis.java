package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Stand-in for MPAndroidChart: a vertical axis, with an optional line at value 0.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }

    private boolean drawZeroLine = false;
    private int zeroLineColor = Color.GRAY;
    private float zeroLineWidth = 1f;

    public void setDrawZeroLine(boolean enabled) { this.drawZeroLine = enabled; }
    public boolean isDrawZeroLineEnabled() { return drawZeroLine; }
    public void setZeroLineColor(int color) { this.zeroLineColor = color; }
    public int getZeroLineColor() { return zeroLineColor; }
    /**
     * Keeps the width unconverted; MPAndroidChart converts it from dp to pixels.
     */
    public void setZeroLineWidth(float width) { this.zeroLineWidth = width; }
    public float getZeroLineWidth() { return zeroLineWidth; }
}
