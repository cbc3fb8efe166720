package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart: the chart description. It has no text here, so it draws nothing;
 * only the enabled flag is kept.
 */
public class Description {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
}
