/*
 * Holds one sound's fields and turns them into a MediaPlayer: raw sounds are found by resource
 * name, own audio by its media URI, and any other type gives no player from createPlayer and is
 * not playable. Playlist builds on it by overriding the current-track, next, playable, timing and
 * player methods, so callers can treat a single track like a playlist of one. Fields go into and
 * out of a Bundle under fixed keys, and fromBundle and fromIntent pick the class from the stored
 * type. Equality depends only on type, name and media URI.
 */
package com.bravovex.rainmusic.model;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravovex.rainmusic.R;
import com.bravovex.rainmusic.support.Logger;
import com.bravovex.rainmusic.type.TrackType;

/**
 * A sound: a raw rain sound of the app, a song of the device, or the spinner's group row.
 */
public class Track extends BundleEntity {

    /**
     * Protected so subclasses can use them; Playlist.readFromBundle checks the type key.
     */
    protected static final String KEY_NAME = "track_name";
    protected static final String KEY_TYPE = "track_type";
    private static final String KEY_IMAGE = "track_image";
    private static final String KEY_SOUND = "track_sound";
    private static final String KEY_MEDIA_URI = "track_media_uri";
    private static final String KEY_DURATION = "track_duration";
    private static final String KEY_ENABLED = "track_enabled";
    /**
     * The intent carries one nested bundle under this key, so saveToIntent and fromIntent must
     * agree on it.
     */
    private static final String EXTRA_TRACK = "track_data";

    private String name;
    /**
     * New tracks default to a raw sound; Playlist's constructor replaces this.
     */
    private int trackType = TrackType.AUDIO_RES.getCode();
    private String imageName;
    private String soundName;
    private String mediaUri;
    /**
     * In ms; 0 unless set or loaded.
     */
    private long duration;
    /**
     * True by default, and loadFromBundle also defaults a missing key to true; Playlist skips
     * tracks where this is false.
     */
    private boolean enabled = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTrackType() {
        return trackType;
    }

    public void setTrackType(int trackType) {
        this.trackType = trackType;
    }

    public String getImageName() {
        return imageName;
    }

    /**
     * @param imageName name of the drawable shown while the track plays
     */
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getSoundName() {
        return soundName;
    }

    /**
     * @param soundName name of the raw sound resource
     */
    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

    public String getMediaUri() {
        return mediaUri;
    }

    public void setMediaUri(String mediaUri) {
        this.mediaUri = mediaUri;
    }

    /**
     * @return play time within a playlist, in ms
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDisplayName() {
        return name;
    }

    @Override
    public void writeToBundle(Bundle bundle) {
        bundle.putString(KEY_NAME, name);
        bundle.putInt(KEY_TYPE, trackType);
        bundle.putString(KEY_IMAGE, imageName);
        bundle.putString(KEY_SOUND, soundName);
        bundle.putString(KEY_MEDIA_URI, mediaUri);
        bundle.putLong(KEY_DURATION, duration);
        bundle.putBoolean(KEY_ENABLED, enabled);
    }

    @Override
    protected void loadFromBundle(Bundle bundle) {
        name = bundle.getString(KEY_NAME);
        // Keeps the current type when the key is missing, so a Playlist stays a playlist even if
        // loaded from a bundle without a type.
        trackType = bundle.getInt(KEY_TYPE, trackType);
        imageName = bundle.getString(KEY_IMAGE);
        soundName = bundle.getString(KEY_SOUND);
        mediaUri = bundle.getString(KEY_MEDIA_URI);
        duration = bundle.getLong(KEY_DURATION);
        enabled = bundle.getBoolean(KEY_ENABLED, true);
    }

    /**
     * @return the stored track (a {@link Playlist} when its type is PLAYLIST), null when none is stored
     */
    public static Track fromBundle(Bundle bundle) {
        if (bundle == null || !bundle.containsKey(KEY_TYPE)) {
            return null;
        }
        // The stored type picks the class before loading, so a playlist comes back as a Playlist
        // with its track list; any other type gives a plain Track.
        Track track = bundle.getInt(KEY_TYPE) == TrackType.PLAYLIST.getCode() ? new Playlist() : new Track();
        track.loadFromBundle(bundle);
        return track;
    }

    public void saveToIntent(Intent intent) {
        Bundle bundle = new Bundle();
        writeToBundle(bundle);
        intent.putExtra(EXTRA_TRACK, bundle);
    }

