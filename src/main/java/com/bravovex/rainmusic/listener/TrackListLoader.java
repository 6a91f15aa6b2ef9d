/*
 * Contract between a background track loader and its host: reload marks the start of loading,
 * loadTracks delivers the tracks for a playlist.
 */
package com.bravovex.rainmusic.listener;

import android.content.Context;

import com.bravovex.rainmusic.model.Playlist;
import com.bravovex.rainmusic.model.Track;

import java.util.List;

public interface TrackListLoader {

    void reload();

    void loadTracks(List<Track> tracks, Playlist playlist);

    Context getContext();
}
