/*
 * Wraps only onLayoutChildren in a catch; scrolling, measuring and every other pass run as in
 * LinearLayoutManager. The one-argument constructor gives a vertical layout that is not reversed.
 */
package com.brarato.musca.chess.puzzle.views.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical LinearLayoutManager that swallows the IndexOutOfBoundsException RecyclerView can
 * throw from a layout pass after the adapter's data changed under it ("Inconsistency detected").
 * The list is then laid out again on the next pass.
 */
public class FixedLinearLayoutManager extends LinearLayoutManager {

    public FixedLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Exceptions other than IndexOutOfBoundsException still reach the caller.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException ignored) {
        }
    }
}
