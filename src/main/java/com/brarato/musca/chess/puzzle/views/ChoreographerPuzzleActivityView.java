/*
 * Drives the puzzle view's redraw loop with Choreographer frame callbacks: each frame re-registers
 * this object and asks for an asynchronous redraw, and onDraw passes the canvas to the base
 * class's doDrawInternal. The loop stops once gamePaused is set. It starts again through
 * doResumeRefresh or startRefreshAndSetupListener.
 */
package com.brarato.musca.chess.puzzle.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Choreographer;

public class ChoreographerPuzzleActivityView extends AbstractPuzzleActivityView implements Choreographer.FrameCallback
{
    public ChoreographerPuzzleActivityView(Context context) { super(context); }

    public ChoreographerPuzzleActivityView(Context context, AttributeSet attrs) { super(context, attrs);  }

    /**
     * While paused nothing is posted again, so the chain of callbacks ends here until another
     * method posts this object.
     */
    public void doFrame(long frameTimeNanos)
    {
        if (!gamePaused)
        {
            // Schedule the next frame.
            Choreographer.getInstance().postFrameCallback(this);

            // This is asynchronous.
            postInvalidate();
        }
    }

    @Override
    protected void doResumeRefresh()
    {
        // Schedule the following screen refresh.
        Choreographer.getInstance().postFrameCallback(this);
    }

    protected void onDraw(Canvas canvas) {super.doDrawInternal(canvas);}

    @Override
    protected void startRefreshAndSetupListener()
    {
        Choreographer.getInstance().postFrameCallback(this);
        super.startRefreshAndSetupListener();
    }
}
