/*
 * Holds two booleans set in the constructor. There are no setters, so a FlagPair's values never
 * change after it is built.
 */
package com.syvinor.shake.internal;

public class FlagPair {
    private boolean first;
    private boolean second;

    public FlagPair(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }

    public boolean getSecond() {
        return this.second;
    }

    public boolean getFirst() {
        return this.first;
    }

}
