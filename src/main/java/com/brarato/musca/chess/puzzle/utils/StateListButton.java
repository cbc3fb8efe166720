/*
 * Image button whose measured width follows its height, and whose background can be rebuilt as a
 * solid colour under a drawable. setPressedBg stacks the two in a CustomLayeredDrawable, passing
 * along a gray-recolouring flag, and installs the result as the background.
 */
package com.brarato.musca.chess.puzzle.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class StateListButton extends androidx.appcompat.widget.AppCompatImageButton {

    /**
     * Translucent light gray, alpha 155 of 255.
     */
    public static final int FILTERED_GRAY_COLOR_FILTER = Color.argb(155, 185, 185, 185);

    public StateListButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StateListButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateListButton(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is passed for both dimensions so the width follows the height.
        // super.onMeasure is not called.
        setMeasuredDimension(heightMeasureSpec, heightMeasureSpec);            // Explicitly set width and height of this instance
    }

    public void setPressedBg(boolean grayRecolored, int outer, int drawableId){
        Drawable res = this.getResources().getDrawable(drawableId);
        // mutate() gives this drawable its own state, so later changes made through the layer do
        // not reach other drawables loaded from the same resource.
        res.mutate();

        ColorDrawable cd = new ColorDrawable(outer);
        cd.mutate();

        // LayerDrawable draws layers in array order, so the solid colour sits underneath and the
        // drawable is painted over it.
        Drawable[] layers = {cd, res};
        LayerDrawable ld = new CustomLayeredDrawable(grayRecolored, layers);
        ld.mutate();
        setBackgroundDrawable(ld);
    }

}
