/*
 * Reports itself stateful, so the owning view passes it every state change. Each change rescans
 * the state set for pressed, then sets or clears one shared gray filter that covers every layer.
 */
package com.brarato.musca.chess.puzzle.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * The layered background of a StateListButton. When grayRecolored is set, the layers are tinted
 * with StateListButton.FILTERED_GRAY_COLOR_FILTER while the button is pressed, and shown as they
 * are otherwise.
 */
public class CustomLayeredDrawable extends LayerDrawable {

    private final boolean grayRecolored;

    public CustomLayeredDrawable(boolean grayRecolored, Drawable[] layers) {
        super(layers);
        this.grayRecolored = grayRecolored;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;
        for (int state : states) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
                break;
            }
        }

        // The layers get the new state first, so the filter set after it lies on top of the whole
        // stack.
        super.onStateChange(states);
        if (pressed && grayRecolored) {
            setColorFilter(StateListButton.FILTERED_GRAY_COLOR_FILTER, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
        // Returning true asks for a redraw on every change, even when the pressed state stayed the
        // same.
        return true;
    }
}
