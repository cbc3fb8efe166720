package com.brarato.musca.chess.puzzle.glide;

import android.graphics.Bitmap;

//runnable that carries a bitmap to work on
public abstract class GlideRunnable implements Runnable {

    private Bitmap internal;

    /**
     * The bitmap stays null until setInternal is called before run().
     */
    public GlideRunnable()
    {
    }

    public Bitmap getInternal() {
        return internal;
    }

    public void setInternal(Bitmap internal) {
        this.internal = internal;
    }
}
