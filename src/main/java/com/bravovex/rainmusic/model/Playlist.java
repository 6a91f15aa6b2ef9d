/*
 * Extends a track into an ordered list of tracks, with a cursor, position, that picks the current
 * one; nextEnabled makes every lookup skip disabled tracks. Player creation, source loading and
 * the image are all delegated to the current track, so the playlist plays whatever the cursor
 * points at. moveToNext advances the cursor, wraps to the first enabled track when loopAll is set,
 * and otherwise parks it past the end. All fields travel through bundles after the Track fields,
 * and copyFrom uses the same path so a copied playlist gets new track objects.
 */
package com.bravovex.rainmusic.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.bravovex.rainmusic.R;
import com.bravovex.rainmusic.type.TrackType;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's playlist: tracks played one after another, each for its duration.
 * Its media URI is the URI of its file.
 */
public class Playlist extends Track {

    private static final String KEY_TRACKS = "playlist_tracks";
    private static final String KEY_POSITION = "playlist_position";
    private static final String KEY_TRANSITION = "playlist_transition";
    private static final String KEY_LOOP_ALL = "playlist_loop_all";
    private static final String KEY_SHOW_TIMERS = "playlist_show_timers";

    /**
     * Never null: the initializer, setTracks and readList all supply a list.
     */
    private List<Track> tracks = new ArrayList<>();
    /**
     * Where the search for the current track starts; it may rest on a disabled track, or equal
     * tracks.size() after the last move, which leaves no current track.
     */
    private int position;
    private int tracksTransition;
    private boolean loopAll;
    private boolean showTimers;

    public Playlist() {
        // Marks the instance as a playlist, which fromBundle and readFromBundle check before
        // rebuilding it as a Playlist.
        setTrackType(TrackType.PLAYLIST.getCode());
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks == null ? new ArrayList<Track>() : tracks;
    }

    /**
     * @return 1 when the tracks fade into each other, 0 otherwise
     */
    public int getTracksTransition() {
        return tracksTransition;
    }

    public void setTracksTransition(int tracksTransition) {
        this.tracksTransition = tracksTransition;
    }

    public boolean isLoopAll() {
        return loopAll;
    }

    public void setLoopAll(boolean loopAll) {
        this.loopAll = loopAll;
    }

    public boolean isShowTimers() {
        return showTimers;
    }

    public void setShowTimers(boolean showTimers) {
        this.showTimers = showTimers;
    }

    @Override
    public boolean isTimingEnabled() {
        // Timing follows the show-timers switch, while a plain track never times.
        return isShowTimers();
    }

    @Override
    public boolean isPlayable() {
        // True as soon as one track is enabled; an empty or all-disabled list gives false.
        return nextEnabled(0) != -1;
    }

    @Override
    public Track getCurrentTrack() {
        // The search starts at position, so a disabled track there is skipped; example: with
        // tracks [off, on, on] and position 0, the current track is index 1.
        int index = nextEnabled(position);
        return index == -1 ? null : tracks.get(index);
    }

    /**
     * Move to the next enabled track, to the first one when looping.
     *
     * @return false when no track is left (then there is no current track)
     */
    @Override
    public boolean moveToNext() {
        // Example with tracks [A on, B off, C on] and position 0: current is 0, the search from 1
        // finds 2, so position becomes 2 and true is returned. From 2 nothing follows; with
        // loopAll it wraps to 0, without it position becomes 3 and false is returned.
        int current = nextEnabled(position);
        int next = current == -1 ? -1 : nextEnabled(current + 1);
        if (next == -1 && loopAll) {
            next = nextEnabled(0);
        }
        // Parking at tracks.size() makes getCurrentTrack return null, and further calls keep
        // returning false while loopAll stays off.
        position = next == -1 ? tracks.size() : next;
        return next != -1;
    }

    private int nextEnabled(int from) {
        // A negative start is clamped to 0; a start at or past the end returns -1.
        for (int i = Math.max(from, 0); i < tracks.size(); i++) {
            if (tracks.get(i).isEnabled()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getTrackImageResource(Context context) {
        Track current = getCurrentTrack();
        // With no current track the fallback drawable is shown.
        return current == null ? R.drawable.bg_track_rainpic1 : current.getTrackImageResource(context);
    }

    @Override
    public MediaPlayer createPlayer(Context context) {
        Track current = getCurrentTrack();
        // Null when no enabled track exists.
        return current == null ? null : current.createPlayer(context);
    }

    @Override
    public boolean loadSource(Context context, MediaPlayer player) {
        Track current = getCurrentTrack();
        // False when no current track exists, without touching the player.
        return current != null && current.loadSource(context, player);
    }

    @Override
    public void copyFrom(Track other) {
        // Going through a bundle rebuilds the track list from new Track objects instead of sharing
        // the other list; a non-playlist source only gets the Track fields.
        if (other instanceof Playlist) {
            // every field, the tracks as copies
            Bundle bundle = new Bundle();
            other.writeToBundle(bundle);
            loadFromBundle(bundle);
        } else {
            super.copyFrom(other);
        }
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        // Track fields go first; the playlist keys have their own prefix, so both sets share one
        // bundle without clashing.
        super.writeToBundle(bundle);
        writeList(bundle, tracks, KEY_TRACKS);
        bundle.putInt(KEY_POSITION, position);
        bundle.putInt(KEY_TRANSITION, tracksTransition);
        bundle.putBoolean(KEY_LOOP_ALL, loopAll);
        bundle.putBoolean(KEY_SHOW_TIMERS, showTimers);
    }

    @Override
    protected void loadFromBundle(Bundle bundle) {
        super.loadFromBundle(bundle);
        // Each item is rebuilt as a plain Track, since readList is given the Track class.
        tracks = readList(bundle, Track.class, KEY_TRACKS);
        // Missing keys read as 0 and false, so a bundle of a plain track loads as an empty
        // playlist at position 0.
        position = bundle.getInt(KEY_POSITION);
        tracksTransition = bundle.getInt(KEY_TRANSITION);
        loopAll = bundle.getBoolean(KEY_LOOP_ALL);
        showTimers = bundle.getBoolean(KEY_SHOW_TIMERS);
    }

    /**
     * @return the playlist stored in the bundle, null when it holds none
     */
    public static Playlist readFromBundle(Bundle bundle) {
        // Checking the stored type first means a bundle of a plain track, or one without a type,
        // gives null instead of a playlist.
        if (bundle == null || bundle.getInt(KEY_TYPE, -1) != TrackType.PLAYLIST.getCode()) {
            return null;
        }
        Playlist playlist = new Playlist();
        playlist.loadFromBundle(bundle);
        return playlist;
    }
}
