/*
 * Shows a cancelable list of tracks from the fragment arguments and returns the track the user
 * picks. The static factory serializes the list under "ModTrack" and shows the fragment.
 * onCreateDialog builds the AlertDialog. When the dialog is shown, setupViews binds the list with
 * this dialog as the adapter's TrackListener. A track click or selection dismisses the dialog and
 * reports onDialogResult with the track written into the bundle. Either button dismisses it and
 * reports onDialogCancel. Every close also reports onDialogDismissed.
 */
package com.bravovex.rainmusic.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.bravovex.rainmusic.R;
import com.bravovex.rainmusic.adapter.PlaylistTrackAdapter;
import com.bravovex.rainmusic.decoration.BottomSpaceDecoration;
import com.bravovex.rainmusic.listener.TrackListener;
import com.bravovex.rainmusic.model.BundleEntity;
import com.bravovex.rainmusic.model.Track;

import java.util.List;

public class TrackDialog extends BaseDialogFragment implements
        View.OnClickListener,
        TrackListener {

    private RecyclerView trackView;

    /**
     * Returns null when show throws IllegalStateException. The tag adds the id, e.g. id 5 gives
     * "DialogTracks_5".
     */
    public static TrackDialog showTrackDialog(final String title, List<Track> data,
                                       final Bundle extras, final FragmentTransaction ft,
                                       final int dialogId) {
        final TrackDialog dialog = new TrackDialog();

        final Bundle args = new Bundle();
        args.putInt("DIALOG_ID", dialogId);
        args.putInt("LAYOUT_RES_ID", 0);
        args.putString("EXTRA_TITLE", title);
        args.putBundle("EXTRA_PARAMS", extras);
        BundleEntity.writeList(args, data, "ModTrack");
        dialog.setArguments(args);

        try {
            dialog.show(ft, "DialogTracks_" + String.valueOf(dialogId));
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            return null;
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getDialogTag() {
        return "DialogTracks";
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Throws when there are no arguments, i.e. when the static factory was bypassed.
        super.onCreateDialog(savedInstanceState);

        final Bundle bundle = getArguments();
        if (bundle == null) {
            throw new IllegalArgumentException("You must provide dialog title and message arguments!");
        }

        final AlertDialog alertDialog =
                new AlertDialog.Builder(getActivity())
                        .setIcon(createIconDrawable(getContext(), R.drawable.ic_app_dialog))
                        .setView(R.layout.fragment_dlg_tracks)
                        .setTitle(bundle.getString("EXTRA_TITLE"))
                        .create();

        // Binding waits until show, when the custom layout's views can be found.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                final AlertDialog alertDialog = (AlertDialog) dialogInterface;
                if (alertDialog != null) {
                    setupViews(alertDialog);
                }
            }
        });

        return alertDialog;
    }

    /**
     * The track list stays local; only the adapter holds it after binding. setHasFixedSize(true)
     * tells RecyclerView that adapter changes do not alter its own size. Without arguments, only
     * the buttons are wired.
     */
    protected void setupViews(AlertDialog dialog) {
        final Bundle bundle = getArguments();
        if (bundle != null) {

            List<Track> tracks = BundleEntity.readList(bundle, Track.class, "ModTrack");
            trackView = (RecyclerView) dialog.findViewById(R.id.rvTracks);
            trackView.setHasFixedSize(true);
            trackView.setLayoutManager(new LinearLayoutManager(trackView.getContext(), OrientationHelper.VERTICAL, false));
            PlaylistTrackAdapter adapter = new PlaylistTrackAdapter(tracks, false, this);
            trackView.setAdapter(adapter);
            trackView.addItemDecoration(new BottomSpaceDecoration(1));
        }

        // Both buttons are optional in the layout and share onClick, which treats them the same.
        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);

        if (btnOk != null) {
            btnOk.setOnClickListener(this);
        }

        Button btnNegative = (Button) dialog.findViewById(R.id.btnNegative);

        if (btnNegative != null) {
            btnNegative.setOnClickListener(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (getCallbacks() != null) {
                getCallbacks().onDialogDismissed(
                        getDialogId(),
                        getExtraParams());
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk:
            case R.id.btnNegative:
                dismiss();
                getCallbacks().onDialogCancel(
                        getDialogId(),
                        getExtraParams());
                break;
        }
    }

    @Override
    public void onAddTrack() {

    }

    @Override
    public void onTrackClick(Track track) {
        onTrackSelected(track);
    }

    @Override
    public void onTrackSelected(Track track) {
        dismiss();
        final Bundle extra = new Bundle();
        if (getExtraParams() != null) {
            extra.putBundle("EXTRA_PARAMS", getExtraParams());
        }
        track.writeToBundle(extra);
        getCallbacks().onDialogResult(
                getDialogId(),
                extra);
    }

    @Override
    public void onTrackRemoved(Track track) {

    }

    @Override
    public void onTrackToggled(Track track, boolean checked) {

    }

    @Override
    public void onAddOwnTrack() {

    }

    @Override
    public void onTrackDismissed(Track track, int position) {

    }
}
