/*
 * Collects the title, message, button labels, an id and extras for an alert; show() then hands the
 * builder to the factory of the dialog class chosen by the type. Setters return the builder so
 * calls chain, and string setters resolve resource ids through the activity. setType writes
 * default button labels, so it must come before any setButtonNText call or it overwrites them. The
 * dialog factories read the builder back through its getters.
 */
package com.bravovex.rainmusic.dialog;

import android.content.Context;
import android.os.Bundle;

import com.bravovex.rainmusic.R;
import com.bravovex.rainmusic.activities.ActivityDefault;

public class DialogBuilder {

    public static final int TYPE_SINGLE_BUTTON = 0;
    public static final int TYPE_TWO_BUTTONS = 1;
    public static final int TYPE_THREE_BUTTONS = 2;
    public static final int TYPE_TWO_CUSTOM_BUTTONS = 3;
    public static final int TYPE_THREE_CUSTOM_BUTTONS = 4;

    /**
     * Resolves strings, supplies the fragment manager and is returned as the context.
     */
    private final ActivityDefault activity;

    private String title;
    private String message;
    private String button1Text;
    private String button2Text;
    private String button3Text;
    /**
     * Defaults to R.id.dialog_default_alert and is passed to the dialog so callbacks can tell
     * dialogs apart.
     */
    private int dialogId;
    private int type;
    private Bundle extras;
    /**
     * Set to false in the constructor, and no setter changes it, so show() creates a new dialog.
     */
    private boolean reuseExisting;

    public DialogBuilder(ActivityDefault activity) {
        this.activity = activity;
        this.title = "";
        this.message = "";
        this.dialogId = R.id.dialog_default_alert;
        this.extras = null;
        this.reuseExisting = false;

        // Sets button1Text to the OK label; button2Text and button3Text stay null until another
        // type is set.
        this.setType(TYPE_SINGLE_BUTTON);
    }

    public String getTitle() {
        return title;
    }

    public DialogBuilder setTitle(int stringResId) {
        this.title = activity.getString(stringResId);
        return this;
    }

    public String getMessage() {
        return message;
    }

    public DialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public DialogBuilder setMessage(int stringResId) {
        this.message = activity.getString(stringResId);
        return this;
    }

    public int getDialogId() {
        return dialogId;
    }

    public DialogBuilder setDialogId(int dialogId) {
        this.dialogId = dialogId;
        return this;
    }

    public Bundle getExtras() {
        return extras;
    }

    public DialogBuilder setExtras(Bundle extras) {
        this.extras = extras;
        return this;
    }

    /**
     * Returns the created or found dialog, or null if type matches no constant. With
     * reuseExisting, it looks up an existing dialog by the "DialogAlert" tag and dialog id instead
     * of creating one.
     */
    public BaseDialogFragment show() {
        BaseDialogFragment dlg = null;

        switch (type) {
            case TYPE_SINGLE_BUTTON:
                dlg = reuseExisting ?
                        (SingleButtonDialog) SingleButtonDialog.findDialog(activity.getSupportFragmentManager(), "DialogAlert", dialogId) :
                        SingleButtonDialog.create(this, activity.getSupportFragmentManager().beginTransaction());
                break;
            case TYPE_TWO_BUTTONS:
                dlg = reuseExisting ?
                        (YesNoDialog) YesNoDialog.findDialog(activity.getSupportFragmentManager(), "DialogAlert", dialogId) :
                        YesNoDialog.showYesNoDialog(this, activity.getSupportFragmentManager().beginTransaction());
                break;
            case TYPE_THREE_BUTTONS:
                dlg = reuseExisting ?
                        (YesNoCancelDialog) YesNoCancelDialog.findDialog(activity.getSupportFragmentManager(), "DialogAlert", dialogId) :
                        YesNoCancelDialog.showYesNoCancelDialog(this, activity.getSupportFragmentManager().beginTransaction());
                break;
            case TYPE_TWO_CUSTOM_BUTTONS:
                dlg = reuseExisting ?
                        (TwoButtonDialog) TwoButtonDialog.findDialog(activity.getSupportFragmentManager(), "DialogAlert", dialogId) :
                        TwoButtonDialog.create(this, activity.getSupportFragmentManager().beginTransaction());
                break;
            case TYPE_THREE_CUSTOM_BUTTONS:
                dlg = reuseExisting ?
                        (ThreeButtonDialog) ThreeButtonDialog.findDialog(activity.getSupportFragmentManager(), "DialogAlert", dialogId) :
                        ThreeButtonDialog.create(this, activity.getSupportFragmentManager().beginTransaction());
                break;
        }

        return dlg;
    }

    /**
     * Example: setType(TYPE_THREE_BUTTONS) gives Yes, No and Cancel, but a later
     * setType(TYPE_SINGLE_BUTTON) resets only button1Text and leaves No and Cancel in the other
     * two. The custom types clear all three to empty strings, which ThreeButtonDialog replaces
     * with default labels.
     */
    public DialogBuilder setType(int type) {
        this.type = type;

        switch (this.type) {
            case TYPE_SINGLE_BUTTON:
                button1Text = activity.getString(R.string.btn_ok);
                break;
            case TYPE_TWO_BUTTONS:
                button1Text = activity.getString(R.string.btn_yes);
                button2Text = activity.getString(R.string.btn_no);
                break;
            case TYPE_THREE_BUTTONS:
                button1Text = activity.getString(R.string.btn_yes);
                button2Text = activity.getString(R.string.btn_no);
                button3Text = activity.getString(R.string.btn_cancel);
                break;
            case TYPE_TWO_CUSTOM_BUTTONS:
            case TYPE_THREE_CUSTOM_BUTTONS:
                button1Text = "";
                button2Text = "";
                button3Text = "";
                break;
        }

        return this;
    }

    public String getButton1Text() {
        return button1Text;
    }

    /**
     * Must be called after setType, which would overwrite it.
     */
    public DialogBuilder setButton1Text(int strResId) {
        button1Text = activity.getString(strResId);
        return this;
    }

    public String getButton2Text() {
        return button2Text;
    }

    public DialogBuilder setButton2Text(int strResId) {
        button2Text = activity.getString(strResId);
        return this;
    }

    /**
     * There is no setter, so the value always comes from setType.
     */
    public String getButton3Text() {
        return button3Text;
    }

    public Context getContext() {
        return activity;
    }
}
