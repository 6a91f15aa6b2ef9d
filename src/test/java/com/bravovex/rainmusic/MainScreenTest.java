/*
 * Runs the main screen end to end under Robolectric. Every test starts MainActivity through
 * Device, so clicks reach the activity, started service intents reach MediaPlayerService, and time
 * moves only through Device.advance. A create listener records each MediaPlayer in creation order,
 * and the tests index that list; each sound started creates two players. The helpers read the
 * screen through drawable resource names and bitmap descriptions. The tests cover the sound list,
 * play and stop, next sound, the sleep timer's fade, share links, the rate dialog, audio focus,
 * the two-player loop and VolumeFadeOut's pause and resume.
 */
package com.bravovex.rainmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravovex.rainmusic.activities.MainActivity;
import com.bravovex.rainmusic.listener.FadeListener;
import com.bravovex.rainmusic.support.VolumeFadeOut;
import com.codetroopers.betterpickers.radialtimepicker.RadialPickerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The main screen (start, sounds, sleep timer, menu, rate me, audio focus) through MainActivity and the service, on the Device host. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * One day in milliseconds, 86,400,000, used to move the first-launch date back.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final List<MediaPlayer> players = new ArrayList<>();
    private Device device;
    private MainActivity activity;

    @Before
    public void start() {
        // Registered before Device is built, so players created during start are recorded too;
        // each test gets a fresh list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        device = new Device();
        activity = device.start();
    }

    @Test
    public void startListsTheSoundsAndShowsTheServiceState() {
        Spinner spinner = activity.findViewById(R.id.spTracks);
        String[] sounds = activity.getResources().getStringArray(R.array.sounds);
        assertEquals(8, sounds.length);
        // Nine rows: the hint row at position 0, which shows the app name and starts selected,
        // followed by the eight sounds at positions 1 to 8.
        assertEquals(9, spinner.getCount());
        assertEquals(activity.getString(R.string.app_name), spinner.getSelectedItem().toString());
        for (int i = 0; i < sounds.length; i++) {
            assertEquals(sounds[i], spinner.getItemAtPosition(i + 1).toString());
        }
        assertEquals("playselector", picture(activity, R.id.playImage));
        // while a sound plays, a new start asks the service (ACTION_GET_MEDIA_INFO) and shows its answer
        click(R.id.playImage);
        // A second start while the service still plays builds a new activity, which shows the stop
        // picture only after it has asked the service.
        MainActivity again = device.start();
        assertEquals("stopselector", picture(again, R.id.playImage));
    }

    @Test
    public void playStartsTheFirstSoundAndPlayAgainStops() {
        String background = background(activity);
        click(R.id.playImage);
        // One Play creates two players; the first one is the one that plays the first sound,
        // countryrain.
        assertEquals(2, players.size());
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        // sound() builds the same android.resource source that Device registered, so equality
        // shows which sound was loaded.
        assertEquals(sound(R.raw.countryrain), shadowOf(player).getDataSource());
        assertNotNull(shadowOf(device.service).getLastForegroundNotification());
        assertEquals("Country rain", ((Spinner) activity.findViewById(R.id.spTracks)).getSelectedItem().toString());
        assertEquals("stopselector", picture(activity, R.id.playImage));
        assertNotSame(background, background(activity));
        // The background becomes the sound's picture, recognised by its resource name inside the
        // bitmap description.
        assertTrue(background(activity).contains("bg_track_rainpic1"));

        // The second click stops playback: the player is released (END), the service stops itself,
        // and the picture returns to play.
        click(R.id.playImage);
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(shadowOf(device.service).isStoppedBySelf());
        assertEquals("playselector", picture(activity, R.id.playImage));
    }

    @Test
    public void nextSoundSkipsTheHintRow() {
        Spinner spinner = activity.findViewById(R.id.spTracks);
        click(R.id.picImage);
        // picImage moves the selection from the hint row to row 1. Seven more clicks reach row 8,
        // and the next one wraps to 1 and skips row 0.
        assertEquals(1, spinner.getSelectedItemPosition());
        for (int i = 2; i <= 8; i++) {
            click(R.id.picImage);
        }
        assertEquals(8, spinner.getSelectedItemPosition());
        assertTrue(background(activity).contains("bg_track_rainpic8"));
        click(R.id.picImage);
        assertEquals(1, spinner.getSelectedItemPosition());
        assertTrue(players.isEmpty()); // nothing plays while stopped
    }

    @Test
    public void sleepTimerCountsDownCancelsAndStopsWithAFade() {
        click(R.id.playImage);
        MediaPlayer player = players.get(0);
        TextView clock = activity.findViewById(R.id.text_clock);
        setSleepTimer(0, 1);
        assertEquals(View.VISIBLE, clock.getVisibility());
        // The text may read 00:01:00 or 00:00:59, depending on whether a tick has already passed
        // when it is read.
        assertTrue(clock.getText().toString().matches("00:0(1:00|0:59)"));
        click(R.id.clockImage); // cancels, no picker
        assertEquals(View.GONE, clock.getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("time_picker"));
        CharSequence stopped = clock.getText();
        // A second passes with the text unchanged, which shows that cancelling also stopped the
        // countdown.
        device.advance(1000);
        assertEquals(stopped, clock.getText());

        setSleepTimer(0, 1);
        // Time moves in 100 ms slices until the clock reads 00:00:07. The cap of 700 slices, 70 s,
        // is more than the one minute set.
        for (int i = 0; i < 700 && !"00:00:07".contentEquals(clock.getText()); i++) {
            device.advance(100);
        }
        long fadeStart = SystemClock.elapsedRealtime(); // under 8 s left: the fade begins, the sound still plays
        device.advance(1000);
        assertTrue(player.isPlaying());
        // A volume near 0.8 after one second fits a fade of about 5 s (1 − 1/5). The check below
        // confirms at least 4.9 s passed before playback ended.
        assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0.15f);
        // Steps up to 10 s until the player stops, so that the end of the fade can be timed.
        for (int i = 0; i < 100 && player.isPlaying(); i++) {
            device.advance(100);
        }
        assertTrue(SystemClock.elapsedRealtime() - fadeStart >= 4900);
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals("playselector", picture(activity, R.id.playImage));
        // After 3.5 s more the clock is hidden, so the finished timer doesn't stay on screen.
        device.advance(3500);
        assertEquals(View.GONE, clock.getVisibility());
    }

    @Test
    public void shareAndMoreAppsSendTheStoreLinks() {
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share starts a chooser that wraps an ACTION_SEND carrying the app's store page; "more
        // apps" starts a VIEW intent on a store address.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.bravovex.rainmusic",
                send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.action_more_apps);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://play.google.com/store/apps/"));
    }

    @Test
    public void rateMeFromTheFourthLaunchFiveDaysOnUntilNo() {
        SharedPreferences prefs = device.app.getSharedPreferences("apprater", 0);
        // The @Before start counts as launch 1, so this loop makes launches 2 to 4, all on the
        // first day.
        for (int launch = 2; launch <= 4; launch++) {
            assertNull(rater(device.start())); // the 4th launch on the first day: too early
        }
        // With the count back at 1 and the first launch five days ago, the next starts are
        // launches 2, 3 and 4, and only the fourth shows the dialog.
        prefs.edit().putLong("launch_count", 1)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 5 * DAY).commit();
        assertNull(rater(device.start()));
        assertNull(rater(device.start()));
        DialogFragment rater = rater(device.start());
        assertTrue(rater.getDialog().isShowing());
        // Answering No removes the dialog, and the start after that shows none.
        rater.getDialog().findViewById(R.id.btn_rater_no).performClick();
        device.idle();
        assertFalse(rater.isAdded());
        assertNull(rater(device.start()));
    }

    @Test
    public void audioFocusPausesResumesAndStops() {
        click(R.id.playImage);
        MediaPlayer player = players.get(0);
        AudioManager audio = device.app.getSystemService(AudioManager.class);
        // The focus listener is taken from the service's last focus request, so calling it acts as
        // the system changing focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss pauses the player, a gain resumes it, and a full loss releases it,
        // stops the service and abandons focus with the same listener.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        device.idle();
        assertEquals(State.PAUSED, shadowOf(player).getState());
        assertEquals("playselector", picture(activity, R.id.playImage));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        device.idle();
        assertTrue(player.isPlaying());
        assertEquals("stopselector", picture(activity, R.id.playImage));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        device.idle();
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(shadowOf(device.service).isStoppedBySelf());
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertEquals("playselector", picture(activity, R.id.playImage));
        // stopped while paused: the next Play starts afresh, in the foreground again
        click(R.id.playImage);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        device.idle();
        click(R.id.playImage);
        // The new Play creates a fresh pair, so the second-to-last player is the one expected to
        // play.
        assertTrue(players.get(players.size() - 2).isPlaying());
        assertFalse(shadowOf(device.service).isForegroundStopped());
        // another sound picked while paused: the paused players are released
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        ((Spinner) activity.findViewById(R.id.spTracks)).setSelection(3);
        device.idle();
        // Both players of the last pair are released, not only the one that played.
        assertEquals(State.END, shadowOf(players.get(players.size() - 2)).getState());
        assertEquals(State.END, shadowOf(players.get(players.size() - 1)).getState());
    }

    // Service rules: a sound picked while one plays replaces it; the two players take turns, the finished one
    // reloaded with the same sound after 5 s
    @Test
    public void serviceSwitchesSoundsAndLoopsOnTwoPlayers() {
        click(R.id.playImage);
        ((Spinner) activity.findViewById(R.id.spTracks)).setSelection(3);
        device.idle();
        // Four players: the first pair for the first sound, whose first player is now released,
        // and a second pair for thunderrain, where index 2 plays.
        assertEquals(4, players.size());
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        MediaPlayer one = players.get(2);
        assertTrue(one.isPlaying());
        assertEquals(sound(R.raw.thunderrain), shadowOf(one).getDataSource());
        assertEquals("stopselector", picture(activity, R.id.playImage));
        assertTrue(background(activity).contains("bg_track_rainpic3"));

        // Completion is simulated by setting the state and calling the listener. The reload waits
        // 5 s, so at 4.9 s the player is still completed and at 5.1 s it is prepared again.
        shadowOf(one).setState(State.PLAYBACK_COMPLETED);
        shadowOf(one).invokeCompletionListener();
        device.advance(4900);
        assertEquals(State.PLAYBACK_COMPLETED, shadowOf(one).getState());
        device.advance(200);
        assertEquals(State.PREPARED, shadowOf(one).getState());
        assertEquals(sound(R.raw.thunderrain), shadowOf(one).getDataSource());
        // the sound can no longer be loaded: the service stops
        ShadowMediaPlayer.addException(sound(R.raw.thunderrain), new IOException("gone"));
        MediaPlayer two = players.get(3);
        // The second player of the pair completes next. Its reload 5 s later fails with the
        // registered IOException, and then both players are released.
        shadowOf(two).invokeCompletionListener();
        device.advance(5100);
        assertEquals(State.END, shadowOf(two).getState());
        assertEquals(State.END, shadowOf(one).getState());
        assertEquals("playselector", picture(activity, R.id.playImage));
    }

    // VolumeFadeOut: taken off its Handler it holds, run() again goes on from where it was
    @Test
    public void fadeOutResumesWhereItWas() {
        // A 1000 ms fade makes 10 steps of 100 ms. The track is null, which VolumeFade only writes
        // into log text.
        MediaPlayer player = MediaPlayer.create(device.app, R.raw.rain2);
        Handler handler = new Handler(Looper.getMainLooper());
        int[] ended = {0};
        VolumeFadeOut fade = new VolumeFadeOut(handler, device.app, new FadeListener() {
            public void onFadeOutFinished() { ended[0]++; }
            public void onFadeInFinished() { }
        }, null, player, 1000);
        fade.run();
        device.advance(500);
        handler.removeCallbacks(fade);
        float held = shadowOf(player).getLeftVolume();
        // run() set step 0 at once and then one step every 100 ms, so at 500 ms step 5 gives 1 −
        // 5/10 = 0.5. The 0.11 tolerance allows one step either way.
        assertEquals(0.5f, held, 0.11f);
        device.advance(2000);
        assertEquals(held, shadowOf(player).getLeftVolume(), 0f);
        // The resumed run applies step 6 (0.4) at once, then steps 7 to 10 follow 100 ms apart.
        // finish therefore comes 400 ms later: not yet at 300 ms, and once by 500 ms.
        fade.run();
        device.advance(300);
        assertEquals(0, ended[0]);
        device.advance(200);
        assertEquals(1, ended[0]);
    }

    private void click(int id) {
        // Idling after the click runs posted work and hands the started intents to the service
        // before anything is checked.
        activity.findViewById(id).performClick();
        device.idle();
    }

    /** Clock → time picker: the hands set to hours:minutes, then Done */
    private void setSleepTimer(int hours, int minutes) {
        click(R.id.clockImage);
        Dialog picker = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("time_picker"))
                .getDialog();
        ((RadialPickerLayout) picker.findViewById(R.id.time_picker)).setTime(hours, minutes);
        picker.findViewById(R.id.done_button).performClick();
        device.idle();
    }

    private DataSource sound(int rawId) {
        return DataSource.toDataSource("android.resource://" + device.app.getPackageName() + "/" + rawId);
    }

    /**
     * Returns the resource entry name of the drawable the image was created from, such as
     * playselector or stopselector.
     */
    private static String picture(MainActivity activity, int id) {
        return activity.getResources().getResourceEntryName(
                shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId());
    }

    private static String background(MainActivity activity) {
        // The bitmap shadow's description includes the resource the bitmap was decoded from, which
        // the tests match by name.
        BitmapDrawable bg = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.bgImage)).getDrawable();
        return shadowOf(bg.getBitmap()).getDescription();
    }

    private static DialogFragment rater(MainActivity activity) {
        // Returns null while no rate dialog fragment has been added under the APP_RATER tag.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("APP_RATER");
    }
}
