/*
 * Base activity that receives dialog callbacks, with empty defaults for each dialog event, plus
 * helpers to show an info alert and to show or hide a progress dialog. Subclasses supply
 * getScreenName. showProgress passes R.id.dialog_default_alert, and hideProgress looks for a
 * dialog under that id and the tag "DialogProgress".
 */
package com.bravovex.rainmusic.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.bravovex.rainmusic.R;
import com.bravovex.rainmusic.dialog.BaseDialogFragment;
import com.bravovex.rainmusic.dialog.DialogBuilder;
import com.bravovex.rainmusic.dialog.ProgressDialog;
import com.bravovex.rainmusic.listener.DialogCallbacks;

public abstract class ActivityDefault extends AppCompatActivity implements DialogCallbacks {

    public abstract String getScreenName();

    /**
     * Empty defaults let a subclass override only the dialog events it handles.
     */
    @Override
    public void onDialogResult(int dialogId, Bundle params) {
    }

    @Override
    public void onDialogCancel(int dialogId, Bundle params) {
    }

    @Override
    public void onDialogDismissed(int dialogId, Bundle params) {
    }

    @Override
    public void onNeutralClick(int dialogId, Bundle params) {
    }

    @Override
    public Context getContext() {
        // The activity itself is the context handed out through the callback interface.
        return this;
    }

    /**
     * Show a message with a single OK button
     */
    public void showAlert(String message) {
        new DialogBuilder(this)
                .setTitle(R.string.dlg_title_info)
                .setMessage(message)
                .show();
    }

    public void showProgress(int titleResId, int messageResId) {
        ProgressDialog.showProgressDialog(getString(titleResId), getString(messageResId),
                getSupportFragmentManager().beginTransaction(), R.id.dialog_default_alert);
    }

    public void hideProgress() {
        DialogFragment dialog = (DialogFragment) BaseDialogFragment.findDialog(getSupportFragmentManager(),
                "DialogProgress", R.id.dialog_default_alert);
        // With no dialog found, hiding does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
