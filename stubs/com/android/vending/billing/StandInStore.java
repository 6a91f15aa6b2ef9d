// Stand-in for the unavailable Play Store billing service. It answers unpaid: in-app billing supported (0),
// the purchases it holds as owned (none at first; JSON purchase data with an empty signature, as it holds no
// Google key), every buy request refused with 4 (item unavailable) and no intent. Only setOwned, called by a
// test, marks a SKU owned. The host makes it known through Robolectric's bindService for the intent
// "com.android.vending.billing.InAppBillingService.BIND" with package "com.android.vending".
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInStore extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;

    /** Owned SKU → purchase time */
    private final Map<String, Long> owned = new LinkedHashMap<>();

    /**
     * Mark a SKU as owned (for tests only: nothing can be bought here)
     */
    public synchronized void setOwned(String sku) {
        if (!owned.containsKey(sku)) {
            owned.put(sku, System.currentTimeMillis());
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        int response = isBillingSupported(apiVersion, packageName, type);
        result.putInt("RESPONSE_CODE", response);
        if (response != OK) {
            return result;
        }
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, Long> entry : owned.entrySet()) {
            skus.add(entry.getKey());
            data.add(purchaseData(packageName, entry.getKey(), entry.getValue()));
            signatures.add("");
        }
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        return result;
    }

    private static String purchaseData(String packageName, String sku, long time) {
        try {
            return new JSONObject()
                    .put("orderId", "STANDIN." + Math.abs((sku + time).hashCode()))
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", time)
                    .put("purchaseState", 0)
                    .put("developerPayload", "")
                    .put("purchaseToken", UUID.nameUUIDFromBytes((packageName + sku + time).getBytes()).toString())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
