package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart: the horizontal axis, with its labels below or above the chart.
 */
public class XAxis extends AxisBase {

    /**
     * This stub has only two positions, whereas MPAndroidChart also offers BOTH_SIDED, TOP_INSIDE
     * and BOTTOM_INSIDE.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean avoidFirstLastClipping = false;

    public void setPosition(XAxisPosition position) { this.position = position; }
    public XAxisPosition getPosition() { return position; }

    /**
     * Labels at the ends are moved inside the chart instead of being cut off.
     */
    public void setAvoidFirstLastClipping(boolean enabled) { this.avoidFirstLastClipping = enabled; }
    public boolean isAvoidFirstLastClippingEnabled() { return avoidFirstLastClipping; }
}
