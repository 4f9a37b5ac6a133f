/*
 * Stand-in for com.malinskiy.superrecyclerview.swipe.SwipeItemManagerInterface (library superrecyclerview,
 * forked by the app): how many rows of a swipe adapter may stay open at once.
 */
package com.malinskiy.superrecyclerview.swipe;

public interface SwipeItemManagerInterface {
    enum Mode {
        /** opening one row closes the others */
        Single,
        /** rows open and close independently */
        Multiple
    }

    void setMode(Mode mode);
}
