/*
 * Adds the same bottom gap, in pixels, below every item of a RecyclerView and leaves the other
 * offsets untouched.
 */
package com.bravovex.rainmusic.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BottomSpaceDecoration extends RecyclerView.ItemDecoration {
    private final int bottomSpacing;

    public BottomSpaceDecoration(int bottomSpacing) {
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = bottomSpacing;
    }
}
