/*
 * Holds one RecyclerView row that shows a track name as plain text, with no controls attached.
 */
package com.bravovex.rainmusic.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravovex.rainmusic.R;

public class ReadOnlyTrackHolder extends RecyclerView.ViewHolder {

    public TextView trackNameLabel;

    public ReadOnlyTrackHolder(View itemView) {
        super(itemView);

        trackNameLabel = (TextView) itemView.findViewById(R.id.tvTrackName);
    }
}
