package com.bravovex.rainmusic.support;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.bravovex.rainmusic.listener.FadeListener;
import com.bravovex.rainmusic.model.Track;

/**
 * Raises a player's volume from silence to full, then calls {@link FadeListener#onFadeInFinished()}.
 */
public class VolumeFadeIn extends VolumeFade {

    /** Same length as the fade-out between playlist tracks */
    private static final long FADE_MS = 8000L;

    public VolumeFadeIn(Handler handler, Context context, FadeListener listener, Track track, MediaPlayer player) {
        super(handler, listener, track, player, FADE_MS);
    }

    @Override
    protected float volumeAt(float progress) {
        // Linear from 0 to 1. Over 8000 ms that is 80 steps of 0.0125, reaching 0.5 at step 40.
        return progress;
    }

    @Override
    protected void finish() {
        listener.onFadeInFinished();
    }
}
