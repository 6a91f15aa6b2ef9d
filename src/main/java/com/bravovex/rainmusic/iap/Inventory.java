package com.bravovex.rainmusic.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned, by SKU
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    /**
     * @return the purchase of this SKU, null when it is not owned
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
