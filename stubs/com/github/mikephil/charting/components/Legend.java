package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Stand-in for MPAndroidChart: where and how the legend (a colour square and a label per entry)
 * is drawn. Offsets, spaces and the text size are in dp.
 */
public class Legend {

    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private boolean drawInside = false;
    private boolean wordWrap = false;
    private float xOffset = 5f;
    private float yOffset = 3f;
    private float yEntrySpace = 0f;
    /**
     * Only the label text is sized here, because Chart draws the colour squares at a fixed 8 dp,
     * while MPAndroidChart's Legend has its own setFormSize.
     */
    private float textSize = 10f;
    private int textColor = Color.BLACK;

    public void setVerticalAlignment(LegendVerticalAlignment alignment) { this.verticalAlignment = alignment; }
    public LegendVerticalAlignment getVerticalAlignment() { return verticalAlignment; }
    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) { this.horizontalAlignment = alignment; }
    public LegendHorizontalAlignment getHorizontalAlignment() { return horizontalAlignment; }
    public void setOrientation(LegendOrientation orientation) { this.orientation = orientation; }
    public LegendOrientation getOrientation() { return orientation; }

    /**
     * Inside: drawn over the chart; outside: the chart is made smaller to leave room for it.
     */
    public void setDrawInside(boolean drawInside) { this.drawInside = drawInside; }
    public boolean isDrawInsideEnabled() { return drawInside; }

    /**
     * A horizontal legend breaks into more lines when it is wider than the chart.
     */
    public void setWordWrapEnabled(boolean enabled) { this.wordWrap = enabled; }
    public boolean isWordWrapEnabled() { return wordWrap; }
    public void setXOffset(float xOffset) { this.xOffset = xOffset; }
    public float getXOffset() { return xOffset; }
    public void setYOffset(float yOffset) { this.yOffset = yOffset; }
    public float getYOffset() { return yOffset; }

    /**
     * Extra space between two lines of the legend.
     */
    public void setYEntrySpace(float space) { this.yEntrySpace = space; }
    public float getYEntrySpace() { return yEntrySpace; }
    public void setTextSize(float size) { this.textSize = size; }
    public float getTextSize() { return textSize; }
    public void setTextColor(int color) { this.textColor = color; }
    public int getTextColor() { return textColor; }
}
