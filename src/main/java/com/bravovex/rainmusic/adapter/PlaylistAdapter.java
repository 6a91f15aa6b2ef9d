/*
 * Feeds a RecyclerView with a fixed add-playlist row at position 0, followed by one row per
 * playlist, so every adapter position after zero maps to list index position minus one. Binding
 * stores each Playlist as a tag on its row's buttons and points their clicks at this adapter.
 * onClick then reads the view id and tag to call the matching ItemListener method.
 */
package com.bravovex.rainmusic.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravovex.rainmusic.R;
import com.bravovex.rainmusic.viewholders.AddPlaylistHolder;
import com.bravovex.rainmusic.viewholders.PlaylistItemHolder;
import com.bravovex.rainmusic.listener.ItemListener;
import com.bravovex.rainmusic.model.Playlist;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
                             implements View.OnClickListener {

    private List<Playlist> playlists;
    private final ItemListener listener;

    public PlaylistAdapter(List<Playlist> playlists, ItemListener listener) {
        // A null list becomes empty, so getItemCount returns 1 and only the add row shows; a
        // non-null list is kept by reference rather than copied.
        this.playlists = playlists == null ? new ArrayList<>() : playlists;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 marks the add row at the top; every other position is type 1, a playlist
        // row.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0: // item add
                vh = new AddPlaylistHolder(
                        inflater.inflate(R.layout.view_playlist_item_add, parent, false)
                );
                break;
            default:
                vh = new PlaylistItemHolder(
                        inflater.inflate(R.layout.view_playlist_item, parent, false)
                );
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0: // item add
                final AddPlaylistHolder addHolder = (AddPlaylistHolder) holder;
                addHolder.addPlaylistButton.setOnClickListener(this);
                break;
            case 1:
                PlaylistItemHolder itemHolder = (PlaylistItemHolder) holder;
                // Minus one skips the add row: adapter position 1 shows playlists.get(0), position
                // 3 shows playlists.get(2).
                Playlist playlist = playlists.get(position - 1);

                itemHolder.playlistNameLabel.setText(playlist.getName());

                // The playlist goes on each button under one tag key, so the shared onClick can
                // tell which row was tapped without keeping positions.
                itemHolder.playButton.setTag(R.id.tag_playlist_item, playlist);
                itemHolder.editButton.setTag(R.id.tag_playlist_item, playlist);
                itemHolder.deleteButton.setTag(R.id.tag_playlist_item, playlist);

                itemHolder.playButton.setOnClickListener(this);
                itemHolder.editButton.setOnClickListener(this);
                itemHolder.deleteButton.setOnClickListener(this);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // One more than the list size, for the add row at the top.
        return playlists.size() + 1;
    }

    @Override
    public void onClick(View v) {
        // With no listener, clicks are ignored; otherwise the view id picks the callback and the
        // tag supplies the playlist passed to it.
        if (listener != null) {
            Playlist tag = (Playlist) v.getTag(R.id.tag_playlist_item);
            switch (v.getId()) {
                case R.id.lPlaylistName:
                    listener.onItemClick(tag);
                    break;
                case R.id.imgBtnPlay:
                    listener.onItemPlay(tag);
                    break;
                case R.id.imgBtnEdit:
                    listener.onItemEdit(tag);
                    break;
                case R.id.imgBtnDelete:
                    listener.onItemDelete(tag);
                    break;
                case R.id.btnAddPlaylist:
                    listener.onAddItem();
                    break;
            }
        }
    }

}
