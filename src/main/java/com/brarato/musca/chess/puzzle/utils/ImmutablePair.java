/*
 * Holds two values of independent types, fixed at construction and read through getters; of is a
 * shorthand for the constructor with inferred types.
 */
package com.brarato.musca.chess.puzzle.utils;

public final class ImmutablePair<L, R> {

    private final L left;
    private final R right;

    public ImmutablePair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> ImmutablePair<L, R> of(L left, R right) {
        return new ImmutablePair<>(left, right);
    }

    public L getLeft() {
        return this.left;
    }

    public R getRight() {
        return this.right;
    }
}
