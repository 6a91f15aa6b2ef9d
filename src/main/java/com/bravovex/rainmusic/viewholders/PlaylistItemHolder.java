/*
 * Keeps a playlist row's name label and its edit, delete and play buttons, found once in the row
 * view and reused each time the row is rebound.
 */
package com.bravovex.rainmusic.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bravovex.rainmusic.R;

public class PlaylistItemHolder extends RecyclerView.ViewHolder {

    public TextView playlistNameLabel;
    public ImageButton editButton;
    public ImageButton deleteButton;
    public ImageButton playButton;

    public PlaylistItemHolder(View itemView) {
        super(itemView);

        playlistNameLabel = (TextView) itemView.findViewById(R.id.tvPlaylistName);
        // Lookups search only this row's view, so ids that other row layouts also use do not
        // collide.
        editButton = (ImageButton) itemView.findViewById(R.id.imgBtnEdit);
        deleteButton = (ImageButton) itemView.findViewById(R.id.imgBtnDelete);
        playButton = (ImageButton) itemView.findViewById(R.id.imgBtnPlay);
    }
}
