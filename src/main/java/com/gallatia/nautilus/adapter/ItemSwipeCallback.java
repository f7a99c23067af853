package com.gallatia.nautilus.adapter;

/**
 * Lets the list's owner decide, by position, whether a swiped item may be removed, and react once
 * it has been removed.
 */
public interface ItemSwipeCallback {

    /**
     * Check if this item can be removed or not.
     * @param position Item position.
     * @return true if it can be removed, false otherwise.
     */
    boolean isRemovable(int position);

    /**
     * Callback invoked when the item has been removed.
     * @param position Item position.
     */
    void onItemRemoved(int position);
}
