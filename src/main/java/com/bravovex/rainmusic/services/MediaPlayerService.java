/*
 * Plays a Track, which may be a Playlist, inside a started Android service that takes action
 * intents in onStartCommand and announces each state change through LocalBroadcastManager
 * broadcasts. On API 16 and later two MediaPlayers are chained with setNextMediaPlayer, so
 * playback carries on when one finishes while the finished one is reloaded from currentSource to
 * follow the other; older versions use one looping player. For playlists, a posted advance task
 * and a TrackTimer countdown move to the next track when the current one's duration runs out,
 * optionally cross-fading through VolumeFadeOut and VolumeFadeIn, which report back through the
 * FadeListener callbacks. Playback only starts once audio focus is granted, and stopPlayback
 * cancels pending callbacks, releases both players and abandons focus.
 */
package com.bravovex.rainmusic.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bravovex.rainmusic.R;
import com.bravovex.rainmusic.activities.MainActivity;
import com.bravovex.rainmusic.listener.FadeListener;
import com.bravovex.rainmusic.model.BundleEntity;
import com.bravovex.rainmusic.model.Playlist;
import com.bravovex.rainmusic.model.Track;
import com.bravovex.rainmusic.support.AppUtils;
import com.bravovex.rainmusic.support.VolumeFadeIn;
import com.bravovex.rainmusic.support.VolumeFadeOut;
import com.bravovex.rainmusic.type.TrackType;

public class MediaPlayerService extends Service implements FadeListener {

    /**
     * First of the two players; startPlayback creates both together, and stopPlayback releases
     * both together.
     */
    private MediaPlayer playerOne;

    /**
     * Second player, chained after playerOne on API 16+; stays null on older versions, where
     * releasePlayer skips it.
     */
    private MediaPlayer playerTwo;

    /**
     * True between pausePlayback and resumePlayback; stopPlayback clears it, and startPlayback
     * checks it to resume rather than start.
     */
    private boolean paused = false;

    /**
     * Last posted NextTrackPreloader, kept so that stopPlayback can cancel it before the players
     * it touches are released.
     */
    private Runnable preloadTask;

    /**
     * Whichever of the two players is sounding now; null means no players exist, and most methods
     * test this before touching a player.
     */
    private MediaPlayer activePlayer;

    /**
     * Set by pausePlayback; true only for a pause caused by transient focus loss, so that
     * regaining focus resumes only those pauses.
     */
    private boolean resumeOnFocus = false;

    /**
     * Running fade-in, kept so that pause can cancel its callbacks and resume can run it again;
     * onFadeInFinished clears it.
     */
    private VolumeFadeIn fadeInTask;

    /**
     * Running fade-out, handled like fadeInTask; onFadeOutFinished clears it once the next track
     * has been started.
     */
    private VolumeFadeOut fadeOutTask;

    /**
     * Source being played; replaced by play, resume and switch intents and written into every
     * outgoing broadcast.
     */
    private Track currentSource;

    /**
     * Countdown of the current playlist track; created by scheduleAdvance, dropped by
     * clearTrackTimer.
     */
    private TrackTimer trackTimer;

    /**
     * Main-looper handler created in onCreate; every delayed task is posted here, so
     * removeCallbacks on it cancels them.
     */
    private Handler handler;

    /**
     * Posted by scheduleAdvance for playlists when the current track should end; only ever runs
     * while currentSource is a Playlist.
     */
    private final Runnable advanceTask = new Runnable() {

        @Override
        public void run() {
            Playlist playlist = (Playlist) currentSource;
            boolean requiresFade = playlist.getTracksTransition() == 1;
            Playlist fadeTarget = null;

            if(requiresFade)
                fadeTarget = (Playlist) BundleEntity.copy(playlist);


            // Without a fade, a successful move restarts the players on the new track, passing
            // fullStop false because the same source continues; the end of the list stops
            // everything.
            if (playlist.moveToNext()) {
                if(!requiresFade) {
                    stopPlayback(false, false);
                    startPlayback(false);
                }
                else
                    fadeTarget = playlist;
            }
            else if(!requiresFade)
                stopPlayback(true, true);

            // With a fade, the old player is faded out over 8000 ms toward the target's current
            // track, and onFadeOutFinished then restarts playback.
            if(requiresFade) {
                fadeOutTask = new VolumeFadeOut(handler, MediaPlayerService.this, MediaPlayerService.this, fadeTarget.getCurrentTrack(), getActivePlayer(),
                        8000);
                fadeOutTask.run();
            }
        }
    };

