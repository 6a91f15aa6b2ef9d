/*
 * Caches a track row's checkbox and its edit and delete buttons, looked up once when the row view
 * is wrapped.
 */
package com.bravovex.rainmusic.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.bravovex.rainmusic.R;

public class TrackItemHolder extends RecyclerView.ViewHolder {

    public CheckBox trackCheckBox;
    public ImageButton editButton;
    public ImageButton deleteButton;

    public TrackItemHolder(View itemView) {
        super(itemView);

        // The cast throws a ClassCastException if the view with this id is not a CheckBox.
        trackCheckBox = (CheckBox) itemView.findViewById(R.id.cbTrackName);
        editButton = (ImageButton) itemView.findViewById(R.id.imgBtnEdit);
        deleteButton = (ImageButton) itemView.findViewById(R.id.imgBtnDelete);
    }
}
