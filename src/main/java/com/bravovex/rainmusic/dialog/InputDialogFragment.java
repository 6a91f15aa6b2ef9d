/*
 * Shows an input dialog with a label, one text field and OK and Cancel buttons. Settings travel
 * from the builder into the argument bundle in newInstance and are applied in the show listener,
 * which also restores any text kept by onSaveInstanceState. When a numeric range is given, a text
 * watcher re-parses the field on each change and enables OK only for values inside that range. OK
 * sends the text, or the hint when the field is empty and the return-hint flag is set, to
 * onDialogResult. Cancel calls onDialogCancel, and onDismiss also reports onDialogDismissed while
 * callbacks are attached.
 */
package com.bravovex.rainmusic.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravovex.rainmusic.R;
import com.bravovex.rainmusic.support.AppUtils;

import java.text.ParseException;

public class InputDialogFragment extends BaseDialogFragment
        implements TextWatcher, View.OnClickListener {

    private EditText inputField;
    private TextView labelView;
    private Button okButton;

    /**
     * These range bounds are read from the arguments in the show listener; when both are 0 there
     * is no range (see hasRange).
     */
    private double minValue;
    private double maxValue;

    public static InputDialogFragment newInstance(
            InputDialogBuilder dialogBuilder, FragmentTransaction ft) {
        Bundle args = new Bundle();

        args.putInt("DIALOG_ID", dialogBuilder.getDialogId());
        args.putInt("LAYOUT_RES_ID", R.layout.fragment_dlg_input);
        args.putString("EXTRA_TITLE", dialogBuilder.getTitle());
        args.putString("EXTRA_MESSAGE", dialogBuilder.getMessage());
        args.putString("EXTRA_TEXT_LABEL", dialogBuilder.getLabel());
        args.putString("EXTRA_HINT", dialogBuilder.getDefaultValue());
        args.putInt("EXTRA_EDIT_DATA_TYPE", dialogBuilder.getInputType());
        args.putBundle("EXTRA_PARAMS", dialogBuilder.getExtras());
        // EXTRA_RETURN_HINT is filled from the builder's isCancelable() and read back by
        // getInputValue.
        args.putBoolean("EXTRA_RETURN_HINT", dialogBuilder.isCancelable());
        args.putInt("EXTRA_MAX_NUMBER_OF_CHARACTERS", dialogBuilder.getMaxLength());
        args.putDouble("EXTRA_MIN_NUMBER", dialogBuilder.getMinValue());
        args.putDouble("EXTRA_MAX_NUMBER", dialogBuilder.getMaxValue());
        args.putString("EXTRA_DEFAULT_TEXT", dialogBuilder.getHelperText());

        return showDialog(new InputDialogFragment(), args, ft, dialogBuilder.getDialogId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // Asks for the soft keyboard to be shown once the dialog window gets focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the typed text so the show listener can put it back after recreation, with the
        // cursor placed at its end.
        outState.putString("EXTRA_RESULT", inputField.getText().toString());
    }

    @Override
    protected String getDialogTag() {
        return "DialogInput";
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Called only so the base class loads the extra parameter bundle; the dialog it returns is
        // discarded.
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("You must provide dialog title and message arguments!");
        }
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(BaseDialogFragment.createIconDrawable(getContext(), R.drawable.ic_app_dialog))
                .setView(R.layout.fragment_dlg_input)
                .setTitle(args.getString("EXTRA_TITLE"))
                .create();
        // The views given to setView are looked up here, once the dialog has been shown and its
        // content is in place.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog dialog = (AlertDialog) dialogInterface;
                if (dialog != null) {
                    labelView = (TextView) dialog.findViewById(R.id.tvDialogLabel);
                    inputField = (EditText) dialog.findViewById(R.id.etDialogInput);
                    int maxLength = 0;
                    Bundle args = getArguments();
                    if (args != null) {
                        String hint = args.getString("EXTRA_HINT");
                        inputField.setHint(hint);
                        maxLength = args.getInt("EXTRA_MAX_NUMBER_OF_CHARACTERS");
                        labelView.setText(args.getString("EXTRA_TEXT_LABEL"));
                        if (savedInstanceState != null) {
                            String result = savedInstanceState.getString("EXTRA_RESULT");
                            if(result == null){
                                result = "";
                            }
                            inputField.setText(result);
                            // Posted so the cursor move runs after the pending text update,
                            // leaving the cursor after the restored text.
                            inputField.post(new Runnable() {
                                public void run() {
                                    if(inputField != null) {
                                        inputField.setSelection(inputField.getText().length());
                                    }
                                }
                            });
                        } else {
                            // On a fresh start the default text is fully selected, so the first
                            // keystroke replaces it.
                            inputField.setText(args.getString("EXTRA_DEFAULT_TEXT"));
                            inputField.post(new Runnable() {
                                public void run() {
                                    if(inputField != null) {
                                        inputField.selectAll();
                                    }
                                }
                            });
                        }
                        minValue = args.getDouble("EXTRA_MIN_NUMBER");
                        maxValue = args.getDouble("EXTRA_MAX_NUMBER");
                        int defaultType = args.getInt("EXTRA_EDIT_DATA_TYPE");
                        // A value of 0 keeps the input type declared in the layout.
                        if(defaultType != 0) {
                            inputField.setInputType(defaultType);
                        }
                    }
                    // With no limit given, or no arguments, the field falls back to 128
                    // characters.
                    if(maxLength == 0){
                        maxLength = 128;
                    }
                    InputFilter[] inputFilter = new InputFilter[1];
                    inputFilter[0] = new InputFilter.LengthFilter(maxLength);
                    inputField.setFilters(inputFilter);

                    Button okBtn = (Button) dialog.findViewById(R.id.btnOk);
                    if(okBtn != null){
                        okButton = okBtn;
                        okBtn.setOnClickListener(InputDialogFragment.this);
                        // The watcher is added only when a range exists, and OK's state is set
                        // once now for the starting text.
                        if(hasRange()) {
                            updateOkEnabled();
                            inputField.addTextChangedListener(InputDialogFragment.this);
                        }
                    }
                    Button cancelBtn = (Button) dialog.findViewById(R.id.btnCancel);
                    if(cancelBtn != null) {
                        cancelBtn.setOnClickListener(InputDialogFragment.this);
                    }
                }
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // Exceptions from the host's handler are printed and swallowed, so the dismissal still
            // completes.
            if (getCallbacks() != null) {
                getCallbacks().onDialogDismissed(getDialogId(), getExtraParams());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnOk:
                hideKeyboard(inputField);
                dismiss();
                // The result carries the text under EXTRA_RESULT, plus the caller's extra
                // parameters when present, alongside the dialog id.
                Bundle result = new Bundle();
                result.putString("EXTRA_RESULT", getInputValue());
                if (getExtraParams() != null) {
                    result.putBundle("EXTRA_PARAMS", getExtraParams());
                }
                getCallbacks().onDialogResult(getDialogId(), result);
                break;
            case R.id.btnCancel:
                dismiss();
                hideKeyboard(inputField);
                // dismiss() does not go through onCancel, so the cancel is reported here;
                // onDismiss still reports the dismissal as well.
                getCallbacks().onDialogCancel(getDialogId(), getExtraParams());
                break;
        }
    }

    private void hideKeyboard(EditText editText) {
        if(editText != null) {
            editText.setInputType(InputType.TYPE_NULL); // disable soft input
            AppUtils.setKeyboardVisible(getCallbacks().getContext(), editText, false);
        }
        // The activity's focused view may also hold the keyboard, so it is hidden for that view
        // too.
        if(getActivity() != null){
            View focus = getActivity().getCurrentFocus();
            AppUtils.setKeyboardVisible(getCallbacks().getContext(), focus, false);
        }
    }

    /**
     * This and afterTextChanged are unused TextWatcher hooks; the range check runs from
     * onTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateOkEnabled();
    }

    private void updateOkEnabled(){
        if(hasRange()) {
            double inputValue = Double.NaN; // no number: out of any range
            try {
                inputValue = AppUtils.parseLocaleNumber(getInputValue());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // NaN compares false both ways, so unparsable text disables OK. With min 1 and max 10,
            // "7" enables OK, while "12" or "abc" disables it. An empty field with the return-hint
            // flag set parses the hint instead.
            okButton.setEnabled(inputValue >= minValue && inputValue <= maxValue);
        } else {
            okButton.setEnabled(true);
        }
    }

    private String getInputValue(){
        // The hint is returned only when the flag is set and the field is empty; for example, an
        // empty field with hint "5" yields "5".
        boolean returnHint = getArguments().getBoolean("EXTRA_RETURN_HINT", false);
        String value = inputField.getText().toString();
        if(returnHint && value.isEmpty()){
            value = inputField.getHint().toString();
            if(value.isEmpty()){
                value = "";
            }
        }
        return value;
    }

    private boolean hasRange() {
        // A bound counts as set when AppUtils.isWithinRange does not place it within 0.0001 of
        // zero, so a range of 0 to 0 reads as no range.
        return !AppUtils.isWithinRange(0L, minValue, 0.0001) ||
                !AppUtils.isWithinRange(0L, maxValue, 0.0001);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
