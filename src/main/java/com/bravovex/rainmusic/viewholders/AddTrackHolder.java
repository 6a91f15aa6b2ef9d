/*
 * Caches a label and two buttons from one RecyclerView row so binding code reads fields instead of
 * searching the view each time.
 */
package com.bravovex.rainmusic.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravovex.rainmusic.R;

public class AddTrackHolder extends RecyclerView.ViewHolder {

    public TextView trackAddLabel;
    public Button addTrackButton;
    public Button addOwnTrackButton;

    public AddTrackHolder(View itemView) {
        super(itemView);

        trackAddLabel = (TextView) itemView.findViewById(R.id.tvTrackAdd);
        // Both buttons come from the same row view; if the layout lacks either id, that field is
        // left null.
        addTrackButton = (Button) itemView.findViewById(R.id.btnAddTrack);
        addOwnTrackButton = (Button) itemView.findViewById(R.id.btnAddTheirOwnTrack);
    }
}
