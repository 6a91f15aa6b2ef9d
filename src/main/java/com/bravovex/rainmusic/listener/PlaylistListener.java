/*
 * Receives playlist-level requests: create, edit, play or delete a playlist, add a library or own
 * track to it, and edit a track's duration.
 */
package com.bravovex.rainmusic.listener;

import com.bravovex.rainmusic.model.Playlist;
import com.bravovex.rainmusic.model.Track;

public interface PlaylistListener {

    void onAddTrack(Playlist playlist);

    void onEditTrackDuration(Playlist playlist, Track track);

    void onEditPlaylist(Playlist playlist);

    void onNewPlaylist();

    void onPlayPlaylist(Playlist playlist);

    void onDeletePlaylist(Playlist playlist);

    void onAddOwnTrack(Playlist playlist);
}