    /**
     * Transient loss pauses with resumeOnFocus true so that AUDIOFOCUS_GAIN can resume; permanent
     * loss ends playback and the service. Other focus codes, such as ducking, are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (isPlaying())
                    pausePlayback(true);
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (resumeOnFocus)
                    resumePlayback();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                stopPlayback(true, true);
            }

        }
    };

    /**
     * Answers MEDIA_PLAYER_INFO requests from other components in the app; MEDIA_INFO 0 and a
     * missing extra both ask for the playing status.
     */
    private final BroadcastReceiver infoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {

            if (intent.getAction().equals("MEDIA_PLAYER_INFO")) {
                switch(intent.getIntExtra("MEDIA_INFO", 0)) {
                    case 0: sendPlayingStatus(); break;
                }
            }

        }
    };

    /**
     * When the active player finishes, the chained player has already taken over, so the active
     * reference simply swaps. The finished player is reloaded 5000 ms later to become the next one
     * again.
     */
    @SuppressLint("NewApi")
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == playerOne)
                setActivePlayer(playerTwo);
            else
                setActivePlayer(playerOne);

            preloadTask = new NextTrackPreloader(mp);
            handler.postDelayed(preloadTask, 5000);
        }
    };

    /**
     * An error on the active player takes the normal teardown; an error on the idle chained player
     * only broadcasts ACTION_STOP with the source. Either way the service leaves the foreground
     * and stops.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == getActivePlayer()) {
                stopPlayback(true, true);
            }
            else {
                Intent stopIntent = new Intent("ACTION_STOP");

                if (currentSource != null)
                    currentSource.saveToIntent(stopIntent);

                LocalBroadcastManager.getInstance(MediaPlayerService.this).sendBroadcast(stopIntent);
            }

            stopForeground(true);
            stopSelf();

            // return false so onCompletionListener can be called
            return false;
        }
    };

    /**
     * stopCountdown also broadcasts the end marker, so clearing the timer always informs
     * listeners.
     */
    private void clearTrackTimer() {
        if (trackTimer != null) {
            trackTimer.stopCountdown();
            trackTimer = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent arg0) {

        // Start-only service: no binding is offered, and all control comes through onStartCommand.
        return null;
    }

    /**
     * Builds the ongoing foreground notification; tapping it opens MainActivity, and FLAG_NO_CLEAR
     * stops the user from clearing it.
     */
    private Notification buildNotification(String subText) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        builder.setOngoing(true);

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        builder.setContentTitle(getString(R.string.notification_title))
                .setContentText(subText)
                .setOngoing(true)
                .setTicker(getString(R.string.notification_ticker));
        builder.setLargeIcon(loadIconBitmap(this, R.drawable.ic_launcher));

        // Before API 21 the launcher icon serves as small icon; from 21 on a white note icon with
        // a tint colour is used.
        if (Build.VERSION.SDK_INT < 21)
            builder.setSmallIcon(R.drawable.ic_launcher);
        else
            builder.setSmallIcon(R.drawable.ic_music_note_white_24dp)
                    .setColor(AppUtils.getColorCompat(R.color.color_transparent_grey, this));

        String secondLine = getString(R.string.media_player_notification_subtext);

        // The second line is added only when the resource string has text.
        if (!TextUtils.isEmpty(secondLine))
            builder.setSubText(secondLine);

        Notification notification = builder.build();

        notification.contentIntent = notificationPendingIntent;
        notification.flags |= Notification.FLAG_NO_CLEAR;

        return notification;
    }

    /**
     * Loads a drawable scaled to the pixel size AppUtils.dpToPx gives for 48, for the
     * notification's large icon.
     */
    public static Bitmap loadIconBitmap(Context context, int resourceIcon) {
        int px = AppUtils.dpToPx(context, 48);
        return AppUtils.decodeScaledBitmap(context.getResources(), resourceIcon, px, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * Notice: intent is null if the service restarts after we relinquish
         * control to the OS. Thus we use START_STICKY.
         */
        if (intent == null) {
            // With nothing to play after a restart, the service stops itself at once.
            if (currentSource == null) {
                stopSelf();
                return Service.START_STICKY;
            }

            startPlayback(true);
        } else {
            String action = intent.getAction();

            // Unknown actions are ignored, and the service still asks to be restarted.
            if (action.equals("ACTION_PLAY"))
                handlePlay(intent);
            else if (action.equals("ACTION_PAUSE"))
                pausePlayback(false);
            else if (action.equals("ACTION_RESUME"))
                handleResume(intent);
            else if (action.equals("ACTION_STOP"))
                handleStop(intent);
            else if (action.equals("ACTION_SWITCH_AUDIO"))
                handleSwitchAudio(intent);
            else if (action.equals("ACTION_UPDATE_TRACK_DATA"))
                handleTrackUpdate(intent);
            else if (action.equals("ACTION_GET_MEDIA_INFO"))
                sendPlayingStatus();
        }

        return Service.START_STICKY;
    }

    /**
     * With EXTRA_FADE_OUT and something playing, the stop waits for a 5000 ms fade whose one-off
     * listener does the full stop; otherwise it stops at once.
     */
    private void handleStop(Intent intent) {
        boolean withFade = intent.getBooleanExtra("EXTRA_FADE_OUT", false);

        if (withFade && currentSource != null) {
            new VolumeFadeOut(handler, this, new FadeListener() {
                @Override
                public void onFadeOutFinished() {
                    stopPlayback(true, true);
                }

                @Override
                public void onFadeInFinished() {
                    // doesn't apply here
                }
            }, currentSource, getActivePlayer(), 5000).run();
        }
        else
            stopPlayback(true, true);
    }

    /**
     * Only refreshes the data of the track already playing; an update for any other track is
     * dropped.
     */
    private void handleTrackUpdate(Intent intent) {
        Track target = Track.fromIntent(intent);

        if (currentSource != null && currentSource.equals(target)) {
            currentSource.copyFrom(target);
        }
    }

    /**
     * While playing, the same source advances, or stops at its end, and a different source
     * replaces the current one. When not playing, the players are released without a stop
     * broadcast and the service ends.
     */
    private void handleSwitchAudio(Intent intent) {
        Track target = Track.fromIntent(intent);

        if (isPlaying()) {
            if (currentSource != null && currentSource.equals(target)) {
                if (currentSource.moveToNext()) {
                    stopPlayback(false, false);
                    startPlayback(false);
                } else {
                    stopPlayback(true, true);
                }
            } else {
                currentSource = target;

                stopPlayback(false, true);
                startPlayback(false);
            }
        } else {
            // a paused track's players are not needed any more
            if (getActivePlayer() != null) {
                releasePlayer(playerOne);
                releasePlayer(playerTwo);
            }
            setActivePlayer(null);
            stopSelf();
        }
    }

    /**
     * The intent's track replaces currentSource before resuming, so resume broadcasts carry the
     * sender's data; resumePlayback does nothing unless paused.
     */
    private void handleResume(Intent intent) {
        currentSource = Track.fromIntent(intent);
        resumePlayback();
    }

    /**
     * A different playable source restarts on it; the same source restarts only with
     * EXTRA_STOP_CURRENT; otherwise startPlayback(true) toggles it. An unplayable target is
     * ignored unless a source is already set.
     */
    private void handlePlay(Intent intent) {
        boolean stopIfPlaying = intent.getBooleanExtra("EXTRA_STOP_CURRENT", false);
        Track target = Track.fromIntent(intent);

        if (currentSource != null && !currentSource.equals(target)) {
            if (!target.isPlayable())
                return;

            currentSource = target;
            stopPlayback(false, true);
            startPlayback(false);
        } else if (currentSource != null && stopIfPlaying) {
            if (!target.isPlayable())
                return;

            currentSource = target;
            stopPlayback(false, true);
            startPlayback(false);
        } else if (currentSource == null && target.isPlayable() || currentSource != null) {
            currentSource = target;
            startPlayback(true);
        }
    }

    /**
     * A paused track still counts as playing in IS_PLAYING; EXTRA_IS_PAUSED lets receivers tell
     * the two apart.
     */
    private void sendPlayingStatus() {
        Intent broadcast = new Intent("ACTION_CHECK_IS_PLAYING");

        broadcast.putExtra("IS_PLAYING", isPlaying() || paused);
        broadcast.putExtra("EXTRA_IS_PAUSED", paused);

        if (currentSource != null)
            currentSource.saveToIntent(broadcast);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

    }

    /**
     * Only acts when paused and players exist. Running the kept fade tasks again restarts their
     * stepping, which pausePlayback cancelled.
     */
    private void resumePlayback() {
        if (paused) {
            paused = false;

            if (getActivePlayer() != null) {
                getActivePlayer().start();

                if (fadeOutTask != null)
                    fadeOutTask.run();

                if (fadeInTask != null)
                    fadeInTask.run();

                if (isPlaylistMode() && trackTimer != null) {
                    trackTimer.resumeCountdown();

                    // The advance is rescheduled from the time left. Example with fade: 20000 ms
                    // left gives 12000; 5000 ms left gives -3000, so the advance runs at once.
                    long delayMs = computeAdvanceDelay((Playlist) currentSource, trackTimer.getRemainingTime());

                    if (delayMs <= 0)
                        advanceTask.run();
                    else
                        handler.postDelayed(advanceTask, delayMs);
                }

                Intent broadcast = new Intent("ACTION_RESUME");

                if (currentSource != null)
                    currentSource.saveToIntent(broadcast);

                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            }
        }
    }

    /**
     * True when currentSource is a Playlist by its type code; the casts elsewhere rely on this
     * test.
     */
    private boolean isPlaylistMode() {
        return currentSource != null && currentSource.getTrackType() == TrackType.PLAYLIST.getCode();
    }

    /**
     * Freezes the player, the countdown and every pending fade or advance step so that
     * resumePlayback can pick them up again.
     */
    private void pausePlayback(boolean resumeOnFocus) {
        if (getActivePlayer() != null) {
            this.resumeOnFocus = resumeOnFocus;
            paused = true;
            getActivePlayer().pause();

            if (trackTimer != null)
                trackTimer.pauseCountdown();

            if (fadeInTask != null) {
                handler.removeCallbacks(fadeInTask);
            }

            if (fadeOutTask != null)
                handler.removeCallbacks(fadeOutTask);

            handler.removeCallbacks(advanceTask);

            Intent broadcast = new Intent("ACTION_PAUSE");

            if (currentSource != null)
                currentSource.saveToIntent(broadcast);

            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        // Must run before any start command, since every other method posts on this handler.
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        LocalBroadcastManager.getInstance(this).registerReceiver(infoReceiver,
                new IntentFilter("MEDIA_PLAYER_INFO"));
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // forceStop is false here because the service is already being destroyed; this still
        // releases the players and focus.
        super.onDestroy();
        stopPlayback(false, true);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(infoReceiver);
    }

    /**
     * Creates the players when none exist, then toggles: a playing playlist pauses, a playing
     * non-playlist stops, a paused source resumes, and otherwise playback starts.
     */
    @SuppressLint("NewApi")
    protected void startPlayback(boolean createNotification) {
        if (getActivePlayer() == null) {
            AudioManager mgr = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            // If focus is refused, nothing is created or started, and no broadcast is sent.
            int status = mgr.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            if (status != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                return;

            // From API 16 both players load the same source and playerOne hands over to playerTwo
            // on completion; if either fails to load, the service stops.
            if (Build.VERSION.SDK_INT >= 16) {
                playerOne = currentSource.createPlayer(this);
                playerTwo = currentSource.createPlayer(this);

                if (playerOne == null || playerTwo == null) {
                    stopPlayback(true, true);
                    return;
                }

                playerOne.setNextMediaPlayer(playerTwo);
                playerOne.setOnCompletionListener(completionListener);
                playerTwo.setOnCompletionListener(completionListener);

                playerOne.setOnErrorListener(errorListener);
                playerTwo.setOnErrorListener(errorListener);
            }
            else {
                playerOne = currentSource.createPlayer(this);

                if (playerOne == null) {
                    stopPlayback(true, true);
                    return;
                }

                // Older versions cannot chain players, so one player loops, and no completion
                // listener is set.
                playerOne.setLooping(true);
                playerOne.setOnErrorListener(errorListener);
            }

            setActivePlayer(playerOne);
            scheduleAdvance();
        }

        if (isPlaying()) {
            if (currentSource.getTrackType() != TrackType.PLAYLIST.getCode())
                stopPlayback(true, true);
            else
                pausePlayback(false);
        }
        else if (paused) {
            resumePlayback();
        }
        else {
            // Only the initial start enters the foreground with notification id 1; track-to-track
            // restarts pass false and keep the existing notification.
            if (createNotification)
                startForeground(1, buildNotification(getString(R.string.notification_content)));

            getActivePlayer().start();
            paused = false;

            if (currentSource.getTrackType() == TrackType.PLAYLIST.getCode()) {
                Playlist playlist = (Playlist) currentSource;

                // With cross-fade, the new track starts with a volume ramp that reports back
                // through onFadeInFinished.
                if (playlist.getTracksTransition() == 1) {
                    fadeInTask = new VolumeFadeIn(handler, this,
                            this, playlist.getCurrentTrack(), getActivePlayer());

                    fadeInTask.run();
                }
            }

            Intent broadcast = new Intent("ACTION_PLAY");
            currentSource.saveToIntent(broadcast);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        }
    }

    /**
     * Starts the countdown broadcasts and posts the advance task for a playlist's current track;
     * other sources get neither.
     */
    private void scheduleAdvance() {
        if (currentSource != null && currentSource.getTrackType() == TrackType.PLAYLIST.getCode()) {
            Playlist playlist = (Playlist) currentSource;
            Track current = playlist.getCurrentTrack();

            if (handler == null)
                handler = new Handler();

            trackTimer = new TrackTimer();
            // The end time uses elapsedRealtime, the same clock as TrackTimer, so sleep or clock
            // changes don't shift it.
            trackTimer.startCountdown(SystemClock.elapsedRealtime() + current.getDuration());

            handler.postDelayed(advanceTask, computeAdvanceDelay(playlist, current.getDuration()));


        }
    }

    /**
     *
     * When the playlist fades between tracks, the advance starts early
     * by the length of the fade-out.
     */
    private long computeAdvanceDelay(Playlist playlist, long duration) {
        // Example: a 200000 ms track with cross-fade advances after 192000 ms, leaving the 8000 ms
        // fade to end with the track.
        return playlist.getTracksTransition() == 1 ?
                duration - 8000L : duration;
    }

    private MediaPlayer getActivePlayer() {
        return activePlayer;
    }

    private void setActivePlayer(MediaPlayer player) {
        this.activePlayer = player;
    }

    /**
     * forceStop also leaves the foreground and stops the service; fullStop is only passed on in
     * the broadcast and is false when the same source moves to its next track.
     */
    @SuppressLint("NewApi")
    private void stopPlayback(boolean forceStop, boolean fullStop) {
        clearTrackTimer();
        paused = false;
        // Pending advance, fade and preload steps are cancelled first so that none of them touches
        // a player after release.
        handler.removeCallbacks(advanceTask);

        if (fadeInTask != null) {
            handler.removeCallbacks(fadeInTask);
        }

        if(fadeOutTask != null)
            handler.removeCallbacks(fadeOutTask);

        if (getActivePlayer() != null) {
            // Any failure during release is swallowed so that the finally block still clears the
            // active player and broadcasts the stop.
            try {
                if (preloadTask != null)
                    handler.removeCallbacks(preloadTask);

                releasePlayer(playerOne);
                releasePlayer(playerTwo);



            } catch (Throwable t) {
                // ignore
            } finally {
                setActivePlayer(null);

                if (forceStop) {
                    stopForeground(true);
                    stopSelf();
                }

                Intent broadcast = new Intent("ACTION_STOP");

                if (currentSource != null)
                    currentSource.saveToIntent(broadcast);

                broadcast.putExtra("EXTRA_FULL_TRACK_STOP", fullStop);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            }
        }

        // Focus is abandoned even when no player existed.
        AudioManager mgr = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        mgr.abandonAudioFocus(focusListener);
    }

    @SuppressLint("NewApi")
    private void releasePlayer(MediaPlayer player) {
        if(player == null)
            return;

        try {
            if (Build.VERSION.SDK_INT >= 16)
                player.setNextMediaPlayer(null);

            player.stop();
        } catch (IllegalStateException e) {
            // a player that failed to load cannot stop; it is released all the same
            e.printStackTrace();
        }
        player.release();
    }

    /**
     * Any exception from the player, such as IllegalStateException in a wrong state, counts as not
     * playing.
     */
    private boolean isPlaying() {
        try {
            return getActivePlayer() != null && getActivePlayer().isPlaying();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void onFadeOutFinished() {
        if (currentSource != null && currentSource.getCurrentTrack() != null) {
            stopPlayback(false, false);
            startPlayback(false);
        } else {
            stopPlayback(true, true);
        }

        fadeOutTask = null;
    }

    @Override
    public void onFadeInFinished() {
        fadeInTask = null;
    }

    /**
     * Reloads the player that just finished and chains it after the active one, so the two players
     * keep taking turns.
     */
    private class NextTrackPreloader implements Runnable {

        private MediaPlayer nextPlayer;

        public NextTrackPreloader(MediaPlayer nextPlayer) {
            this.nextPlayer = nextPlayer;
        }

        /**
         *
         * We can only do this on 4.1+, so we protect this function.
         *
         * {@inheritDoc}
         */
        @TargetApi(16)
        @Override
        public void run() {
            // Does nothing once playback has stopped; if the source cannot be loaded, playback
            // ends entirely.
            if (getActivePlayer() != null) {
                try {
                    nextPlayer.reset();
                    if (currentSource.loadSource(MediaPlayerService.this, nextPlayer))
                        getActivePlayer().setNextMediaPlayer(nextPlayer);
                    else
                        stopPlayback(true, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handler that ticks message 0 to broadcast the remaining time of the current track and keeps
     * that time right across pauses.
     */
    private class TrackTimer extends Handler {

        private Intent updateIntent;
        private LocalBroadcastManager broadcaster;
        private long endTime = 0;
        private long pausedAt;
        /**
         * True while remaining-time values are being sent, so switching timing on or off sends the
         * -1 or -2 marker only once per change.
         */
        private boolean reportingRemaining = false;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Clamped so listeners never get a negative value; a remaining time of 0 stops
                    // the ticking.
                    long remaining = Math.max(0, getRemainingTime());

                    if (currentSource.isTimingEnabled()) {
                        if (!reportingRemaining) {
                            reportingRemaining = true;
                            sendUnknownRemaining();
                        }

                        updateIntent.putExtra("EXTRA_REMAINING_TIME", remaining);
                        broadcaster.sendBroadcast(updateIntent);

                        // Ticks every 200 ms while timing is on; with timing off it only checks
                        // every 2500 ms whether timing has been switched on.
                        if (remaining != 0)
                            sendEmptyMessageDelayed(0, 200);
                    }
                    else {
                        if (reportingRemaining) {
                            reportingRemaining = false;
                            sendFinishedRemaining();
                        }

                        if (remaining != 0)
                            sendEmptyMessageDelayed(0, 2500);

                    }

                    break;
            }

        }

        /**
         * Ignored while ticks are already queued, so a running countdown is never reset by a
         * second start.
         */
        public void startCountdown(long endTime) {
            if (!hasMessages(0)) {
                this.endTime = endTime;
                updateIntent = new Intent("ACTION_UPDATE_TRACK_TIME");
                broadcaster = LocalBroadcastManager.getInstance(MediaPlayerService.this);

                if (currentSource.isTimingEnabled()) {
                    reportingRemaining = true;
                    sendUnknownRemaining();
                }

                sendEmptyMessage(0);
            }

        }

        private void sendUnknownRemaining() {
            updateIntent.putExtra("EXTRA_REMAINING_TIME", -1L);
            broadcaster.sendBroadcast(updateIntent);
        }

        private void sendFinishedRemaining() {
            updateIntent.putExtra("EXTRA_REMAINING_TIME", -2L);
            broadcaster.sendBroadcast(updateIntent);
        }

        public void stopCountdown() {
            removeMessages(0);
            sendFinishedRemaining();
        }

        public void pauseCountdown() {
            // pausedAt of 0 means not paused, so a repeated pause keeps the first pause time.
            if (pausedAt == 0) {
                pausedAt = SystemClock.elapsedRealtime();
                removeMessages(0);
            }
        }

        public void resumeCountdown() {
            if (pausedAt > 0) {
                // The end moves later by the paused span. Example: endTime 100000, paused at 60000
                // leaves 40000; resuming at 90000 gives endTime 130000.
                endTime = SystemClock.elapsedRealtime() + (endTime - pausedAt);
                pausedAt = 0;
                sendEmptyMessage(0);
            }
        }

        /**
         * Negative once the end time has passed; the tick handler clamps it, and resumePlayback
         * treats zero or less as time to advance.
         */
        public long getRemainingTime() {
            return endTime - SystemClock.elapsedRealtime();
        }
    }
}
