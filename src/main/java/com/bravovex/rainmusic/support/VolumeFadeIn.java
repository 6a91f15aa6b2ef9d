package com.bravovex.rainmusic.support;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.bravovex.rainmusic.listener.PlaybackControl;
import com.bravovex.rainmusic.model.Track;

/**
 * Raises a player's volume from silence to full, then calls {@link PlaybackControl#stop()}.
 */
public class VolumeFadeIn extends VolumeFade {

    /** Same length as the fade-out between playlist tracks */
    private static final long FADE_MS = 8000L;

    public VolumeFadeIn(Handler handler, Context context, PlaybackControl control, Track track, MediaPlayer player) {
        super(handler, control, track, player, FADE_MS);
    }

    @Override
    protected float volumeAt(float progress) {
        return progress;
    }

    @Override
    protected void finish() {
        control.stop();
    }
}
