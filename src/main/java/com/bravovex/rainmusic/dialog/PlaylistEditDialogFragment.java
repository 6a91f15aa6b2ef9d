/*
 * Lets the user edit a playlist in a dialog: its tracks in a reorderable list, plus switches for
 * fade transition, repeat-all and showing timers. The playlist travels in the fragment's argument
 * bundle; setupViews rebuilds it from there each time the dialog is shown, and onSaveInstanceState
 * writes the edited copy back so changes survive recreation. Track events from the adapter change
 * that copy in place. Adding tracks or editing a track's duration dismisses the dialog and hands
 * the playlist to the host activity as a PlaylistListener. The positive button returns the edited
 * playlist through onDialogResult, and the negative one reports onDialogCancel.
 */
package com.bravovex.rainmusic.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.bravovex.rainmusic.R;
import com.bravovex.rainmusic.adapter.PlaylistTrackAdapter;
import com.bravovex.rainmusic.decoration.BottomSpaceDecoration;
import com.bravovex.rainmusic.listener.PlaylistListener;
import com.bravovex.rainmusic.listener.TrackListener;
import com.bravovex.rainmusic.model.Playlist;
import com.bravovex.rainmusic.model.Track;
import com.bravovex.rainmusic.support.AppUtils;
import com.bravovex.rainmusic.support.TrackReorderCallback;

import java.util.List;

public class PlaylistEditDialogFragment extends BaseDialogFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        TrackListener {

    private RecyclerView trackList;
    private Playlist playlist;

    private SwitchCompat fadeSwitch;
    private SwitchCompat repeatSwitch;
    private SwitchCompat timersSwitch;

