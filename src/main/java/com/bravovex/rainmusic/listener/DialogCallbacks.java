/*
 * Callbacks for dialog events, each carrying the dialog's id and a parameter bundle, plus a
 * Context accessor.
 */
package com.bravovex.rainmusic.listener;

import android.content.Context;
import android.os.Bundle;

public interface DialogCallbacks {

    void onDialogResult(int dialogId, Bundle params);

    void onDialogCancel(int dialogId, Bundle params);

    void onDialogDismissed(int dialogId, Bundle params);

    void onNeutralClick(int dialogId, Bundle params);

    Context getContext();
}
