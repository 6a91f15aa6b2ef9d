package com.bravovex.rainmusic.support;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.bravovex.rainmusic.listener.PlaybackControl;
import com.bravovex.rainmusic.model.Track;

/**
 * Raises a player's volume from silence to full in small steps posted on a Handler,
 * then calls {@link PlaybackControl#stop()}. Removing it from the Handler pauses it,
 * calling {@link #run()} again continues where it was.
 */
public class VolumeFadeIn implements Runnable {

    private static final String TAG = VolumeFadeIn.class.getSimpleName();

    /** Same length as the fade-out between playlist tracks */
    private static final long FADE_MS = 8000L;

    private static final long STEP_MS = 100L;

    private static final int STEPS = (int) (FADE_MS / STEP_MS);

    private final Handler handler;
    private final PlaybackControl control;
    private final Track track;
    private final MediaPlayer player;
    private int step = 0;
    private boolean finished = false;

    public VolumeFadeIn(Handler handler, Context context, PlaybackControl control, Track track, MediaPlayer player) {
        this.handler = handler;
        this.control = control;
        this.track = track;
        this.player = player;
    }

    @Override
    public void run() {
        if (finished)
            return;

        // never two pending steps, even when run() is called while one is posted
        handler.removeCallbacks(this);

        if (player == null) {
            step = STEPS;
        } else {
            float volume = (float) step / STEPS;
            try {
                player.setVolume(volume, volume);
            } catch (IllegalStateException e) {
                finished = true;
                Logger.debug(TAG, "fade-in dropped, player released: " + track);
                return;
            }
        }

        if (step < STEPS) {
            step++;
            handler.postDelayed(this, STEP_MS);
        } else {
            finished = true;
            Logger.debug(TAG, "fade-in finished: " + track);
            control.stop();
        }
    }
}
