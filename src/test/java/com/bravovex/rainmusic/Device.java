package com.bravovex.rainmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.bravovex.rainmusic.activities.MainActivity;
import com.bravovex.rainmusic.services.MediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The device's part, no more: every intent the app passes to startService goes to the one MediaPlayerService,
 * the raw sounds are known to the MediaPlayer, the stand-in store answers the billing bind, background tasks run
 * and the main looper is idled.
 */
public class Device {

    /**
     * Every raw sound reports one hour (3,600,000 ms), longer than any test lets time pass, so a
     * sound only completes when a test invokes it.
     */
    public static final long SOUND_MS = 3600000L;

    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInStore store = new StandInStore();
    public final MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
    public ActivityController<MainActivity> controller;
    /**
     * Numbers the delivered intents, starting at 1.
     */
    private int startId;

    public Device() {
        // ShadowMediaPlayer refuses a data source it has no media info for, so each R.raw id is
        // registered under its android.resource URI. The 0 ms preparation delay lets prepare
        // finish at once.
        for (Field field : R.raw.class.getFields()) {
            try {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                        + "/" + field.getInt(null)), new ShadowMediaPlayer.MediaInfo((int) SOUND_MS, 0));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // AsyncTasks run on the calling thread, so their results are in place when the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** Launches MainActivity as the launcher does */
    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Runs what is due on the main looper and hands the started intents to the service, until all is done */
    public void idle() {
        Intent intent;
        // This loops because a delivered intent can post more work and start more services.
        // Intents for other components are taken off the queue and dropped.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent() != null
                    && MediaPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++startId);
            }
        } while (intent != null);
    }

    /** Lets time pass, in small steps */
    public void advance(long ms) {
        // Runs in 100 ms steps with the last one shorter, delivering started intents after each:
        // 250 ms runs as 100, 100 and 50. Zero or less does nothing.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
            idle();
        }
    }
}
