package com.bravovex.rainmusic.support;

import android.media.MediaPlayer;
import android.os.Handler;

import com.bravovex.rainmusic.listener.FadeListener;
import com.bravovex.rainmusic.model.Track;

/**
 * Steps a player's volume in small steps posted on a Handler, then tells the {@link FadeListener}.
 * Removing it from the Handler pauses it, calling {@link #run()} again continues where it was.
 */
abstract class VolumeFade implements Runnable {

    private static final long STEP_MS = 100L;

    private final Handler handler;
    protected final FadeListener listener;
    private final Track track;
    private final MediaPlayer player;
    private final int steps;
    private int step = 0;
    private boolean finished = false;

    VolumeFade(Handler handler, FadeListener listener, Track track, MediaPlayer player, long durationMs) {
        this.handler = handler;
        this.listener = listener;
        this.track = track;
        this.player = player;
        // One step per 100 ms, with at least one step. 8000 ms gives 80 steps and 81 volume
        // settings, from progress 0 up to exactly 1.
        this.steps = (int) Math.max(1, durationMs / STEP_MS);
    }

    /**
     * @param progress 0 at the start, 1 at the end
     */
    protected abstract float volumeAt(float progress);

    /**
     * Tell the listener that the fade has finished
     */
    protected abstract void finish();

    @Override
    public void run() {
        // Once finished or dropped, further calls do nothing, so the listener is told at most
        // once.
        if (finished)
            return;

        // never two pending steps, even when run() is called while one is posted
        handler.removeCallbacks(this);

        if (player == null) {
            // Without a player, the fade skips to its end and finishes on this call.
            step = steps;
        } else {
            float volume = volumeAt((float) step / steps);
            try {
                player.setVolume(volume, volume);
            } catch (IllegalStateException e) {
                finished = true;
                Logger.debug(getClass().getSimpleName(), "fade dropped, player released: " + track);
                return;
            }
        }

        // The last call sets the volume at progress 1 before finishing, so the end volume is
        // exact.
        if (step < steps) {
            step++;
            handler.postDelayed(this, STEP_MS);
        } else {
            finished = true;
            Logger.debug(getClass().getSimpleName(), "fade finished: " + track);
            finish();
        }
    }
}
