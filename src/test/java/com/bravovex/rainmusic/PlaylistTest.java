/*
 * Drives MainActivity under Robolectric through its playlist dialogs by clicking real views, then
 * checks dialog arguments, toasts, saved playlist files and the playback service's broadcasts.
 * Dialog fragments are looked up by tag. view asserts that the dialog is showing before returning
 * a child. row lays a RecyclerView out so its holders exist, and click asserts the view is
 * enabled, clicks it, then lets the device run posted work. Each test starts from a fresh Device
 * and activity. recreate replaces the activity field, so every lookup after it goes to the new
 * instance. setTime answers the time picker through its private listener.
 */
package com.bravovex.rainmusic;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.bravovex.rainmusic.activities.MainActivity;
import com.bravovex.rainmusic.adapter.PlaylistTrackAdapter;
import com.bravovex.rainmusic.support.TrackReorderCallback;
import com.bravovex.rainmusic.model.*;
import com.bravovex.rainmusic.storage.AppContextProvider;
import com.bravovex.rainmusic.support.AppUtils;
import com.bravovex.rainmusic.type.TrackType;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;

/** Playlists made, edited, managed and played from MainActivity, and kept over a recreation. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each tag is a prefix plus a resource id, and it has to equal the tag the app shows that
     * dialog under; otherwise dialog returns null and view fails its assert.
     */
    private static final String INPUT = "DialogInput_" + R.id.dialog_input_playlist_name;
    private static final String EDIT = "DialogPlaylistEdit_" + R.id.dialog_edit_playlist;
    private static final String SOUNDS = "DialogTracks_" + R.id.dialog_select_track;
    private static final String OWN = "DialogTracks_" + R.id.dialog_select_their_own_track;
    private static final String LIST = "DialogPlaylists_" + R.id.dialog_manage_playlists;
    private static final String DELETE = "DialogYesNo_" + R.id.dialog_delete_playlist;
    private static final String ASK = "DialogYesNo_" + R.id.dialog_read_storage_permission_required;

    /**
     * Both fields are reassigned: device and activity in setUp, and activity and device.controller
     * again in recreate.
     */
    private Device device;
    private MainActivity activity;

    @Before
    public void setUp() {
        device = new Device();
        activity = device.start();
    }

    @Test
    public void newPlaylistOffersFreeNameAndOpensEditor() {
        // With no playlist saved, the playlist button opens the name input rather than the
        // playlist list.
        click(activity.findViewById(R.id.playlistImage));
        // The hint offers the first free name; with nothing saved that is "Playlist 1".
        assertEquals("Playlist 1", ((EditText) view(INPUT, R.id.etDialogInput)).getHint().toString());
        click(view(INPUT, R.id.btnOk));
        // OK with the field left empty takes the hint as the name, which the editor then carries
        // in its arguments.
        assertNull(dialog(INPUT));
        assertEquals("Playlist 1", Playlist.readFromBundle(dialog(EDIT).getArguments()).getName());
    }

    @Test
    public void editPlaylistTimesSoundAndSaves() throws Exception {
        newPlaylist();
        // OK closes the sound picker and goes back to the editor
        click(row(EDIT, R.id.rvTracks, 0).findViewById(R.id.btnAddTrack));
        click(view(SOUNDS, R.id.btnOk));
        assertNull(dialog(SOUNDS));
        click(row(EDIT, R.id.rvTracks, 0).findViewById(R.id.btnAddTrack));
        assertEquals(8, ((RecyclerView) view(SOUNDS, R.id.rvTracks)).getAdapter().getItemCount());
        click(row(SOUNDS, R.id.rvTracks, 0));
        // A zero time brings up the invalid-time alert instead of being accepted.
        setTime(0, 0);
        click(view("DialogAlert_" + R.id.dialog_invalid_track_time, R.id.btnPositive));
        // Editor row 0 holds the add buttons, so tracks start at position 1; the track is listed
        // even after the alert, and its edit button sets 1 minute.
        click(row(EDIT, R.id.rvTracks, 1).findViewById(R.id.imgBtnEdit));
        setTime(0, 1);
        // the same sound again, for 2 minutes, then deleted: the first one stays
        click(row(EDIT, R.id.rvTracks, 0).findViewById(R.id.btnAddTrack));
        click(row(SOUNDS, R.id.rvTracks, 0));
        setTime(0, 2);
        click(row(EDIT, R.id.rvTracks, 2).findViewById(R.id.imgBtnDelete));
        // uncheck the sound, switch fade, repeat and timers on
        click(row(EDIT, R.id.rvTracks, 1).findViewById(R.id.cbTrackName));
        // Each switch is clicked once, so the save shows transition 1 and repeat and timers on.
        for (int id : new int[]{R.id.swTrackFadeTransition, R.id.swRepeatPlaylist, R.id.swShowTimers}) {
            click(view(EDIT, id));
        }
        click(view(EDIT, R.id.btnPositive));
        assertEquals(activity.getString(R.string.toast_playlist_saved), ShadowToast.getTextOfLatestToast());
        List<Playlist> saved = AppUtils.loadPlaylists(AppContextProvider.getPlaylistFolder(activity));
        assertEquals(1, saved.size());
        Playlist playlist = saved.get(0);
        Track track = playlist.getTracks().get(0);
        // The list prints as its track names, so "[Country rain]" shows the 2-minute copy is gone,
        // and 60000 is the 1 minute set through the edit button.
        assertEquals("Playlist 1 [Country rain] 60000 false 1 true true", playlist.getName() + " "
                + playlist.getTracks() + " " + track.getDuration() + " " + track.isEnabled() + " "
                + playlist.getTracksTransition() + " " + playlist.isLoopAll() + " " + playlist.isShowTimers());
    }

    // Drag moves a track, swipe removes it and the snackbar's Undo puts it back; a delete leaves the others' checks;
    // the edits survive a recreation
    @Test
    public void editPlaylistReordersAndUndoesSwipe() throws Exception {
        // The editor starts with 3 rows: the add row, Country rain and Street rain.
        save("Two", 0, false, false);
        click(activity.findViewById(R.id.playlistImage));
        click(row(LIST, R.id.rvPlaylists, 1).findViewById(R.id.imgBtnEdit));
        RecyclerView tracks = view(EDIT, R.id.rvTracks);
        PlaylistTrackAdapter adapter = (PlaylistTrackAdapter) tracks.getAdapter();
        // The callback is built directly on the adapter, so a move and a swipe are driven without
        // touch gestures.
        TrackReorderCallback callback = new TrackReorderCallback(adapter);
        // Moving position 2 to 1 gives [Street rain, Country rain]; the swipe then removes Country
        // rain, leaving 2 rows.
        assertTrue(callback.onMove(tracks, tracks.findViewHolderForAdapterPosition(2),
                tracks.findViewHolderForAdapterPosition(1)));
        callback.onSwiped(tracks.findViewHolderForAdapterPosition(2), ItemTouchHelper.END);
        // Lets the snackbar with its Undo action be shown before it is looked up.
        device.idle();
        assertEquals(2, adapter.getItemCount());
        ViewGroup root = (ViewGroup) tracks.getRootView();
        // After Undo the order is [Street, Country]; adding Thunder rain and deleting Street (row
        // 1) leaves [Country, Thunder], with Thunder still unchecked.
        click(root.findViewById(android.support.design.R.id.snackbar_action));
        // Thunder rain added and unchecked, then the first track deleted with its button
        click(row(EDIT, R.id.rvTracks, 0).findViewById(R.id.btnAddTrack));
        click(row(SOUNDS, R.id.rvTracks, 2));
        setTime(0, 1);
        click(row(EDIT, R.id.rvTracks, 3).findViewById(R.id.cbTrackName));
        click(row(EDIT, R.id.rvTracks, 1).findViewById(R.id.imgBtnDelete));
        row(EDIT, R.id.rvTracks, 2); // lays the rows out again: the recycled holders are bound before the save
        // The edits are checked only after a recreation, so they must come through the saved
        // instance state.
        recreate();
        click(view(EDIT, R.id.btnPositive));
        List<Track> saved = AppUtils.loadPlaylists(AppContextProvider.getPlaylistFolder(activity)).get(0).getTracks();
        assertEquals("[Country rain, Thunder rain] true false",
                saved + " " + saved.get(0).isEnabled() + " " + saved.get(1).isEnabled());
    }

    @Test
    public void ownMusicOffersDeviceSongsOrInfo() throws Exception {
        shadowOf(device.app).grantPermissions(READ_EXTERNAL_STORAGE);
        newPlaylist();
        click(row(EDIT, R.id.rvTracks, 0).findViewById(R.id.btnAddTheirOwnTrack));
        click(view("DialogAlert_" + R.id.dialog_no_own_tracks, R.id.btnPositive));
        // Songs is registered under the "media" authority, so the app's media queries now get its
        // two rows.
        Robolectric.buildContentProvider(Songs.class).create("media");
        click(row(EDIT, R.id.rvTracks, 0).findViewById(R.id.btnAddTheirOwnTrack));
        // The rows match the cursor's two rows in order, so row 1 is "Rain song".
        assertEquals(2, ((RecyclerView) view(OWN, R.id.rvTracks)).getAdapter().getItemCount());
        assertEquals("Rain song", ((TextView) row(OWN, R.id.rvTracks, 1).findViewById(R.id.tvTrackName)).getText());
        click(row(OWN, R.id.rvTracks, 1));
        setTime(0, 2);
        Track song = Playlist.readFromBundle(dialog(EDIT).getArguments()).getTracks().get(0);
        // 2 minutes gives 120000 ms, and the track is typed as the user's own audio.
        assertEquals("Rain song 120000 " + TrackType.OWN_AUDIO.getCode(),
                song.getName() + " " + song.getDuration() + " " + song.getTrackType());
        // no playlist folder can be made: an error toast
        File folder = AppContextProvider.getPlaylistFolder(activity);
        // Deleting succeeds only on an empty folder, and nothing has been saved yet in this test;
        // a plain file under the same path then blocks the playlist file.
        assertTrue(folder.delete() && folder.createNewFile());
        click(view(EDIT, R.id.btnPositive));
        assertEquals(activity.getString(R.string.err_create_playlist_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void managePlaylistsDeletesOnYesOnly() throws Exception {
        File first = save("First", 0, false, false);
        File second = save("Second", 0, false, false);
        click(activity.findViewById(R.id.playlistImage));
        // The list shows one row more than the saved files, so the saved playlists start at
        // position 1.
        assertEquals(3, ((RecyclerView) view(LIST, R.id.rvPlaylists)).getAdapter().getItemCount());
        click(row(LIST, R.id.rvPlaylists, 1).findViewById(R.id.imgBtnDelete));
        click(view(DELETE, R.id.btnNegative));
        assertTrue(first.exists());
        click(row(LIST, R.id.rvPlaylists, 1).findViewById(R.id.imgBtnDelete));
        click(view(DELETE, R.id.btnPositive));
        assertFalse(first.exists());
        assertEquals(activity.getString(R.string.toast_playlist_deleted), ShadowToast.getTextOfLatestToast());
        // One file left plus the extra row makes 2.
        assertEquals(2, ((RecyclerView) view(LIST, R.id.rvPlaylists)).getAdapter().getItemCount());
        click(view(LIST, R.id.btnNegative));
        try (FileWriter out = new FileWriter(second)) {
            out.write("not a playlist");
        }
        click(activity.findViewById(R.id.playlistImage));
        // Once the only remaining file is unreadable, the list is not opened and the not-found
        // toast appears instead.
        assertNull(dialog(LIST));
        assertEquals(activity.getString(R.string.toast_playlist_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playlistPlaysEachTrackForItsTimeThenStopsOrWraps() throws Exception {
        save("Night", 0, false, true);
        save("Loop", 1, true, false);
        List<String> played = recordPlays();
        // Row 2 plays Night, the one with timers and no repeat, and row 1 plays Loop; the asserts
        // below depend on that order.
        playFromList(2);
        assertEquals(Arrays.asList("Country rain"), played);
        device.advance(9500);
        TextView remaining = activity.findViewById(R.id.tvTrackRemainingTime);
        assertEquals(View.VISIBLE, remaining.getVisibility());
        // 60000 minus 9500 leaves 50500 ms, shown as 50 seconds.
        assertEquals("00:00:50", remaining.getText().toString());
        // 60000 ms in total ends the first track, so Street rain starts.
        device.advance(50500);
        assertEquals(Arrays.asList("Country rain", "Street rain"), played);
        // After the second minute there is no third play, because repeat is off: the service stops
        // itself and the button shows play again.
        device.advance(60000);
        assertEquals(2, played.size());
        assertTrue(shadowOf(device.service).isStoppedBySelf());
        assertEquals(R.drawable.playselector, picture(R.id.playImage));

        played.clear();
        List<MediaPlayer> players = new ArrayList<>();
        // Set after the first run, so players.get(0) is the first player built for Loop.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        playFromList(1);
        // At 56 s the first track is still within its minute but already fading out, because fade
        // is on.
        device.advance(56000);
        float out = shadowOf(players.get(0)).getLeftVolume();
        assertTrue("fading out: " + out, out > 0f && out < 1f);
        device.advance(5000);
        assertEquals(Arrays.asList("Country rain", "Street rain"), played);
        float in = shadowOf(players.get(players.size() - 2)).getLeftVolume();
        assertTrue("fading in: " + in, in > 0f && in < 1f);
        device.advance(60000);
        // At 121 s Loop wraps to its first track again, because repeat is on.
        assertEquals(Arrays.asList("Country rain", "Street rain", "Country rain"), played);
        assertEquals(R.drawable.pauseselector, picture(R.id.playImage));
        assertEquals(R.drawable.stopselector, picture(R.id.clockImage));
        // Play pauses (the track's time stands still) and resumes; the clock stops the playlist
        click(activity.findViewById(R.id.playImage));
        assertEquals(R.drawable.playselector, picture(R.id.playImage));
        // A whole minute while paused adds no play, so the track's time is not running.
        device.advance(60000);
        assertEquals(3, played.size());
        click(activity.findViewById(R.id.playImage));
        assertEquals(R.drawable.pauseselector, picture(R.id.playImage));
        assertTrue(players.get(players.size() - 2).isPlaying());
        click(activity.findViewById(R.id.clockImage));
        assertEquals(R.drawable.playselector, picture(R.id.playImage));
        assertEquals(R.drawable.clockselector, picture(R.id.clockImage));
    }

    @Test
    public void playlistWaitingForPermissionSurvivesRecreation() throws Exception {
        save("Saved", 0, false, false);
        click(activity.findViewById(R.id.playlistImage));
        click(row(LIST, R.id.rvPlaylists, 1).findViewById(R.id.imgBtnEdit));
        click(row(EDIT, R.id.rvTracks, 0).findViewById(R.id.btnAddTheirOwnTrack));
        assertNotNull(dialog(ASK));

        recreate();
        String[] asked = {READ_EXTERNAL_STORAGE};
        // The activity's permission callback is called directly with the answer.
        activity.onRequestPermissionsResult(12, asked, new int[]{PackageManager.PERMISSION_DENIED});
        device.idle();
        assertEquals(activity.getString(R.string.toast_read_ext_storage_missing), ShadowToast.getTextOfLatestToast());

        shadowOf(device.app).grantPermissions(READ_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(Songs.class).create("media");
        activity.onRequestPermissionsResult(12, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        device.idle();
        // The editor's playlist reaches the own-music dialog through its "EXTRA_PARAMS" bundle,
        // and it survived the earlier recreation.
        assertEquals("Saved", Playlist.readFromBundle(dialog(OWN).getArguments().getBundle("EXTRA_PARAMS")).getName());

        // recreated while the app explains, the editor reopens on resume; a grant then leaves it open
        click(view(OWN, R.id.btnNegative));
        shadowOf(device.app).denyPermissions(READ_EXTERNAL_STORAGE);
        click(row(EDIT, R.id.rvTracks, 0).findViewById(R.id.btnAddTheirOwnTrack));
        recreate();
        // recreate stops at postCreate, so resume is driven here to run the activity's on-resume
        // path.
        device.controller.resume();
        device.idle();
        click(view(ASK, R.id.btnPositive));
        shadowOf(device.app).grantPermissions(READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(12, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        device.idle();
        assertTrue(dialog(EDIT).getDialog().isShowing());
    }

    /** The device's music: two songs */
    public static class Songs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every argument is ignored, so any query to this provider sees the same two songs in this
         * order.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title"});
            cursor.addRow(new Object[]{1L, "Night song"});
            cursor.addRow(new Object[]{2L, "Rain song"});
            return cursor;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The screen saved, destroyed and made again from its saved state, as on a rotation */
    private void recreate() {
        // The Bundle receives the old activity's state and then seeds the new one at create,
        // restore and postCreate.
        Bundle saved = new Bundle();
        device.controller.pause().saveInstanceState(saved).stop().destroy();
        device.controller = Robolectric.buildActivity(MainActivity.class)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved);
        // Views found before this call belong to the destroyed activity, so they are looked up
        // again through the helpers.
        activity = device.controller.get();
        device.idle();
    }

    private void newPlaylist() {
        click(activity.findViewById(R.id.playlistImage));
        click(view(INPUT, R.id.btnOk));
    }

    private void playFromList(int row) {
        click(activity.findViewById(R.id.playlistImage));
        click(row(LIST, R.id.rvPlaylists, row).findViewById(R.id.imgBtnPlay));
    }

    private int picture(int button) {
        return shadowOf(((ImageView) activity.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    /** A playlist file of two enabled one-minute sounds */
    private File save(String name, int fade, boolean repeat, boolean timers) {
        // Transition, repeat and timers come from the arguments; each playlist holds Country rain
        // then Street rain, 60000 ms each.
        Playlist playlist = new Playlist();
        playlist.setName(name);
        playlist.setTracksTransition(fade);
        playlist.setLoopAll(repeat);
        playlist.setShowTimers(timers);
        for (String[] sound : new String[][]{{"Country rain", "countryrain"}, {"Street rain", "streetrain2"}}) {
            Track track = new Track();
            track.setName(sound[0]);
            track.setSoundName(sound[1]);
            track.setDuration(60000);
            playlist.getTracks().add(track);
        }
        // The playlist's media URI points at the new file, so savePlaylist writes there; the test
        // fails if saving returns false.
        File file = AppUtils.createPlaylistFile(activity, AppContextProvider.getPlaylistFolder(activity), name, "", true);
        playlist.setMediaUri(Uri.fromFile(file).toString());
        assertTrue(AppUtils.savePlaylist(playlist));
        return file;
    }

    /** Names of the tracks the service announces as playing */
    private List<String> recordPlays() {
        // The list is filled by the receiver while the device advances, so callers read it after
        // advance or idle.
        final List<String> played = new ArrayList<>();
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each "ACTION_PLAY" broadcast adds the name of the track it carries as current.
                played.add(Track.fromIntent(intent).getCurrentTrack().getName());
            }
        }, new IntentFilter("ACTION_PLAY"));
        return played;
    }

    /** Answers the time picker as its done button does: the listener the app gave it, then dismiss */
    private void setTime(int hours, int minutes) throws Exception {
        RadialTimePickerDialogFragment picker = (RadialTimePickerDialogFragment) dialog("time_picker");
        // Reads the picker's private listener field; a renamed field makes getDeclaredField throw
        // and the test fail.
        Field callback = RadialTimePickerDialogFragment.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((RadialTimePickerDialogFragment.OnTimeSetListener) callback.get(picker)).onTimeSet(picker, hours, minutes);
        picker.dismiss();
        // Lets the dismissal and any dialog the listener opened take effect before the next
        // lookup.
        device.idle();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private <T extends View> T view(String tag, int id) {
        DialogFragment dialog = dialog(tag);
        // Fails with the tag in the message when the dialog is missing or hidden, rather than with
        // a null pointer.
        assertTrue(tag + " is not shown", dialog != null && dialog.getDialog().isShowing());
        return dialog.getDialog().findViewById(id);
    }

    private View row(String tag, int recyclerId, int position) {
        RecyclerView recycler = view(tag, recyclerId);
        // 480 pixels wide and up to 4000 high, so the few rows used here get holders.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 480, recycler.getMeasuredHeight());
        // A position without a bound holder gives null here, and the test fails on itemView.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(View view) {
        // performClick would run the listener even on a disabled view, so the assert checks the
        // button is clickable in the UI.
        assertTrue(view.isEnabled());
        view.performClick();
        // Runs the work the click posted, such as showing dialogs and toasts, before the next
        // assert.
        device.idle();
    }
}
