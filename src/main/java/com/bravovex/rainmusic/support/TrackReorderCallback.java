package com.bravovex.rainmusic.support;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.bravovex.rainmusic.adapter.ReorderListener;

/**
 * Drag up/down moves a row, swipe to either side removes it, both through a {@link ReorderListener}.
 */
public class TrackReorderCallback extends ItemTouchHelper.Callback {

    private final ReorderListener listener;

    private RecyclerView recyclerView;

    public TrackReorderCallback(ReorderListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        this.recyclerView = recyclerView;
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        return listener.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
        int countBefore = adapter != null ? adapter.getItemCount() : -1;

        listener.removeItem(position);

        // a row the listener keeps (e.g. the "add" header) is drawn back in place
        if (adapter != null && adapter.getItemCount() == countBefore)
            adapter.notifyItemChanged(position);
    }
}
