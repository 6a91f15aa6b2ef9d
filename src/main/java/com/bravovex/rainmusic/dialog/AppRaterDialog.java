/*
 * Decides on each call whether to ask the user to rate the app, and shows that request as a
 * three-button dialog. showIfDue keeps a launch counter, the first-launch time and a do-not-show
 * flag in the "apprater" preferences. Once the thresholds are met, it builds the fragment with its
 * texts in the argument bundle and shows it through the given transaction. onCreateDialog turns
 * those arguments into an alert with a custom button row, and onClick handles all three buttons;
 * "rate" and "no" set the flag, so later calls return before counting.
 */
package com.bravovex.rainmusic.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bravovex.rainmusic.R;

public class AppRaterDialog extends AppCompatDialogFragment implements View.OnClickListener {
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_DATE_FIRST_LAUNCH = "date_firstlaunch";
    private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";

    /**
     * Returns the shown dialog, or null when it is not due, the flag is set, or showing fails.
     * Every call while the flag is unset counts as one launch, so it should run once per app
     * start.
     */
    public static AppRaterDialog showIfDue(Context context, final FragmentTransaction ft) {
        AppRaterDialog ret = null;
        final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        if (!prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            final SharedPreferences.Editor editor = prefs.edit();
            // Increment launch counter
            long launch_count = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
            editor.putLong(KEY_LAUNCH_COUNT, launch_count);
            // Get date of first launch
            Long date_firstLaunch = prefs.getLong(KEY_DATE_FIRST_LAUNCH, 0);
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong(KEY_DATE_FIRST_LAUNCH, date_firstLaunch);
            }
            // Show only after at least 4 launches and 5 days since the first launch
            if (launch_count >= 4) {
                // Five days is 432,000,000 ms. Example: with the first launch at T, the fourth
                // call at T plus 3 days is not shown, but a later call at T plus 6 days with count
                // 5 is. Since "later" stores nothing, the dialog then shows on each call until a
                // flag-setting button is pressed.
                if (System.currentTimeMillis() >= date_firstLaunch + (1000L * 60L * 60L * 24L * 5L)) {
                    final String appName = context.getString(R.string.app_name);
                    ret = new AppRaterDialog();
                    Bundle args = new Bundle();
                    args.putString("title", context.getString(R.string.app_rater_title));
                    args.putString("message", context.getString(R.string.app_rater_message, appName));
                    args.putString("btn_rate", context.getString(R.string.app_rater_btn_rate));
                    args.putString("btn_remind_later", context.getString(R.string.app_rater_btn_remind_later));
                    args.putString("btn_no", context.getString(R.string.app_rater_btn_cancel));
                    ret.setArguments(args);

                    try {
                        // show commits the transaction. An IllegalStateException, for example when
                        // the host's state has already been saved, is caught and reported to the
                        // caller as null.
                        ret.show(ft, "APP_RATER");
                    }
                    catch (IllegalStateException ex) {
                        ex.printStackTrace();
                        ret = null;
                    }
                }
            }
            // Committed whether or not the dialog was shown, so the incremented count and the
            // first-launch time persist either way.
            editor.commit();
        }

        return ret;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Only showIfDue supplies arguments, and every text shown is read from them.
        if (args == null)
            throw new IllegalArgumentException("You must provide dialog title and message arguments!");

        // Inflated with no parent, so the button row is laid out by the alert once it is set as
        // its view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_rater_buttons, null);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setView(view)
                .setIcon(R.drawable.ic_launcher)
                .create();

        // One variable is reused for all three buttons; onClick tells them apart by view id.
        Button btnNo = (Button)view.findViewById(R.id.btn_rater_later);
        btnNo.setOnClickListener(this);
        btnNo.setText(args.getString("btn_remind_later"));
        btnNo = (Button)view.findViewById(R.id.btn_rater_no);
        btnNo.setOnClickListener(this);
        btnNo.setText(args.getString("btn_no"));
        btnNo = (Button)view.findViewById(R.id.btn_rater_sure);
        btnNo.setOnClickListener(this);
        btnNo.setText(args.getString("btn_rate"));

        // Runs after the dialog's views exist. The null checks skip centering when there is no
        // negative button or it has no params, and the cast assumes a LinearLayout parent.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // center the negative button
                AlertDialog d = (AlertDialog)dialog;
                Button cancelBtn = d.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (cancelBtn != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)cancelBtn.getLayoutParams();
                    if (params != null) {
                        params.gravity = Gravity.CENTER;
                        cancelBtn.setLayoutParams(params);
                    }
                }
            }
        });

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_rater_sure:
                try {
                    Context context = v.getContext();
                    final SharedPreferences.Editor editor = context.getSharedPreferences("apprater", 0).edit();
                    // Opens the store page for this package. If nothing handles the market scheme,
                    // ActivityNotFoundException skips the flag below, so the request may appear
                    // again.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                    if (editor != null) {
                        editor.putBoolean(KEY_DONT_SHOW_AGAIN, true);
                        editor.commit();
                    }
                }
                catch (ActivityNotFoundException anfEx) {
                    anfEx.printStackTrace();
                }
                dismiss();
                break;
            case R.id.btn_rater_no:
                // Declining stores the flag, so showIfDue stops counting and showing.
                final SharedPreferences.Editor editor = v.getContext().getSharedPreferences("apprater", 0).edit();
                if (editor != null) {
                    editor.putBoolean(KEY_DONT_SHOW_AGAIN, true);
                    editor.commit();
                }
                dismiss();
                break;
            case R.id.btn_rater_later:
                // Leaves the stored state unchanged, so the next qualifying call shows the dialog
                // again.
                dismiss();
                break;
        }
    }
}
