/*
 * Holds one RecyclerView row's button, looked up once when the holder is built so binding code can
 * reuse it.
 */
package com.bravovex.rainmusic.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.bravovex.rainmusic.R;

public class AddPlaylistHolder extends RecyclerView.ViewHolder {

    public Button addPlaylistButton;

    public AddPlaylistHolder(View itemView) {
        super(itemView);

        addPlaylistButton = (Button) itemView.findViewById(R.id.btnAddPlaylist);
    }
}
