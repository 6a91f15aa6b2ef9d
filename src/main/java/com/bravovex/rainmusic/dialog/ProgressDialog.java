/*
 * Shows a modal, indeterminate progress dialog with a message, an app icon and an optional title.
 * The static factory packs the caption, message and dialog id into an argument Bundle and hands it
 * to the base class's showDialog. onCreateDialog later reads those same keys back to build a
 * MaterialDialog. When the dialog closes, onDismiss reports the dialog id and extra params to any
 * registered callbacks.
 */
package com.bravovex.rainmusic.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravovex.rainmusic.R;

public class ProgressDialog extends BaseDialogFragment {

    public static ProgressDialog showProgressDialog(final String caption, final String message,
                                                    final FragmentTransaction ft,
                                                    final int dialog_id) {
        final Bundle args = new Bundle();

        // The keys written here must match the ones onCreateDialog reads, or the message and title
        // are lost.
        args.putInt("DIALOG_ID", dialog_id);
        // A null or empty caption stores no title key, so the built dialog has no title bar text.
        if (!TextUtils.isEmpty(caption)) {
            args.putString("EXTRA_TITLE", caption);
        }

        args.putString("EXTRA_MESSAGE", message);

        return showDialog(new ProgressDialog(), args, ft, dialog_id);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses and outside touches cannot close it, so only code can dismiss it.
        setCancelable(false);
    }

    @Override
    protected String getDialogTag() {
        return "DialogProgress";
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final Bundle bundle = getArguments();
        // Arguments are absent only when the fragment was created without the static factory.
        if (bundle == null) {
            throw new IllegalArgumentException("You must provide dialog title and message arguments!");
        }

        final MaterialDialog.Builder builder =
                new MaterialDialog.Builder(getContext())
                        .content(bundle.getString("EXTRA_MESSAGE"))
                        .icon(createIconDrawable(getContext(), R.drawable.ic_app_dialog))
                        .progress(true, 0);

        if (bundle.containsKey("EXTRA_TITLE")) {
            builder.title(bundle.getString("EXTRA_TITLE"));
        }

        return builder.build();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any exception from the callback is printed and swallowed, so a failing listener cannot
        // break dismissal.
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
}
