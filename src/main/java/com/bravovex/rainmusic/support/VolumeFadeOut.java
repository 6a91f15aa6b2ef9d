package com.bravovex.rainmusic.support;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.bravovex.rainmusic.listener.PlaybackControl;
import com.bravovex.rainmusic.model.Track;

/**
 * Lowers a player's volume from full to silence over a given time in small steps posted
 * on a Handler, then calls {@link PlaybackControl#start()}. Removing it from the Handler
 * pauses it, calling {@link #run()} again continues where it was.
 */
public class VolumeFadeOut implements Runnable {

    private static final String TAG = VolumeFadeOut.class.getSimpleName();

    private static final long STEP_MS = 100L;

    private final Handler handler;
    private final PlaybackControl control;
    private final Track track;
    private final MediaPlayer player;
    private final int steps;
    private int step = 0;
    private boolean finished = false;

    public VolumeFadeOut(Handler handler, Context context, PlaybackControl control, Track track,
                         MediaPlayer player, long durationMs) {
        this.handler = handler;
        this.control = control;
        this.track = track;
        this.player = player;
        this.steps = (int) Math.max(1, durationMs / STEP_MS);
    }

    @Override
    public void run() {
        if (finished)
            return;

        // never two pending steps, even when run() is called while one is posted
        handler.removeCallbacks(this);

        if (player == null) {
            step = steps;
        } else {
            float volume = 1f - (float) step / steps;
            try {
                player.setVolume(volume, volume);
            } catch (IllegalStateException e) {
                finished = true;
                Logger.debug(TAG, "fade-out dropped, player released: " + track);
                return;
            }
        }

        if (step < steps) {
            step++;
            handler.postDelayed(this, STEP_MS);
        } else {
            finished = true;
            Logger.debug(TAG, "fade-out finished: " + track);
            control.start();
        }
    }
}
