package com.bravovex.rainmusic.adapter;

public interface ReorderListener {

    /**
     * Called when an item is moved.
     *
     * @param fromPosition The position from where the item is moved.
     * @param toPosition   The position to where the item is moved.
     */
    boolean moveItem(int fromPosition, int toPosition);

    /**
     * Called when an item is removed.
     *
     * @param position The position of the removed item.
     */
    void removeItem(int position);
}
