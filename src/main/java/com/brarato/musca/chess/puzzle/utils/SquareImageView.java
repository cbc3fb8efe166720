/*
 * Image view whose measured width and height are both set to the height measure spec value passed
 * to onMeasure; the width spec is not consulted.
 */
package com.brarato.musca.chess.puzzle.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/*
 * Just an ImageView that has width equal
 * to height
 */
public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int squareSpec;

        squareSpec = heightMeasureSpec;

        setMeasuredDimension(squareSpec, squareSpec);
    }
}
