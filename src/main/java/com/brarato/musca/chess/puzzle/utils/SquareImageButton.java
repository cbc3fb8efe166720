package com.brarato.musca.chess.puzzle.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/*
 * Just an ImageButton whose width and height
 * both take the height measure spec
 */
public class SquareImageButton extends AppCompatImageButton {

    public SquareImageButton(Context context) {
        super(context);
    }

    public SquareImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Equalize width and height based on the height spec

        int squareSpec;

        // The width spec is ignored. Both sides take the height spec's size, so the width comes
        // from the height.
        squareSpec = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(squareSpec, squareSpec);
    }
}
