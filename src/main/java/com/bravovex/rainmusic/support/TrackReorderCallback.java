/*
 * Adapts RecyclerView's ItemTouchHelper gestures to a ReorderListener by translating each gesture
 * into adapter positions.
 */
package com.bravovex.rainmusic.support;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.bravovex.rainmusic.adapter.ReorderListener;

/**
 * Drag up/down moves a row, swipe to either side removes it, both through a {@link ReorderListener}.
 */
public class TrackReorderCallback extends ItemTouchHelper.Callback {

    private final ReorderListener listener;

    public TrackReorderCallback(ReorderListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // START and END follow the layout direction, so either horizontal swipe is enabled in both
        // left-to-right and right-to-left layouts.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        // The listener's answer is returned; true tells ItemTouchHelper the item now sits at the
        // target's position.
        return listener.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is ignored: a swipe to either side removes the row the same way.
        listener.removeItem(viewHolder.getAdapterPosition());
    }
}
