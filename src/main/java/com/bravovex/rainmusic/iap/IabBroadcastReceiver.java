/*
 * Forwards a broadcast carrying the store's purchases-updated action to the one listener fixed at
 * construction; any other action, or a null listener, is ignored.
 */
package com.bravovex.rainmusic.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when the store says the purchases changed
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    public interface IabBroadcastListener {
        void onInventoryChanged();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The exact action is checked, so even if this receiver is registered under a wider filter
        // the listener fires only for purchase updates.
        if (listener != null && ACTION.equals(intent.getAction())) {
            listener.onInventoryChanged();
        }
    }
}