    public static PlaylistEditDialogFragment newInstance(String title,
                                                         Playlist playlistOrigin,
                                                         Bundle params,
                                                         FragmentTransaction ft,
                                                         int dialogId) {

        final PlaylistEditDialogFragment fragment = new PlaylistEditDialogFragment();
        Bundle args = new Bundle();
        args.putInt("DIALOG_ID", dialogId);
        // Set to 0 so the base onCreateView inflates nothing; all content comes from the
        // AlertDialog built in onCreateDialog.
        args.putInt("LAYOUT_RES_ID", 0);
        args.putString("EXTRA_TITLE", title);
        args.putBundle("EXTRA_PARAMS", params);
        // The playlist's fields go straight into the argument bundle, alongside the keys above.
        playlistOrigin.writeToBundle(args);
        fragment.setArguments(args);
        // Same handling as BaseDialogFragment.showDialog: an IllegalStateException from show
        // yields null.
        try {
            fragment.show(ft, buildTag(fragment.getDialogTag(), dialogId));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the edits so far, read back by setupViews when the dialog is recreated
        if (playlist != null) {
            playlist.writeToBundle(getArguments());
        }
    }

    @Override
    protected String getDialogTag() {
        return "DialogPlaylistEdit";
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Called only so the base class loads the extra parameter bundle; its dialog is discarded.
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("You must provide dialog title and message arguments!");
        }
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(BaseDialogFragment.createIconDrawable(getContext(), R.drawable.ic_app_dialog))
                .setView(R.layout.fragment_dlg_edit_playlist)
                .setTitle(args.getString("EXTRA_TITLE"))
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog dialog = (AlertDialog) dialogInterface;
                if (dialog != null) {
                    setupViews(dialog);
                }
            }
        });

        return dialog;
    }

    /**
     * Each call builds a fresh Playlist from the arguments, and the adapter, switches and buttons
     * all work on that one object.
     */
    protected void setupViews(AlertDialog dialog) {
        Bundle args = getArguments();
        if (args != null) {
            playlist = Playlist.readFromBundle(args);
            trackList = (RecyclerView) dialog.findViewById(R.id.rvTracks);
            trackList.setHasFixedSize(false);
            LinearLayoutManager layoutManager = new LinearLayoutManager(trackList.getContext(),
                    LinearLayoutManager.VERTICAL, false);
            trackList.setLayoutManager(layoutManager);

            // The adapter gets the playlist's own track list, and this fragment receives its track
            // events.
            PlaylistTrackAdapter adapter = new PlaylistTrackAdapter(playlist.getTracks(),
                    true, this);
            trackList.setAdapter(adapter);

            BottomSpaceDecoration spaceDecoration = new BottomSpaceDecoration(1);
            trackList.addItemDecoration(spaceDecoration);

            // setup switches
            fadeSwitch = (SwitchCompat) dialog.findViewById(R.id.swTrackFadeTransition);
            // Each switch gets its state before its listener is attached, so the initial
            // setChecked does not call onCheckedChanged and rewrite the playlist.
            fadeSwitch.setVisibility(View.INVISIBLE);
            // Fade shows as on only when the transition value is 1; onCheckedChanged writes back 1
            // or 0.
            fadeSwitch.setChecked(playlist.getTracksTransition() == 1);
            fadeSwitch.setOnCheckedChangeListener(this);
            fadeSwitch.setVisibility(View.VISIBLE);

            repeatSwitch = (SwitchCompat) dialog.findViewById(R.id.swRepeatPlaylist);
            repeatSwitch.setVisibility(View.INVISIBLE);
            repeatSwitch.setChecked(playlist.isLoopAll());
            repeatSwitch.setOnCheckedChangeListener(this);
            repeatSwitch.setVisibility(View.VISIBLE);

            timersSwitch = (SwitchCompat) dialog.findViewById(R.id.swShowTimers);
            timersSwitch.setVisibility(View.INVISIBLE);
            timersSwitch.setChecked(playlist.isShowTimers());
            timersSwitch.setOnCheckedChangeListener(this);
            timersSwitch.setVisibility(View.VISIBLE);

            // Drag reordering goes through TrackReorderCallback on the same adapter.
            TrackReorderCallback itemTouchCallback = new TrackReorderCallback(adapter);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
            itemTouchHelper.attachToRecyclerView(trackList);
        }

        Button posBtn = (Button) dialog.findViewById(R.id.btnPositive);
        if (posBtn != null) {
            // Saving is allowed only when the playlist holds at least one track at the moment the
            // dialog is shown.
            posBtn.setEnabled(playlist.getTracks() != null && playlist.getTracks().size() > 0);
            posBtn.setOnClickListener(this);
        }

        Button negBtn = (Button) dialog.findViewById(R.id.btnNegative);
        if (negBtn != null) {
            negBtn.setOnClickListener(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (getCallbacks() != null) {
                getCallbacks().onDialogDismissed(getDialogId(), getExtraParams());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPositive:
                dismiss();
                // The result holds the extra parameters, if any, plus the playlist fields written
                // by writeToBundle.
                Bundle bundle = new Bundle();
                if (getExtraParams() != null) {
                    bundle.putBundle("EXTRA_PARAMS", getExtraParams());
                }
                playlist.writeToBundle(bundle);
                getCallbacks().onDialogResult(getDialogId(), bundle);
                break;
            case R.id.btnNegative:
                dismiss();
                // dismiss() bypasses onCancel, so the cancel is reported here.
                getCallbacks().onDialogCancel(getDialogId(), getExtraParams());
                break;
        }
    }

    @Override
    public void onAddTrack() {
        // The host is cast to PlaylistListener; the dialog closes before the playlist, with its
        // edits so far, is handed over.
        PlaylistListener playlistListener = (PlaylistListener) getHostActivity();
        if (playlistListener != null) {
            dismiss();
            playlistListener.onAddTrack(playlist);
        }
    }

    @Override
    public void onTrackClick(Track track) {
        // A row click flips the track's enabled flag and pushes the list back to the adapter so
        // the row redraws.
        track.setEnabled(!track.isEnabled());
        refreshTracks();
    }

    @Override
    public void onTrackToggled(Track track, boolean checked) {
        // The toggle already shows the new state, so only the model changes and no refresh is
        // done.
        if(checked){
            track.setEnabled(true);
        } else {
            track.setEnabled(false);
        }
    }

    @Override
    public void onTrackDismissed(final Track track, final int position) {
        // Undo puts the same Track object back at its former position through the adapter; any
        // exception there is printed and ignored.
        AppUtils.showSnackbar(trackList,
                getString(R.string.snackbar_track_dismissed),
                getString(R.string.snackbar_action_undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ((PlaylistTrackAdapter)trackList.getAdapter()).insertItem(track, position);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onTrackRemoved(Track track) {
        List<Track> allTracks = playlist.getTracks();
        // this very track: the same sound may stand twice in the playlist
        int index = -1;
        // Compares by reference and keeps the last match; with no match nothing changes. For
        // example, in [A, B, A2], where A2 equals A but is a different object, removing A2 removes
        // index 2 only.
        for (int i = 0; i < allTracks.size(); i++) {
            if (allTracks.get(i) == track) {
                index = i;
            }
        }
        if(index != -1) {
            allTracks.remove(index);
            refreshTracks();
        }
    }

    /**
     * Hands the playlist's list back to the adapter so the list redraws from the model.
     */
    private void refreshTracks(){
        ((PlaylistTrackAdapter) trackList.getAdapter()).setTracks(playlist.getTracks());
    }

    @Override
    public void onTrackSelected(Track track) {
        PlaylistListener playlistListener = (PlaylistListener) getHostActivity();
        if (playlistListener != null) {
            dismiss();
            playlistListener.onEditTrackDuration(playlist, track);
        }
    }

    @Override
    public void onAddOwnTrack() {
        PlaylistListener playlistListener = (PlaylistListener) getHostActivity();
        if (playlistListener != null) {
            dismiss();
            playlistListener.onAddOwnTrack(playlist);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes stay in the local playlist until the positive button returns it.
        switch (buttonView.getId()){
            case R.id.swTrackFadeTransition:
                playlist.setTracksTransition(isChecked ? 1 : 0);
                break;
            case R.id.swRepeatPlaylist:
                playlist.setLoopAll(isChecked);
                break;
            case R.id.swShowTimers:
                playlist.setShowTimers(isChecked);
                break;
        }
    }
}
