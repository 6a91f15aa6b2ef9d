/*
 * Asks a question with Yes, No and Cancel buttons and reports the answer to the base callbacks.
 * The static factory copies the id, title, message and extras from a DialogBuilder into arguments
 * and passes them to the base showDialog. onCreateDialog sets the title, message and a
 * three-button custom layout. When the dialog is shown, it wires and relabels those buttons. Yes
 * reports onDialogResult, No reports onDialogCancel, and Cancel only closes. Every close also
 * reports onDialogDismissed.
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

public class YesNoCancelDialog extends BaseDialogFragment implements
        View.OnClickListener {

    /**
     * Unlike the yes/no variant, no LAYOUT_RES_ID is stored; the layout is given only in
     * onCreateDialog. The result is whatever showDialog returns.
     */
    public static YesNoCancelDialog showYesNoCancelDialog(final DialogBuilder builder, final FragmentTransaction ft) {
        final Bundle args = new Bundle();
        args.putInt("DIALOG_ID", builder.getDialogId());
        args.putString("EXTRA_TITLE", builder.getTitle());
        args.putString("EXTRA_MESSAGE", builder.getMessage());
        args.putBundle("EXTRA_PARAMS", builder.getExtras());

        return showDialog(new YesNoCancelDialog(), args, ft, builder.getDialogId());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    protected String getDialogTag() {
        return "DialogYesNoCancel";
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final Bundle bundle = getArguments();
        // Without arguments there is no title or message, so a fragment created without the
        // factory fails here.
        if (bundle == null) {
            throw new IllegalArgumentException("You must provide dialog title and message arguments!");
        }

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity())
                        .setIcon(createIconDrawable(getContext(), R.drawable.ic_app_dialog))
                        .setTitle(bundle.getString("EXTRA_TITLE"))
                        .setView(R.layout.fragment_dlg_3buttons)
                        .setMessage(bundle.getString("EXTRA_MESSAGE"));

        final AlertDialog alertDialog = builder.create();

        // The buttons live in the custom layout, so they can be found only once the dialog is
        // shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                final AlertDialog alertDialog = (AlertDialog) dialogInterface;
                if (alertDialog != null) {
                    // Labels are set in code, so the Yes/No/Cancel text applies whatever the
                    // layout defines. Each button is optional and skipped if missing.
                    final Button btnOk = (Button) alertDialog.findViewById(R.id.btnPositive);
                    if (btnOk != null) {
                        btnOk.setOnClickListener(YesNoCancelDialog.this);
                        btnOk.setText(R.string.btn_yes);
                    }

                    final Button btnNo = (Button) alertDialog.findViewById(R.id.btnNegative);
                    if (btnNo != null) {
                        btnNo.setOnClickListener(YesNoCancelDialog.this);
                        btnNo.setText(R.string.btn_no);
                    }

                    final Button btnCancel = (Button) alertDialog.findViewById(R.id.btnNeutral);
                    if (btnCancel != null) {
                        btnCancel.setOnClickListener(YesNoCancelDialog.this);
                        btnCancel.setText(R.string.btn_cancel);
                    }
                }
            }
        });

        return alertDialog;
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
            case R.id.btnPositive:
                dismiss();
                getCallbacks().onDialogResult(
                        getDialogId(),
                        getExtraParams());
                break;

            case R.id.btnNegative:
                dismiss();
                getCallbacks().onDialogCancel(
                        getDialogId(),
                        getExtraParams());
                break;

            case R.id.btnNeutral:
                dismiss();
                break;
        }
    }
}
