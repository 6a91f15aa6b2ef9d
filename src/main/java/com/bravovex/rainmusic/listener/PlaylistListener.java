package com.bravovex.rainmusic.listener;

import com.bravovex.rainmusic.model.Playlist;
import com.bravovex.rainmusic.model.Track;

public interface PlaylistListener {

    void onPlaylistSelected(Playlist playlist);

    void onTrackAddedToPlaylist(Playlist playlist, Track track);

    void onPlaylistDeleted(Playlist playlist);

    void onAllCleared();

    void onPlaylistAdded(Playlist playlist);

    void onPlaylistRemoved(Playlist playlist);

    void onPlaylistUpdated(Playlist playlist);
}
