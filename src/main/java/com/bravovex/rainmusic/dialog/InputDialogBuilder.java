/*
 * Holds the settings for a text-input dialog and hands itself to the dialog fragment that reads
 * them back through its getters. Callers create it with an activity and chain the setters, each of
 * which returns the builder, then call show() last. The activity both resolves string resources in
 * the setters and supplies the fragment manager that show() uses.
 */
package com.bravovex.rainmusic.dialog;

import android.os.Bundle;
import android.text.InputType;

import com.bravovex.rainmusic.R;
import com.bravovex.rainmusic.activities.ActivityDefault;

public class InputDialogBuilder {
    private final ActivityDefault activity;

    private String title;
    private String message;
    private String defaultValue;
    private String label;
    private String helperText;
    private int inputType;
    private int dialogId;
    private Bundle extras;
    private boolean reuseExisting;
    private boolean cancelable;
    private int maxLength;
    private double minValue;
    private double maxValue;

    /**
     * Text fields start as empty strings and extras as null, so a dialog built with no setters has
     * blank text and no extra parameters. Input defaults to plain text, maxLength to 128, both
     * numeric bounds to 0, and the id to the shared default input dialog id.
     */
    public InputDialogBuilder(ActivityDefault activity) {
        this.activity = activity;
        this.title = "";
        this.message = "";
        this.defaultValue = "";
        this.label = "";
        this.helperText = "";
        this.inputType = InputType.TYPE_CLASS_TEXT;
        this.dialogId = R.id.dialog_default_input;
        this.extras = null;
        this.reuseExisting = false;
        this.cancelable = false;
        this.maxLength = 128;
        this.minValue = 0;
        this.maxValue = 0;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The resource id is resolved through the activity at once, so the builder stores the text
     * itself and getTitle() returns that text, not the id.
     */
    public InputDialogBuilder setTitle(int stringResId) {
        this.title = activity.getString(stringResId);
        return this;
    }

    public String getMessage() {
        return message;
    }

    public int getInputType() {
        return inputType;
    }

    public int getDialogId() {
        return dialogId;
    }

    public InputDialogBuilder setDialogId(int dialogId) {
        this.dialogId = dialogId;
        return this;
    }

    public Bundle getExtras() {
        return extras;
    }

    public String getLabel() {
        return label;
    }

    public InputDialogBuilder setLabel(int stringResId) {
        this.label = activity.getString(stringResId);
        return this;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * The value is stored as given, with no check for null.
     */
    public InputDialogBuilder setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public String getHelperText() {
        return helperText;
    }

    /**
     * When reuseExisting is set, this looks up a dialog already added under the tag "DialogInput"
     * with this dialogId instead of creating one. Otherwise it opens a fresh transaction and
     * builds a new fragment from this builder, so every setter must run before show(). The cast
     * throws ClassCastException if the found fragment is of another type.
     */
    public InputDialogFragment show() {
        return (InputDialogFragment)
                (reuseExisting ?
                        SingleButtonDialog.findDialog(activity.getSupportFragmentManager(), "DialogInput", dialogId) :
                        InputDialogFragment.newInstance(this, activity.getSupportFragmentManager().beginTransaction()));
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public InputDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }
}
