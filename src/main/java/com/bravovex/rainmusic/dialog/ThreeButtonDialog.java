/*
 * Alert fragment with three buttons whose labels come from a DialogBuilder, falling back to Yes,
 * No and Cancel when a label is empty. create copies the builder's values into the argument
 * bundle, and onCreateDialog builds the alert from them. The show listener then labels the buttons
 * and attaches this fragment as their click listener. Each click dismisses the dialog and calls a
 * different callback, and each dismissal also reports onDialogDismissed.
 */
package com.bravovex.rainmusic.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.bravovex.rainmusic.R;

public class ThreeButtonDialog extends BaseDialogFragment implements View.OnClickListener {
    public static ThreeButtonDialog create(final DialogBuilder builder, final FragmentTransaction ft) {
        Bundle args = new Bundle();
        args.putInt("DIALOG_ID", builder.getDialogId());
        args.putInt("LAYOUT_RES_ID", R.layout.fragment_dlg_3buttons);
        args.putString("EXTRA_TITLE", builder.getTitle());
        args.putString("EXTRA_MESSAGE", builder.getMessage());
        // TextUtils.isEmpty treats both null and "" as empty. Example: a TYPE_THREE_CUSTOM_BUTTONS
        // builder with only setButton1Text called yields that label, then No and Cancel.
        if (TextUtils.isEmpty(builder.getButton1Text()))
            args.putString("EXTRA_BUTTON1_TEXT", builder.getContext().getString(R.string.btn_yes));
        else
            args.putString("EXTRA_BUTTON1_TEXT", builder.getButton1Text());
        if (TextUtils.isEmpty(builder.getButton2Text()))
            args.putString("EXTRA_BUTTON2_TEXT", builder.getContext().getString(R.string.btn_no));
        else
            args.putString("EXTRA_BUTTON2_TEXT", builder.getButton2Text());
        if (TextUtils.isEmpty(builder.getButton3Text()))
            args.putString("EXTRA_BUTTON3_TEXT", builder.getContext().getString(R.string.btn_cancel));
        else
            args.putString("EXTRA_BUTTON3_TEXT", builder.getButton3Text());
        args.putBundle("EXTRA_PARAMS", builder.getExtras());

        return showDialog(new ThreeButtonDialog(), args, ft, builder.getDialogId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelable, so a back press or outside touch closes it without a click callback, though
        // onDismiss still reports.
        setCancelable(true);
    }

    @Override
    protected String getDialogTag() {
        return "DialogYesNo";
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
                .setView(R.layout.fragment_dlg_3buttons)
                .create();

        // The button views belong to the custom layout and exist only once the dialog is shown.
        // Each is checked for null, so a layout lacking one still works.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog d = (AlertDialog)dialog;
                if (d != null) {
                    Button btnOk = (Button) d.findViewById(R.id.btnPositive);
                    if (btnOk != null) {
                        btnOk.setOnClickListener(ThreeButtonDialog.this);
                        // Read from the arguments at show time, so the labels come back when the
                        // fragment is recreated.
                        btnOk.setText(getArguments().getString("EXTRA_BUTTON1_TEXT"));
                    }
                    Button btnCancel = (Button) d.findViewById(R.id.btnNegative);
                    if (btnCancel != null) {
                        btnCancel.setOnClickListener(ThreeButtonDialog.this);
                        btnCancel.setText(getArguments().getString("EXTRA_BUTTON2_TEXT"));
                    }
                    Button btnNeutral = (Button) d.findViewById(R.id.btnNeutral);
                    if (btnNeutral != null) {
                        btnNeutral.setOnClickListener(ThreeButtonDialog.this);
                        btnNeutral.setText(getArguments().getString("EXTRA_BUTTON3_TEXT"));
                    }
                }
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // A failing callback is caught and printed, so dismissal still completes.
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
        // The view id selects which callback runs; each one is called after dismiss with the
        // dialog id and the extra params.
        switch (view.getId()) {
            case R.id.btnPositive:
                dismiss();
                getCallbacks().onDialogResult(getDialogId(), getExtraParams());
                break;
            case R.id.btnNegative:
                dismiss();
                getCallbacks().onNeutralClick(getDialogId(), getExtraParams());
                break;
            case R.id.btnNeutral:
                dismiss();
                getCallbacks().onDialogCancel(getDialogId(), getExtraParams());
                break;
        }
    }
}
