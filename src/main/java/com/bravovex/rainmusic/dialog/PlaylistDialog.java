/*
 * Shows a cancelable list of playlists and hands the user's action on one of them to the host
 * activity. The static factory packs the dialog id, title, extra params and the serialized list
 * into the fragment arguments, then shows the fragment. onCreateDialog builds the AlertDialog from
 * those arguments. Only when the dialog is shown does setupViews read the list back and bind it to
 * the RecyclerView, with this dialog as the item listener. Play, edit, delete and add dismiss the
 * dialog and call the host as a PlaylistListener. The negative button and any dismissal report
 * through the base callbacks with the dialog id and extra params.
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
import android.widget.Button;

import com.bravovex.rainmusic.R;
import com.bravovex.rainmusic.adapter.PlaylistAdapter;
import com.bravovex.rainmusic.decoration.BottomSpaceDecoration;
import com.bravovex.rainmusic.listener.ItemListener;
import com.bravovex.rainmusic.listener.PlaylistListener;
import com.bravovex.rainmusic.model.BundleEntity;
import com.bravovex.rainmusic.model.Playlist;

import java.util.List;

public class PlaylistDialog extends BaseDialogFragment implements
        View.OnClickListener,
        ItemListener {

    private RecyclerView playlistView;

    /**
     * Set in setupViews from the arguments; edit and delete check membership against it, so it
     * stays null until the dialog has been shown.
     */
    private List<Playlist> playlists;

    /**
     * Returns null when show throws IllegalStateException, so callers must handle a null dialog.
     * The tag adds the id, e.g. id 3 gives "DialogPlaylists_3", so dialogs with different ids get
     * different tags.
     */
    public static PlaylistDialog showPlaylistDialog(final String title, List<Playlist> data,
                                                    final Bundle extras, final FragmentTransaction ft,
                                                    final int dialogId) {
        final PlaylistDialog dialog = new PlaylistDialog();

        final Bundle args = new Bundle();
        args.putInt("DIALOG_ID", dialogId);
        args.putInt("LAYOUT_RES_ID", 0);
        args.putString("EXTRA_TITLE", title);
        args.putBundle("EXTRA_PARAMS", extras);
        // Uses key "ModPlaylist", the same key setupViews reads back.
        BundleEntity.writeList(args, data, "ModPlaylist");
        dialog.setArguments(args);

        try {
            dialog.show(ft, "DialogPlaylists_" + String.valueOf(dialogId));
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            return null;
        }

        return dialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches can close the dialog, and those closes go through
        // onDismiss like the explicit ones.
        setCancelable(true);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getDialogTag() {
        return "DialogPlaylists";
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final Bundle bundle = getArguments();
        if (bundle == null) {
            throw new IllegalArgumentException("You must provide dialog title and message arguments!");
        }

        final AlertDialog alertDialog =
                new AlertDialog.Builder(getActivity())
                        .setIcon(createIconDrawable(getContext(), R.drawable.ic_app_dialog))
                        .setView(R.layout.fragment_dlg_playlists)
                        .setTitle(bundle.getString("EXTRA_TITLE"))
                        .create();

        // Views from the custom layout are looked up once the dialog is shown, because its content
        // view exists only from then on.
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
     * Reads the list from the arguments each time it runs and replaces the field and the adapter.
     * Without arguments, only the negative button is wired. Adapter events come back to the onItem
     * methods below.
     */
    protected void setupViews(AlertDialog dialog) {
        final Bundle bundle = getArguments();
        if (bundle != null) {

            playlists = BundleEntity.readList(bundle, Playlist.class, "ModPlaylist");

            playlistView = (RecyclerView) dialog.findViewById(R.id.rvPlaylists);
            playlistView.setHasFixedSize(false);
            playlistView.setLayoutManager(new LinearLayoutManager(playlistView.getContext(), OrientationHelper.VERTICAL, false));
            PlaylistAdapter adapter = new PlaylistAdapter(playlists, this);
            playlistView.setAdapter(adapter);
            playlistView.addItemDecoration(new BottomSpaceDecoration(1));
        }

        Button btnNegative = (Button) dialog.findViewById(R.id.btnNegative);

        // The layout may lack this button, so clicks are wired only when it is found.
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
            case R.id.btnNegative:
                onNegativeClicked();
                break;
        }
    }

    /**
     * Dismisses first, then reports onDialogResult, not a cancel. The bundle holds the extra
     * params nested under "EXTRA_PARAMS" and is empty when there are none.
     */
    private void onNegativeClicked() {
        dismiss();
        final Bundle extra = new Bundle();
        if (getExtraParams() != null) {
            extra.putBundle("EXTRA_PARAMS", getExtraParams());
        }
        getCallbacks().onDialogResult(
                getDialogId(),
                extra);
    }

    /**
     * A plain tap on a playlist produces no action.
     */
    @Override
    public void onItemClick(Playlist playlist) {

    }

    @Override
    public void onItemDelete(Playlist playlist) {
        // Acts only for a playlist in the list read from the arguments; indexOf uses equals, so an
        // equal copy also matches. If the host is null, nothing happens and the dialog stays open.
        // If the host does not implement PlaylistListener, the cast throws ClassCastException.
        if (playlists.indexOf(playlist) != -1) {
            PlaylistListener activity = (PlaylistListener)getHostActivity();
            if (activity != null) {
                dismiss();
                activity.onDeletePlaylist(playlist);
            }
        }
    }

    @Override
    public void onItemEdit(Playlist playlist) {
        // Same membership check and host handling as delete.
        if (playlists.indexOf(playlist) != -1) {
            PlaylistListener activity = (PlaylistListener)getHostActivity();
            if (activity != null) {
                dismiss();
                activity.onEditPlaylist(playlist);
            }
        }
    }

    @Override
    public void onAddItem() {
        PlaylistListener activity = (PlaylistListener)getHostActivity();
        if (activity != null) {
            dismiss();
            activity.onNewPlaylist();
        }
    }

    @Override
    public void onItemPlay(Playlist playlist) {
        PlaylistListener activity = (PlaylistListener)getHostActivity();
        if (activity != null) {
            dismiss();
            activity.onPlayPlaylist(playlist);
        }

    }
}
