/*
 * Starts MainActivity through Device, which idles the main looper and hands started service
 * intents to MediaPlayerService. It then builds a text picture of the main screen and prints it
 * rather than asserting anything: the spinner's rows and selected row, the resource name of the
 * drawable on each of four image buttons, and whether the ad banner is visible.
 */
package com.bravovex.rainmusic;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.bravovex.rainmusic.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric launches MainActivity on the Device host and this prints what the main screen shows.
 * Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = new Device().start();
        Spinner spinner = activity.findViewById(R.id.spTracks);
        StringBuilder screen = new StringBuilder("Rain music, main screen\nsounds:");
        for (int i = 0; i < spinner.getCount(); i++) {
            screen.append(i == 0 ? " [" : ", ").append(spinner.getItemAtPosition(i));
        }
        screen.append("] selected: ").append(spinner.getSelectedItem()).append('\n');
        for (int id : new int[]{R.id.playImage, R.id.picImage, R.id.clockImage, R.id.playlistImage}) {
            ImageView button = activity.findViewById(id);
            // The shadow records the resource id the drawable came from, and getResourceEntryName
            // turns that id into a readable name.
            screen.append(activity.getResources().getResourceEntryName(id)).append(": ")
                    .append(activity.getResources().getResourceEntryName(
                            shadowOf(button.getDrawable()).getCreatedFromResId())).append('\n');
        }
        screen.append("ad banner: ")
                .append(activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE ? "visible" : "hidden");
        System.out.println(screen);
    }
}
