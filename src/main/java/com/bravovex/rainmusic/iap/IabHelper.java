/*
 * Talks to the store's in-app billing service in three steps: startSetup binds the service and
 * checks in-app support, then queryInventoryAsync reads owned purchases on a background task and
 * launchPurchaseFlow starts the store's buy activity. The bound service, the running operation's
 * name and the pending purchase listener are shared fields, and startAsync/endAsync let only one
 * of the two asynchronous operations run at a time. A purchase stays open until the hosting
 * activity passes its result to handleActivityResult, which parses it into a Purchase. Failures
 * from the store, the binder or parsing all become IabResult codes, negative for the helper's own.
 */
package com.bravovex.rainmusic.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.bravovex.rainmusic.support.Logger;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing client: binds the store's billing service (API 3, in-app items), reads the owned
 * purchases and runs the purchase flow. Listeners are called on the main thread.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    /**
     * Store response codes the helper tests for by name; any other store code is passed through
     * unchanged in the IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // The helper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Indexed by the store's response code, so entry n must stay the name of code n for describe
     * to work.
     */
    private static final String[] RESPONSE_NAMES = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
            "Item not owned"};

    /**
     * Passed to every service call; the support check asks for this version with in-app items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";
    /**
     * Keys of the store's bundles and intents, read by getResponseCode, launchPurchaseFlow,
     * handleActivityResult and InventoryTask.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface SetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Thrown when an asynchronous operation is asked for while another one runs
     */
    public static class IabAsyncException extends Exception {
        public IabAsyncException(String message) {
            super(message);
        }
    }

    /**
     * Holds the application context, so binding and unbinding use it rather than whatever context
     * the caller passed in.
     */
    private final Context context;
    private final String base64PublicKey;
    private boolean debugLogging;
    /**
     * Non-null from the start of setup until a failed setup clears it; startSetup uses it to
     * refuse a second call.
     */
    private ServiceConnection serviceConnection;
    /**
     * Null until the service connects, and reset to null by a failed support check or a
     * disconnect; each operation reads it when it starts.
     */
    private IInAppBillingService service;
    /**
     * Name of the running asynchronous operation, or null; set by startAsync and cleared by
     * endAsync.
     */
    private String asyncOperation;
    /**
     * Set only after a buy intent has been started; a non-null purchaseListener means a purchase
     * is waiting for handleActivityResult.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Bind the store's billing service and check that in-app billing is supported
     */
    public void startSetup(final SetupFinishedListener listener) {
        // Also throws after a successful setup; only a failed setup clears the connection, which
        // allows another try.
        if (serviceConnection != null) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface may give null, which is reported as billing unavailable without
                // calling the service.
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    Logger.error(TAG, "Checking billing support failed", e);
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    String message = service == null ? "Billing service unavailable on device."
                            : "Error checking for billing v3 support (response: " + describe(response) + ")";
                    // Unbinding and clearing both fields before calling the listener lets the
                    // listener call startSetup again.
                    service = null;
                    context.unbindService(this);
                    serviceConnection = null;
                    listener.onIabSetupFinished(new IabResult(response, message));
                    return;
                }
                logDebug("In-app billing version 3 supported.");
                // On success the service stays bound and the field stays set for the later
                // operations.
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // The connection field is kept, so startSetup still refuses a second call; later
                // operations see a null service and report billing unavailable.
                service = null;
            }
        };
        // Naming the package binds only the store's own billing service.
        Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        boolean bound;
        try {
            // bindService returns false when nothing handles the intent; a refused bind
            // (SecurityException) is treated the same way.
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Logger.error(TAG, "Binding the billing service refused", e);
            bound = false;
        }
        // In this case the listener is called synchronously, before startSetup returns; otherwise
        // it is called from onServiceConnected.
        if (!bound) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Read the owned in-app purchases in the background; the listener is called on the main thread
     */
    public void queryInventoryAsync(QueryInventoryListener listener) throws IabAsyncException {
        // startAsync throws before any task exists when another operation runs; the service is
        // captured now, so the task keeps this reference even if it is later cleared.
        startAsync("refresh inventory");
        new InventoryTask(service, listener).execute();
    }

    /**
     * Ask the store for the buy intent of the SKU and start it; the result reaches
     * {@link #handleActivityResult(int, int, Intent)} with the request code
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String payload) throws IabAsyncException {
        // Every failure path below reaches endAsync; only a started buy intent leaves the
        // operation open until handleActivityResult.
        startAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            if (service == null) {
                failure = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
            } else {
                logDebug("Constructing buy intent for " + sku);
                Bundle buyBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                        ITEM_TYPE_INAPP, payload);
                int response = getResponseCode(buyBundle);
                // The intent is read only for an OK response; an OK bundle without BUY_INTENT
                // becomes IABHELPER_BAD_RESPONSE.
                PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK
                        ? (PendingIntent) buyBundle.getParcelable(BUY_INTENT) : null;
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    failure = new IabResult(response, "Unable to buy item (response: " + describe(response) + ")");
                } else if (pendingIntent == null) {
                    failure = new IabResult(IABHELPER_BAD_RESPONSE, "Unable to buy item: the store gave no buy intent");
                } else {
                    // Stored before starting the sender; if sending throws, both are cleared again
                    // below.
                    purchaseRequestCode = requestCode;
                    purchaseListener = listener;
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                    // Returns with the async operation still open and the listener kept for
                    // handleActivityResult.
                    return;
                }
            }
        } catch (IntentSender.SendIntentException e) {
            Logger.error(TAG, "Sending the buy intent failed", e);
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            Logger.error(TAG, "Asking for the buy intent failed", e);
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // The operation is ended before the listener runs, so the listener can start another
        // operation; failures reach it synchronously.
        purchaseListener = null;
        endAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Handle the result of the purchase flow's activity
     *
     * @return true when the request code is the purchase flow's one (its listener was called)
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for any other request code, leaving a pending purchase untouched, and also
        // when no purchase is pending even if the code matches.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        // Cleared before the callback, so a repeated result is ignored and the listener can launch
        // a new purchase.
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        endAsync();

        IabResult result;
        Purchase purchase = null;
        // Null data counts as response OK but has no purchase data, so RESULT_OK with null data
        // ends as IABHELPER_BAD_RESPONSE.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
        String purchaseData = data == null ? null : data.getStringExtra(PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(DATA_SIGNATURE);
        // Checked in order: cancel first whatever the data says, then any other non-OK result code
        // (e.g. 2 gives -1006 with "2" in the message), then the store's code, then missing data.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response: " + resultCode);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item (response: " + describe(response) + ")");
        } else if (purchaseData == null || signature == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "The store returned no purchase data or signature.");
        } else {
            try {
                // Parsing only; the signature is checked only when Purchase.verifySignature is
                // called.
                purchase = new Purchase(purchaseData, signature, base64PublicKey);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                Logger.error(TAG, "Bad purchase data: " + purchaseData, e);
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * The store's answer: "code:name" for its codes, the helper's own codes as they are
     */
    static String describe(int response) {
        // describe(4) gives "4:Item unavailable"; describe(9), past the table, and describe(-1005)
        // give "9:Helper error" and "-1005:Helper error".
        return response >= 0 && response < RESPONSE_NAMES.length
                ? response + ":" + RESPONSE_NAMES[response] : response + ":Helper error";
    }

    // A missing RESPONSE_CODE means OK (the store's convention)
    private static int getResponseCode(Bundle bundle) {
        // A null bundle or a missing key both mean OK.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Any Number type is accepted (Integer or Long); a value of another type, such as a
        // String, gives IABHELPER_BAD_RESPONSE.
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    private void startAsync(String operation) throws IabAsyncException {
        // One operation at a time: an inventory query and a purchase flow exclude each other, and
        // a second call throws instead of queuing.
        if (asyncOperation != null) {
            throw new IabAsyncException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void endAsync() {
        // Does not check that an operation is running; calling it with none just logs a null name.
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = null;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Logger.debug(TAG, message);
        }
    }

    /**
     * Reads the owned purchases (following continuation tokens) off the main thread
     */
    private class InventoryTask extends AsyncTask<Void, Void, IabResult> {

        private final IInAppBillingService store;
        private final QueryInventoryListener listener;
        /**
         * Filled across all pages; as an AsyncTask the task runs once, so each query needs a new
         * task.
         */
        private final Inventory inventory = new Inventory();

        InventoryTask(IInAppBillingService store, QueryInventoryListener listener) {
            this.store = store;
            this.listener = listener;
        }

        @Override
        protected IabResult doInBackground(Void... params) {
            // Uses the service captured at queryInventoryAsync, not the current field.
            if (store == null) {
                return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
            }
            // A null token asks for the first page; each later page uses the token the previous
            // one returned.
            String token = null;
            try {
                do {
                    Bundle owned = store.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, token);
                    int response = getResponseCode(owned);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        return new IabResult(response, "Error refreshing inventory (response: "
                                + describe(response) + ")");
                    }
                    ArrayList<String> data = owned.getStringArrayList(DATA_LIST);
                    ArrayList<String> signatures = owned.getStringArrayList(SIGNATURE_LIST);
                    // ITEM_LIST is only checked for presence; the data and signature lists must be
                    // the same size because entries are paired by index.
                    if (!owned.containsKey(ITEM_LIST) || data == null || signatures == null
                            || data.size() != signatures.size()) {
                        return new IabResult(IABHELPER_BAD_RESPONSE,
                                "Bundle returned from getPurchases() doesn't contain required fields.");
                    }
                    for (int i = 0; i < data.size(); i++) {
                        // Inventory keys by SKU, so a later entry for the same SKU replaces an
                        // earlier one.
                        inventory.addPurchase(new Purchase(data.get(i), signatures.get(i), base64PublicKey));
                    }
                    // The loop ends when the token is missing or empty; with no continuation token
                    // a single page is read.
                    token = owned.getString(CONTINUATION_TOKEN);
                } while (!TextUtils.isEmpty(token));
            } catch (RemoteException e) {
                Logger.error(TAG, "Querying the purchases failed", e);
                return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                Logger.error(TAG, "Bad purchase data", e);
                return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        }

        @Override
        protected void onPostExecute(IabResult result) {
            // Runs on the main thread; the operation is ended before the listener runs, so the
            // listener may start the next operation.
            endAsync();
            logDebug("Inventory query finished: " + result);
            // The listener gets the inventory only on success, null otherwise.
            listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
        }
    }
}
