package com.bravovex.rainmusic.support;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.bravovex.rainmusic.listener.FadeListener;
import com.bravovex.rainmusic.model.Track;

/**
 * Lowers a player's volume from full to silence over a given time, then calls {@link FadeListener#onFadeOutFinished()}.
 */
public class VolumeFadeOut extends VolumeFade {

    public VolumeFadeOut(Handler handler, Context context, FadeListener listener, Track track,
                         MediaPlayer player, long durationMs) {
        super(handler, listener, track, player, durationMs);
    }

    @Override
    protected float volumeAt(float progress) {
        // Mirror of the fade-in: full volume at the first step and 0 at the last, so
        // onFadeOutFinished fires at silence.
        return 1f - progress;
    }

    @Override
    protected void finish() {
        listener.onFadeOutFinished();
    }
}
