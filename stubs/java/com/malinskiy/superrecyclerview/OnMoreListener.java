/*
 * Stand-in for com.malinskiy.superrecyclerview.OnMoreListener (library superrecyclerview, not used from
 * its AAR: the app was built with a fork of it). Called by SuperRecyclerView when the list nears its end.
 */
package com.malinskiy.superrecyclerview;

public interface OnMoreListener {
    /**
     * @param overallItemsCount      items in the adapter
     * @param itemsBeforeMore        how close to the end the list was when it asked
     * @param maxLastVisiblePosition adapter position of the last visible item
     */
    void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition);
}
