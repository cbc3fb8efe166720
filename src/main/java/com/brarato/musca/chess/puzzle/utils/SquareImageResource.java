/*
 * Pairs a resource id with a width and orders instances by width, smallest first; a null argument
 * makes compareTo return 1, so null ranks below any instance.
 */
package com.brarato.musca.chess.puzzle.utils;

public class SquareImageResource implements Comparable<SquareImageResource> {
    public int resourceId;
    public int width;

    @Override
    public int compareTo(SquareImageResource another) {
        int result;
        if (another == null) {
            result = 1;
        } else {
            result = Integer.valueOf(width).compareTo(another.width);
        }

        return result;
    }

    public SquareImageResource(int resourceId, int width) {
        this.resourceId = resourceId;
        this.width = width;
    }
}
