/*
 * Mutable holder of two values in the public fields left and right.
 */
package com.stream.brt.engine;

public class Pair<L, R> {
    public L left;
    public R right;

    public Pair() {
    }

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }
}