    public static Track fromIntent(Intent intent) {
        // Null for a null intent, or for one without the track extra.
        return intent == null ? null : fromBundle(intent.getBundleExtra(EXTRA_TRACK));
    }

    /**
     * Copy every field of another track.
     */
    public void copyFrom(Track other) {
        // Only immutable strings and primitives are copied, so the two tracks share no mutable
        // state; Playlist overrides this to copy its list too.
        name = other.name;
        trackType = other.trackType;
        imageName = other.imageName;
        soundName = other.soundName;
        mediaUri = other.mediaUri;
        duration = other.duration;
        enabled = other.enabled;
    }

    public int getTrackImageResource(Context context) {
        // An empty name or an unknown one (id 0 from getIdentifier) falls back to the default
        // drawable.
        int resId = TextUtils.isEmpty(imageName) ? 0
                : context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        return resId == 0 ? R.drawable.bg_track_rainpic1 : resId;
    }

    /**
     * @return the track that plays now: the track itself
     */
    public Track getCurrentTrack() {
        // A single track is its own current track; Playlist overrides this to pick from its list.
        return this;
    }

    /**
     * @return true when another track follows; a single track has none
     */
    public boolean moveToNext() {
        return false;
    }

    public boolean isPlayable() {
        // Only raw sounds and own audio count; the playlist type relies on Playlist's override,
        // and other types give false.
        return trackType == TrackType.AUDIO_RES.getCode() || trackType == TrackType.OWN_AUDIO.getCode();
    }

    public boolean isTimingEnabled() {
        return false;
    }

    /**
     * @return a prepared player of the track's sound, null when it cannot be made
     */
    public MediaPlayer createPlayer(Context context) {
        // An unknown sound name gives id 0 and so no player.
        if (trackType == TrackType.AUDIO_RES.getCode()) {
            int rawId = getRawId(context);
            return rawId == 0 ? null : MediaPlayer.create(context, rawId);
        }
        // Only own audio with a URI remains; any other type, or an empty URI, gives null.
        if (trackType != TrackType.OWN_AUDIO.getCode() || TextUtils.isEmpty(mediaUri)) {
            return null;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context, Uri.parse(mediaUri));
            // Synchronous prepare; on failure the player is released so it holds no native
            // resources, and null is returned.
            player.prepare();
            return player;
        } catch (Exception e) {
            Logger.error("Track", "Cannot play " + mediaUri, e);
            player.release();
            return null;
        }
    }

    /**
     * Load the track's sound into a reset player and prepare it.
     *
     * @return false when the sound cannot be loaded
     */
    public boolean loadSource(Context context, MediaPlayer player) {
        // Any error from setDataSource or prepare, including one from a null URI, is logged and
        // reported as false; the player is left to the caller to reset or release.
        try {
            if (trackType == TrackType.AUDIO_RES.getCode()) {
                // Raw sounds are addressed by an android.resource URI built from the package and
                // the numeric id; an unknown name puts id 0 into it.
                player.setDataSource(context,
                        Uri.parse("android.resource://" + context.getPackageName() + "/" + getRawId(context)));
            } else {
                // Every type other than a raw sound, own audio included, loads from the media URI.
                player.setDataSource(context, Uri.parse(mediaUri));
            }
            player.prepare();
            return true;
        } catch (Exception e) {
            Logger.error("Track", "Cannot load " + name, e);
            return false;
        }
    }

    private int getRawId(Context context) {
        // The same name lookup as the image, in the raw folder; 0 means no such sound.
        return TextUtils.isEmpty(soundName) ? 0
                : context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Track)) {
            return false;
        }
        Track other = (Track) o;
        // Image, sound, duration and enabled are ignored, so two tracks of the same type, name and
        // URI are equal; TextUtils.equals treats two nulls as equal.
        return trackType == other.trackType && TextUtils.equals(name, other.name)
                && TextUtils.equals(mediaUri, other.mediaUri);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal tracks hash alike; a null field
        // counts as 0.
        return 31 * (31 * trackType + (name == null ? 0 : name.hashCode()))
                + (mediaUri == null ? 0 : mediaUri.hashCode());
    }

    @Override
    public String toString() {
        // The name, which may be null.
        return name;
    }
}
