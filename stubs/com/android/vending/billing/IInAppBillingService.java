// Stand-in for the unavailable Play Store in-app billing service (its AIDL interface is not served).
// Holds just the calls the app's IabHelper makes; answered by StandInStore. There is no remote transport:
// Stub.asInterface answers the binder itself when it is a service, else null.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

    /**
     * @return 0 when billing of this type is supported, else the store's response code
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * @return Bundle with RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST,
     * INAPP_DATA_SIGNATURE_LIST (and INAPP_CONTINUATION_TOKEN when more follow)
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * @return Bundle with RESPONSE_CODE and, when it is 0, the BUY_INTENT PendingIntent
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        public static IInAppBillingService asInterface(IBinder binder) {
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }
    }
}
