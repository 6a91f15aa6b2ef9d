package com.bravovex.rainmusic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bravovex.rainmusic.support.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

/** The rules of the playlist model and its files that playback and the dialogs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Track i lasts (i + 1) minutes, so T1 is 120000 ms, as the round trip checks below.
     */
    private static Playlist playlist(boolean... enabled) {
        Playlist playlist = new Playlist();
        playlist.setName("P");
        for (int i = 0; i < enabled.length; i++) {
            Track track = new Track();
            track.setName("T" + i);
            track.setSoundName("rain2");
            track.setDuration(60000L * (i + 1));
            track.setEnabled(enabled[i]);
            playlist.getTracks().add(track);
        }
        return playlist;
    }

    @Test
    public void moveToNextSkipsDisabledTracksWrapsOnlyWhenLoopingAndEnds() {
        Playlist playlist = playlist(false, true, false, true);
        // T0 is disabled, so the starting track is the first enabled one.
        assertEquals("T1", playlist.getCurrentTrack().getName());
        assertTrue(playlist.moveToNext());
        assertEquals("T3", playlist.getCurrentTrack().getName());
        // Without looping, moving past the last enabled track returns false and leaves no current
        // track.
        assertFalse(playlist.moveToNext());
        assertNull(playlist.getCurrentTrack());

        Playlist looping = playlist(false, true, false, true);
        looping.setLoopAll(true);
        // The first move reaches T3. The next one wraps past the disabled T0 to T1.
        looping.moveToNext();
        assertTrue(looping.moveToNext());
        assertEquals("T1", looping.getCurrentTrack().getName());

        Playlist silent = playlist(false, false);
        assertFalse(silent.isPlayable());
        assertNull(silent.getCurrentTrack());
        silent.setLoopAll(true);
        // With no enabled track, even a looping playlist cannot move.
        assertFalse(silent.moveToNext());
    }

    @Test
    public void playlistFileRoundTripAndUnreadableFilesSkipped() throws Exception {
        File folder = new File(context.getFilesDir(), "rules");
        Playlist playlist = playlist(true, false);
        playlist.setTracksTransition(1);
        playlist.setLoopAll(true);
        playlist.setShowTimers(true);
        File file = AppUtils.createPlaylistFile(context, folder, "Rain: night", "", false);
        // The playlist is saved through this URI and read back from the same folder.
        playlist.setMediaUri(Uri.fromFile(file).toString());
        assertTrue(AppUtils.savePlaylist(playlist));
        // The file holds truncated JSON. Loading must skip it, so only one playlist comes back.
        try (FileWriter out = new FileWriter(new File(folder, "Broken"))) {
            out.write("{\"tracks\": [");
        }

        List<Playlist> loaded = AppUtils.loadPlaylists(folder);
        assertEquals(1, loaded.size());
        Playlist back = loaded.get(0);
        assertEquals(playlist, back);
        assertEquals(1, back.getTracksTransition());
        assertTrue(back.isLoopAll() && back.isShowTimers());
        assertEquals(2, back.getTracks().size());
        Track second = back.getTracks().get(1);
        assertEquals("T1 120000 false rain2", second.getName() + " " + second.getDuration() + " "
                + second.isEnabled() + " " + second.getSoundName());

        // a free default name, a taken name kept unless overwriting, a folder that cannot be made
        assertEquals("Playlist 1", AppUtils.createPlaylistFile(context, folder, null, "", false).getName());
        // Taking "Playlist 1" pushes the next default name to "Playlist 2".
        assertTrue(new File(folder, "Playlist 1").createNewFile());
        assertEquals("Playlist 2", AppUtils.createPlaylistFile(context, folder, null, "", false).getName());
        // A taken name gives null unless overwriting, which returns the existing file.
        assertNull(AppUtils.createPlaylistFile(context, folder, "Rain: night", "", false));
        assertEquals(file, AppUtils.createPlaylistFile(context, folder, "Rain: night", "", true));
        // A folder under a regular file cannot be made, so creation gives null.
        assertNull(AppUtils.createPlaylistFile(context, new File(file, "inner"), null, "", false));
    }

    @Test
    public void intentRoundTripKeepsTheKindAndPosition() {
        Playlist playlist = playlist(true, true);
        playlist.setMediaUri("file:///p");
        playlist.setTracksTransition(1);
        // The position moves to T1 and must survive the intent.
        playlist.moveToNext();
        Intent intent = new Intent("ACTION_PLAY");
        playlist.saveToIntent(intent);
        Track back = Track.fromIntent(intent);
        assertTrue(back instanceof Playlist);
        assertEquals(playlist, back);
        assertEquals("T1", back.getCurrentTrack().getName());
        assertEquals(1, ((Playlist) back).getTracksTransition());

        Track sound = playlist.getTracks().get(0);
        // Saving a plain track into the same intent replaces the playlist kind.
        sound.saveToIntent(intent);
        Track soundBack = Track.fromIntent(intent);
        assertFalse(soundBack instanceof Playlist);
        assertEquals(sound, soundBack);
        assertNull(Track.fromIntent(new Intent("ACTION_STOP")));
    }
}
