/*
 * Holds one owned item parsed from the store's JSON purchase data, keeping the raw JSON, its
 * signature and the app's public key so the signature can be checked later. Construction only
 * parses; verifySignature does the check when asked.
 */
package com.bravovex.rainmusic.iap;

import android.text.TextUtils;
import android.util.Base64;

import com.bravovex.rainmusic.support.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * An owned item, parsed from the store's JSON purchase data
 */
public class Purchase {

    private static final String TAG = "Purchase";

    /**
     * Kept as received because the signature covers these exact bytes; re-serialising the parsed
     * object could change them.
     */
    private final String originalJson;
    private final String signature;
    private final String base64PublicKey;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;

    Purchase(String jsonPurchaseInfo, String signature, String base64PublicKey) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.base64PublicKey = base64PublicKey;
        orderId = json.optString("orderId");
        // productId is the only required field: getString throws JSONException when it is absent,
        // which the helper turns into a bad-response result; the other fields default to empty or
        // 0.
        sku = json.getString("productId");
        purchaseTime = json.optLong("purchaseTime");
        purchaseState = json.optInt("purchaseState");
    }

    public String getSku() {
        return sku;
    }

    /**
     * Check the purchase data against its signature (SHA1withRSA) with the app's public key
     *
     * @return false on any problem: no signature, bad key, mismatch
     */
    public boolean verifySignature() {
        if (TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            Logger.error(TAG, "Purchase of " + sku + " has no signature or no key to check it", null);
            return false;
        }
        try {
            // The key is Base64 of an X.509 encoded RSA key; a malformed key throws and falls
            // through to the catch, giving false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes are the original JSON in UTF-8, the same string the store signed.
            verifier.update(originalJson.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Logger.error(TAG, "Signature of " + sku + " does not match", null);
        } catch (Exception e) {
            Logger.error(TAG, "Signature of " + sku + " cannot be verified", e);
        }
        return false;
    }

    @Override
    public String toString() {
        return "Purchase(sku=" + sku + ", orderId=" + orderId + ", time=" + purchaseTime
                + ", state=" + purchaseState + ")";
    }
}
