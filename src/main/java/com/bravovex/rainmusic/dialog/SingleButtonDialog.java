/*
 * Alert fragment with one button, created either from a plain title and message or from a
 * DialogBuilder, with the values carried in the argument bundle. The button's listener is attached
 * when the dialog is shown, because the custom layout's views exist only then. Pressing the button
 * dismisses the dialog and reports a result, and every dismissal also reports through the
 * callbacks of the base class.
 */
package com.bravovex.rainmusic.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.bravovex.rainmusic.R;

public class SingleButtonDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Unlike create, this puts no layout id and no extras in the arguments.
     */
    public static SingleButtonDialog createWithMessage(final String title,
                                                       final String message,
                                                       final FragmentTransaction ft,
                                                       final int dlgId) {
        Bundle args = new Bundle();
        args.putInt("DIALOG_ID", dlgId);
        args.putString("EXTRA_TITLE", title);
        args.putString("EXTRA_MESSAGE", message);

        return showDialog(new SingleButtonDialog(), args, ft, dlgId);
    }

    public static SingleButtonDialog create(final DialogBuilder builder, final FragmentTransaction ft) {
        Bundle args = new Bundle();
        args.putInt("DIALOG_ID", builder.getDialogId());
        args.putInt("LAYOUT_RES_ID", R.layout.fragment_dlg_1button);
        args.putString("EXTRA_TITLE", builder.getTitle());
        args.putString("EXTRA_MESSAGE", builder.getMessage());
        args.putBundle("EXTRA_PARAMS", builder.getExtras());

        return showDialog(new SingleButtonDialog(), args, ft, builder.getDialogId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so back presses and outside touches do not close it; the button is the
        // way out.
        setCancelable(false);
    }

    @Override
    protected String getDialogTag() {
        return "DialogAlert";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Bundle args = getArguments();
        if (args == null)
            throw new IllegalArgumentException("You must provide dialog title and message arguments!");

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(createIconDrawable(getContext(), R.drawable.ic_app_dialog))
                .setTitle(args.getString("EXTRA_TITLE"))
                .setMessage(args.getString("EXTRA_MESSAGE"))
                .setView(R.layout.fragment_dlg_1button)
                .create();

        dialog.setOnCancelListener(this);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog d = (AlertDialog)dialog;
                if (d != null) {
                    // The label is set here from the OK resource, not from the builder's
                    // button1Text.
                    Button btnOk = (Button) d.findViewById(R.id.btnPositive);
                    if (btnOk != null) {
                        btnOk.setOnClickListener(SingleButtonDialog.this);
                        btnOk.setText(R.string.btn_ok);
                    }
                }
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Exceptions from the callback are caught and printed so they do not propagate out of the
        // dismiss path.
        try {
            if (getCallbacks() != null) {
                getCallbacks().onDialogDismissed(getDialogId(), getExtraParams());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Dismisses the dialog before reporting the result.
            case R.id.btnPositive:
                dismiss();
                getCallbacks().onDialogResult(getDialogId(), getExtraParams());
                break;
        }
    }
}
